/*
 * Downloads the list of bus lines for the current date, parses the reply by position and groups
 * the BusLine entries into four arrays by line number before calling onLineListLoaded. An error
 * code of "0" leads to parsing the reg elements. Any other code reads the error message and
 * reports it as an Exception. Connection sharing through EmtWebServices, the cancellation checks
 * and the closing in finally follow the same pattern as the other service tasks.
 */
package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ServerConfig;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;

final class LineListTask implements Runnable {

	private final ServiceCallback callback;

	LineListTask(final ServiceCallback callback) {
		this.callback = callback;
	}

	public final void run() {
		HttpConnection conn = null;
		InputStream in = null;
		try {
			// The date is written day-month-year with no zero padding. Calendar.MONTH is
			// zero-based, so a MONTH value of 2 is sent as 3.
			final Calendar c = Calendar.getInstance();
			final StringBuffer url = new StringBuffer("https://servicios.emtmadrid.es:8443/bus/servicebus.asmx/");
			url.append("GetListLines?idClient=");
			url.append("YOUR_CLIENT_ID");
			url.append("&passKey=");
			url.append("YOUR_PASS_KEY");
			url.append("&SelectDate=");
			url.append(c.get(Calendar.DAY_OF_MONTH));
			url.append('-');
			url.append(c.get(Calendar.MONTH) + 1);
			url.append('-');
			url.append(c.get(Calendar.YEAR));
			url.append("&Lines=");
			url.append("&statistics=");
			url.append(EmtWebServices.getStatistics());
			url.append("&cultureInfo=");
			url.append(EmtWebServices.getCultureInfo());
			Debug.logMessage(5, "WebServicesEMT.getListLines() URL: " + url.toString());
			EmtWebServices.setConnection(conn = (HttpConnection) Connector.open(ServerConfig.redirect(url.toString())));

			final KXmlParser parser = new KXmlParser();
			parser.setInput(in = EmtWebServices.getConnection().openInputStream(), "UTF-8");

			// open tag + GetListLinesResult tag
			parser.nextTag();
			parser.nextTag();

			// GetListLinesResult tag
			final String errorCode = parser.nextText();

			// no errors, continue parsing
			if (errorCode.equals("0")) {
				parser.nextTag(); // errorMsg tag
				parser.nextText();
				parser.nextTag(); // Lines tag
				final Vector[] buckets = new Vector[] { new Vector(), new Vector(), new Vector(), new Vector() };
				while (parser.getName().toLowerCase().equals("reg")) {
					parser.nextTag(); // line tag
					// A non-numeric line value makes parseInt throw, and the catch below then
					// fails the whole list, not just this entry.
					final int lineNumber = Integer.parseInt(parser.nextText());
					parser.nextTag(); // uid tag
					parser.nextText();
					parser.nextTag(); // type tag
					parser.nextText();
					parser.nextTag(); // label tag
					final String label = parser.nextText();
					parser.nextTag(); // from tag
					final String from = parser.nextText();
					parser.nextTag(); // to tag
					final String to = parser.nextText();
					parser.nextTag(); // day_type tag
					final String day_type = parser.nextText();
					// Two steps leave the finished reg and land on the next start tag, which is
					// either another reg or the tag that ends the loop.
					parser.nextTag(); // reg tag (end)
					parser.nextTag();
					final BusLine line = new BusLine(label, from, to, day_type, true);
					if (lineNumber >= 100 && lineNumber < 200) {
						buckets[0].addElement(line);
					} else if (lineNumber >= 200 && lineNumber < 300) {
						buckets[1].addElement(line);
					} else if (lineNumber >= 300 && lineNumber < 400) {
						buckets[2].addElement(line);
					} else {
						buckets[3].addElement(line);
					}
				}
				// Each bucket is copied into an array of exactly its size, so an empty bucket
				// gives a zero-length array, not null.
				final BusLine[][] lines = new BusLine[4][];
				for (int i = 0; i < 4; ++i) {
					lines[i] = new BusLine[buckets[i].size()];
					buckets[i].copyInto(lines[i]);
				}
				if (EmtWebServices.isCancelled())
					return;
				this.callback.onLineListLoaded(lines, null);
			}
			// service returned an error
			else {
				// In the error branch the message element follows the code, and the exception text
				// joins them as "code: message".
				parser.nextTag(); // errorMsg tag
				final String errorMessage = parser.nextText();
				Debug.logMessage(1, "WebServicesEMT.getListLines(): error al acceder al web service: "
						+ errorCode + ": " + errorMessage);
				this.callback.onLineListLoaded(null, new Exception(errorCode + ": " + errorMessage));
			}
		} catch (final Exception e) {
			if (EmtWebServices.isCancelled())
				return;
			Debug.logMessage(1, "WebServicesEMT.getListLines(): error al acceder al web service.");
			Debug.logException(1, e);
			this.callback.onLineListLoaded(null, e);
		} finally {
			// Close the stream and the connection on every path.
			EmtWebServices.close(in, conn);
		}
	}

}
