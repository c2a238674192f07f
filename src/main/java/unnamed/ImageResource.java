package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Clase de recurso para los tipos de recursos compuestar por una imagen.
 * Permite obtener la imagen escalada según un criterio de escalado y guardarla en el RMS.
 */
public final class ImageResource extends ResourceRequest implements EventListener
{
	private String[] paths;
	private int scaleMode;
	private int[] scaleValues;
	private int[] imageSize = new int[2];
	private int[] scaledSize;
	
	// atributos que indican si se ha producido un error al guardar
	private boolean failed;
	private String errorMessage;
	
	/**
	 * Each entry of paths pairs with the language id at the same index of languageIds, and a null
	 * entry means no image for that language. scaleValues holds percentages, read according to
	 * scaleMode.
	 */
	public ImageResource(final String[] paths, final int scaleMode, final int[] scaleValues)
	{
		// llamar al constructor de la clase padre
		super(3, 1, null, ModuleManager.getLanguageIds());
		
		this.paths = paths;
		this.scaleMode = scaleMode;
		this.scaleValues = scaleValues;
	}
	
	/**
	 * Implementaci\u00f3n del evento EventoAlmacen
	 */
	public final void onValue(final int slot, final int value)
	{
	}
	
	/**
	 * Implementaci\u00f3n del evento EventoAlmacen
	 */
	public final void onEvent(final int slot, final boolean failed, final String messageOrId)
	{
		this.failed = failed;
		this.errorMessage = messageOrId;
	}
	
	/**
	 * Abre un nuevo objeto {@link ResourceStore} especifico para el recurso, seg\u00fan el tipo
	 * de almacen indicado y el idioma.
	 * @param storeType
	 * 	El tipo de almacén.
	 * 
	 * @param language
	 *  El idioma del que quiere obtenerse el recurso. Si es -1, se usar\u00e1 el
	 *  primer recurso disponible.
	 * 
	 * @param dimensions
	 * 	Las dimensiones del almacén en caso de que el almacén sea de dos dimensiones, o
	 *  <code>null</code> en otro caso.
	 * 
	 * @return
	 * 	El almacén abierto.
	 */
	public final ResourceStore load(final int storeType, int language, final int[] dimensions)
	{
        // findIndex is negative only when language is -1; then the first path is used and language
        // stays -1 for the store.
        int index;
        String currentPath;
        // Si se busca el idioma cualquiera posible, entonces el path de la imagen será
        // el primero disponible. En cambio, si se especifica el idioma exacto, el path
        // será el de ese idioma.
		if ((index = findIndex(language)) < 0)
		{
			currentPath = paths[0];
		}
		else
        {
			currentPath = paths[index];
			// The fallback in findIndex can pick another index, so the id at that index replaces
			// the one asked for.
			language = languageIds[index]; // restaurar el auténtico idioma
        }
        
		return MediaResourceStore.obtainResource
			(this, currentPath, storeType, language, dimensions);
	}
	
