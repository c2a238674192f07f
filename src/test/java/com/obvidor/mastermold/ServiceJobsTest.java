/*
 * Runs the news, suggestion and line-alert modules end to end against a local TransitServer,
 * driving the app through the emulator by keys, commands and form text. The class setup serves a
 * temporary copy of the data file with 21 extra lines, publishes its address in the server.url
 * property and starts Main past its first screen to the root menu. Every test reaches its module
 * through open and steps it with select, fill and cmd, then waits on the module's reflected phase
 * field. The tests share the server, the running app and the root module, and most end back on the
 * root menu.
 */
package com.obvidor.mastermold;

import static com.obvidor.mastermold.Emulator.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.TransitServer;
import unnamed.BaseModule;
import unnamed.BaseScreen;
import unnamed.ListMenu;
import unnamed.MessageBox;
import unnamed.TextBlock;

/**
 * News (type 23), suggestions (type 20) and line alerts (type 19) opened from the root menu in
 * English, against the stand-in server; its data set gets 21 more lines 100-120 so that the
 * 100-199 group needs pages of 20.
 */
public class ServiceJobsTest {
	/**
	 * Key codes passed to Emulator.key: DOWN moves the focus one row, FIRE chooses the focused
	 * row.
	 */
	static final int DOWN = -2, FIRE = -5;
	/**
	 * Shared by all tests; tests that point server.url elsewhere put url back in a finally block.
	 */
	static HttpServer server;
	static String url;

