package unnamed;

import static com.obvidor.mastermold.Emulator.get;
import static com.obvidor.mastermold.Emulator.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obvidor.mastermold.Emulator;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

/**
 * The screens of package unnamed as the modules of the shipped data show them, opened from the
 * root menu in Spanish: layout run again (a tap shows and a key hides the touch panel), the
 * calendar header, badges, the grid's cursor and a splash screen without a timer.
 */
public class ControlsTest {
	static final int DOWN = -2, FIRE = -5;

	@BeforeClass
	public static void startInSpanish() throws Exception {
		Emulator.wipe();
		Emulator.start("com.obvidor.mastermold.Main");
		Emulator.waitFor("ImageChoice");
		press(FIRE);
		waitShown(null);
	}

	/** Record card (3), grid sub-menu (13) and centre card (16) keep their size when laid out again. */
	@Test
	public void layoutRunAgainKeepsTheSizes() throws Exception {
		BaseScreen s = open(3);
		int height = ((Integer) get(s, "contentHeight")).intValue();
		relayout(s);
		assertEquals(height, get(s, "contentHeight"));
		s = fire(open(13));
		int cell = ((Integer) get(GridMenu.class, null, "cellWidth")).intValue();
		relayout(s);
		assertEquals(cell, get(GridMenu.class, null, "cellWidth"));
		fire(open(16));
		press(DOWN);
		s = fire(Main.getCurrentScreen());
		height = ((Integer) get(s, "contentHeight")).intValue();
		relayout(s);
		assertEquals(height, get(s, "contentHeight"));
	}

	/** A card without a flag string, after one with badges, paints no badges. */
	@Test
	public void iconListWithoutFlagsHasNoBadges() throws Exception {
		fire(open(16));
		fire(Main.getCurrentScreen());
		assertNotNull(get(IconListPanel.class, null, "badgeWrapped"));
		new IconListPanel("Centro", null, new String[] {"Centro"}, new String[] {"Calle"}, false, null, 0);
		assertNull(get(IconListPanel.class, null, "badgeWrapped"));
	}

	/** With a month name wider than the header, the year starts after the truncated month. */
	@Test
	public void calendarYearFollowsTruncatedMonth() throws Exception {
		fire(fire(open(11)));
		BaseScreen s = Main.getCurrentScreen();
		String[] names = new String[12];
		Arrays.fill(names, "Septiembre Septiembre Septiembre");
		CalendarView.setMonthNames(names);
		s.onLayout();
		Font font = (Font) get(s, "textFont");
		int monthEnd = ((Integer) get(CalendarView.class, null, "monthX")).intValue()
				+ font.stringWidth((String) get(CalendarView.class, null, "monthText"));
		assertTrue(((Integer) get(CalendarView.class, null, "yearX")).intValue() >= monthEnd);
	}

	/** The grid menu sizes its cells for the cursor image it is given. */
	@Test
	public void gridMenuSizesCellsForItsCursor() throws Exception {
		Image icon = Image.createImage(20, 20);
		new GridMenu(null, 0, new String[] {"a", "b"}, new Image[] {icon, icon}, null, Image.createImage(60, 50));
		assertEquals(72, get(GridMenu.class, null, "cellWidth"));
		assertNotNull(get(GridMenu.class, null, "cursorImage"));
	}

	/** A splash screen shown for zero ticks ends on a key, and its listener hears of it. */
	@Test
	public void splashWithoutTimerEndsOnKey() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		Main.showSplash(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				done.countDown();
			}
		}, null, "Hola", 0, 0, 0xFFFFFF);
		press(FIRE);
		assertTrue(done.await(2, TimeUnit.SECONDS));
	}

	/** A tap shows the touch panel and a key hides it; each runs the screen's layout again. */
	private static void relayout(BaseScreen s) throws Exception {
		s.pointerPressed(1, 1);
		s.pointerReleased(1, 1);
		s.keyPressed(DOWN);
	}

	/** Root menu -> its entry for module type t (the entries start at type 2). */
	private static BaseScreen open(int t) throws Exception {
		BaseScreen before = Main.getCurrentScreen();
		Main.showModule(ModuleManager.getRootModule(), false);
		waitShown(before);
		((ListMenu) Main.getCurrentScreen()).setSelectedIndex(t - 2);
		return fire(Main.getCurrentScreen());
	}

	private static BaseScreen fire(BaseScreen before) throws Exception {
		press(FIRE);
		return waitShown(before);
	}

	/** Waits until a screen other than before shows, out of loading, in a module at phase 2 or more. */
	private static BaseScreen waitShown(BaseScreen before) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (Main.getCurrentScreen() == before || Main.getCurrentScreen().getMode() == 1
				|| Emulator.phase((BaseModule) get(Main.class, null, "currentModule")) < 2) {
			assertTrue("no new screen after " + before, System.currentTimeMillis() < end);
			Thread.sleep(30);
		}
		Thread.sleep(150);
		return Main.getCurrentScreen();
	}
}
