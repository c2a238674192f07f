/*
 * Downloads one map cell over HTTP for a MapImageResource in grid mode and hands it to that
 * resource's grid. run() builds the request from the cell's coordinates, the resource's current
 * cell size, its zoom and its encoded path if one is set, then decodes the reply. A reply of the
 * requested size goes to the static MapImageResource.cargarImagen, which stores it under the
 * resource's lock. On the first reply of another size, that size is kept in the shared static
 * fields and the grid is rebuilt. On any exception the cell is handed back with a null image, and
 * the store is closed in every case.
 */
package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Hilo para cargar una celda del mapa estático desde Google Maps.
 */
final class CellLoader implements Runnable {

    private MapImageResource mapImageResource;
    /**
     * Pair from cellToLatLng; index 1 is written before index 0 in the center parameter.
     */
    private final double[] coordsGMaps;
    /**
     * Absolute cell numbers, not grid indices; cargarImagen subtracts the loaded range's start to
     * find the slot.
     */
    private final int cellX;
    private final int cellY;

    CellLoader(MapImageResource mapImageResource, double[] coordenadasGMaps, int cellX, int cellY) {
        this.mapImageResource = mapImageResource;
        this.coordsGMaps = coordenadasGMaps;
        this.cellX = cellX;
        this.cellY = cellY;
    }

    public final void run() {
        String url = "http://maps.example/sites/all/scripts/emt/gmaps.php?"
        		+ "center=" + this.coordsGMaps[1] + TextUtils.urlEncode(",") + this.coordsGMaps[0] + "&"
        		+ "size=" + this.mapImageResource.cellWidth + "x" + this.mapImageResource.cellHeight + "&"
        		+ "zoom=" + this.mapImageResource.zoom;
        if (MapImageResource.getPath(this.mapImageResource) != null)
        	url += "&path=enc:" + MapImageResource.getPath(this.mapImageResource);
        	
        HttpStore store = new HttpStore(4, url);
        try {
            store.open(2);
            Image image = Image.createImage(store.getInputStream());
            // Only an image of exactly the requested cell size is stored; any other reply that
            // arrives after the size is known is dropped.
            if (image.getWidth() == this.mapImageResource.cellWidth && image.getHeight() == this.mapImageResource.cellHeight) {
	            // This is true only when the cell still lies inside the loaded range and the image
	            // is not null.
	            boolean shown = MapImageResource.cargarImagen(this.mapImageResource, image, this.cellX, this.cellY);
	            if (shown && Main.carouselScreen.getCanvas().isShown())
	            	Main.carouselScreen.getCanvas().repaint();
            } else if (!MapImageResource.isSized()) {
                // El servidor devuelve otro tamaño de celda: se adopta y se rehace la rejilla.
                // The grid is reshaped under the map's lock, which paintLayout also holds.
              synchronized (this.mapImageResource) {
                MapImageResource.setSized(true);
                MapImageResource.setServedCellWidth(image.getWidth());
                MapImageResource.setServedCellHeight(image.getHeight());
                this.mapImageResource.cellWidth = MapImageResource.getServedCellWidth();
                this.mapImageResource.cellHeight = MapImageResource.getServedCellHeight();
                // Region width over cell width plus two margin cells, for example 240 / 100 + 2 =
                // 4 columns.
                MapImageResource.setGridCols(this.mapImageResource, BaseScreen.touchRegions[3][0] / this.mapImageResource.cellWidth + 2);
                MapImageResource.setGridRows(this.mapImageResource, BaseScreen.touchRegions[3][1] / this.mapImageResource.cellHeight + 2);
                MapImageResource.setState(this.mapImageResource, new int[MapImageResource.getGridCols(this.mapImageResource)][MapImageResource.getGridRows(this.mapImageResource)]);
                MapImageResource.setGridImage(this.mapImageResource, new Image[MapImageResource.getGridCols(this.mapImageResource)][MapImageResource.getGridRows(this.mapImageResource)]);
                // A start of Integer.MAX_VALUE fails the range check in cargarImagen, so late
                // replies for the old size are dropped. It also means the next paintLayout sees no
                // overlap and requests every cell again.
                MapImageResource.setLoadedRange(this.mapImageResource, new int[4]);
                MapImageResource.getLoadedRange(this.mapImageResource)[0] = Integer.MAX_VALUE;
                MapImageResource.getLoadedRange(this.mapImageResource)[1] = Integer.MAX_VALUE;
                MapImageResource.getLoadedRange(this.mapImageResource)[2] = MapImageResource.getGridCols(this.mapImageResource);
                MapImageResource.getLoadedRange(this.mapImageResource)[3] = MapImageResource.getGridRows(this.mapImageResource);
              }
                // The repaint is outside the lock, and the paintLayout it triggers takes the same
                // lock to request cells at the new size.
                if (Main.carouselScreen.getCanvas().isShown())
                	Main.carouselScreen.getCanvas().repaint();
            }
        } catch (Exception e) {
        	Debug.logMessage(1, "RecursoImagenGMaps.cargarImagen(): error al obtener la celda (" + this.cellX + "," + this.cellY + ") desde Google Maps.");
        	Debug.logException(1, e);
        	// A null image puts the cell back to state 0 if it is still in range, so a later paint
        	// requests it again.
        	MapImageResource.cargarImagen(this.mapImageResource, null, this.cellX, this.cellY);
        } finally {
            try {
                // Closing in finally releases the connection after success or failure; a close
                // error is only logged.
                store.close();
            } catch (Exception e) {
                Debug.logMessage(1, "RecursoImagenGMaps.cargarImagen(): error al cerrar el almacen.");
                Debug.logException(1, e);
            }
        }
    }
}
