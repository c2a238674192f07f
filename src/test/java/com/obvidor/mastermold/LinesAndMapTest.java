/*
 * Drives the line browser (module type 21) and the stop map (type 22) through the running MIDlet
 * against a local TransitServer whose data file gets 22 extra lines. Each test opens a module from
 * the root menu, then fires commands or keys and waits for the module's phase number before
 * checking fields of the current screen. The shared state is the server, its URL and the current
 * module in m. Tests change server.delay, server.url and gps.position to reach the waiting, cancel
 * and error paths, and they restore these in finally blocks or in stop().
 */
package com.obvidor.mastermold;

import static com.obvidor.mastermold.Emulator.alert;
import static com.obvidor.mastermold.Emulator.get;
import static com.obvidor.mastermold.Emulator.leave;
import static com.obvidor.mastermold.Emulator.screen;
import static com.obvidor.mastermold.Emulator.waitPhase;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.TransitServer;
import unnamed.BaseModule;
import unnamed.Favorites;

/**
 * The line browser (type 21) and the stop map (type 22) in English against the stand-in server,
 * whose data gets 22 more lines (300-321) so that group has a page menu.
 */
public class LinesAndMapTest {
	/**
	 * Started once for the class; hangUp briefly points server.url away from it, and the tests
	 * point it back.
	 */
	static HttpServer server;
	static String url;
	/**
	 * Module opened by the last open call; field, step and pick all act on it.
	 */
	static BaseModule m;

