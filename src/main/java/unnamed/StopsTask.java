package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ServerConfig;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/*
 * Tarea generica de consulta de paradas: recibe la URL completa del web service.
 */
final class StopsTask
implements Runnable {

    /**
     * The URL arrives already complete and encoded; this task only opens it and parses the result.
     */
    private final String url;
    private final ServiceCallback listener;

    StopsTask(String url, ServiceCallback listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * The finally block calls EmtWebServices.cancel(), which closes the shared connection and
     * cache. It also leaves the cancelled flag set until the next request resets it.
     */
    @Override
    public final void run() {
        KXmlParser parser;
        Vector lines, stops;
        Route[] stopsList;
        double longitude, latitude, stopLongitude, stopLatitude;
        String name, id, lineId, zone, title, longLine, origin, destination, errorMessage;
        String day, init1, end1, init2, end2;
        String[] tipoDia;
        String[][] horaInicioA, horaInicioC, horaFinA, horaFinC;
        boolean direction;

        try {
            // Iniciar la conexion.
            EmtWebServices.setConnection((HttpConnection) Connector.open(ServerConfig.redirect(url)));
            // Obtener un parseador XML.
            parser = new KXmlParser();
            parser.setInput(EmtWebServices.getConnection().openInputStream(), "UTF-8");
            parser.nextTag(); // <xml>

            // La llamada ha devuelto un error del servicio web.
            if (parser.getName().toLowerCase().equals("respuesta")) {
                parser.nextTag(); // <breve>
                parser.nextTag(); // <xmlns:s>
                parser.nextTag(); // <descripcion>
                // On a service error, the description is read but unused. The text of the next
                // element becomes the exception message, and this is reported even if the request
                // was cancelled.
                title = parser.nextText();
                parser.nextTag(); // <xmlns:s>
                errorMessage = parser.nextText();
                this.listener.onStopsLocated(null, 0, 0, new Exception(errorMessage));
                // La llamada se ha completado correctamente.
            } else {
                // Leer las coordenadas de la consulta.
                parser.nextTag(); // <coord_x>
                // parseDouble throws on empty or malformed text, which reaches the catch block as
                // an ordinary failure.
                longitude = Double.parseDouble(parser.nextText());
                parser.nextTag(); // <coord_y>
                latitude = Double.parseDouble(parser.nextText());

                // Leer los nodos devueltos por el servicio web.
                parser.nextTag(); // <Stop>
                stops = new Vector();

                // Each loop assumes the parser sits on a start tag. The loop ends at the first
                // element not named Stop.
                while (parser.getName().equals("Stop")) {
                    // Leer los valores del nodo.
                    parser.nextTag(); // <Id>
                    id = parser.nextText();
                    parser.nextTag(); // <Name>
                    name = parser.nextText();
                    parser.nextTag(); // <Address>
                    title = parser.nextText();
                    parser.nextTag(); // <Zone>
                    zone = parser.nextText();
                    parser.nextTag(); // <posX>
                    stopLongitude = Double.parseDouble(parser.nextText());
                    parser.nextTag(); // <posY>
                    stopLatitude = Double.parseDouble(parser.nextText());
                    parser.nextTag(); // <Line>

                    // Leer las rutas incluidas en el nodo.
                    lines = new Vector();

                    while (parser.getName().equals("Line")) {
                        // Leer los valores de la ruta.
                        parser.nextTag(); // <IdLine>
                        lineId = parser.nextText();
                        parser.nextTag(); // <Name>
                        longLine = parser.nextText();
                        parser.nextTag(); // <Origin>
                        origin = parser.nextText();
                        parser.nextTag(); // <Destination>
                        destination = parser.nextText();
                        parser.nextTag(); // <Direction>
                        // Only the exact value "B" gives true. Any other value gives false.
                        direction = parser.nextText().equals("B");
                        parser.nextTag(); // <TimeSchedule>
                        day = parser.nextText();
                        parser.nextTag(); // <Start1>

                        // Si la ruta no incluye horarios (fin de etiqueta), agregarla sin ellos.
                        if (parser.getEventType() == XmlPullParser.END_TAG) {
                            // An end tag here means the line has no schedule. The nextTag() call
                            // moves past it, and the line is added with the shorter constructor.
                            parser.nextTag();
                            lines.addElement(new BusLine(lineId,
                                    longLine,
                                    origin,
                                    destination,
                                    direction));
                            continue;
                        }

                        // Leer el resto de horarios de la ruta.
                        init1 = parser.nextText();
                        parser.nextTag(); // <End1>
                        end1 = parser.nextText();
                        parser.nextTag(); // <Start2>
                        init2 = parser.nextText();
                        parser.nextTag(); // <End2>
                        end2 = parser.nextText();
                        // These two calls skip past the closing Line tag to the next sibling, so
                        // the while condition can test it.
                        parser.nextTag();
                        parser.nextTag();
                        // Dar formato a los horarios de la ruta.
                        tipoDia = new String[1];
                        tipoDia[0] = day;

                        // Each line's single schedule is wrapped in one-element arrays to fit the
                        // BusLine constructor.
                        horaInicioA = new String[1][1];
                        horaInicioA[0][0] = init1;
                        horaFinA = new String[1][1];
                        horaFinA[0][0] = end1;

                        horaInicioC = new String[1][1];
                        horaInicioC[0][0] = init2;
                        horaFinC = new String[1][1];
                        horaFinC[0][0] = end2;

                        // Agregar la ruta a la lista de rutas del nodo.
                        lines.addElement(new BusLine(lineId,
                                longLine,
                                origin,
                                destination,
                                direction,
                                tipoDia,
                                horaInicioA,
                                horaFinA,
                                horaInicioC,
                                horaFinC));
                    }

                    // Agregar el nodo actual a la lista de nodos.
                    parser.nextTag(); // </Stop>
                    // The stop is built from Address in the address position and Name in the last
                    // position.
                    stops.addElement(new Route(id,
                            title,
                            zone,
                            stopLongitude,
                            stopLatitude,
                            name,
                            lines));
                }

                // Pasar los nodos a forma de matriz.
                stopsList = new Route[stops.size()];
                stops.copyInto(stopsList);

                // Devolver la lista de paradas encontradas.
                if (!EmtWebServices.isCancelled()) {
                    // The stop list is dropped without any callback if cancel() ran while parsing.
                    listener.onStopsLocated(stopsList, longitude, latitude, null);
                }
            }
        } catch (Exception e) {
            // Ignorar los errores si la operacion ha sido cancelada.
            if (EmtWebServices.isCancelled()) {
                return;
            }

            Debug.logMessage(1, "WebServicesEMT.getStopsGenerico(): error al acceder al web service.\nURL: " + this.url);
            Debug.logException(1, e);
            // Devolver un error como resultado de la operacion.
            listener.onStopsLocated(null, 0, 0, e);
        } finally {
            // Cerrar la conexion.
            EmtWebServices.cancel();
        }
    }
}
