/*
 * Stand-in for the outside servers the MIDlet calls (the transit web services, the map-tile
 * renderer, the walking-directions service, the news feed and its images, the resource server), so
 * it runs against this machine. Every answer is computed from data.txt beside this file and is laid
 * out element by element as the task that reads it (package unnamed) expects. Start it with
 *   java -cp target/classes server.TransitServer [port, default 8080] [data file, default stubs/server/data.txt]
 * and start the app with -Dserver.url=http://127.0.0.1:<port> (com.obvidor.mastermold.ServerConfig).
 * -Dserver.delay=<ms> holds every answer back that long (to try Cancel during a wait).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class TransitServer {
	/** Minutes a bus takes from one stop to the next; metres walked in a minute. */
	static final int STOP_MINUTES = 3, WALK_METRES = 80, MAX_WALK = 1500;

	/** The time the answers are computed for; null is the current time. Tests set it. */
	public static Calendar clock;

	static final class Stop {
		String id, name, description;
		double lon, lat;
	}

	static final class Line {
		String id;
		Stop[][] stops = new Stop[2][];
		/** Day type -> {first departure, last departure, minutes between buses}, minutes of the day. */
		Map<String, int[]> days = new LinkedHashMap<String, int[]>();

		String terminus(int direction) {
			return stops[direction][0].name;
		}

		/** The direction in which this line serves the stop (-1 if none): any but its last stop. */
		int direction(Stop s) {
			for (int d = 0; d < 2; d++) {
				for (int i = 0; i < stops[d].length - 1; i++) {
					if (stops[d][i] == s) {
						return d;
					}
				}
			}
			return -1;
		}
	}

	static final class Site {
		boolean crossing;
		String first, second;
		double lon, lat;
	}

	final Map<String, Stop> stops = new LinkedHashMap<String, Stop>();
	final Map<String, Line> lines = new LinkedHashMap<String, Line>();
	final List<Site> sites = new ArrayList<Site>();
	final List<String[]> news = new ArrayList<String[]>();
	/** NIC -> {PIN, lines}; suggestions received. Kept in memory only. */
	final Map<String, String[]> subscriptions = new HashMap<String, String[]>();
	final List<String> suggestions = new ArrayList<String>();
	/** The resource server's content folder (update/ beside the data file). */
	final File content;

	TransitServer(File data) throws IOException {
		content = new File(data.getAbsoluteFile().getParentFile(), "update");
		for (String row : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			String[] f = row.split("\\|", -1);
			if (f[0].equals("stop")) {
				Stop s = new Stop();
				s.id = f[1];
				s.name = f[2];
				s.description = f[3];
				s.lon = Double.parseDouble(f[4]);
				s.lat = Double.parseDouble(f[5]);
				stops.put(s.id, s);
			} else if (f[0].equals("line")) {
				Line l = new Line();
				l.id = f[1];
				for (int d = 0; d < 2; d++) {
					String[] ids = f[2 + d].split(",");
					l.stops[d] = new Stop[ids.length];
					for (int i = 0; i < ids.length; i++) {
						l.stops[d][i] = stops.get(ids[i]);
					}
				}
				lines.put(l.id, l);
			} else if (f[0].equals("day")) {
				lines.get(f[1]).days.put(f[2], new int[] { minutes(f[3]), minutes(f[4]), Integer.parseInt(f[5]) });
			} else if (f[0].equals("street") || f[0].equals("cross")) {
				Site s = new Site();
				s.crossing = f[0].equals("cross");
				s.first = f[1];
				s.second = f[2];
				s.lon = Double.parseDouble(f[3]);
				s.lat = Double.parseDouble(f[4]);
				sites.add(s);
			} else if (f[0].equals("news")) {
				news.add(new String[] { f[1], f[2], f[3], f[4], f[5] });
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = start(port, new File(args.length > 1 ? args[1] : "stubs/server/data.txt"));
		System.out.println("Stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the server on 127.0.0.1 (port 0: a free one) with the data file; stop(0) ends it. */
	public static HttpServer start(int port, File data) throws IOException {
		final TransitServer answers = new TransitServer(data);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answers.handle(exchange));
		// One thread per request, so the server.delay of one answer does not hold back the others.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
		server.start();
		return server;
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
		String[] type = { "text/xml; charset=utf-8" };
		byte[] body;
		try {
			Thread.sleep(Integer.getInteger("server.delay", 0).intValue());
			synchronized (this) {
				body = answer(path, name, query(exchange.getRequestURI().getRawQuery()), type);
			}
		} catch (Exception e) {
			body = null;
		}
		int status = body == null ? 404 : 200;
		if (body == null) {
			body = "Not found".getBytes(StandardCharsets.UTF_8);
			type[0] = "text/plain";
		}
		exchange.getResponseHeaders().set("Content-Type", type[0]);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The answer to a request (type[0] set to its content type), or null when nothing answers it. */
	byte[] answer(String path, String name, Map<String, String> q, String[] type) throws IOException {
		String xml;
		if (name.equals("getstopsfromxy")) {
			xml = stopsNear(number(q.get("coordinateX")), number(q.get("coordinateY")), q);
		} else if (name.equals("getstopsfromstop")) {
			Stop s = stops.get(q.get("idStop"));
			xml = s == null ? geoError(q, "No hay datos de la parada " + q.get("idStop"), "No data for stop " + q.get("idStop"))
					: stopsNear(s.lon, s.lat, q);
		} else if (name.equals("getstreet")) {
			xml = street(q);
		} else if (name.equals("getarrivestop")) {
			xml = arrivals(q);
		} else if (name.equals("getinfoline")) {
			xml = lineInfo(q);
		} else if (name.equals("getlistlines")) {
			xml = lineList(q);
		} else if (name.equals("getstopsline")) {
			xml = lineStops(q);
		} else if (name.equals("getnodeslines")) {
			xml = nodes();
		} else if (name.equals("getstreetroutegeo")) {
			xml = route(q);
		} else if (name.equals("newsubscription")) {
			xml = subscribe(q);
		} else if (name.equals("dropsubscription")) {
			xml = unsubscribe(q);
		} else if (name.equals("suggestions")) {
			xml = suggest(q);
		} else if (path.endsWith("/directions/xml")) {
			xml = directions(q);
		} else if (name.equals("transitnews")) {
			xml = feed();
		} else {
			type[0] = "image/png";
			if (name.equals("gmaps.php")) {
				return tile(q);
			} else if (path.startsWith("/rss/") && newsImage(path.substring(5))) {
				return png(96, 64, new Color(path.hashCode() | 0x808080), name);
			}
			type[0] = "application/octet-stream";
			return name.equals("get_recurso.php") ? resource(q) : null;
		}
		return xml.getBytes(StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- transit services

	/** StopsTask: the stops within Radius metres of the point, nearest first. */
	String stopsNear(double lon, double lat, Map<String, String> q) {
		double radius = number(q.get("Radius"), 200);
		StringBuilder x = new StringBuilder("<Stops>");
		leaf(x, "CoordinateX", fmt(lon));
		leaf(x, "CoordinateY", fmt(lat));
		for (Stop s : near(lon, lat, radius)) {
			stopWithLines(x, s);
		}
		return x.append("</Stops>").toString();
	}

	/** A Stop element with the lines serving it, each with its direction and today's times. */
	void stopWithLines(StringBuilder x, Stop s) {
		x.append("<Stop>");
		stop(x, s);
		for (Line l : lines.values()) {
			int d = l.direction(s);
			if (d >= 0) {
				x.append("<Line>");
				lineHead(x, l, d);
				times(x, l, dayType());
				x.append("</Line>");
			}
		}
		x.append("</Stop>");
	}

	/** StreetTask: the streets and crossings whose name holds the description, with their stops. */
	String street(Map<String, String> q) {
		String wanted = q.get("description").trim().toLowerCase(Locale.ROOT);
		double radius = number(q.get("Radius"), 200);
		StringBuilder x = new StringBuilder("<Sites>");
		for (Site site : sites) {
			String name = site.crossing ? site.first + " / " + site.second : site.first + " " + site.second;
			if (wanted.length() == 0 || !name.toLowerCase(Locale.ROOT).contains(wanted)) {
				continue;
			}
			x.append("<Site>");
			// Crossing: type C, the two streets around the joining text; street: its type and name.
			leaf(x, "Type", site.crossing ? "C" : "S");
			leaf(x, "Code", Integer.toString(sites.indexOf(site) + 1));
			leaf(x, "Name", site.crossing ? "/" : name);
			leaf(x, "FirstStreet", site.crossing ? site.first : "");
			leaf(x, "StreetType", site.crossing ? "" : site.first);
			leaf(x, "StreetName", site.second);
			leaf(x, "Number", q.get("streetNumber"));
			leaf(x, "X", fmt(site.lon));
			leaf(x, "Y", fmt(site.lat));
			for (Stop s : near(site.lon, site.lat, radius)) {
				stopWithLines(x, s);
			}
			x.append("</Site>");
		}
		return x.append("</Sites>").toString();
	}

	/** StopArrivalsTask: the next two buses of each line at the stop, from the timetable. */
	String arrivals(Map<String, String> q) {
		Stop s = stops.get(q.get("idStop"));
		if (s == null) {
			return geoError(q, "No hay datos de la parada " + q.get("idStop"), "No data for stop " + q.get("idStop"));
		}
		Calendar c = now();
		int now = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
		StringBuilder x = new StringBuilder("<Arrives>");
		for (Line l : lines.values()) {
			int d = l.direction(s);
			int[] day = l.days.get(dayType(c));
			if (d < 0 || day == null) {
				continue;
			}
			int offset = indexOf(l.stops[d], s) * STOP_MINUTES, found = 0;
			for (int departure = day[0]; departure <= day[1] && found < 2; departure += day[2]) {
				int left = (departure + offset) * 60 - now;
				if (left >= 0) {
					found++;
					x.append("<Arrive>");
					leaf(x, "IdStop", s.id);
					leaf(x, "IdLine", l.id);
					leaf(x, "IsHead", Boolean.toString(offset == 0));
					leaf(x, "Destination", l.terminus(1 - d));
					leaf(x, "IdBus", Integer.toString(departure));
					leaf(x, "TimeLeftBus", Integer.toString(left));
					leaf(x, "TimeLeftUser", Integer.toString(left));
					leaf(x, "DistanceBus", Integer.toString(left * 5));
					leaf(x, "X", fmt(s.lon));
					leaf(x, "Y", fmt(s.lat));
					x.append("</Arrive>");
				}
			}
		}
		return x.append("</Arrives>").toString();
	}

	/** LineInfoTask: the line with its timetable for every day type. */
	String lineInfo(Map<String, String> q) {
		Line l = lines.get(q.get("line"));
		if (l == null) {
			return geoError(q, "No existe la linea " + q.get("line"), "No line " + q.get("line"));
		}
		StringBuilder x = new StringBuilder("<Lines><Line>");
		leaf(x, "IdLine", l.id);
		lineHead(x, l, 0);
		days(x, l);
		return x.append("</Line></Lines>").toString();
	}

	/** LineListTask: every line, result code 0. */
	String lineList(Map<String, String> q) {
		if (q.get("SelectDate").length() == 0) {
			return result("1", t(q, "Falta la fecha", "The date is missing"), null);
		}
		StringBuilder x = new StringBuilder("<Lines>");
		leaf(x, "ResultCode", "0");
		leaf(x, "ResultDescription", "OK");
		for (Line l : lines.values()) {
			x.append("<REG>");
			leaf(x, "Line", l.id);
			leaf(x, "Uid", l.id);
			leaf(x, "Group", "1");
			leaf(x, "Label", l.id);
			leaf(x, "Name", l.id);
			leaf(x, "NameA", l.terminus(0));
			leaf(x, "NameB", l.terminus(1));
			x.append("</REG>");
		}
		return x.append("</Lines>").toString();
	}

	/** StopsLineTask: the stops of the line in the direction (A or B), then every line they refer to. */
	String lineStops(Map<String, String> q) {
		Line line = lines.get(q.get("line"));
		if (line == null) {
			return geoError(q, "No existe la linea " + q.get("line"), "No line " + q.get("line"));
		}
		int d = "B".equals(q.get("direction")) ? 1 : 0;
		StringBuilder x = new StringBuilder("<Route>");
		leaf(x, "IdLine", line.id);
		leaf(x, "Direction", d == 0 ? "A" : "B");
		leaf(x, "From", line.terminus(d));
		leaf(x, "To", line.terminus(1 - d));
		List<Line> named = new ArrayList<Line>();
		for (Stop s : line.stops[d]) {
			x.append("<Stop>");
			stop(x, s);
			for (Line l : lines.values()) {
				if (indexOf(l.stops[0], s) >= 0 || indexOf(l.stops[1], s) >= 0) {
					leaf(x, "IdLine", l.id);
					if (!named.contains(l)) {
						named.add(l);
					}
				}
			}
			x.append("</Stop>");
		}
		for (Line l : named) {
			x.append("<Line>");
			lineHead(x, l, -1);
			days(x, l);
			x.append("</Line>");
		}
		return x.append("</Route>").toString();
	}

	/** NodesLinesTask: every stop with its UTM zone 30 (ED50) coordinates. */
	String nodes() {
		StringBuilder x = new StringBuilder("<Nodes>");
		leaf(x, "ResultCode", "0");
		leaf(x, "ResultDescription", "OK");
		for (Stop s : stops.values()) {
			double[] utm = utm(s.lon, s.lat);
			x.append("<REG>");
			leaf(x, "Node", s.id);
			leaf(x, "PosxNode", fmt(utm[0]));
			leaf(x, "PosyNode", fmt(utm[1]));
			leaf(x, "Name", s.name);
			StringBuilder served = new StringBuilder();
			for (Line l : lines.values()) {
				if (l.direction(s) >= 0) {
					served.append(served.length() > 0 ? " " : "").append(l.id);
				}
			}
			leaf(x, "Lines", served.toString());
			x.append("</REG>");
		}
		return x.append("</Nodes>").toString();
	}

	/**
	 * RouteSearchTask: up to three routes (one per line), each a walk to a stop, a ride on a line
	 * that serves both ends, and a walk on; result code 300. Criterion 4 ranks by walking distance,
	 * the others by arrival time.
	 */
	String route(Map<String, String> q) {
		double fromX = number(q.get("coordinateXFrom")), fromY = number(q.get("coordinateYFrom"));
		double toX = number(q.get("coordinateXTo")), toY = number(q.get("coordinateYTo"));
		Calendar start = (Calendar) now().clone();
		try {
			start.set(Integer.parseInt(q.get("year")), Integer.parseInt(q.get("month")) - 1, Integer.parseInt(q.get("day")),
					Integer.parseInt(q.get("hour")), Integer.parseInt(q.get("minute")), 0);
		} catch (RuntimeException e) {
			// Departure now.
		}
		if (Double.isNaN(fromX + fromY + toX + toY)) {
			return result("301", t(q, "Coordenadas no validas", "Invalid coordinates"), null);
		}
		String day = dayType(start);
		int startMinute = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE);
		final boolean byWalk = "4".equals(q.get("criteriaSelection"));
		List<int[]> found = new ArrayList<int[]>();
		List<Line> order = new ArrayList<Line>(lines.values());
		for (int n = 0; n < order.size(); n++) {
			Line l = order.get(n);
			int[] best = null;
			for (int d = 0; d < 2; d++) {
				Stop[] s = l.stops[d];
				for (int i = 0; i < s.length; i++) {
					for (int j = i + 1; j < s.length; j++) {
						int walk1 = (int) metres(fromX, fromY, s[i].lon, s[i].lat), walk2 = (int) metres(s[j].lon, s[j].lat, toX, toY);
						int board = nextBus(l, day, d, i, startMinute + walk1 / WALK_METRES);
						if (walk1 > MAX_WALK || walk2 > MAX_WALK || board < 0) {
							continue;
						}
						int arrive = board + (j - i) * STOP_MINUTES + walk2 / WALK_METRES;
						int[] option = { n, d, i, j, walk1, walk2, board, arrive };
						if (best == null || (byWalk ? walk1 + walk2 < best[4] + best[5] : arrive < best[7])) {
							best = option;
						}
					}
				}
			}
			if (best != null) {
				found.add(best);
			}
		}
		if (found.isEmpty()) {
			return result("301", t(q, "No se ha encontrado ninguna ruta", "No route found"), null);
		}
		Collections.sort(found, new Comparator<int[]>() {
			public int compare(int[] a, int[] b) {
				return byWalk ? (a[4] + a[5]) - (b[4] + b[5]) : a[7] - b[7];
			}
		});
		String date = String.format(Locale.ROOT, "%02d/%02d/%d", start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.MONTH) + 1, start.get(Calendar.YEAR));
		String origin = q.get("originName").length() > 0 ? q.get("originName") : t(q, "Origen", "Origin");
		String destination = q.get("destinationName").length() > 0 ? q.get("destinationName") : t(q, "Destino", "Destination");
		StringBuilder x = new StringBuilder("<Route>");
		leaf(x, "ResultCode", "300");
		leaf(x, "ResultDescription", "OK");
		x.append("<RouteLines>");
		for (int[] r : found.subList(0, Math.min(3, found.size()))) {
			Line l = order.get(r[0]);
			int d = r[1];
			Stop board = l.stops[d][r[2]], alight = l.stops[d][r[3]];
			x.append("<RouteData>");
			leaf(x, "Id", Integer.toString(found.indexOf(r) + 1));
			leaf(x, "Description", t(q, "Linea ", "Line ") + l.id);
			x.append("<Info>");
			leaf(x, "WalkingDistance", Integer.toString(r[4] + r[5]));
			leaf(x, "Cost", "1.50");
			leaf(x, "Date", date);
			leaf(x, "Start", clock(startMinute));
			leaf(x, "Minutes", Integer.toString(r[7] - startMinute));
			x.append("</Info><Sections>");
			walk(x, "1", origin, fromX, fromY, board.id + " " + board.name, board.lon, board.lat,
					t(q, "Camine " + r[4] + " m hasta la parada " + board.id + " " + board.name,
							"Walk " + r[4] + " m to stop " + board.id + " " + board.name));
			x.append("<Section>");
			leaf(x, "Line", l.id);
			x.append("<BusLeg><From>");
			leaf(x, "Direction", d == 0 ? "A" : "B");
			leaf(x, "Date", date);
			leaf(x, "Time", clock(r[6]));
			leaf(x, "Text", t(q, "Linea " + l.id + " hacia " + l.terminus(1 - d) + ": suba en " + board.id + " " + board.name + " a las "
					+ clock(r[6]) + " y baje en " + alight.id + " " + alight.name + " (" + (r[3] - r[2]) + " paradas)",
					"Line " + l.id + " to " + l.terminus(1 - d) + ": board at " + board.id + " " + board.name + " at " + clock(r[6])
							+ " and get off at " + alight.id + " " + alight.name + " (" + (r[3] - r[2]) + " stops)"));
			x.append("</From>");
			leaf(x, "X", fmt(alight.lon));
			leaf(x, "Y", fmt(alight.lat));
			x.append("<Service><Lines><Line>");
			leaf(x, "Line", l.id);
			leaf(x, "NameA", l.terminus(0));
			leaf(x, "NameB", l.terminus(1));
			x.append("</Line></Lines></Service><To>");
			leaf(x, "Time", clock(r[6] + (r[3] - r[2]) * STOP_MINUTES));
			leaf(x, "Minutes", Integer.toString((r[3] - r[2]) * STOP_MINUTES));
			leaf(x, "Distance", Integer.toString((int) metres(board.lon, board.lat, alight.lon, alight.lat)));
			x.append("<Path>");
			double[][] ride = new double[r[3] - r[2] + 1][];
			for (int k = r[2]; k <= r[3]; k++) {
				ride[k - r[2]] = new double[] { l.stops[d][k].lat, l.stops[d][k].lon };
			}
			leaf(x, "Polyline", polyline(ride));
			leaf(x, "Street", alight.name);
			x.append("</Path></To></BusLeg></Section>");
			walk(x, "3", alight.id + " " + alight.name, alight.lon, alight.lat, destination, toX, toY,
					t(q, "Camine " + r[5] + " m hasta " + destination, "Walk " + r[5] + " m to " + destination));
			x.append("</Sections><Map><ListRouteSection>");
			leaf(x, "IsWalking", "false");
			x.append("<Stops>");
			for (int k = r[2]; k <= r[3]; k++) {
				Stop s = l.stops[d][k];
				x.append("<Routes>");
				leaf(x, "IdLine", l.id);
				// 10: riding from the first terminus, 20: from the second.
				leaf(x, "Type", d == 0 ? "10" : "20");
				leaf(x, "Direction", d == 0 ? "A" : "B");
				leaf(x, "IdStop", s.id);
				leaf(x, "Order", Integer.toString(k * STOP_MINUTES));
				leaf(x, "Panel", s.id);
				leaf(x, "Name", s.name);
				leaf(x, "X", fmt(s.lon));
				leaf(x, "Y", fmt(s.lat));
				x.append("</Routes>");
			}
			x.append("</Stops></ListRouteSection></Map></RouteData>");
		}
		return x.append("</RouteLines></Route>").toString();
	}

	static void walk(StringBuilder x, String section, String from, double fromX, double fromY, String to, double toX, double toY, String text) {
		x.append("<Section>");
		leaf(x, "Line", section);
		x.append("<WalkingLeg><From>");
		leaf(x, "Name", from);
		x.append("<Point>");
		leaf(x, "X", fmt(fromX));
		leaf(x, "Y", fmt(fromY));
		x.append("</Point>");
		leaf(x, "Text", text);
		x.append("</From><To>");
		leaf(x, "Name", to);
		x.append("<Point>");
		leaf(x, "X", fmt(toX));
		leaf(x, "Y", fmt(toY));
		x.append("</Point></To></WalkingLeg></Section>");
	}

	/** NewSubscriptionTask: a NIC subscribes once, with its PIN, a contact and known lines. */
	String subscribe(Map<String, String> q) {
		String nic = q.get("NIC"), pin = q.get("PIN"), xmlLines = q.get("xmlLines");
		String contact = "SMS".equals(q.get("preferredChannel")) ? q.get("phone") : q.get("email");
		if (nic.length() == 0 || pin.length() == 0) {
			return result("2", t(q, "Faltan el NIC o el PIN", "The NIC or the PIN is missing"), null);
		}
		if (contact.length() == 0 || ("EMAIL".equals(q.get("preferredChannel")) && contact.indexOf('@') < 0)) {
			return result("3", t(q, "El contacto no es valido", "The contact is not valid"), null);
		}
		if (subscriptions.containsKey(nic)) {
			return result("1", t(q, "Este NIC ya tiene una suscripcion", "This NIC already has a subscription"), null);
		}
		StringBuilder chosen = new StringBuilder();
		for (String part : xmlLines.split("<Linea>")) {
			if (part.indexOf("</Linea>") > 0) {
				String id = part.substring(0, part.indexOf("</Linea>"));
				if (!lines.containsKey(id)) {
					return result("4", t(q, "No existe la linea ", "No line ") + id, null);
				}
				chosen.append(chosen.length() > 0 ? ", " : "").append(id);
			}
		}
		if (chosen.length() == 0) {
			return result("4", t(q, "No se ha elegido ninguna linea", "No line chosen"), null);
		}
		subscriptions.put(nic, new String[] { pin, chosen.toString() });
		return result("0", t(q, "Suscripcion registrada", "Subscription registered"), t(q, "Lineas: ", "Lines: ") + chosen);
	}

	/** DropSubscriptionTask: the NIC's subscription ends when its PIN matches. */
	String unsubscribe(Map<String, String> q) {
		String[] s = subscriptions.get(q.get("NIC"));
		if (s == null) {
			return result("5", t(q, "No hay ninguna suscripcion con este NIC", "No subscription for this NIC"), null);
		}
		if (!s[0].equals(q.get("PIN"))) {
			return result("6", t(q, "El PIN no es correcto", "Wrong PIN"), null);
		}
		subscriptions.remove(q.get("NIC"));
		return result("0", t(q, "Suscripcion anulada", "Subscription cancelled"), t(q, "Lineas: ", "Lines: ") + s[1]);
	}

	/** SuggestionsTask: a suggestion needs the contact of its channel, a subject and a text. */
	String suggest(Map<String, String> q) {
		String contact = "TELEFONO".equals(q.get("preferredChannel")) ? q.get("phone") : q.get("email");
		if (contact.length() == 0 || ("EMAIL".equals(q.get("preferredChannel")) && contact.indexOf('@') < 0)) {
			return result("3", t(q, "El contacto no es valido", "The contact is not valid"), null);
		}
		if (q.get("subject").length() == 0 || q.get("text").length() == 0) {
			return result("7", t(q, "Faltan el asunto o el texto", "The subject or the text is missing"), null);
		}
		suggestions.add(q.get("subject") + ": " + q.get("text"));
		return result("0", t(q, "Sugerencia recibida", "Suggestion received"), t(q, "Referencia ", "Reference ") + suggestions.size());
	}

	// ---------------------------------------------------------------- other servers

	/** Walking directions (EmtWebServices.getPolyline): the straight segment, latitude first. */
	static String directions(Map<String, String> q) {
		String[] from = q.get("origin").split(","), to = q.get("destination").split(",");
		StringBuilder x = new StringBuilder("<DirectionsResponse>");
		if (from.length != 2 || to.length != 2) {
			return leaf(x, "status", "INVALID_REQUEST").append("</DirectionsResponse>").toString();
		}
		String line = polyline(new double[][] { { number(from[0]), number(from[1]) }, { number(to[0]), number(to[1]) } });
		leaf(x, "status", "OK");
		x.append("<route>");
		leaf(x, "copyrights", "Stand-in");
		x.append("<overview_polyline>");
		leaf(x, "points", line);
		x.append("</overview_polyline>");
		leaf(x, "summary", "Walk");
		x.append("<leg>");
		leaf(x, "polyline", line);
		return x.append("</leg></route></DirectionsResponse>").toString();
	}

	/** NoticiasTask: RSS 2.0; the body carries the picture as the task cuts it out. */
	String feed() {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>");
		leaf(x, "title", "Transit news");
		leaf(x, "link", "http://news.example/");
		leaf(x, "description", "News of the bus network");
		for (String[] n : news) {
			x.append("<item>");
			leaf(x, "title", n[1]);
			// With a picture: the text, then <p><img src='...'/></p>; without: the text as CDATA.
			leaf(x, "description", n[4].length() > 0 ? n[2] + "<p><img src='" + n[4] + "'/></p>" : "<![CDATA[" + n[2] + "]]>");
			leaf(x, "link", n[3]);
			leaf(x, "guid", n[3]);
			leaf(x, "pubDate", n[0]);
			leaf(x, "author", "news@news.example");
			leaf(x, "comments", n[3]);
			leaf(x, "category", "Network");
			x.append("</item>");
		}
		return x.append("</channel></rss>").toString();
	}

	boolean newsImage(String name) {
		for (String[] n : news) {
			if (n[4].length() > 0 && n[4].equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Map tiles (CellLoader, MapImageLoader): a plain image of the requested size. */
	static byte[] tile(Map<String, String> q) throws IOException {
		String[] size = q.get("size").split("x");
		int w = Math.min(1024, Integer.parseInt(size[0])), h = Math.min(1024, Integer.parseInt(size[1]));
		return png(w, h, new Color(0xE8E4D8), "z" + q.get("zoom") + " " + q.get("center"));
	}

	/**
	 * Resource server (MediaResourceStore, ServerConfig.resourceUrl): the file of the content folder
	 * at MediaResourceStore.buildPath's path for tipo, id_res, lang (and row, col), as the JAR holds
	 * it; 404 if absent. -Dserver.version=<minimum>#<revision># answers versionMM instead (e.g.
	 * 1#1# already up to date, 2#2# needs a newer framework).
	 */
	byte[] resource(Map<String, String> q) throws IOException {
		String id = q.get("id_res"), lang = q.get("lang"), tipo = q.get("tipo");
		if (id.equals("versionMM") && System.getProperty("server.version") != null) {
			return System.getProperty("server.version").getBytes(StandardCharsets.ISO_8859_1);
		}
		String path = tipo.equals("0") ? "xml/" + (lang.equals("-1") || lang.isEmpty() ? "" : lang + "/") + id + ".bxm"
				: tipo.equals("2") ? "img/" + id + "_" + q.get("row") + "_" + q.get("col") + ".png"
				: tipo.equals("3") ? "mov/" + id + ".3gp" : "img/" + id + ".png";
		File file = new File(content, path);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	static byte[] png(int w, int h, Color color, String label) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, w - 1, h - 1);
		g.drawString(label, 4, 14);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- pieces of the answers

	/** Id, panel code, name, description, X, Y: the order every stop task reads. */
	static void stop(StringBuilder x, Stop s) {
		leaf(x, "Id", s.id);
		leaf(x, "Panel", s.id);
		leaf(x, "Name", s.name);
		leaf(x, "Description", s.description);
		leaf(x, "X", fmt(s.lon));
		leaf(x, "Y", fmt(s.lat));
	}

	/** Id, label and the two termini, read into a BusLine; then, for a direction (0 or 1), A or B. */
	static void lineHead(StringBuilder x, Line l, int direction) {
		leaf(x, "Id", l.id);
		leaf(x, "Label", l.id);
		leaf(x, "NameA", l.terminus(0));
		leaf(x, "NameB", l.terminus(1));
		if (direction >= 0) {
			leaf(x, "Direction", direction == 1 ? "B" : "A");
		}
	}

	/** Today's day type, then first and last departure and the frequency (twice), or none. */
	static void times(StringBuilder x, Line l, String dayType) {
		leaf(x, "DayType", dayType);
		int[] day = l.days.get(dayType);
		if (day != null) {
			leaf(x, "Start", clock(day[0]));
			leaf(x, "End", clock(day[1]));
			leaf(x, "MinFrequency", Integer.toString(day[2]));
			leaf(x, "MaxFrequency", Integer.toString(day[2]));
		}
	}

	/** Every day type; one without service carries no times. */
	static void days(StringBuilder x, Line l) {
		for (String type : new String[] { "LA", "SA", "FE" }) {
			int[] day = l.days.get(type);
			x.append("<DayType>");
			leaf(x, "Type", type);
			if (day != null) {
				for (String d : new String[] { "A", "B" }) {
					x.append('<').append(d).append('>');
					leaf(x, "Start", clock(day[0]));
					leaf(x, "End", clock(day[1]));
					leaf(x, "MinFrequency", Integer.toString(day[2]));
					leaf(x, "MaxFrequency", Integer.toString(day[2]));
					x.append("</").append(d).append('>');
				}
			}
			x.append("</DayType>");
		}
	}

	/** The error answer of the geo services; StopsTask turns the mensaje into its exception. */
	static String geoError(Map<String, String> q, String es, String en) {
		StringBuilder x = new StringBuilder("<respuesta><breve/>");
		leaf(x, "descripcion", "Error");
		return leaf(x, "mensaje", t(q, es, en)).append("</respuesta>").toString();
	}

	/** Result code, message, second message: the answer of the code-carrying services. */
	static String result(String code, String message, String message2) {
		StringBuilder x = new StringBuilder("<Result>");
		leaf(x, "ResultCode", code);
		leaf(x, "ResultDescription", message);
		return leaf(x, "Detail", message2 == null ? "" : message2).append("</Result>").toString();
	}

	static StringBuilder leaf(StringBuilder x, String tag, String text) {
		x.append('<').append(tag).append('>');
		for (char c : text.toCharArray()) {
			x.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : String.valueOf(c));
		}
		return x.append("</").append(tag).append('>');
	}

	// ---------------------------------------------------------------- computations

	List<Stop> near(final double lon, final double lat, double radius) {
		List<Stop> found = new ArrayList<Stop>();
		for (Stop s : stops.values()) {
			if (metres(lon, lat, s.lon, s.lat) <= radius) {
				found.add(s);
			}
		}
		Collections.sort(found, new Comparator<Stop>() {
			public int compare(Stop a, Stop b) {
				return Double.compare(metres(lon, lat, a.lon, a.lat), metres(lon, lat, b.lon, b.lat));
			}
		});
		return found;
	}

	/** The minute of the day of the first bus of the line at stop i of direction d from minute on, or -1. */
	static int nextBus(Line l, String dayType, int d, int i, int minute) {
		int[] day = l.days.get(dayType);
		for (int departure = day == null ? 0 : day[0]; day != null && departure <= day[1]; departure += day[2]) {
			if (departure + i * STOP_MINUTES >= minute) {
				return departure + i * STOP_MINUTES;
			}
		}
		return -1;
	}

	static int indexOf(Stop[] list, Stop s) {
		for (int i = 0; i < list.length; i++) {
			if (list[i] == s) {
				return i;
			}
		}
		return -1;
	}

	static Calendar now() {
		return clock != null ? clock : Calendar.getInstance();
	}

	static String dayType() {
		return dayType(now());
	}

	static String dayType(Calendar c) {
		int day = c.get(Calendar.DAY_OF_WEEK);
		return day == Calendar.SUNDAY ? "FE" : day == Calendar.SATURDAY ? "SA" : "LA";
	}

	static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
	}

	static String clock(int minutes) {
		return String.format(Locale.ROOT, "%02d:%02d", minutes / 60 % 24, minutes % 60);
	}

	static double metres(double lon1, double lat1, double lon2, double lat2) {
		double dy = (lat2 - lat1) * 111195, dx = (lon2 - lon1) * 111195 * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		return Math.sqrt(dx * dx + dy * dy);
	}

	/** Google's encoded polyline of {lat, lon} points. */
	static String polyline(double[][] points) {
		StringBuilder s = new StringBuilder();
		long lastLat = 0, lastLon = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
			for (long v : new long[] { lat - lastLat, lon - lastLon }) {
				v = v < 0 ? ~(v << 1) : v << 1;
				while (v >= 0x20) {
					s.append((char) ((0x20 | (v & 0x1f)) + 63));
					v >>= 5;
				}
				s.append((char) (v + 63));
			}
			lastLat = lat;
			lastLon = lon;
		}
		return s.toString();
	}

	/**
	 * UTM zone 30 easting and northing on the international ellipsoid (ED50) of a WGS84 point: the
	 * Molodensky shift the app's EmtWebServices.convertUtmToLatLon undoes, then the UTM projection.
	 */
	static double[] utm(double lon, double lat) {
		double a = 6378137, f = 1 / 298.257223563, e2 = f * (2 - f);
		double da = 251, df = 1 / 297.0 - f, dx = 84, dy = 107, dz = 120;
		double phi = Math.toRadians(lat), lam = Math.toRadians(lon);
		double sp = Math.sin(phi), cp = Math.cos(phi), sl = Math.sin(lam), cl = Math.cos(lam);
		double w = Math.sqrt(1 - e2 * sp * sp), n = a / w, m = a * (1 - e2) / (w * w * w);
		phi += (-dx * sp * cl - dy * sp * sl + dz * cp + da * n * e2 * sp * cp / a + df * (m / (1 - f) + n * (1 - f)) * sp * cp) / m;
		lam += (-dx * sl + dy * cl) / (n * cp);
		a = 6378388;
		e2 = 1 / 297.0 * (2 - 1 / 297.0);
		double ep2 = e2 / (1 - e2), k0 = 0.9996;
		sp = Math.sin(phi);
		cp = Math.cos(phi);
		n = a / Math.sqrt(1 - e2 * sp * sp);
		double t = Math.tan(phi) * Math.tan(phi), c = ep2 * cp * cp, aa = cp * (lam - Math.toRadians(-3));
		double mm = a * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * phi
				- (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * phi)
				+ (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * phi) - (35 * e2 * e2 * e2 / 3072) * Math.sin(6 * phi));
		double east = 500000 + k0 * n * (aa + (1 - t + c) * Math.pow(aa, 3) / 6 + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(aa, 5) / 120);
		double north = k0 * (mm + n * Math.tan(phi) * (aa * aa / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(aa, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(aa, 6) / 720));
		return new double[] { east, north };
	}

	// ---------------------------------------------------------------- requests

	/** The query's parameters, decoded; a missing one reads as empty. */
	static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>() {
			public String get(Object key) {
				String value = super.get(key);
				return value == null ? "" : value;
			}
		};
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	/** cultureInfo es gives the Spanish text, anything else the English one. */
	static String t(Map<String, String> q, String es, String en) {
		return "es".equals(q.get("cultureInfo")) ? es : en;
	}

	/** A coordinate, with a decimal point or comma; NaN if missing or malformed. */
	static double number(String text) {
		try {
			return Double.parseDouble(text.replace(',', '.'));
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	static double number(String text, double otherwise) {
		double d = number(text);
		return Double.isNaN(d) ? otherwise : d;
	}

	static String fmt(double d) {
		return String.format(Locale.ROOT, "%.6f", d);
	}
}
