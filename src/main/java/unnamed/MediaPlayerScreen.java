package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Esta clase implementa un reproductor de multimedia
 * basado en la tecnología MIDP 2.0. El reproductor puede
 * ser un archivo de sonido o video.
 * Esta pantalla también puede tener un mensaje en su parte superior
 * y en su parte inferior. El contenido puede desplazarse
 * mediante las teclas de navegación arriba/abajo.
 * Debajo del video se muestra el tiempo que lleva la reproducción y la duración total.
 * Los comandos que maneja esta pantalla son: <strong>Pausar</strong> e <strong>Iniciar</strong>
 * para detener o reanudar la reproducción,
 * y <strong>+ Volumen</strong> y <strong>- Volumen</strong> para incrementar o disminuir el volumen respectivamente.
 */
public final class MediaPlayerScreen extends BaseScreen implements CommandListener {

    private String topText, bottomText;
    private char[][] topLines, bottomLines;
    private int totalHeight, videoHeight;
    private int topLineCount, bottomLineCount;
    private int lineHeight;
    /**
     * Vertical scroll offset applied when painting. It stays between bodyHeight - totalHeight and
     * 0, so it is always zero or negative.
     */
    private int scrollOffset;
    /**
     * Player, controls, commands and time texts are static, so only one playback screen is live at
     * a time. Constructing another replaces the previous player and listener, and the timer task
     * reads them through the static getters.
     */
    private static int videoY = 0, videoX = 0;
    private static VideoControl videoControl;
    private static VolumeControl volumeControl;
    private static int volume = 60;
    private static Player player;
    /**
     * 1 means playing and 2 paused. commandAction dispatches on this value, and onLayout sets 1
     * only after player.start() returns.
     */
    private static short state = 2;
    private static Command volumeUpCommand, volumeDownCommand, playCommand, pauseCommand;
    private static CommandListener listener;
    private static Command backCommand;
    private static long duration;

    private static String durationText;
    private static String elapsedText;
    private static String shownTimeText = "";
    private static String timeText = "";

    private static Timer updateTimer;
    private static PlaybackTimerTask updateTask;

    /**
     * Construye una nueva pantalla de reproducción.
     * 
     * @param listener El objeto <code><strong>CommandListener</strong></code> que atiende el comando de regreso.
     * @param backCommand El comando para regresar a la pantalla anterior.
     * @param image La imagen que mostraremos encabezando la pantalla. Observa el método padre <code>setContent()</code>
     * de la clase <code><strong>BaseScreen</strong></code>.
     * @param imagePlacement Ver <code>setContent()</code>.
     * @param title Ver <code>setContent()</code>.
     * @param player El objeto <code><strong>Player</strong></code> que se reproducirá.
     * @param topText El mensaje que mostraremos en la parte superior.
     * @param bottomText El mensaje que mostramos en la parte inferior.
     */
    public MediaPlayerScreen(CommandListener listener, Command backCommand, Image image, int imagePlacement, String title, Player player, String topText, String bottomText) {
        super(false);
        setContent(image, imagePlacement, title);
        this.listener = listener;
        this.backCommand = backCommand;
        this.player = player;
        this.topText = topText;
        this.bottomText = bottomText;
        // onLayout reads the player, both texts and the back command, so it must run after they
        // are assigned.
        onLayout();
    }

