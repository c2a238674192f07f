package unnamed;

import com.obvidor.mastermold.Debug;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Runnable for a street route between two coordinate pairs. It builds one RouteData per RouteData
 * element, each with a map URL made of encoded polylines.
 */
final class RouteSearchTask implements Runnable {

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
		try {
			// Parameter values are appended exactly as given, with no encoding.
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
			EmtWebServices.setConnection((HttpConnection) Connector.open(url.toString()));
			Debug.logMessage(5, "WebServicesEMT.consultRoute() URL: " + url.toString());

			final XmlParser parser = new XmlParser();
			parser.open(((InputConnection) EmtWebServices.getConnection()).openInputStream(), "UTF-8");

			// open tag + Route tag
			parser.next();
			parser.next();

			// Checked before the result code is read, so a cancelled search reports neither routes
			// nor a service error.
			if (EmtWebServices.isCancelled())
				return;

			// Route tag
			String errorCode = parser.text();

			// no errors, continue parsing
			if (errorCode.equals("300")) {
				parser.next(); // errorCode tag
				parser.text();
				parser.next(); // RouteLines tag
				parser.next(); // RouteData tag (open)
				// parse routes
				final Vector routes = new Vector();
				// Every next() steps to a fixed position, including elements whose values are
				// never read. Adding or dropping one call shifts every later read.
				while (parser.currentTag().equals("RouteData")) {
					if (EmtWebServices.isCancelled())
						return;
					parser.next();
					final String duration = parser.text();
					parser.next();
					final String distance = parser.text();
					parser.next();
					parser.next();
					final String walkingDistance = parser.text();
					parser.next();
					final String cost = parser.text();
					parser.next();
					final String timeBeginDate = parser.text();
					parser.next();
					final String timeBeginTime = parser.text();
					parser.next();
					final String arrivingTime = parser.text();
					parser.next();
					parser.next();
					Vector routeSections = new Vector();
					parser.next(); // Section tag (open)
					String nextRouteId = null;
					Vector routeIds = new Vector();
					Vector routeStops = new Vector();
					Vector currentStops = new Vector();
					Vector currentRoutePoints = new Vector();
					String mapUrl = "";
					// Numbers the path parameters in mapUrl (path0, path1, ...). Walking legs and
					// stop polylines share this counter within one route.
					int currentPathNo = 0;
					// parse sections
					while (parser.currentTag().equals("Section")) {
						if (EmtWebServices.isCancelled())
							return;
						parser.next(); // line tag
						final String section_line = parser.text();
						parser.next(); // Leg tag (open)
						// WalkingLeg tag
						if (parser.currentTag().equals("WalkingLeg")) {
							parser.next();
							parser.next();
							final String walkingTimeDepart = parser.text();
							parser.next();
							parser.next();
							// A coordinate that fails to parse throws NumberFormatException, and
							// the whole search is reported as failed.
							final double departureLatitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser
									.text()));
							parser.next();
							final double departureLongitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser
									.text()));
							parser.next();
							parser.next();
							final String arrivalTime = parser.text();
							parser.next();
							parser.next();
							parser.next();
							final String walkDistance = parser.text();
							parser.next();
							parser.next();
							final double arrivalLatitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser.text()));
							parser.next();
							final double arrivalLongitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser
									.text()));
							parser.next();
							parser.next();
							parser.next();
							parser.next();
							// Each walking leg adds one straight path from its departure point to
							// its arrival point. The counter is incremented after use.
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
						} else if (parser.currentTag().equals("BusLeg")) {
							parser.next();
							parser.next();
							final String direction = parser.text();
							parser.next();
							final String timeBeginLegDate = parser.text();
							parser.next();
							final String timeBeginLegTime = parser.text();
							parser.next();
							final String arrivingLegDate = parser.text();
							parser.next();
							parser.next();
							// In bus legs longitude comes before latitude, the reverse of walking
							// legs.
							final double arrivalLegLongitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser
									.text()));
							parser.next();
							final double arrivalLegLatitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser
									.text()));
							parser.next();
							parser.next();
							// get Line tags
							parser.next();
							final Vector lines = new Vector();
							// Each pass consumes the Line end tag and the following opening tag.
							// The loop stops at the first tag that is not Line.
							while (parser.currentTag().equals("Line")) {
								parser.next(); // line tag
								final String line = parser.text();
								parser.next(); // isHead tag
								final String lineDestination = parser.text();
								parser.next(); // icon tag
								final String icon = parser.text();
								parser.next(); // Line tag (end)
								parser.next(); // Line tag (open)
								lines.addElement(new LegLine(line, lineDestination, icon));
							}
							parser.next();
							parser.next();
							parser.next();
							final String arrivingLegTime = parser.text();
							parser.next();
							final String timeLeft = parser.text();
							parser.next();
							final String distanceLeft = parser.text();
							parser.next();
							parser.next();
							final String poligone = parser.text();
							parser.next();
							final String depatingItemStreetName = parser.text();
							parser.next();
							parser.next();
							parser.next();
							parser.next();
							routeSections.addElement(new ItemGroup(section_line, direction, timeBeginLegDate,
									timeBeginLegTime, arrivingLegDate, arrivalLegLongitude, arrivalLegLatitude,
									lines, arrivingLegTime, timeLeft, distanceLeft, poligone, depatingItemStreetName));
						}
						parser.next(); // Section tag (open)
					}
					parser.next(); // Route tag (end)
					parser.next(); // Route tag (open)
					// parse route list
					while (parser.currentTag().equals("ListRouteSection")) {
						if (EmtWebServices.isCancelled())
							return;
						parser.next(); // isWalking tag
						parser.text();
						parser.next(); // walkingDistance tag
						parser.next(); // Routes tag (open)
						while (parser.currentTag().equals("Routes")) {
							parser.next();
							final String id = parser.text();
							parser.next();
							final String type = parser.text();
							parser.next();
							parser.text();
							parser.next();
							final String stopId = parser.text();
							parser.next();
							final int stopOrder = Integer.parseInt(parser.text());
							parser.next();
							parser.text();
							parser.next();
							final String stopName = parser.text();
							parser.next();
							final double stopLatitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser.text()));
							parser.next();
							final double stopLongitude = Double.parseDouble(EmtWebServices.toDotDecimal(parser.text()));
							parser.next();
							parser.next(); // Routes tag (end)
							// Stops arrive grouped by route id. When the id changes, the points
							// collected so far are flushed as one path and this stop starts the
							// next group. For example, ids A, A, B give a path of A's two points,
							// and B's point begins the next group.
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
							// Every stop contributes a map point, but only types "10" and "20"
							// become Route objects. Type "10" sets the Route's boolean flag.
							if (!type.equals("10") && !type.equals("20"))
								continue;
							// Route
							final Route nextStop = new Route(stopId, stopName, stopLatitude, stopLongitude,
									type.equals("10"), stopOrder);
							// nextRouteId is set only here, so it follows the last kept stop. The
							// point grouping above compares against the same value.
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
						parser.next(); // ListRouteSection tag (end)
						parser.next(); // ListRouteSection tag (open)
					}
					parser.next(); // ListRouteSection tag (end)
					parser.next(); // RouteData tag (end)
					// Flushes the last stop group. It is skipped when no stop of type 10 or 20 was
					// kept.
					if (currentStops.size() > 0) {
						routeIds.addElement(nextRouteId);
						final Route[] stopList = new Route[currentStops.size()];
						currentStops.copyInto(stopList);
						routeStops.addElement(stopList);
					}
					final double[][] stopPointList = new double[currentRoutePoints.size()][];
					currentRoutePoints.copyInto(stopPointList);
					// The final path uses the counter without incrementing it, and it is appended
					// even when there are no points.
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
					final RouteData newItem = new RouteData(duration, distance, walkingDistance, cost, timeBeginDate,
							timeBeginTime, arrivingTime, routeSections, itemLineIds, itemStops, mapUrl);
					routes.addElement(newItem);
				}
				// Empty when the element after RouteLines is not RouteData.
				RouteData[] routeList = new RouteData[routes.size()];
				routes.copyInto(routeList);
				if (EmtWebServices.isCancelled())
					return;
				this.callback.onRoutesFound(routeList, null);
			}
			// service returned an error
			else {
				parser.next(); // errorMsg tag
				final String errorMessage = parser.text();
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
		}
	}

}
