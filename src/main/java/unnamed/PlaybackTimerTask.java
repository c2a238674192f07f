package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Tarea que actualiza el texto del tiempo de reproducción y repinta cuando cambia.
 */
final class PlaybackTimerTask extends TimerTask {

    private MediaPlayerScreen screen;
    private Canvas canvas;

    public PlaybackTimerTask(MediaPlayerScreen screen, Canvas canvas) {
        this.screen = screen;
        this.canvas = canvas;
    }

    /** Calcula el tiempo transcurrido y la duración, y repinta si el texto cambió. */
    public final void run() {
        // Formats the media time in microseconds and repaints only when the text differs from what
        // was last shown, so most 100 ms ticks do not repaint.
        MediaPlayerScreen.setElapsedText(MediaPlayerScreen.formatTimeFor(screen, MediaPlayerScreen.getPlayer().getMediaTime()));
        MediaPlayerScreen.setTimeText(MediaPlayerScreen.getElapsedText() + '/' + MediaPlayerScreen.getDurationText());
        if (MediaPlayerScreen.getTimeText().equals(MediaPlayerScreen.getShownTimeText()) == false) {
            MediaPlayerScreen.setShownTimeText(MediaPlayerScreen.getTimeText());
            canvas.repaint();
        }
    }
}
