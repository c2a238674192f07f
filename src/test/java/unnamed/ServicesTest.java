/*
 * Runs each EmtWebServices entry point against a local TransitServer that is started once for the
 * class with a fixed clock, culture and radius. Each call gets an Answer, whose latch releases the
 * test thread when the callback fires; the test then casts the recorded arguments and checks the
 * parsed stops, lines, times and news. Two tests check how failures arrive: one gets the service's
 * error answer, and one points server.url at a closed port.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvidor.mastermold.Emulator;
import com.sun.net.httpserver.HttpServer;

import server.TransitServer;

/**
 * The service layer against the stand-in server (stubs/server): each EmtWebServices entry point
 * parses its answer into the objects its callback receives; the service's error answer and a
 * server that is down reach the callback as the exception.
 */
public class ServicesTest {
	/**
	 * Shared by setUp, which starts it, and tearDown, which stops it.
	 */
	static HttpServer server;

	/**
	 * Starts the stand-in server on a free port of 127.0.0.1 and points the app at it (server.url).
	 * Maven runs the tests from the project; a runner started elsewhere names it in OLDPWD.
	 */
	public static HttpServer startServer() throws IOException {
		File data = new File("stubs/server/data.txt");
		if (!data.exists()) {
			// A null OLDPWD makes this the same relative path again, so the server then fails to
			// read its data file.
			data = new File(System.getenv("OLDPWD"), "stubs/server/data.txt");
		}
		// Port 0 lets the system choose a free port; getAddress() then reports the port actually
		// bound, which goes into server.url.
		HttpServer s = TransitServer.start(0, data);
		System.setProperty("server.url", "http://127.0.0.1:" + s.getAddress().getPort());
		return s;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// The tasks log through Debug, which needs MicroEmulator's device.
		Emulator.start("com.obvidor.mastermold.Main");
		server = startServer();
		// Fixing the server's clock to a Monday morning makes the day type LA and the arrival
		// seconds below deterministic.
		Calendar monday = Calendar.getInstance();
		monday.set(2024, Calendar.JUNE, 3, 10, 1, 30);
		TransitServer.clock = monday;
		EmtWebServices.setStatistics("test");
		EmtWebServices.setCultureInfo("en");
		// Tests that change the radius set it back to 200, because later tests expect it.
		EmtWebServices.setRadius(200);
	}

	@AfterClass
	public static void tearDown() {
		// Clears every global this class set, so other test classes see the default server and the
		// real clock.
		server.stop(0);
		System.clearProperty("server.url");
		TransitServer.clock = null;
	}

	/** Records what a task hands its callback. */
	static final class Answer implements ServiceCallback, RssListener {
		/**
		 * Counts down once, so await returns after the first callback.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		Object[] args;

		void set(Object... a) {
			args = a;
			done.countDown();
		}

		Object[] await() throws InterruptedException {
			// A callback that never fires fails the test after ten seconds instead of hanging it.
			assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
			// StopsTask calls EmtWebServices.cancel() after its callback, which would cancel the
			// next request if it came first: wait for it.
			while (stopsTask && !EmtWebServices.isCancelled()) {
				Thread.sleep(5);
			}
			return args;
		}

		/**
		 * Set before set() counts the latch down, so await sees it once the latch opens.
		 */
		boolean stopsTask;

		/**
		 * Arguments keep the callback's order, so for this task index 3 is the exception.
		 */
		public void onStopsLocated(Route[] stops, double longitude, double latitude, Exception e) {
			stopsTask = true;
			set(stops, longitude, latitude, e);
		}

		public void onStreetsLoaded(String[] labels, String[] ids, boolean[] selections, Route[][] stops, double[] x, double[] y, Exception e) {
			set(labels, ids, selections, stops, x, y, e);
		}

		public void onLineListLoaded(BusLine[][] routes, Exception e) {
			set(routes, e);
		}

		public void onLineLoaded(BusLine route, Exception e) {
			set(route, e);
		}

		public void onArrivalsLoaded(String[] lines, boolean[] heads, String[] destinations, int[][] arrivals, Exception e) {
			set(lines, heads, destinations, arrivals, e);
		}

