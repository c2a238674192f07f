package unnamed;

import javax.microedition.lcdui.Image;

/**
 * This abstract class represents grphical objects that hold text and a picture.
 */
public abstract class ImageItem extends BaseScreen {


    /**
     * Layout of the text relative to the image. Read by getSelectedIndex() and written by setSelectedIndex().
     */
    protected int position;

    private static boolean defaultScrollBarL = false;


    /**
     * Creates a complex item composed by an image and a line of text.
     * It uses a line limit of 2.
     * @param image image material to be displayed.
     * @param position desired layout of text respect the image.
     * @param strg text content as a String.
     */
    public ImageItem( Image image, int position, String strg  ) {
        this( image, position, strg, 2 );
    }

    /**
     * Creates a complex item composed by an image and a line of text.
     * @param image image material to be displayed.
     * @param position desired layout of text respect the image.
     * @param strg text content as a String.
     * @param lineLimit line limit for the rendered text.
     */
    public ImageItem( Image image, int position, String strg, int lineLimit ) {
        super( false );
        // The line limit is set before setContent runs.
        setLineLimit( lineLimit );
        setContent( image, position, strg );
    }

    /**
     * Allocates a new ImageItem without initializing its attributes.
     */
    public ImageItem() {
        // Leaves position at 0 until setSelectedIndex or setContent is called.
        super( false );
    }

	/**
	 * Determines the position of the text to be
	 * displayed respect the image.
	 * @return the layout position.
	 */
	public final int getSelectedIndex() {
		return position;
	}

    /**
     * Sets the position of the text respect the image.
     * @param position desired layout of text respect the image.
     */
	public void setSelectedIndex( int position ){
        // Only stores the value; nothing is laid out again here.
        this.position = position;
	}

}
