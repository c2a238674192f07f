package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ModuleManager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shows either one image of width x height or, when either is -1, a grid of cells. Each cell is
 * fetched in its own CellLoader thread, and state per cell is 0 empty, 1 loading, 2 loaded.
 */
public class MapImageResource extends ImageLayout {
    private int width, height;
    protected double centroX, centroY;
    protected int zoom;
    protected int cellWidth, cellHeight;
    private int[][] state;  //  0: vacía; 1: cargando; 2: llena; estado de cada celda de la rejilla
    private Image[][] gridImage;    
    private Image image;
    private String path;
    private int gridCols, gridRows;
    private int loadedRange[];  // en coordenadas de celda: colMin,rowMin,cols,rows
    private double[] center;    // calculada en paintLayout()
    
    /*
     * Recycle the knowledge about cell size for faster loading
     */
    private static boolean sized = false;
    /**
     * These are static and shared by all instances, so once a CellLoader learns the real cell
     * size, every later instance starts with it.
     */
    private static int servedCellWidth;
    private static int servedCellHeight;

    /**
     * Constructor.
     *
     * @param x, y: coordenadas del punto central de la imagen.
     * @param zoom: nivel de zoom de la imagen.
     * @param width, height: anchura y altura de la imagen, en píxeles; -1 para cargar la imagen por celdas.
     */
    public MapImageResource(double x, double y, int zoom, int width, int height, String path) {
        super(7, 2, null, ModuleManager.getLanguageIds());
        this.centroX = x;
        this.centroY = y;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
        this.path = path;
        
        // Si ya se conoce el tamaño de celda devuelto por el servidor, se reutiliza.
        if (sized) {
        	this.cellWidth = servedCellWidth;
        	this.cellHeight = servedCellHeight;
        } else {
        	// Tamaño inicial mientras no descubramos el tamaño devuelto por Google Maps.
	        this.cellWidth = BaseScreen.touchRegions[3][0] * 3 / 4;
	        this.cellHeight = BaseScreen.touchRegions[3][1] * 3 / 4;
        }
        // Columnas y filas necesarias para cubrir la región, con dos celdas de margen.
        this.gridCols = BaseScreen.touchRegions[3][0] / this.cellWidth + 2;  // margen de dos casillas
        this.gridRows = BaseScreen.touchRegions[3][1] / this.cellHeight + 2;
        state = new int[this.gridCols][this.gridRows];
        gridImage = new Image[this.gridCols][this.gridRows];
        
        // Rango inicial fuera de cualquier posición, para que la primera pintura cargue todas las celdas.
        loadedRange = new int[4];
        loadedRange[0] = Integer.MAX_VALUE;
        loadedRange[1] = Integer.MAX_VALUE;
        loadedRange[2] = gridCols;
        loadedRange[3] = gridRows;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final boolean isPainting() {
        return false;
    }

    /**
     * Returns {offsetX, offsetY}, which is {0, 0} in single-image mode. In grid mode each paint
     * recomputes the visible cell range, draws loaded cells that are still in range, and requests
     * the rest.
     */
    public synchronized int[] paintLayout(int language, Graphics g, int x, int y, int w, int h, int left, int top) {
    	int offsetX = 0, offsetY = 0;
        
        if (this.width == -1 || this.height == -1) {
        	// This centres one cell in the area: w = 240 and cellWidth = 180 give offsetX = 30.
        	offsetX = (w - this.cellWidth) / 2;
        	offsetY = (h - this.cellHeight) / 2;
        	
            // margen superior izquierdo para obtener imágenes como para llenar toda la pantalla.
            x -= offsetX;
            y -= offsetY;
            
            int[] previousRange = this.loadedRange;
            
            // Calcular las celdas que hay que visualizar y cargar físicamente en memoria para la imagen.
            this.loadedRange = new int[4];
            // Java division truncates toward zero, so negatives step one cell further: x = -10
            // with 180-pixel cells gives column -1, not 0.
            this.loadedRange[0] = x >= 0? x / this.cellWidth : x / this.cellWidth - 1;       // left
            this.loadedRange[1] = y >= 0? y / this.cellHeight : y / this.cellHeight - 1;     // top
            // Width in cells is the right edge cell minus the left one, plus one. x = 0, w = 240
            // and 180-pixel cells give 2.
            this.loadedRange[2] = (x + w >= 0? (x + w) / this.cellWidth : (x + w) / this.cellWidth - 1) - this.loadedRange[0] + 1;      // right - col1 + 1
            this.loadedRange[3] = (y + h >= 0? (y + h) / this.cellHeight : (y + h) / this.cellHeight - 1) - this.loadedRange[1] + 1;      // bottom - row1 + 1
            
            // Desplazamiento en píxeles dentro de la primera celda visible.
            int xDelta = x >= 0? x % this.cellWidth : this.cellWidth + x % this.cellWidth;
            // The delta is the pixel offset into the first visible cell. x = -10 with 180-pixel
            // cells gives 180 + (-10) = 170.
            int yDelta = y >= 0? y % this.cellHeight : this.cellHeight + y % this.cellHeight;
            
            // Las celdas que ya estaban en el rango anterior se reutilizan; el resto se carga en un hilo.
            int deltaCol = this.loadedRange[0] - previousRange[0];
            int colBefore, colAfter;
            if (this.loadedRange[0] <= previousRange[0] && this.loadedRange[0] + this.loadedRange[2] > previousRange[0]) { // colMin en medio
                colBefore = previousRange[0] - this.loadedRange[0];
                colAfter = colBefore + previousRange[2] - 1;
            } else if (this.loadedRange[0] > previousRange[0] && this.loadedRange[0] < previousRange[0] + previousRange[2]) {  // colMax en medio
                colBefore = 0;
                colAfter = previousRange[0] + previousRange[2] - loadedRange[0] - 1;
            } else {
                colBefore = 0;
                colAfter = -1;
            }
            // This keeps the reused span inside the new range's width.
            if (colAfter >= this.loadedRange[2])
                colAfter = this.loadedRange[2] - 1;
            int deltaRow = this.loadedRange[1] - previousRange[1];
            int rowBefore, rowAfter;
            if (this.loadedRange[1] <= previousRange[1] && this.loadedRange[1] + this.loadedRange[3] > previousRange[1])    // rowMin en medio
            {
                rowBefore = previousRange[1] - this.loadedRange[1];
                rowAfter = rowBefore + previousRange[3] - 1;
            } else if (this.loadedRange[1] > previousRange[1] && this.loadedRange[1] < previousRange[1] + previousRange[3])    // rowMax en medio
            {
                rowBefore = 0;
                rowAfter = previousRange[1] + previousRange[3] - loadedRange[1] - 1;
            } else {
                rowBefore = 0;
                rowAfter = -1;
            }
            if (rowAfter >= this.loadedRange[3])
                rowAfter = this.loadedRange[3] - 1;

            // Copia de la rejilla de imágenes anterior.
            Image[][] previousGridImage = new Image[this.gridImage.length][this.gridImage[0].length];
            // The snapshots are taken before the loops below rewrite state and gridImage in place.
            // Reading the live arrays would return cells already shifted during this paint.
            for (int col = 0; col < gridImage.length; col++)
                System.arraycopy(this.gridImage[col], 0, previousGridImage[col], 0, this.gridRows);
            // Igualmente para estados.
            int[][] previousState = new int[this.state.length][this.state[0].length];
            for (int col = 0; col < state.length; col++)
                System.arraycopy(this.state[col], 0, previousState[col], 0, this.gridRows);

            // There are three column bands: left of the overlap, the overlap, and right of it.
            // Inside the overlap, rows are split the same way.
            for (int col = 0; col < colBefore; col++) {
                for (int row = 0; row < this.loadedRange[3]; row++)
                    cargarImagen(this.loadedRange[0] + col, this.loadedRange[1] + row, col, row);
            }
            for (int col = colBefore; col <= colAfter; col++) {
                for (int row = 0; row < rowBefore; row++)
                    cargarImagen(this.loadedRange[0] + col, this.loadedRange[1] + row, col, row);
                for (int row = rowBefore; row <= rowAfter; row++) {
                    this.state[col][row] = previousState[col + deltaCol][row + deltaRow];
                    // Only loaded cells (2) are drawn. Loading cells (1) are left alone so no
                    // second request starts, and empty ones (0) are requested again.
                    if (this.state[col][row] == 2) {
                        this.gridImage[col][row] = previousGridImage[col + deltaCol][row + deltaRow];
                        g.drawImage(this.gridImage[col][row], -g.getTranslateX() + left + col * this.cellWidth - xDelta,
                            -g.getTranslateY() + top + row * this.cellHeight - yDelta, Graphics.TOP | Graphics.LEFT);
                    } else if (this.state[col][row] != 1)
                        cargarImagen(this.loadedRange[0] + col, this.loadedRange[1] + row, col, row);
                }
                for (int row = rowAfter + 1; row < this.loadedRange[3]; row++)
                    cargarImagen(this.loadedRange[0] + col, this.loadedRange[1] + row, col, row);
            }
            for (int col = colAfter + 1; col < this.loadedRange[2]; col++) {
                for (int row = 0; row < this.loadedRange[3]; row++)
                    cargarImagen(this.loadedRange[0] + col, this.loadedRange[1] + row, col, row);
            }
        // Imagen única: se carga en un hilo o, si ya ha llegado, se pinta directamente.
        } else {
            // Until the image arrives, every paint starts another MapImageLoader thread.
            if (this.image == null) {
                this.image = null;
                MapImageLoader loader = new MapImageLoader(this);
                Thread threadRecursoImagenGMaps = new Thread(loader);
                threadRecursoImagenGMaps.start();
            } else
                g.drawRegion(this.image, x, y, w, h, Sprite.TRANS_NONE, -g.getTranslateX() + left, -g.getTranslateY() + top, Graphics.TOP | Graphics.LEFT);
        }
    	
    	// The centre is taken at the position before the offset and stays null until the first
    	// paint.
    	this.center = cellToLatLng(x + offsetX, y + offsetY);
    	
    	return new int[]{offsetX, offsetY};
    }

    /**
     * The cell is marked loading before its thread starts, so paints meanwhile don't request it
     * again. numCeldaX/Y are absolute cell numbers, and numCeldaCargadaX/Y index the grid.
     */
    private void cargarImagen(int numCeldaX, int numCeldaY, int numCeldaCargadaX, int numCeldaCargadaY) {
        this.state[numCeldaCargadaX][numCeldaCargadaY] = 1;
        Debug.logMessage(5, "RecursoImagenGMaps.cargarImagen: estado=" + this.state[numCeldaCargadaX][numCeldaCargadaY] + " numCeldaX=" + numCeldaX + " numCeldaY=" + numCeldaY + " numCeldaCargadaX=" + numCeldaCargadaX + " numCeldaCargadaY=" + numCeldaCargadaY);
        double[] eje = cellToLatLng(numCeldaX * this.cellWidth, numCeldaY * this.cellHeight);
        CellLoader loader = new CellLoader(this, eje, numCeldaX, numCeldaY);
        Thread thread = new Thread(loader);
        thread.start();
    }

    /**
     * Equality uses only centre and zoom; size, path and loaded cells are ignored.
     */
    public boolean equals(Object otraImagenGMaps) {
        if (otraImagenGMaps instanceof MapImageResource) {
            if (((MapImageResource) otraImagenGMaps).centroX == this.centroX && ((MapImageResource) otraImagenGMaps).centroY == this.centroY && ((MapImageResource) otraImagenGMaps).zoom == this.zoom) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
	/**
	 * Converts a pixel offset from the centre to map coordinates. The per-pixel steps apply at
	 * zoom 17, double for each level below it and halve for each level above, so zoom 15
	 * multiplies them by 4. Because dyY is negative, a larger row gives a smaller second
	 * coordinate.
	 */
	public final double[] cellToLatLng(int colImg, int rowImg) {
	    double dxX, dyY;
	    dxX = 0.000010752493933443;
	    dyY = -0.000008166867394655800;
	    if (zoom < 17)
	        for (int i = zoom; i < 17; i++) {
	            dxX *= 2;
	            dyY *= 2;
	        }
	    else if (zoom > 17)
	        for (int i = 17; i < zoom; i++) {
	            dxX /= 2;
	            dyY /= 2;
	        }
	    return new double[]{this.centroX + colImg * dxX, this.centroY + rowImg * dyY};
	}
	
	/**
	 * Maps coordinates to pixels at zoom 17, halving per level below and doubling per level above.
	 * The int cast truncates toward zero.
	 */
	public final int[] latLngToPixel(double colMapa, double rowMapa) {
	    double dyX, dxY;
	    dyX = -93001.68;
	    dxY = 122445.97;
	    if (zoom < 17)
	        for (int i = zoom; i < 17; i++) {
	            dyX /= 2;
	            dxY /= 2;
	        }
	    else if (zoom > 17)
	        for (int i = 17; i < zoom; i++) {
	            dyX *= 2;
	            dxY *= 2;
	        }
	    return new int[]{(int) ((centroX - colMapa) * dyX), (int) ((centroY - rowMapa) * dxY)};
	}

    /**
     * Codifica una secuencia de coordenadas (x, y) con el formato de polilíneas codificadas de Google Maps.
     */
    public static String encodePolyline(double[][] path) {
    	// Points are {x, y} and are written y first, then x. Each is the floored difference ×1e5
    	// from the previous point, so the first point is taken from 0. A null path gives null and
    	// an empty one gives "".
    	if (path == null)
    		return null;
    	int latLast = 0, latCurrent, lngLast = 0, lngCurrent;
    	StringBuffer s = new StringBuffer();
    	for (int i = 0, count = path.length; i < count; i++) {
    		latCurrent = (int) Math.floor(path[i][1] * 1e5);
    		lngCurrent = (int) Math.floor(path[i][0] * 1e5);
    		s.append(encodeValue(latCurrent-latLast))
    			.append(encodeValue(lngCurrent-lngLast));
    		latLast = latCurrent;
    		lngLast = lngCurrent;
    	}
    	return s.toString();
    }
    
    /**
     * Zigzag encoding comes first, so 1 becomes 2 and -1 becomes 1. Then come 5-bit groups, low
     * first, with 0x20 marking that more follow, each +63 into printable ASCII. For example, 1
     * encodes as "A" and -1 as "@".
     */
    private static String encodeValue(int v) {
    	int value = v << 1;
    	if (v < 0)
    		value ^= 0xFFFFFFFF;
    	StringBuffer s = new StringBuffer();
    	while (value >= 0x20) {
    		s.append((char) ((0x20 | (value & 0x1F)) + 63));
    		value >>= 5;
    	}
    	s.append((char) (value + 63));
    	return s.toString();
    }

    public final void setPath(String encodedPath) {
        this.path = encodedPath;
    }
    
    public final double[] getCenter() {
    	return this.center;
    }
    
	/* Access to private members. */
	static int getWidth(MapImageResource instance) { return instance.width; }
	
	/**
	 * Both of these getters return width and height, the size requested in single-image mode (-1
	 * in grid mode), not cellWidth or cellHeight.
	 */
	static int getHeight(MapImageResource instance) { return instance.height; }

	static String getPath(MapImageResource instance) { return instance.path; }

	static void setImage(MapImageResource instance, Image image) { instance.image = image; }

	/**
	 * Called from loader threads. A cell outside the current loadedRange, because the view has
	 * moved since, is dropped and returns false. A null image resets the cell to 0 so a later
	 * paint retries, and only a stored image returns true.
	 */
	static boolean cargarImagen(MapImageResource instance, Image image, int numCeldaX, int numCeldaY) {
	  synchronized (instance) {
		if (numCeldaX >= instance.loadedRange[0] && numCeldaX < instance.loadedRange[0] + instance.loadedRange[2]
				&& numCeldaY >= instance.loadedRange[1] && numCeldaY < instance.loadedRange[1] + instance.loadedRange[3]) {
			int intactCol = numCeldaX - instance.loadedRange[0];
			int intactRow = numCeldaY - instance.loadedRange[1];
	        // Cada imagen que llega se almacena en su celda de la rejilla.
	        instance.gridImage[intactCol][intactRow] = image;
	        // Si image es null, significa que no se ha conseguido nada, por lo que se vuelve a estado 0.
	        if (image != null) {
	            instance.state[intactCol][intactRow] = 2;
	            return true;
	        }
	        instance.state[intactCol][intactRow] = 0;
		}
		return false;
	  }
	}

	static boolean isSized() {
		return sized;
	}

	/**
	 * The flag only ever becomes true.
	 */
	static void setSized(boolean sized2) {
		sized = true;
	}

	static void setServedCellWidth(int width) {
		servedCellWidth = width;
	}

	static void setServedCellHeight(int height) {
		servedCellHeight = height;
	}

	static int getServedCellWidth() {
		return servedCellWidth;
	}

	static int getServedCellHeight() {
		return servedCellHeight;
	}

	/**
	 * These replace the grid wholesale and are used by CellLoader when it adopts a new cell size.
	 */
	static void setGridCols(MapImageResource instance, int gridCols) {
		instance.gridCols = gridCols;
	}

	static void setGridRows(MapImageResource instance, int gridRows) {
		instance.gridRows = gridRows;
	}

	static int getGridCols(MapImageResource instance) {
		return instance.gridCols;
	}

	static int getGridRows(MapImageResource instance) {
		return instance.gridRows;
	}

	static void setState(MapImageResource instance, int[][] state) {
		instance.state = state;
	}

	static void setGridImage(MapImageResource instance, Image[][] gridImage) {
		instance.gridImage = gridImage;
	}

	static void setLoadedRange(MapImageResource instance, int[] loadedRange) {
		instance.loadedRange = loadedRange;
	}

	static int[] getLoadedRange(MapImageResource instance) {
		return instance.loadedRange;
	}
}