	/**
	 * Crear una imagen y escalarla seg\u00fan los par\u00e1metros especificados. El tama\u00f1o
	 * resultante se guarda en el objeto y puede ser accedido mediante {@link #getScaledSize}.
	 * @return
	 * 	El objeto <code>Image</code> cargado con la imagen.
	 */
	public final Image loadScaledImage(final int storeType, int language, final int[] screenSize)
		throws IOException
	{
		// obtener el almac\u00e9n
		ResourceStore store = null;
		// The finally block closes the store on every exit: the unscaled return, the scaled return
		// and any thrown IOException.
		try
		{
			store = this.load(storeType, language, null);
			
			// obtener la imagen original
			final Image original;
			// A JarStore is not read through its stream; the image is created directly from its
			// JAR path.
			if (store instanceof JarStore)
				original = createImageFromJar(language);
			else
				original = Image.createImage(store.getInputStream());
			if (original == null)
				throw new IOException("No se ha podido obtener la imagen original.");

			// almacenar el tama\u00f1o de la imagen original
			imageSize[0] = original.getWidth();
			// imageSize is filled before the scaleMode check, so getImageSize gives the original
			// size even when no scaling is done.
			imageSize[1] = original.getHeight();
			
			// si no hay criterio de escalado de la imagen
			// devolver la imagen tal y como est\u00e1
			if (scaleMode == 0)
				return original;
			
			// calcular el tama\u00f1o final de la imagen
			int finH, finW;
			// screenSize is {width, height}. All arithmetic is integer, so results are truncated,
			// and a computed size of 0 makes createRGBImage reject the result.
			switch (scaleMode)
			{
				case 1: // la imagen se escala seg\u00fan el criterio 1
					// Height is a percentage of the screen, and width follows the aspect ratio.
					// Example: screen height 320 at 50 gives finH 160, and a 200x100 original
					// gives finW 160*200/100 = 320.
					finH = (screenSize[1] * scaleValues[0] / 100);
					finW = finH * original.getWidth() / original.getHeight();
					break;

				case 2: // la imagen se escala seg\u00fan el criterio 2
					// Width is a percentage of the screen width, and height follows the aspect
					// ratio.
					finW = (screenSize[0] * scaleValues[0] / 100);
					finH = finW * original.getHeight() / original.getWidth();
					break;

				case 3: // la imagen se escala seg\u00fan el criterio 3
					// Computes the same size as mode 1.
					finH = (screenSize[1] * scaleValues[0] / 100);
					finW = finH * original.getWidth() / original.getHeight();
					break;

				case 4: // la imagen se escala seg\u00fan el criterio 4
					// Width and height are set independently, so the aspect ratio is not kept.
					finW = (screenSize[0] * scaleValues[0] / 100);
					finH = (screenSize[1] * scaleValues[1] / 100);
					break;

				case 5: // la imagen se escala seg\u00fan el criterio 5
					// The left side is the width that fitting to the height box would give, scaled
					// to compare with scaleValues[0]. Fitting by height is chosen only when that
					// width stays inside the width box, so the image fits inside the box. Example:
					// a 200x100 image on a 240x320 screen with both values at 100 gives 266, which
					// is not below 100, so the width is used: 240x120.
					if (original.getWidth() * screenSize[1] * scaleValues[1] / (original.getHeight() * screenSize[0]) < scaleValues[0])
					{
						finH = (screenSize[1] * scaleValues[1] / 100);
						finW = finH * original.getWidth() / original.getHeight();
					}
					else
					{
						finW = (screenSize[0] * scaleValues[0] / 100);
						finH = finW * original.getHeight() / original.getWidth();
					}
					break;

				case 6: // la imagen se escala seg\u00fan el criterio 6
					// Same test as mode 5 with the opposite choice, so the image covers the box
					// instead of fitting inside it.
					if (original.getWidth() * screenSize[1] * scaleValues[1] / (original.getHeight() * screenSize[0]) > scaleValues[0])
					{
						finH = (screenSize[1] * scaleValues[1] / 100);
						finW = finH * original.getWidth() / original.getHeight();
					}
					else
					{
						finW = (screenSize[0] * scaleValues[0] / 100);
						finH = finW * original.getHeight() / original.getWidth();
					}
					break;

				case 7: // la imagen se escala seg\u00fan el criterio 7
					// The percentages apply to the original size, and here height comes from
					// scaleValues[0], the reverse of mode 4's order.
					finH = original.getHeight() * scaleValues[0] / 100;
					finW = original.getWidth() * scaleValues[1] / 100;
					break;

				default:
					// si el criterio de escalado no es reconocido, error
					throw new IOException("La imagen tiene un criterio de escalado inválido: " + scaleMode);
			}
	
			// guardar el tama\u00f1o calculado
			scaledSize = new int[2];
			scaledSize[0] = finW;
			scaledSize[1] = finH;
	        
			return resizeNearest(original, finW, finH);
		}
		finally
		{
			// si se ha abierto el almac\u00e9n, cerrarlo
			if (store != null)
				store.close();
		}
	}
	
