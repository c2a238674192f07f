package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Esta clase se dibuja una caja de mensaje sobre la imagen de la pantalla. Sólo trabaja con el objeto <code><strong>Graphics</strong></code>
 * para visualizar el mensaje en la pantalla. Si el mensaje no cabe en el tamaño del cuadro entonces habilitara una barra de scrolling
 * vertical.
 * La configuración se ajusta mediante el método <code>configure()</code> y las barra de scrolling por medio de <code>scroll()</code>.
 * Esta clase no proporciona un método para remover la mensaje de la pantalla porque basta con omitir su llamado desde
 * el objeto <code><strong>Canvas</strong></code> y repintar.
 */
public final class MessageBox {

    private static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static int margin, boxWidth, boxHeight, boxX, boxY;
    private static String title;
    private static Font titleFont = boldFont;
    private static int titleColor, backgroundColor;
    private static int titleHeight, titleX, titleY;
    private static char[][] lines;
    private static Font textFont = plainFont;
    private static int textColor, fillColor;
    private static int lineCount, visibleLines;
    private static int lineHeight, contentHeight, lineX[],
            textY, firstLine;
    private static boolean scrollable;
    private static int trackX, trackY, trackHeight, trackLength, thumbOffset,
            thumbLength, contentLength;
    /**
     * All state is static, so only one box is shown at a time. paint draws nothing until configure
     * has set ready.
     */
    private static boolean ready = false;

    /**
     * Calcula el área ocupada por la caja de diálogo dentro del área de la pantalla con
     * base al tamaño especificado, la cantidad de líneas de texto que se tienen que mostrar,
     * y sí tiene o no título al inicio.
     *
     * @param title Una cadena con el título o <code><strong>null</strong></code>.
     * @param text Una cadena con el mensaje que se mostrará en la caja de texto.
     * @param canvasWidth El ancho de la pantalla.
     * @param canvasHeight El alto de la pantalla.
     */
    public static void configure(String title, String text, int canvasWidth, int canvasHeight) {
        Font f;

        MessageBox.title = title;

        //dimensiones totales
        margin = (canvasWidth * 5) / 100;
        // Leaves a 5% margin on each side and makes the box 4/5 as tall as it is wide, at most 4/5
        // of the canvas height; e.g. canvasWidth 240 gives margin 12, boxWidth 216 and boxHeight 172.
        boxWidth = canvasWidth - (margin << 1);
        boxHeight = (boxWidth << 2) / 5;
        if (boxHeight > (canvasHeight << 2) / 5) {
            boxHeight = (canvasHeight << 2) / 5;
        }
        boxX = margin;
        boxY = (canvasHeight - boxHeight) / 2;

        final int borderWidth = 1;
        final int padding8 = 8;
        final int scrollbarWidth = 8;
        final int textDiff2 = 2;
        // The text area excludes the 8-pixel inset and 2 more pixels; e.g. boxWidth 216 gives 206.
        int textWidth = boxWidth - padding8 - textDiff2;

        //dimensiones del título
        if (title == null) {
            titleHeight = 0;
        } else {
            titleHeight = titleFont.getHeight() + 2;
            f = titleFont;
            int w = f.stringWidth(title);
            // A title wider than the text area is shortened with "." so it fits on one line, then
            // measured again for centring.
            if (w > textWidth) {
                // truncamos la cadena que se imprimirá
                MessageBox.title = title = TextUtils.truncate(title, f, textWidth, "." // el carácter utilizado en el truncado
                );
                w = f.stringWidth(title);
            }
            titleX = boxX + ((boxWidth - w) / 2);
            titleY = boxY + 4 + borderWidth;
        }

        //dimensiones del área del mensaje (si se mostrará la barra de scrolling)
        final int textHeight = boxHeight - titleHeight - padding8 - textDiff2;

        //todas las líneas del contenido
        lines = TextUtils.wrapText(text.toCharArray(), textFont, textWidth, 50);
        lineHeight = textFont.getHeight();
        lineCount = lines.length;

        // Whole lines that fit, capped at the number of lines there are.
        visibleLines = textHeight / lineHeight;
        if (visibleLines > lineCount) {
            visibleLines = lineCount;
        }
        contentHeight = lineCount * lineHeight;

        firstLine = 0;

        // Centres the visible block of lines vertically in the text area.
        textY = boxY + 4 + titleHeight + borderWidth + (textHeight - (visibleLines * lineHeight)) / 2;

        //calcula la barra de scrolling si aplica
        if (contentHeight > textHeight) {
            // calculamos de nuevo la cantidad de texto que cabe para ajustar
            //el espacio para dibujar el scrollbar a un lado
            textWidth -= padding8;
            // Wraps again 8 pixels narrower to make room for the scrollbar. The line count can
            // grow, so contentHeight is recomputed, while visibleLines keeps its earlier value.
            lines = TextUtils.wrapText(text.toCharArray(), textFont,
                    textWidth, 50);
            lineCount = lines.length;

            //Calcular los límites del scrollbar
            contentHeight = lineCount * lineHeight;

            //alineación relativa en el centro del cuadro del mensaje
            textY = boxY + 4 + titleHeight + borderWidth + (textHeight - (visibleLines * lineHeight)) / 2;
            scrollable = true;
            trackX = boxX + boxWidth - 4 - scrollbarWidth;
            trackY = textY;
            trackHeight = visibleLines * lineHeight;
            trackLength = trackHeight - 2;
            contentLength = contentHeight;
            thumbOffset = (0 * trackLength) / contentLength;
            // Thumb length is proportional to the visible fraction; e.g. 5 visible lines of 16
            // pixels give trackHeight 80 and trackLength 78, and 160 pixels of content give
            // thumbLength 39.
            thumbLength = (trackHeight * trackLength) / contentLength;

        } else {
            scrollable = false;
        }

        //calculamos el centrado para cada línea
        lineX = new int[lineCount];
        // Each line is centred within textWidth, which is narrower when the scrollbar is shown.
        for (int i = 0; i < lineCount; i++) {
            lineX[i] = boxX + 4 + borderWidth
                    + ((textWidth
                    - textFont.charsWidth(lines[i], 0, lines[i].length)) / 2);
        }
        ready = true;
    }

