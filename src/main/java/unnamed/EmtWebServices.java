package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ServerConfig;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;

/**
 * Every request resets the shared cancelled flag to false and runs on its own thread. Only one
 * connection is tracked in activeConnection, so a newer request replaces it and cancel() closes
 * only the latest one.
 */
public final class EmtWebServices {

    private static String               statistics;
    private static String               cultureInfo;
    private static String               radius;
    private static HttpConnection       activeConnection;
    private static boolean              cancelled;
    private static HttpStore            cache;

    /**
     * Coordinates are appended with Double.toString, which always uses a dot. radius and
     * cultureInfo are not URL-encoded here, and until their setters run they appear as the text
     * "null" in the URL.
     */
    public static void getStopsFromXY(ServiceCallback caller,
            double longitude,
            double latitude) {
        // Iniciar la ejecucion de la consulta.
        startStopsRequest(caller, "https://api.transit.example:8443/geo/servicegeo.asmx/getStopsFromXY?idClient=" +
                "YOUR_CLIENT_ID&passKey=YOUR_PASS_KEY&coordinateX=" + longitude +
                "&coordinateY=" + latitude + "&Radius=" + radius + "&statistics=" + statistics + "&cultureInfo=" + cultureInfo);
    }

    public static void getStopsFromStop(ServiceCallback caller,
            String idStop) {
        // Iniciar la ejecucion de la consulta con el radio configurado.
        getStopsFromStopWithRadius(caller, idStop, radius);
    }

    public static void getStopsFromStopWithRadius(ServiceCallback caller,
            String idStop,
            String radius) {
        // Iniciar la ejecucion de la consulta con el radio recibido por parametro.
        startStopsRequest(caller, "https://api.transit.example:8443/geo/servicegeo.asmx/getStopsFromStop?idClient=" +
                "YOUR_CLIENT_ID&passKey=YOUR_PASS_KEY&idStop=" +
                TextUtils.urlEncode(idStop) + "&Radius=" + radius + "&statistics=" + statistics + "&cultureInfo=" +
                cultureInfo);
    }

    /**
     * Resets cancelled before the thread starts, so a cancel() from an earlier request does not
     * suppress this one's result.
     */
    private static void startStopsRequest(ServiceCallback caller,
            String serviceRequest) {
        // Crear la tarea y colocarla en una nueva hebra.
        cancelled = false;
        Debug.logMessage(5, "WebServicesEMT.getStopsGenerico() URL: " + serviceRequest);
        StopsTask task = new StopsTask(serviceRequest, caller);
        new Thread(task).start();
    }

    public static void searchStreet(ServiceCallback caller,
            String street,
            String streetNumber) {
        // Crear la tarea y colocarla en una nueva hebra.
        cancelled = false;
        // The identifiers are encoded here, before they reach the task.
        street = TextUtils.urlEncode(street);
        streetNumber = TextUtils.urlEncode(streetNumber);
        StreetTask task = new StreetTask(street, streetNumber, caller);
        new Thread(task).start();
    }

    public static void getStopArrivals(ServiceCallback caller,
            String idStop) {
        // Crear la tarea y colocarla en una nueva hebra.
        cancelled = false;
        idStop = TextUtils.urlEncode(idStop);
        StopArrivalsTask task = new StopArrivalsTask(idStop, caller);
        new Thread(task).start();
    }

    public static void requestRouteDirections(RouteFinderScreen caller,
            String fromName,
            double fromX,
            double fromY,
            String toName,
            double toX,
            double toY,
            String criteria,
            String day,
            String month,
            String year,
            String hour,
            String minute) {
        // Crear la tarea y colocarla en una nueva hebra.
        cancelled = false;

        // Each coordinate goes through Double.toString and then formatCoordinate. For example,
        // -3.7038 becomes "-3", an encoded comma, then "7038".
        fromName = TextUtils.urlEncode(fromName);
        String x = formatCoordinate(Double.toString(fromX));
        String y = formatCoordinate(Double.toString(fromY));

        toName = TextUtils.urlEncode(toName);
        String endX = formatCoordinate(Double.toString(toX));
        String endY = formatCoordinate(Double.toString(toY));

        RouteSearchTask task = new RouteSearchTask(x, y,
                endX, endY,
                criteria,
                fromName, toName,
                day, month, year,
                minute, hour,
                caller);
        new Thread(task).start();
    }

    public static void fetchLinesList(ServiceCallback caller) {
        // Crear la tarea y colocarla en una nueva hebra.
        cancelled = false;
        LineListTask task = new LineListTask(caller);
        new Thread(task).start();
    }