		public void onStopsLoaded(Route[] stops, Exception e) {
			set(stops, e);
		}

		public void onItemsLoaded(String[] titles, String[] bodies, String[] dates, String[] imageUrls, String[] links, Exception e) {
			set(titles, bodies, dates, imageUrls, links, e);
		}

		public void showDetail(Image image) {
			set(image);
		}
	}

	/** Clears the cancelled flag a task started without an EmtWebServices entry point finds. */
	static void notCancelled() throws Exception {
		// The field is private and static, so it is reached through reflection and set with a null
		// instance.
		Field cancelled = EmtWebServices.class.getDeclaredField("cancelled");
		cancelled.setAccessible(true);
		cancelled.setBoolean(null, false);
	}

	/**
	 * Keeps the stops' order, so assertArrayEquals also checks the order the server sorted them
	 * in.
	 */
	static String[] ids(Route[] stops) {
		String[] ids = new String[stops.length];
		for (int i = 0; i < stops.length; i++) {
			ids[i] = stops[i].getId();
		}
		return ids;
	}

	static String[] ids(BusLine[] lines) {
		String[] ids = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			ids[i] = lines[i].getId();
		}
		return ids;
	}

	@Test
	public void stopsNearAPointWithTheirLinesAndTodaysTimes() throws Exception {
		Answer a = new Answer();
		// Longitude comes before latitude, and r[1] echoes the longitude passed in.
		EmtWebServices.getStopsFromXY(a, -3.70, 40.42);
		Object[] r = a.await();
		assertNull(r[3]);
		Route[] stops = (Route[]) r[0];
		assertArrayEquals(new String[] { "1001", "1002" }, ids(stops));
		assertEquals(-3.70, (Double) r[1], 1e-9);
		Route central = stops[0];
		assertEquals("Plaza Central", central.getName());
		assertEquals("Plaza Central 1", central.getShortName());
		// As asserted, getLatitude yields the stop's X value and getLongitude its Y value.
		assertEquals(-3.701, central.getLatitude(), 1e-9);
		assertEquals(40.4195, central.getLongitude(), 1e-9);
		assertEquals("11, 12, 27", central.getLineNames());
		BusLine eleven = central.getLines()[0];
		assertEquals("Plaza Central", eleven.getFirstTerminus());
		assertEquals("Estacion Este", eleven.getSecondTerminus());
		assertArrayEquals(new String[] { "LA" }, eleven.getDayTypes());
		assertEquals("06:00 - 23:30 / 8 - 8", eleven.getTimetable(" / ")[0][0]);
		assertTrue(central.getLines()[1].isForward());
	}

	@Test
	public void stopsAroundAStopCode() throws Exception {
		Answer a = new Answer();
		// A radius of 1 metre leaves only the stop itself, whose distance is 0.
		EmtWebServices.getStopsFromStopWithRadius(a, "1003", "1");
		assertArrayEquals(new String[] { "1003" }, ids((Route[]) a.await()[0]));
		a = new Answer();
		EmtWebServices.getStopsFromStop(a, "1003");
		assertArrayEquals(new String[] { "1003" }, ids((Route[]) a.await()[0]));
		a = new Answer();
		// At 600 metres stops 1001 and 1002 also fall in range; the server lists them nearest
		// first after 1003.
		EmtWebServices.setRadius(600);
		EmtWebServices.getStopsFromStop(a, "1003");
		EmtWebServices.setRadius(200);
		assertArrayEquals(new String[] { "1003", "1001", "1002" }, ids((Route[]) a.await()[0]));
	}

	@Test
	public void streetsAndCrossingsWithTheirStops() throws Exception {
		Answer a = new Answer();
		// The server matches "olmo" case-insensitively against each street and crossing name.
		EmtWebServices.searchStreet(a, "olmo", "4");
		Object[] r = a.await();
		assertArrayEquals(new String[] { "Calle del Olmo", "Calle del Olmo / Avenida del Rio" }, (String[]) r[0]);
		assertArrayEquals(new String[] { "Calle del Olmo", "Calle del Olmo / Avenida del Rio" }, (String[]) r[1]);
		// The second site is the crossing, and it is the one that reads true.
		assertArrayEquals(new boolean[] { false, true }, (boolean[]) r[2]);
		Route[][] stops = (Route[][]) r[3];
		assertArrayEquals(new String[] { "1002" }, ids(stops[0]));
		assertArrayEquals(new String[] { "1001" }, ids(stops[1]));
		assertEquals("Calle del Olmo", stops[0][0].getName());
		assertEquals("11, 27, 145", stops[0][0].getLineNames());
		assertEquals(-3.6992, ((double[]) r[4])[0], 1e-9);
		a = new Answer();
		// A description that matches nothing gives empty arrays, not null.
		EmtWebServices.searchStreet(a, "nowhere", "");
		assertEquals(0, ((String[]) a.await()[0]).length);
	}

	@Test
	public void nextTwoArrivalsPerLineFromTheTimetable() throws Exception {
		Answer a = new Answer();
		EmtWebServices.getStopArrivals(a, "1001");
		Object[] r = a.await();
		assertNull(r[4]);
		assertArrayEquals(new String[] { "11", "12", "27" }, (String[]) r[0]);
		assertArrayEquals(new boolean[] { true, true, false }, (boolean[]) r[1]);
		assertArrayEquals(new String[] { "Estacion Este", "Puerta Oeste", "Hospital Sur" }, (String[]) r[2]);
		// Monday 10:01:30: line 11 leaves every 8 minutes from 06:00 (10:08, 10:16); line 12 every
		// 10 from 06:30 (10:10, 10:20); line 27 passes 3 minutes after leaving every 6 from 05:45.
		int[][] times = (int[][]) r[3];
		// Times are seconds from 36090, which is 10:01:30; for example the 10:08 bus is 36480
		// seconds, giving 390.
		assertArrayEquals(new int[] { 390, 870 }, times[0]);
		assertArrayEquals(new int[] { 510, 1110 }, times[1]);
		assertArrayEquals(new int[] { 270, 630 }, times[2]);
	}

	@Test
	public void lineInfoWithTheTimetableOfEachDayType() throws Exception {
		Answer a = new Answer();
		EmtWebServices.fetchLineInfo(a, "203");
		BusLine line = (BusLine) a.await()[0];
		assertEquals("203", line.getId());
		assertEquals("Puerta Oeste", line.getFirstTerminus());
		assertEquals("Hospital Sur", line.getSecondTerminus());
		// No Sunday service: that day type is dropped.
		assertArrayEquals(new String[] { "LA", "SA" }, line.getDayTypes());
		assertEquals("07:00 - 21:00 / 20 - 20", line.getTimetable(" / ")[1][1]);
	}

	@Test
	public void lineListInItsFourNumberGroups() throws Exception {
		Answer a = new Answer();
		EmtWebServices.fetchLinesList(a);
		BusLine[][] groups = (BusLine[][]) a.await()[0];
		// Every REG the server writes has Group 1, so the four groups come from how the app splits
		// the line ids.
		assertEquals(4, groups.length);
		assertArrayEquals(new String[] { "145" }, ids(groups[0]));
		assertArrayEquals(new String[] { "203" }, ids(groups[1]));
		assertArrayEquals(new String[] { "300" }, ids(groups[2]));
		assertArrayEquals(new String[] { "11", "12", "27" }, ids(groups[3]));
		assertEquals("Hospital Sur", groups[3][2].getFirstTerminus());
		assertEquals("Barrio Alto", groups[3][2].getSecondTerminus());
	}

	@Test
	public void stopsOfALineInADirection() throws Exception {
		Answer a = new Answer();
		// Stops come in the order the line visits them in the requested direction.
		EmtWebServices.fetchStopsByLine(a, "11", true);
		Route[] stops = (Route[]) a.await()[0];
		assertArrayEquals(new String[] { "1005", "1004", "1001" }, ids(stops));
		assertEquals("Parque Norte", stops[1].getName());
		assertEquals("Paseo del Parque 2", stops[1].getShortName());
		assertEquals("11, 27, 145", stops[1].getLineNames());
		assertEquals("Mercado Viejo", stops[1].getLines()[2].getFirstTerminus());
		assertEquals("08:00 - 22:30 / 15 - 15", stops[1].getLines()[0].getTimetable(" / ")[2][1]);
	}

	@Test
	public void newsItemsWithTheirDateAndPicture() throws Exception {
		Answer a = new Answer();
		// NoticiasTask is run directly on this thread, bypassing the entry points, so a cancelled
		// flag left by an earlier test must be cleared first.
		notCancelled();
		new NoticiasTask(a).run();
		Object[] r = a.await();
		assertEquals("New line 145 to the campus", ((String[]) r[0])[0]);
		// The feed's pubDate reaches the callback as day/month/year and hours:minutes.
		assertEquals("03/06/2024 09:30", ((String[]) r[2])[0]);
		assertEquals("img/news145.png", ((String[]) r[3])[0]);
		// The item without a picture: its whole body, no image URL.
		assertEquals("Stop 1003 moves 50 metres north during the works.", ((String[]) r[1])[2]);
		// The item without a picture has its body sent as CDATA, so no img tag gives it an image
		// URL.
		assertNull(((String[]) r[3])[2]);
		assertEquals("http://news.example/works", ((String[]) r[4])[2]);
	}

	@Test
	public void walkingDirectionsAsAnEncodedPolyline() {
		// The call returns the server's overview polyline synchronously, without a callback.
		assertEquals("_puuF~sqUbBfE", EmtWebServices.getPolyline(-3.70, 40.42, -3.701, 40.4195));
	}

	@Test
	public void serviceErrorAnswerReachesTheCallback() throws Exception {
		Answer a = new Answer();
		// Stop 9999 is unknown, so the server sends its error answer, in English because
		// cultureInfo is "en".
		EmtWebServices.getStopsFromStop(a, "9999");
		Object[] r = a.await();
		assertNull(r[0]);
		assertEquals("No data for stop 9999", ((Exception) r[3]).getMessage());
		a = new Answer();
		EmtWebServices.fetchLineInfo(a, "99");
		// For line info and line stops, the exception is the callback's second argument.
		assertTrue(a.await()[1] instanceof Exception);
		a = new Answer();
		EmtWebServices.fetchStopsByLine(a, "99", false);
		assertTrue(a.await()[1] instanceof Exception);
	}

	@Test
	public void serverDownReachesEachCallbackAsTheException() throws Exception {
		// Binding port 0 and closing it at once leaves a port with nothing listening, so
		// connections to it are refused.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		String url = System.getProperty("server.url");
		System.setProperty("server.url", "http://127.0.0.1:" + closed.getLocalPort());
		try {
			List<Object[]> answers = new ArrayList<Object[]>();
			Answer a;
			// Each await finishes before the next call, so the tasks never overlap and the
			// StopsTask cancel wait applies.
			EmtWebServices.getStopsFromXY(a = new Answer(), -3.7, 40.42);
			answers.add(a.await());
			EmtWebServices.searchStreet(a = new Answer(), "olmo", "");
			answers.add(a.await());
			EmtWebServices.getStopArrivals(a = new Answer(), "1001");
			answers.add(a.await());
			EmtWebServices.fetchLineInfo(a = new Answer(), "27");
			answers.add(a.await());
			EmtWebServices.fetchLinesList(a = new Answer());
			answers.add(a.await());
			EmtWebServices.fetchStopsByLine(a = new Answer(), "27", false);
			answers.add(a.await());
			// NoticiasTask again bypasses the entry points, so it needs the cancelled flag
			// cleared.
			notCancelled();
			new NoticiasTask(a = new Answer()).run();
			answers.add(a.await());
			for (Object[] r : answers) {
				assertNull(r[0]);
				// Every callback takes its exception last, and a refused connection reaches it as
				// an IOException.
				assertTrue(r[r.length - 1] instanceof IOException);
			}
			// With the server down, getPolyline returns null instead of raising.
			assertNull(EmtWebServices.getPolyline(-3.70, 40.42, -3.701, 40.4195));
		} finally {
			// Restores the real port, so later tests reach the server even if an assertion above
			// fails.
			System.setProperty("server.url", url);
		}
	}
}
