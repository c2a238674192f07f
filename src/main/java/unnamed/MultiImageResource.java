package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Clase de recurso para las im\u00e1genes compuestas por m\u00faltiples baldosas
 * almacenadas de forma separada.
 */
public final class MultiImageResource extends ImageLayout
{
	private String[] paths;
	
	private int rowCount;
	private int colCount;
	
	private int tileWidth;
	private int tileHeight;
	
	private int width;
	private int height;
	
	private Image[][] tiles;
	
	private boolean painting = false;
	
	/**
	 * Capturador para indicar si el usuario ha cancelado la descarga.
	 */
	private boolean cancelled;
	
	/**
	 * Guarda el &uacute;ltimo almac\u00e9n abierto para una descarga. Se utiliza para poder
	 * cerrar el almac\u00e9n cuando el usuario cancela la descarga.
	 */
	private ResourceStore currentStore;
	
	/**
	 * Counts round up so partial tiles at the edges get their own row or column. Example: height
	 * 250 with tiles 100 high gives 3 rows. A tile size of 0 throws ArithmeticException.
	 */
	public MultiImageResource(final String[] paths, final int width, final int height, final int tileWidth, final int tileHeight)
	{
		// llamar al constructor de la clase padre
		super(6, 2, null, ModuleManager.getLanguageIds());
		
		this.paths = paths;
		this.width = width;
		this.height = height;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		
		rowCount = height / tileHeight;
		if (height % tileHeight > 0)
			++rowCount;
		colCount = width / tileWidth;
		if (width % tileWidth > 0)
			++colCount;
		tiles = new Image[rowCount][colCount];
	}
	
	/**
	 * Abre un nuevo objeto {@link ResourceStore} especifico para el recurso, seg\u00fan el tipo
	 * de almacen indicado y el idioma.
	 * 
	 * @param storeType
	 * 	El tipo de almacén.
	 * 
	 * @param language
	 *  El idioma del que quiere obtenerse el recurso.
	 * 
	 * @param dimensions
	 * 	Las dimensiones del almacén en caso de que el almacén sea de dos dimensiones, o
	 *  <code>null</code> en otro caso.
	 * 
	 * @param noDownload
	 * 	Indicador que se pasa al crear el almac\u00e9n.
	 * 
	 * @return
	 * 	El almacén abierto, o <code>null</code> si la imagen no est\u00e1 disponible en el idioma.
	 */
	public final ResourceStore openStore(final int storeType, int language, final int[] dimensions, final boolean noDownload)
	{
		// buscar el idioma en la lista de idiomas
		int i;
		// With no matching id, i ends at languageIds.length.
		for (i = 0; i < languageIds.length; ++i)
			if (language == languageIds[i])
				break;
		// si se especifica el idioma exacto, el path será el de ese idioma.
		final String currentPath;
		if (i < languageIds.length)
		{
			if (paths[i] == null)
			{
				Debug.logMessage(1, "RecursoImagenMultiple.getAlmacen: la imagen con ids " + ModuleManager.joinStringList(paths) + " no esta disponible en el idioma " + language + ".");
				return null;
			}
			
			// devolver el almacén
			currentPath = paths[i];
			language = languageIds[i]; // restaurar el auténtico idioma
		}
		else
			currentPath = paths[0];
		return MediaResourceStore.obtainResource(this, currentPath, storeType, language, dimensions, noDownload);
	}
	