    /**
     * Measures the top text, starts the video below it, then measures the bottom text. totalHeight
     * ends as the content height that is compared with bodyHeight.
     */
    public final void onLayout() {
        totalHeight = 0;
        // One text line also sizes the time line and each scroll step, with or without texts.
        lineHeight = font.getHeight();

        // Leaves four pixels of margin on each side; wrapped text loses another 4.
        final int maxWidth = contentWidth - 8;
        //calculamos el alto de la pantalla
        //1. el mensaje superior si NO es nulo
        if (topText != null && topText.length() > 0) {
            topLines = TextUtils.wrapText(topText.toCharArray(), font, maxWidth - 4, 100);
            topLineCount = topLines.length;
            totalHeight += (topLineCount * lineHeight);
        }

        setCommandListener(this);
        addCommand(backCommand);

        //INICIAMOS A MOSTRAR EL VIDEO DEL VIDEOCLIP
        videoY = headerHeight + totalHeight + 6;
        // The video sits 6 pixels below the top text. videoY holds no scroll offset; paintContent
        // adds it.
        try {
            if (player != null) {
                // getControl throws IllegalStateException on an unrealized player, so realize and
                // prefetch come before the control lookups.
                player.realize();
                player.prefetch();
                duration = player.getDuration();
                // Player.TIME_UNKNOWN (-1) formats as 00:00, because -1 / 1000000 truncates to 0.
                durationText = formatTime(duration);
                videoControl = (VideoControl) player.getControl("VideoControl");
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                // A sound-only player has no video control: it plays with no video area or time
                // line.
                if (videoControl != null) {
                    // USE_DIRECT_VIDEO shows the video as an overlay on the canvas, so it is placed
                    // with setDisplayLocation rather than drawn in paintContent.
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
                    final int videoWidth = videoControl.getDisplayWidth();
                    // Centres the video within maxWidth; e.g. maxWidth 232 and video width 176 give
                    // videoX 116 - 88 = 28. Video as wide as maxWidth or wider is placed at 0.
                    if (maxWidth > videoWidth) {
                        videoX = (maxWidth / 2) - (videoWidth / 2);
                    } else {
                        videoX = 0;
                    }
                    videoControl.setDisplayLocation(videoX, videoY);
                    videoHeight = videoControl.getDisplayHeight();
                    // Reserves the 6-pixel gap above the video, plus 6 pixels and one text line
                    // below it for the time string, matching the advances in paintContent.
                    totalHeight += videoHeight + lineHeight + 12;

                    videoControl.setVisible(true);
                }

                updateTimer = new Timer();
                updateTask = new PlaybackTimerTask(this, getCanvas());
                // Ticks every 100 ms starting now. The task repaints only when the mm:ss text
                // changes, so about once a second.
                updateTimer.schedule(updateTask, 0, 100);

                player.start();
                state = 1;

                // Commands are created and added only after start() returns, so pause and volume
                // are never offered for a player that failed to open.
                volumeUpCommand = new Command("+ Volumen", Command.OK, 2);
                volumeDownCommand = new Command("- Volumen", Command.OK, 3);

                playCommand = new Command("Iniciar", Command.OK, 1);
                pauseCommand = new Command("Pausar", Command.OK, 1);

                addCommand(pauseCommand);
                addCommand(volumeUpCommand);
                addCommand(volumeDownCommand);
            }
        } catch (MediaException e) {
            // Any failure leaves videoControl null, so paintContent skips the video offset and
            // time line; the texts and back command remain.
            videoControl = null;
        } catch (OutOfMemoryError e) {
            videoControl = null;
        } catch (Exception e) {
            videoControl = null;
        }

        //INICIAMOS A MOSTRAR EL MENSAJE INFERIOR
        if (bottomText != null && bottomText.length() > 0) {
            bottomLines = TextUtils.wrapText(bottomText.toCharArray(), font, maxWidth - 4, 100);
            bottomLineCount = bottomLines.length;
            totalHeight += (bottomLineCount * lineHeight);
        }
        // The scrollbar appears only when the content is taller than the body.
        scrollVisible = totalHeight > bodyHeight;
        if (scrollVisible) {
            //establecer el soporte del scrollbar
            setScrollbar(maxWidth, headerHeight, bodyHeight, 0, totalHeight);
        }

    }

