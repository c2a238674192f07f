/*
 * Fetches the upcoming bus arrivals at one stop, merges the entries by line so that each line
 * keeps at most two arrival times, and passes four parallel arrays to onArrivalsLoaded. The XML is
 * read by fixed position with a pull parser. The connection is shared through EmtWebServices as in
 * the other tasks, the cancelled flag suppresses both callbacks, and finally closes the stream and
 * connection.
 */
package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ServerConfig;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;

final class StopArrivalsTask implements Runnable {

	private final String stopId;
	private final ServiceCallback callback;

	StopArrivalsTask(final String stopId, final ServiceCallback callback) {
		this.stopId = stopId;
		this.callback = callback;
	}

	public final void run() {
		HttpConnection conn = null;
		InputStream in = null;
		try {
			final StringBuffer url = new StringBuffer("https://servicios.emtmadrid.es:8443/geo/servicegeo.asmx/");
			url.append("getArriveStop?idClient=");
			url.append("YOUR_CLIENT_ID");
			url.append("&passKey=");
			url.append("YOUR_PASS_KEY");
			url.append("&idStop=");
			url.append(this.stopId);
			url.append("&statistics=");
			url.append(EmtWebServices.getStatistics());
			url.append("&cultureInfo=");
			url.append(EmtWebServices.getCultureInfo());
			EmtWebServices.setConnection(conn = (HttpConnection) Connector.open(ServerConfig.redirect(url.toString())));
			Debug.logMessage(5, "WebServicesEMT.getArriveStop() URL: " + url.toString());

			final KXmlParser parser = new KXmlParser();
			parser.setInput(in = EmtWebServices.getConnection().openInputStream(), "UTF-8");

			// open tag + GetArriveStopResult tag
			parser.nextTag();
			parser.nextTag();

			final Vector lines = new Vector();
			final Vector isPmrs = new Vector();
			final Vector destinations = new Vector();
			final Vector times = new Vector();
			// These locals are reused on every pass of the loop, and i also serves as the search
			// index after the inner loop.
			String lineNumber;
			boolean isPmr;
			String destination;
			int timeLeftBus;
			int i;

			// Parsing is positional, so every nextTag() must match the service's element order. The
			// loop ends at the first tag that is not arrive.
			while (parser.getName().toLowerCase().equals("arrive")) {
				parser.nextTag(); // Stop tag
				parser.nextText();
				parser.nextTag(); // Line tag
				lineNumber = parser.nextText();
				parser.nextTag(); // isHead tag
				// Only the text "true", in any case, gives true. Any other text, including empty,
				// gives false.
				isPmr = parser.nextText().toLowerCase().equals("true");
				parser.nextTag();
				destination = parser.nextText(); // destination tag
				parser.nextTag(); // icon tag
				parser.nextText();
				parser.nextTag(); // timeleftbus tag
				// A non-numeric value makes parseInt throw, and the whole request then fails
				// through the catch below.
				timeLeftBus = Integer.parseInt(parser.nextText());
				parser.nextTag(); // timeleftuser tag
				parser.nextText();
				parser.nextTag(); // distance tag
				parser.nextText();
				parser.nextTag(); // longitudeX tag
				parser.nextText();
				parser.nextTag(); // latitudeY tag
				parser.nextText();
				parser.nextTag(); // end arrive tag
				// Linear search over the lines seen so far. If the line is absent, i ends equal to
				// lines.size().
				for (i = 0; i < lines.size(); ++i) {
					if (lineNumber.equals(lines.elementAt(i)))
						break;
				}
				// A repeat only overwrites slot 1, so for times 3, 8 and 15 on one line the result
				// is {3, 15}. The destination and flag of later entries are ignored.
				if (i < lines.size() && lineNumber.equals(lines.elementAt(i))) { // two buses to arrive
					((int[]) times.elementAt(i))[1] = timeLeftBus;
				} else { // first arrival of this line
					lines.addElement(lineNumber);
					isPmrs.addElement(new Boolean(isPmr));
					destinations.addElement(destination);
					// -1 in the second slot means only one arrival was seen for this line.
					times.addElement(new int[] { timeLeftBus, -1 });
				}
				parser.nextTag(); // arrive tag
			}
			// All four arrays have one entry per distinct line, in the order each line first
			// appeared, so index i describes the same line in each.
			String[] arrivalLines = new String[lines.size()];
			lines.copyInto(arrivalLines);
			boolean[] pmralities = new boolean[isPmrs.size()];
			for (i = 0; i < isPmrs.size(); ++i)
				pmralities[i] = ((Boolean) isPmrs.elementAt(i)).booleanValue();
			String[] arrivalDestinations = new String[destinations.size()];
			destinations.copyInto(arrivalDestinations);
			int[][] arrivalTimes = new int[times.size()][];
			times.copyInto(arrivalTimes);

			if (EmtWebServices.isCancelled())
				return;
			this.callback.onArrivalsLoaded(arrivalLines, pmralities, arrivalDestinations, arrivalTimes, null);
		} catch (final Exception e) {
			if (EmtWebServices.isCancelled())
				return;
			Debug.logMessage(1, "WebServicesEMT.getArriveStop(): error al acceder al web service.");
			Debug.logException(1, e);
			this.callback.onArrivalsLoaded(null, null, null, null, e);
		} finally {
			// Close the stream and the connection on every path.
			EmtWebServices.close(in, conn);
		}
	}

}
