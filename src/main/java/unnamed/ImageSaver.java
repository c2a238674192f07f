package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Clase <code>Runnable</code> que guarda una imagen en el RMS.
 * 
 * @see ImageResource#saveImage
 */
final class ImageSaver implements Runnable
{
	private EventListener listener;
	private int slot;
    private ImageResource owner;
	private int language;
	
	/**
	 * Copies the image from store type 3 to store type 1 and reports the result only through
	 * listener.onEvent, once per run, and once more if closing the stores then fails.
	 */
	public ImageSaver(final EventListener listener, final int slot, final ImageResource owner, final int language)
	{
		this.listener = listener;
		this.slot = slot;
		this.owner = owner;
		this.language = language;
	}
	
	public final void run()
	{
		ResourceStore readStore = null;
		DataWriter writeStore = null;
		try
		{
			// abrir el almacén de lectura
			readStore = owner.load(3, language, null);
			
			// abrir el almacén RMS
			writeStore = (DataWriter) owner.load(1, language, null);
			
			// obtener el flujo de lectura
			InputStream jarReadStream;
			jarReadStream = readStore.getInputStream();
			
			// obtener el flujo de escritura
			OutputStream resourceWriteStream;
			resourceWriteStream = writeStore.getOutputStream();
			
			// leer cada byte de la imagen y guardarlo en el RMS
			final byte[] readBuffer = new byte[2048]; // buffer de 2 KB
			int readBytes;
			// read returns -1 at end of stream, so the loop ends on either 0 or -1.
			while ((readBytes = jarReadStream.read(readBuffer)) > 0)
				resourceWriteStream.write(readBuffer, 0, readBytes);
			
			// notificar el evento OK
			listener.onEvent(slot, false, null);
		}
		catch (final IOException e1)
		{
			// notificar el evento con error
			listener.onEvent(slot, true, "Error guardando la imagen con id=" +
					ModuleManager.joinStringList(owner.getPaths()));
		}
		finally
		{
			// cerrar ambos almacenes
			try
			{
				if (readStore != null) readStore.close();
				if (writeStore != null) writeStore.close();
			}
			catch (final Exception e2)
			{
				// The RMS store writes the image when it closes, so a close failure turns the result
				// already reported into an error.
				Debug.logException(1, e2);
				listener.onEvent(slot, true, "Error guardando la imagen con id=" +
						ModuleManager.joinStringList(owner.getPaths()));
			}
		}
	}
}