	@BeforeClass
	public static void start() throws Exception {
		File data = new File("stubs/server/data.txt");
		if (!data.exists()) {
			// When the tests run from another directory, the data file is looked up under the
			// shell's previous working directory instead.
			data = new File(System.getenv("OLDPWD"), "stubs/server/data.txt");
		}
		// The original data is copied into a temporary file, so the extra lines never touch the
		// checked-in file.
		File more = File.createTempFile("lines", ".txt");
		more.deleteOnExit();
		FileWriter w = new FileWriter(more);
		w.write(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
		for (int i = 300; i < 322; i++) {
			w.write("line|" + i + "|1001,1003|1003,1001\nday|" + i + "|LA|06:00|22:00|20\n");
		}
		w.close();
		// Port 0 lets the system pick a free port, which is read back from the server's address
		// for the URL.
		server = TransitServer.start(0, more);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Tests restore server.url to exactly this value after pointing it somewhere else.
		System.setProperty("server.url", url);
		// Answers take a moment, as over a network, so each wait's dialog is up before its answer.
		System.setProperty("server.delay", "50");
		// Pins the server's clock so that the arrival times and timetable texts asserted below do
		// not depend on when the tests run; stop() sets it back to null.
		Calendar monday = Calendar.getInstance();
		monday.set(2024, Calendar.JUNE, 3, 10, 2, 40);
		TransitServer.clock = monday;
		// Dropping the kept record stores first means favourites and saved data from earlier test
		// classes do not carry over into this one.
		Emulator.wipe();
		Emulator.startInEnglish();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		TransitServer.clock = null;
		// gps.position is set only by myPositionAndWaitsOnTheMap, but it is cleared here with the
		// rest.
		for (String p : new String[]{"server.url", "server.delay", "gps.position"}) {
			System.clearProperty(p);
		}
	}

	/** Root menu -> module of type t, waiting for its first screen (phase). */
	static void open(int t, int phase) throws Exception {
		// Shows the root menu again and waits for its phase 2, so the row chosen next is a row of
		// that menu; the root menu's rows are offset by two from the module types, so type 21 is
		// row 19.
		Main.showModule(ModuleManager.getRootModule(), false);
		waitPhase(ModuleManager.getRootModule(), 2);
		choose(t - 2);
		m = Emulator.openedModule();
		waitPhase(m, phase);
	}

	/**
	 * Lists that carry a Select command are confirmed with it; the other lists are confirmed with
	 * Main.languageCommand.
	 */
	static void choose(int index) throws Exception {
		Object s = Main.getCurrentScreen();
		s.getClass().getMethod("setSelectedIndex", int.class).invoke(s, index);
		String select = Main.selectCommand.getLabel();
		Emulator.command(Emulator.labels().contains(select) ? select : Main.languageCommand.getLabel());
	}

	/**
	 * Reads the field from the module's own class or one of its superclasses.
	 */
	static Object field(String name) throws Exception {
		return get(m.getClass(), m, name);
	}

	/**
	 * Blocks until the module reaches the phase, so the next assertion sees the new screen.
	 */
	static void step(String label, int phase) throws Exception {
		Emulator.command(label);
		waitPhase(m, phase);
	}

	/** Zooms in once the map knows its centre, which it has after its first paint (as a user sees it). */
	static void zoomIn() throws Exception {
		// Polls for at most 200 × 50 ms, which is 10 s; a zoom issued before the first paint would
		// have no centre to zoom around.
		for (int i = 0; i < 200 && ((unnamed.MapImageResource) field("mapView")).getCenter() == null; i++) {
			Thread.sleep(50);
		}
		step("Zoom in", 2);
	}

	static void pick(int index, int phase) throws Exception {
		choose(index);
		waitPhase(m, phase);
	}

	static String back() {
		return Main.backCommand.getLabel();
	}

	/** Catalogue -> line card -> a direction's stops -> stop card (favourite, arrivals, its lines -> line map), Back all the way. */
	@Test
	public void browsesALineToAStopAndBack() throws Exception {
		open(21, 4);
		assertArrayEquals(new String[]{"Lines 100-199", "Lines 200-299", "Lines 300-399", "Other lines"}, (String[]) screen("itemLabels"));
		pick(3, 6);
		assertArrayEquals(new String[]{"11", "12", "27"}, (String[]) screen("itemLabels"));
		pick(2, 9);
		assertArrayEquals(new String[]{"Line", "To", "From", "Timetable"}, (String[]) screen("labels"));
		String[] card = (String[]) screen("values");
		assertArrayEquals(new String[]{"27", "Barrio Alto", "Hospital Sur"}, new String[]{card[0], card[1], card[2]});
		assertTrue(card[3], card[3].startsWith("LA from Hospital Sur: 05:45 - 23:45 / 6 - 6\nLA from Barrio Alto: "));
		// Route lists both directions; picking "To Barrio Alto" lists its stops at phase 13,
		// starting at Hospital Sur.
		step("Route", 10);
		assertArrayEquals(new String[]{"To Hospital Sur", "To Barrio Alto"}, (String[]) screen("itemLabels"));
		pick(1, 13);
		assertEquals("Stop 1008\nHospital Sur\n12, 27, 203", ((String[]) screen("itemLabels"))[0]);
		pick(0, 14);
		assertEquals("Hospital Sur", ((String[]) screen("values"))[0]);
		// The favourite command toggles its own label and leaves the stop card (phase 14) on
		// screen.
		step("Add favourite", 14);
		assertTrue(Favorites.contains("1008"));
		step("Remove favourite", 14);
		assertFalse(Favorites.contains("1008"));
		step("Arrivals", 18);
		assertArrayEquals(new String[]{"12: Puerta Oeste", "27: Barrio Alto", "203: Puerta Oeste"}, (String[]) screen("labels"));
		assertArrayEquals(new String[]{"1st bus: under 1 min.\n2nd bus: 10 mins.", "1st bus (loop): under 1 min.\n2nd bus (loop): 6 mins.",
				"1st bus (loop): 12 mins.\n2nd bus (loop): over 20 min."}, (String[]) screen("values"));
		step(back(), 14);
		step("Lines", 15);
		pick(0, 9);
		assertEquals("12", ((String[]) screen("values"))[0]);
		// Clearing the list first means index 0 is the URL sent by the Map command, which leaves
		// the card on screen.
		Emulator.requests.clear();
		step("Map", 9);
		assertEquals("http://www.emtmadrid.es/data/mapasLineas/linea12a.png", Emulator.requests.get(0));
		step("Route", 10);
		assertEquals("12: Route", ((String[]) screen("lines"))[0]);
		pick(0, 13);
		// Each Back unwinds one screen: the second line's route, its card, the stop's lines, the
		// stop card, the first line's stops, its directions, its card, the group list.
		step(back(), 10);
		step(back(), 9);
		step(back(), 15);
		assertArrayEquals(new String[]{"12", "27", "203"}, (String[]) screen("itemLabels"));
		step(back(), 14);
		step(back(), 13);
		assertEquals("27: To Barrio Alto", ((String[]) screen("lines"))[0]);
		step(back(), 10);
		step(back(), 9);
		step(back(), 6);
		assertEquals(2, Main.getSelectedIndex());
		step(back(), 4);
		leave();
	}

	/** Cancel fires the current screen's Cancel and checks the late answer is dropped. */
	static void cancel(int phase) throws Exception {
		// The 400 ms sleep outlasts the 300 ms server.delay set by the callers, so any answer to
		// the cancelled request has arrived by the check; an unchanged phase shows that it was
		// dropped.
		step(Main.cancelCommand.getLabel(), phase);
		Thread.sleep(400);
		assertEquals(phase, get(BaseModule.class, m, "phase"));
	}

	/** The next request goes to a server that takes it and hangs up after a while (an IOException). */
	static void hangUp() throws Exception {
		// A backlog of 1 on the loopback address; the port comes from the system.
		final ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		System.setProperty("server.url", "http://127.0.0.1:" + s.getLocalPort());
		new Thread() {
			public void run() {
				try {
					// After 300 ms, one connection is accepted and closed with no answer, and the
					// socket is then closed, so the pending request fails.
					Thread.sleep(300);
					s.accept().close();
					s.close();
				} catch (Exception e) {
					// the test's phase check reports it
				}
			}
		}.start();
	}

	static String alertText() throws Exception {
		// Only the first wrapped line of the message is returned, which is enough for a prefix
		// check.
		return new String(((char[][]) get(Class.forName("unnamed.MessageBox"), null, "lines"))[0]);
	}

	/** A group over 20 lines gets a page menu; Cancel and a failed request return to the screen before; Cancel of the catalogue leaves. */
	@Test
	public void linePagesCancelAndErrors() throws Exception {
		open(21, 4);
		// Group 300-399 holds more than 20 lines, so it opens the page menu (phase 5) instead of
		// the list of lines.
		pick(2, 5);
		assertArrayEquals(new String[]{"300 - 319", "320 - 321"}, (String[]) screen("itemLabels"));
		pick(1, 6);
		assertArrayEquals(new String[]{"320", "321"}, (String[]) screen("itemLabels"));
		// A 300 ms answer delay keeps each waiting phase on screen long enough for Cancel to reach
		// it.
		System.setProperty("server.delay", "300");
		try {
			pick(1, 7);
			cancel(6);
			assertEquals("320 - 321", ((String[]) screen("lines"))[0]);
			assertEquals(1, Main.getSelectedIndex());
			pick(1, 9);
			step("Route", 10);
			pick(0, 11);
			cancel(10);
			pick(0, 13);
			pick(0, 14);
			step("Arrivals", 16);
			cancel(14);
			assertTrue(Emulator.labels().contains("Arrivals"));
			step(back(), 13);
			step(back(), 10);
			step(back(), 9);
			step(back(), 6);
			hangUp();
			// The failed request shows the error alert (phase 8); server.url is restored before
			// Accept so that later requests reach the server again.
			pick(0, 8);
			assertEquals("Error", alert());
			assertTrue(alertText().startsWith("The service"));
			System.setProperty("server.url", url);
			step(Main.acceptCommand.getLabel(), 6);
			assertEquals("320 - 321", ((String[]) screen("lines"))[0]);
			step(back(), 5);
			step(back(), 4);
			leave();
			// The module is still at phase 2 while the catalogue loads slowly; Cancel there leaves
			// the module, so after 500 ms the current module is the root menu.
			open(21, 2);
			step(Main.cancelCommand.getLabel(), 2);
			Thread.sleep(500);
			assertEquals(ModuleManager.getRootModule(), get(Main.class, null, "currentModule"));
		} finally {
			// Resets the delay and URL even when an assertion fails, so the other tests run at
			// normal speed against the server.
			System.setProperty("server.delay", "50");
			System.setProperty("server.url", url);
		}
	}

	/** Once the map is painted, pans right and back so the marker nearest the centre is chosen. */
	static void aim() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// origin stays null until the map has been painted once, and waiting for it is bounded at
		// 10 s.
		while (screen("origin") == null) {
			assertTrue("map not painted", System.currentTimeMillis() < end);
			Thread.sleep(30);
		}
		Emulator.key(-4);
		Emulator.key(-3);
	}

