package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List menu whose rows are multi-line text in the large font, each with an optional image to its
 * left. Rows flagged in the selectable flags are stepped over by up and down (see ListMenu) and
 * are drawn bold on the focused fill colour.
 */
public final class LargeTextLayout extends ListMenu {

    private static final Font PLAIN_FONT = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE );
    private static final Font BOLD_FONT  = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD , Font.SIZE_LARGE );
    /**
     * Margin around the image and the text of a row, and gap between them.
     */
    private static final int MARGIN = 4;
    /**
     * Lines kept per row while auto-fit is off.
     */
    private static final int LINE_LIMIT = 2;

    private static int defaultRowGap;
    private static int defaultIndent;

    private int rowGap;
    private int indent;
    private boolean filled = true;
    private boolean autoFit = false;

    /**
     * Creates the list.
     * @param image image shown in the header.
     * @param iconAlign alignment of the header image.
     * @param title header text.
     * @param icons image of each row, or null.
     * @param labels text of each row.
     * @param selectable flags of the rows that up and down step over, or null.
     */
    public LargeTextLayout( Image image, int iconAlign, String title, Image[] icons, String[] labels, boolean[] selectable ) {
        super( image, iconAlign, title, icons, labels, selectable );
        // The static defaults are copied here, like ListMenu does with its own.
        this.rowGap = defaultRowGap;
        this.indent = defaultIndent;
        onLayout();
    }

    public LargeTextLayout( Image image, int iconAlign, String title, Image[] icons, boolean[] selectable, String[] labels ) {
        this( image, iconAlign, title, icons, labels, selectable );
    }

    /**
     * Sets the defaults read by lists constructed after this call.
     * @param focusTextColor text colour of the focused row.
     * @param textColor text colour of the other rows.
     * @param focusFillColor fill colour of the focused row and of flagged rows.
     * @param rowGap pixels left empty below each row.
     * @param fillColor fill colour of the other rows.
     * @param indent pixels the text is moved right, past the image column.
     */
    public static void setMetrics( int focusTextColor, int textColor, int focusFillColor, int rowGap, int fillColor, int indent ) {
        ListMenu.setItemColors( focusTextColor, textColor, focusFillColor, fillColor );
        defaultRowGap = rowGap;
        defaultIndent = indent;
    }

    public final void onLayout() {
        setItems( null, itemIcons, itemLabels );
    }

    protected final void drawItem( Graphics g, Image image, char[][] lines, int iconWidth, int y, boolean focused, boolean flagged ) {
        int textHeight = getLineHeight() * lines.length;
        int rowHeight  = getItemHeight( image == null ? 0 : image.getHeight(), textHeight ) - rowGap;

        if ( focused || flagged ) {
            g.setColor( focusFillColor );
            g.fillRect( 0, y, contentWidth, rowHeight );
        } else if ( filled ) {
            g.setColor( itemFillColor );
            g.fillRect( 0, y, contentWidth, rowHeight );
        }
        if ( image != null ) {
            g.drawImage( image, MARGIN, y + ( rowHeight - image.getHeight() ) / 2, Graphics.LEFT | Graphics.TOP );
        }
        g.setFont( ( focused || flagged ) ? BOLD_FONT : PLAIN_FONT );
        g.setColor( focused ? focusTextColor : itemTextColor );
        // The text starts after the image column and the indent.
        int textX = MARGIN + iconWidth + MARGIN + indent;
        int textY = y + ( rowHeight - textHeight ) / 2;
        for ( int i = 0; i < lines.length; i++, textY += getLineHeight() ) {
            g.drawChars( lines[i], 0, lines[i].length, textX, textY, Graphics.LEFT | Graphics.TOP );
        }
    }

    /**
     * Width taken from each row besides the image column: the margins on both sides, the gap
     * after the image and the indent.
     */
    protected final int getMarginWidth() {
        return 3 * MARGIN + indent;
    }

    /**
     * Row height: the taller of image and text, the margins above and below, and the row gap.
     */
    protected final int getItemHeight( int imageHeight, int textHeight ) {
        return Math.max( imageHeight, textHeight ) + 2 * MARGIN + rowGap;
    }

    /**
     * Text is wrapped with the bold font, so it also fits when drawn bold.
     */
    protected final Font getFont() {
        return BOLD_FONT;
    }

    /**
     * Most lines kept per row: all of them with auto-fit, otherwise LINE_LIMIT.
     */
    protected final int getLineLimit() {
        return autoFit ? 100 : LINE_LIMIT;
    }

    protected final int getLineHeight() {
        return BOLD_FONT.getHeight();
    }

    /**
     * Fills the rows that are neither focused nor flagged with the fill colour.
     */
    public final void setFilled( boolean filled ) {
        this.filled = filled;
    }

    /**
     * With auto-fit each row grows to show all of its text. The rows are laid out again.
     */
    public final void setAutoFit( boolean autoFit ) {
        this.autoFit = autoFit;
        hideScrollbar();
        onLayout();
    }
}
