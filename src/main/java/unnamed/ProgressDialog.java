package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Esta clase <strong>ProgressDialog</strong> implementa un dialogo con una barra de progreso.
 * Esta puede mostrar el porcentaje de progreso o una barra de progreso animada.
 * Muestra un título y un mensaje.
 */
public final class ProgressDialog extends TimerTask {

    /**
     * Extends TimerTask only so that an instance can drive the sliding animation. All dialog state
     * is static, so one dialog exists at a time.
     */
    private static Font baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            emphasisFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static int margin, boxWidth, boxHeight, boxX, boxY,
            barFillColor;
    private static BaseScreen owner;
    private static String title;
    private static Font titleFont = baseFont;
    private static int titleColor;
    private static int borderFillColor, titleHeight,
            titleX, titleY;
    private static boolean showPercent;
    private static int percent;
    private static int barWidth, barHeight,
            barX, barY, percentX, percentY;
    private static Font percentFont = emphasisFont;
    private static int percentTextColor, percentFillColor,
            percentEmptyColor;
    private static Timer animationTimer;
    private static int slideLength, slidePosition;
    private static boolean sliding;
    private static String message = "";
    private static int messageHeight, messageX, messageY;
    private static Font messageFont = emphasisFont;
    private static int messageColor;

    /**
     * Calcula el cuadro (o caja) del dialogo invocado. Se calculan las dimensiones del título y
     * mensaje con base en la fuente especificado.
     *
     * @param owner La pantalla sobre la cual se muestra el cuadro. Se utiliza para repintar la pantalla
     *              al realizar la animación.
     * @param title Una cadena con el título o <code><strong>null</strong></code>.
     * @param message Una cadena con el mensaje.
     * @param showPercent Define si se muestra el porcentaje; si no, se muestra la barra animada.
     * @param canvasWidth El ancho de la pantalla.
     * @param canvasHeight El alto de la pantalla.
     */
    public static void show(BaseScreen owner, String title, String message, boolean showPercent, int canvasWidth, int canvasHeight) {
        final int C_8 = 8;
        Font f;

        ProgressDialog.owner = owner;
        ProgressDialog.title = title;
        ProgressDialog.showPercent = showPercent;

        //dimensiones totales
        margin = (canvasWidth * 5) / 100;
        // Uses the same box geometry as MessageBox: 5% side margins, height 4/5 of width, centred
        // vertically.
        boxWidth = canvasWidth - (margin << 1);
        boxHeight = (boxWidth << 2) / 5;
        if (boxHeight > (canvasWidth << 2) / 5) {
            boxHeight = (canvasWidth << 2) / 5;
        }
        boxX = margin;
        boxY = (canvasHeight - boxHeight) / 2;

        final int PADDING = C_8;
        final int TEXT_DIFF2 = 2;
        final int textWidth = boxWidth - PADDING - TEXT_DIFF2;

        //dimensiones del título
        if (title == null) {
            titleHeight = 0;
        } else {
            final int BORDER_WIDTH = 1;
            titleHeight = titleFont.getHeight() + 2;

            f = titleFont;
            int w = f.stringWidth(title);
            if (w > barWidth) {
                // truncamos la cadena que se imprimirá
                ProgressDialog.title = title = TextUtils.truncate(title, f,
                        textWidth, "." // el carácter utilizado en el truncado
                        );
                w = f.stringWidth(title);
            }
            titleX = boxX + ((boxWidth - w) / 2);
            titleY = boxY + 4 + BORDER_WIDTH;
        }

        //la barra de progreso con sus medidas X y Y relativas
        final int C_10 = 10;
        // The bar is 18 pixels narrower than the box and starts 9 pixels in; e.g. boxWidth 216
        // gives barWidth 198.
        barWidth = boxWidth - PADDING - C_10;
        final int PERCENT_DIFF2 = 4;
        // Percent font height plus 6: 4 for the two-pixel frame on top and bottom and 2 of spare
        // space.
        barHeight = percentFont.getHeight() + 2 + PERCENT_DIFF2;
        messageHeight = messageFont.getHeight();

        barX = boxX + 4 + 5;
        // Bar and message are centred together vertically in the inner area below the title.
        barY = boxY + 4 + titleHeight + (boxHeight - titleHeight - PADDING - barHeight - messageHeight) / 2;

        //alineación relativa en el centro del cuadro del mensaje
        percentX = barX + (barWidth - percentFont.stringWidth("99%")) / 2;
        final int percentDiff = 2, percentDiff2 = 2;
        percentY = barY + percentDiff + percentDiff2;

        messageX = barX;
        messageY = barY + barHeight + 3;
        percent = 0;

        // The message is cut to the bar width with "..." so it fits on one line.
        ProgressDialog.message = message = TextUtils.truncate(message, messageFont, barWidth, "...");

        //ajustar la barra de progreso si la animación es necesaria
        if (showPercent == false) {
            final int C_2 = 2;
            final int C_50 = 50;
            // Animated mode uses a segment one fifth of the inner bar that starts just left of it,
            // fully hidden; e.g. barWidth 198 gives slideLength 38.
            slideLength = (barWidth - 4) / 5;
            slidePosition = barX + C_2 - slideLength;
            sliding = true;
            animationTimer = new Timer();
            // First tick after 50 ms, then every 50 ms. A new Timer is created each time because a
            // cancelled Timer cannot schedule again.
            animationTimer.schedule(new ProgressDialog(), C_50, C_50);
        }
    }