    public static void fetchLineInfo(ServiceCallback caller,
            String lineId) {
        // Crear la tarea y colocarla en una nueva hebra.
        cancelled = false;
        LineInfoTask task = new LineInfoTask(lineId, caller);
        new Thread(task).start();
    }

    public static void fetchStopsByLine(ServiceCallback caller,
            String line,
            boolean direction) {
        // Crear la tarea y colocarla en una nueva hebra.
        cancelled = false;
        StopsLineTask task = new StopsLineTask(direction, line, caller);
        new Thread(task).start();
    }

    /**
     * lines, types and times are read by the same index, so times must be at least as long as
     * lines. A null times[i] means any time of day. Otherwise times[i][0] and times[i][1] are the
     * start and end.
     */
    public static void newSubscription(RegistrationScreen caller,
            String nic,
            String pin,
            boolean isSMS,
            String contact,
            String[] lines,
            String[] types,
            String[][] times,
            boolean support1,
            boolean support2) {
        // Crear la tarea y colocarla en una nueva hebra.
        cancelled = false;

        // Preparar los parametros de la consulta.
        String channel = (isSMS) ? "SMS" : "EMAIL";
        // Only one of email and phone carries the contact, chosen by isSMS. The other is sent as
        // an empty string.
        String email = (isSMS) ? "" : contact;
        String phone = (isSMS) ? contact : "";
        String hayAPTT = (support1) ? "true" : "false";
        String hayTelefono = (support2) ? "true" : "false";

        // Crear la lista de rutas en formato XML.
        String listaRutas = "<ArrayOfLineInfo>";

        for (int i = 0; i < lines.length; i++) {
            // Crear la entrada actual en la lista de rutas.
            listaRutas += "<LineInfo>" +
                    "<TipoDia>" + types[i] + "</TipoDia>" +
                    "<Linea>" + lines[i] + "</Linea>";

            // Crear la descripcion del intervalo horario de la ruta.
            if (times[i] == null) {
                listaRutas += "<HoraDesde></HoraDesde><HoraHasta></HoraHasta>" +
                        "<CualquierMomento>true</CualquierMomento>";
            } else {
                // Seconds are appended to each time, so "08:30" is sent as "08:30:00".
                listaRutas += "<HoraDesde>" + times[i][0] + ":00</HoraDesde>" +
                        "<HoraHasta>" + times[i][1] + ":00</HoraHasta>" +
                        "<CualquierMomento>false</CualquierMomento>";
            }

            // Indicar que la ruta esta activa.
            listaRutas += "<Activa>true</Activa>";

            // Cerrar la entrada actual en la lista de rutas.
            listaRutas += "</LineInfo>";
        }

        listaRutas += "</ArrayOfLineInfo>";

        // Crear la nueva tarea y colocarla en una nueva hebra.
        NewSubscriptionTask task = new NewSubscriptionTask(nic, pin,
                channel, email,
                phone, hayAPTT,
                hayTelefono, listaRutas,
                caller);
        new Thread(task).start();
    }

    public static void dropSubscription(RegistrationScreen caller,
            String nic,
            String pin) {
        // Crear la tarea y colocarla en una nueva hebra.
        cancelled = false;
        DropSubscriptionTask task = new DropSubscriptionTask(nic, pin, caller);
        new Thread(task).start();
    }

    public static void sendSuggestion(RegisterForm caller,
            boolean sms,
            String mail,
            String phone,
            String name,
            String surname,
            String subject,
            String text) {
        // Crear la tarea y colocarla en una nueva hebra.
        cancelled = false;
        // The channel value for SMS is "TELEFONO", unlike the "SMS" used in newSubscription.
        String channel = (sms) ? "TELEFONO" : "EMAIL";

        SuggestionsTask task = new SuggestionsTask(mail, phone, name,
                surname,
                channel,
                subject, text,
                caller);
        new Thread(task).start();
    }

    public static void requestStopMap(StopMapScreen caller) {
        // Crear la tarea y colocarla en una nueva hebra.
        cancelled = false;
        NodesLinesTask task = new NodesLinesTask(caller);
        new Thread(task).start();
    }

    public static void fetchNewsFeed(CatalogScreen caller) {
        // Crear la tarea y colocarla en una nueva hebra.
        cancelled = false;
        NoticiasTask task = new NoticiasTask(caller);
        new Thread(task).start();
    }

