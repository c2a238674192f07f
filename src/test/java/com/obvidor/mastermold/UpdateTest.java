/*
 * Tests the content update started from the root menu's Update entry, against a server started
 * once through ServicesTest.startServer. Each test resets the app with StartTest.startIn, then
 * choose moves the focus to an entry, update accepts its question and box reads the message box
 * that follows from MessageBox's static fields. Tests that change server.url or server.version
 * restore them in finally blocks, and tearDown stops the server. One test checks the content after
 * a restart with the server unreachable, and another checks that an RMS record can be written
 * after an earlier one is deleted.
 */
package com.obvidor.mastermold;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.BaseScreen;
import unnamed.DataWriter;
import unnamed.MediaResourceStore;
import unnamed.MessageBox;
import unnamed.NamedResource;
import unnamed.RmsStore;
import unnamed.ServicesTest;

/**
 * Content update from the resource server (the stand-in server's stubs/server/update/): the root
 * menu's Update entry, the restart on the updated content, and the up-to-date, server-down and
 * too-old answers.
 */
public class UpdateTest {
	static HttpServer server;
	static String url;

	@BeforeClass
	public static void setUp() throws Exception {
		Emulator.start("com.obvidor.mastermold.Main");
		server = ServicesTest.startServer();
		// Read after startServer so it holds the address that call left in server.url; tests
		// restore this value after pointing elsewhere.
		url = System.getProperty("server.url");
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
		System.clearProperty("server.url");
		System.clearProperty("server.version");
	}

