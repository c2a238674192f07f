/*
 * Timer task that flips the owning CarouselScreen's blink flag on each run and asks the canvas to
 * repaint, so the selected item shows only on alternate ticks.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

final class BlinkTask extends TimerTask {
    private Canvas canvas;
    private CarouselScreen owner;

    public BlinkTask(CarouselScreen owner, Canvas canvas) {
        this.owner = owner;
        this.canvas = canvas;
    }

    public final void run() {
        if(CarouselScreen.isBlinkOn(this.owner)) {
            CarouselScreen.setBlinkOn(this.owner, false);
        } else {
            CarouselScreen.setBlinkOn(this.owner, true);
        }

        this.canvas.repaint();
    }
}
