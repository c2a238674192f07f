package com.obvidor.mastermold;

import static com.obvidor.mastermold.Emulator.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import unnamed.BaseModule;
import unnamed.EventListener;
import unnamed.RmsStore;

/**
 * Start-up jobs: start and language choice, exit and restart in the saved language, pause and
 * resume, the Debug MIDlet; and the rules they rest on (persisted modules and configuration read
 * back, hex values in RMS, list-load progress).
 */
public class StartTest {
	static final int DOWN = -2, FIRE = -5;

	static String[] items() throws Exception {
		return (String[]) get(Emulator.screen(), "itemLabels");
	}

	/** New phone, start, language menu, choose the language at index lang; returns the root menu items. */
	static String[] startIn(int lang) throws Exception {
		Emulator.wipe();
		Emulator.start("com.obvidor.mastermold.Main");
		Emulator.waitForCommand("Aceptar / OK");
		for (int i = 0; i < lang; i++) {
			Emulator.key(DOWN);
		}
		Emulator.command("Aceptar / OK");
		Emulator.waitForCommand(lang == 0 ? "Seleccionar" : "Select");
		return items();
	}

	/** Moves the root menu's focus to the entry with this caption and selects it. */
	static void choose(String caption) throws Exception {
		List<String> all = java.util.Arrays.asList(items());
		for (int i = 0; i < all.indexOf(caption); i++) {
			Emulator.key(DOWN);
		}
		Emulator.key(FIRE);
	}

	@Test
	public void startShowsLanguageMenuThenRootInChosenLanguage() throws Exception {
		Emulator.wipe();
		Emulator.start("com.obvidor.mastermold.Main");
		Emulator.waitForCommand("Aceptar / OK");
		assertEquals("[Español, English]", java.util.Arrays.toString(items()));
		Object[] icons = (Object[]) get(Emulator.screen(), "itemIcons");
		assertNotNull(icons[0]);
		assertNotNull(icons[1]);
		Emulator.key(DOWN);
		Emulator.command("Aceptar / OK");
		Emulator.waitForCommand("Select");
		String[] root = items();
		assertEquals(26, root.length);
		assertEquals("Text and image", root[0]);
		assertEquals("Settings", root[23]);
		assertEquals("Update", root[24]);
		assertEquals("Exit", root[25]);
		assertEquals("[Select]", Emulator.labels().toString());
	}

	@Test
	public void exitSavesLanguageAndRestartOpensRootInIt() throws Exception {
		String[] root = startIn(0);
		choose("Salir");
		Emulator.waitDestroyed();
		RmsStore config = new RmsStore(0, "MM_CONFIG", 1);
		config.open(0);
		assertEquals(0, config.readInt());
		config.close();
		Emulator.start("com.obvidor.mastermold.Main");
		Emulator.waitForCommand("Seleccionar");
		assertArrayEquals(root, items());
	}

	@Test
	public void resumeShowsTheModuleShownBefore() throws Exception {
		String[] root = startIn(1);
		Emulator.access().pauseApp();
		Emulator.access().startApp();
		Emulator.waitForCommand("Select");
		assertArrayEquals(root, items());
		// the update question's Cancel goes back through ModuleManager.getRootModule
		choose("Update");
		Emulator.waitForCommand("Cancel");
		Emulator.command("Cancel");
		Emulator.waitForCommand("Select");
		assertArrayEquals(root, items());
	}

	@Test
	public void moduleAndConfigPersistedToRmsReadBackEqual() throws Exception {
		String[] root = startIn(1);
		// pausing writes the root module to RMS; an update writes the configuration with a newer
		// revision than the JAR's
		Emulator.access().pauseApp();
		Emulator.access().startApp();
		Emulator.waitForCommand("Select");
		Field version = ModuleManager.class.getDeclaredField("appVersion");
		version.setAccessible(true);
		version.setInt(null, 2);
		Method save = ModuleManager.class.getDeclaredMethod("saveState");
		save.setAccessible(true);
		save.invoke(null);
		choose("Exit");
		Emulator.waitDestroyed();
		Emulator.start("com.obvidor.mastermold.Main");
		Emulator.waitForCommand("Select");
		assertArrayEquals(root, items());
		assertEquals(2, ModuleManager.getAppVersion());
		assertTrue(RmsStore.exists("MM_CONFIG"));
		// the root menu came from its RMS copy
		assertTrue(unnamed.MediaResourceStore.findRecordIndex("1", 1, -1, null) >= 0);
	}

	@Test
	public void rmsReadsBackHexValuesAndModuleEntries() throws Exception {
		startIn(0);
		RmsStore out = new RmsStore(0, "MM_TEST", 1);
		out.open(1);
		out.writeHex(-1);
		out.writeHex(0xFFFFFF);
		out.close();
		RmsStore in = new RmsStore(0, "MM_TEST", 1);
		in.open(0);
		assertEquals(-1, in.readHex());
		assertEquals(0xFFFFFF, in.readHex());
		in.close();
		// a module's intro entries: display ticks, width and both colours come back in their places
		BaseModule root = ModuleManager.getRootModule();
		Field items = BaseModule.class.getDeclaredField("menuItems");
		items.setAccessible(true);
		items.set(root, new MenuEntry[] {new MenuEntry(null, "Hola", 7, root, 11, 0x123456, 0xABCDEF)});
		Method write = BaseModule.class.getDeclaredMethod("writeMenuItems", unnamed.DataWriter.class, unnamed.DataWriter.class);
		write.setAccessible(true);
		RmsStore a = new RmsStore(0, "MM_TEST", 2), b = new RmsStore(0, "MM_TEST", 3);
		a.open(1);
		b.open(1);
		write.invoke(root, a, b);
		a.close();
		b.close();
		Method read = BaseModule.class.getDeclaredMethod("readMenuItems", unnamed.ResourceStore.class, unnamed.ResourceStore.class);
		read.setAccessible(true);
		a = new RmsStore(0, "MM_TEST", 2);
		b = new RmsStore(0, "MM_TEST", 3);
		a.open(0);
		b.open(0);
		read.invoke(root, a, b);
		MenuEntry e = ((MenuEntry[]) items.get(root))[0];
		assertEquals("Hola 7 11 123456 abcdef", e.getLabel() + " " + e.getDisplayTicks() + " " + e.getWidth() + " "
				+ Integer.toHexString(e.getTextColor()) + " " + Integer.toHexString(e.getBgColor()));
		items.set(root, null);
	}

	@Test
	public void moduleListLoadReportsRisingProgress() throws Exception {
		startIn(0);
		final List<Integer> values = new ArrayList<Integer>();
		EventListener listener = new EventListener() {
			public void onEvent(int id, boolean failed, String message) {
				values.add(failed ? -1 : -2);
			}

			public void onValue(int id, int value) {
				values.add(value);
			}
		};
		// list 3, the 25 modules of modulos_disponibles stored on the first start
		new ModuleListLoader(listener, 3, 3).run();
		assertEquals(-2, (int) values.get(values.size() - 1));
		int last = values.get(values.size() - 3);
		assertTrue(values.toString(), last > 80 && last < 100);
	}

	@Test
	public void debugShowsItsPageAndExits() throws Exception {
		Emulator.start("com.obvidor.mastermold.Debug");
		Emulator.waitFor("PageSelector");
		assertEquals("[Salir]", Emulator.labels().toString());
		Emulator.command("Salir");
		assertTrue(Emulator.destroyed());
	}
}