	/**
	 * Crear un icono y escalarlo seg\u00fan los par\u00e1metros especificados.
	 * @return
	 * 	El objeto <code>Image</code> cargado con el icono.
	 */
	public final Image loadIcon(final int storeType, int language, final int iconSize)
		throws IOException
	{
		// obtener el almac\u00e9n
		ResourceStore store = null;
		try
		{
			// Unlike loadScaledImage, this leaves imageSize and scaledSize untouched.
			store = this.load(storeType, language, null);
			
            Image original;
            
			// obtener la imagen original
			if (store instanceof JarStore)
				original = createImageFromJar(language);
			else
				original = Image.createImage(store.getInputStream());
			if (original == null)
				throw new IOException("No se ha podido obtener la imagen original.");

			// si no hay criterio de escalado de la imagen
			// devolver la imagen tal y como está
			if (scaleMode == 0)
				return original;
			
			// calcular el tamaño final de la imagen
			int finW, finH;
			switch (scaleMode)
			{
				case 1: // la imagen se escala seg\u00fan el criterio 1
					// Only mode 1 is accepted, relative to iconSize. Example: iconSize 48 at 50
					// gives finH 24.
					finH = (iconSize * scaleValues[0] / 100);
					finW = finH * original.getWidth() / original.getHeight();
					break;

				default:
					// si el criterio de escalado no es reconocido, error
					throw new IOException("El icono tiene un criterio de escalado inválido: " + scaleMode);
			}
	
			// devolver el icono escalado
			return subsample(original, finW, finH);
		}
		finally
		{
			// si se ha abierto el almac\u00e9n, cerrarlo
			if (store != null)
				store.close();
		}
	}
	
	/**
	 * Guarda esta imagen en el RMS.
	 * La operación se realiza en un nuevo hilo y esta función retorna cuando el hilo termina su ejecución.
	 * Si en el proceso ocurre alg\u00fan error, se lanza una excepción.
	 */
	public final void saveImage(int language)
		throws IOException
	{
		int index;
		String currentPath;
		// si se busca el idioma cualquiera posible, entonces el path de la imagen será
        // el primero disponible. En cambio, si se especifica el idioma exacto, el path
        // será el de ese idioma.
		if ((index = findIndex(language)) < 0)
		{
			currentPath = paths[0];
		}
		else
        {
			currentPath = paths[index];
			language = languageIds[index]; // restaurar el auténtico idioma
        }
        
		// obtener un streamdelRecurso con el id especificado, del JAR
		// If the file is found in the JAR, nothing is copied and the method returns without error.
		if (getClass().getResourceAsStream(MediaResourceStore.buildPath(super.resourceType, currentPath, language, null)) != null)
		{
			Debug.logMessage(5, "RecursoImagen.guardar: no se guarda la imagen con id=" + currentPath + ", ya se encuentra en el JAR "
				+ "(path=" + MediaResourceStore.buildPath(super.resourceType, currentPath, language, null) + ").");
			return;
		}
		
		// comprobar si la imagen ya se encuentra en el RMS
		if (MediaResourceStore.findRecordIndex(currentPath, 3, language, null) != -1)
		{
			Debug.logMessage(5, "RecursoImagen.guardar: no se guarda la imagen con id=" + currentPath + ", ya se encuentra en el RMS.");
			return;
		}
		
		// la imagen no existe, guardarla
		final Thread thread = new Thread(new ImageSaver(this, 0, this, language));
		thread.start();
		
		// unir el hilo
		try
		{
			// join makes the save synchronous, and failed and errorMessage, set by onEvent on the
			// saver thread, are read only after it. Interruption ends the wait but not the saver
			// thread.
			thread.join();
		}
		catch (InterruptedException e)
		{
			throw new IOException("Hilo interrumpido mientras se guardaba la imagen. InterruptedException=" + e.getMessage());
		}
		
		if (failed)
			throw new IOException("Ha ocurrido un error guardando la imagen. msgErrorGuardando=" + errorMessage);
	}
    
    /**
     * These getters return the internal arrays themselves, so changes by the caller change this
     * resource.
     */
    public final String[] getPaths()
    {
        return paths;
    }
    
    public final String getSerialized()
    {
        return paths[0];
    }
    
    public final int getScaleMode()
    {
        return scaleMode;
    }
    
    public final int[] getScaleValues()
    {
        return scaleValues;
    }
    
    /**
     * Holds {0, 0} until loadScaledImage has read an image.
     */
    public final int[] getImageSize()
    {
        return imageSize;
    }
    
    public final int[] getScaledSize()
    {
        return scaledSize;
    }
	
	/**
	 * Obtiene el índice del páthdel idioma que se ajuste más al parámetro.
	 * Si el idioma es el -1 (cualquiera), se devuelve un valor negativo.
	 */
	private int findIndex(final int language)
	{
		// Returns -1 for language -1. Otherwise it returns the index of the matching id, or the
		// first non-null path when the path at that index is null.
		int index = -1;
		if (language != -1)
		{
			// obtener el índice del primer recurso de idioma correcto, lo que
			// sea que "correcto" signifique en este contexto (por ejemplo,
			// puede no tener que ser siempre exactamente el mismo que se pidió)
			for (index = 0; index < languageIds.length - 1; ++index)
			{
				if (language == languageIds[index])
					break;
			}
			
			// si en este índice no hay lugar, coger el primero que sea haya donde sea
			if (paths[index] == null)
			{
				for (index = 0; index < languageIds.length - 1; ++index)
				{
					if (paths[index] != null)
						break;
				}
			}
		}
		
		return index;
	}
	
