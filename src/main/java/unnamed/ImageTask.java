package unnamed;

import com.obvidor.mastermold.Debug;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Tarea que obtiene la imagen de una noticia del RSS. */
/* package */ final class ImageTask implements Runnable {

	private final String imageUrl;
	private final RssListener listener;

	/**
	 * Crea una tarea que obtiene la imagen de una noticia del RSS.
	 * 
	 * @param imageUrl
	 *            URL de la imagen de la noticia.
	 */
	/* package */ ImageTask(String imageUrl, RssListener listener){

		this.imageUrl = imageUrl;
		this.listener = listener;

	}

	/** Establece la conexión con el servidor y parsea los datos. */
	public final void run() {

		Image image = null;
		HttpStore store = null;

  	try {

    	// The cache is set before opening so it can be reached through EmtWebServices while
    	// loading. The finally block clears it and closes the store on every path.
    	EmtWebServices.setCache(store = new HttpStore(1, imageUrl));

    	EmtWebServices.getCache().open(2);
    	final InputStream is = EmtWebServices.getCache().getInputStream();

    	// Checked after the stream opens and before decoding; a cancelled load returns with no
    	// callback.
    	if (EmtWebServices.isCancelled()) {

    		return;

    	}

    	image = Image.createImage(is);

  	} catch (Exception exception) {

			if (EmtWebServices.isCancelled()) {

				return;

			} // if (EmtWebServices.isCancelled())

    	Debug.logMessage(1, "WebServicesEMT.getImagenNoticia(): error al obtener la imagen.");
    	Debug.logException(1, exception);

    } finally {

    	EmtWebServices.setCache(null);
    	try {
    		store.close();
    	} catch (Exception exception) {
    		Debug.logException(1, exception);
    	}

    }

    // On failure the listener still gets a null image unless the load was cancelled.
    if (!EmtWebServices.isCancelled()) {

    	listener.showDetail(image);

    }

  } // run()

} // class ImageTask
