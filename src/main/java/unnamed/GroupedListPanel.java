/*
 * Lays out and paints a scrollable list in which each label gets its own full-width stripe and its
 * value gets a separate stripe beneath it, with an optional image on top. The constructor stores
 * the arrays and calls onLayout, which wraps the text and adds every block's height into
 * contentHeight. paintContent steps through the same wrapped lines with identical increments, and
 * onKey uses contentHeight to bound scrolling. Stripe and text colors are static, shared by all
 * instances and set through setRowColors; an oddRowColor of -1 turns off the background and
 * value-stripe fills.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class GroupedListPanel extends BaseScreen {
   private String[] labels;
   private String[] values;
   private Image headerImage;
   private int imageHeight;
   /**
    * Wrapped lines per value; paintContent reads line [0] of each, so every value needs at least
    * one line.
    */
   private char[][][] valuesWrapped;
   private char[][][] labelsWrapped;
   private int contentHeight;
   private int textX;
   private int contentY;
   private static int evenRowColor;
   private static int oddRowColor;
   private static int evenTextColor;
   private static int oddTextColor;
   private int textWidth;
   private int textWrapWidth;
   /**
    * Zero or negative vertical translation, which paintContent applies before drawing.
    */
   private int scrollOffset;
   private static Font boldFont;
   private final static Font plainFont;
   private final static int plainFontHeight;
   private final static int boldFontHeight;
   /**
    * Static; each constructor sets it to the bold font.
    */
   private static Font labelFont;

   static {
      boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      plainFontHeight = plainFont.getHeight();
      boldFontHeight = boldFont.getHeight();
   }

   public GroupedListPanel(Image iconImage, int iconAlign, String headerText, Image labelImage, String[] labels, String[] values, boolean unusedFlag) {
      super(false);
      this.contentHeight = 0;
      this.contentY = 0;
      this.textX = 0;
      this.scrollOffset = 0;
      this.setContent(iconImage, iconAlign, headerText);
      this.headerImage = labelImage;
      this.labels = labels;
      this.values = values;
      labelFont = boldFont;
      this.onLayout();
   }

   /**
    * With an image, its height is added to the current contentHeight, which the constructor sets
    * to 0. Without one, the total starts at 3, the gap paintContent leaves before the first
    * stripe.
    */
   public final void onLayout() {
      this.textWidth = this.contentWidth - 8;

      if (this.headerImage != null) {
         this.imageHeight = this.headerImage.getHeight();
         this.contentHeight += 0 + this.imageHeight;
      } else {
         this.imageHeight = 0;
         this.contentHeight = 3;
      }

      if (bgColor == -1) {
         this.textX = 10;
         this.textWrapWidth = this.textWidth - 20;
      } else {
         this.textX = 10;
         this.textWrapWidth = this.textWidth - 20;
      }

      this.labelsWrapped = new char[this.labels.length][][];

      int i;
      for(i = 0; i < this.labels.length; ++i) {
         this.labelsWrapped[i] = TextUtils.wrapText(this.labels[i].toCharArray(), labelFont, this.textWrapWidth, 4);
      }

      for(i = 0; i < this.labelsWrapped.length; ++i) {
         // Each label block is its line count times the label font height plus 4 px above and
         // below. For example, two 14 px lines give 36.
         this.contentHeight += this.labelsWrapped[i].length * labelFont.getHeight() + 8;
      }

      this.valuesWrapped = new char[this.values.length][][];

      for(i = 0; i < this.values.length; ++i) {
         this.valuesWrapped[i] = TextUtils.wrapText(this.values[i].toCharArray(), plainFont, this.textWrapWidth, this.textWrapWidth, 100);
      }

      // Adds 8 px of padding per value block; the shift by 3 multiplies by 8.
      this.contentHeight += 0 + (this.valuesWrapped.length << 3);

      for(i = 0; i < this.valuesWrapped.length; ++i) {
         // The first value line is counted at the bold height because paintContent advances by
         // boldFontHeight after it; later lines use plainFontHeight. Example: bold 15, plain 14
         // and three lines give 8 + 15 + 28 = 51.
         this.contentHeight = this.contentHeight + boldFontHeight + (this.valuesWrapped[i].length - 1) * plainFontHeight;
      }

      // Scrolling is enabled only when the summed blocks exceed the visible body.
      this.scrollVisible = this.contentHeight > this.bodyHeight;

      if (this.scrollVisible) {
         this.setScrollbar(this.textWidth, headerHeight, this.bodyHeight, 0, this.contentHeight);
      }

   }

   public final void paintContent(Graphics g) {
      g.translate(0, this.scrollOffset);
      // An oddRowColor of -1 disables both this body fill and the value stripes below.
      if (oddRowColor != -1) {
         g.setColor(bgColor);
         g.fillRect(-g.getTranslateX(), -g.getTranslateY() + headerHeight, this.contentWidth, this.bodyHeight);
      }

      this.contentY = headerHeight;
      if (this.headerImage != null) {
         g.drawImage(this.headerImage, this.contentWidth / 2, this.contentY, Graphics.TOP | Graphics.HCENTER);
         this.contentY += this.imageHeight;
      }

      this.contentY += 3;
      int labelIdx = 0;
      int valueIdx = 0;

      // rows alternate between a label block and a value block
      for(int i = 0; i < this.values.length + this.labelsWrapped.length; ++i) {
         int rowHeight;
         if (i % 2 == 0) {
            g.setColor(evenRowColor);
            // The stripe covers 4 px of padding above and below plus the label lines.
            rowHeight = 8 + labelFont.getHeight() * this.labelsWrapped[labelIdx].length;
            g.fillRect(0, this.contentY, this.contentWidth, rowHeight);
            g.setFont(labelFont);
            g.setColor(evenTextColor);
            this.contentY += 4;

            for(int line = 0; line < this.labelsWrapped[labelIdx].length; ++line) {
               g.drawChars(this.labelsWrapped[labelIdx][line], 0, this.labelsWrapped[labelIdx][line].length, this.textX, this.contentY, Graphics.TOP | Graphics.LEFT);
               this.contentY += labelFont.getHeight();
            }

            this.contentY += 4;
            ++labelIdx;
         } else {
            if (oddRowColor != -1) {
               g.setColor(oddRowColor);
               // The stripe height is 8 px of padding plus one plain-font line per wrapped value
               // line.
               rowHeight = 8 + this.valuesWrapped[valueIdx].length * plainFontHeight;
               g.fillRect(0, this.contentY, this.contentWidth, rowHeight);
            }

            g.setFont(plainFont);
            g.setColor(oddTextColor);
            // The first value line sits 4 px below the stripe top.
            g.drawChars(this.valuesWrapped[valueIdx][0], 0, this.valuesWrapped[valueIdx][0].length, this.textX, this.contentY + 4, Graphics.TOP | Graphics.LEFT);
            // Moves past the top padding and the first line, so contentY now points at the top of
            // the second line.
            this.contentY += 4 + boldFontHeight;
            if (this.valuesWrapped[valueIdx].length > 1) {
               for(int line = 1; line < this.valuesWrapped[valueIdx].length; ++line) {
                  g.drawChars(this.valuesWrapped[valueIdx][line], 0, this.valuesWrapped[valueIdx][line].length, this.textX, this.contentY, Graphics.TOP | Graphics.LEFT);
                  this.contentY += plainFontHeight;
               }
            }

            this.contentY += 4;
            ++valueIdx;
         }
      }

   }

   public final void onKey(int key) {
      switch(this.canvas.getGameAction(key)) {
      case Canvas.UP:
         if (this.scrollVisible) {
            // scrollOffset stays within [bodyHeight - contentHeight, 0]. UP falls through to the
            // default break.
            this.scrollOffset += plainFontHeight;
            if (this.scrollOffset > 0) {
               this.scrollOffset = 0;
            }

            this.setScrollFilled(-this.scrollOffset);
            this.canvas.repaint();
         }
      default:
         break;
      case Canvas.DOWN:
         if (this.scrollVisible) {
            this.scrollOffset -= plainFontHeight;
            // Example: bodyHeight 200 and contentHeight 320 clamp the offset at -120.
            if (this.scrollOffset < this.bodyHeight - this.contentHeight) {
               this.scrollOffset = this.bodyHeight - this.contentHeight;
            }

            this.setScrollFilled(-this.scrollOffset);
            this.canvas.repaint();
         }
         break;
      case Canvas.FIRE:
         // FIRE sends SELECT_COMMAND to the listener, with the canvas as the source.
         this.commandListener.commandAction(List.SELECT_COMMAND, this.canvas);
      }

   }

   public static int[] getTouchOrigin() {
      // Returns the x of touch region 0 minus the x of region 4, and the y of region 0.
      return new int[]{touchRegions[0][0] - touchRegions[4][0], touchRegions[0][1]};
   }

   /**
    * Static, so the colors affect every panel of this class; passing -1 as oddRow disables the
    * background and value-stripe fills.
    */
   public static void setRowColors(int evenRow, int oddRow, int evenText, int oddText) {
      evenRowColor = evenRow;
      oddRowColor = oddRow;
      evenTextColor = evenText;
      oddTextColor = oddText;
   }

   public final void dispose() {
      // Drops the wrapped value lines and the image before the base class cleanup runs.
      for(int i = 0; i < this.valuesWrapped.length; ++i) {
         this.valuesWrapped[i] = null;
      }

      this.valuesWrapped = null;
      this.headerImage = null;
      super.dispose();
   }
}