	/**
	 * Carga esta imagen del JAR, ajust\u00e1ndose al idioma indicado.
	 * Si el idioma es -1 se usa el primer path.
	 */
	private Image createImageFromJar(final int language)
		throws IOException
	{
		String currentPath;
		if (language != -1)
		{
			// obtener el índice del primer recurso del idioma indicado
			int index;
			for (index = 0; index < languageIds.length - 1; ++index)
			{
				if (language == languageIds[index])
					break;
			}
			
			// si en este índice no hay lugar, coger el primero disponible
			if (paths[index] == null)
			{
				for (index = 0; index < paths.length; ++index)
				{
					if (paths[index] != null)
						break;
				}
			}
			currentPath = paths[index];
		}
		else
			// obtener el primer path sea cual sea el idioma
			currentPath = paths[0];
		
		// crear una imagen desde el path obtenido
		Debug.logMessage(5, "RecursoImagen.crearImagenDesdeJAR: path=" + MediaResourceStore.buildPath(this.resourceType, currentPath, -1, null));
		return Image.createImage(MediaResourceStore.buildPath(this.resourceType, currentPath, -1, null));
	}
	
	/**
	 * Escala la imagen al tamaño indicado haciendo subsampling.
	 */
	private static Image subsample(final Image image, final int finalWidth, final int finalHeight)
	{
		// obtener el array RGB de la imagen original
		final int[] argb = new int[image.getHeight() * image.getWidth()];
		image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(),
				image.getHeight());
		
		final int[] subsampled = new int[finalWidth * finalHeight];
		
		int offset = 0;
		
		int position = 0;
	    
		int y_cumulative = 0;
		
		// Base step plus remainder, as in Bresenham: each output pixel advances base pixels, plus
		// one more whenever the accumulated remainder reaches the target size. Example: width 10
		// to 4 picks columns 0, 2, 5 and 7.
		int y_incrementBase = image.getHeight() / finalHeight;
		int y_increment = image.getHeight() % finalHeight;
		
		int x_incrementBase = image.getWidth() / finalWidth;
		int x_increment = image.getWidth() % finalWidth;
			
		int x_cumulative;
	
		int y;
		int x;
	
		for (y = finalHeight; y > 0; y--)
	    {
			x_cumulative = 0;
			for (x = finalWidth; x > 0; x--)
			{
				subsampled[offset++] = argb[position];
				position += x_incrementBase;
				x_cumulative += x_increment;
				if (x_cumulative >= finalWidth)
				{
					x_cumulative -= finalWidth;
					position++;
				}
			}
	        
			// After a row, position already sits at the start of the next source row (4*2 + 2 = 10
			// in the example), so only base - 1 further rows are skipped.
			position += (y_incrementBase * image.getWidth()) - image.getWidth();
			y_cumulative += y_increment;
			if (y_cumulative >= finalHeight)
			{
				y_cumulative -= finalHeight;
				position += image.getWidth();
			}
	    }
		
	    // processAlpha is false here, so the icon is opaque, unlike resizeNearest.
	    return Image.createRGBImage(subsampled, finalWidth, finalHeight, false);
	}
    
    private static Image resizeNearest(final Image image, final int finalWidth, final int finalHeight)
	{
		// obtener el array RGB de la imagen original
    	final int[] argb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(),
				image.getHeight());
		
		final int[] scaled = new int[finalWidth * finalHeight];
		
		int offset = 0;
		
		int y;
		int x;
        int width = image.getWidth();
        int height = image.getHeight();
	
		for (y = 0; y < finalHeight; ++y)
	    {
			for (x = 0; x < finalWidth; ++x)
			{
				// Nearest source pixel: output row y reads source row y*height/finalHeight.
				// Example: 100 rows down to 50 reads every second row.
				scaled[offset++] = argb[(y * height / finalHeight) * width + (x * width / finalWidth)];
			}
	    }
		
	    return Image.createRGBImage(scaled, finalWidth, finalHeight, true);
	}
}
