/*
 * Provides the base for full-screen canvas screens: it owns a canvas and paints each frame in
 * layers. The layers are the body background, an optional overlay image, the subclass content, a
 * header with icon and wrapped caption, a five-button touch panel, progress and scroll bars, and
 * finally a modal layer. Subclasses supply paintContent, onLayout and onKey, while layout derives
 * the usable sizes from the canvas size and the visibility flags and must run after any of them
 * changes. The first pointer release opens the touch panel, whose taps are turned into game-action
 * key codes, and any real key press closes it again. Most styling, the overlay image and all panel
 * state are static, so every screen shares them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public abstract class BaseScreen
{
    private static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font plainFont;
    /**
     * Selects the input and overlay state: 0 passes keys to onKey, 1 draws the loading banner, 2
     * the message box and 3 the progress dialog. Modes 2 and 3 also pass every colour painted
     * beneath the overlay through lighten, which dims the screen behind it.
     */
    private int mode;
    protected int contentTextColor;
    /**
     * The chained assignment sets plainFont and defaultFont to the same plain medium system font.
     */
    private static Font defaultFont = plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected Font font;
    /**
     * Caps how many wrapped caption lines setContent keeps. The constructor sets it to 2, and a
     * change only shows after the next setContent call.
     */
    private int lineLimit;
    protected Image icon;
    protected int iconAlign;
    private String[] lines;
    /**
     * Static initializers run in textual order, so boldFont above is already set here. Moving this
     * declaration above boldFont would leave defaultTextFont null.
     */
    private static Font defaultTextFont = boldFont;
    protected Font textFont;
    /**
     * Height of the icon plus caption block at the top. layout subtracts it from bodyHeight only
     * while an icon or caption lines exist.
     */
    protected int headerHeight;
    private int iconX;
    private int scrollOffset;
    private int textX;
    private int textY;
    private int textColor;
    private int headerColor;
    protected int bgColor;
    /**
     * The overlay image and its anchor are shared by all screens, but each instance keeps its own
     * overlayX and overlayY. Creating any screen resets the image to null.
     */
    private static Image overlayImage;
    private static int overlayAlign;
    private int overlayX;
    private int overlayY;
    private static final int[] cursorIds;
    private static final int[] gameActions;
    private static boolean cursorActive;
    private static boolean cursorLoaded;
    /**
     * Id of the panel button under the current touch, or -1 when none. pointerReleased fires a
     * button only if the release lands on this same id.
     */
    private static int cursorIndex;
    private static boolean cursorPressed;
    /**
     * Height of the bottom touch panel. layout subtracts it from usableHeight while cursorActive
     * is set.
     */
    private static int panelHeight;
    private static Image[] cursorImages;
    private static Image[] cursorFocusedImages;
    private static int sizeIndex;
    private static int cursorPadding;
    private static int cursorX;
    private static int cursorY;
    /**
     * Right edge of each panel button, measured from cursorX and in ascending order. The last
     * entry equals the full panel width, so button j spans from entry j-1 (or 0) up to entry j.
     */
    private static int[] cursorOffsets;
    public boolean progressVisible;
    private int progressX;
    private int progressY;
    private int progressWidth;
    private int progressInnerWidth;
    private int progressFilled;
    private int progressCapacity;
    private int progressTotal;
    public boolean scrollVisible;
    private int scrollX;
    private int scrollY;
    private int scrollHeight;
    private int scrollInnerHeight;
    private int scrollFilled;
    private int scrollCapacity;
    private int scrollTotal;
    protected CommandListener commandListener;
    public static Command nextCommand;
    public static Command previousCommand;
    private static int menuTextColor;
    private static int menuBackColor;
    private static int menuBorderColor;
    private static String submitText;
    private static String exitText;
    private static String selectText;
    private static int dialogTextColor;
    private static int dialogBorderColor;
    private static int dialogShadowColor;
    private static int dialogBackColor;
    private static int btnIcons;
    private static String waitText;
    private static int[] waitColors;
    private static Font loadingFont;
    protected Canvas canvas;
    protected int canvasWidth;
    protected int contentWidth;
    protected int usableHeight;
    private int canvasHeight;
    protected int bodyHeight;
    /**
     * Five width and height pairs filled by initTouchRegions, one row per region.
     */
    public static int[][] touchRegions;
    /**
     * Once set by dispose, paint returns at once, so a late repaint does nothing.
     */
    private boolean disposed;
    
    static {
        // These must stay the identity 0..4. Hit tests return these ids, and pointerReleased uses
        // them directly as indexes into gameActions.
        cursorIds = new int[] { 0, 1, 2, 3, 4 };
        gameActions = new int[] { Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE, Canvas.UP, Canvas.DOWN };
        BaseScreen.cursorActive = false;
        BaseScreen.cursorLoaded = false;
        BaseScreen.nextCommand = new Command("Siguiente", Command.ITEM, 8);
        BaseScreen.previousCommand = new Command("Anterior", Command.ITEM, 8);
        BaseScreen.menuTextColor = 0;
        BaseScreen.menuBackColor = 16777215;
        BaseScreen.menuBorderColor = 16777215;
        BaseScreen.submitText = "Opciones";
        BaseScreen.exitText = "Cancelar";
        BaseScreen.selectText = "Seleccionar";
        BaseScreen.dialogTextColor = 16777215;
        BaseScreen.dialogBorderColor = 255;
        BaseScreen.dialogShadowColor = 0;
        BaseScreen.dialogBackColor = 16777215;
        BaseScreen.btnIcons = -1;
        BaseScreen.waitText = "Cargando...";
        BaseScreen.waitColors = new int[] { 0, 16777215 };
        loadingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }
    
    /**
     * The static panel press state is reset for every new screen, but cursorActive is not, so an
     * open panel stays open across screens. The canvas must exist before setCommandListener and
     * layout, since both call into it.
     */
    public BaseScreen(final boolean canvasWidth) {
        this.disposed = false;
        try {
            // Prefer the Nokia full-screen canvas when the platform provides it
            Class.forName("com.nokia.mid.ui.FullCanvas");
            this.canvas = (Canvas)Class.forName("com.obvidor.util.CanvasNokia").newInstance();
            ((ScreenHost)this.canvas).setOwner(this);
        }
        catch (Exception ex) {
            this.canvas = new GameCanvas(this);
        }
        this.setCommandListener(null);
        this.contentTextColor = 0;
        this.font = BaseScreen.defaultFont;
        this.textColor = 0;
        this.headerColor = 0;
        this.textFont = BaseScreen.defaultTextFont;
        this.headerHeight = 0;
        this.bgColor = 0;
        BaseScreen.overlayImage = null;
        BaseScreen.overlayAlign = 0;
        this.lineLimit = 2;
        // layout reads the canvas size, so usableHeight and bodyHeight are valid before the first
        // subclass onLayout.
        this.layout();
        this.layoutCursor();
        BaseScreen.cursorPressed = false;
        BaseScreen.cursorIndex = -1;
    }
    
    public abstract void paintContent(final Graphics g);
    
    public abstract void onLayout();
    
    public abstract void onKey(final int keyCode);
    
    /**
     * Drops the canvas reference and requests garbage collection. Afterwards paint is a no-op.
     */
    public void dispose() {
        this.canvas = null;
        this.disposed = true;
        System.gc();
    }
    
    /**
     * Every coordinate is offset by the negated current translation, so these layers land at fixed
     * canvas positions whatever translation is active. The header is filled after paintContent,
     * which covers any content drawn into the header band.
     */
    public final void paint(final Graphics g) {
        if (this.disposed) {
            return;
        }
        g.setColor((this.mode != 2 && this.mode != 3) ? this.bgColor : lighten(this.bgColor));
        // The fill starts below the header and spans contentWidth, which leaves the 8 px scrollbar
        // column unpainted here.
        g.fillRect(-g.getTranslateX(), -g.getTranslateY() + this.headerHeight, this.contentWidth, this.bodyHeight);
        if (BaseScreen.overlayImage != null) {
            if (this.scrollVisible) {
                g.drawImage(BaseScreen.overlayImage, -g.getTranslateX() + this.overlayX, -g.getTranslateY() + this.overlayY, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawImage(BaseScreen.overlayImage, -g.getTranslateX() + this.overlayX, -g.getTranslateY() + this.overlayY, Graphics.TOP | Graphics.LEFT);
            }
        }
        this.paintContent(g);
        if (this.headerHeight > 0) {
            g.setColor((this.mode != 2 && this.mode != 3) ? this.headerColor : lighten(this.headerColor));
            g.fillRect(-g.getTranslateX(), -g.getTranslateY(), this.canvasWidth, this.headerHeight);
        }
        if (this.icon != null) {
            g.drawImage(this.icon, -g.getTranslateX() + this.iconX, -g.getTranslateY(), Graphics.TOP | Graphics.LEFT);
        }
        if (this.lines != null) {
            g.setFont(this.textFont);
            g.setColor((this.mode != 2 && this.mode != 3) ? this.textColor : lighten(this.textColor));
            int lineOffset = 0;
            for (int i = 0; i < this.lines.length; ++i) {
                // Each line is drawn one font height below the previous one, starting at textY,
                // which setContent placed 2 px under the icon.
                g.drawString(this.lines[i], -g.getTranslateX() + this.textX, -g.getTranslateY() + this.textY + lineOffset, Graphics.TOP | Graphics.LEFT);
                lineOffset += this.textFont.getHeight();
            }
        }
        // The panel is drawn only when it is open and its images loaded; a failed image load
        // therefore hides it.
        if (BaseScreen.cursorActive && BaseScreen.cursorLoaded) {
            g.setColor(2435114);
            g.fillRect(-g.getTranslateX(), -g.getTranslateY() + this.usableHeight, this.canvasWidth, BaseScreen.panelHeight);
            for (int j = 0; j < 5; ++j) {
                if (BaseScreen.cursorIndex == BaseScreen.cursorIds[j] && BaseScreen.cursorPressed) {
                    // A pressed button draws its normal image one panel height higher, above the
                    // panel, and its focused image in the normal slot. Button j starts at the
                    // previous button's right edge.
                    g.drawImage(BaseScreen.cursorImages[j], -g.getTranslateX() + BaseScreen.cursorX + ((j > 0) ? BaseScreen.cursorOffsets[j - 1] : 0), -g.getTranslateY() + BaseScreen.cursorY - BaseScreen.panelHeight, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(BaseScreen.cursorFocusedImages[j], -g.getTranslateX() + BaseScreen.cursorX + ((j > 0) ? BaseScreen.cursorOffsets[j - 1] : 0), -g.getTranslateY() + BaseScreen.cursorY, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    g.drawImage(BaseScreen.cursorImages[j], -g.getTranslateX() + BaseScreen.cursorX + ((j > 0) ? BaseScreen.cursorOffsets[j - 1] : 0), -g.getTranslateY() + BaseScreen.cursorY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (this.progressVisible) {
            final boolean dimmed = this.mode == 2 || this.mode == 3;
            // The bar frame is 8 px tall, and the thumb starts 1 px inside it, offset by
            // progressFilled.
            drawSelectionBox(g, this.progressX, this.progressY, this.progressWidth, 8, dimmed);
            drawBox(g, this.progressX + this.progressFilled + 1, this.progressY + 1, this.progressCapacity, 6, dimmed);
        }
        if (this.scrollVisible) {
            final boolean dimmed = this.mode == 2 || this.mode == 3;
            drawSelectionBox(g, this.scrollX, this.scrollY, 8, this.scrollHeight, dimmed);
            // Vertical version of the progress bar: the frame is 8 px wide, and the thumb starts 1
            // px in, offset by scrollFilled.
            drawBox(g, this.scrollX + 1, this.scrollY + this.scrollFilled + 1, 6, this.scrollCapacity, dimmed);
            if (this.progressVisible) {
                g.setColor(12829377);
                // When both bars are visible, this fills the 8x8 corner where they meet.
                g.fillRect(-g.getTranslateX() + this.progressX + this.progressWidth, -g.getTranslateY() + this.scrollY + this.scrollHeight, 8, 8);
            }
        }
        switch (this.mode) {
            case 1: {
                g.setColor(BaseScreen.waitColors[1]);
                // The loading banner is a box 4 px wider and taller than the text, at 2 px from
                // the corner. The text sits at 4 px, which gives 2 px of padding inside the box.
                g.fillRect(-g.getTranslateX() + 2, -g.getTranslateY() + 2, BaseScreen.loadingFont.stringWidth(BaseScreen.waitText) + 4, BaseScreen.loadingFont.getHeight() + 4);
                g.setFont(BaseScreen.loadingFont);
                g.setColor(BaseScreen.waitColors[0]);
                g.drawString(BaseScreen.waitText, -g.getTranslateX() + 4, -g.getTranslateY() + 4, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 2: {
                MessageBox.paint(g);
                break;
            }
            case 3: {
                ProgressDialog.paint(g);
                break;
            }
        }
    }
    
    public final void keyPressed(final int keyCode) {
        this.handleKey(keyCode, false);
    }
    
    /**
     * fromPanel is true only for taps forwarded from the touch panel. A real key while the panel
     * is open only closes it, and that key is consumed rather than passed to onKey. In mode 1 and
     * mode 3, keys are ignored.
     */
    private void handleKey(final int keyCode, final boolean fromPanel) {
        if (BaseScreen.cursorActive && !fromPanel) {
            BaseScreen.cursorActive = false;
            // Hiding the bars runs layout, which by now sees cursorActive false and gives the
            // panel height back to usableHeight before onLayout runs.
            this.hideProgress();
            this.hideScrollbar();
            this.onLayout();
            this.canvas.repaint();
        }
        else if (this.mode == 0) {
            if (this.canvas.getGameAction(keyCode) == Canvas.FIRE && "SunMicrosystems_wtk".equals(System.getProperty("microedition.platform"))) {
                System.out.println(new StringBuffer().append("tecla=").append(keyCode).append(" action=").append(this.canvas.getGameAction(keyCode)).toString());
            }
            else {
                this.onKey(keyCode);
            }
        }
        else if (this.mode == 2) {
            final int gameAction = this.canvas.getGameAction(keyCode);
            if (gameAction == Canvas.FIRE) {
                // In message box mode, FIRE is reported to the command listener as the list select
                // command, with the canvas as the source.
                this.commandListener.commandAction(List.SELECT_COMMAND, this.canvas);
            }
            else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
                MessageBox.scroll(gameAction);
                this.canvas.repaint();
            }
        }
    }
    
    public final void pointerPressed(final int x, final int y) {
        if (BaseScreen.cursorActive) {
            // Remembers which button was pressed, or -1 when the touch missed the panel, and draws
            // it highlighted.
            BaseScreen.cursorIndex = this.hitTestCursor(x, y);
            BaseScreen.cursorPressed = true;
            this.canvas.repaint();
        }
    }
    
    public final void pointerReleased(final int x, final int y) {
        if (BaseScreen.cursorActive) {
            final int button = this.hitTestCursor(x, y);
            // The release must be on the same button as the press. A press on button 1 that is
            // dragged to button 2 still fires, because pointerDragged has updated cursorIndex.
            if (BaseScreen.cursorIndex == button && button != -1) {
                // The panel is driven through game actions. gameActions holds one game action per
                // button, and getKeyCode turns it into a device key code, so a tap reaches onKey
                // like a real key. Passing true keeps handleKey from treating it as a key that
                // closes the panel.
                this.handleKey(this.canvas.getKeyCode(BaseScreen.gameActions[button]), true);
                BaseScreen.cursorPressed = false;
                this.canvas.repaint();
            }
        }
        else {
            // The first opening picks the small or large layout from the width. A 240 px wide
            // canvas gets index 0, a panel height of 53 plus twice the padding, and offsets ending
            // at 217.
            if (!BaseScreen.cursorLoaded) {
                if (this.canvasWidth < 320) {
                    BaseScreen.sizeIndex = 0;
                }
                else {
                    BaseScreen.sizeIndex = 1;
                }
                BaseScreen.cursorPadding = (new int[2])[BaseScreen.sizeIndex];
                BaseScreen.panelHeight = new int[] { 53, 70 }[BaseScreen.sizeIndex] + (BaseScreen.cursorPadding << 1);
                BaseScreen.cursorOffsets = new int[][] { { 47, 88, 129, 170, 217 }, { 62, 116, 170, 224, 286 } }[BaseScreen.sizeIndex];
                // cursorActive is set before layout, so usableHeight shrinks by panelHeight before
                // the subclass re-lays out its content.
                BaseScreen.cursorActive = true;
                this.layout();
                this.onLayout();
                BaseScreen.cursorImages = new Image[5];
                BaseScreen.cursorFocusedImages = new Image[5];
                try {
                    for (int i = 0; i < 5; ++i) {
                        // Each button loads a normal and an "h" image from a folder named by
                        // sizeIndex. If any load throws IOException, cursorLoaded stays false, so
                        // paint skips the panel and hit tests return -1. Because cursorActive is
                        // already set, later releases take the first branch, and the load is only
                        // tried again after a key press has closed the panel.
                        BaseScreen.cursorImages[i] = Image.createImage(new StringBuffer().append("/img/cursor/").append(BaseScreen.sizeIndex).append("/").append(i).append(".png").toString());
                        BaseScreen.cursorFocusedImages[i] = Image.createImage(new StringBuffer().append("/img/cursor/").append(BaseScreen.sizeIndex).append("/").append(i).append("h.png").toString());
                    }
                    BaseScreen.cursorLoaded = true;
                }
                catch (IOException ex) {}
                this.layoutCursor();
            }
            else {
                // Reopening reuses the loaded images and only recomputes the sizes and the panel
                // position.
                BaseScreen.cursorActive = true;
                this.layout();
                this.onLayout();
                this.layoutCursor();
            }
            this.canvas.repaint();
        }
    }
    
    /**
     * Centres the panel horizontally using its full width: on a 240 px canvas with the small
     * layout, (240 - 217) / 2 = 11. The top sits at the usable height plus the padding, directly
     * below the content area.
     */
    public final void layoutCursor() {
        if (BaseScreen.cursorLoaded) {
            BaseScreen.cursorX = (this.canvasWidth - new int[] { 217, 286 }[BaseScreen.sizeIndex]) / 2;
            BaseScreen.cursorY = this.usableHeight + BaseScreen.cursorPadding;
        }
    }
    
    /**
     * While pressed, sliding off every button cancels the press, and sliding onto another button
     * moves the highlight to it. When not pressed, returning over the button first touched presses
     * it again.
     */
    public final void pointerDragged(final int x, final int y) {
        if (BaseScreen.cursorPressed) {
            final int button = this.hitTestCursor(x, y);
            if (button == -1) {
                BaseScreen.cursorPressed = false;
                this.canvas.repaint();
            }
            else if (BaseScreen.cursorIndex != button) {
                BaseScreen.cursorIndex = button;
                this.canvas.repaint();
            }
        }
        else if (BaseScreen.cursorIndex == this.hitTestCursor(x, y)) {
            BaseScreen.cursorPressed = true;
            this.canvas.repaint();
        }
    }
    
    /**
     * Only the left and top bounds are checked, and there is no bottom limit. The button is the
     * first one whose right edge exceeds dx, which relies on cursorOffsets ascending. With cursorX
     * 11 and x = 100, dx is 89, which is past 47 and 88 but under 129, so the result is id 2,
     * whose game action is FIRE. A dx at or past the last offset returns -1.
     */
    private int hitTestCursor(final int x, final int y) {
        if (!BaseScreen.cursorLoaded) {
            return -1;
        }
        final int dx = x - BaseScreen.cursorX;
        final int dy = y - (this.usableHeight + BaseScreen.cursorPadding);
        if (dx >= 0 && dy >= 0) {
            for (int i = 0; i < 5; ++i) {
                if (dx < BaseScreen.cursorOffsets[i]) {
                    return BaseScreen.cursorIds[i];
                }
            }
            return -1;
        }
        return -1;
    }
    
    /**
     * This is the single place that derives the usable area: the scrollbar takes 8 px of width,
     * the open panel takes panelHeight, the header and the progress bar take height. Anything that
     * changes these flags has to call it again.
     */
    private void layout() {
        this.canvasHeight = this.canvas.getHeight();
        this.usableHeight = this.canvasHeight;
        this.canvasWidth = this.canvas.getWidth();
        this.contentWidth = this.canvasWidth;
        if (this.scrollVisible) {
            this.contentWidth -= 8;
        }
        // This reads panelHeight, so it must not run with cursorActive set before pointerReleased
        // has computed panelHeight.
        this.usableHeight = (BaseScreen.cursorActive ? (this.canvasHeight - BaseScreen.panelHeight) : this.canvasHeight);
        this.bodyHeight = this.usableHeight;
        if (this.lines != null || this.icon != null) {
            this.bodyHeight -= this.headerHeight;
        }
        if (this.progressVisible) {
            this.bodyHeight -= 8;
        }
        this.layoutOverlay();
    }
    
    private void layoutOverlay() {
        if (BaseScreen.overlayImage != null) {
            // Uses the Graphics anchor bits LEFT, RIGHT, TOP and BOTTOM, with a 2 px margin.
            // Without either bit the image is centered, e.g. (232 - 40) / 2 = 96.
            if ((BaseScreen.overlayAlign & Graphics.LEFT) == Graphics.LEFT) {
                this.overlayX = 2;
            }
            else if ((BaseScreen.overlayAlign & Graphics.RIGHT) == Graphics.RIGHT) {
                this.overlayX = this.contentWidth - BaseScreen.overlayImage.getWidth() - 2;
            }
            else {
                this.overlayX = (this.contentWidth - BaseScreen.overlayImage.getWidth()) / 2;
            }
            // Vertical placement is inside the body band, starting at headerHeight, so the overlay
            // never covers the header.
            this.overlayY = this.headerHeight;
            if ((BaseScreen.overlayAlign & Graphics.TOP) == Graphics.TOP) {
                this.overlayY += 2;
            }
            else if ((BaseScreen.overlayAlign & Graphics.BOTTOM) == Graphics.BOTTOM) {
                this.overlayY += this.bodyHeight - BaseScreen.overlayImage.getHeight() - 2;
            }
            else {
                this.overlayY += (this.bodyHeight - BaseScreen.overlayImage.getHeight()) / 2;
            }
        }
    }
    
    /**
     * Returns to mode 0. Leaving mode 3 first cancels the progress dialog's animation.
     */
    public final void closeDialog() {
        if (this.mode == 3) {
            ProgressDialog.cancelAnimation();
        }
        this.mode = 0;
        this.canvas.repaint();
    }
    
    /**
     * Builds a temporary canvas by the same fallback as the constructor, only to read the screen
     * size. n is the bold text font height plus 4, and rows 0 and 2 are reduced by it. For a 320
     * px tall screen and a 16 px font, those rows get 300. Row 4 is always 8x8.
     */
    public static void initTouchRegions() {
        int width;
        int height;
        int height2;
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            final Canvas canvas = (Canvas)Class.forName("com.obvidor.util.CanvasNokia").newInstance();
            width = canvas.getWidth();
            height = canvas.getHeight();
            height2 = canvas.getHeight();
        }
        catch (Exception ex) {
            final GameCanvas defaultCanvas = new GameCanvas(null);
            width = defaultCanvas.getWidth();
            height = (height2 = defaultCanvas.getHeight());
        }
        final int n = BaseScreen.defaultTextFont.getHeight() + 4;
        BaseScreen.touchRegions = new int[5][2];
        BaseScreen.touchRegions[0][0] = width;
        BaseScreen.touchRegions[0][1] = height - n;
        BaseScreen.touchRegions[1][0] = width;
        BaseScreen.touchRegions[1][1] = height;
        BaseScreen.touchRegions[2][0] = width;
        BaseScreen.touchRegions[2][1] = height2 - n;
        BaseScreen.touchRegions[3][0] = width;
        BaseScreen.touchRegions[3][1] = height2;
        BaseScreen.touchRegions[4][0] = 8;
        BaseScreen.touchRegions[4][1] = 8;
    }
    
    /**
     * Resets scrollOffset and rebuilds the header. The header height is the icon height plus the
     * caption height, with the caption set 2 px below the icon. layout runs at the end so
     * bodyHeight and the overlay follow the new header.
     */
    public final void setContent(final Image icon, final int iconAlign, final String text) {
        this.icon = icon;
        this.iconAlign = iconAlign;
        this.scrollOffset = 0;
        // A null icon counts as zero height, so the caption starts at y = 2.
        final int iconHeight = (icon != null) ? icon.getHeight() : 0;
        if (icon != null) {
            // LEFT and RIGHT anchor bits place the icon at an edge, and anything else centers it.
            switch (iconAlign) {
                case Graphics.LEFT: {
                    this.iconX = 0;
                    break;
                }
                case Graphics.RIGHT: {
                    this.iconX = this.canvasWidth - icon.getWidth();
                    break;
                }
                default: {
                    this.iconX = (this.canvasWidth - icon.getWidth()) / 2;
                    break;
                }
            }
        }
        int textHeight;
        if (text != null && this.textFont != null) {
            this.textY = iconHeight + 2;
            // Text wraps to the canvas width minus a 2 px margin on each side, keeping at most
            // lineLimit lines.
            final char[][] wrapped = TextUtils.wrapText(text.toCharArray(), this.textFont, this.canvasWidth - 4, this.lineLimit);
            this.lines = new String[wrapped.length];
            for (int i = 0; i < this.lines.length; ++i) {
                this.lines[i] = new String(wrapped[i]);
            }
            // With a 16 px font and two lines the caption block is 36 px, and a 20 px icon above
            // it makes headerHeight 56.
            textHeight = this.textFont.getHeight() * this.lines.length + 4;
            // The last kept line is cut with "..." if it is still too wide for the margin width.
            this.lines[this.lines.length - 1] = TextUtils.truncate(this.lines[this.lines.length - 1], this.textFont, this.canvasWidth - 4, "...");
            if (this.lines.length == 1) {
                // A single line is centred, while several lines are left-aligned at the 2 px
                // margin.
                this.textX = (this.canvasWidth - this.textFont.stringWidth(this.lines[0])) / 2;
            }
            else {
                this.textX = 2;
            }
        }
        else {
            // A null text, or a null caption font, removes the caption entirely.
            this.lines = null;
            textHeight = 0;
        }
        this.headerHeight = iconHeight + textHeight;
        this.layout();
    }
    
    public final void setColors(final int textColor, final int headerColor) {
        this.textColor = textColor;
        this.headerColor = headerColor;
    }
    
    /**
     * Besides storing the menu colours, this also restyles the loading banner.
     */
    public static void setMenuColors(final int menuTextColor, final int menuBackColor, final int menuBorderColor) {
        BaseScreen.menuTextColor = menuTextColor;
        BaseScreen.menuBackColor = menuBackColor;
        BaseScreen.menuBorderColor = menuBorderColor;
        // The loading text is drawn with these colours.
        BaseScreen.waitColors = new int[] { menuTextColor, menuBackColor };
    }
    
    public static void setSoftkeyLabels(final String submitText, final String selectText, final String exitText) {
        BaseScreen.submitText = submitText;
        BaseScreen.exitText = exitText;
        BaseScreen.selectText = selectText;
    }
    
    public static void setDialogStyle(final int dialogTextColor, final int dialogBorderColor, final int dialogShadowColor, final int dialogBackColor, final int btnIcons) {
        BaseScreen.dialogTextColor = dialogTextColor;
        BaseScreen.dialogBorderColor = dialogBorderColor;
        BaseScreen.dialogShadowColor = dialogShadowColor;
        BaseScreen.dialogBackColor = dialogBackColor;
        BaseScreen.btnIcons = btnIcons;
    }
    
    /**
     * Sets the body colour and clears the shared overlay image for every screen.
     */
    public final void setBackgroundColor(final String s, final int n, final int bgColor) {
        this.bgColor = bgColor;
        BaseScreen.overlayImage = null;
    }
    
    /**
     * A null image removes the overlay but leaves the previous anchor in place. A non-null image
     * is positioned at once for this screen only; other screens reposition it on their next
     * layout.
     */
    public void setBackgroundImage(final int bgColor, final Image overlayImage, final int overlayAlign) {
        this.bgColor = bgColor;
        BaseScreen.overlayImage = overlayImage;
        if (overlayImage != null) {
            BaseScreen.overlayAlign = overlayAlign;
            this.layoutOverlay();
        }
    }
    
    public final void setContentTextColor(final int contentTextColor) {
        this.contentTextColor = contentTextColor;
    }
    
    public final void setFont(final Font font) {
        this.font = font;
    }
    
    /**
     * Acts only when the canvas is a ScreenHost. serviceRepaints blocks until the banner has been
     * painted, so it is visible when this returns.
     */
    public final void showLoading() {
        if (this.canvas instanceof ScreenHost) {
            this.mode = 1;
            this.canvas.repaint();
            this.canvas.serviceRepaints();
        }
    }
    
    /**
     * Switching from the progress dialog cancels its animation first. The message box is sized to
     * the width and the usable height, excluding the touch panel.
     */
    public final void showMenu(final String title, final String text) {
        if (this.mode == 3) {
            ProgressDialog.cancelAnimation();
        }
        this.mode = 2;
        MessageBox.configure(title, text, this.canvasWidth, this.usableHeight);
        this.canvas.repaint();
    }
    
    /**
     * Any running progress dialog is cancelled before a new one starts. This screen is passed to
     * the dialog along with the usable size.
     */
    public final void showDialog(final String title, final String message, final boolean showPercent) {
        if (this.mode == 3) {
            ProgressDialog.cancelAnimation();
        }
        this.mode = 3;
        ProgressDialog.show(this, title, message, showPercent, this.canvasWidth, this.usableHeight);
        this.canvas.repaint();
    }
    
    /**
     * The first parameter is not used, and the bar always starts at x = 0. The fill offset scales
     * position into the inner width, which is 2 px less than the bar: width 100 and total 50 with
     * position 10 gives 10 * 98 / 50 = 19. A zero total makes the integer division throw
     * ArithmeticException. layout then takes 8 px off bodyHeight.
     */
    protected final void setProgress(final int n, final int progressY, final int progressWidth, final int position, final int progressTotal) {
        this.progressVisible = true;
        this.progressX = 0;
        this.progressY = progressY;
        this.progressWidth = progressWidth;
        this.progressInnerWidth = progressWidth - 2;
        this.progressTotal = progressTotal;
        this.progressFilled = position * this.progressInnerWidth / progressTotal;
        this.progressCapacity = this.progressWidth * this.progressInnerWidth / this.progressTotal;
        this.layout();
    }
    
    /**
     * Mirrors setProgress on the vertical axis. The inner height is the height minus 2, and
     * position scales into it. layout then narrows contentWidth by 8 px for the bar column.
     */
    protected final void setScrollbar(final int scrollX, final int scrollY, final int scrollHeight, final int position, final int scrollTotal) {
        this.scrollVisible = true;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.scrollHeight = scrollHeight;
        this.scrollInnerHeight = scrollHeight - 2;
        this.scrollTotal = scrollTotal;
        this.scrollFilled = position * this.scrollInnerHeight / scrollTotal;
        this.scrollCapacity = this.scrollHeight * this.scrollInnerHeight / this.scrollTotal;
        this.layout();
    }
    
    /**
     * Each hide runs layout so the space the bar occupied returns to the content area.
     */
    public final void hideProgress() {
        this.progressVisible = false;
        this.layout();
    }
    
    public final void hideScrollbar() {
        this.scrollVisible = false;
        this.layout();
    }
    
    /**
     * Moves only the fill offset, using the size and total from the last setProgress. No layout or
     * repaint happens here.
     */
    protected final void setProgressFilled(final int position) {
        this.progressFilled = position * this.progressInnerWidth / this.progressTotal;
    }
    
    /**
     * Vertical counterpart of setProgressFilled, using the values stored by setScrollbar.
     */
    protected final void setScrollFilled(final int position) {
        this.scrollFilled = position * this.scrollInnerHeight / this.scrollTotal;
    }
    
    public final void addCommand(final Command command) {
        this.canvas.addCommand(command);
    }
    
    public final void removeCommand(final Command command) {
        this.canvas.removeCommand(command);
    }
    
    public final CommandListener getCommandListener() {
        return this.commandListener;
    }
    
    /**
     * The listener is kept here as well, because handleKey forwards FIRE in message box mode
     * directly to it.
     */
    public final void setCommandListener(final CommandListener commandListener) {
        this.commandListener = commandListener;
        this.canvas.setCommandListener(commandListener);
    }
    
    public final Canvas getCanvas() {
        return this.canvas;
    }
    
    public static void setLoadingText(final String loadingText) {
        BaseScreen.waitText = loadingText;
    }
    
    /**
     * Coordinates are taken as canvas positions and converted by subtracting the current
     * translation. The dimmed flag passes each of the three colours through lighten.
     */
    public static void drawSelectionBox(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean dimmed) {
        final int left = x - graphics.getTranslateX();
        final int top = y - graphics.getTranslateY();
        if (dimmed) {
            graphics.setColor(lighten(9013382));
        }
        else {
            graphics.setColor(9013382);
        }
        // Top and left edges use the first color, bottom and right the second, and the inside is
        // filled 2 px smaller. All positions are from the canvas origin, as in paint.
        graphics.drawLine(left, top, left + width - 2, top);
        graphics.drawLine(left, top + 1, left, top + height - 2);
        if (dimmed) {
            graphics.setColor(lighten(16645629));
        }
        else {
            graphics.setColor(16645629);
        }
        graphics.drawLine(left, top + height - 1, left + width - 1, top + height - 1);
        graphics.drawLine(left + width - 1, top, left + width - 1, top + height - 1);
        if (dimmed) {
            graphics.setColor(lighten(12829377));
        }
        else {
            graphics.setColor(12829377);
        }
        graphics.fillRect(left + 1, top + 1, width - 2, height - 2);
    }
    
    /**
     * Same edge and fill layout as drawSelectionBox, but with its own three colours. paint uses it
     * for the progress and scrollbar thumbs.
     */
    public static void drawBox(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean dimmed) {
        final int left = x - graphics.getTranslateX();
        final int top = y - graphics.getTranslateY();
        if (dimmed) {
            graphics.setColor(lighten(16777215));
        }
        else {
            graphics.setColor(16777215);
        }
        graphics.drawLine(left, top, left + width - 2, top);
        graphics.drawLine(left, top + 1, left, top + height - 2);
        if (dimmed) {
            graphics.setColor(lighten(0));
        }
        else {
            graphics.setColor(0);
        }
        graphics.drawLine(left, top + height - 1, left + width - 1, top + height - 1);
        graphics.drawLine(left + width - 1, top, left + width - 1, top + height - 1);
        if (dimmed) {
            graphics.setColor(lighten(15460840));
        }
        else {
            graphics.setColor(15460840);
        }
        graphics.fillRect(left + 1, top + 1, width - 2, height - 2);
    }
    
    /**
     * Adds 0x66 to each channel and clamps it at 0xFF independently. For example, lighten(0) is
     * 0x666666, and a channel of 0xF0 becomes 0x156, which is capped to 0xFF. The channels are
     * masked before the addition, so none can carry into its neighbour, and any bits above 24 are
     * dropped.
     */
    private static int lighten(final int color) {
        int red = (color & 0xFF0000) + 6684672;
        if (red > 16711680) {
            red = 16711680;
        }
        int green = (color & 0xFF00) + 26112;
        if (green > 65280) {
            green = 65280;
        }
        int blue = (color & 0xFF) + 102;
        if (blue > 255) {
            blue = 255;
        }
        return red | green | blue;
    }
    
    /**
     * Returns 0 for normal input, 1 while loading, 2 for the message box and 3 for the progress
     * dialog.
     */
    public final int getMode() {
        return this.mode;
    }
    
    protected final void setLineLimit(final int lineLimit) {
        this.lineLimit = lineLimit;
    }
}