    /**
     * Dibuja la cajas de mensaje con una barra de scrolling vertical si es necesario.
     *
     * @param g El objeto <code><strong>Graphics</strong></code> que se utilizará para dibujar.
     */
    public static void paint(Graphics g) {
        if (!ready) {
            return;
        }

        final int gcX, gcY;
        // Coordinates are taken from the canvas origin, undoing any translation the screen left.
        gcX = boxX - g.getTranslateX();
        gcY = boxY - g.getTranslateY();

        //1. dibujar el fondo
        g.setColor(backgroundColor);
        g.fillRect(gcX + 1, gcY + 1, boxWidth - 2, boxHeight - 2);

        //dibujar el borde de la caja
        g.setColor(0xffffff);
        // White top and left edges with black right and bottom edges give a raised border.
        g.drawLine(gcX, gcY, gcX + boxWidth - 2, gcY);
        g.drawLine(gcX, gcY + 1, gcX, gcY + boxHeight - 2);
        g.setColor(0x0);
        g.drawLine(gcX + boxWidth - 1, gcY, gcX + boxWidth - 1,
                gcY + boxHeight - 1);
        g.drawLine(gcX, gcY + boxHeight - 1, gcX + boxWidth - 2,
                gcY + boxHeight - 1);

        //dibujar el título
        if (title != null) {
            g.setFont(titleFont);
            g.setColor(titleColor);
            g.drawString(title, titleX - g.getTranslateX(), titleY - g.getTranslateY(),
                    Graphics.TOP | Graphics.LEFT);
        }

        // dibujar el área interior de la caja
        g.setColor(fillColor);
        final int C_8 = 8;
        // The inner area is inset 4 pixels on each side, below the title.
        g.fillRect(gcX + 4, gcY + 4 + titleHeight, boxWidth - C_8, boxHeight - titleHeight - C_8);

        //dibujar la barra de scrolling si aplica
        if (scrollable) {
            BaseScreen.drawSelectionBox(g, trackX, trackY, C_8, trackHeight, false);
            BaseScreen.drawBox(g, trackX + 1, trackY + thumbOffset + 1, C_8 - 2, thumbLength, false);

        }

        //dibujar las líneas
        g.setFont(textFont);
        g.setColor(textColor);
        int yy = textY - g.getTranslateY();
        // Draws only the window from firstLine to firstLine + visibleLines - 1.
        for (int i = firstLine; i < firstLine + visibleLines; i++) {
            g.drawChars(lines[i], 0, lines[i].length, lineX[i]
                    - g.getTranslateX(), yy, Graphics.TOP | Graphics.LEFT);
            yy += lineHeight;
        }

    }

    /**
     * Mueve la barra de scrolling siempre y cuando sea posible.
     *
     * @param direction La dirección hacia la cual se mueve la barra de scrolling.
     */
    public static void scroll(int direction) {
        switch (direction) {
            // Any other value is ignored.
            case Canvas.UP:
                if (firstLine > 0) {
                    firstLine--;
                    int y1 = firstLine * lineHeight;
                    thumbOffset = (y1 * trackLength) / contentLength;
                }
                break;
            case Canvas.DOWN:
                // Stops once the last line is visible. When the box is not scrollable,
                // visibleLines equals lineCount, so neither branch runs and contentLength is never
                // a divisor.
                if (firstLine + visibleLines < lineCount) {
                    firstLine++;
                    int y1 = firstLine * lineHeight;
                    // Thumb offset is proportional to the pixels scrolled; e.g. firstLine 2 at 16
                    // pixels, with trackLength 78 and contentLength 160, gives 15.
                    thumbOffset = (y1 * trackLength) / contentLength;
                }
                break;
        }
    }

    /**
     * Establece los colores que se utilizarán
     * para dibujar el título y el fondo de la caja.
     *
     * @param titleColor El color que se utiliza para dibujar el título.
     * @param backgroundColor El color de fondo.
     */
    public static void setColors(int titleColor, int backgroundColor) {
        MessageBox.titleColor = titleColor;
        MessageBox.backgroundColor = backgroundColor;
    }

    /**
     * Establece los colores con los que están dibujados las letras y el fondo del área.
     * 
     * @param textColor El color con el que se dibujará el texto.
     * @param fillColor El color con el que se pintará el interior de la caja.
     */
    public static void setTextColors(int textColor, int fillColor) {
        MessageBox.textColor = textColor;
        MessageBox.fillColor = fillColor;
    }

}
