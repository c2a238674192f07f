/*
 * Shows a single image below the header, centred when it fits and pannable with the arrow keys
 * when it does not. onLayout decides which scrollbars are needed, reserving 8 px of width or
 * height for each, sets the starting translation and computes a quarter-view pan step.
 * paintContent translates by imageX and imageY before drawing, and onKey moves those offsets
 * within bounds and updates the matching bar.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ImageViewPanel extends BaseScreen {
   /**
    * Translation applied before drawing: zero or negative while panning, positive when centring a
    * smaller image.
    */
   private int imageX;
   private int imageY;
   private int stepX;
   private int stepY;
   private Image image;
   private int imageWidth;
   private int imageHeight;

   public ImageViewPanel(Image icon, int iconAlign, String title, Image image) {
      super(false);
      this.setContent(icon, iconAlign, title);
      this.image = image;
      this.onLayout();
   }

   public final void onLayout() {
      if (this.image != null) {
         this.imageWidth = this.image.getWidth();
         this.imageHeight = this.image.getHeight();
         // The 8 px terms account for the other bar. A 236 px-wide image in a 240 px area needs a
         // horizontal bar only if its height also overflows, since the vertical bar then leaves
         // 232 px.
         boolean showHorizontalScrollbar = this.imageWidth > this.contentWidth || this.imageWidth > this.contentWidth - 8 && this.imageHeight > this.bodyHeight;
         boolean showVerticalScrollbar = this.imageHeight > this.bodyHeight || this.imageHeight > this.bodyHeight - 8 && this.imageWidth > this.contentWidth;
         int viewWidth = this.contentWidth;
         int viewHeight = this.bodyHeight;
         if (showVerticalScrollbar) {
            // Reserves 8 px on the right for the vertical scrollbar placed at x = viewWidth.
            viewWidth -= 8;
            this.imageY = 0;
         }

         if (showHorizontalScrollbar) {
            viewHeight -= 8;
            this.imageX = 0;
         } else {
            // Example: a 100 px-wide image in a 240 px view starts at x = 70.
            this.imageX = (viewWidth - this.imageWidth) / 2;
         }

         if (!showVerticalScrollbar) {
            this.imageY = (viewHeight - this.imageHeight) / 2;
         }

         if (showHorizontalScrollbar) {
            // The horizontal bar sits just below the reduced view height and is given the image
            // width as its range.
            this.setProgress(0, headerHeight + viewHeight, viewWidth, this.imageX, this.imageWidth);
         }

         if (showVerticalScrollbar) {
            this.setScrollbar(viewWidth, headerHeight, viewHeight, this.imageY, this.imageHeight);
         }

         // Each key press pans a quarter of the visible area; for example, 58 px for a 232 px
         // view.
         this.stepX = viewWidth / 4;
         this.stepY = viewHeight / 4;
      }

   }

   public final void paintContent(Graphics g) {
      if (this.image != null) {
         g.translate(this.imageX, this.imageY);
         g.drawImage(this.image, 0, headerHeight, Graphics.TOP | Graphics.LEFT);
      }

   }

   public final void onKey(int key) {
      switch(this.canvas.getGameAction(key)) {
      case Canvas.UP:
         if (this.imageHeight > this.bodyHeight) {
            this.imageY += this.stepY;
            if (this.imageY > 0) {
               this.imageY = 0;
            }

            this.setScrollFilled(-this.imageY);
            this.canvas.repaint();
         }
         break;
      case Canvas.LEFT:
         if (this.imageWidth > this.contentWidth) {
            this.imageX += this.stepX;
            if (this.imageX > 0) {
               this.imageX = 0;
            }

            this.setProgressFilled(-this.imageX);
            this.canvas.repaint();
         }
         break;
      case Canvas.RIGHT:
         if (this.imageWidth > this.contentWidth) {
            this.imageX -= this.stepX;
            // imageX stays within [contentWidth - imageWidth, 0]; for example, a 400 px image in
            // 240 px clamps at -160.
            if (this.imageX < this.contentWidth - this.imageWidth) {
               this.imageX = this.contentWidth - this.imageWidth;
            }

            this.setProgressFilled(-this.imageX);
            this.canvas.repaint();
         }
         break;
      case Canvas.DOWN:
         if (this.imageHeight > this.bodyHeight) {
            this.imageY -= this.stepY;
            // imageY stays within [bodyHeight - imageHeight, 0], and the scrollbar receives its
            // positive distance.
            if (this.imageY < this.bodyHeight - this.imageHeight) {
               this.imageY = this.bodyHeight - this.imageHeight;
            }

            this.setScrollFilled(-this.imageY);
            this.canvas.repaint();
         }
         break;
      case Canvas.FIRE:
         // FIRE is forwarded only when a listener is set.
         if (this.commandListener != null) {
            this.commandListener.commandAction(List.SELECT_COMMAND, this.canvas);
         }
      }

   }

   public final void dispose() {
      // Drops the image reference before the base class cleanup runs.
      this.image = null;
      super.dispose();
   }
}
