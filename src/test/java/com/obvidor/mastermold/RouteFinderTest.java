/*
 * Drives the route finder (module type 18) with a set GPS fix, typed stop codes and names,
 * favourites and a scanned QR text, against the server from ServicesTest. The helpers open the
 * module on its origin menu, pick list rows, fire commands by label or by a Command field of the
 * module, type into its TextFields, and wait for phase numbers. A full search goes from origin to
 * destination, then a departure form, the criterion, the list of routes, a route's menu and its
 * map or itinerary text. The remaining tests cover Cancel and Back at each step, the alerts of
 * failed searches, an invalid fix, and the matching of a stop's lines.
 */
package com.obvidor.mastermold;

import static com.obvidor.mastermold.Emulator.choose;
import static com.obvidor.mastermold.Emulator.get;
import static com.obvidor.mastermold.Emulator.leave;
import static com.obvidor.mastermold.Emulator.waitPhase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.TransitServer;
import unnamed.BaseModule;
import unnamed.Favorites;
import unnamed.ServicesTest;
import unnamed.TextUtils;

/**
 * The route finder (type 18) in English against the stand-in server, its GPS and its QR camera:
 * origin and destination, departure, criterion, the routes, a route's map, marker details,
 * arrivals, favourites and itinerary; Cancel and Back on the way; the alerts of the error paths.
 */
public class RouteFinderTest {
	/**
	 * The fix used by most tests; open writes it to gps.position before the module starts.
	 */
	static final String AT_ORIGIN = "40.4196,-3.7012";
	static HttpServer server;
	static BaseModule m;

	@BeforeClass
	public static void start() throws Exception {
		// The server's clock is pinned as in the other tests, so that times and arrivals do not
		// depend on when the tests run.
		server = ServicesTest.startServer();
		Calendar monday = Calendar.getInstance();
		monday.set(2024, Calendar.JUNE, 3, 10, 1, 30);
		TransitServer.clock = monday;
		Emulator.wipe();
		Emulator.startInEnglish();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		TransitServer.clock = null;
		// qr.text is set only by the camera test and is cleared here rather than there.
		for (String p : new String[] { "server.url", "server.delay", "gps.position", "microedition.amms.version", "qr.text" }) {
			System.clearProperty(p);
		}
	}

	/** Root menu -> "Route finder", on the origin menu; the GPS fix is set to gps. */
	static void open(String gps) throws Exception {
		System.setProperty("gps.position", gps);
		Main.showModule(ModuleManager.getRootModule(), false);
		waitPhase(ModuleManager.getRootModule(), 2);
		// Row 16 of the root menu is module type 18, because the rows are offset by two from the
		// types.
		choose(16);
		m = Emulator.openedModule();
		waitPhase(m, 2);
	}

	static Object field(String name) throws Exception {
		return get(m.getClass(), m, name);
	}

	static void pick(int index, int phase) throws Exception {
		choose(index);
		waitPhase(m, phase);
	}

	/**
	 * The Command object gives the label, so a test needs no English text for commands that Main
	 * shares.
	 */
	static void step(Command c, int phase) throws Exception {
		Emulator.command(c.getLabel());
		waitPhase(m, phase);
	}

	/**
	 * Looks up a Command field of the module by name, for example "detailsCommand", and fires it
	 * by its label.
	 */
	static void step(String command, int phase) throws Exception {
		step((Command) field(command), phase);
	}

	/**
	 * Sets the text directly on the module's TextField, with no key presses.
	 */
	static void type(String textField, String text) throws Exception {
		((TextField) field(textField)).setString(text);
	}

	/** The alert shown, as "title:text" without spaces. */
	static String alert() throws Exception {
		// Spaces are stripped so that line wrapping does not matter; a failed name search gives
		// "Noresults:Thatplacewasnotfound.".
		Class<?> box = Class.forName("unnamed.MessageBox");
		StringBuilder text = new StringBuilder(get(box, null, "title") + ":");
		for (char[] line : (char[][]) get(box, null, "lines")) {
			text.append(line);
		}
		return text.toString().replace(" ", "");
	}

	/** On the origin menu: the place found from a typed stop code, then OK on "Origin set". */
	static void originAtStop(String code) throws Exception {
		// Row 2 is code entry at phase 7; OK leads to the "Origin set" screen at 13, and Accept
		// returns to the menu at phase 2, now for the destination.
		pick(2, 7);
		type("codeField", code);
		step(Main.languageCommand, 13);
		step(Main.acceptCommand, 2);
	}