    public static void fetchNewsImage(CatalogScreen caller,
            String url) {
        // Crear la tarea y colocarla en una nueva hebra.
        cancelled = false;

        // Si no se ha incluido la ruta completa, añadir el prefijo.
        if (url != null && !url.startsWith("http://")) {
            url = "http://api.transit.example:8080/rss/" + url;
        }

        ImageTask task = new ImageTask(url, caller);
        new Thread(task).start();
    }

    /*
     * Solicitar al servidor de Google Maps la ruta peatonal entre dos puntos.
     */
    private static String getWalkingPolyline(double startX,
            double startY,
            double endX,
            double endY) {
        HttpConnection conn = null;
        KXmlParser parser;
        String url;
        String status;
        String polyline = null;

        try {
            // The origin is sent as startY, then an encoded comma, then startX. The destination
            // uses the same order.
            url = "http://maps.google.es/maps/api/directions/xml?mode=walking&sensor=true&" +
                    "origin=" + startY + TextUtils.urlEncode(",") + startX +
                    "&destination=" + endY + TextUtils.urlEncode(",") + endX;
            Debug.logMessage(5, "WebServicesEMT.getPolylineGMapsSeccionPie() URL: " + url);
            conn = (HttpConnection) Connector.open(ServerConfig.redirect(url));

            // Obtener un parseador XML.
            parser = new KXmlParser();
            parser.setInput(conn.openInputStream(), "UTF-8");
            parser.nextTag(); // <DirectionsResponse>

            // Leer el estado de la respuesta.
            parser.nextTag(); // <status>
            status = parser.nextText();
            // The status check ignores case. Any status other than "ok" returns null before the
            // route is read.
            if (!status.toLowerCase().equals("ok")) {
                Debug.logMessage(1, "WebServicesEMT.getPolylineGMapsSeccionPie(): no se han devuelto resultados.");
                return null;
            }

            // Tratar el recorrido solicitado.
            parser.nextTag(); // <route>
            // Parsing depends on the exact element order of the response. Any extra or missing
            // element moves the cursor, which makes the read fail or return the wrong text.
            parser.nextTag(); // <copyrights>
            parser.nextText();
            parser.nextTag(); // <overview_polyline>
            parser.skipSubTree();
            parser.nextTag(); // <summary>
            parser.nextText();
            parser.nextTag(); // <leg>

            // Leer la descripcion del recorrido.
            parser.nextTag(); // <polyline>
            polyline = parser.nextText();
        } catch (Exception e) {
            Debug.logMessage(1, "WebServicesEMT.getPolylineGMapsSeccionPie(): error al acceder al web service.");
            Debug.logException(1, e);
            // Any failure, including a parse failure partway through, yields null. Callers must
            // treat null as "no walking route".
            polyline = null;
        } finally {
            // Si se ha abierto, cerrar la conexion.
            if (conn != null) {
                try {
                    // This connection is local and is never stored in activeConnection, so
                    // cancel() cannot interrupt it.
                    conn.close();
                } catch (IOException e) {
                    // Ignorar.
                }
            }
        }

        return polyline;
    }

    /**
     * Closing the connection makes a blocked read in the running task throw. The task then sees
     * cancelled set and stays silent. activeConnection is not cleared, and cache is set to null
     * only when its close succeeds.
     */
    public static void cancel() {
        // Marcar la accion como cancelada.
        cancelled = true;

        // Forzar, si es necesario, el cierre de la conexion.
        if (activeConnection != null) {
            try {
                activeConnection.close();
            } catch (IOException e) {
                Debug.logMessage(1, "WebServicesEMT.cancelar(): error al cerrar la conexion.");
                Debug.logException(1, e);
            }
        }

        // Forzar, si es necesario, el cierre del almacen HTTP.
        if (cache != null) {
            try {
                cache.close();
                cache = null;
            } catch (Exception e) {
                Debug.logMessage(1, "WebServicesEMT.cancelar(): error al cerrar el almacen HTTP.");
                Debug.logException(1, e);
            }
        }
    }

