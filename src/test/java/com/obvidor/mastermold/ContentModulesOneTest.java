/*
 * Drives the app in an emulator, started once in Spanish, and opens each content module from the
 * root menu with key presses. Each test then checks what the screen shows by reading private
 * fields through Emulator.get. All tests share one running app and end with back(), so the root
 * module is current again before the next test. open(), pauseAndBack(), back() and shown() poll
 * until a new screen is up and the module's phase has reached 2, so every key or command acts on a
 * finished screen. Several tests pause and resume the app so modules write their state, then
 * reopen them to check that it reads back.
 */
package com.obvidor.mastermold;

import static com.obvidor.mastermold.Emulator.field;
import static com.obvidor.mastermold.Emulator.get;
import static com.obvidor.mastermold.Emulator.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BaseModule;
import unnamed.BaseScreen;
import unnamed.ListMenu;
import unnamed.MediaResourceStore;

/**
 * Modules 2 (TextImageScreen), 3 (RecordCardScreen), 4 (ImageNavScreen), 5 (InteractiveMapScreen)
 * and 6 (PagedTextScreen) opened from the root menu of the shipped data, in Spanish.
 */
public class ContentModulesOneTest {
	/**
	 * Key codes passed to Emulator.key. open() counts DOWN presses from the first root entry, and
	 * the panning tests rely on RIGHT and LEFT moving in opposite directions.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	@BeforeClass
	public static void startInSpanish() throws Exception {
		// Wiping the store first means no state saved by an earlier run is read back. The first
		// screen's accept command is pressed, and the Seleccionar command shows that the root menu
		// is up.
		Emulator.wipe();
		Emulator.start("com.obvidor.mastermold.Main");
		Emulator.waitForCommand("Aceptar / OK");
		Emulator.command("Aceptar / OK");
		Emulator.waitForCommand("Seleccionar");
	}

	@Test
	public void textImageShowsHeadingImageAndBodyAndScrolls() throws Exception {
		Object s = open(2);
		assertEquals("TextBlock", s.getClass().getSimpleName());
		assertEquals("Un encabezado de prueba", get(s, "lines"));
		assertTrue(((String) get(s, "detailLines")).startsWith("Este es el cuerpo del texto de prueba."));
		// The icon is scaled to half the text block width, so a block 240 wide gives an icon 120
		// wide.
		assertEquals(Main.getTextBlockSize()[0] / 2, ((Image) get(s, "icon")).getWidth());
		Emulator.key(DOWN);
		// DOWN scrolls the content up, making the offset negative, and one UP must bring it back
		// to exactly 0.
		assertTrue((Integer) get(s, "scrollOffset") < 0);
		Emulator.key(UP);
		assertEquals(0, get(s, "scrollOffset"));
		back();
	}

	@Test
	public void recordCardCallsAndOpensLinkAndShowsInfoWhenThePlatformAccepts() throws Exception {
		Object s = open(3);
		assertEquals("ColoredListPanel", s.getClass().getSimpleName());
		assertArrayEquals(new String[] {"Nombre", "Horario", "Tel\u00e9fono", "Web"}, (String[]) get(s, "labels"));
		assertNotNull(get(s, "headerImage"));
		// Clearing the requests leaves only this test's requests in the list checked at the end.
		Emulator.requests.clear();
		Emulator.command("Web");
		// With platformAnswer at false, Web still records its request, which is the first entry at
		// the end, but no alert opens and the mode stays 0.
		assertEquals(0, ((BaseScreen) s).getMode());
		// An accepted platform request makes the card show its info alert (mode 2). The finally
		// block restores the default for later tests.
		Emulator.platformAnswer = true;
		try {
			// each accepted request shows the info alert; Aceptar closes it and the card works on
			for (int i = 0; i < 2; i++) {
				Emulator.command("Llamar");
				assertEquals(2, ((BaseScreen) s).getMode());
				assertEquals("[Aceptar]", Emulator.labels().toString());
				Emulator.command("Aceptar");
				assertEquals(0, ((BaseScreen) s).getMode());
			}
		} finally {
			Emulator.platformAnswer = false;
		}
		assertEquals("[http://www.example.com, tel:+34910000001, tel:+34910000001]", Emulator.requests.toString());
		back();
	}

	/** A link stored with https:// opens as stored (and http:// after it, as shipped); an empty link opens nothing. */
	@Test
	public void recordCardOpensHttpsLinksAsStoredAndEmptyLinksNot() throws Exception {
		Emulator.requests.clear();
		for (String url : new String[] {"https://www.example.com", "http://www.example.com"}) {
			// Each pass writes the URL into the fourth value, the Web row. It pauses so the module
			// stores it and reopens so the value is read back, then presses Web.
			open(3);
			((String[]) get(current(), "itemValues"))[3] = url;
			pauseAndBack();
			open(3);
			Emulator.waitForCommand("Web");
			Emulator.command("Web");
		}
		((String[]) get(current(), "itemValues"))[3] = "";
		Emulator.command("Web");
		assertEquals(0, ((BaseScreen) Main.getCurrentScreen()).getMode());
		assertEquals("[https://www.example.com, http://www.example.com]", Emulator.requests.toString());
		back();
	}