	@Test
	public void job2FindsRoutesAndShowsARouteOnTheMapAndAsText() throws Exception {
		open(AT_ORIGIN);
		// Row 0 takes the GPS fix and goes straight to "Origin set" at phase 13.
		pick(0, 13);
		assertEquals(-3.7012, ((Double) field("originLatitude")).doubleValue(), 1e-9);
		assertEquals(40.4196, ((Double) field("originLongitude")).doubleValue(), 1e-9);
		step(Main.acceptCommand, 2);
		pick(1, 9);
		type("nameField", "rio");
		// A name search with two matches lists them at phase 10; choosing one sets the destination
		// and reaches phase 27.
		step(Main.languageCommand, 10);
		assertEquals(2, ((String[]) field("stopNames")).length);
		pick(0, 27);
		assertEquals("Avenida del Rio", field("destinationName"));
		pick(1, 28);
		Calendar now = Calendar.getInstance();
		// The departure form opens filled in with today's day and the hour from TextUtils; the
		// fixed values typed next match the server's clock.
		assertEquals(String.valueOf(now.get(Calendar.DAY_OF_MONTH)), ((TextField) field("dayField")).getString());
		assertEquals(String.valueOf(TextUtils.getHourWithOffset()), ((TextField) field("hourField")).getString());
		type("dayField", "3");
		type("monthField", "6");
		type("yearField", "2024");
		type("hourField", "10");
		type("minuteField", "0");
		step(Main.languageCommand, 14);
		pick(0, 17);
		Object[] routes = (Object[]) field("routes");
		assertEquals(3, routes.length);
		assertEquals("Line 11\n10 min.", routes[0].getClass().getMethod("getHeader").invoke(routes[0]));
		// The first route's menu is phase 18, and its row 0 shows the route on the map at phase
		// 19.
		pick(0, 18);
		pick(0, 19);
		// walk from the origin, board at 1001, get off at 1002 (then a walk), end of route
		assertEquals("[2, 1, 3, 5]", field("itemTypes").toString());
		String path = (String) get(Class.forName("unnamed.MapImageResource"), field("map"), "path");
		assertTrue(path, path.startsWith("&path0=color%3a0xd630ae") && path.indexOf("&path2=color%3a0x0072cf") > 0);
		// The key moves to a marker, and OK opens its details at phase 20, where the favourite
		// commands toggle the stop.
		Emulator.key(-4);
		step(Main.languageCommand, 20);
		assertTrue(Emulator.labels().contains("Add favourite"));
		step("addFavoriteCommand", 20);
		assertTrue(Favorites.contains("1001"));
		step("removeFavoriteCommand", 20);
		assertFalse(Favorites.contains("1001"));
		// The screen is kept before the details request so its mode can be checked afterwards.
		unnamed.BaseScreen details = Main.getCurrentScreen();
		step("detailsCommand", 24);
		assertEquals(0, details.getMode());
		step(Main.backCommand, 20);
		step(Main.backCommand, 19);
		// nextCommand stays on the map at phase 19 and sets the zoom to 16.
		step("nextCommand", 19);
		assertEquals(16, ((Integer) field("zoom")).intValue());
		step(Main.backCommand, 18);
		pick(1, 21);
		String text = (String) get(Main.getCurrentScreen().getClass(), Main.getCurrentScreen(), "lines");
		assertTrue(text, text.startsWith("Walk ") && text.indexOf("\n\nLine 11 to Estacion Este: board at 1001") > 0);
		step(Main.backCommand, 18);
		// Row 2 of the route's menu leads back to the root menu, shown by the root module reaching
		// phase 2.
		choose(2);
		waitPhase(ModuleManager.getRootModule(), 2);
	}

	@Test
	public void job6CancelAndBackReturnToTheScreenBefore() throws Exception {
		open(AT_ORIGIN);
		// Cancel the GPS wait: the fix a second later sets no place
		choose(0);
		step(Main.cancelCommand, 2);
		// The sleep outlasts the fix, which must not set the origin; the menu is still the one for
		// the origin.
		Thread.sleep(1500);
		assertEquals(2, ((Integer) get(BaseModule.class, m, "phase")).intValue());
		assertEquals(Boolean.TRUE, field("selectingOrigin"));
		pick(1, 9);
		step(Main.backCommand, 2);
		// A 1000 ms delay holds each wait (code search at 8, routes at 15, details at 22) long
		// enough to cancel it.
		System.setProperty("server.delay", "1000");
		pick(2, 7);
		type("codeField", "1001");
		step(Main.languageCommand, 8);
		step(Main.cancelCommand, 2);
		System.clearProperty("server.delay");
		originAtStop("1001");
		step(Main.backCommand, 2);
		// Back from the destination menu returns to choosing the origin.
		assertEquals(Boolean.TRUE, field("selectingOrigin"));
		originAtStop("1001");
		pick(2, 7);
		step(Main.backCommand, 2);
		pick(2, 7);
		type("codeField", "1002");
		// With an origin already set, a code goes straight to the destination at phase 27 and
		// skips "Origin set".
		step(Main.languageCommand, 27);
		pick(0, 14);
		step(Main.backCommand, 27);
		pick(1, 28);
		step(Main.backCommand, 27);
		pick(0, 14);
		System.setProperty("server.delay", "1000");
		pick(0, 15);
		step(Main.cancelCommand, 14);
		System.clearProperty("server.delay");
		pick(0, 17);
		step(Main.backCommand, 14);
		pick(0, 17);
		pick(0, 18);
		step(Main.backCommand, 17);
		pick(0, 18);
		pick(0, 19);
		step(Main.backCommand, 18);
		pick(0, 19);
		Emulator.key(-4);
		step(Main.languageCommand, 20);
		System.setProperty("server.delay", "1000");
		step("detailsCommand", 22);
		step(Main.cancelCommand, 20);
		System.clearProperty("server.delay");
		// After a cancelled details request, the details command is still offered for another try.
		assertTrue(Emulator.labels().contains(((Command) field("detailsCommand")).getLabel()));
		step(Main.backCommand, 19);
		step(Main.backCommand, 18);
		pick(1, 21);
		step(Main.backCommand, 18);
		step(Main.backCommand, 17);
		step(Main.backCommand, 14);
		step(Main.backCommand, 27);
		step(Main.backCommand, 2);
		// Backing out of the criteria lands on the destination menu; one more Back gives the
		// origin menu before leaving.
		assertEquals(Boolean.FALSE, field("selectingOrigin"));
		step(Main.backCommand, 2);
		leave();
	}

