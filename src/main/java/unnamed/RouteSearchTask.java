/*
 * Asks a route service for trips between two coordinates and parses each RouteData element of the
 * XML reply into a RouteData object passed to RouteFinderScreen.onRoutesFound. Each route carries
 * its summary fields, a vector of sections (a Stop for a walking leg, an ItemGroup for a bus leg),
 * stop lists grouped by route id, and a string of encoded polyline path parameters for a map
 * image. Only the error code "300" is parsed as success. Every other code is reported as an
 * Exception built from the code and message. Cancellation is checked at the start of every loop
 * iteration and before each callback, and finally closes the stream and connection.
 */
package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ServerConfig;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;

final class RouteSearchTask implements Runnable {

	/**
	 * All twelve request values are appended to the query string as given, with no URL encoding.
	 */
	private final String fromX;
	private final String fromY;
	private final String toX;
	private final String toY;
	private final String criteria;
	private final String originName;
	private final String destinationName;
	private final String day;
	private final String month;
	private final String year;
	private final String minute;
	private final String hour;
	private final RouteFinderScreen callback;

	RouteSearchTask(final String fromX, final String fromY, final String toX, final String toY, final String criteria,
			final String originName, final String destinationName, final String day, final String month,
			final String year, final String minute, final String hour, final RouteFinderScreen callback) {
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
		this.criteria = criteria;
		this.originName = originName;
		this.destinationName = destinationName;
		this.day = day;
		this.month = month;
		this.year = year;
		this.minute = minute;
		this.hour = hour;
		this.callback = callback;
	}

