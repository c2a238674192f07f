/*
 * Opens the carousel, video, centres and settings modules from the root menu and checks their
 * screens through private fields, then walks the icon-menu skins of the sub-menus that the
 * carousel's first marker leads to. The app is started once for the class and shared by all tests,
 * so each test backs out to the root, and open() re-shows the root if another module is current.
 * fire() and command() wait in waitScreenChange until the screen object changes and the current
 * module reaches phase 2, then return that module, which lets tests assert on module ids. Some
 * tests switch the platform to accept requests or change the stored language and restore them
 * before they end.
 */
package com.obvidor.mastermold;

import static com.obvidor.mastermold.Emulator.get;
import static com.obvidor.mastermold.Emulator.phase;
import static com.obvidor.mastermold.Emulator.press;
import static com.obvidor.mastermold.Emulator.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BaseModule;
import unnamed.SettingsScreen;

/**
 * Modules 13 (SelectMenu), 14 (VideoTextScreen), 16 (CenterListScreen) and 25 (SettingsScreen)
 * opened from the root menu, and the IconMenu skins through the sub-menus 250-256 that the
 * SelectMenu's first marker opens.
 */
public class ContentModulesThreeTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	@BeforeClass
	public static void startInSpanish() throws Exception {
		set(Main.class, null, "initialized", Boolean.FALSE);
		Emulator.wipe();
		Emulator.start("com.obvidor.mastermold.Main");
		Emulator.waitFor("ImageChoice");
		// FIRE on the first screen leads to the root module, and the wait makes sure it reached
		// phase 2.
		press(FIRE);
		waitModule(ModuleManager.getRootModule());
	}

	/** Job 1: the list skin of the root, and the grid and large-text skins of the sub-menus 250-256. */
	@Test
	public void iconMenuSkins() throws Exception {
		// Opening type 13 shows the carousel, and FIRE on its first marker opens module 250, a
		// grid menu.
		open(13);
		fire();
		assertEquals("GridMenu", screenName());
		assertEquals(Boolean.TRUE, get(unnamed.GridMenu.class, null, "highlightEnabled"));
		assertEquals(0xffcc00, get(unnamed.GridMenu.class, Main.getCurrentScreen(), "highlightColor"));
		// Each row gives the screen class expected for sub-module 251+i and the value to check
		// there: the column count for GridMenu, the filled flag for LargeTextLayout, and nothing
		// for ImageChoice, which is tested by wrapping.
		String[][] skins = {{"GridMenu", "4"}, {"GridMenu", "3"}, {"GridMenu", "4"}, {"LargeTextLayout", "true"},
				{"LargeTextLayout", "false"}, {"ImageChoice", "true"}};
		BaseModule grid = (BaseModule) get(Main.class, null, "currentModule");
		for (int i = 0; i < skins.length; i++) {
			((unnamed.GridMenu) Main.getCurrentScreen()).setSelectedIndex(i);
			BaseModule sub = fire();
			assertEquals(251 + i, sub.getId());
			assertEquals(skins[i][0], screenName());
			if (i < 3) {
				// maxColumns and highlightEnabled are read as static fields. For example, i=1
				// opens module 252 with 3 columns and no highlight, while only i=0 keeps the
				// highlight on.
				assertEquals(Integer.valueOf(skins[i][1]), get(unnamed.GridMenu.class, null, "maxColumns"));
				assertEquals(i == 0, get(unnamed.GridMenu.class, null, "highlightEnabled"));
			} else if (i < 5) {
				assertEquals(Boolean.valueOf(skins[i][1]), get(unnamed.LargeTextLayout.class, Main.getCurrentScreen(), "filled"));
			} else {
				// skin 4 wraps: UP on the first row goes to the last
				press(UP);
				assertEquals(1, Main.getSelectedIndex());
			}
			// Back from each sub-menu must return to the same grid module, so the next index is
			// chosen on the same grid.
			command("Atrás");
			assertSame(grid, get(Main.class, null, "currentModule"));
		}
		// The first Atrás returns from the grid to the carousel, and the second returns to the
		// root.
		command("Atrás");
		assertEquals("CarouselScreen", screenName());
		command("Atrás");
		// the root's skin 0 does not wrap, and its last entry is Exit
		assertEquals("ImageChoice", screenName());
		((unnamed.ListMenu) Main.getCurrentScreen()).setSelectedIndex(0);
		// UP on index 0 of the root stays at 0, unlike the wrapping skin above.
		press(UP);
		assertEquals(0, Main.getSelectedIndex());
		String[] captions = (String[]) get(unnamed.IconMenu.class, ModuleManager.getRootModule(), "captions");
		// The root has 24 module entries plus one entry, or two when updates are enabled. With
		// updates off that gives 25 captions, and the last one is always Salir.
		assertEquals(24 + (ModuleManager.isUpdateEnabled() ? 2 : 1), captions.length);
		assertEquals("Salir", captions[captions.length - 1]);
	}

	/** Job 13: tiles from the JAR, markers with and without a sub-module, pan toggle, opening a marker. */
	@Test
	public void selectMenuMarkersAndPanning() throws Exception {
		BaseModule m = open(13);
		assertEquals("CarouselScreen", screenName());
		Object carousel = Main.getCurrentScreen();
		// Painting once makes the renderer hold its tiles, which are read right after.
		paint();
		Object tiles = get(unnamed.MultiImageResource.class, get(carousel.getClass(), carousel, "renderer"), "tiles");
		assertNotNull(((Image[][]) tiles)[0][0]);
		// Marker 0 has a sub-module and so offers Seleccionar, while marker 1 does not.
		assertTrue(Emulator.labels().contains("Seleccionar"));
		press(RIGHT);
		assertEquals(1, Main.getSelectedIndex());
		assertFalse(Emulator.labels().contains("Seleccionar"));
		// Ayuda turns on selectMode. In that mode RIGHT lowers scrollX (panning) instead of
		// changing the selected marker.
		Emulator.command("Ayuda");
		assertEquals(Boolean.TRUE, get(carousel.getClass(), carousel, "selectMode"));
		int x = ((Integer) get(carousel.getClass(), carousel, "scrollX")).intValue();
		press(RIGHT);
		assertTrue(((Integer) get(carousel.getClass(), carousel, "scrollX")).intValue() < x);
		Emulator.command("Ayuda");
		assertEquals(Boolean.FALSE, get(carousel.getClass(), carousel, "selectMode"));
		press(LEFT);
		assertTrue(Emulator.labels().contains("Seleccionar"));
		// Back from module 250 keeps marker 0 selected on the same carousel module.
		assertEquals(250, fire().getId());
		command("Atrás");
		assertSame(m, get(Main.class, null, "currentModule"));
		assertEquals(0, Main.getSelectedIndex());
		command("Atrás");
		// Left in pan mode, the next visit starts out of it, and Select opens the marker.
		open(13);
		Emulator.command("Ayuda");
		command("Atrás");
		open(13);
		assertEquals(250, fire().getId());
		command("Atrás");
		command("Atrás");
	}

	/** Job 13: leaving grid select mode (as the line map starts) with no item selected selects the first. */
	@Test
	public void carouselLeavesGridModeWithNoItemSelected() throws Exception {
		open(13);
		// setModes(true, true) leaves no marker selected (-1). Toggling out of select mode selects
		// marker 0 and brings back Seleccionar.
		Main.carouselScreen.setModes(true, true);
		assertEquals(-1, Main.getSelectedIndex());
		Main.toggleCarouselSelectMode();
		assertEquals(0, Main.getSelectedIndex());
		assertTrue(Emulator.labels().contains("Seleccionar"));
		command("Atrás");
	}

	/** Job 14: a sound-only player (no video control) starts with its commands; a video with no texts scrolls. */
	@Test
	public void mediaPlayerStartsSoundAndScrollsVideoWithoutTexts() throws Exception {
		final boolean[] started = {false};
		final Object[] video = {null};
		InvocationHandler h = new InvocationHandler() {
			// The proxy answers every Player or VideoControl call: it notes any start(), returns 0
			// for long results and 1000 for int results, returns video[0] only for
			// getControl("VideoControl"), and otherwise returns null.
			public Object invoke(Object p, Method m, Object[] a) {
				started[0] |= m.getName().equals("start");
				Class<?> r = m.getReturnType();
				return r == long.class ? (Object) 0L : r == int.class ? (Object) 1000 : "getControl".equals(m.getName()) && "VideoControl".equals(a[0]) ? video[0] : null;
			}
		};
		Object player = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Player.class}, h);
		// advance is private, so it is called by reflection after the proxy player has been set on
		// the module.
		Method advance = unnamed.VideoTextScreen.class.getDeclaredMethod("advance");
		advance.setAccessible(true);
		for (int i = 0; i < 2; i++) {
			BaseModule m = open(14);
			set(m.getClass(), m, "player", player);
			// The second pass adds a video control and clears both texts, and only that pass must
			// scroll on DOWN.
			if (i == 1) {
				video[0] = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {VideoControl.class}, h);
				set(m.getClass(), m, "heading", null);
				set(m.getClass(), m, "description", null);
			}
			Object before = Main.getCurrentScreen();
			advance.invoke(m);
			waitScreenChange(before);
			assertTrue(started[0]);
			assertTrue(Emulator.labels().contains("Pausar"));
			press(DOWN);
			// The scroll offset goes negative only in the video pass with no texts. In the
			// sound-only pass it stays at 0 or above.
			assertEquals(i == 1, (Integer) screenField("scrollOffset") < 0);
			command("Atrás");
		}
	}

	/** Job 14: no player for the clip in MicroEmulator; the texts show and Back returns to the root. */
	@Test
	public void videoTextShowsTextsWithoutPlayer() throws Exception {
		open(14);
		assertEquals("MediaPlayerScreen", screenName());
		Object s = Main.getCurrentScreen();
		assertEquals("Un paseo por el parque", get(s.getClass(), s, "topText"));
		assertEquals("El vídeo muestra el paseo central y la fuente.", get(s.getClass(), s, "bottomText"));
		// player is a static field, read with no instance. It is null here, so only Atrás is
		// offered.
		assertNull(get(s.getClass(), null, "player"));
		assertEquals("[Atrás]", Emulator.labels().toString());
		command("Atrás");
		assertSame(ModuleManager.getRootModule(), get(Main.class, null, "currentModule"));
		assertEquals("ImageChoice", screenName());
	}

	/** Job 15: categories -> centres of its resource file -> card with badges -> Call. */
	@Test
	public void centresCardAndCall() throws Exception {
		open(16);
		// The first level lists the categories. FIRE on the first one lists the centres of its
		// resource file.
		assertEquals("[Salud - Health, Deporte - Sport]", java.util.Arrays.toString((String[]) screenField("itemLabels")));
		fire();
		assertEquals("[Centro Norte, Centro Sur]", java.util.Arrays.toString((String[]) screenField("itemLabels")));
		press(DOWN);
		fire();
		assertEquals("IconListPanel", screenName());
		// badgeImages is static and holds one image for the chosen centre card.
		assertEquals(1, ((Image[]) get(unnamed.IconListPanel.class, null, "badgeImages")).length);
		Emulator.platformAnswer = true;
		try {
			Emulator.command("Llamar");
		} finally {
			Emulator.platformAnswer = false;
		}
		// With the request accepted, Llamar records a tel: request for the second centre and opens
		// an alert whose only command is Aceptar.
		assertEquals("tel:912345679", Emulator.requests.get(Emulator.requests.size() - 1));
		assertEquals("[Aceptar]", Emulator.labels().toString());
		Emulator.command("Aceptar");
		// Each Back restores the earlier selection: index 1 in the centre list, then index 0 in
		// the category list.
		command("Atrás");
		assertEquals(1, Main.getSelectedIndex());
		command("Atrás");
		assertEquals(0, Main.getSelectedIndex());
		command("Atrás");
		assertSame(ModuleManager.getRootModule(), get(Main.class, null, "currentModule"));
	}

	/** Job 16: radius form stored in RMS, panel-search switch, language list reopening the root. */
	@Test
	public void settingsRadiusSwitchAndLanguage() throws Exception {
		open(25);
		press(FIRE);
		// The radius entry is a Form, not the app's canvas, so the test polls the displayed item
		// for up to 100 × 30 ms, which is 3 seconds.
		for (int i = 0; i < 100 && !(Emulator.current() instanceof Form); i++) {
			Thread.sleep(30);
		}
		Form form = (Form) Emulator.current();
		((TextField) form.get(0)).setString("350");
		command("Aceptar");
		set(SettingsScreen.class, null, "optionsLoaded", Boolean.FALSE);
		assertEquals(350, SettingsScreen.getStoredLimit());
		for (int on = 0; on < 2; on++) {
			// Pass 0 chooses the upper option (switch on) and pass 1 the lower (switch off).
			// Resetting the list to index 0 afterwards makes the next DOWN land on the switch
			// entry again.
			press(DOWN);
			fire();
			press(on == 0 ? UP : DOWN);
			fire();
			set(SettingsScreen.class, null, "optionsLoaded", Boolean.FALSE);
			assertEquals(on == 0, SettingsScreen.isPanelSearchEnabled());
			((unnamed.ListMenu) Main.getCurrentScreen()).setSelectedIndex(0);
		}
		// Two DOWN presses reach the language entry. DOWN in its list picks the second language,
		// which reopens the root with language id 1.
		press(DOWN);
		press(DOWN);
		fire();
		press(DOWN);
		assertSame(ModuleManager.getRootModule(), fire());
		assertEquals(1, ModuleManager.getCurrentLanguageId());
		assertEquals("Main menu", get(BaseModule.class, ModuleManager.getRootModule(), "subtitle"));
		// The language is set back to 0 and the root re-shown, so later tests see Spanish
		// captions.
		ModuleManager.setCurrentLanguageId(0);
		Main.showModule(ModuleManager.getRootModule(), true);
		waitModule(ModuleManager.getRootModule());
	}

	/** Job 17: pause and resume keep the module; reopened after Back it reads its state back from RMS. */
	@Test
	public void pauseResumeAndReadBack() throws Exception {
		int[] types = {13, 14, 16, 25};
		for (int i = 0; i < types.length; i++) {
			BaseModule m = open(types[i]);
			String shown = screenName();
			// The subtitle is kept to compare it after the module has been reopened from its
			// stored state.
			String title = (String) get(BaseModule.class, m, "subtitle");
			Emulator.access().pauseApp();
			Emulator.access().startApp();
			waitModule(m);
			assertEquals(shown, screenName());
			command("Atrás");
			assertSame(ModuleManager.getRootModule(), get(Main.class, null, "currentModule"));
			// Reopening returns the same module object, and its screen and subtitle must match
			// those from before the pause.
			assertSame(m, open(types[i]));
			assertEquals(shown, screenName());
			assertEquals(title, get(BaseModule.class, m, "subtitle"));
			command("Atrás");
		}
	}

	private static Object screenField(String name) throws Exception {
		Object s = Main.getCurrentScreen();
		return get(s.getClass(), s, name);
	}

	/** Root menu -> item of type t, chosen with the keys. */
	private static BaseModule open(int t) throws Exception {
		BaseModule root = ModuleManager.getRootModule();
		if (get(Main.class, null, "currentModule") != root) {
			Main.showModule(root, false);
			waitModule(root);
		}
		((unnamed.ListMenu) Main.getCurrentScreen()).setSelectedIndex(0);
		// Entries start at type 2, so type t takes t-2 DOWN presses. For example, t=25 takes 23
		// presses.
		for (int i = 0; i < t - 2; i++) {
			press(DOWN);
		}
		// Returns the module that FIRE opened once its screen is up.
		return fire();
	}

	/** FIRE on the current screen, then waits for the module it opens (or shows again). */
	private static BaseModule fire() throws Exception {
		Object before = Main.getCurrentScreen();
		press(FIRE);
		return waitScreenChange(before);
	}

	private static BaseModule command(String label) throws Exception {
		Object before = Main.getCurrentScreen();
		Emulator.command(label);
		return waitScreenChange(before);
	}

	private static BaseModule waitScreenChange(Object before) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The loop polls every 30 ms until the screen object differs from before and the current
		// module has reached phase 2, and fails after 10 seconds. A fixed 150 ms sleep follows
		// before the module is returned.
		while (Main.getCurrentScreen() == before || phase((BaseModule) get(Main.class, null, "currentModule")) < 2) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no new screen after " + before);
			}
			Thread.sleep(30);
		}
		Thread.sleep(150);
		return (BaseModule) get(Main.class, null, "currentModule");
	}

	private static void waitModule(BaseModule m) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Unlike waitScreenChange, this compares modules, not screens, so it also returns when the
		// module shows the same screen again.
		while (get(Main.class, null, "currentModule") != m || phase(m) < 2) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("module " + m + " not shown");
			}
			Thread.sleep(30);
		}
		Thread.sleep(150);
	}

	private static String screenName() {
		return Main.getCurrentScreen().getClass().getSimpleName();
	}

	/** Paints the current canvas into an off-screen image, as the display would. */
	private static void paint() throws Exception {
		Canvas c = (Canvas) Emulator.current();
		// paint is protected on Canvas, so it is called by reflection with the Graphics of an
		// off-screen image the size of the canvas.
		Method m = Canvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
		m.setAccessible(true);
		m.invoke(c, Image.createImage(c.getWidth(), c.getHeight()).getGraphics());
	}
}
