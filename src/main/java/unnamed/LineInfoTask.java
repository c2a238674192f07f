/*
 * Fetches the details of one bus line from a web service on a background thread and hands the
 * parsed result to a ServiceCallback. run() builds the request URL, stores the opened connection
 * in EmtWebServices, reads the reply stream from EmtWebServices.getConnection(), and walks the XML
 * by position with a pull parser into a BusLine. The cancelled flag in EmtWebServices is checked
 * before each callback, so a cancelled request reports neither a result nor an error. The stream
 * and connection are closed in finally on every path.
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

final class LineInfoTask implements Runnable {

	/**
	 * Appended to the query string as given, with no URL encoding.
	 */
	private final String lineId;
	private final ServiceCallback callback;

	LineInfoTask(final String lineId, final ServiceCallback callback) {
		this.lineId = lineId;
		this.callback = callback;
	}

	public final void run() {
		HttpConnection conn = null;
		InputStream in = null;
		try {
			final StringBuffer url = new StringBuffer("https://servicios.emtmadrid.es:8443/geo/servicegeo.asmx/");
			url.append("getInfoLine?idClient=");
			url.append("YOUR_CLIENT_ID");
			url.append("&passKey=");
			url.append("YOUR_PASS_KEY");
			url.append("&fecha=");
			url.append("&line=");
			url.append(this.lineId);
			url.append("&statistics=");
			url.append(EmtWebServices.getStatistics());
			url.append("&cultureInfo=");
			url.append(EmtWebServices.getCultureInfo());
			// The connection goes into shared EmtWebServices state before any reading, and the
			// stream at the next step is opened through the shared getter. The local conn is kept
			// only so finally can close it.
			EmtWebServices.setConnection(conn = (HttpConnection) Connector.open(ServerConfig.redirect(url.toString())));
			Debug.logMessage(5, "WebServicesEMT.getInfoLine() URL: " + url.toString());

			final KXmlParser parser = new KXmlParser();
			parser.setInput(in = EmtWebServices.getConnection().openInputStream(), "UTF-8");

			// open tag + GetInfoLineResult tag + ArrayOfLines tag
			parser.nextTag();
			parser.nextTag();
			parser.nextTag();

			// The first child's text is read and dropped; label, from, to and type follow in that
			// fixed order, then one more text is skipped before the first DayType tag.
			parser.nextText();
			parser.nextTag();
			final String label = parser.nextText();
			parser.nextTag();
			final String from = parser.nextText();
			parser.nextTag();
			final String to = parser.nextText();
			parser.nextTag();
			final String type = parser.nextText();
			parser.nextTag();
			parser.nextText();
			parser.nextTag();

			// DayType tags
			final Vector dayTypes = new Vector();
			final Vector rowOneTimes = new Vector();
			final Vector rowTwoTimes = new Vector();
			final Vector rowThreeTimes = new Vector();
			final Vector rowFourTimes = new Vector();
			// The loop stops at the first tag whose name, ignoring case, is not daytype, so a
			// missing or renamed element ends parsing early instead of failing.
			while (parser.getName().toLowerCase().equals("daytype")) {
				parser.nextTag(); // type tag
				dayTypes.addElement(parser.nextText());
				parser.nextTag();
				// A day type followed by an end tag has no times. Its entry is removed again so
				// the vectors stay aligned.
				if (parser.getEventType() == XmlPullParser.END_TAG) { // day type without times
					dayTypes.removeElementAt(dayTypes.size() - 1);
				} else {
					// Row r of times holds the r-th text of the first group of four in column 0
					// and of the second group in column 1. For groups a,b,c,d and e,f,g,h,
					// rowOneTimes gets {a,e} and rowFourTimes gets {d,h}.
					final String[][] times = new String[4][2];
					parser.nextTag();
					times[0][0] = parser.nextText();
					parser.nextTag();
					times[1][0] = parser.nextText();
					parser.nextTag();
					times[2][0] = parser.nextText();
					parser.nextTag();
					times[3][0] = parser.nextText();
					// These three nextTag calls step out of the first group of four and onto the
					// first element of the second group.
					parser.nextTag();
					parser.nextTag();
					parser.nextTag();
					times[0][1] = parser.nextText();
					parser.nextTag();
					times[1][1] = parser.nextText();
					parser.nextTag();
					times[2][1] = parser.nextText();
					parser.nextTag();
					times[3][1] = parser.nextText();
					parser.nextTag();
					parser.nextTag();
					rowOneTimes.addElement(times[0]);
					rowTwoTimes.addElement(times[1]);
					rowThreeTimes.addElement(times[2]);
					rowFourTimes.addElement(times[3]);
				}
				parser.nextTag(); // Items tag
			}

			// Because day types without times were removed, index i of dayTypeInput matches index
			// i of each of the four row arrays.
			final String[] dayTypeInput = new String[dayTypes.size()];
			dayTypes.copyInto(dayTypeInput);
			final String[][] rowOneTimeInput = new String[rowOneTimes.size()][];
			rowOneTimes.copyInto(rowOneTimeInput);
			final String[][] rowTwoTimeInput = new String[rowTwoTimes.size()][];
			rowTwoTimes.copyInto(rowTwoTimeInput);
			final String[][] rowThreeTimeInput = new String[rowThreeTimes.size()][];
			rowThreeTimes.copyInto(rowThreeTimeInput);
			final String[][] rowFourTimeInput = new String[rowFourTimes.size()][];
			rowFourTimes.copyInto(rowFourTimeInput);
			final BusLine inputedLine = new BusLine(label, from, to, type, true, dayTypeInput, rowOneTimeInput,
					rowTwoTimeInput, rowThreeTimeInput, rowFourTimeInput);

			// Cancellation is checked only after the whole reply is parsed, so a cancelled request
			// still finishes reading before it is dropped.
			if (EmtWebServices.isCancelled())
				return;
			this.callback.onLineLoaded(inputedLine, null);
		} catch (final Exception e) {
			if (EmtWebServices.isCancelled())
				return;
			Debug.logMessage(1, "WebServicesEMT.getInfoLine(): error al acceder al web service.");
			Debug.logException(1, e);
			this.callback.onLineLoaded(null, e);
		} finally {
			// Close the stream and the connection on every path.
			EmtWebServices.close(in, conn);
		}
	}

}
