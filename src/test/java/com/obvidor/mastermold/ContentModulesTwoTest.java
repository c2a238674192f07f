/*
 * Opens the share, link list, menu, map menu, nested list and image-text modules from the root
 * menu in Spanish. It follows each through its screens, alerts and platform requests, then checks
 * that state written on a pause reads back. One app instance is started for the class, and each
 * test backs out to the root or to the module's owner, while open() re-shows the root when it is
 * not current. fire() and command() go through waitScreenChange. It waits until the screen
 * changes, leaves mode 1, its module reaches phase 2 and its canvas is the one the emulator shows.
 * SMS sending is steered through the sms.log system property, and platform requests through
 * Emulator.platformAnswer and Emulator.requests.
 */
package com.obvidor.mastermold;

import static com.obvidor.mastermold.Emulator.get;
import static com.obvidor.mastermold.Emulator.phase;
import static com.obvidor.mastermold.Emulator.press;
import static com.obvidor.mastermold.Emulator.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BaseModule;

/**
 * Modules 7 (ShareScreen), 8 (LinkListModule), 9 (MenuScreen), 10 (MapMenu), 11
 * (NestedListModule) and 12 (ImageTextScreen) opened from the root menu in Spanish, and their
 * state written by saveData() on a pause and read back when reopened.
 */
