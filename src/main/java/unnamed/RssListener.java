package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Interfaz de quien recibe las noticias del RSS (NoticiasTask) y la imagen de una noticia
 * (ImageTask).
 */
public interface RssListener {
    /**
     * On failure every array is null and error holds the exception.
     */
    public void onItemsLoaded(String[] titles, String[] bodies, String[] dates, String[] imageUrls, String[] links, Exception error);
    /**
     * image is null when it could not be loaded.
     */
    public void showDetail(Image image);
}
