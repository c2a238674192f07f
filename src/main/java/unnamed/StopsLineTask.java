/*
 * Fetches the stops of one bus line in one direction and hands them to a ServiceCallback. run
 * builds the getStopsLine query, opens it through ServerConfig.redirect and registers the
 * connection with EmtWebServices. It then reads the XML reply with a pull parser in a fixed tag
 * order: first the stop elements into Route objects, then the line elements into BusLine objects
 * with per-day-type timetables. Each Route then resolves its line ids against those BusLine
 * objects before onStopsLoaded is called, unless EmtWebServices reports cancellation. Errors go to
 * the same callback with a null array, and the finally block closes the stream and connection.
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
 * Carga el trazado completo de una línea.
 */
final class StopsLineTask implements Runnable {
    /**
     * True sends direction "B" in the query, false sends "A".
     */
    private final boolean inbound;
    private final String lineId;
    private final ServiceCallback callback;

    StopsLineTask(boolean inbound, String lineId, ServiceCallback callback) {
        this.inbound = inbound;
        this.lineId = lineId;
        this.callback = callback;
    }

    /**
     * Runs on its own thread. If EmtWebServices.isCancelled(), both the result and any error are
     * dropped.
     */
    public final void run() {
        HttpConnection conn = null;
        InputStream in = null;
        try {
            final String url = new StringBuffer()
                    .append("https://services.example:8443").append("/geo/servicegeo.asmx/getStopsLine")
                    .append("?idClient=").append("YOUR_CLIENT_ID")
                    .append("&passKey=").append("YOUR_PASS_KEY")
                    .append("&direction=").append(inbound ? "B" : "A")
                    .append("&line=").append(lineId)
                    .append("&statistics=").append(EmtWebServices.getStatistics())
                    .append("&cultureInfo=").append(EmtWebServices.getCultureInfo())
                    .toString();
            // The connection is stored in EmtWebServices, and the input stream below is taken from
            // EmtWebServices.getConnection() rather than from conn.
            EmtWebServices.setConnection(conn = (HttpConnection) Connector.open(ServerConfig.redirect(url)));
            // Se registra la URL sin los parámetros para no dejar credenciales en el log
            Debug.logMessage(5, "WebServicesEMT.getStopsLine() URL: " + url.substring(0, url.indexOf('?')));
            final KXmlParser xmlParser = new KXmlParser();
            xmlParser.setInput(in = EmtWebServices.getConnection().openInputStream(), "UTF-8");
            // Two nextTag calls step into the reply, then four header elements are read and their
            // text discarded, leaving the parser on the first stop or line element.
            xmlParser.nextTag();
            xmlParser.nextTag();
            xmlParser.nextText();
            xmlParser.nextTag();
            xmlParser.nextText();
            xmlParser.nextTag();
            xmlParser.nextText();
            xmlParser.nextTag();
            xmlParser.nextText();
            xmlParser.nextTag();
            Vector stops = new Vector();
            // The stop name is compared in lower case, so any capitalisation matches. Each stop's
            // children must come in this order: id, address, code, label, x, y, then zero or more
            // idline elements.
            while (xmlParser.getName().toLowerCase().equals("stop")) {
                xmlParser.nextTag();
                String id = xmlParser.nextText();
                xmlParser.nextTag();
                final String rawAddress = xmlParser.nextText();
                // An address that TextUtils.isBlank accepts is stored as null.
                String address = TextUtils.isBlank(rawAddress)? null: rawAddress;
                xmlParser.nextTag();
                String code = xmlParser.nextText();
                xmlParser.nextTag();
                String label = xmlParser.nextText();
                xmlParser.nextTag();
                // A coordinate that is not a number makes parseDouble throw, which ends the whole
                // parse in the catch block.
                double x = Double.parseDouble(xmlParser.nextText());
                xmlParser.nextTag();
                double y = Double.parseDouble(xmlParser.nextText());
                xmlParser.nextTag();
                Vector lines = new Vector();
                // nextText leaves the parser on the idline end tag, and nextTag moves it to the
                // next idline or to the stop's end tag, which ends the loop.
                while (xmlParser.getName().toLowerCase().equals("idline")) {
                    lines.addElement(xmlParser.nextText());
                    xmlParser.nextTag();
                }
                // Moves from the stop's end tag to the next stop or line element.
                xmlParser.nextTag();
                String[] temp = new String[lines.size()];
                lines.copyInto(temp);
                stops.addElement(new Route(id, code, label, x, y, address, temp));
            }
            Vector routes = new Vector();
            // Each line gives id, origin label, destination label and direction, then a list of
            // daytype elements.
            while (xmlParser.getName().toLowerCase().equals("line")) {
                xmlParser.nextTag();
                String id = xmlParser.nextText();
                xmlParser.nextTag();
                String originLabel = xmlParser.nextText();
                xmlParser.nextTag();
                String destLabel = xmlParser.nextText();
                xmlParser.nextTag();
                String direction = xmlParser.nextText();
                xmlParser.nextTag();
                final Vector activeDays = new Vector();
                final Vector monFri = new Vector(), 
	sat = new Vector(),
	sun = new Vector(),
	other = new Vector();
                while (xmlParser.getName().toLowerCase().equals("daytype")) {
                    xmlParser.nextTag();
                    activeDays.addElement(xmlParser.nextText());
                    xmlParser.nextTag();
                    // Etiqueta de apertura: el tipo de día trae horarios
                    if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
                        xmlParser.nextTag();

												final String[][] temp = new String[4][2];
                        temp[0][0] = xmlParser.nextText();
                        xmlParser.nextTag();
                        temp[1][0] = xmlParser.nextText();
                        xmlParser.nextTag();
                        temp[2][0] = xmlParser.nextText();
                        xmlParser.nextTag();
                        temp[3][0] = xmlParser.nextText();
                        xmlParser.nextTag();
                        xmlParser.nextTag();
                        xmlParser.nextTag();
                        temp[0][1] = xmlParser.nextText();
                        xmlParser.nextTag();
                        temp[1][1] = xmlParser.nextText();
                        xmlParser.nextTag();
                        temp[2][1] = xmlParser.nextText();
                        xmlParser.nextTag();
                        temp[3][1] = xmlParser.nextText();
                        xmlParser.nextTag();

                        // Each of the four vectors gets one two-element row per day type that has
                        // a timetable.
                        monFri.addElement(temp[0]);
                        sat.addElement(temp[1]);
                        sun.addElement(temp[2]);
                        other.addElement(temp[3]);

                        xmlParser.nextTag();
                    } else {
                        // A day type without a timetable is removed again, so activeDays stays the
                        // same length as the four timetable vectors.
                        activeDays.removeElementAt(activeDays.size() - 1);
                    }
                    xmlParser.nextTag();
                }
                xmlParser.nextTag();
                final String[] activeDaysArray = new String[activeDays.size()];
                activeDays.copyInto(activeDaysArray);

                final String[][] monFriTemp = new String[monFri.size()][];
                monFri.copyInto(monFriTemp);
                final String[][] satTemp = new String[sat.size()][];
                sat.copyInto(satTemp);
                final String[][] sunTemp = new String[sun.size()][];
                sun.copyInto(sunTemp);
                final String[][] otherTemp = new String[other.size()][];
                other.copyInto(otherTemp);
                routes.addElement(new BusLine(id, originLabel, destLabel, direction, true,
                        activeDaysArray, monFriTemp, satTemp, sunTemp, otherTemp));
            }
            final Route[] array = new Route[stops.size()];
            stops.copyInto(array);
            for (int i = 0; i < array.length; i++) {
                // Every stop is given the full list of lines parsed from this reply.
                array[i].resolveLines(routes);
            }
            // When cancelled, the parsed stops are dropped and the callback is not called.
            if (!EmtWebServices.isCancelled()) {
                callback.onStopsLoaded(array, null);
            }
        } catch (Exception e) {
            // When cancelled, the error is neither logged nor reported, though the finally block
            // still closes the stream.
            if (EmtWebServices.isCancelled()) {
                return;
            }
            // Registrar la excepción y enviar al callback el error
            Debug.logMessage(1, "WebServicesEMT.getStopsLine(): error al acceder al web service.");
            Debug.logException(1, e);
            // On failure the callback gets a null array together with the exception.
            callback.onStopsLoaded(null, e);
        } finally {
            // Cerrar el stream y la conexion en todos los casos.
            EmtWebServices.close(in, conn);
        }
    }
}
