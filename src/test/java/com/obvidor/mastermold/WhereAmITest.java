package com.obvidor.mastermold;

import static com.obvidor.mastermold.Emulator.alert;
import static com.obvidor.mastermold.Emulator.choose;
import static com.obvidor.mastermold.Emulator.get;
import static com.obvidor.mastermold.Emulator.leave;
import static com.obvidor.mastermold.Emulator.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Calendar;

import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.TransitServer;
import unnamed.BaseModule;
import unnamed.ServicesTest;

/**
 * "Where am I" (type 17) in English against the stand-in server, its GPS and its QR camera: nearby
 * stops by GPS, by street, by stop code and from the favourites; the stop card, its arrivals, its
 * lines, a line's stops and the stop map; Cancel and Back on the way.
 */
public class WhereAmITest {
	static final String NEAR = "40.4200,-3.7000", AT_1001 = "40.4195,-3.7010", AT_1002 = "40.4208,-3.6990";
	static HttpServer server;
	static BaseModule m;

	@BeforeClass
	public static void start() throws Exception {
		server = ServicesTest.startServer();
		Calendar sunday = Calendar.getInstance();
		sunday.set(2024, Calendar.JUNE, 2, 10, 14, 30);
		TransitServer.clock = sunday;
		Emulator.wipe();
		Emulator.startInEnglish();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		TransitServer.clock = null;
		for (String p : new String[]{"server.url", "server.delay", "gps.position", "microedition.amms.version", "qr.text"}) {
			System.clearProperty(p);
		}
	}

	/** Root menu -> "Where am I", on its main menu; the GPS fix is set to gps. */
	static void open(String gps) throws Exception {
		System.setProperty("gps.position", gps);
		Main.showModule(ModuleManager.getRootModule(), false);
		waitPhase(ModuleManager.getRootModule(), 2);
		choose(15);
		m = Emulator.openedModule();
		waitPhase(m, 2);
	}