    /**
     * Closes a task's own stream and connection, either of which may be null. Unlike cancel(), it
     * leaves the cancelled flag and any newer connection alone.
     */
    static void close(InputStream in, HttpConnection conn) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            // Ignorar.
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (IOException e) {
            // Ignorar.
        }
    }

    // Permitir la asignacion externa de las preferencias de la aplicacion.
    public static void setCultureInfo(String cultureInfo) {
        EmtWebServices.cultureInfo = cultureInfo;
    }

    /**
     * Only statistics is URL-encoded when stored. cultureInfo and radius are stored as given.
     */
    public static void setStatistics(String statistics) {
        EmtWebServices.statistics = TextUtils.urlEncode(statistics);
    }

    public static void setRadius(int radius) {
        EmtWebServices.radius = Integer.toString(radius);
    }

    /*
     * Sustituir la primera coma de la cadena por un punto decimal.
     */
    static String toDotDecimal(String number) {
        // Only the first comma is replaced, so "3,5" becomes "3.5". Input without a comma is
        // returned unchanged.
        int comma;

        if ((comma = number.indexOf(',')) >= 0) {
            number = number.substring(0, comma) + "." + number.substring(comma + 1);
        }

        return number;
    }

    /**
     * This is the reverse direction: the first dot becomes an encoded comma. A string without a
     * dot is returned unchanged.
     */
    private static String formatCoordinate(String coordinate) {
        int dot;

        if ((dot = coordinate.indexOf('.')) < 0) {
            return coordinate;
        } else {
            return coordinate.substring(0, dot) + TextUtils.urlEncode(",") + coordinate.substring(dot + 1);
        }
    }

    /**
     * The arguments are passed straight through in the same order as startX, startY, endX, endY.
     */
    static String getPolyline(double startX,
            double startY,
            double endX,
            double endY) {
        return getWalkingPolyline(startX, startY, endX, endY);
    }

    static boolean isCancelled() {
        return cancelled;
    }

    static String getRadius() {
        return radius;
    }

    static String getCultureInfo() {
        return cultureInfo;
    }

    static String getStatistics() {
        return statistics;
    }

    static void setConnection(HttpConnection conn) {
        activeConnection = conn;
    }

    static HttpConnection getConnection() {
        return activeConnection;
    }

    /*
     * Convertir las coordenadas UTM (huso 30, elipsoide internacional) a grados decimales y
     * aplicar despues un cambio de datum de Molodensky. Devuelve {longitud, latitud}.
     */
    static double[] convertUtmToLatLon(double utmEast,
            double utmNorth) {
        // hemisphere is fixed to 'N' and the zone to 30, so falseNorthing is always 0.0. The
        // result is {longitude, latitude} in degrees.
        double northing, easting;
        char hemisphere;
        int zoneNumber;

        northing = utmNorth;
        hemisphere = 'N';

        easting = utmEast;
        zoneNumber = 30;

        // Datos del elipsoide internacional.
        double semiMajorAxis = 6.378388E06;
        double semiMinorAxis = 6.3569119461279465E06;
        double eccSquared = (semiMajorAxis * semiMajorAxis - semiMinorAxis * semiMinorAxis) / (semiMajorAxis * semiMajorAxis);
        double ePrimeSq = (semiMajorAxis * semiMajorAxis - semiMinorAxis * semiMinorAxis) / (semiMinorAxis * semiMinorAxis);

        // Las bandas de latitud de la C a la M pertenecen al hemisferio sur.
        double falseNorthing;
        if (hemisphere <= 'M' && hemisphere >= 'C' || hemisphere <= 'm' && hemisphere >= 'c') {
            falseNorthing = 1E07;
        } else {
            falseNorthing = 0.0;
        }

        double centralScaleFactor = 0.9996;
        double arcLength = (northing - falseNorthing) / centralScaleFactor;
        // The first latitude guess divides the arc length by the meridional radius at the equator.
        // The five iterations below then correct it with the meridian-arc series.
        double phi1Rad = arcLength / meridionalRadius(semiMajorAxis, eccSquared, 0.0);

        // Refinar iterativamente la latitud a partir de la longitud del arco de meridiano.
        for (int j = 0; j < 5; j++) {
            phi1Rad += (arcLength - (6.367654500057584E06 * phi1Rad - 16107.034678499323 * Math.sin(phi1Rad * 2.0)
                    + 16.976210953693343 * Math.sin(phi1Rad * 4.0) - 0.02226596513913946 * Math.sin(phi1Rad * 6.0)
                    + 3.1681064577355396e-05 * Math.sin(phi1Rad * 8.0))) / meridionalRadius(semiMajorAxis, eccSquared, phi1Rad);
        }

        // Calcular las diferentes curvaturas en PHI1.
        double rho1 = meridionalRadius(semiMajorAxis, eccSquared, phi1Rad);
        double sinPhi1 = Math.sin(phi1Rad);
        double nu1 = semiMajorAxis / Math.sqrt(1.0 - eccSquared * (sinPhi1 * sinPhi1));
        double cosPhi1 = Math.cos(phi1Rad);
        double tanPhi1 = Math.sin(phi1Rad) / cosPhi1;
        double c1 = ePrimeSq * (cosPhi1 * cosPhi1);

        // This removes the 500000 m false easting. For zone 30 the central meridian is 30*6-183 =
        // -3 degrees. 57.29577951308232 is 180/pi, and 0.017453292519943295 is pi/180.
        easting -= 500000.0;

        // Longitud de referencia del huso, en radianes.
        double longOrigin = (zoneNumber * 6 - 183.0) * 0.017453292519943295;

        // Calcular la longitud y la latitud en grados.
        double longitude = (longOrigin + (easting * (1.0 / (nu1 * cosPhi1 * 0.9996)) - easting * easting * easting
                * ((1.0 + 2.0 * (tanPhi1 * tanPhi1) + c1) / (6.0 * (nu1 * nu1 * nu1) * cosPhi1 * 0.9988004799360002))))
                * 57.29577951308232;
        // 0.9992001600000001, 0.9988004799360002 and 0.9984009597440259 are 0.9996 squared, cubed
        // and to the fourth power, the scale factor applied to easting at each order.
        double latitude = (phi1Rad - easting * easting * (tanPhi1 / (rho1 * 2.0 * nu1 * 0.9992001600000001))
                + easting * easting * easting * easting * (tanPhi1
                * (5.0 + 3.0 * (tanPhi1 * tanPhi1) + c1 - 4.0 * (c1 * c1) - 9.0 * (tanPhi1 * tanPhi1) * c1)
                / (rho1 * 24.0 * (nu1 * nu1 * nu1) * 0.9984009597440259))) * 57.29577951308232;

        // Cambio de datum por el metodo de Molodensky.
        double lat = 0.017453292519943295 * latitude;
        double lon = 0.017453292519943295 * longitude;
        double h = 0.0;

        double DX = -84.0;
        double DY = -107.0;
        double DZ = -120.0;
        double DA = -251.0;
        double DF = -1.4192702255886366e-05;
        double e2 = 0.006722670022333322;

        double reducedLon;
        // Longitudes above pi are wrapped into (-pi, pi] before the trigonometry. Height h is
        // taken as 0.
        if (lon > Math.PI) {
            reducedLon = lon - 6.283185307179586;
        } else {
            reducedLon = lon;
        }

        double sinLat = Math.sin(lat);
        double cosLat = Math.cos(lat);
        double sinLon = Math.sin(reducedLon);
        double cosLon = Math.cos(reducedLon);
        double sinLat2 = sinLat * sinLat;
        double w2 = 1.0 - sinLat2 * e2;
        double w = Math.sqrt(w2);
        double rho = 6.33550820220159E06 / (w * w2);
        double nu = 6.378388E06 / w;

        double[] shifted = new double[]{
                lon + (-sinLon * DX + cosLon * DY) / ((nu + h) * cosLat),
                lat + (cosLat * DZ - sinLat * cosLon * DX - sinLat * sinLon * DY
                        + sinLat * e2 * cosLat / w * DA
                        + sinLat * cosLat * (nu * 2.0 + rho * 0.006768170197224251 * sinLat2) * 0.9966329966329966 * DF)
                        / (rho + h),
                cosLat * cosLon * DX + cosLat * sinLon * DY + sinLat * DZ
                        + (-(w * DA) + semiMinorAxis / w * sinLat2 * DF) + h};

        // This brings the shifted longitude back into range. Only longitude and latitude are
        // returned; the third element, the height change, is dropped.
        if (shifted[0] > 6.283185307179586) {
            shifted[0] -= 6.283185307179586;
        }

        if (shifted[0] < -Math.PI) {
            shifted[0] += 6.283185307179586;
        }

        return new double[]{shifted[0] * 57.29577951308232, shifted[1] * 57.29577951308232};
    }

    /*
     * Funcion auxiliar para el metodo convertUtmToLatLon(): radio de curvatura del meridiano en
     * la latitud indicada.
     */
    private static double meridionalRadius(double semiMajorAxis,
            double eccSquared,
            double phi) {
        // This is a(1-e^2)/(1-e^2 sin^2 phi)^(3/2). At phi = 0 it reduces to a(1-e^2).
        double sinPhi = Math.sin(phi);
        double w = Math.sqrt(1.0 - eccSquared * (sinPhi * sinPhi));
        return semiMajorAxis * (1.0 - eccSquared) / (w * w * w);
    }

    // Permitir almacenar internamente el almacen de datos de las solicitudes HTTP.
    static void setCache(HttpStore cache) {
        EmtWebServices.cache = cache;
    }

    static HttpStore getCache() {
        return cache;
    }
}
