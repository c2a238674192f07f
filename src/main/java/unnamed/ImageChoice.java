/*
 * Draws a list menu whose entries are boxes holding an optional icon and wrapped text lines. The
 * constructor passes the icons and labels to ListMenu, records whether any item image exists and
 * the width of the first non-null one, then calls onLayout, which derives the shared box width
 * itemWidth from contentWidth. drawItem reads that width and the style flags to place each box,
 * icon and text. The setters call nothing else, so a change to compactImage reaches itemWidth only
 * when onLayout runs again.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageChoice extends ListMenu {

    private static final Font PLAIN_FONT  = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
    private static final Font BOLD_FONT   = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD , Font.SIZE_MEDIUM );
    /**
     * Height of one row in the plain face; drawItem uses it to size boxes and to step between
     * lines, even when the text is drawn bold.
     */
    private static final int  LINE_HEIGHT = PLAIN_FONT.getHeight();

    private boolean centered = true;
    private boolean compactImage = false;
    private boolean borderVisible = true;
    private boolean fillFocused = true;
    private boolean fillNormal = true;

    /**
     * Box width in pixels shared by all items, set by onLayout; in compact image mode onLayout
     * leaves it at its earlier value.
     */
    private int itemWidth;

    private boolean hasImage = false;
    private int imageWidth = 0;

    public ImageChoice( Image image, int iconAlign, String strg, Image[] itemImages, String[] itemStrgs ) {
        this( image, iconAlign, strg, itemImages, itemStrgs, false );
    }
    /**
     * Creates a list of items with graphic elements.
     * @param image image material to be displayed.
     * @param strg text content as a String.
     * @param itemImages images of the items.
     * @param itemStrgs texts of the items.
     */
    private ImageChoice( Image image, int iconAlign, String strg, Image[] itemImages, String[] itemStrgs, boolean centered ) {
        super( image, iconAlign, strg, itemImages, itemStrgs );
        this.compactImage = false;
        // Calculate if there are any images and the width of the first one ----------------------
        if ( itemImages != null ) {
            // The labelled block lets the break end the scan at the first non-null image, so later
            // images, even wider ones, do not change imageWidth.
            imageaggregator: {
                for ( int i=0; i<itemImages.length; i++ ) {
                    if ( itemImages[i] != null  ) {
                        hasImage = true;
                        this.imageWidth   = itemImages[i].getWidth();
                        break imageaggregator;
                    }
                }
            } // break imageaggregator
        }
        onLayout();
    }

    /**
     * Takes 6 px of margin off each side and, for non-compact images, the image width plus a 5 px
     * gap. Example: contentWidth 176 with a 24 px image gives 176 - 24 - 5 - 12 = 135; without
     * images it gives 164.
     */
    public final void onLayout() {
        setItems(null, itemIcons, itemLabels);
        if ( hasImage ) {
            if ( !compactImage ) {
                itemWidth = contentWidth - imageWidth - 5 - 2*6;
            }
        } else {
            itemWidth = contentWidth - 2*6;
        }
    }

    /**
     * Works out box, icon and text positions first, then paints the fill, frame, icon and text in
     * that order so text lands on top. The box starts 5 px below y and is LINE_HEIGHT per line
     * plus 6 px high, e.g. two 15 px lines give 36.
     */
    protected final void drawItem( Graphics g, Image image, char[][] lines, int iconWidth, int y, boolean focused, boolean flagged ){
        int imageX = 0;
        int imageY = 0;
        int textX  = 0;
        int textY  = 0;
        int boxX   = 0;
        int boxY   = 0;
        int boxWidth  = itemWidth;
        int boxHeight = LINE_HEIGHT * lines.length + 2*1 +4;
        int textAnchor;

        if ( image == null ) {
            if (centered) {
                boxX       = 6;
                textX      = contentWidth/2;
                textAnchor = Graphics.HCENTER | Graphics.TOP;
            } else {
                boxX       = 6;
                textX      = 10;
                textAnchor = Graphics.LEFT    | Graphics.TOP;
            }
            boxY   = y + 5;
            textY  = boxY +1 + 2;
        } else {
            // Both layouts start text at iconWidth + 15; non-compact moves the box to iconWidth +
            // 11 so the icon sits left of it, while compact starts box and icon at x 0 so the icon
            // is inside the box.
            if ( compactImage ) {
                imageX     = 0;
                boxX       = 0;
                textX      = iconWidth + 6 + 1*5 +1 + 3;
                textAnchor = Graphics.LEFT | Graphics.TOP;
            } else {
                imageX     = 6;
                boxX       = iconWidth + 6 + 5;
                textX      = iconWidth + 6 + 1*5 +1 + 3;
                textAnchor = Graphics.LEFT | Graphics.TOP;
            }
            boxY = y + 5;
            int imageHeight = image.getHeight();
            // A tall icon sets the box height: compact adds 2 px and puts the text 2 px below the
            // icon top, otherwise the box equals the icon and the text is centred. Example: a 40
            // px icon with two 15 px lines gives textY = boxY + 5.
            if ( imageHeight > boxHeight ) {
                if ( compactImage ) {
                    boxHeight = imageHeight + 2*1;
                    imageY  = y + 1 + 1;
                    textY   = imageY + 2;
                } else {
                    boxHeight = imageHeight;
                    imageY  = boxY;
                    textY   = boxY + ( imageHeight - LINE_HEIGHT * lines.length ) / 2;
                }
            } else {
                // Otherwise icon and text are each centred in the box. Example: box 36, icon 20,
                // two 15 px lines give imageY = boxY + 8 and textY = boxY + 3.
                imageY  = boxY + ( boxHeight - imageHeight ) / 2;
                textY   = boxY + ( boxHeight - LINE_HEIGHT * lines.length ) / 2;
            }
        }
        if ( focused ) {
            if ( fillFocused ) {
                g.setColor( focusFillColor );
                g.fillRect( boxX, boxY, boxWidth, boxHeight );
            }
            // This reduces to borderVisible or not fillFocused, so a focused item with its fill
            // turned off still gets a frame. The top, left and right edges lie one pixel outside
            // the box, the bottom edge inside it.
            if ( borderVisible  || (!borderVisible && !fillFocused)) {
                g.setColor( 0x000000 );
                g.fillRect( boxX, boxY + boxHeight - 1, boxWidth, 1 );
                g.fillRect( boxX + boxWidth - 1 + 1, boxY, 1, boxHeight );
                g.setColor( 0xFFEEEE );
                g.fillRect( boxX, boxY - 1, boxWidth, 1 );
                g.fillRect( boxX - 1, boxY - 1 , 1, boxHeight );
            }
        } else {
            // A flagged item is always filled and never framed, whatever fillNormal is.
            if ( flagged ) {
                g.setColor( focusFillColor );
                g.fillRect( boxX, boxY, boxWidth, boxHeight );
            } else {
                if ( fillNormal ) {
                    g.setColor( itemFillColor );
                    g.fillRect( boxX, boxY, boxWidth, boxHeight );
                }
                // Same edges as the focused frame with the two colours swapped, drawn only when
                // borders are on and either the focused fill is off or the normal fill is on.
                if ( borderVisible && (!fillFocused || fillNormal)) {
                    g.setColor( 0xFFEEEE );
                    g.fillRect( boxX, boxY + boxHeight - 1, boxWidth, 1 );
                    g.fillRect( boxX + itemWidth - 1 + 1, boxY, 1, boxHeight );
                    g.setColor( 0x000000 );
                    g.fillRect( boxX, boxY - 1, boxWidth, 1 );
                    g.fillRect( boxX - 1, boxY - 1 , 1, boxHeight );
                }
            }
        }
        if ( image != null ) {
            g.drawImage( image, imageX, imageY, Graphics.LEFT | Graphics.TOP );
        }
        // Focused and flagged items share the bold face; only focus switches the colour to
        // focusTextColor.
        if ( focused ) {
            g.setFont( BOLD_FONT );
            g.setColor( focusTextColor );
        } else if ( flagged ) {
            g.setFont( BOLD_FONT );
            g.setColor( itemTextColor );
        } else {
            g.setFont( PLAIN_FONT );
            g.setColor( itemTextColor );
        }
        for (int i=0; i<lines.length; i++, textY+=LINE_HEIGHT) {
            g.drawChars( lines[i], 0, lines[i].length, textX, textY, textAnchor );
        }
    }

    final protected int getMarginWidth( ) {
        if ( hasImage ) {
            if ( compactImage ) {
                return -1;
            }
            return 25;
        }
        return 20;
    }

    /**
     * Height is at least textHeight + 6, plus 10 px. Example: text 20 with an icon of 30 gives 40,
     * and an icon of 20 gives 36.
     */
    protected final int getItemHeight( int iconHeight, int textHeight ){
        return (iconHeight > textHeight + 6) ?
               iconHeight + 2*5  :
               textHeight + 6 + 2*5;
    }

    protected final Font getFont(){
        return BOLD_FONT;
    }

    protected final int getLineLimit(){
        return 4;
    }

    protected final int getLineHeight(){
        return BOLD_FONT.getHeight();
    }

    static public int getIconSize(){
        return BOLD_FONT.getHeight();
    }

    /**
     * This method is used to display a border
     * for the items in the list.
     */
    public final void setBorderVisible( boolean drawBorder ){
        this.borderVisible = drawBorder;
    }

    /**
     * Disables the colour fill for the selected
     * item in the menu; the argument is ignored.
     */
    public final void setFillFocused( boolean fillFocused ){
        this.fillFocused = false;
    }

    /**
     * Disables the colour fill for no-selected
     * items in the menu; the argument is ignored.
     */
    public final void setFillNormal( boolean fillNormal ){
        this.fillNormal = false;
    }

    /**
     * Enables the compact image layout; the argument is ignored.
     */
    public final void setCompactImage( boolean compact ){
        this.compactImage = true;
    }

    /**
     * Lets up and down wrap around the ends of the list.
     */
    public final void setWrap( boolean wrap ){
        this.wrapAround = wrap;
    }


}
