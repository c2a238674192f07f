/*
 * Shows an image, a wrapped description, or both, centered on the screen, then notifies the
 * command listener. A background thread waits in 100 ms ticks for up to displayTicks ticks,
 * stopping early once a key or command sets dismissed, then calls commandAction(null, null) and
 * disposes the screen. When displayTicks is 0 or less no thread starts at construction, and the
 * first dismissal starts one that ends at once. displayTicks and imageAbove are static, so every
 * instance shares them.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen implements Runnable, CommandListener {
    private static boolean paused = false;
    /**
     * 20 ticks of 100 ms gives two seconds.
     */
    private static int displayTicks = 20;
    private boolean dismissed = false;
    /**
     * Chooses whether the image goes above or below the text when both fit.
     */
    private static boolean imageAbove = true;
    private Image image;
    private String text; //description
    private int imageX, imageY;
    private int textX, textY;
    private char[][] textLines = null;

    public SplashScreen(final Image image, final String desc) {
        super(true);
        this.image = image;
        this.text = desc;

        // getAvailableArea measures with this same font, so its result matches the layout done
        // here.
        this.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

        onLayout();
        canvas.setCommandListener(this);
        if (displayTicks > 0) {
            new Thread(this).start();
        }
    }

    public final void onLayout() {
        int imageHeight = 0;
        int textHeight = 0;

        if (image != null) {
            imageHeight = image.getHeight();
            imageX = contentWidth / 2;
        }
        if (text != null) {
            // Text wraps to the full content width; the block's height is line height times line
            // count.
            textLines = TextUtils.wrapText(text.toCharArray(), font, contentWidth, 100);
            textHeight = font.getHeight() * textLines.length;
            textX = contentWidth / 2;
        }
        if (image != null && textLines != null) {
            // First case: both fit with a 10-pixel gap, and the whole block is centered in
            // usableHeight.
            if (imageHeight + textHeight + 10 < bodyHeight) {
                if (imageAbove) {
                    imageY = (usableHeight - (imageHeight + textHeight + 10)) / 2;
                    textY = imageY + imageHeight + 10;
                } else {
                    textY = (usableHeight - (imageHeight + textHeight + 10)) / 2;
                    imageY = textY + textHeight + 10;
                }
            } else if (imageHeight + textHeight < bodyHeight) {
                // Second case: no room for the fixed gap, so the free space is cut in three, one
                // part above and two between. Example: usableHeight 200, image 80 and text 60 give
                // gap 20, imageY 20 and textY 140, so the text ends at 200.
                final int gap = (usableHeight - (imageHeight + textHeight)) / 3;
                if (imageAbove) {
                    imageY = gap;
                    textY = imageY + imageHeight + (gap << 1);
                } else {
                    textY = gap;
                    imageY = textY + textHeight + (gap << 1);
                }
            } else {
                // Third case: the two are too tall together, so the text is dropped and only the
                // image is centered; paintContent then skips the text.
                imageY = (usableHeight - imageHeight) / 2;
                textLines = null;
            }
        } else {
            if (image != null) {
                imageY = (usableHeight - imageHeight) / 2;
            }
            if (text != null) {
                textY = (usableHeight - textHeight) / 2;
            }
        }
    }

    public final void paintContent(final Graphics g) {
        if (image != null) {
            g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.HCENTER);
        }
        if (textLines != null) {
            int y = textY;
            final int lines = textLines.length;
            final int lineHeight = font.getHeight();

            g.setColor(contentTextColor);
            g.setFont(font);
            for (int i = 0; i < lines; i++) {
                // Each line is centered on textX by the HCENTER anchor.
                g.drawChars(textLines[i], 0, textLines[i].length, textX, y, Graphics.TOP | Graphics.HCENTER);
                y += lineHeight;
            }
        }
    }

    public final void dispose() {
        image = null;
        if (textLines != null) {
            for (int p = 0; p < textLines.length; p++) {
                textLines[p] = null;
            }
            textLines = null;
        }
        super.dispose();
    }

    public final void run() {
        try {
            // Checking dismissed on each tick lets a key press end the wait within about 100 ms.
            for (int t = 0; t < displayTicks && !dismissed; ++t) {
                Thread.sleep(100L);
            }
        } catch (InterruptedException e) {
        } finally {
            // In finally, so an interrupt still leads to the listener getting a null command and
            // null displayable before disposal.
            commandListener.commandAction(null, null);
            dispose();
        }
    }

    public final void commandAction(final Command c, final Displayable d) {
        // Without a timer, the dismissal starts the thread that tells the listener.
        if (displayTicks <= 0 && !this.dismissed) {
            new Thread(this).start();
        }
        // Set after the check, so only the first dismissal can start a thread; with a positive
        // displayTicks the running thread sees this flag instead.
        this.dismissed = true;
        showLoading();
    }

    public final void onKey(final int key) {
        // Same handling as commandAction, so a key press and a command both dismiss the screen.
        if (displayTicks <= 0 && !this.dismissed) {
            new Thread(this).start();
        }
        this.dismissed = true;
        showLoading();
    }

    public static int[] getAvailableArea(final String desc) {
        final Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Entries 0 and 1 of touchRegions[3] serve as width and height, and the text wraps at that
        // width.
        final int[] area = {BaseScreen.touchRegions[3][0], BaseScreen.touchRegions[3][1]};
        if (desc != null) {
            final int lines = TextUtils.wrapText(desc.toCharArray(), f, area[0], 100).length;
            final int lineHeight = f.getHeight();
            final int textHeight = lineHeight * lines;

            // Takes off the text height plus the same 10-pixel gap onLayout uses. Example: two
            // lines of 16 pixels remove 42 pixels.
            area[1] -= (textHeight + 10);
        }
        return area;
    }

    /**
     * Sets how long the splash screen stays, in ticks of 100 ms.
     *
     * @param ticks number of ticks
     */
    public static void setDisplayTicks(final int ticks) {
        // Being static, it affects screens built later and also the wait loop and dismissal checks
        // of existing screens.
        SplashScreen.displayTicks = ticks;
    }
}
