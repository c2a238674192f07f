/*
 * Moves a CarouselScreen's scroll offsets from a start point to an end point in fixed steps on a
 * timer, updating the bars and repainting after each tick. The constructor rewinds the screen to
 * the start and splits the move so the longer axis advances 15 pixels a tick and the shorter one
 * proportionally. run skips ticks while the renderer reports it is painting, and finish jumps
 * straight to the end. Both clear the screen's animating flag when the move completes.
 */
package unnamed;

import java.util.TimerTask;

final class ScrollAnimator extends TimerTask {
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int stepSize;
    private int stepX;
    private int stepY;
    private int distX;
    private int distY;
    private int totalFrames;
    private int frameIndex;
    private CarouselScreen owner;

    public ScrollAnimator(CarouselScreen screen, int startX, int startY, int endX, int endY) {
        this.owner = screen;
        // The pixel step per tick on the longer axis.
        this.stepSize = 15;
        this.frameIndex = 0;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        CarouselScreen.setScrollX(screen, startX);
        CarouselScreen.setScrollY(screen, startY);
        this.frameIndex = 0;
        // Distances are kept as absolute values; run works out the direction on each tick.
        if(this.startX < this.endX) {
            this.distX = this.endX - this.startX;
        } else {
            this.distX = this.startX - this.endX;
        }

        if(this.startY < this.endY) {
            this.distY = this.endY - this.startY;
        } else {
            this.distY = this.startY - this.endY;
        }

        // Example: distX 100 and distY 40 give 100 / 15 = 6 frames, stepX 15 and stepY 40 / 6 = 6.
        // A move shorter than 15 pixels still takes one frame.
        if(this.distX > this.distY) {
            this.totalFrames = this.distX / this.stepSize;
            if(this.totalFrames == 0) {
                this.totalFrames = 1;
            }

            this.stepX = this.stepSize;
            this.stepY = this.distY / this.totalFrames;
        } else {
            this.totalFrames = this.distY / this.stepSize;
            if(this.totalFrames == 0) {
                this.totalFrames = 1;
            }

            this.stepY = this.stepSize;
            this.stepX = this.distX / this.totalFrames;
        }

    }

    /**
     * Called from the screen's key handler to end the move early; it lands on the same end offsets
     * a full run would reach.
     */
    public final void finish() {
        this.cancel();
        this.frameIndex = this.totalFrames;
        CarouselScreen.setScrollX(this.owner, this.endX);
        CarouselScreen.setScrollY(this.owner, this.endY);
        CarouselScreen.clearAnimating(this.owner, false);
        if(this.owner.progressVisible) {
            this.owner.setProgressFilled(-CarouselScreen.getScrollX(this.owner));
        }

        if(this.owner.scrollVisible) {
            this.owner.setScrollFilled(-CarouselScreen.getScrollY(this.owner));
        }

        this.owner.canvas.repaint();
    }

    public final void run() {
        // A tick while the renderer paints is skipped entirely and not counted, so the move takes
        // longer instead of losing frames.
        if(!CarouselScreen.getRenderer(this.owner).isPainting()) {
            if(this.endY < CarouselScreen.getScrollY(this.owner)) {
                CarouselScreen.setScrollY(this.owner, CarouselScreen.getScrollY(this.owner) - this.stepY);
            }

            if(this.endY > CarouselScreen.getScrollY(this.owner)) {
                CarouselScreen.setScrollY(this.owner, CarouselScreen.getScrollY(this.owner) + this.stepY);
            }

            if(this.endX < CarouselScreen.getScrollX(this.owner)) {
                CarouselScreen.setScrollX(this.owner, CarouselScreen.getScrollX(this.owner) - this.stepX);
            }

            if(this.endX > CarouselScreen.getScrollX(this.owner)) {
                CarouselScreen.setScrollX(this.owner, CarouselScreen.getScrollX(this.owner) + this.stepX);
            }

            ++this.frameIndex;
            // On the last frame the offsets snap to the exact end, making up the remainder lost by
            // integer division.
            if(this.frameIndex >= this.totalFrames) {
                CarouselScreen.setScrollX(this.owner, this.endX);
                CarouselScreen.setScrollY(this.owner, this.endY);
                this.cancel();
                CarouselScreen.clearAnimating(this.owner, false);
            }

            if(this.owner.progressVisible) {
                this.owner.setProgressFilled(-CarouselScreen.getScrollX(this.owner));
            }

            if(this.owner.scrollVisible) {
                this.owner.setScrollFilled(-CarouselScreen.getScrollY(this.owner));
            }

            this.owner.canvas.repaint();
        }
    }
}