	static void waitPhase(BaseModule module, int phase) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (((Integer) get(BaseModule.class, module, "phase")).intValue() != phase) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("phase " + phase + " not reached; at " + get(BaseModule.class, module, "phase"));
			}
			Thread.sleep(20);
		}
		Thread.sleep(30);
	}

	static Object field(String name) throws Exception {
		return get(m.getClass(), m, name);
	}

	/** Fires the command with this label and waits for the phase. */
	static void step(String label, int phase) throws Exception {
		Emulator.command(label);
		waitPhase(m, phase);
	}

	/** Zooms the map once it knows its centre, which it has after its first paint (as a user sees it). */
	static void zoom(String label) throws Exception {
		for (int i = 0; i < 200 && ((unnamed.MapImageResource) field("map")).getCenter() == null; i++) {
			Thread.sleep(50);
		}
		step(label, 17);
	}

	static void pick(int index, int phase) throws Exception {
		choose(index);
		waitPhase(m, phase);
	}

	/** Main menu -> stop code form -> the stops around that stop. */
	static void byCode(String code) throws Exception {
		pick(2, 7);
		type("searchField", code);
		step(Main.languageCommand, 9);
	}

	static void type(String textField, String text) throws Exception {
		((TextField) field(textField)).setString(text);
	}

	static void step(javax.microedition.lcdui.Command c, int phase) throws Exception {
		step(c.getLabel(), phase);
	}

	/** GPS fix -> stops within the Settings radius ("id\nname\nlines"); none gives its alert. */
	@Test
	public void nearbyStopsByGps() throws Exception {
		open(NEAR);
		pick(0, 9);
		assertArrayEquals(new String[]{"Show on map", "Stop 1001\nPlaza Central\n11, 12, 27", "Stop 1002\nCalle del Olmo\n11, 27, 145"},
				(String[]) screen("itemLabels"));
		step(Main.backCommand, 2);
		Field limit = Class.forName("unnamed.SettingsScreen").getDeclaredField("storedLimit");
		limit.setAccessible(true);
		limit.setInt(null, 110);
		try {
			open(NEAR);
			pick(0, 9);
			assertEquals(2, ((String[]) screen("itemLabels")).length);
			step(Main.backCommand, 2);
			System.setProperty("gps.position", "40.5000,-3.6000");
			pick(0, 18);
			assertEquals("No stops", alert());
			step(Main.acceptCommand, 2);
		} finally {
			limit.setInt(null, 200);
		}
		leave();
	}

	/** No provider and an invalid fix give their alerts; Accept asks again, Cancel stops the GPS. */
	@Test
	public void gpsAlerts() throws Exception {
		open("none");
		pick(0, 4);
		assertEquals("GPS", alert());
		step(Main.acceptCommand, 2);
		System.setProperty("gps.position", "invalid");
		pick(0, 29);
		step(Main.acceptCommand, 3);
		assertEquals(m, get(Class.forName("unnamed.GpsLocator"), null, "listener"));
		step(Main.cancelCommand, 2);
		assertNull(get(Class.forName("unnamed.GpsLocator"), null, "listener"));
		pick(0, 29);
		step(Main.cancelCommand, 2);
		assertNull(get(Class.forName("unnamed.GpsLocator"), null, "listener"));
		System.setProperty("gps.position", NEAR);
		pick(0, 9);
		step(Main.backCommand, 2);
		leave();
	}
	/** Street form: no site alerts and returns to the form; several sites list first; one opens its stops. */
	@Test
	public void stopsNearAStreet() throws Exception {
		open(NEAR);
		pick(1, 13);
		type("nameField", "Nowhere");
		step(Main.languageCommand, 15);
		assertEquals("No results", alert());
		step(Main.acceptCommand, 13);
		assertEquals("Nowhere", ((TextField) field("nameField")).getString());
		type("nameField", "del Olmo");
		step(Main.languageCommand, 14);
		assertEquals(2, ((String[]) screen("itemLabels")).length);
		pick(1, 9);
		assertEquals("Stop 1001\nPlaza Central\n11, 12, 27", ((String[]) screen("itemLabels"))[1]);
		step(Main.backCommand, 14);
		step(Main.backCommand, 13);
		type("nameField", "del Parque");
		step(Main.languageCommand, 9);
		assertArrayEquals(new String[]{"Show on map", "Stop 1004\nParque Norte\n11, 27, 145"}, (String[]) screen("itemLabels"));
		pick(0, 17);
		String[] markers = ((String[][]) screen("itemLabels"))[0];
		assertEquals("1004: Parque Norte", markers[0]);
		assertEquals("Paseo del Parque", markers[1]);
		step(Main.backCommand, 9);
		step(Main.backCommand, 13);
		assertEquals("del Parque", ((TextField) field("nameField")).getString());
		step(Main.backCommand, 2);
		leave();
	}

	/** Stop code: the numeric form; with a QR reader the scan-or-type menu, and a scan of "espera <code>". */
	@Test
	public void stopsAroundAStopCode() throws Exception {
		open(NEAR);
		pick(2, 7);
		type("searchField", "1004");
		step(Main.languageCommand, 9);
		assertEquals("Stop 1004\nParque Norte\n11, 27, 145", ((String[]) screen("itemLabels"))[1]);
		step(Main.backCommand, 2);
		System.setProperty("microedition.amms.version", "1.0");
		System.setProperty("qr.text", "Parada: espera 1002");
		try {
			pick(2, 5);
			pick(1, 7);
			step(Main.backCommand, 5);
			pick(0, 33);
			step(Main.acceptCommand, 6);
			waitPhase(m, 9);
			assertEquals("1002", field("searchText"));
			assertEquals("Stop 1002\nCalle del Olmo\n11, 27, 145", ((String[]) screen("itemLabels"))[1]);
		} finally {
			System.clearProperty("microedition.amms.version");
			System.clearProperty("qr.text");
		}
		step(Main.backCommand, 2);
		leave();
	}

	/** Favourites: empty alert; a stop added on its card is listed, kept across runs, and runs the code search. */
	@Test
	public void favouriteStops() throws Exception {
		Emulator.wipe();
		Emulator.startInEnglish();
		open(AT_1001);
		pick(3, 35);
		assertEquals("Favourite stops", alert());
		step(Main.acceptCommand, 2);
		byCode("1001");
		pick(1, 10);
		step("Add to favourites", 10);
		Emulator.startInEnglish();
		open(AT_1001);
		pick(3, 34);
		assertArrayEquals(new String[]{"1001: Plaza Central"}, (String[]) screen("itemLabels"));
		pick(0, 9);
		assertEquals("Stop 1001\nPlaza Central\n11, 12, 27", ((String[]) screen("itemLabels"))[1]);
		pick(1, 10);
		step("Remove from favourites", 10);
		step(Main.backCommand, 9);
		step(Main.backCommand, 35);
		step(Main.acceptCommand, 2);
		leave();
	}

	/** Stop card: name, description, lines and each line's timetable; add and remove a favourite; Back. */
	@Test
	public void stopDetails() throws Exception {
		open(NEAR);
		byCode("1002");
		pick(1, 10);
		assertArrayEquals(new String[]{"Name", "Description", "Lines", "Timetables"}, (String[]) screen("labels"));
		String[] values = (String[]) screen("values");
		assertEquals("Calle del Olmo", values[0]);
		assertEquals("Calle del Olmo 4", values[1]);
		assertEquals("11, 27, 145", values[2]);
		assertTrue(values[3], values[3].startsWith("Line 11\nFE from Plaza Central: 08:00 - 22:30 / 15 - 15\n\nLine 27\n"));
		step("Add to favourites", 10);
		assertTrue(Emulator.labels().contains("Remove from favourites"));
		step("Remove from favourites", 10);
		assertTrue(Emulator.labels().contains("Add to favourites"));
		step(Main.backCommand, 9);
		assertEquals(1, Main.getSelectedIndex());
		step(Main.backCommand, 2);
		leave();
	}

	/** Arrivals: a row per line, under a minute, over twenty minutes and "N mins.", the second bus. */
	@Test
	public void arrivals() throws Exception {
		open(NEAR);
		byCode("1001");
		pick(1, 10);
		unnamed.BaseScreen card = Main.getCurrentScreen();
		step("Arrivals", 21);
		assertEquals(0, card.getMode());
		assertArrayEquals(new String[]{"11: Estacion Este", "12: Puerta Oeste", "27: Hospital Sur"}, (String[]) screen("labels"));
		assertArrayEquals(new String[]{"1st bus (loop): under 1 min.\n2nd bus (loop): 15 mins.",
				"1st bus (loop): over 20 min.\n2nd bus (loop): over 20 min.", "1st bus: under 1 min.\n2nd bus: 12 mins."},
				(String[]) screen("values"));
		step(Main.backCommand, 10);
		step(Main.backCommand, 9);
		step(Main.backCommand, 2);
		leave();
	}

	/** Lines of a stop -> line card -> its map picture -> stops in a direction -> stop card, and Back all the way. */
	@Test
	public void linesOfAStop() throws Exception {
		open(NEAR);
		byCode("1001");
		pick(1, 10);
		step("Details", 11);
		assertArrayEquals(new String[]{"11", "12", "27"}, (String[]) screen("itemLabels"));
		pick(0, 12);
		assertArrayEquals(new String[]{"Line", "To", "From", "Timetable"}, (String[]) screen("labels"));
		String[] values = (String[]) screen("values");
		assertEquals("Estacion Este", values[1]);
		assertEquals("Plaza Central", values[2]);
		assertTrue(values[3], values[3].startsWith("LA from Plaza Central: 06:00 - 23:30 / 8 - 8\nLA from Estacion Este: "));
		Emulator.requests.clear();
		step("Line map", 12);
		assertEquals("http://www.emtmadrid.es/data/mapasLineas/linea11a.png", Emulator.requests.get(0));
		step("Route", 24);
		assertArrayEquals(new String[]{"To Plaza Central", "To Estacion Este"}, (String[]) screen("itemLabels"));
		pick(1, 27);
		String[] stops = (String[]) screen("itemLabels");
		assertEquals(3, stops.length);
		assertEquals("Stop 1002\nCalle del Olmo\n11, 27, 145", stops[1]);
		pick(1, 10);
		assertEquals("Calle del Olmo", ((String[]) screen("values"))[0]);
		step(Main.backCommand, 27);
		step(Main.backCommand, 24);
		step(Main.backCommand, 12);
		step(Main.backCommand, 11);
		assertEquals("11", ((String[]) screen("itemLabels"))[0]);
		step(Main.backCommand, 10);
		assertEquals("Plaza Central", ((String[]) screen("values"))[0]);
		step(Main.backCommand, 9);
		step(Main.backCommand, 2);
		leave();
	}

	/** Stop map: markers (stops, then the user), zoom, a marker opens its card, "my position" recentres. */
	@Test
	public void stopMap() throws Exception {
		open(AT_1001);
		pick(0, 9);
		pick(0, 17);
		assertArrayEquals(new String[]{"1001: Plaza Central", ""}, ((String[][]) screen("itemLabels"))[0]);
		assertEquals(16, field("zoom"));
		zoom("Next");
		assertEquals(17, field("zoom"));
		zoom("Previous");
		zoom("Previous");
		assertEquals(15, field("zoom"));
		Emulator.key(-3);
		Emulator.key(-4);
		Emulator.key(-5);
		waitPhase(m, 10);
		assertEquals("Plaza Central", ((String[]) screen("values"))[0]);
		step(Main.backCommand, 17);
		System.setProperty("gps.position", AT_1002);
		Emulator.command("My position");
		long end = System.currentTimeMillis() + 10000;
		while (((Double) field("customLongitude")).doubleValue() != 40.4208) {
			assertTrue("no new fix", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		waitPhase(m, 17);
		Object map = field("map");
		assertEquals(-3.6990, ((Double) get(map.getClass(), map, "centroX")).doubleValue(), 1e-9);
		assertEquals(40.4208, ((Double) get(map.getClass(), map, "centroY")).doubleValue(), 1e-9);
		step(Main.backCommand, 9);
		step(Main.backCommand, 2);
		leave();
	}

	/** Cancel during each wait returns to the screen before it, which keeps its commands. */
	@Test
	public void cancelDuringWaits() throws Exception {
		open(NEAR);
		pick(0, 3);
		step(Main.cancelCommand, 2);
		byCode("1001");
		pick(1, 10);
		System.setProperty("server.delay", "1000");
		try {
			step("Arrivals", 19);
			step(Main.cancelCommand, 10);
			assertTrue(Emulator.labels().contains("Arrivals"));
			step("Details", 11);
			pick(0, 22);
			step(Main.cancelCommand, 11);
			System.clearProperty("server.delay");
			pick(0, 12);
			System.setProperty("server.delay", "1000");
			step("Route", 24);
			pick(0, 25);
			step(Main.cancelCommand, 24);
			step(Main.backCommand, 12);
			step(Main.backCommand, 11);
			step(Main.backCommand, 10);
			step(Main.backCommand, 9);
			step(Main.backCommand, 2);
			pick(2, 7);
			type("searchField", "1001");
			step(Main.languageCommand, 8);
			step(Main.cancelCommand, 2);
		} finally {
			System.clearProperty("server.delay");
		}
		Thread.sleep(1100);
		assertEquals(2, get(BaseModule.class, m, "phase"));
		leave();
	}
}