	/**
	 * Este método dibuja una región no centrada.
	 */
	public final int[] paintLayout(final int language, final Graphics g, final int x, final int y,
			final int width, final int height, final int originx, final int originy)
	{
		// comprobar cuáles son el inicio y el final de la región a dibujar
		// (de acuerdo con el área del lienzo que se va a dibujar)
		int rowStart, rowEnd;
		// Rows covering y..y+height-1, clamped to the last row. Example: y 150, height 120, tiles
		// 100 high gives rows 1 and 2.
		rowStart = y / tileHeight;
		rowEnd = rowStart + height / tileHeight;
		if ((rowEnd - rowStart + 1) * tileHeight < y - rowStart * tileHeight + height)
			if (rowEnd < rowCount - 1)
				++rowEnd;
		if (rowEnd > rowCount - 1)
			rowEnd = rowCount - 1;
		
		int colStart, colEnd;
		colStart = x / tileWidth;
		colEnd = colStart + width / tileWidth;
		if ((colEnd - colStart + 1) * tileWidth < x - colStart * tileWidth + width)
			if (colEnd < colCount - 1)
				++colEnd;
		if (colEnd > colCount - 1)
			colEnd = colCount - 1;
		
		// quitar las imágenes que ya no se usan
		for (int i = 0; i < rowCount; ++i)
		{
			for (int j = 0; j < colCount; ++j)
			{
				if (i < rowStart || i > rowEnd ||
					j < colStart || j > colEnd)
				{
					// Only tiles in the visible range stay referenced, so memory holds at most the
					// visible tiles.
					tiles[i][j] = null;
				}
			}
		}
		
		// forzar recolección de basura para liberar memoria
		System.gc();
		
		// cargar las imágenes necesarias que faltan por cargar
    	painting = true;
		for (int j = rowStart; j <= rowEnd; ++j)
		{
			for (int k = colStart; k <= colEnd; ++k)
			{
				if (tiles[j][k] == null)
				{
					try // cargar la imagen
					{
						// crear un nuevo stream para la imagen
						InputStream resourceReadStream;
						ResourceStore store = null;
						try
						{
							// obtener el almacén de la baldosa
							store = openStore(0, language, new int[]{j, k}, false);
								
							// si el almacén es de tipo HTTP, ahora no se desea y se salta aquí
							if (store instanceof JarStore)
							{
								// crear la imagen
								String currentPath;
								int i;
								if (language != -1)
								{
									// obtener el índice del primer recurso de idioma correcto, lo que
									// sea que "correcto" signifique en este contexto (por ejemplo,
									// puede no tener que ser siempre exactamente el mismo que se pidió)
									for (i = 0; i < languageIds.length; ++i)
									{
										if (language == languageIds[i])
											break;
									}
									
									// si en este índice no hay lugar, coger el primero que sea haya donde sea
									if (i == languageIds.length || paths[i] == null)
									{
										for (i = 0; i < paths.length; ++i)
										{
											if (paths[i] != null)
												break;
										}
									}
									currentPath = paths[i];
								}
								else
									currentPath = paths[0];
								Debug.logMessage(5, "RecursoImagenMultiple.getImagen: almacen instanceof AlmacenJAR " +
									"path=" + MediaResourceStore.buildPath(this.resourceType, currentPath, -1, new int[]{j, k}));
								tiles[j][k] = Image.createImage(MediaResourceStore.buildPath(this.resourceType, currentPath, -1, new int[]{j, k}));
							}
							else if (store == null || store instanceof HttpStore)
								continue;
							else
							{
								// Non-JAR, non-HTTP stores must be opened before their stream is
								// read, and the finally block closes only those.
								store.open(0);
								resourceReadStream = store.getInputStream();
								tiles[j][k] = Image.createImage(resourceReadStream);
							}
						}
						finally
						{
							if (store != null && !(store instanceof JarStore) && !(store instanceof HttpStore))
								store.close();
						}
					}
					catch (final IOException e)
					{
						// A tile that fails to load is left null and skipped when drawing, so the
						// other tiles still paint.
						System.out.println("Capturada IOException al tratar de crear la imagen con indices [" + j + "][" + k + "]");
						e.printStackTrace();
					}
				}
			}
		}
		painting = false;
		
		// finalmente, dibujar las imágenes en la región especificada
		final int clipX = -g.getTranslateX();
		final int clipY = -g.getTranslateY();
		int srcX, srcY;
		int incrY = 0;
		int incrX;
		int remainingH = height;
		int destX;
		int destY = originy;
		int iniY = y;
		final int[] result = new int[2];
		// The first row and column start inside their tile at y%tileHeight and x%tileWidth, and
		// the last take whatever height or width is left. Example: x 150, width 120, tiles 100
		// wide draws 50 pixels from column 1 and then 70 from column 2.
		for (int j = rowStart; j <= rowEnd; ++j)
		{
			int remainingW = width;
			destX = originx;
			int iniX = x;
			for (int k = colStart; k <= colEnd; ++k)
			{
				srcX = iniX % tileWidth;
				srcY = iniY % tileHeight;
				if (k != colEnd)
					incrX = tileWidth - srcX;
				else
					incrX = remainingW;
				if (j != rowEnd)
					incrY = tileHeight - srcY;
				else
					incrY = remainingH;
				
				if (tiles[j][k] != null)
					g.drawRegion(tiles[j][k], srcX, srcY, incrX, incrY, Sprite.TRANS_NONE,
							clipX + destX, clipY + destY, Graphics.LEFT | Graphics.TOP);
				
				remainingW -= incrX;
				iniX += incrX;
				destX += incrX;
			}
			
			remainingH -= incrY;
			iniY += incrY;
			destY += incrY;
		}
		
		// result is returned as created, {0, 0}.
		return result;
	}
	
	/**
	 * Carga todas las im\u00e1genes en el RMS. La imagen est\u00e1 compuesta por m\u00faltiples recursos de
	 * imagen almacenados de forma separada.
	 */
	public final void loadAllTiles(final int language)
		throws IOException
	{
		for (int i = 0; i < rowCount; ++i)
			for (int j = 0; j < colCount; ++j)
				loadTile(language, i, j);
	}
	
