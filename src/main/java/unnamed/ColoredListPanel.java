/*
 * Lays out and paints a scrollable list of label/value rows on alternating colored stripes, with
 * an optional image centred above them. The constructor stores the data and calls onLayout, which
 * wraps every label and value into lines and adds their heights into contentHeight. paintContent
 * then walks the same wrapped arrays with matching vertical steps, so the two methods must change
 * together or the scroll range and the drawn rows disagree. onKey moves scrollOffset by one
 * plain-font line per UP or DOWN press and forwards FIRE to the command listener. Row colors, the
 * label font and the line height are static and so shared by all instances.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ColoredListPanel extends BaseScreen {
   private String[] values;
   private String[] labels;
   private Image headerImage;
   private int imageHeight;
   /**
    * One array of char[] lines per label, as returned by TextUtils.wrapText. onLayout reads the
    * last line of each entry, so every entry needs at least one line.
    */
   private char[][][] wrappedLabels;
   /**
    * One array of lines per value; paintContent reads line [0] of each, so every entry needs at
    * least one line.
    */
   private char[][][] wrappedValues;
   private int contentHeight;
   private int textX;
   /**
    * Width in pixels of the last label line measured most recently; the first value line is drawn
    * this far to the right of textX.
    */
   private int valueOffset;
   private int contentY;
   private static int evenRowColor;
   private static int oddRowColor;
   private static int altEvenRowColor;
   private static int altOddRowColor;
   private static boolean useAltColors;
   private int textWidth;
   private int textBoxWidth;
   /**
    * Vertical translation applied before painting. onKey keeps it within [bodyHeight -
    * contentHeight, 0], so it is zero or negative.
    */
   private int scrollOffset;
   private static final Font boldFont;
   private static final Font plainFont;
   private static final int plainFontHeight;
   /**
    * Set by each constructor call, so the latest panel decides the font and line height for every
    * instance: plain when useAlt is true, bold otherwise.
    */
   private static int lineHeight;
   private static Font currentFont;

   static {
      boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      plainFontHeight = plainFont.getHeight();
   }

   public ColoredListPanel(Image iconImage, int iconAlign, String headerText, Image headerImage, String[] labels, String[] values, boolean useAlt) {
      super(false);
      this.contentHeight = 0;
      this.valueOffset = 0;
      this.contentY = 0;
      this.textX = 0;
      this.scrollOffset = 0;
      this.setContent(iconImage, iconAlign, headerText);
      this.headerImage = headerImage;
      this.labels = labels;
      this.values = values;
      // Static, so building a panel also switches the color scheme of any other panel of this
      // class.
      useAltColors = useAlt;
      currentFont = useAlt ? plainFont : boldFont;
      lineHeight = currentFont.getHeight();
      this.onLayout();
   }

   /**
    * contentHeight is reset at the start from imageHeight, so a repeated call recomputes the total
    * rather than adding to it.
    */
   public final void onLayout() {
      if (this.headerImage != null) {
         this.imageHeight = this.headerImage.getHeight();
         this.contentHeight = 0 + this.imageHeight;
      } else {
         this.imageHeight = 0;
         this.contentHeight = 0;
      }

      // Example: contentWidth 240 gives textWidth 232, a wrap width of 212 and text starting at x
      // = 10.
      this.textWidth = this.contentWidth - 8;
      if (bgColor == -1) {
         this.textX = 10;
         this.textBoxWidth = this.textWidth - 20;
      } else {
         this.textX = 10;
         this.textBoxWidth = this.textWidth - 20;
      }

      this.wrappedLabels = new char[this.labels.length][][];

      int i;
      // A label adds height only for its lines beyond the first; its first line shares the row's
      // base lineHeight, which is counted with the values below.
      for(i = 0; i < this.labels.length; ++i) {
         this.wrappedLabels[i] = TextUtils.wrapText(this.labels[i].toCharArray(), currentFont, this.textBoxWidth, 4);
         if (this.wrappedLabels[i].length > 1) {
            this.contentHeight += lineHeight * (this.wrappedLabels[i].length - 1);
         }
      }

      this.wrappedValues = new char[this.values.length][][];

      // each value starts on the same line as the last line of its label
      for(i = 0; i < this.values.length; ++i) {
         this.valueOffset = currentFont.charsWidth(this.wrappedLabels[i][this.wrappedLabels[i].length - 1], 0, this.wrappedLabels[i][this.wrappedLabels[i].length - 1].length);
         // The narrower first width is the space left to the right of the label's last line, where
         // paintContent draws the first value line.
         this.wrappedValues[i] = TextUtils.wrapText(this.values[i].toCharArray(), plainFont, this.textBoxWidth - this.valueOffset, this.textBoxWidth, 100);
      }

      // Each row gets 10 px of padding, 5 above and 5 below, matching the two 5 px steps in
      // paintContent.
      this.contentHeight += 0 + this.wrappedValues.length * 10;

      for(i = 0; i < this.wrappedValues.length; ++i) {
         // Example: with lineHeight 14, plainFontHeight 14, a two-line label and a three-line
         // value, the row totals 14 (extra label line) + 10 + 14 + 2 * 14 = 66 px, the same
         // rowHeight that paintContent fills.
         this.contentHeight = this.contentHeight + lineHeight + (this.wrappedValues[i].length - 1) * plainFontHeight;
      }

      // The scrollbar is shown only when the content is taller than the visible body; otherwise
      // onKey ignores UP and DOWN.
      this.scrollVisible = this.contentHeight > this.bodyHeight;

      if (this.scrollVisible) {
         this.setScrollbar(this.textWidth, headerHeight, this.bodyHeight, 0, this.contentHeight);
      }

   }

   public final void paintContent(Graphics g) {
      // Shifting by scrollOffset moves all content up. The background fill below subtracts the
      // translation, so it still covers the fixed body area.
      g.translate(0, this.scrollOffset);
      g.setColor(bgColor);
      g.fillRect(-g.getTranslateX(), -g.getTranslateY() + headerHeight, this.contentWidth, this.bodyHeight);
      this.contentY = headerHeight;
      if (this.headerImage != null) {
         g.drawImage(this.headerImage, this.contentWidth / 2, this.contentY, Graphics.TOP | Graphics.HCENTER);
         this.contentY += this.imageHeight;
      }

      // With useAltColors false these keep their initial values, so every label uses
      // altEvenRowColor and every value uses altOddRowColor. With it true, both take the alternate
      // color that matches the row's parity.
      int labelColor = altEvenRowColor;
      int valueColor = altOddRowColor;

      for(int i = 0; i < this.values.length; ++i) {
         if (i % 2 == 0) {
            g.setColor(evenRowColor);
            if (useAltColors) {
               labelColor = valueColor = altEvenRowColor;
            }
         } else {
            g.setColor(oddRowColor);
            if (useAltColors) {
               labelColor = valueColor = altOddRowColor;
            }
         }

         // The stripe height equals this row's share of contentHeight from onLayout.
         int rowHeight = lineHeight + 10 + (this.wrappedValues[i].length - 1) * plainFontHeight + lineHeight * (this.wrappedLabels[i].length - 1);
         g.fillRect(0, this.contentY, this.contentWidth, rowHeight);
         g.setColor(labelColor);
         g.setFont(currentFont);

         int k;
         for(k = 0; k < this.wrappedLabels[i].length; ++k) {
            if (k > 0) {
               this.contentY += currentFont.getHeight();
            }

            // After the loop this holds the width of the label's last line, which offsets the
            // first value line to the right.
            this.valueOffset = currentFont.charsWidth(this.wrappedLabels[i][k], 0, this.wrappedLabels[i][k].length);
            g.drawChars(this.wrappedLabels[i][k], 0, this.wrappedLabels[i][k].length, this.textX, this.contentY + 5 + 0, Graphics.TOP | Graphics.LEFT);
         }

         g.setFont(plainFont);
         g.setColor(valueColor);
         g.drawChars(this.wrappedValues[i][0], 0, this.wrappedValues[i][0].length, this.textX + this.valueOffset, this.contentY + 5 + 0, Graphics.TOP | Graphics.LEFT);
         // Advances past the shared label/value line plus the 5 px top padding; later value lines
         // step by plainFontHeight.
         this.contentY += 5 + lineHeight;
         if (this.wrappedValues[i].length > 1) {
            for(k = 1; k < this.wrappedValues[i].length; ++k) {
               g.drawChars(this.wrappedValues[i][k], 0, this.wrappedValues[i][k].length, this.textX, this.contentY, Graphics.TOP | Graphics.LEFT);
               this.contentY += plainFontHeight;
            }
         }

         this.contentY += 5;
      }

   }

   public final void onKey(int key) {
      // UP falls through to the default break.
      switch(this.canvas.getGameAction(key)) {
      case Canvas.UP:
         if (this.scrollVisible) {
            this.scrollOffset += plainFontHeight;
            if (this.scrollOffset > 0) {
               this.scrollOffset = 0;
            }

            // The scrollbar receives the distance scrolled as a positive number.
            this.setScrollFilled(-this.scrollOffset);
            this.canvas.repaint();
         }
      default:
         break;
      case Canvas.DOWN:
         if (this.scrollVisible) {
            this.scrollOffset -= plainFontHeight;
            // Example: bodyHeight 200 and contentHeight 350 allow offsets from -150 to 0.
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
      // Returns the x of touch region 0 minus the x of region 4, and the y of region 0, taken from
      // the shared touchRegions table.
      return new int[]{touchRegions[0][0] - touchRegions[4][0], touchRegions[0][1]};
   }

   /**
    * Static, so the colors apply to every panel of this class at its next paint.
    */
   public static void setRowColors(int evenRow, int oddRow, int altEvenRow, int altOddRow) {
      evenRowColor = evenRow;
      oddRowColor = oddRow;
      altEvenRowColor = altEvenRow;
      altOddRowColor = altOddRow;
   }

   public final void dispose() {
      // Drops the wrapped value lines and the image before the base class cleanup runs.
      for(int i = 0; i < this.wrappedValues.length; ++i) {
         this.wrappedValues[i] = null;
      }

      this.wrappedValues = null;
      this.headerImage = null;
      super.dispose();
   }
}