	/** State cleared by Back, then read back without an image: no picture of the earlier load shows. */
	@Test
	public void textImageReloadedWithoutImageShowsNone() throws Exception {
		open(2);
		// The image data is kept aside so the second reload can restore it and later tests still
		// see the picture.
		Object image = get(current(), "imageData");
		set(current(), "imageData", null);
		pauseAndBack();
		assertNull(get(open(2), "icon"));
		set(current(), "imageData", image);
		pauseAndBack();
		assertNotNull(get(open(2), "icon"));
		back();
	}

	@Test
	public void imageNavPansWithTheArrows() throws Exception {
		Object s = open(4);
		assertEquals("ImageViewPanel", s.getClass().getSimpleName());
		// The image is twice the content width, so there is room to pan sideways.
		assertEquals(Main.getContentRegion()[0] * 2, ((Image) get(s, "image")).getWidth());
		int step = (Integer) get(s, "stepX");
		assertEquals(0, get(s, "imageX"));
		Emulator.key(RIGHT);
		// RIGHT shifts the image left by one stepX, and LEFT restores it to 0.
		assertEquals(-step, get(s, "imageX"));
		Emulator.key(LEFT);
		assertEquals(0, get(s, "imageX"));
		Emulator.key(DOWN);
		assertTrue((Integer) get(s, "imageY") < 0);
		back();
	}

	@Test
	public void mapHotspotShowsItsTextOrMessageAndBackKeepsTheHotspot() throws Exception {
		Object s = open(5);
		assertEquals("ImageMarkerScreen", s.getClass().getSimpleName());
		// RIGHT moves from hotspot 0 to hotspot 1, and FIRE opens its text as a separate page.
		Emulator.key(RIGHT);
		Emulator.key(FIRE);
		Object page = Main.getCurrentScreen();
		assertEquals("TextBlock", page.getClass().getSimpleName());
		assertEquals("El punto dos es la zona de descanso.", get(page, "lines"));
		Emulator.command("Atr\u00e1s");
		s = Main.getCurrentScreen();
		assertEquals("ImageMarkerScreen", s.getClass().getSimpleName());
		// Coming back from the page keeps hotspot 1 selected.
		assertEquals(1, get(s, "selected"));
		// state position 1, variant 1: the description as a message box over the map
		((int[]) get(current(), "slotIds"))[1] = 1;
		Emulator.key(FIRE);
		assertEquals(2, ((BaseScreen) s).getMode());
		Emulator.command("Atr\u00e1s");
		assertSame(s, Main.getCurrentScreen());
		assertEquals(0, ((BaseScreen) s).getMode());
		assertEquals(1, get(s, "selected"));
		// the third hotspot is disabled: no select command, FIRE does nothing
		Emulator.key(RIGHT);
		// Only Atrás is offered once the disabled hotspot is selected.
		assertEquals("[Atr\u00e1s]", Emulator.labels().toString());
		Emulator.key(FIRE);
		assertEquals(0, ((BaseScreen) s).getMode());
		back();
	}

