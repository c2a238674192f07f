package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Clase de recurso para las im\u00e1genes distribuidas con un dise\u00f1o.
 */
public abstract class ImageLayout extends ResourceRequest
{
	/**
	 * The parent always receives resource type 2 and a null resource id.
	 */
	public ImageLayout(final int category, final int recType, final String lang, final int[] langIds)
	{
		super(category, 2, null, langIds);
	}
	
	/**
	 * x, y, width and height select a region of the layout, and originx and originy place it on g.
	 */
	public abstract int[] paintLayout(int language, final Graphics g,
			final int x, final int y, final int width, final int height,
			int originx, int originy);
	
	public abstract int getWidth();
	public abstract int getHeight();
	
	public abstract boolean isPainting();
}