	@BeforeClass
	public static void startInEnglish() throws Exception {
		// The relative path is tried first; if it does not exist from the working directory, it is
		// resolved against the directory in the OLDPWD environment variable.
		File data = new File("stubs/server/data.txt");
		if (!data.exists()) {
			data = new File(System.getenv("OLDPWD"), "stubs/server/data.txt");
		}
		// The extra lines are appended to a temporary copy, so the data file itself is never
		// changed.
		File more = File.createTempFile("lines", ".txt");
		more.deleteOnExit();
		Files.copy(data.toPath(), more.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The true flag appends after the copied content instead of truncating it.
		FileWriter w = new FileWriter(more, true);
		// Adds 21 lines, 100 through 120 inclusive, each with the same two stop lists in opposite
		// orders.
		for (int i = 100; i <= 120; i++) {
			w.write("line|" + i + "|1001,1002|1002,1001\n");
		}
		w.close();
		// Port 0 lets the system choose a free port; the URL is built from the port actually
		// bound.
		server = TransitServer.start(0, more);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("server.url", url);
		Emulator.wipe();
		// The server and its property are set before Main starts; the app is then moved past
		// ImageChoice by choosing its second entry.
		Emulator.start("com.obvidor.mastermold.Main");
		Emulator.waitFor("ImageChoice");
		Emulator.key(DOWN);
		Emulator.key(FIRE);
		// Every test starts from the root module at phase 2.
		waitPhase(ModuleManager.getRootModule(), 2);
	}

	@AfterClass
	public static void stop() {
		// A delay of 0 stops the server at once; both properties are cleared so later test classes
		// do not inherit them.
		server.stop(0);
		System.clearProperty("server.url");
		System.clearProperty("server.delay");
	}

	/** Job 1: the news list, a detail with its picture, the link, and an item without picture. */
	@Test
	public void newsListDetailAndLink() throws Exception {
		BaseModule m = open(23);
		waitPhase(m, 3);
		String[] items = (String[]) get(ListMenu.class, Main.getCurrentScreen(), "itemLabels");
		assertEquals(3, items.length);
		assertEquals("03/06/2024 09:30\nNew line 145 to the campus", items[0]);
		Emulator.key(FIRE);
		waitPhase(m, 5);
		TextBlock detail = (TextBlock) Main.getCurrentScreen();
		// The heading is wrapped into several lines, so they are joined and runs of whitespace
		// collapsed before comparing.
		assertEquals("New line 145 to the campus", String.join(" ", (String[]) get(BaseScreen.class, detail, "lines")).replaceAll("\\s+", " "));
		assertTrue(((String) get(TextBlock.class, detail, "detailLines")).startsWith("03/06/2024 09:30\n\nLine 145 now runs"));
		assertEquals(96, ((Image) get(TextBlock.class, detail, "icon")).getWidth());
		Emulator.command("Open link");
		// Opening the link must show up as the last request the emulator recorded.
		assertEquals("http://news.example/145", Emulator.requests.get(Emulator.requests.size() - 1));
		cmd(Main.backCommand);
		// Back from the detail returns to the three-item list, where the third item has no
		// picture.
		select(2);
		waitPhase(m, 5);
		assertNull(get(TextBlock.class, Main.getCurrentScreen(), "icon"));
		cmd(Main.backCommand);
		// Two Backs: detail to list, list to root module.
		cmd(Main.backCommand);
		assertSame(ModuleManager.getRootModule(), get(Main.class, null, "currentModule"));
	}

	/**
	 * With the server down (the answer comes at once) each wait ends in its error alert, whose OK
	 * leads on: news to the root menu, the line list to the form, unsubscribe to its form.
	 */
	@Test
	public void serverDownShowsErrorAlerts() throws Exception {
		// Port 1 on the local host refuses the connection; the finally block restores url for the
		// other tests.
		System.setProperty("server.url", "http://127.0.0.1:1");
		try {
			BaseModule m = open(23);
			waitPhase(m, 4);
			assertEquals("Error|The service could not be reached. Try again later.", alert());
			cmd(Main.acceptCommand);
			m = open(19);
			set(m, "lines", null);
			select(0);
			select(1);
			fill("X3", "1234", "1234", "ann@example");
			// Every form in this class is submitted through Main.languageCommand.
			cmd(Main.languageCommand);
			waitPhase(m, 7);
			assertEquals("Error|The service could not be reached. Try again later.", alert());
			cmd(Main.acceptCommand);
			// After OK on the error the form is shown again with the typed text kept.
			assertEquals("ann@example", field(3));
			cmd(Main.backCommand);
			cmd(Main.backCommand);
			select(1);
			fill("U3", "1111");
			cmd(Main.languageCommand);
			waitPhase(m, 24);
			assertEquals("Error|The service could not be reached. Try again later.", alert());
			cmd(Main.acceptCommand);
			assertEquals("U3", field(0));
		} finally {
			System.setProperty("server.url", url);
		}
	}

	/** Job 2: by phone; missing name and empty text alerts; sent, and back to the root menu. */
	@Test
	public void suggestionSent() throws Exception {
		BaseModule m = open(20);
		select(0);
		// The name field is left empty while the phone and surname are filled, to raise the
		// missing-name alert.
		fill("", "600111222", "", "Doe");
		cmd(Main.languageCommand);
		assertEquals("Missing data|Type your name.", alert());
		cmd(Main.acceptCommand);
		assertEquals("600111222", field(1));
		// Null entries leave the phone and surname as typed and fill only the name.
		fill(null, null, "Ann", null);
		cmd(Main.languageCommand);
		fill("Late bus", "");
		cmd(Main.languageCommand);
		assertEquals("Incomplete message|Type the text.", alert());
		cmd(Main.acceptCommand);
		fill(null, "Line 27 was late");
		cmd(Main.languageCommand);
		waitPhase(m, 8);
		// The reference number is matched with \d+ rather than a fixed value.
		assertTrue(alert().matches("Sent\\|Suggestion received Reference \\d+"));
		cmd(Main.acceptCommand);
		waitPhase(ModuleManager.getRootModule(), 2);
	}

	/** A refused suggestion (e-mail without @) shows the server's message; OK returns to the text. */
	@Test
	public void suggestionRefusedShowsServerMessage() throws Exception {
		BaseModule m = open(20);
		select(1);
		// The contact field gets text without @, which the server refuses after the text form is
		// sent.
		fill("ann.example", "", "Ann", "Doe");
		cmd(Main.languageCommand);
		fill("Late bus", "Line 27 was late");
		cmd(Main.languageCommand);
		waitPhase(m, 9);
		assertEquals("Error|The contact is not valid", alert());
		cmd(Main.acceptCommand);
		assertEquals("Line 27 was late", field(1));
		cmd(Main.backCommand);
		cmd(Main.backCommand);
		// Three Backs leave the text form, the contact form and the module.
		cmd(Main.backCommand);
	}

	/**
	 * Job 3, subscribe: validation alerts, line 120 from page 2 of group 100-199 on Saturdays from
	 * 8 to 12 (after two refused ranges), line 11 on weekdays at any time, the two questions.
	 */
	@Test
	public void subscribeToTwoLines() throws Exception {
		BaseModule m = open(19);
		select(0);
		select(0);
		// The two PIN fields differ, so the form refuses to send.
		fill("X1", "1234", "1243", "600111222");
		cmd(Main.languageCommand);
		assertEquals("Missing data|The PINs do not match.", alert());
		cmd(Main.acceptCommand);
		fill(null, null, "1234", null);
		cmd(Main.languageCommand);
		waitPhase(m, 8);
		select(3);
		select(2);
		select(2);
		select(0);
		cmd(Main.backCommand);
		cmd(Main.languageCommand);
		select(0);
		String[] pages = (String[]) get(ListMenu.class, Main.getCurrentScreen(), "itemLabels");
		assertEquals("145 - 118|119 - 120", String.join("|", pages));
		select(1);
		select(1);
		select(1);
		select(1);
		// Start hour 25 is out of range; then 8 to 8 is refused because the end must be later than
		// the start.
		fill("25", "12");
		cmd(Main.languageCommand);
		assertEquals("Invalid hours|The start hour must be 0 to 24.", alert());
		cmd(Main.acceptCommand);
		fill("8", "8");
		cmd(Main.languageCommand);
		assertEquals("Invalid hours|The end hour must be later than the start.", alert());
		cmd(Main.acceptCommand);
		// Null keeps the start hour at 8; only the end becomes 12, which is accepted.
		fill(null, "12");
		cmd(Main.languageCommand);
		String[] chosen = (String[]) get(ListMenu.class, Main.getCurrentScreen(), "itemLabels");
		assertEquals("Line 120|Add a line|Continue", String.join("|", chosen));
		select(1);
		select(3);
		select(0);
		select(0);
		select(0);
		select(3);
		select(0);
		select(1);
		waitPhase(m, 18);
		assertEquals("Signed up|Subscription registered Lines: 120, 11", alert());
		assertEquals("[SA, LA]", get(BaseModule.class, m, "selectedDayTypes").toString());
		cmd(Main.acceptCommand);
		waitPhase(ModuleManager.getRootModule(), 2);
	}

	/** Job 3, unsubscribe: a wrong PIN shows the server's message; the right one closes the module. */
	@Test
	public void unsubscribe() throws Exception {
		// Registers subscriber U1 with PIN 4321 directly over HTTP, so the module's first try with
		// 1111 is refused.
		InputStream in = new URL(url + "/Clientes/dmzsuscripciones/clientes.asmx/NewSubscription?NIC=U1&PIN=4321"
				+ "&preferredChannel=SMS&phone=600&email=&xmlLines=%3CLinea%3E27%3C/Linea%3E&cultureInfo=en").openStream();
		in.close();
		BaseModule m = open(19);
		select(1);
		fill("U1", "1111");
		cmd(Main.languageCommand);
		waitPhase(m, 24);
		assertEquals("Error|Wrong PIN", alert());
		cmd(Main.acceptCommand);
		fill(null, "4321");
		cmd(Main.languageCommand);
		waitPhase(m, 23);
		assertEquals("Unsubscribed|Subscription cancelled Lines: 27", alert());
		cmd(Main.acceptCommand);
		waitPhase(ModuleManager.getRootModule(), 2);
	}

	/** Job 4: Cancel in each wait closes the progress dialog and shows the screen before it. */
	@Test
	public void cancelDuringWaits() throws Exception {
		// The server holds each answer 700 ms; cancel sleeps 900 ms after Cancel, so a late answer
		// has had time to arrive and must leave the phase unchanged.
		System.setProperty("server.delay", "700");
		try {
			BaseModule m = open(23);
			cancel(m, 2, ModuleManager.getRootModule(), 2);
			m = open(23);
			waitPhase(m, 3);
			Emulator.key(FIRE);
			cancel(m, 6, m, 3);
			cmd(Main.backCommand);
			m = open(20);
			select(0);
			fill("", "600111222", "Ann", "Doe");
			cmd(Main.languageCommand);
			fill("Late bus", "Line 27 was late");
			cmd(Main.languageCommand);
			cancel(m, 7, m, 5);
			assertEquals("Line 27 was late", field(1));
			cmd(Main.backCommand);
			cmd(Main.backCommand);
			cmd(Main.backCommand);
			m = open(19);
			select(1);
			fill("U2", "1111");
			cmd(Main.languageCommand);
			cancel(m, 22, m, 20);
			cmd(Main.backCommand);
			select(0);
			select(0);
			set(m, "lines", null);
			fill("X2", "1234", "1234", "600111222");
			cmd(Main.languageCommand);
			cancel(m, 6, m, 4);
			cmd(Main.languageCommand);
			waitPhase(m, 8);
			select(3);
			select(0);
			select(0);
			select(0);
			select(2);
			select(0);
			select(0);
			cancel(m, 17, m, 16);
		} finally {
			System.clearProperty("server.delay");
		}
		// Six Backs climb out of the subscription screens to the root menu.
		for (int i = 0; i < 6; i++) {
			cmd(Main.backCommand);
		}
		waitPhase(ModuleManager.getRootModule(), 2);
	}

	/** m waits in phase waiting; Cancel shows module back in phase, and the late answer is dropped. */
	private static void cancel(BaseModule m, int waiting, BaseModule back, int phase) throws Exception {
		// Mode 3 is the progress dialog the Cancel command belongs to.
		waitPhase(m, waiting);
		assertEquals(3, Main.getCurrentScreen().getMode());
		cmd(Main.cancelCommand);
		waitPhase(back, phase);
		// 900 ms is longer than the 700 ms server delay the caller sets.
		Thread.sleep(900);
		assertEquals(phase, phase(back));
		assertTrue(Main.getCurrentScreen().getMode() != 3);
	}

	/** Root menu -> the item of type t. */
	private static BaseModule open(int t) throws Exception {
		BaseModule root = ModuleManager.getRootModule();
		// If a previous test left another module current, the root module is shown again first.
		if (get(Main.class, null, "currentModule") != root) {
			Main.showModule(root, false);
		}
		waitPhase(root, 2);
		// The chosen submodule's phase is reset to 0 so it starts over instead of keeping the
		// phase a previous test left it in.
		for (BaseModule sub : (BaseModule[]) get(unnamed.CompositeModule.class, root, "subModules")) {
			if (sub.getId() == t) {
				set(sub, "phase", Integer.valueOf(0));
			}
		}
		// Root rows sit two below their type: type 23 is row 21, type 19 is row 17.
		select(t - 2);
		long end = System.currentTimeMillis() + 10000;
		BaseModule m;
		// Waits up to 10 s until the module is current, has reached phase 2 and its screen is not
		// in mode 1.
		while ((m = (BaseModule) get(Main.class, null, "currentModule")) == root || phase(m) < 2 || Main.getCurrentScreen().getMode() == 1) {
			assertTrue("module " + t + " not shown", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		flush();
		return m;
	}

	/** Chooses row i of the current list. */
	private static void select(int i) throws Exception {
		flush();
		Object screen = Main.getCurrentScreen();
		// The list's canvas must be the displayed item, or the FIRE key would reach another
		// screen.
		assertSame(((BaseScreen) screen).getCanvas(), Emulator.current());
		((ListMenu) screen).setSelectedIndex(i);
		Emulator.key(FIRE);
		long end = System.currentTimeMillis() + 10000;
		// The choice counts as taken once the current screen, the displayed item or the screen's
		// mode (leaving 0) changes; it fails after 10 s.
		while (Main.getCurrentScreen() == screen && Emulator.current() == ((BaseScreen) screen).getCanvas() && ((BaseScreen) screen).getMode() == 0) {
			assertTrue("row " + i + " not chosen", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		flush();
	}

	/** Fires the current screen's command. */
	private static void cmd(Command c) throws Exception {
		// The command is found by label on whatever is displayed.
		Emulator.command(c.getLabel());
		flush();
	}

	/** Waits until the display has run what is queued (setCurrent among it). */
	private static void flush() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events already queued, so the latch opens only once they are
		// done.
		Display.getDisplay((MIDlet) get(Main.class, null, "instance")).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		// A 5 s timeout ends the wait without failing the test.
		done.await(5, TimeUnit.SECONDS);
	}

	/** Types into the current form's fields; null leaves a field as it is. */
	private static void fill(String... values) {
		// Field i is the form's item i; values beyond the array's length leave later fields
		// untouched.
		Form f = (Form) Emulator.current();
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				((TextField) f.get(i)).setString(values[i]);
			}
		}
	}

	private static String field(int i) {
		return ((TextField) ((Form) Emulator.current()).get(i)).getString();
	}

	/** "title|text" of the alert on the current screen (text lines joined by spaces). */
	private static String alert() throws Exception {
		// Mode 2 is the alert state; MessageBox keeps its title and lines in static fields, read
		// with a null receiver.
		assertEquals(2, Main.getCurrentScreen().getMode());
		StringBuilder s = new StringBuilder((String) get(MessageBox.class, null, "title")).append('|');
		for (char[] line : (char[][]) get(MessageBox.class, null, "lines")) {
			s.append(new String(line).trim()).append(' ');
		}
		// Each line is trimmed and the lines joined by single spaces, so wrapping does not affect
		// the comparison.
		return s.toString().trim().replaceAll("\\s+", " ");
	}

	private static void waitPhase(BaseModule m, int phase) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Both the current module and its phase must match; polls every 20 ms and reports the
		// actual phase, module and mode after 10 s.
		while (get(Main.class, null, "currentModule") != m || phase(m) != phase) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("phase " + phase + " of " + m + " not reached: " + phase(m) + " current " + get(Main.class, null, "currentModule") + " mode " + Main.getCurrentScreen().getMode());
			}
			Thread.sleep(20);
		}
		flush();
	}

	private static int phase(BaseModule m) throws Exception {
		return ((Integer) get(BaseModule.class, m, "phase")).intValue();
	}

	static Object get(Class<?> c, Object o, String name) throws Exception {
		// For BaseModule the field is looked up from the instance's runtime class; any other class
		// is used as given, with a null object for static fields.
		return Emulator.field(c == BaseModule.class ? o.getClass() : c, name).get(o);
	}
}