    public final void paintContent(Graphics g) {
        int y = headerHeight;
        //Ya están listos todos los items, ahora hay que dibujarlos.
        g.translate(0, scrollOffset);
        g.setFont(font);
        g.setColor(contentTextColor);
        //dibujamos las líneas superiores
        for (int i = 0; i < topLineCount; i++) {
            g.drawChars(topLines[i], 0, topLines[i].length, 2, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }

        // Skips the gap and the area covered by the video overlay.
        y += 6 + videoHeight;
        //PARA EL VIDEO
        if (videoControl != null) {
            // Repositioned on every paint so the video follows scrolling.
            videoControl.setDisplayLocation(videoX, videoY + scrollOffset);
            g.drawString(shownTimeText, videoX + 2, y, Graphics.TOP | Graphics.LEFT);
            y += 6 + lineHeight;
        }

        for (int i = 0; i < bottomLineCount; i++) {
            g.drawChars(bottomLines[i], 0, bottomLines[i].length, 2, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }

    }

    public final void commandAction(Command c, Displayable d) {
        // Play, pause and FIRE (arriving as SELECT_COMMAND) toggle between the two states; volume
        // and back act the same in both.
        switch (state) {
            case 1: {
                // pausar
                if (c == pauseCommand || c == List.SELECT_COMMAND) {
                    if (player != null) {
                        try {
                            // If stop() throws, the state and commands stay as they were.
                            player.stop();
                            removeCommand(pauseCommand);
                            addCommand(playCommand);
                            getCanvas().repaint();
                            state = 2;
                        } catch (Exception e) {
                        }
                    }
                } else if (c == volumeUpCommand) {
                    volumeUp();
                } else if (c == volumeDownCommand) {
                    volumeDown();
                } else if (c == backCommand) {
                    listener.commandAction(backCommand, d);
                }
            }
            break;
            case 2: {
                // iniciar
                if (c == playCommand || c == List.SELECT_COMMAND) {
                    if (player != null) {
                        try {
                            removeCommand(playCommand);
                            addCommand(pauseCommand);
                            player.start();
                            getCanvas().repaint();
                            state = 1;
                        } catch (Exception e) {
                        }
                    }
                } else if (c == volumeUpCommand) {
                    volumeUp();
                } else if (c == volumeDownCommand) {
                    volumeDown();
                } else if (c == backCommand) {
                    listener.commandAction(backCommand, d);
                }
            }
        }
    }

    public final void onKey(int key) {
        int action = canvas.getGameAction(key);
        switch (action) {
            case Canvas.UP: {
                if (scrollVisible) {
                    // Scrolls one text line per key press; e.g. bodyHeight 200 and totalHeight 260
                    // bound the offset to -60..0.
                    scrollOffset += lineHeight;
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }
                    //actualizar scrollbar
                    setScrollFilled(-scrollOffset);
                    canvas.repaint();
                }
            }
            break;
            case Canvas.DOWN: {
                if (scrollVisible) {
                    scrollOffset -= lineHeight;
                    if ((scrollOffset < (bodyHeight - totalHeight))) {
                        scrollOffset = bodyHeight - totalHeight;
                    }
                    //actualizar scrollbar
                    setScrollFilled(-scrollOffset);
                    canvas.repaint();
                }
            }
            break;
            case Canvas.FIRE: {
                // FIRE is routed through commandAction as SELECT_COMMAND, so it toggles play and
                // pause.
                commandAction(List.SELECT_COMMAND, canvas);
            }
            break;
        }
    }

    public static int[] getTouchOffsets() {
        return new int[]{
                    touchRegions[0][0] - touchRegions[4][0],
                    touchRegions[0][1] - 12
                };
    }

    private static void volumeUp() {
        // Volume moves in steps of 20 from 60, so it stays on 0, 20, ..., 100 and these guards
        // hold it within 0..100.
        if (volume < 100) {
            volume += 20;
            volumeControl.setLevel(volume);
        }
    }

    private static void volumeDown() {
        if (volume > 0) {
            volume -= 20;
            volumeControl.setLevel(volume);
        }
    }

    /**
     * Format the microsecond time to a human readable format: minutes:seconds.
     *
     * @param microSeconds unformatted time in microseconds
     * @return formatted time in minutes:seconds
     */
    private static String formatTime(long microSeconds) {
        // Integer division drops partial seconds; e.g. 125,400,000 microseconds is 125 s, which is
        // 2 min 5 s, shown as "02:05".
        long second = microSeconds / 1000000;
        long minute = second / 60;
        second = second % 60;

        StringBuffer time = new StringBuffer();
        // Minutes and seconds are zero-padded to two digits; 100 or more minutes print in full.
        if (minute == 0) {
            time.append("00");
        } else if (minute > 0 && minute < 10) {
            time.append('0');
            time.append(minute);
        } else {
            time.append(minute);
        }

        time.append(':');

        if (second == 0) {
            time.append("00");
        } else if (second > 0 && second < 10) {
            time.append('0');
            time.append(second);
        } else {
            time.append(second);
        }
        return time.toString();
    }

    /**
     * Stops and releases the player, cancels the update task and its timer, and drops the wrapped
     * lines before the base class disposes.
     */
    public final void dispose() {
        if (player != null) {
            try {
                // A failure in stop() is ignored so that deallocate and close still run.
                player.stop();
            } catch (Exception e) {
            }
            player.deallocate();
            player.close();
            player = null;
        }
        videoControl = null;
        volumeControl = null;

        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        if (topLines != null) {
            for (int i = 0; i < topLines.length; i++) {
                topLines[i] = null;
            }
            topLines = null;
        }
        if (bottomLines != null) {
            for (int i = 0; i < bottomLines.length; i++) {
                bottomLines[i] = null;
            }
            bottomLines = null;
        }
        super.dispose();
    }

    static Player getPlayer() {
        return player;
    }

    /**
     * The screen argument is not used; the result depends only on microSeconds.
     */
    static String formatTimeFor(MediaPlayerScreen screen, long microSeconds) {
        return formatTime(microSeconds);
    }

    static void setElapsedText(String elapsedText) {
        MediaPlayerScreen.elapsedText = elapsedText;
    }

    static String getElapsedText() {
        return elapsedText;
    }

    static String getDurationText() {
        return durationText;
    }

    static void setTimeText(String timeText) {
        MediaPlayerScreen.timeText = timeText;
    }

    static String getTimeText() {
        return timeText;
    }

    static String getShownTimeText() {
        return shownTimeText;
    }

    static void setShownTimeText(String shownTimeText) {
        MediaPlayerScreen.shownTimeText = shownTimeText;
    }
}
