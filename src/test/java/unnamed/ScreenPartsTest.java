package unnamed;

import static com.obvidor.mastermold.Emulator.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obvidor.mastermold.ContentModulesOneTest;
import com.obvidor.mastermold.Emulator;
import com.obvidor.mastermold.Main;

/**
 * Screen parts (BaseScreen, PageSelector, MessageBox): on the record card module (type 3) of the
 * shipped data, in Spanish, and on their own.
 */
public class ScreenPartsTest {
	static final int FIRE = -5;

	@BeforeClass
	public static void startInSpanish() throws Exception {
		ContentModulesOneTest.startInSpanish();
	}

	@Test
	public void partialRepaintOfARecordCardWithAMessageDrawsAsTheWholeOne() throws Exception {
		BaseScreen s = openRecordCard();
		Emulator.platformAnswer = true;
		try {
			Emulator.command("Llamar");
		} finally {
			Emulator.platformAnswer = false;
		}
		assertEquals(2, s.getMode());
		paintsPartlyAsWhole(s);
	}

	@Test
	public void messageBoxFitsALandscapeCanvas() throws Exception {
		MessageBox.configure("T", "Un texto corto.", 320, 180);
		int y = (Integer) get(MessageBox.class, null, "boxY");
		assertTrue(y >= 0 && y + (Integer) get(MessageBox.class, null, "boxHeight") <= 180);
	}

	@Test
	public void pageSelectorWithIconScrollsToItsLastLineTakesFireAndPlacesItsBackground() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; i++) {
			text.append("Texto largo de la p\u00e1gina. ");
		}
		PageSelector s = new PageSelector(null, 0, null, Image.createImage(40, 40), text.toString(), 0, 1, null);
		s.keyPressed(s.getCanvas().getKeyCode(Canvas.FIRE));
		for (int i = 0; i < 60; i++) {
			s.keyPressed(s.getCanvas().getKeyCode(Canvas.DOWN));
		}
		// the last line ends at the bar, below the icon and its padding
		assertEquals(get(s, "barTop"), s.headerHeight + 40 + 4 + (Integer) get(s, "scrollOffset")
				+ (Integer) get(s, "lineCount") * (Integer) get(s, "lineHeight"));
		paintsPartlyAsWhole(s);
		// without a scrollbar, a top-left background image starts 2 px in
		s = new PageSelector(null, 0, null, null, " ", 0, 1, null);
		Image img = Image.createImage(20, 20);
		Graphics g = img.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 20, 20);
		s.setBackgroundImage(0, img, Graphics.LEFT | Graphics.TOP);
		Image out = Image.createImage(s.canvasWidth, s.usableHeight);
		s.paint(out.getGraphics());
		int[] px = new int[1];
		out.getRGB(px, 0, 1, 21, s.headerHeight + 21, 1, 1);
		assertEquals(0xFF0000, px[0] & 0xFFFFFF);
	}

	/**
	 * A repaint of the lower half only draws there what the whole repaint draws. Both run on the
	 * display's thread, so no repaint of the shown screen comes between them.
	 */
	private static void paintsPartlyAsWhole(final BaseScreen s) throws Exception {
		int w = s.canvasWidth, h = s.usableHeight, top = h / 2;
		final Image whole = Image.createImage(w, h), part = Image.createImage(w, h);
		final Graphics g = part.getGraphics();
		g.setClip(0, top, w, h - top);
		final CountDownLatch painted = new CountDownLatch(1);
		Display.getDisplay((MIDlet) get(Main.class, null, "instance")).callSerially(new Runnable() {
			public void run() {
				s.paint(whole.getGraphics());
				s.paint(g);
				painted.countDown();
			}
		});
		assertTrue(painted.await(5, TimeUnit.SECONDS));
		int[] a = new int[w * (h - top)], b = new int[a.length];
		whole.getRGB(a, 0, w, 0, top, w, h - top);
		part.getRGB(b, 0, w, 0, top, w, h - top);
		assertArrayEquals(a, b);
	}

	/** Root menu -> its second entry, the record card (type 3), once shown. */
	private static BaseScreen openRecordCard() throws Exception {
		Object root = Main.getCurrentScreen();
		((ListMenu) root).setSelectedIndex(1);
		Emulator.key(FIRE);
		long end = System.currentTimeMillis() + 10000;
		while (Main.getCurrentScreen() == root || Main.getCurrentScreen().getMode() == 1) {
			assertTrue("no record card", System.currentTimeMillis() < end);
			Thread.sleep(30);
		}
		Thread.sleep(200);
		return Main.getCurrentScreen();
	}
}