	public final void run() {
		HttpConnection conn = null;
		InputStream in = null;
		try {
			final StringBuffer url = new StringBuffer(
					"https://servicios.emtmadrid.es:8443/GetGeoRutaCalleDMZ/servicegeo.asmx/");
			url.append("GetStreetRouteGEO?idClient=");
			url.append("YOUR_CLIENT_ID");
			url.append("&passKey=");
			url.append("YOUR_PASS_KEY");
			url.append("&coordinateXFrom=");
			url.append(this.fromX);
			url.append("&coordinateYFrom=");
			url.append(this.fromY);
			url.append("&coordinateXTo=");
			url.append(this.toX);
			url.append("&coordinateYTo=");
			url.append(this.toY);
			url.append("&criteriaSelection=");
			url.append(this.criteria);
			url.append("&originName=");
			url.append(this.originName);
			url.append("&destinationName=");
			url.append(this.destinationName);
			url.append("&day=");
			url.append(this.day);
			url.append("&month=");
			url.append(this.month);
			url.append("&year=");
			url.append(this.year);
			url.append("&minute=");
			url.append(this.minute);
			url.append("&hour=");
			url.append(this.hour);
			url.append("&statistics=");
			url.append(EmtWebServices.getStatistics());
			url.append("&cultureInfo=");
			url.append(EmtWebServices.getCultureInfo());
			EmtWebServices.setConnection(conn = (HttpConnection) Connector.open(ServerConfig.redirect(url.toString())));
			Debug.logMessage(5, "WebServicesEMT.consultRoute() URL: " + url.toString());

			final KXmlParser parser = new KXmlParser();
			parser.setInput(in = EmtWebServices.getConnection().openInputStream(), "UTF-8");

			// open tag + Route tag
			parser.nextTag();
			parser.nextTag();

			// This check runs before any field is read, so a request cancelled while the reply was
			// arriving stops here.
			if (EmtWebServices.isCancelled())
				return;

			// Route tag
			String errorCode = parser.nextText();

			// no errors, continue parsing
			if (errorCode.equals("300")) {
				parser.nextTag(); // errorCode tag
				parser.nextText();
				parser.nextTag(); // RouteLines tag
				parser.nextTag(); // RouteData tag (open)
				// parse routes
				final Vector routes = new Vector();
				// Every nextTag() steps to a fixed position, including elements whose values are
				// never read. Adding or dropping one call shifts every later read.
				while (parser.getName().equals("RouteData")) {
					if (EmtWebServices.isCancelled())
						return;
					parser.nextTag();
					final String duration = parser.nextText();
					parser.nextTag();
					final String distance = parser.nextText();
					parser.nextTag();
					parser.nextTag();
					final String walkingDistance = parser.nextText();
					parser.nextTag();
					final String cost = parser.nextText();
					parser.nextTag();
					final String timeBeginDate = parser.nextText();
					parser.nextTag();
					final String timeBeginTime = parser.nextText();
					parser.nextTag();
					final String arrivingTime = parser.nextText();
					parser.nextTag();
					parser.nextTag();
					// The state from here down is per route: routeSections collects legs in order,
					// routeIds and routeStops grow in step, currentStops and currentRoutePoints
					// hold the group being built, and nextRouteId is the id of that group.
					Vector routeSections = new Vector();
					parser.nextTag(); // Section tag (open)
					String nextRouteId = null;
					Vector routeIds = new Vector();
					Vector routeStops = new Vector();
					Vector currentStops = new Vector();
					Vector currentRoutePoints = new Vector();
					String mapUrl = "";
					// Numbers the path parameters of this route across walking legs and stop
					// groups, so they come out as &path0, &path1 and onward.
					int currentPathNo = 0;
					// parse sections
					while (parser.getName().equals("Section")) {
						if (EmtWebServices.isCancelled())
							return;
						parser.nextTag(); // line tag
						final String section_line = parser.nextText();
						parser.nextTag(); // Leg tag (open)
						// WalkingLeg tag
						if (parser.getName().equals("WalkingLeg")) {
							parser.nextTag();
							parser.nextTag();
							final String walkingTimeDepart = parser.nextText();
							parser.nextTag();
							parser.nextTag();
							final double departureLatitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser
									.nextText()));
							parser.nextTag();
							final double departureLongitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser
									.nextText()));
							parser.nextTag();
							parser.nextTag();
							final String arrivalTime = parser.nextText();
							parser.nextTag();
							parser.nextTag();
							parser.nextTag();
							final String walkDistance = parser.nextText();
							parser.nextTag();
							parser.nextTag();
							final double arrivalLatitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser.nextText()));
							parser.nextTag();
							final double arrivalLongitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser
									.nextText()));
							parser.nextTag();
							parser.nextTag();
							parser.nextTag();
							parser.nextTag();
							// A walking leg adds one path built from only its departure and
							// arrival points. The post-increment means the first path of a route
							// is &path0.
							final String nextPolylineHeader = "&path"
									+ currentPathNo++
									+ "="
									+ TextUtils.urlEncode("color:0xd630ae|enc:"
											+ EmtWebServices.getPolyline(departureLatitude, departureLongitude,
													arrivalLatitude, arrivalLongitude));
							mapUrl += nextPolylineHeader;
							routeSections.addElement(new Stop(section_line, walkingTimeDepart, departureLatitude,
									departureLongitude, arrivalTime, walkDistance, arrivalLatitude, arrivalLongitude));
							// BusLeg tag
						} else if (parser.getName().equals("BusLeg")) {
							parser.nextTag();
							parser.nextTag();
							final String direction = parser.nextText();
							parser.nextTag();
							final String timeBeginLegDate = parser.nextText();
							parser.nextTag();
							final String timeBeginLegTime = parser.nextText();
							parser.nextTag();
							final String arrivingLegDate = parser.nextText();
							parser.nextTag();
							parser.nextTag();
							// The bus leg reads longitude before latitude, the reverse of the
							// walking leg order above.
							final double arrivalLegLongitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser
									.nextText()));
							parser.nextTag();
							final double arrivalLegLatitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser
									.nextText()));
							parser.nextTag();
							parser.nextTag();
							// get Line tags
							parser.nextTag();
							final Vector lines = new Vector();
							// Each Line element becomes one LegLine, and the loop ends at the
							// first following tag not named Line.
							while (parser.getName().equals("Line")) {
								parser.nextTag(); // line tag
								final String line = parser.nextText();
								parser.nextTag(); // isHead tag
								final String lineDestination = parser.nextText();
								parser.nextTag(); // icon tag
								final String icon = parser.nextText();
								parser.nextTag(); // Line tag (end)
								parser.nextTag(); // Line tag (open)
								lines.addElement(new LegLine(line, lineDestination, icon));
							}
							parser.nextTag();
							parser.nextTag();
							parser.nextTag();
							final String arrivingLegTime = parser.nextText();
							parser.nextTag();
							final String timeLeft = parser.nextText();
							parser.nextTag();
							final String distanceLeft = parser.nextText();
							parser.nextTag();
							parser.nextTag();
							final String poligone = parser.nextText();
							parser.nextTag();
							final String depatingItemStreetName = parser.nextText();
							parser.nextTag();
							parser.nextTag();
							parser.nextTag();
							parser.nextTag();
							// A Section whose leg is neither WalkingLeg nor BusLeg adds nothing to
							// routeSections.
							routeSections.addElement(new ItemGroup(section_line, direction, timeBeginLegDate,
									timeBeginLegTime, arrivingLegDate, arrivalLegLongitude, arrivalLegLatitude,
									lines, arrivingLegTime, timeLeft, distanceLeft, poligone, depatingItemStreetName));
						}
						parser.nextTag(); // Section tag (open)
					}
					parser.nextTag(); // Route tag (end)
					parser.nextTag(); // Route tag (open)
					// parse route list
					while (parser.getName().equals("ListRouteSection")) {
						if (EmtWebServices.isCancelled())
							return;
						parser.nextTag(); // isWalking tag
						parser.nextText();
						parser.nextTag(); // walkingDistance tag
						parser.nextTag(); // Routes tag (open)
						while (parser.getName().equals("Routes")) {
							parser.nextTag();
							final String id = parser.nextText();
							parser.nextTag();
							final String type = parser.nextText();
							parser.nextTag();
							parser.nextText();
							parser.nextTag();
							final String stopId = parser.nextText();
							parser.nextTag();
							final int stopOrder = Integer.parseInt(parser.nextText());
							parser.nextTag();
							parser.nextText();
							parser.nextTag();
							final String stopName = parser.nextText();
							parser.nextTag();
							final double stopLatitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser.nextText()));
							parser.nextTag();
							final double stopLongitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser.nextText()));
							parser.nextTag();
							parser.nextTag(); // Routes tag (end)
							// When the id changes from a previous id, the points gathered so far
							// become one encoded path, and the new list starts with this record's
							// point. For ids A,A,B, the third record emits a path of A's two
							// points and leaves B's point pending.
							if (!id.equals(nextRouteId) && nextRouteId != null) {
								final double[][] stopPointList = new double[currentRoutePoints.size()][];
								currentRoutePoints.copyInto(stopPointList);
								final String nextPolylineHeader = "&path"
										+ currentPathNo++
										+ "="
										+ TextUtils.urlEncode("color:0x0072cf|enc:"
												+ MapImageResource.encodePolyline(stopPointList));
								mapUrl += nextPolylineHeader;
								currentRoutePoints = new Vector();
								currentRoutePoints.addElement(new double[] { stopLatitude, stopLongitude });
							} else {
								currentRoutePoints.addElement(new double[] { stopLatitude, stopLongitude });
							}
							// Records of other types still add map points but build no Route.
							// Since nextRouteId is advanced only below, both id comparisons are
							// made against the id of the last kept stop.
							if (!type.equals("10") && !type.equals("20"))
								continue;
							// Route
							final Route nextStop = new Route(stopId, stopName, stopLatitude, stopLongitude,
									type.equals("10"), stopOrder);
							// A change of id closes the current stop group, appending its id and
							// stops together so routeIds and routeStops stay the same length.
							if (!id.equals(nextRouteId) && nextRouteId != null) {
								routeIds.addElement(nextRouteId);
								final Route[] stopList = new Route[currentStops.size()];
								currentStops.copyInto(stopList);
								routeStops.addElement(stopList);
								currentStops = new Vector();
								currentStops.addElement(nextStop);
								nextRouteId = id;
							} else {
								currentStops.addElement(nextStop);
								if (nextRouteId == null)
									nextRouteId = id;
							}
						}
						parser.nextTag(); // ListRouteSection tag (end)
						parser.nextTag(); // ListRouteSection tag (open)
					}
					parser.nextTag(); // ListRouteSection tag (end)
					parser.nextTag(); // RouteData tag (end)
					// The last open stop group is flushed here. Index i of itemLineIds then names
					// the stops in itemStops[i].
					if (currentStops.size() > 0) {
						routeIds.addElement(nextRouteId);
						final Route[] stopList = new Route[currentStops.size()];
						currentStops.copyInto(stopList);
						routeStops.addElement(stopList);
					}
					// The remaining points always add a final path, using currentPathNo without
					// incrementing it because no later path follows in this route.
					final double[][] stopPointList = new double[currentRoutePoints.size()][];
					currentRoutePoints.copyInto(stopPointList);
					final String nextPolylineHeader = "&path"
							+ currentPathNo
							+ "="
							+ TextUtils.urlEncode("color:0x0072cf|enc:"
									+ MapImageResource.encodePolyline(stopPointList));
					mapUrl += nextPolylineHeader;
					final String[] itemLineIds = new String[routeIds.size()];
					routeIds.copyInto(itemLineIds);
					final Route[][] itemStops = new Route[routeStops.size()][];
					routeStops.copyInto(itemStops);
					// mapUrl is passed as a string of &pathN parameters only, each already
					// URL-encoded.
					final RouteData newItem = new RouteData(duration, distance, walkingDistance, cost, timeBeginDate,
							timeBeginTime, arrivingTime, routeSections, itemLineIds, itemStops, mapUrl);
					routes.addElement(newItem);
				}
				RouteData[] routeList = new RouteData[routes.size()];
				routes.copyInto(routeList);
				if (EmtWebServices.isCancelled())
					return;
				this.callback.onRoutesFound(routeList, null);
			}
			// service returned an error
			else {
				parser.nextTag(); // errorMsg tag
				// This branch skips the cancellation check and calls back directly with an
				// exception of the form "code: message".
				final String errorMessage = parser.nextText();
				Debug.logMessage(1,
						"WebServicesEMT.consultRoute(): error al acceder al web service: " + errorCode + ": "
								+ errorMessage);
				this.callback.onRoutesFound(null, new Exception(errorCode + ": " + errorMessage));
			}
		} catch (final Exception e) {
			if (EmtWebServices.isCancelled())
				return;
			Debug.logMessage(1, "WebServicesEMT.consultRoute(): error al acceder al web service.");
			Debug.logException(1, e);
			this.callback.onRoutesFound(null, e);
		} finally {
			// Close the stream and the connection on every path.
			EmtWebServices.close(in, conn);
		}
	}

}
