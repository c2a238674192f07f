package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Mapa por celdas que avisa a la pantalla cuando cambia la celda del mosaico base bajo el centro de la vista.
 */
public final class MapImageView extends MapImageResource {
	/**
	 * Always built in grid mode (-1, -1), and tells parentScreen when the base-map tile under the
	 * view centre changes.
	 */
	private StopMapScreen parentScreen;
	/**
	 * These are static so a new view does not report the tile the previous one already reported.
	 * -1 never equals a real index, which is 0 or more, so the first paint always reports.
	 */
	private static int celdaX = -1, celdaY = -1;
	/**
	 * Set once showGridCell() has been called. After that, changes go to setGridCell().
	 */
	private boolean loading = false;
	
    /**
	 * Longitudes de inicio de cada columna del mosaico del mapa base,
	 * ordenadas de oeste a este.
	 */
    public static final double[] columnBounds = { -3.84, -3.82, -3.80, -3.78, -3.76, -3.74, -3.72, -3.70,
    	-3.68, -3.66, -3.64, -3.62, -3.60, -3.58, -3.56 };

	/**
	 * Latitudes de inicio de cada fila del mosaico del mapa base, ordenadas
	 * de sur a norte.
	 */
    public static final double[] rowBounds = { 40.32, 40.34, 40.36, 40.38, 40.40, 40.42, 40.44,
    	40.46, 40.48, 40.50, 40.52 };

	public MapImageView(StopMapScreen parentScreen, double centroX, double centroY, int zoom, int width, int height) {
		super(centroX, centroY, zoom, -1, -1, null);
		this.parentScreen = parentScreen;
    	double[] coordsGMaps = cellToLatLng(BaseScreen.touchRegions[1][0] / 2 - this.cellWidth / 2, BaseScreen.touchRegions[1][1] / 2 - this.cellHeight / 2);
    	System.out.println("IMAGEN NUEVA: celdaX=" + MapImageView.celdaX + " celdaY" + MapImageView.celdaY + " centroPantalla=" + coordsGMaps[0] + "," + coordsGMaps[1]);
	}
	
	public int[] paintLayout(int language, Graphics g, int x, int y, int w, int h, int left, int top) {
    	int[] offset = super.paintLayout(language, g, x, y, w, h, left, top);
    	// Removing the paint offset brings the point back to the centre of the w x h view.
    	double[] mapCoords = cellToLatLng(x - this.cellWidth / 2 + w / 2 - offset[0], y - this.cellHeight / 2 + h / 2 - offset[1]);
    	int celdaX = columnIndex(mapCoords[0]);
    	int celdaY = rowIndex(mapCoords[1]);
    	System.out.println("MM: celdaX=" + columnIndex(mapCoords[0]) + " celdaY=" + rowIndex(mapCoords[1]) + " X=" + mapCoords[0] + " Y=" + mapCoords[1]);
    	if (celdaX != MapImageView.celdaX || celdaY != MapImageView.celdaY) {
    		MapImageView.celdaX = celdaX;
    		MapImageView.celdaY = celdaY;
    		if (!this.loading) {
    			// Below zoom 14 every change calls setGridCell(). At zoom 14 or more, only the
    			// first change calls showGridCell().
    			if (this.zoom < 14) {
    				this.parentScreen.setGridCell(MapImageView.celdaX, MapImageView.celdaY);
    			} else {
    				// Sólo la primera vez con zoom suficiente.
    				this.loading = true;
    				this.parentScreen.showGridCell(MapImageView.celdaX, MapImageView.celdaY);
    			}
    		} else {
    			this.parentScreen.setGridCell(MapImageView.celdaX, MapImageView.celdaY);
    		}
    	}
		return offset;
	}
	
	/**
	 * Recupera el índice de la columna del mosaico del mapa base en la que
	 * se sitúa una longitud, según columnBounds[]. Búsqueda secuencial.
	 */
	private static int columnIndex(double x) {
		// Returns the index of the first bound greater than x, from 0 to columnBounds.length. For
		// example, -3.71 gives 7, because -3.70 is at index 7.
		int left;
		for (left = 0; left < columnBounds.length; left++)
			if (x < columnBounds[left])
				return left;

		return columnBounds.length;
	}
	
	/*
	 * La misma versión, para la latitud.
	 */
	private static int rowIndex(double y) {
		int top;
		for (top = 0; top < rowBounds.length; top++)
			if (y < rowBounds[top])
				return top;

		return rowBounds.length;
	}
	
	/**
	 * Columna de una longitud y, si está a menos de 0.005 de un borde, también la vecina.
	 */
	public static int[] columnNeighbors(double x) {
		// The index is computed as in columnIndex(). The neighbour across a bound less than 0.005
		// away is added: -3.7195 gives {6, 7}.
		int left;
		for (left = 0; left < columnBounds.length; left++)
			if (x < columnBounds[left])
				break;

		if (left == 0) {
			if (x + 0.005 > columnBounds[left])
				return new int[]{left, left + 1};
			else
				return new int[]{left};
		} else if (left < columnBounds.length) {
			if (x - 0.005 < columnBounds[left - 1])
				return new int[]{left - 1, left};
			else if (x + 0.005 > columnBounds[left])
				return new int[]{left, left + 1};
			else
				return new int[]{left};
		} else {
			if (x - 0.005 < columnBounds[left - 1])
				return new int[]{left - 1, left};
			else
				return new int[]{left};
		}
	}

	/**
	 * Below the last bound only the upper neighbour (top + 1) is checked. Above it only the lower
	 * one is.
	 */
	public static int[] rowNeighbors(double y) {
		int top;
		for (top = 0; top < rowBounds.length; top++)
			if (y < rowBounds[top])
				break;
		
		if (top < rowBounds.length) {
			if (y + 0.005 > rowBounds[top])
				return new int[]{top, top + 1};
			else
				return new int[]{top};
		} else {
			if (y - 0.005 < rowBounds[top - 1])
				return new int[]{top - 1, top};
			else
				return new int[]{top};
		}
	}
}
