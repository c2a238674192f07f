/*
 * Downloads the whole map as a single image when the resource has a fixed width and height.
 * paintLayout starts it on a new thread while the image is still null. run() requests the center,
 * size, zoom and optional path, stores the decoded image with setImage and repaints the carousel
 * canvas if it is shown.
 */
package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Hilo para cargar la imagen de un mapa estático desde Google Maps.
 */
final class MapImageLoader implements Runnable {
    private MapImageResource mapImageResource;

    MapImageLoader(MapImageResource mapImageResource) {
        this.mapImageResource = mapImageResource;
    }

    public final void run() {
    	// Latitude-like centroY goes first; the comma here is not URL-encoded, unlike in
    	// CellLoader.
    	String url = new StringBuffer("http://maps.example/sites/all/scripts/emt/gmaps.php?center=")
		        .append(this.mapImageResource.centroY)
		        .append(",")
		        .append(this.mapImageResource.centroX)
		        .append("&size=")
		        .append(MapImageResource.getWidth(this.mapImageResource))
		        .append("x")
		        .append(MapImageResource.getHeight(this.mapImageResource))
		        .append("&zoom=")
		        .append(this.mapImageResource.zoom).toString();
    	if (MapImageResource.getPath(this.mapImageResource) != null)
    		url = new StringBuffer(url)
			.append("&path=enc:")
			.append(MapImageResource.getPath(this.mapImageResource))
			.toString();
    	HttpStore store = new HttpStore(4, url);
    	try {
    		store.open(2);
	        // Once set, later paints draw this image instead of starting another loader; after a
	        // failure it stays null, so the next paint retries.
	        MapImageResource.setImage(this.mapImageResource, Image.createImage(store.getInputStream()));
	        if (Main.carouselScreen.getCanvas().isShown())
	        	Main.carouselScreen.getCanvas().repaint();
    	} catch (IOException e) {
    		Debug.logMessage(1, "RecursoImagenGMaps.cargarImagen(): error al obtener la imagen desde Google Maps.");
    		Debug.logException(1, e);
    	} finally {
    		try {
    			store.close();
    		} catch (Exception e) {
    			Debug.logMessage(1, "RecursoImagenGMaps.cargarImagen(): error al cerrar el almacen.");
    			Debug.logException(1, e);
    		}
    	}
    }
}