	static String[] markers() throws Exception {
		// Row 0 of the screen's two-dimensional label array holds the marker labels.
		return ((String[][]) screen("itemLabels"))[0];
	}

	/** Stop map: zoom 12 on the city, stops of the centre's cell from zoom 14, marker -> stop card -> lines -> line -> route -> stop card, Back all the way. */
	@Test
	public void mapToAStopAndItsLines() throws Exception {
		// The map opens at zoom 12, where the first marker label is empty; two zooms in reach 14,
		// where stop markers such as 1003 are labelled.
		open(22, 2);
		assertEquals(12, field("zoom"));
		assertEquals("", markers()[0]);
		zoomIn();
		zoomIn();
		assertEquals(14, field("zoom"));
		assertTrue(java.util.Arrays.asList(markers()).contains("1003: Avenida del Rio"));
		aim();
		// This key opens the chosen marker's stop card, which is phase 4 on the map module.
		Emulator.key(-5);
		waitPhase(m, 4);
		assertEquals("Avenida del Rio", ((String[]) screen("values"))[0]);
		step("Add favourite", 4);
		assertTrue(Favorites.contains("1003"));
		step("Remove favourite", 4);
		assertFalse(Favorites.contains("1003"));
		step("Arrivals", 10);
		assertEquals("12: Plaza Central", ((String[]) screen("labels"))[0]);
		step(back(), 4);
		step("Lines", 5);
		pick(1, 6);
		assertArrayEquals(new String[]{"Line", "To", "From", "Timetable"}, (String[]) screen("labels"));
		assertEquals("27", ((String[]) screen("values"))[0]);
		assertTrue(((String[]) screen("values"))[3].contains("\nSA from Hospital Sur: 06:30 - 23:30 / 10 - 10\nSA from Barrio Alto: "));
		Emulator.requests.clear();
		step("Diagram", 6);
		assertEquals("http://www.emtmadrid.es/data/mapasLineas/linea27a.png", Emulator.requests.get(0));
		// Route lists the directions at phase 13, picking the second shows its stops at phase 16,
		// and a stop there opens its card at phase 4 again.
		step("Route", 13);
		pick(1, 16);
		assertEquals("27: To Barrio Alto", ((String[]) screen("lines"))[0]);
		pick(0, 4);
		assertEquals("Hospital Sur", ((String[]) screen("values"))[0]);
		step(back(), 16);
		step(back(), 13);
		step(back(), 6);
		step(back(), 5);
		assertEquals(1, Main.getSelectedIndex());
		step(back(), 4);
		assertEquals("Avenida del Rio", ((String[]) screen("values"))[0]);
		// Back from the first stop card returns to the map, which keeps its zoom of 14.
		step(back(), 2);
		assertEquals(14, field("zoom"));
		leave();
	}

