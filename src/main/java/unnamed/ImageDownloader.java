package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

/**
 * Clase para descargar una imagen multiple desde HTTP.
 * 
 * @see MultiImageResource#startDownload
 */
final class ImageDownloader implements Runnable
{
	private MultiImageResource owner;
	private final int langId;

	ImageDownloader(final MultiImageResource owner, final int langId)
	{
		this.owner = owner;
		this.langId = langId;
	}
	
	public final void run()
	{
		try
		{
			// cargar la imagen por HTTP y guardarla en el RMS
			for (int i = 0; i < MultiImageResource.getRowCount(owner); ++i)
			{
				for (int j = 0; j < MultiImageResource.getColCount(owner); ++j)
				{
					// salir si el usuario ha cancelado la descarga
					if (MultiImageResource.isCancelled(owner))
						return;
					
					// obtener el almacén para la imagen especificada
					if (owner.openStore(0, langId, new int[]{i, j}, false) instanceof HttpStore)
					{
						MultiImageResource.downloadTile(owner, langId, i, j);
					}
					
					// solicitar el cambio de la barra de progreso
					Main.updateProgress(((i*MultiImageResource.getColCount(owner) + j + 1) * 100) / (MultiImageResource.getRowCount(owner)*MultiImageResource.getColCount(owner)));
				}
			}
			
			// fin de la operación
			Main.dismissProgress();
		}
		catch (final Exception e)
		{
			// mostrar el mensaje de error
			Debug.logMessage(1, "RecursoImagenMultiple.obtenerPorHTTPyGuardarEnRMS(): error al cargar la imagen multiple.");
			Debug.logException(1, e);
			
			String msgTitle, msgText;
			// A SecurityException means connection permission was refused, and it gets its own
			// message.
			if (e instanceof SecurityException)
			{
				msgTitle = "Error";
				msgText = "La aplicacion no tiene permiso para conectarse a internet. Debe responder afirmativamente cuando se le pida autorizaci\u00f3n. Es posible que necesite volver a entrar en la aplicacion para que se le pida permiso.";
			}
			else
			{
				msgTitle = "Error";
				msgText = "Error al descargar la imagen, asegúrese que tiene acceso a Internet.";
			}
			
			// mostrar el mensaje de error
			Main.dismissProgress();
			Main.showMessageBox(msgTitle, msgText, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
			
			if (e instanceof SecurityException)
				return;
		}
	}
}
