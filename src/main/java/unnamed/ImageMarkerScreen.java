/*
 * Shows an image with markers at given points and lets the user step through them with the
 * direction keys. The selected index drives the rest: its label becomes the screen content, its
 * enabled flag chooses which of two command groups the screen shows, and scrollToSelected shifts
 * the image offsets so its marker stays inside the body. onLayout sets the starting offsets,
 * paintContent draws from them, and FIRE passes a select command to the listener.
 */
package unnamed;

import com.obvidor.mastermold.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ImageMarkerScreen extends BaseScreen {
    private Image image;
    private int imageWidth, imageHeight, imageOffsetX, imageOffsetY;
    /**
     * Number of markers, taken from labels.length; the point and enabled arrays are read at
     * indexes 0 to count - 1.
     */
    private int count;
    private int[] pointX;
    private int[] pointY;
    private String[] labels;
    /**
     * markerSize is the diameter of the selected marker, and of every marker in style 0; selected
     * starts at 0, the first label.
     */
    private int markerSize, selected, selectedTextColor, textColor, selectedMarkerColor, markerColor;
    private boolean wrap = false, enabled[];
    /**
     * Half the marker size plus two pixels of margin, which scrollToSelected keeps on screen
     * around the selected point.
     */
    private int markerRadius;
    private Command[][] commandGroups;

    /**
     * 0 draws numbered discs; any other value draws small dots colored by enabled.
     */
    private int style;

    public ImageMarkerScreen(final Image contentIcon, final int iconAlign, final Image image, final int[] pointsX,
            final int[] pointsY, final String[] labels, final boolean[] enabled, final Command[][] commands) {
        super(false);
        // labels must be non-empty, and pointsX, pointsY and enabled must be at least as long as
        // labels.
        this.count = labels.length;

        this.pointX = pointsX;
        this.pointY = pointsY;
        this.labels = labels;
        this.enabled = enabled;
        this.image = image;
        this.commandGroups = commands;

        setContent(contentIcon, iconAlign, labels[0]);
        // The style field is still 0 here, so a new screen starts with numbered markers and a
        // markerSize measured from textFont.
        setStyle(style);
        onLayout();
    }

    /**
     * Called by the constructor; running it again resets the offsets and discards any scrolling
     * done by scrollToSelected.
     */
    public final void onLayout() {
        if (image != null) {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            // An image smaller than the body is centered. A larger one starts at the top-left and
            // is moved by scrollToSelected.
            if (imageHeight >= bodyHeight) {
                imageOffsetY = 0;
            } else {
                imageOffsetY = (bodyHeight - imageHeight) / 2;
            }
            if (imageWidth >= contentWidth) {
                imageOffsetX = 0;
            } else {
                imageOffsetX = (contentWidth - imageWidth) / 2;
            }
        }
    }

    public final void paintContent(final Graphics g) {
        if (image != null) {
            // After scrolling the offsets can be negative, which moves the image and all markers
            // left or up together.
            g.translate(imageOffsetX, imageOffsetY);
            // Draw the image
            g.drawImage(image, 0, headerHeight, Graphics.TOP | Graphics.LEFT);
            // Draw unhighlighted markers first
            for (int m = 0; m < count; ++m) {
                if (m != selected) {
                    if (style == 0) {
                        g.setColor(markerColor);
                        // Points are in image pixels; the disc is centered on them, with
                        // headerHeight added to match where the image is drawn.
                        g.fillArc(pointX[m] - markerSize / 2, headerHeight + pointY[m] - markerSize / 2,
                                markerSize, markerSize, 0, 360);
                        g.setColor(textColor);
                        g.setFont(font);
                        // Marker numbers are shown one-based, so index 0 reads as 1.
                        g.drawString(String.valueOf(m + 1), pointX[m], headerHeight + pointY[m] - font.getHeight() / 2,
                                Graphics.TOP | Graphics.HCENTER);
                    } else {
                        // In this style the color shows enabled[m], not the selection. The
                        // selected marker differs only by its larger size.
                        if (enabled[m]) {
                            g.setColor(selectedMarkerColor);
                        } else {
                            g.setColor(markerColor);
                        }
                        g.fillArc(pointX[m] - 2, headerHeight + pointY[m] - 2, 4, 4, 0, 360);
                    }
                }
            }
            // Draw highlighted marker last
            if (style == 0) {
                g.setColor(selectedMarkerColor);
                g.fillArc(pointX[selected] - markerSize / 2, headerHeight + pointY[selected] - markerSize / 2,
                        markerSize, markerSize, 0, 360);
                g.setColor(selectedTextColor);
                // The selected number uses textFont while the others use font; markerSize was
                // sized from textFont.
                g.setFont(textFont);
                g.drawString(String.valueOf(selected + 1), pointX[selected], headerHeight + pointY[selected] - textFont.getHeight() / 2,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                if (enabled[selected]) {
                    g.setColor(selectedMarkerColor);
                } else {
                    g.setColor(markerColor);
                }
                g.fillArc(pointX[selected] - markerSize / 2, headerHeight + pointY[selected] - markerSize / 2,
                        markerSize, markerSize, 0, 360);
            }

        }
    }

    /** Handle navigation between the markers. */
    public final void onKey(final int key) {
        // UP and RIGHT both advance, LEFT and DOWN both go back; other game actions are ignored.
        switch (canvas.getGameAction(key)) {
            case Canvas.UP:
            case Canvas.RIGHT:
                // Moving forward stops at the last marker unless wrap is set, in which case it
                // goes back to 0. An enabled marker gets commandGroups[0], any other gets
                // commandGroups[1].
                if (selected < count - 1 || wrap) {
                    if (selected < count - 1) {
                        ++selected;
                    } else if (wrap) {
                        selected = 0;
                    }
                    setContent(icon, iconAlign, labels[selected]);
                    if (enabled[selected]) {
                        Main.setScreenCommands(this, commandGroups[0]);
                    } else {
                        Main.setScreenCommands(this, commandGroups[1]);
                    }
                    scrollToSelected();
                    canvas.repaint();
                }
                break;
            case Canvas.LEFT:
            case Canvas.DOWN:
                // Mirror of the forward case: at 0 the selection stays unless wrap is set, which
                // jumps to count - 1. Example: count 5, selected 0 and wrap on gives 4.
                if (selected > 0 || wrap) {
                    if (selected > 0) {
                        --selected;
                    } else if (wrap) {
                        selected = count - 1;
                    }
                    setContent(icon, iconAlign, labels[selected]);
                    if (enabled[selected]) {
                        Main.setScreenCommands(this, commandGroups[0]);
                    } else {
                        Main.setScreenCommands(this, commandGroups[1]);
                    }
                    scrollToSelected();
                    canvas.repaint();
                }
                break;
            case Canvas.FIRE:
                // FIRE reports List.SELECT_COMMAND with the canvas as the source, and only when a
                // listener is set.
                if (commandListener != null) {
                    commandListener.commandAction(List.SELECT_COMMAND, canvas);
                }
                break;
        }
    }

    /** Free up some memory. */
    public final void dispose() {
        this.pointX = null;
        this.pointY = null;
        this.labels = null;
        image = null;
        super.dispose();
    }

    /**
     * Style 0 uses all four colors; other styles use only the two marker colors, chosen by enabled
     * rather than by selection.
     */
    public final void setColors(final int selectedTextColor, final int textColor, final int selectedMarkerColor, final int markerColor) {
        this.selectedTextColor = selectedTextColor;
        this.textColor = textColor;
        this.selectedMarkerColor = selectedMarkerColor;
        this.markerColor = markerColor;
    }

    public final void setWrap(final boolean wrap) {
        this.wrap = wrap;
    }

    public final int getSelectedIndex() {
        return this.selected;
    }

    /**
     * The index is not range-checked, so it must lie in 0 to count - 1; unlike onKey, the screen
     * commands are left as they were.
     */
    public final void setSelectedIndex(final int index) {
        this.selected = index;
        setContent(icon, iconAlign, labels[index]);
        scrollToSelected();
        canvas.repaint();
    }

    /** Scroll the image so that the selected marker stays visible. */
    private void scrollToSelected() {
        // If the marker's left edge, radius margin included, falls left of the body, the image
        // shifts so that edge lands at x 0.
        if (imageOffsetX + pointX[selected] - markerRadius < 0) {
            // adjust so image is moved to the right side
            imageOffsetX = -pointX[selected] + markerRadius;
            // When the image is wider than the body a positive offset would leave a gap at its
            // left, so it is clamped to 0.
            if (imageOffsetX > 0 && imageWidth > contentWidth) {
                imageOffsetX = 0;
            }
        } else if (imageOffsetX + pointX[selected] + markerRadius > contentWidth - 1) {
            // adjust so image moves to left side
            imageOffsetX = contentWidth - pointX[selected] - markerRadius - 1;
            // Example: contentWidth 100, imageWidth 300, radius 12 and point x 250 from offset 0
            // gives 262 > 99, so the offset becomes 100 - 250 - 12 - 1 = -163 and the marker's
            // right edge lands on pixel 99. For x 295 it would be -208, clamped to -200 so the
            // image's right edge meets the body's.
            if (imageOffsetX < contentWidth - imageWidth && imageWidth > contentWidth) {
                imageOffsetX = contentWidth - imageWidth;
            }
        }

        // Vertical scrolling follows the same rules against bodyHeight and imageHeight.
        if (imageOffsetY + pointY[selected] - markerRadius < 0) {
            // adjust so image is moved to bottom
            imageOffsetY = -pointY[selected] + markerRadius;
            if (imageOffsetY > 0 && imageHeight > bodyHeight) {
                imageOffsetY = 0;
            }
        } else if (imageOffsetY + pointY[selected] + markerRadius > bodyHeight - 1) {
            // adjust so image moves to top
            imageOffsetY = bodyHeight - pointY[selected] - markerRadius - 1;
            if (imageOffsetY < bodyHeight - imageHeight && imageHeight > bodyHeight) {
                imageOffsetY = bodyHeight - imageHeight;
            }
        }
    }

    public final void setStyle(final int style) {
        this.style = style;
        if (style == 0) {
            // The disc must hold a two-digit number, so its diameter is the larger of the width of
            // "88" and the font height, each plus 2.
            markerSize = textFont.stringWidth("88") + 2;
            if (textFont.getHeight() + 2 > markerSize) {
                markerSize = textFont.getHeight() + 2;
            }
        } else {
            // Other styles use a fixed 10-pixel selected dot.
            markerSize = 10;
        }
        // Example: markerSize 20 gives markerRadius 12.
        markerRadius = 2 + (markerSize / 2);
    }
}