	/** Waits for the message box over the current screen and returns its title and text. */
	static String box() throws Exception {
		// Polls every 50 ms for up to 10 s for a screen in mode 2, then waits 200 ms more before
		// reading the box's fields.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Object s = Emulator.screen();
			if (s instanceof BaseScreen && ((BaseScreen) s).getMode() == 2) {
				Thread.sleep(200);
				StringBuilder text = new StringBuilder((String) field("title"));
				for (char[] line : (char[][]) field("lines")) {
					text.append(' ').append(new String(line).trim());
				}
				return text.toString();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no message box");
	}

	static Object field(String name) throws Exception {
		Field f = MessageBox.class.getDeclaredField(name);
		f.setAccessible(true);
		// The fields are static, so they are read with a null receiver.
		return f.get(null);
	}

	/** Moves the root menu's focus, wherever it is, down to the entry with this caption and selects it. */
	static void choose(String caption) throws Exception {
		// If the caption is missing the target is -1, the loop runs its full 30 presses and FIRE
		// chooses the row then focused.
		int target = Arrays.asList(StartTest.items()).indexOf(caption);
		// At most 30 DOWN presses; going from row 0 to Exit at row 26 takes 26.
		for (int i = 0; i < 30 && Main.getSelectedIndex() != target; i++) {
			Emulator.key(StartTest.DOWN);
		}
		Emulator.key(StartTest.FIRE);
	}

	/** From the root menu: the Update entry, accept its question; returns the message box that follows. */
	static String update(String entry, String accept, String cancel) throws Exception {
		choose(entry);
		// The question is recognised by its Cancel command before the accept command is sent.
		Emulator.waitForCommand(cancel);
		Emulator.command(accept);
		return box();
	}

	/** Opens the root menu's entry; returns its heading, body and whether its image shows. */
	static String open(String caption) throws Exception {
		choose(caption);
		Object s = Emulator.waitFor("TextBlock");
		// Joins heading lines, body and whether an icon is set, separated by " | ".
		return Emulator.get(s, "lines") + " | " + Emulator.get(s, "detailLines") + " | " + (Emulator.get(s, "icon") != null);
	}

	@Test
	public void updateInstallsNewAndChangedModulesAndDropsUnofferedOnes() throws Exception {
		StartTest.startIn(1);
		// two installed modules, 99 and 98, that the server no longer offers, with their structure in RMS
		RmsStore installed = new RmsStore(0, "MM_CONFIG", 3);
		installed.open(1);
		installed.writeInt(2);
		for (int id = 99; id >= 98; id--) {
			installed.writeInt(id);
			installed.writeInt(2);
			for (String field : new String[] {"1", "Old", "0,1", "1,1", "0,0"}) {
				installed.writeString(field);
			}
			DataWriter old = (DataWriter) new NamedResource(1, String.valueOf(id), null).load(1, -1, null);
			old.writeInt(0);
			old.close();
		}
		installed.close();

		// The server offers one new module and three changed ones.
		assertEquals("Confirm Modules to install: 1. Modules to update: 3. Continue?", update("Update", "OK", "Cancel"));
		Emulator.command("OK");
		assertEquals("Update finished Modules installed: 1. Modules updated: 3.", box());
		Emulator.command("OK");
		Emulator.waitForCommand("Select");
		String[] root = StartTest.items();
		assertEquals("[What's new, Text and image 2, Record card]", Arrays.toString(Arrays.copyOf(root, 3)));
		// After the update the root menu has 27 entries; the Update entry's caption is now Update
		// content.
		assertEquals("[Settings, Update content, Exit]", Arrays.toString(Arrays.copyOfRange(root, 24, 27)));
		assertTrue(((Object[]) Emulator.get(Emulator.screen(), "itemIcons"))[0] != null);
		assertEquals("[26, 1, 2]", Arrays.toString(ModuleManager.getModuleIds()[1]));
		// The two modules the server no longer offers have had their records removed.
		assertTrue(MediaResourceStore.findRecordIndex("99", 1, -1, null) < 0 && MediaResourceStore.findRecordIndex("98", 1, -1, null) < 0);

		assertEquals("New content | This module was installed by the update. | true", open("What's new"));
		Emulator.command("Back");
		Emulator.waitForCommand("Select");
		assertEquals("New heading | This text came with the update from the server. | true", open("Text and image 2"));
	}

	@Test
	public void restartShowsUpdatedContentFromRmsThenIsUpToDate() throws Exception {
		StartTest.startIn(0);
		update("Actualizar", "Aceptar", "Cancelar");
		Emulator.command("Aceptar");
		box();
		Emulator.command("Aceptar");
		Emulator.waitForCommand("Seleccionar");
		String[] root = StartTest.items();
		choose("Salir");
		Emulator.waitDestroyed();
		// with the server down everything shown comes from the JAR or RMS
		System.setProperty("server.url", "http://127.0.0.1:1");
		try {
			Emulator.start("com.obvidor.mastermold.Main");
			Emulator.waitForCommand("Seleccionar");
			assertArrayEquals(root, StartTest.items());
			assertEquals("Novedades", root[0]);
			assertEquals(2, ModuleManager.getAppVersion());
			assertEquals("Contenido nuevo | Este m\u00f3dulo se instal\u00f3 con la actualizaci\u00f3n. | true", open("Novedades"));
			Emulator.command("Atr\u00e1s");
			Emulator.waitForCommand("Seleccionar");
		} finally {
			System.setProperty("server.url", url);
		}
		// With the server back, a second update finds nothing newer and reports an error.
		assertEquals("Error Los contenidos ya est\u00e1n al d\u00eda.", update("Actualizar contenidos", "Aceptar", "Cancelar"));
		Emulator.command("Aceptar");
		Emulator.waitForCommand("Seleccionar");
	}

	@Test
	public void rmsWriteOverwritesItsRecordAfterAnEarlierOneWasDeleted() throws Exception {
		// Makes sure record 3 exists, then deletes record 1 before writing record 3.
		RmsStore.ensureRecord("gaps", 3);
		RmsStore.deleteRecord("gaps", 1);
		RmsStore store = new RmsStore(0, "gaps", 3);
		store.open(1);
		store.writeInt(7);
		store.close();
		store.open(0);
		assertEquals(7, store.readInt());
		store.close();
	}

	@Test
	public void updateReportsTooOldAppAndServerDown() throws Exception {
		StartTest.startIn(1);
		// The finally block clears the property so later requests get the normal answer.
		System.setProperty("server.version", "2#2#");
		try {
			assertEquals("Error The application is too old to update; download it again.", update("Update", "OK", "Cancel"));
		} finally {
			System.clearProperty("server.version");
		}
		Emulator.command("OK");
		Emulator.waitForCommand("Select");
		System.setProperty("server.url", "http://127.0.0.1:1");
		try {
			String error = update("Update", "OK", "Cancel");
			// The unreachable address gives a refused connection, whose exception text is shown in
			// the box.
			assertTrue(error, error.startsWith("Error java.net.ConnectException") && error.endsWith("Connection refused"));
		} finally {
			System.setProperty("server.url", url);
		}
		Emulator.command("OK");
		Emulator.waitForCommand("Select");
		// After both failed updates the entry keeps its caption Update.
		assertEquals("Update", StartTest.items()[24]);
	}
}