    /** Cancela la animación. */
    public static void cancelAnimation() {
        // Timer.cancel stops future ticks; a tick already running still finishes.
        if (animationTimer != null) {
            animationTimer.cancel();
        }
    }

    /**
     * Dibuja la ventan de progreso.
     *
     * @param g El objeto <code><strong>Graphics</strong></code> que se utilizará para dibujar.
     */
    public static void paint(Graphics g) {
        final int C_1 = 1, C_2 = 2;
        final int boxGcX, boxGcY, pbGcX, pbGcY, percentGcX, percentGcY;
        boxGcX = boxX - g.getTranslateX();
        boxGcY = boxY - g.getTranslateY();
        pbGcX = barX - g.getTranslateX();
        pbGcY = barY - g.getTranslateY();
        percentGcX = percentX - g.getTranslateX();
        percentGcY = percentY - g.getTranslateY();

        //1. dibujar el fondo
        g.setColor(borderFillColor);
        g.fillRect(boxGcX + C_1, boxGcY + C_1, boxWidth - C_2, boxHeight - C_2);

        //1.1 dibujar el borde de la caja
        //exterior, clarito y sombra
        g.setColor(0xffffff);
        g.drawLine(boxGcX, boxGcY, boxGcX + boxWidth - C_2, boxGcY);
        g.drawLine(boxGcX, boxGcY + C_1, boxGcX, boxGcY + boxHeight - C_2);
        g.setColor(0x000000);
        g.drawLine(boxGcX + boxWidth - C_1, boxGcY, boxGcX + boxWidth - C_1,
                boxGcY + boxHeight - C_1);
        g.drawLine(boxGcX, boxGcY + boxHeight - C_1, boxGcX + boxWidth - C_2,
                boxGcY + boxHeight - C_1);

        //2. dibujar el título
        if (title != null) {
            g.setFont(titleFont);
            g.setColor(titleColor);
            g.drawString(title, -g.getTranslateX() + titleX, -g.getTranslateY() + titleY,
                    Graphics.TOP | Graphics.LEFT);
        }

        //2.1 dibujar el fondo del recuadro central
        final int C_4 = 4;
        final int C_8 = 8;
        g.setColor(barFillColor);
        g.fillRect(boxGcX + C_4, boxGcY + C_4 + titleHeight, boxWidth - C_8,
                boxHeight - titleHeight - C_8);

        //3. dibujar el porcentaje
        //3.1 dibujar sin animación
        //3.1.1 dibujar el marco
        //rayita oscurita
        g.setColor(0xa3a3a3);
        // Dark grey and black on the top and left, light grey and white on the bottom and right,
        // draw a two-pixel sunken frame that leaves barWidth - 4 by barHeight - 4 inside.
        g.drawLine(pbGcX, pbGcY, pbGcX + barWidth - C_2, pbGcY);
        g.drawLine(pbGcX, pbGcY, pbGcX, pbGcY + barHeight - C_2);

        //negro
        g.setColor(0x000000);
        g.drawLine(pbGcX + C_1, pbGcY + C_1, pbGcX + barWidth - C_1 - C_2,
                pbGcY + C_1);
        g.drawLine(pbGcX + C_1, pbGcY + C_1, pbGcX + C_1, pbGcY + barHeight
                - C_1 - C_2);

        // gris claro
        g.setColor(0xd6d6d6);
        g.drawLine(pbGcX + C_1, pbGcY + barHeight - C_2, pbGcX + barWidth
                - C_2, pbGcY + barHeight - C_2);
        g
                .drawLine(pbGcX + barWidth - C_2, pbGcY + C_1, pbGcX + barWidth
                - C_2, pbGcY + barHeight - C_2);

        // rayita blanca
        g.setColor(0xffffff);
        g.drawLine(pbGcX, pbGcY + barHeight - C_1, pbGcX + barWidth - C_1,
                pbGcY + barHeight - C_1);
        g.drawLine(pbGcX + barWidth - C_1, pbGcY, pbGcX + barWidth - C_1, pbGcY
                + barHeight - C_1);

        if (showPercent == true) {
            //3.1.2 dibujar las barras de progreso
            int w = ((barWidth - C_4) * percent) / 100;

            //el interior de la barra, la parte llena
            g.setColor(percentFillColor);
            g.fillRect(pbGcX + C_2, pbGcY + C_2, w, barHeight - C_4);

            //el fondo de la barra
            g.setColor(percentEmptyColor);
            g.fillRect(pbGcX + C_2 + w, pbGcY + C_2, barWidth - C_4 - w,
                    barHeight - C_4);

            //3.1.2 dibujar el porcentaje
            g.setFont(percentFont);
            g.setColor(percentTextColor);
            g.drawString(new StringBuffer().append(percent).append('%').toString(),
                    percentGcX, percentGcY, Graphics.TOP | Graphics.LEFT);
        } //3. dibujar con animación
        else {
            //3.1 dibujar el movimiento sin salirse de la barra
            int x = slidePosition;
            int w = slideLength;
            // Clips the segment to the inner bar. Entering on the left, it shrinks by the hidden
            // part; leaving on the right, it is cut at the edge.
            if (x < pbGcX + C_2) {
                x = pbGcX + C_2;
                w = w - x + slidePosition;
            } else if (x + w > pbGcX + barWidth - C_2) {
                w = pbGcX + barWidth - C_2 - x;
            }
            //el fondo de la barra
            g.setColor(percentEmptyColor);
            g.fillRect(pbGcX + C_2, pbGcY + C_2, barWidth - C_4, barHeight - C_4);

            //el interior de la barra, la parte llena
            g.setColor(percentFillColor);
            g.fillRect(x, pbGcY + C_2, w, barHeight - C_4);
        }

        //6. dibujar el mensaje
        g.setFont(messageFont);
        g.setColor(messageColor);
        g.drawString(message, messageX - g.getTranslateX(), messageY - g.getTranslateY(),
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Avanza la animación de la barra de progreso de un lado a otro y repinta la pantalla.
     */
    public final void run() {
        final int C_2 = 2, C_3 = 3;
        if (sliding) {
            // Moves a third of the segment per tick and bounces between fully past the right inner
            // edge and fully before the left one; e.g. slideLength 38 moves 12 pixels every 50 ms.
            slidePosition += slideLength / C_3;
            if (slidePosition >= barX - C_2 + barWidth) {
                slidePosition = barX - C_2 + barWidth;
                sliding = false;
            }
        } else {
            slidePosition -= slideLength / C_3;
            if (slidePosition <= barX + C_2 - slideLength) {
                slidePosition = barX + C_2 - slideLength;
                sliding = true;
            }
        }
        //repintar
        owner.getCanvas().repaint();
    }

    /**
     * Coloca el porcentaje de transferencia hasta este momento.
     * 
     * @param percent El porcentaje; se limita entre <code><strong>0</strong></code> y <code><strong>100</strong></code>.
     */
    public static void setPercent(int percent) {
        // Clamps to 0..100 and only stores the value; the new percentage appears at the next
        // repaint.
        if (percent <= 0) {
            ProgressDialog.percent = 0;
        } else if (percent >= 100) {
            ProgressDialog.percent = 100;
        } else {
            ProgressDialog.percent = percent;
        }
    }

    /**
     * Define los colores que se utilizarán para dibujar las cajas.
     *
     * @param titleColor El color con el que se dibuja el texto del título.
     * @param borderFillColor El color de fondo de la caja.
     * @param percentTextColor El color con el que se dibuja el porcentaje actual dentro de la barra de progreso.
     * @param percentFillColor El color con el que se rellena el interior de la barra.
     * @param percentEmptyColor El color con el que se dibuja el fondo de la barra de progreso.
     * @param messageColor El color con el que se pintará el texto del mensaje.
     * @param barFillColor El color con el que se rellena el interior de la caja.
     */
    public static void setColors(int titleColor, int borderFillColor, int percentTextColor, int percentFillColor, int percentEmptyColor, int messageColor, int barFillColor) {
        ProgressDialog.titleColor = titleColor;
        ProgressDialog.borderFillColor = borderFillColor;
        ProgressDialog.percentTextColor = percentTextColor;
        ProgressDialog.percentFillColor = percentFillColor;
        ProgressDialog.percentEmptyColor = percentEmptyColor;
        ProgressDialog.messageColor = messageColor;
        ProgressDialog.barFillColor = barFillColor;
    }
}
