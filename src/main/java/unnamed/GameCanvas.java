/*
 * A Canvas that forwards painting, key and pointer input to whichever BaseScreen currently owns
 * it; setOwner switches the target without replacing the canvas. Each paint compares the current
 * size with the size last seen. On a change it hides the owner's progress and scrollbar and reruns
 * its layout and cursor placement before painting.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements ScreenHost {
  private BaseScreen owner;
  private int width;
  private int height;

  public GameCanvas(BaseScreen screen) {
    this.owner = screen;
    this.width = this.getWidth();
    this.height = this.getHeight();
  }

  protected final void paint(Graphics g) {
    if (this.width != this.getWidth() || this.height != this.getHeight()) {
      this.width = this.getWidth();
      this.height = this.getHeight();
      this.owner.hideProgress();
      this.owner.hideScrollbar();
      this.owner.onLayout();
      this.owner.layoutCursor();
    }

    this.owner.paint(g);
  }

  protected final void keyPressed(int keyCode) {
    this.owner.keyPressed(keyCode);
  }

  protected final void keyRepeated(int keyCode) {
    // Repeats are routed to keyPressed, so a held key acts like repeated presses.
    this.owner.keyPressed(keyCode);
  }

  protected final void pointerPressed(int x, int y) {
    this.owner.pointerPressed(x, y);
  }

  protected final void pointerReleased(int x, int y) {
    this.owner.pointerReleased(x, y);
  }

  protected final void pointerDragged(int x, int y) {
    this.owner.pointerDragged(x, y);
  }

  public final void setOwner(BaseScreen screen) {
    this.owner = screen;
  }
}
