/*
 * Queries the geo web service for the sites matching a street and number, parses the XML reply
 * with a pull parser and passes parallel arrays to a ServiceCallback. The run method opens the
 * HTTP connection and registers it with EmtWebServices, then reads the input stream back through
 * EmtWebServices. Parsing walks the Site, Stop and Line elements in a fixed child order, so every
 * nextTag and nextText call depends on the element layout. Each Site produces one entry in every
 * result array, and its stops become one row of Route objects. Results reach the callback only if
 * EmtWebServices is not cancelled; an error sends null arrays with the exception, and the stream
 * and connection are closed on every path.
 */
package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ServerConfig;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Conexión con el servidor para obtener las paradas de una calle y parseo del XML de respuesta.
 */
final class StreetTask implements Runnable {

	/**
	 * street and streetNumber are appended to the request URL exactly as given.
	 */
	private final String street;
	private final String streetNumber;
	private final ServiceCallback listener;

	/* package */ StreetTask(String street, String streetNumber, ServiceCallback listener) {

		this.street = street;
		this.streetNumber = streetNumber;
		this.listener = listener;

	}

	/** Conecta con el servidor y parsea los datos. */
	public final void run() {

		String[] itemList = null;
		String[] descriptionList = null;
		boolean[] crossView = null;
		Route[][] streetAllRoutes = null;
		double[] streetLatitude = null;
		double[] streetLongitude = null;
		// conn and inputStream are declared outside the try so that the finally block can close
		// whatever was opened before a failure.
		HttpConnection conn = null;
		InputStream inputStream = null;

		try {

			final String url = "https://services.transit.example:8443/geo/servicegeo.asmx/GetStreet?idClient=YOUR_CLIENT_ID"
					+ "&passKey=YOUR_PASS_KEY" + "&description=" + street + "&streetNumber=" + streetNumber + "&Stops="
					+ 'S' + "&Radius=" + EmtWebServices.getRadius() + "&statistics=" + EmtWebServices.getStatistics() + "&cultureInfo="
					+ EmtWebServices.getCultureInfo();

			conn = (HttpConnection) Connector.open(ServerConfig.redirect(url));

			EmtWebServices.setConnection(conn);

			// La clave de acceso no se escribe en el log.
			Debug.logMessage(5, "WebServicesEMT.getStreet() URL: " + url.substring(0, url.indexOf("&passKey=")) + "&passKey=***"
					+ url.substring(url.indexOf("&description=")));

			inputStream = EmtWebServices.getConnection().openInputStream();

			final KXmlParser xmlParser = new KXmlParser();

			xmlParser.setInput(inputStream, "UTF-8");

			// Ignora la información sobre el resultado/error.
			xmlParser.nextTag();
			xmlParser.nextTag();

			// These vectors are filled in step: each Site adds exactly one element to each of
			// them, so index i refers to the same site in all six.
			final Vector streetList = new Vector();
			final Vector crossViewList = new Vector();
			final Vector descriptionListL = new Vector();
			final Vector streetRouteList = new Vector();
			final Vector latitudeList = new Vector();
			final Vector longitudeList = new Vector();

			// The loop stops at the first element whose name is not exactly "Site"; the match is
			// case-sensitive.
			while (xmlParser.getName().equals("Site")) {

				// Obtiene un elemento streetList completo.

				xmlParser.nextTag();
				// Indica si es un cruce (tipo 'C').
				final boolean isCrossing = xmlParser.nextText().equals("C");

				crossViewList.addElement(new Boolean(isCrossing));

				xmlParser.nextTag();
				xmlParser.nextText();

				xmlParser.nextTag();
				final String name = xmlParser.nextText();

				xmlParser.nextTag();
				String finalName = name;

				String description;

				// For a crossing, the street names are joined around the site name. For example,
				// first "A", name "B" and second "C" give "A B C", and an empty first name gives
				// "B C". The description is the same joined text.
				if (isCrossing) {

					// Nombre de la primera calle del cruce.
					final String firstStreetName = xmlParser.nextText();

					xmlParser.nextTag();
					if (firstStreetName.length() > 0) {

						finalName = firstStreetName + ' ' + finalName;

					}
					xmlParser.nextText();
					xmlParser.nextTag();
					final String secondStreetName = xmlParser.nextText();

					xmlParser.nextTag();
					if (secondStreetName.length() > 0) {

						finalName = finalName + ' ' + secondStreetName;

					}

					description = finalName;

					xmlParser.nextText();
					xmlParser.nextTag();

				} else {

					// For a plain site, one element is skipped and the description is the street
					// type, a space, and the next element's text. The displayed name stays the
					// bare name.
					xmlParser.nextText();
					xmlParser.nextTag();
					final String streetType = xmlParser.nextText();

					xmlParser.nextTag();
					description = streetType + ' ' + xmlParser.nextText();

					xmlParser.nextTag();
					xmlParser.nextText();
					xmlParser.nextTag();

				}

				streetList.addElement(finalName);
				descriptionListL.addElement(description);

				// Coordenadas.
				latitudeList.addElement(new Double(xmlParser.nextText()));
				xmlParser.nextTag();
				longitudeList.addElement(new Double(xmlParser.nextText()));
				xmlParser.nextTag();

					// Collects the stops of the current site; Stop elements are read until a
					// sibling with a different name appears.
					final Vector stopStreetRouteList = new Vector();

					while (xmlParser.getName().equals("Stop")) {

						// Obtiene los datos de la parada y sus líneas ('Lines').

						xmlParser.nextTag();
						final String stopCode = xmlParser.nextText();

						xmlParser.nextTag();
						final String stopAlias = xmlParser.nextText();

						xmlParser.nextTag();
						final String stopName = xmlParser.nextText();

						xmlParser.nextTag();
						final String stopAddress= xmlParser.nextText();

						xmlParser.nextTag();
						final double stopLatitude = Double.parseDouble(xmlParser.nextText());

						xmlParser.nextTag();
						final double stopLongitude = Double.parseDouble(xmlParser.nextText());

						xmlParser.nextTag();
						final Vector stopLineInfo = new Vector();

						while (xmlParser.getName().equals("Line")) {

							// Obtiene los datos de la línea.

							xmlParser.nextTag();
							final String lineCode = xmlParser.nextText();

							xmlParser.nextTag();
							final String lineAlias = xmlParser.nextText();

							xmlParser.nextTag();
							final String lineName = xmlParser.nextText();

							xmlParser.nextTag();
							final String lineDirection = xmlParser.nextText();

							xmlParser.nextTag();
							// The header flag is true only when the text is exactly "B".
							final boolean lineHead = xmlParser.nextText().equals("B");

							xmlParser.nextTag();
							final String originRouteTime = xmlParser.nextText();

							xmlParser.nextTag();
							// Lines without timetable data use the short BusLine constructor.
							// Otherwise each time and the frequency are wrapped in one-element
							// arrays.
							if (xmlParser.getEventType() == XmlPullParser.END_TAG) {

								// Fin de la línea: no hay más datos.

								xmlParser.nextTag();
								// The extra nextTag moves past the Line end tag, to the next Line
								// or to the tag that ends this stop's lines.
								stopLineInfo.addElement(new BusLine(lineCode, lineAlias, lineName, lineDirection, lineHead));

							} else {

								// La línea tiene datos adicionales.

								final String mediumRouteTime = xmlParser.nextText();

								xmlParser.nextTag();
								final String lastRouteTime = xmlParser.nextText();

								xmlParser.nextTag();
								final String nextRouteTime = xmlParser.nextText();

								xmlParser.nextTag();
								final String frequency = xmlParser.nextText();

								// Two steps are needed after the frequency: the first reaches the
								// end of the Line and the second reaches the next Line or the tag
								// that ends the loop.
								xmlParser.nextTag();
								xmlParser.nextTag();

							String[] routeOriginTime = { originRouteTime };
							String[][] routeMediumTime = { { mediumRouteTime } };
							String[][] routeLastTime = { { lastRouteTime } };
							String[][] routeNextTime = { { nextRouteTime } };
							String[][] freq = { { frequency } };
							stopLineInfo.addElement(new BusLine(lineCode, lineAlias, lineName, lineDirection, lineHead,
									routeOriginTime, routeMediumTime, routeLastTime, routeNextTime, freq));

							}

						}

						// Each stop becomes one Route that carries the BusLine objects collected
						// for it.
						stopStreetRouteList.addElement(new Route(stopCode, stopName, stopAddress, stopLatitude, stopLongitude, stopAlias,
								stopLineInfo));
						xmlParser.nextTag();

					}

				streetRouteList.addElement(stopStreetRouteList);
				xmlParser.nextTag();

			}

			// Copia los vectores a los arrays que se pasan al listener.
			itemList = new String[streetList.size()];
			streetList.copyInto(itemList);

			descriptionList = new String[descriptionListL.size()];
			descriptionListL.copyInto(descriptionList);

			crossView = new boolean[crossViewList.size()];
			// The route matrix is jagged: each row is sized later by that site's own stop count.
			streetAllRoutes = new Route[streetRouteList.size()][];
			streetLatitude = new double[latitudeList.size()];
			streetLongitude = new double[longitudeList.size()];

			// A single loop over crossViewList covers every array because all the vectors have the
			// same length. The Boolean cast is unboxed to fill the primitive array.
			for (int i = 0; i < crossViewList.size(); i++) {

				crossView[i] = (Boolean) crossViewList.elementAt(i);
				Vector vector = (Vector) streetRouteList.elementAt(i);
				streetAllRoutes[i] = new Route[vector.size()];
				vector.copyInto(streetAllRoutes[i]);
				streetLatitude[i] = ((Double) latitudeList.elementAt(i)).doubleValue();
				streetLongitude[i] = ((Double) longitudeList.elementAt(i)).doubleValue();

			}

			// A cancelled task delivers nothing, even after a complete parse.
			if (!EmtWebServices.isCancelled()) {

				listener.onStreetsLoaded(itemList, descriptionList, crossView, streetAllRoutes, streetLatitude, streetLongitude, null);

			}

		} catch (final Exception exception) {

			// After a cancel, the failure is dropped silently. Otherwise it is logged and the
			// callback receives all-null arrays together with the exception.
			if (EmtWebServices.isCancelled()) {

				return;

			}

			Debug.logMessage(1, "WebServicesEMT.getStreet(): error al acceder al web service.");
			Debug.logException(1, exception);

			listener.onStreetsLoaded(null, null, null, null, null, null, exception);

		} finally {

			// Cierra el stream y la conexión en todos los casos.
			EmtWebServices.close(inputStream, conn);

		}

	}

} // class StreetTask