	/** "My position": no GPS and an invalid fix give their alerts; a fix recentres on the user. Cancel and a failed request on the map's waits. */
	@Test
	public void myPositionAndWaitsOnTheMap() throws Exception {
		// "none" leads to the GPS alert at phase 20 and "invalid" to a wait at phase 19;
		// cancelling that wait must also clear GpsLocator's listener.
		System.setProperty("gps.position", "none");
		open(22, 2);
		step("My position", 20);
		assertEquals("GPS", alert());
		step(Main.acceptCommand.getLabel(), 2);
		System.setProperty("gps.position", "invalid");
		step("My position", 19);
		step(Main.cancelCommand.getLabel(), 2);
		assertNull(get(Class.forName("unnamed.GpsLocator"), null, "listener"));
		System.setProperty("gps.position", "40.4195,-3.7010");
		// The command is fired without step because the module passes through the fix wait before
		// settling on phase 2 again.
		Emulator.command("My position");
		long end = System.currentTimeMillis() + 10000;
		while (!((Boolean) field("personPositioned")).booleanValue()) {
			assertTrue("no fix", System.currentTimeMillis() < end);
			Thread.sleep(30);
		}
		waitPhase(m, 2);
		Object map = field("mapView");
		// The map centre is stored with the longitude in centroX and the latitude in centroY.
		assertEquals(-3.7010, ((Double) get(map.getClass(), map, "centroX")).doubleValue(), 1e-9);
		assertEquals(40.4195, ((Double) get(map.getClass(), map, "centroY")).doubleValue(), 1e-9);
		assertEquals(2, markers().length);
		zoomIn();
		zoomIn();
		aim();
		System.setProperty("server.delay", "300");
		try {
			// With the 300 ms delay, each wait (stop card at 3, arrivals at 8, a line at 11, a
			// route at 14) is cancelled back to the screen it came from.
			Emulator.key(-5);
			waitPhase(m, 3);
			cancel(2);
			// The failed stop request shows its error at phase 18, and Accept goes back to the map
			// at phase 2.
			hangUp();
			Emulator.key(-5);
			waitPhase(m, 18);
			System.setProperty("server.url", url);
			step(Main.acceptCommand.getLabel(), 2);
			Emulator.key(-5);
			waitPhase(m, 4);
			assertEquals("Plaza Central", ((String[]) screen("values"))[0]);
			step("Arrivals", 8);
			cancel(4);
			assertTrue(Emulator.labels().contains("Arrivals"));
			step("Lines", 5);
			pick(0, 11);
			cancel(5);
			pick(0, 6);
			step("Route", 13);
			pick(0, 14);
			cancel(13);
			hangUp();
			pick(0, 15);
			assertEquals("Error", alert());
			System.setProperty("server.url", url);
			step(Main.acceptCommand.getLabel(), 13);
			step(back(), 6);
			step(back(), 5);
			step(back(), 4);
			step(back(), 2);
		} finally {
			System.setProperty("server.delay", "50");
			System.setProperty("server.url", url);
		}
		leave();
		// Back before the fix comes and the stop catalogue fails leaves nothing running for the map.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		System.setProperty("server.url", "http://127.0.0.1:" + s.getLocalPort());
		open(22, 2);
		Emulator.command("My position");
		leave();
		s.close();
		Thread.sleep(1500);
		System.setProperty("server.url", url);
		assertNull(get(Class.forName("unnamed.GpsLocator"), null, "listener"));
		// No Accept command on the root menu means no error alert was raised for the map that had
		// already been closed.
		assertFalse(Emulator.labels().contains(Main.acceptCommand.getLabel()));
	}
}