	@Test
	public void placeSearchesGiveTheirAlertsAndFavouritesGiveThePlace() throws Exception {
		open(AT_ORIGIN);
		// Favourites with no stop saved lead to an alert at phase 30.
		pick(3, 30);
		step(Main.acceptCommand, 2);
		pick(1, 9);
		type("nameField", "nowhere");
		step(Main.languageCommand, 11);
		assertEquals("Noresults:Thatplacewasnotfound.", alert());
		// Accepting the "No results" alert returns to the name form with the typed text kept.
		step(Main.acceptCommand, 9);
		assertEquals("nowhere", ((TextField) field("nameField")).getString());
		type("nameField", "parque");
		// A name with a single match sets the origin at once, at phase 13.
		step(Main.languageCommand, 13);
		assertEquals("Paseo del Parque", field("originName"));
		step(Main.acceptCommand, 2);
		pick(2, 7);
		type("codeField", "9999");
		// An unknown code gives its alert at phase 12, and Accept returns to the menu.
		step(Main.languageCommand, 12);
		step(Main.acceptCommand, 2);
		Favorites.add(new unnamed.Route("1004", "Parque Norte", -3.6960, 40.4310, false, 0));
		// With one favourite saved, row 3 lists it at phase 29, and picking it sets the
		// destination.
		pick(3, 29);
		pick(0, 27);
		assertEquals("Parque Norte", field("destinationName"));
		assertEquals(40.4310, ((Double) field("destinationLongitude")).doubleValue(), 1e-9);
		// Removed again so that later tests start from the same favourites.
		Favorites.remove("1004");
	}

	@Test
	public void invalidFixIsIgnoredAndAScannedCodeIsTakenAfterEspera() throws Exception {
		open("invalid");
		choose(0);
		Thread.sleep(1500);
		// An invalid fix is ignored, so the module is still waiting at phase 3 after 1.5 s.
		assertEquals(3, ((Integer) get(BaseModule.class, m, "phase")).intValue());
		step(Main.cancelCommand, 2);
		// With an AMMS version property set, row 2 opens a menu at phase 5 whose first row scans
		// the code from qr.text (phase 26).
		System.setProperty("microedition.amms.version", "1.0");
		System.setProperty("qr.text", "Stop code: espera 1002");
		try {
			pick(2, 5);
			pick(0, 26);
			step(Main.acceptCommand, 13);
			assertEquals("Calle del Olmo", field("originName"));
		} finally {
			System.clearProperty("microedition.amms.version");
		}
	}

	/** A stop's line that the answer does not list is left out of its lines. */
	@Test
	public void aStopKeepsTheLinesFound() {
		unnamed.Route stop = new unnamed.Route("1001", "Sol", "S", 0, 0, null, new String[] { "11", "99", "27" });
		Vector lines = new Vector();
		lines.addElement(new unnamed.BusLine("27", "Line 27", "A", "B", true));
		lines.addElement(new unnamed.BusLine("11", "Line 11", "A", "B", true));
		stop.resolveLines(lines);
		assertEquals("Line 11, Line 27", stop.getLineNames());
	}

	@Test
	public void theServersRouteErrorReturnsToTheCriterion() throws Exception {
		open("40.50,-3.60");
		originAtStop("1001");
		pick(0, 27);
		pick(0, 14);
		// The criterion's second row yields the server's route error, and Accept on it returns to
		// the criterion menu at phase 14.
		pick(1, 16);
		assertEquals("Error:301:Noroutefound", alert());
		step(Main.acceptCommand, 14);
	}
}