	/**
	 * Carga una imagen en el RMS.
	 * 
	 * @param language
	 *  El id de idioma de la imagen a descargar.
	 * 
	 * @param row
	 *  El &iacute;ndice de la fila de la imagen mutlipleada a la que pertenece
	 *  esta baldosa.
	 * 
	 * @param col
	 *  El &iacute;ndice de la columna de la imagen mutlipleada a la que pertenece
	 *  esta baldosa.
	 */
	private void loadTile(final int language, final int row, final int col)
		throws IOException
	{
		// el almacén de lectura se guarda para poder cerrarlo al cancelar
		currentStore = null;
		
		// currentStore is a field so cancelDownload, on another thread, can close the store being
		// read, which ends the copy with an IOException.
		DataWriter writeStore = null;
		final int[] dimensions = new int[]{row, col};
		try
		{
			// abrir los almacenes de lectura y de escritura
			// sin imagen en el idioma no hay nada que copiar
			if ((currentStore = openStore(3, language, dimensions, true)) == null)
				return;
			// Store type 1 must return a DataWriter, or the cast throws ClassCastException.
			writeStore = (DataWriter) openStore(1, language, dimensions, true);
			
			InputStream jarReadStream;
			jarReadStream = currentStore.getInputStream();
			OutputStream resourceWriteStream;
			resourceWriteStream = writeStore.getOutputStream();
			
			// leer cada byte de la imagen y guardarlo en el RMS
			final byte[] readBuffer = new byte[2048]; // buffer de 2 KB
			int readBytes;
			while ((readBytes = jarReadStream.read(readBuffer)) > 0)
				resourceWriteStream.write(readBuffer, 0, readBytes);
			
			// cerrar todos los almacenes
			currentStore.close();
			writeStore.close();
		}
		catch (final IOException e)
		{
			// si ocurrió un error, cerrar los almacenes
			if (currentStore != null) currentStore.close();
			if (writeStore != null) writeStore.close();
			// Both stores are closed before the error is passed on to the caller.
			throw e;
		}
	}
	
	/**
	 * Inicia en un nuevo hilo la descarga de todas las baldosas de la imagen,
	 * mostrando una ventana de progreso.
	 */
	public final void startDownload(final int language)
	{
		// cancelled is reset before the thread starts, so an earlier cancel does not stop this
		// download.
		cancelled = false;
		
		// crear la ventana
		Main.showProgressDialog("Descargando imagen", "Descargando imagen...", true, ModuleManager.getModuleInfo(7),
				ModuleManager.getModuleData(7), Main.cancelCommands);
		
		ImageDownloader downloader = new ImageDownloader(this, language);
		new Thread(downloader).start();
	}
	
	public final void cancelDownload()
	{
		cancelled = true;
		if (currentStore != null)
		{
			try
			{
				currentStore.close();
			}
			catch (final Exception e)
			{
				Debug.logMessage(3, "Warning: RecursoImagenMultiple.cancelarDescarga(): error al cerrar el almacen de descarga.");
				Debug.logException(3, e);
			}
			currentStore = null;
		}
		Main.dismissProgress();
	}
	
	public final String[] getPaths()
	{
		return paths;
	}
	
	/**
	 * Devuelve el ancho total de la imagen.
	 */
	public final int getWidth()
	{
		return width;
	}
	
	/**
	 * Devuelve la altura de la imagen.
	 */
	public final int getHeight()
	{
		return height;
	}
	
	/**
	 * Devuelve el ancho de la baldosa.
	 */
	public final int getTileWidth()
	{
		return tileWidth;
	}
	
	/**
	 * Devuelve el alto de la baldosa.
	 */
	public final int getTileHeight()
	{
		return tileHeight;
	}
	
	public final boolean isPainting()
	{
		return painting;
	}
	
	/**
	 * Libera las im\u00e1genes que est\u00e1n en memoria.
	 */
	public final void releaseTiles()
	{
		int i, j;
		// After this call tiles is null, and paintLayout would throw NullPointerException.
		for (i = 0; i < tiles.length; ++i)
		{
			for (j = 0; j < tiles[i].length; ++j)
				tiles[i][j] = null;
			tiles[i] = null;
		}
		tiles = null;
	}
	
	/**
	 * These static accessors let ImageDownloader read private state and call loadTile.
	 */
	static int getRowCount(final MultiImageResource resource)
	{
		return resource.rowCount;
	}
	
	static int getColCount(final MultiImageResource resource)
	{
		return resource.colCount;
	}
	
	static boolean isCancelled(final MultiImageResource resource)
	{
		return resource.cancelled;
	}
	
	static void downloadTile(final MultiImageResource resource, final int language, final int row, final int col)
		throws IOException
	{
		resource.loadTile(language, row, col);
	}
}