public class ContentModulesTwoTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	@BeforeClass
	public static void startInSpanish() throws Exception {
		set(Main.class, null, "initialized", Boolean.FALSE);
		Emulator.wipe();
		Emulator.start("com.obvidor.mastermold.Main");
		Emulator.waitFor("ImageChoice");
		Emulator.key(FIRE);
		waitModule(ModuleManager.getRootModule());
	}

	/** Job 7: info page -> Send -> number -> confirm -> SMS with the module's text -> success -> owner. */
	@Test
	public void shareSendsTheTextBySms() throws Exception {
		// The sms.log property points the send at a temporary file, so the test can read back
		// exactly what was sent.
		File log = File.createTempFile("sms", ".log");
		System.setProperty("sms.log", log.getPath());
		BaseModule m = open(7);
		assertEquals("TextBlock", screenName());
		command("Elegir");
		assertEquals("NumberEntryScreen", screenName());
		type("034612345678");
		Emulator.command("Aceptar");
		assertEquals("Confirmar", alertTitle());
		Emulator.command("Elegir");
		waitAlert("Mensaje enviado");
		// One line is written per message: the number, a tab, then the module's text.
		assertEquals("034612345678\tTe recomiendo esta guia de prueba.\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
		// FIRE on the success alert does not close it or send again: the title stays and the log
		// still has one line. Only Aceptar returns to the owner module.
		press(FIRE);
		assertEquals("Mensaje enviado", alertTitle());
		assertEquals(1, Files.readAllLines(log.toPath()).size());
		command("Aceptar");
		assertSame(m.getOwner(), currentModule());
		log.delete();
	}

	/** Job 7: an empty or too short number gives its alert, a failed send the error alert; each returns to the entry. */
	@Test
	public void shareRejectsBadNumbersAndReportsErrors() throws Exception {
		// A path inside a directory that does not exist makes the send fail, which brings up the
		// error alert with system text 23.
		System.setProperty("sms.log", new File("/nonexistent-dir/sms.log").getPath());
		open(7);
		command("Elegir");
		// An empty number and an eight-digit number both give the invalid-number alert. After
		// Aceptar the module is in phase 3 and back on the number entry.
		for (String number : new String[] {"", "60012345"}) {
			type(number);
			Emulator.command("Aceptar");
			Emulator.command("Elegir");
			assertEquals("Número no válido", alertTitle());
			Emulator.command("Aceptar");
			assertEquals(3, phase(currentModule()));
			assertEquals("NumberEntryScreen", screenName());
		}
		// A nine-digit number passes the check, so the failure that follows comes from the send
		// itself.
		type("600123456");
		Emulator.command("Aceptar");
		Emulator.command("Elegir");
		waitAlert(ModuleManager.getSystemText(23));
		Emulator.command("Aceptar");
		assertEquals(3, phase(currentModule()));
		// Cancelar on the entry returns to the info page.
		command("Cancelar");
		assertEquals("TextBlock", screenName());
		command("Atrás");
		System.clearProperty("sms.log");
	}

	/** Job 8: entries -> detail with call/web commands -> platformRequest -> confirm alert; several phones get one command each. */
	@Test
	public void linkListDetailCallsAndOpensWeb() throws Exception {
		BaseModule m = open(8);
		assertEquals("[Oficina central, Taller, Almacen]", Arrays.toString((String[]) get(m.getClass(), m, "itemLabels")));
		fire();
		assertEquals("ColoredListPanel", screenName());
		assertEquals("[Atrás, Llamar, Web]", Emulator.labels().toString());
		// With requests accepted, Llamar and Web each record their request and then open a confirm
		// alert with Cancelar and Aceptar, which Cancelar closes.
		Emulator.platformAnswer = true;
		try {
			Emulator.command("Llamar");
			assertEquals("tel:910000001", last());
			assertEquals("[Cancelar, Aceptar]", Emulator.labels().toString());
			Emulator.command("Cancelar");
			Emulator.command("Web");
			assertEquals("http://www.example.com", last());
			Emulator.command("Cancelar");
		} finally {
			Emulator.platformAnswer = false;
		}
		command("Atrás");
		press(DOWN);
		fire();
		// An entry with several phones gets one command for each, labelled by the number, and its
		// command dials that number.
		assertEquals("[Atrás, 910000002, 910000003]", Emulator.labels().toString());
		Emulator.command("910000003");
		assertEquals("tel:910000003", last());
		command("Atrás");
		press(DOWN);
		fire();
		// The third entry has only an address to show, so its detail offers nothing but Atrás.
		assertEquals("[Calle Tres 3]", Arrays.toString((String[]) get(m.getClass(), m, "visibleCellValues")));
		assertEquals("[Atrás]", Emulator.labels().toString());
		command("Atrás");
		command("Atrás");
		assertSame(m.getOwner(), currentModule());
	}

	/** Job 9: rows "label\nvalue" with their type icon and command; select dials tel: or opens http://. */
	@Test
	public void menuScreenDialsAndOpensWeb() throws Exception {
		open(9);
		Object s = Main.getCurrentScreen();
		assertEquals("Informacion\n910 000 010", ((String[]) get(s.getClass(), s, "itemLabels"))[0]);
		assertNotNull(((Object[]) get(s.getClass(), s, "itemIcons"))[1]);
		// The command follows the selected row's type: Llamar for a phone row and Web for a web
		// row.
		assertEquals("[Atrás, Llamar]", Emulator.labels().toString());
		press(DOWN);
		assertEquals("[Atrás, Web]", Emulator.labels().toString());
		press(FIRE);
		assertEquals("http://www.example.com", last());
		press(DOWN);
		Emulator.command("Llamar");
		// The dialled request is the row's number normalised after tel:, not the spaced text shown
		// in the label.
		assertEquals("tel:+34910000011", last());
		command("Atrás");
	}

	/** Jobs 9 and 8: a web address stored with https:// opens as stored, and http:// (as shipped) after it. */
	@Test
	public void httpsAddressesOpenAsStored() throws Exception {
		for (String url : new String[] {"https://www.example.com", "http://www.example.com"}) {
			BaseModule m = open(9);
			// For module 9 the web row is action value 1. For module 8 it is value 3 of the first
			// entry's cells.
			store(9, (String[]) get(m.getClass(), m, "actionValues"), 1, url);
			((unnamed.ListMenu) Main.getCurrentScreen()).setSelectedIndex(1);
			press(FIRE);
			assertEquals(url, last());
			command("Atrás");
			m = open(8);
			store(8, ((String[][]) get(m.getClass(), m, "cellValues"))[0], 3, url);
			fire();
			Emulator.command("Web");
			assertEquals(url, last());
			command("Atrás");
			command("Atrás");
		}
	}

	/** Job 9: a phone number too short to dial opens nothing, and an empty one normalises to none. */
	@Test
	public void unusablePhoneNumbersAreNotDialled() throws Exception {
		// An empty number normalises to null.
		assertNull(Main.normalizeNumber(""));
		BaseModule m = open(9);
		// Row 0 has action type 0, the phone row that offers Llamar above.
		assertEquals(0, ((short[]) get(m.getClass(), m, "actionTypes"))[0]);
		// Storing "12" and reopening makes FIRE on row 0 record no request, since the request
		// count stays the same.
		store(9, (String[]) get(m.getClass(), m, "actionValues"), 0, "12");
		int before = Emulator.requests.size();
		((unnamed.ListMenu) Main.getCurrentScreen()).setSelectedIndex(0);
		press(FIRE);
		assertEquals(before, Emulator.requests.size());
		command("Atrás");
	}

	/** Sets values[i] of the open module t, writes its state on a pause, and reopens t from it. */
	private static void store(int t, String[] values, int i, String value) throws Exception {
		// The array is the module's own field, so writing it changes what the pause stores.
		values[i] = value;
		Object screen = Main.getCurrentScreen();
		Emulator.access().pauseApp();
		Emulator.access().startApp();
		// Resuming shows a new screen. Backing out and reopening makes the module read the changed
		// value from its stored state.
		waitScreenChange(screen);
		command("Atrás");
		open(t);
	}

	/** Job 10: background map with region images; arrows move (wrapping); select opens the region's module; Back returns. */
	@Test
	public void mapMenuOpensTheRegionsModule() throws Exception {
		BaseModule m = open(10);
		Object s = Main.getCurrentScreen();
		assertEquals("RegionPanel", screenName());
		assertNotNull(get(s.getClass(), s, "backgroundImage"));
		press(RIGHT);
		assertEquals(1, Main.getSelectedIndex());
		// Region 1 opens module 201, a TextImageScreen, and Back keeps region 1 selected on the
		// same map module.
		assertEquals(201, fire().getId());
		assertEquals("TextImageScreen", currentModule().getClass().getSimpleName());
		command("Atrás");
		assertSame(m, currentModule());
		assertEquals(1, Main.getSelectedIndex());
		// RIGHT from region 1 gives index 0, which is the wrap.
		press(RIGHT);
		assertEquals(0, Main.getSelectedIndex());
		command("Atrás");
	}

	/** Job 11: years -> months -> calendar; a marked day opens its module; a year with one month skips the month list. */
	@Test
	public void nestedListReachesMarkedDays() throws Exception {
		BaseModule m = open(11);
		assertEquals("[2024, 2025]", Arrays.toString((String[]) get(Main.getCurrentScreen().getClass(), Main.getCurrentScreen(), "itemLabels")));
		fire();
		// The first year leads to a month list whose first label is system text 27.
		assertEquals(ModuleManager.getSystemText(27), ((String[]) get(Main.getCurrentScreen().getClass(), Main.getCurrentScreen(), "itemLabels"))[0]);
		fire();
		assertEquals("CalendarView", screenName());
		// The calendar starts on cell 4. DOWN moves one week to cell 11, a marked day that opens
		// module 203.
		assertEquals(4, Main.getSelectedIndex());
		press(DOWN);
		assertEquals(11, Main.getSelectedIndex());
		assertEquals(203, fire().getId());
		command("Atrás");
		assertEquals("CalendarView", screenName());
		assertEquals(11, Main.getSelectedIndex());
		command("Atrás");
		command("Atrás");
		// The second year has one month, so FIRE goes straight to its calendar on cell 7, whose
		// day opens module 205.
		press(DOWN);
		fire();
		assertEquals("CalendarView", screenName());
		assertEquals(7, Main.getSelectedIndex());
		assertEquals(205, fire().getId());
		command("Atrás");
		// With the month list skipped, two Backs from 205 reach the year list while the module
		// stays in phase 2, and a third returns to the owner.
		command("Atrás");
		assertEquals(2, phase(m));
		command("Atrás");
		assertSame(m.getOwner(), currentModule());
	}

	/** Job 12: text, image and link; the link command calls platformRequest(url) and shows the info alert. */
	@Test
	public void imageTextOpensItsLink() throws Exception {
		BaseModule m = open(12);
		assertEquals("TextBlock", screenName());
		assertNotNull(get(m.getClass(), m, "image"));
		Emulator.platformAnswer = true;
		try {
			// The accepted request records the module's link and opens the info alert, titled with
			// system text 11.
			Emulator.command("Web");
		} finally {
			Emulator.platformAnswer = false;
		}
		assertEquals("http://www.example.com/info", last());
		assertEquals(ModuleManager.getSystemText(11), alertTitle());
		command("Atrás");
		assertSame(m.getOwner(), currentModule());
	}

	/** Job 17: after a pause (saveData to RMS) each module, reopened, reads back the same content. */
	@Test
	public void statesWrittenOnPauseReadBack() throws Exception {
		// Row t-7 names the fields compared for module t. For example, t=9 compares labels,
		// actionValues and actionTypes.
		String[][] fields = {{"message", "screenTexts"}, {"itemLabels", "altLabels", "cellValues"}, {"labels", "actionValues", "actionTypes"},
				{"labels", "xOffsets", "yOffsets"}, {"categoryNames", "itemTypes", "itemParams"}, {"heading", "text", "url"}};
		for (int t = 7; t <= 12; t++) {
			BaseModule m = open(t);
			String before = describe(m, fields[t - 7]);
			Object screen = Main.getCurrentScreen();
			Emulator.access().pauseApp();
			Emulator.access().startApp();
			waitScreenChange(screen);
			// Pausing and resuming keeps the same module object. Reopening after Back must also
			// return it and give the same description.
			assertSame(m, currentModule());
			command("Atrás");
			assertSame(m, open(t));
			assertEquals(before, describe(m, fields[t - 7]));
			command("Atrás");
		}
	}

	private static String describe(BaseModule m, String[] names) throws Exception {
		// Each value is wrapped in an Object[] so deepToString prints primitive and nested arrays
		// by content. For example, it gives "title|[[a, b]]".
		StringBuffer sb = new StringBuffer(String.valueOf(get(BaseModule.class, m, "title")));
		for (String n : names) {
			sb.append('|').append(Arrays.deepToString(new Object[] {get(m.getClass(), m, n)}));
		}
		return sb.toString();
	}

	private static String last() {
		return Emulator.requests.get(Emulator.requests.size() - 1);
	}

	private static String alertTitle() throws Exception {
		// Mode 2 means an alert is shown. Its title is read from MessageBox's static field.
		assertEquals(2, Main.getCurrentScreen().getMode());
		return (String) get(unnamed.MessageBox.class, null, "title");
	}

	private static void waitAlert(String title) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The loop polls every 30 ms until mode 2 shows the alert with this title, because sending
		// takes time, and fails after 10 seconds.
		while (Main.getCurrentScreen().getMode() != 2 || !title.equals(get(unnamed.MessageBox.class, null, "title"))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("alert " + title + " not shown");
			}
			Thread.sleep(30);
		}
	}

	/** Types digits on the number entry (after clearing it with '*'). */
	private static void type(String digits) throws Exception {
		// Thirteen '*' presses clear up to 13 characters, which covers the twelve-digit number
		// typed earlier.
		for (int i = 0; i < 13; i++) {
			press('*');
		}
		for (int i = 0; i < digits.length(); i++) {
			press(digits.charAt(i));
		}
	}

	private static BaseModule currentModule() throws Exception {
		return (BaseModule) get(Main.class, null, "currentModule");
	}

	/** Root menu -> item of type t, chosen with the keys. */
	private static BaseModule open(int t) throws Exception {
		BaseModule root = ModuleManager.getRootModule();
		if (currentModule() != root) {
			Main.showModule(root, false);
			waitModule(root);
		}
		((unnamed.ListMenu) Main.getCurrentScreen()).setSelectedIndex(0);
		for (int i = 0; i < t - 2; i++) {
			press(DOWN);
		}
		return fire();
	}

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
		// Besides a new screen in phase 2, the loop waits until the screen has left mode 1 and its
		// canvas is what the emulator is showing. After that a fixed 100 ms sleep follows.
		while (Main.getCurrentScreen() == before || Main.getCurrentScreen().getMode() == 1 || phase(currentModule()) < 2
				|| Emulator.current() != Main.getCurrentScreen().getCanvas()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no new screen after " + before);
			}
			Thread.sleep(30);
		}
		Thread.sleep(100);
		return currentModule();
	}

	private static void waitModule(BaseModule m) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// This compares modules, not screens, so it also returns when the module shows the same
		// screen again.
		while (currentModule() != m || phase(m) < 2) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("module " + m + " not shown");
			}
			Thread.sleep(30);
		}
		Thread.sleep(100);
	}

	private static String screenName() {
		return Main.getCurrentScreen().getClass().getSimpleName();
	}
}
