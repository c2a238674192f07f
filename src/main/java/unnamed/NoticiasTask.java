package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ServerConfig;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;

/**
 * Tarea que conecta con el servidor que proporciona el RSS y parsea los datos.
 */
/* package */ final class NoticiasTask implements Runnable {

	private final RssListener listener;

	/* package */ NoticiasTask(final RssListener listener){

		this.listener = listener;

	}

	public final void run() {

  	String[] titulos = null;
  	String[] cuerpos = null;
  	String[] fechas = null;
  	String[] iconosUrl = null;
  	String[] noticiasUrl = null;
  	HttpConnection conn = null;
  	InputStream inputStream = null;

		try {

    	final String url = "http://feeds.feedburner.com/transitnews";

    	conn = (HttpConnection) Connector.open(ServerConfig.redirect(url));
    	EmtWebServices.setConnection(conn);

    	Debug.logMessage(5, "WebServicesEMT.getNoticias() URL: " + url);

    	inputStream = EmtWebServices.getConnection().openInputStream();

    	final KXmlParser xmlParser = new KXmlParser();
    	xmlParser.setInput(inputStream, "UTF-8");

    	// Transforma los elementos de noticias a vectores de Strings.
    	xmlParser.nextTag();		// <rss>
    	xmlParser.nextTag();		// <channel>
    	xmlParser.nextTag();		// Primer elemento de <channel>

    	// Ignora las etiquetas hasta llegar a la primera <item>
  	  while (!xmlParser.getName().toLowerCase().equals("item")) {

        // Each element before the first item is skipped whole, including its children.
        xmlParser.skipSubTree();	// Elemento actual de la etiqueta.
        xmlParser.nextTag();	// Siguiente etiqueta.

  	  } // while (!xmlParser.getName().toLowerCase().equals("item"))

 	  	// Five parallel vectors. Each item adds exactly one entry to each, so index i is the same
 	  	// news item in all five.
 	  	final Vector titulosVector = new Vector();
 	  	final Vector cuerpoVector = new Vector();
 	  	final Vector fechasVector = new Vector();
 	  	final Vector iconoUrlVector = new Vector();
 	  	final Vector noticiaUrlVector = new Vector();

 	  	// Obtiene cada noticia de las etiquetas <item>:
 	  	// <title>: título
 	  	// <description>: texto
 	  	// <link>: url de la noticia
 	  	// <pubDate>: fecha de publicación
 	  	// <category>: categoría
 	  	// Guarda cada dato en un vector correspondiente

  	  while (xmlParser.getName().toLowerCase().equals("item")){

  	  	// Obtiene un elemento de noticia completo desde un <item> hasta su </item> correspondiente.

  	  	xmlParser.nextTag();	// <title>
       	// The item layout is read in fixed order: title, description, link, guid, pubDate and two
       	// more elements, then any number of category and enclosure elements.
       	final String titulo = xmlParser.nextText();
       	xmlParser.nextTag();	// <description>
       	final String cuerpo = xmlParser.nextText();
      	xmlParser.nextTag();	// <link>
      	final String noticiaUrl = xmlParser.nextText();
      	xmlParser.nextTag();	// <guid>
      	xmlParser.nextText();	// Texto de la guid
      	xmlParser.nextTag();	// <pubDate>
      	String fecha = xmlParser.nextText();
      	xmlParser.nextTag();	// Siguiente elemento
      	xmlParser.nextText();	// Texto del elemento
      	xmlParser.nextTag();	// Siguiente elemento
      	xmlParser.nextText();	// Texto del elemento
      	xmlParser.nextTag();	// <category>, <enclosure> o </item>
        // Both loops allow zero occurrences.
        while (xmlParser.getName().toLowerCase().equals("category")){

          xmlParser.nextText();	// Texto de la categoría
          xmlParser.nextTag();	// Siguiente elemento

        } // while (xmlParser.getName().toLowerCase().equals("category"))

        while (xmlParser.getName().toLowerCase().equals("enclosure")){

          xmlParser.nextText();	// Texto de enclosure
          xmlParser.nextTag();	// Siguiente elemento

        } // while (xmlParser.getName().toLowerCase().equals("enclosure"))

  	  	// Separa el texto y la url de la imagen del <p>.
        String texto;
        String urlImagen;
        // The URL starts 13 characters after the match, the length of "<p><img src='", and ends at
        // the next "'/></p>".
        int posIcono = cuerpo.indexOf("<p><img src='");
        if (posIcono > 0){

          texto = cuerpo.substring(0, posIcono);
          urlImagen = cuerpo.substring(posIcono + 13, cuerpo.indexOf("'/></p>", posIcono));

       	} else {

          texto = cuerpo.substring(9, cuerpo.length() - 3);
          urlImagen = null;

        } // if (posIcono > 0)

      	// Convierte la fecha al formato "dd/MM/yyyy HH:mm"
     		// Ejemplo: "Thu, 25 Mar 2010 13:03:42 +0000" => "25/03/2010 13:03"
     		int primerEspacio = fecha.indexOf(' ');
     		// If any separator is missing or the month is not recognised, fecha keeps the raw
     		// pubDate text.
     		if (primerEspacio >= 0){
     			int segundoEspacio = fecha.indexOf(' ', primerEspacio + 1);
     			if (segundoEspacio >= 0) {
     				final String dia = fecha.substring(primerEspacio + 1, segundoEspacio);
     				// The month is the three letters after the second space. In the example, "Mar"
     				// starts at index 8 after spaces at 4 and 7, and the day is "25".
     				final String mes = fecha.substring(segundoEspacio + 1, segundoEspacio + 1 + 3);
     				final String meses[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
     				int m = 0;
     				// Stops at index 11 at most, and the check after the loop tells a match from a
     				// miss. "Mar" gives m = 2, written as "03".
     				while (m < 11 && !mes.equals(meses[m])){
     					m++;
     				} // while (m < 11 && !mes.equals(meses[m]))

     				if (mes.equals(meses[m])){
     					String numeroMes = Integer.toString(m + 1);
     					if (numeroMes.length() < 2){
     						numeroMes = '0' + numeroMes;
     					} // if (numeroMes.length() < 2)

     					// Moves past the month and its trailing space: 7 + 4 = 11 in the example.
     					// The year is then read from 12 up to the next space at 16, giving "2010".
     					segundoEspacio = segundoEspacio + 3 + 1;
     					final int terceresEspacio = fecha.indexOf(' ', segundoEspacio + 1);
     					if (terceresEspacio >= 0){
     						final String año = fecha.substring(segundoEspacio + 1, terceresEspacio);
     						// Colons are searched from the start of the string. In the example
     						// they sit at 19 and 22, so hh_mm is characters 17 to 21, "13:03", and
     						// seconds and zone are dropped.
     						final int primerDosPuntos = fecha.indexOf(':');
     						if (primerDosPuntos >= 0){
     							final int segundoDosPuntos = fecha.indexOf(':', primerDosPuntos + 1);
     							if (segundoDosPuntos >= 0){
     								final String hh_mm = fecha.substring(terceresEspacio + 1, segundoDosPuntos);
     								fecha = dia + '/' + numeroMes + '/' + año + ' ' + hh_mm;
     							} // if (segundoDosPuntos >= 0)
     						} // if (primerDosPuntos >= 0)
     					} // if (terceresEspacio >= 0)
     				} // if (mes.equals(meses[m]))
     			} // if (segundoEspacio >= 0)
     		} // if (primerEspacio >= 0)

     		titulosVector.addElement(titulo);
     		cuerpoVector.addElement(texto);
     		fechasVector.addElement(fecha);
     		// urlImagen is stored even when null, keeping the vectors aligned.
     		iconoUrlVector.addElement(urlImagen);
     		noticiaUrlVector.addElement(noticiaUrl);

     		xmlParser.nextTag();	// </item> o <item>

     	} // while (xmlParser.getName().toLowerCase().equals("item"))

     	// Copia los vectores a los arrays de Strings que se pasan al listener.
    	titulos = new String[titulosVector.size()];
    	// All arrays are sized from titulosVector, which is valid because every vector holds one
    	// entry per item.
    	titulosVector.copyInto(titulos);

    	cuerpos = new String[titulosVector.size()];
    	cuerpoVector.copyInto(cuerpos);

    	fechas = new String[titulosVector.size()];
    	fechasVector.copyInto(fechas);

    	iconosUrl = new String[titulosVector.size()];
    	iconoUrlVector.copyInto(iconosUrl);

    	noticiasUrl = new String[titulosVector.size()];
    	noticiaUrlVector.copyInto(noticiasUrl);

      // A cancelled request gets no callback. Errors after cancellation are dropped silently.
      if (!EmtWebServices.isCancelled()) {

      	listener.onItemsLoaded(titulos, cuerpos, fechas, iconosUrl, noticiasUrl, null);

      }

		} catch (Exception exception) {

			if (EmtWebServices.isCancelled()) {

				return;

			} // if (EmtWebServices.isCancelled())

    	Debug.logMessage(1, "WebServicesEMT.getNoticias(): error al acceder al RSS.");
    	Debug.logException(1, exception);

    	listener.onItemsLoaded(null, null, null, null, null, exception);

		} finally {

			// Cierra el stream y la conexión en todos los casos.
			EmtWebServices.close(inputStream, conn);

		}

	}

} // class NoticiasTask
