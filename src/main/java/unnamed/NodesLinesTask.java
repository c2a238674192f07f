package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ServerConfig;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;

/**
 * Tarea que manda la petición GetNodesLines al servidor y parsea el XML de respuesta.
 */
/* package */ final class NodesLinesTask implements Runnable {

	private final StopMapScreen listener;

	/* package */ NodesLinesTask(final StopMapScreen listener){

		this.listener = listener;

	}

	/** Establece la conexión con el servidor y parsea el XML de respuesta. */
	public final void run() {

  	Vector[][] codesNode = null;
  	Vector[][] namesNode = null;
  	Vector[][] latitudes = null;
  	Vector[][] longitudes = null;
  	HttpConnection conn = null;
  	InputStream inputStream = null;

  	try {

  		final String url = "https://services.transit.example:8443/bus/servicebus.asmx/GetNodesLines?idClient=YOUR_CLIENT_ID"
  			                                        + "&passKey=YOUR_PASS_KEY"
																									+ "&Nodes="
                                                  + "&statistics=" + EmtWebServices.getStatistics()
                                                  + "&cultureInfo=" + EmtWebServices.getCultureInfo();

    	conn = (HttpConnection) Connector.open(ServerConfig.redirect(url));
    	EmtWebServices.setConnection(conn);

    	// La clave de acceso no se escribe en el log.
    	Debug.logMessage(5, "WebServicesEMT.getNodesLines() URL: " + url.substring(0, url.indexOf("&passKey=")) + "&passKey=***"
    	                                                   + url.substring(url.indexOf("&Nodes=")));

    	inputStream = EmtWebServices.getConnection().openInputStream();

    	final KXmlParser xmlParser = new KXmlParser();
    	xmlParser.setInput(inputStream, "UTF-8");

    	// Comprueba el código de error.
    	xmlParser.nextTag();
    	// The second step lands on the first element of the response, whose text is the result
    	// code; "0" means success.
    	xmlParser.nextTag();
    	final String code = xmlParser.nextText();

    	// For any other code the next element holds the description. This error goes to
    	// onStopsLoaded with null results and the exception.
    	if (!code.equals("0")) {

    		xmlParser.nextTag();
      	final String description = xmlParser.nextText();

    		Debug.logMessage(1, "WebServicesEMT.getNodesLines(): error al acceder al web service: " + code + ": " + description);
    		listener.onStopsLoaded(null, null, null, null, new Exception(code + ": " + description));
    		return;

    	} // if (!code.equals("0"))

    	// Skips the description element and moves on to the first REG element.
    	xmlParser.nextTag();
    	xmlParser.nextText();
    	xmlParser.nextTag();

    	// Crea los matrices de vectores.
    	final int numColumnas = MapImageView.columnBounds.length + 1;
    	// n bounds split an axis into n+1 cells, so 3 column bounds give 4 columns.
    	final int numFilas = MapImageView.rowBounds.length + 1;

	  	// Every cell gets an empty Vector, so adding never needs a null check and cells without
	  	// stops are passed on empty.
	  	codesNode = new Vector[numColumnas][numFilas];
		  for (int columnas = 0; columnas < numColumnas; columnas++){
		  	for (int filas = 0; filas < numFilas; filas++){
		  		codesNode[columnas][filas] = new Vector();
		  	} // for (filas = 0)
		  } // for (columnas = 0)

		  namesNode = new Vector[numColumnas][numFilas];
		  for (int columnas = 0; columnas < numColumnas; columnas++){
		  	for (int filas = 0; filas < numFilas; filas++){
		  		namesNode[columnas][filas] = new Vector();
		  	} // for (filas = 0)
		  } // for (columnas = 0)

		  latitudes = new Vector[numColumnas][numFilas];
		  for (int columnas = 0; columnas < numColumnas; columnas++){
		  	for (int filas = 0; filas < numFilas; filas++){
		  		latitudes[columnas][filas] = new Vector();
		  	} // for (filas = 0)
		  } // for (columnas = 0)

		  longitudes = new Vector[numColumnas][numFilas];
		  for (int columnas = 0; columnas < numColumnas; columnas++){
		  	for (int filas = 0; filas < numFilas; filas++){
		  		longitudes[columnas][filas] = new Vector();
		  	} // for (filas = 0)
		  } // for (columnas = 0)

  	  // The loop ends at the first element not named reg, compared in any letter case.
  	  while (xmlParser.getName().toLowerCase().equals("reg")){

  	  	// Obtiene el código, coordenadas geográficas y nombre de la parada del siguiente <REG>.

  	  	xmlParser.nextTag();
       	final String nodeCode = xmlParser.nextText();
       	xmlParser.nextTag();
       	final double x = Double.parseDouble(EmtWebServices.toDotDecimal(xmlParser.nextText()));
       	xmlParser.nextTag();
       	final double y = Double.parseDouble(EmtWebServices.toDotDecimal(xmlParser.nextText()));
       	xmlParser.nextTag();
       	final String name = xmlParser.nextText();
       	// The element after the name is read and discarded.
       	xmlParser.nextTag();
       	xmlParser.nextText();
       	xmlParser.nextTag();
        xmlParser.nextTag();

        // Convierte las coordenadas de UTM a latitud y longitud.
      	final double[] LatLonCoords = EmtWebServices.convertUtmToLatLon(x, y);
      	final double lat = LatLonCoords[0];
      	final double lon = LatLonCoords[1];

      	// Obtiene las columnas y filas posibles de la coordenada.
        final int[] vecinasColumnas = MapImageView.columnNeighbors(lat);
        final int[] vecinasFilas = MapImageView.rowNeighbors(lon);

        // Añade el código, nombre y coordenadas de la parada a las posibles columnas y filas.
        for (int col = 0; col < vecinasColumnas.length; col++){

        	for (int fila = 0; fila < vecinasFilas.length; fila++){

          	// A stop is added to every neighbouring cell, so one stop can appear in several cells.
          	// The four matrices grow together, so index i in a cell is the same stop in all four.
          	codesNode[vecinasColumnas[col]][vecinasFilas[fila]].addElement(nodeCode);
          	namesNode[vecinasColumnas[col]][vecinasFilas[fila]].addElement(name);
          	latitudes[vecinasColumnas[col]][vecinasFilas[fila]].addElement(new Double(lat));
            longitudes[vecinasColumnas[col]][vecinasFilas[fila]].addElement(new Double(lon));

          } // for (int fila = 0; fila < vecinasFilas.length; fila++)

        } // for (int col = 0; col < vecinasColumnas.length; col++)

  	  } // while (xmlParser.getName().toLowerCase().equals("reg"))

      // A cancelled request gets no callback even when parsing finished.
      if (!EmtWebServices.isCancelled()) {

      	listener.onStopsLoaded(codesNode, namesNode, latitudes, longitudes, null);

      }

		} catch (Exception exception) {

			// Errors after cancellation are dropped silently. Otherwise the listener gets nulls
			// plus the exception.
			if (EmtWebServices.isCancelled()) {

				return;

			} // if (EmtWebServices.isCancelled())

    	Debug.logMessage(1, "WebServicesEMT.getNodesLines(): error al acceder al web service.");
    	Debug.logException(1, exception);

    	listener.onStopsLoaded(null, null, null, null, exception);

		} finally {

			// Cierra el stream y la conexión en todos los casos.
			EmtWebServices.close(inputStream, conn);

		}

	} // run()

} // class NodesLinesTask
