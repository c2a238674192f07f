package unnamed;

import javax.microedition.lcdui.Image;

/**
 * This abstract class represents grphical objects that hold text and a picture.
 */
public abstract class ImageItem extends BaseScreen {


    /**
     * Index of the selected entry. Read by getSelectedIndex() and written by setSelectedIndex().
     */
    protected int position;

    private static boolean defaultScrollBarL = false;


    /**
     * Creates a complex item composed by an image and a line of text.
     * It uses a line limit of 2.
     * @param image image material to be displayed.
     * @param iconAlign alignment of the image.
     * @param strg text content as a String.
     */
    public ImageItem( Image image, int iconAlign, String strg  ) {
        this( image, iconAlign, strg, 2 );
    }

    /**
     * Creates a complex item composed by an image and a line of text.
     * @param image image material to be displayed.
     * @param iconAlign alignment of the image.
     * @param strg text content as a String.
     * @param lineLimit line limit for the rendered text.
     */
    public ImageItem( Image image, int iconAlign, String strg, int lineLimit ) {
        super( false );
        // The line limit is set before setContent runs.
        setLineLimit( lineLimit );
        setContent( image, iconAlign, strg );
    }

    /**
     * Allocates a new ImageItem without initializing its attributes.
     */
    public ImageItem() {
        // Leaves position at 0 until setSelectedIndex or setContent is called.
        super( false );
    }

	/**
	 * Returns the index of the selected entry.
	 * @return the selected index.
	 */
	public final int getSelectedIndex() {
		return position;
	}

    /**
     * Sets the index of the selected entry.
     * @param position index of the entry to select.
     */
	public void setSelectedIndex( int position ){
        // Only stores the value; nothing is laid out again here.
        this.position = position;
	}

}