	@Test
	public void pagedTextChangesPageWithLeftAndRight() throws Exception {
		Object s = open(6);
		assertEquals("PageSelector", s.getClass().getSimpleName());
		assertEquals("1/3", get(s, "pageText"));
		assertNotNull(get(s, "icon"));
		assertEquals(Boolean.TRUE, get(s, "useImages"));
		// Each page is a new screen object, so the current screen is fetched again after every
		// key.
		Emulator.key(RIGHT);
		s = Main.getCurrentScreen();
		assertEquals("2/3", get(s, "pageText"));
		assertEquals("Segunda p\u00e1gina, sin imagen.", get(s, "label"));
		assertNull(get(s, "icon"));
		// From page 2 the first RIGHT reaches 3/3 and the second leaves it there, so the pages do
		// not wrap.
		Emulator.key(RIGHT);
		Emulator.key(RIGHT);
		assertEquals("3/3", get(Main.getCurrentScreen(), "pageText"));
		assertNotNull(get(Main.getCurrentScreen(), "icon"));
		Emulator.key(LEFT);
		assertEquals("2/3", get(Main.getCurrentScreen(), "pageText"));
		back();
	}

	@Test
	public void stateReleasedOnPauseIsReadBackFromRmsWhenReopened() throws Exception {
		// Runs through module types 2 to 6. For type 2 a text is planted before the pause, and the
		// last assertion checks that it is read back.
		for (int t = 2; t <= 6; t++) {
			Object s = open(t);
			BaseModule m = current();
			if (t == 2) {
				set(m, "text", "Texto guardado");
			}
			Emulator.access().pauseApp();
			Emulator.access().startApp();
			// shown(null) only waits for a non-null screen in phase 2, because resuming may show a
			// new screen or the same one.
			Object again = shown(null);
			assertSame(m, current());
			assertEquals(s.getClass(), again.getClass());
			back();
			// After Back, a record keyed by the type number must exist in the store.
			assertTrue(MediaResourceStore.findRecordIndex(String.valueOf(t), 1, -1, null) >= 0);
			Object reopened = open(t);
			assertEquals(s.getClass(), reopened.getClass());
			if (t == 5) {
				// For the map, the hotspot coordinates read back must equal the ones loaded first.
				assertArrayEquals((int[]) get(s, "pointX"), (int[]) get(reopened, "pointX"));
				assertArrayEquals((int[]) get(s, "pointY"), (int[]) get(reopened, "pointY"));
			}
			back();
		}
		assertEquals("Texto guardado", get(open(2), "detailLines"));
		back();
	}

	/** Root menu -> its entry for module type t (the entries start at type 2). */
	private static Object open(int t) throws Exception {
		// The root is shown again only when some other module is current, so a test can call
		// open() straight after back().
		if (current() != ModuleManager.getRootModule()) {
			Main.showModule(ModuleManager.getRootModule(), false);
			shown(null);
		}
		Object root = Main.getCurrentScreen();
		((ListMenu) root).setSelectedIndex(0);
		for (int i = 2; i < t; i++) {
			Emulator.key(DOWN);
		}
		Emulator.key(FIRE);
		// Waiting for a screen other than the root menu makes the result the module's own screen.
		return shown(root);
	}

	/** Pause (the module writes its state) and resume, then Back to the root menu. */
	private static void pauseAndBack() throws Exception {
		// Waiting for Atrás makes sure the module's screen is up before the pause, and again
		// before Back after the resume.
		Emulator.waitForCommand("Atr\u00e1s");
		Emulator.access().pauseApp();
		Emulator.access().startApp();
		shown(null);
		Emulator.waitForCommand("Atr\u00e1s");
		back();
	}

	/** Back, and the root menu shows again. */
	private static void back() throws Exception {
		Object s = Main.getCurrentScreen();
		Emulator.command("Atr\u00e1s");
		shown(s);
		assertSame(ModuleManager.getRootModule(), current());
	}

	/** Waits until the current module has shown a screen other than before. */
	private static Object shown(Object before) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The loop keeps waiting while the screen is unchanged, no module is current, the phase is
		// below 2, or the screen is in mode 1. It polls every 30 ms and fails after 10 seconds.
		while (Main.getCurrentScreen() == before || current() == null || (Integer) get(current(), "phase") < 2
				|| ((BaseScreen) Main.getCurrentScreen()).getMode() == 1) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no new screen after " + before);
			}
			Thread.sleep(30);
		}
		return Main.getCurrentScreen();
	}

	private static BaseModule current() throws Exception {
		// currentModule is a private static field of Main, read by reflection.
		return (BaseModule) field(Main.class, "currentModule").get(null);
	}
}
