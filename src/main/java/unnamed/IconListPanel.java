/*
 * Builds an alternating label-stripe/value-stripe list and can append a block of badge rows, each
 * a fixed icon beside a caption in one of two languages. The constructor stores the text and a
 * flag string, then onLayout wraps all text, loads the icons chosen by the flags and adds every
 * block's height into contentHeight, recording each badge row's y offset. paintContent draws the
 * list with the same increments and then the badges below it at those offsets; onKey scrolls
 * within contentHeight. Much of the state is static, including the labels, flag string, badge
 * arrays and colors, so a new panel replaces it for any earlier one.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class IconListPanel extends BaseScreen {
   private String[] values;
   private char[][][] valuesWrapped;
   private char[][][] labelsWrapped;
   private int contentHeight;
   private int textX;
   private int contentY;
   private static int evenRowColor;
   private static int oddRowColor;
   /**
    * Background fill color for the body and the value stripes; -1 disables both. Only disableFills
    * writes it in this class, so until then it keeps Java's default of 0.
    */
   private static int highlightColor;
   private static int evenTextColor;
   private static int oddTextColor;
   private int textWidth;
   private int textWrapWidth;
   private int scrollOffset;
   private Image headerImage;
   private int imageHeight;
   private static Font boldFont;
   private final static Font plainFont;
   private final static int plainFontHeight;
   private final static int boldFontHeight;
   private static Font labelFont;
   /**
    * Copied from evenTextColor in the constructor, so setRowColors must be called before a panel
    * is built for its label color to take effect.
    */
   private static int labelTextColor;
   private static final String[] iconPaths;
   private static final String[][] localizedLabels;
   private static final String[] sectionTitles;
   private static int languageIndex;
   /**
    * One entry per shown badge, or null when no badge is shown; paintContent checks for null
    * before drawing badges.
    */
   private static char[][][] badgeWrapped;
   private static String[] labels;
   private static String badgeFlags;
   private static Image[] badgeImages;
   /**
    * Loop state reused by onLayout: the index of the next badge slot and the size of the icon just
    * loaded.
    */
   private static int badgeIndex;
   private static int badgeWidth;
   private static int badgeHeight;
   /**
    * Top of each badge row, measured from the y where the list ends; the first entry is always 4.
    */
   private static int[] badgeYOffsets;

   static {
      boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      plainFontHeight = plainFont.getHeight();
      boldFontHeight = boldFont.getHeight();
      // Flag i of badgeFlags selects iconPaths[i] and localizedLabels[languageIndex][i].
      // languageIndex picks the row of localizedLabels and sectionTitles, so it must be 0 or 1.
      iconPaths = new String[]{"/img/iconos/accesible.png", "/img/iconos/boga.png", "/img/iconos/ciudadano.png", "/img/iconos/ona.png"};
      localizedLabels = new String[][]{{"Centro Accesible", "Centro BOGA", "Tarjeta Ciudadano", "Tarjeta ONA"}, {"Sarbidedun zentroa", "BOGA zentroa", "Hiritar txartela", "ONA txartela"}};
      sectionTitles = new String[]{"Servicios", "Zerbitzuak"};
      languageIndex = 0;
      badgeIndex = 0;
      badgeWidth = 0;
      badgeHeight = 0;
   }

   public IconListPanel(String headerText, Image labelImage, String[] labels, String[] values, boolean unusedFlag, String badgeFlags, int langIdx) {
      super(false);
      this.contentHeight = 0;
      this.contentY = 0;
      this.textX = 0;
      this.scrollOffset = 0;
      this.setContent(null, 0, headerText);
      this.values = values;
      // Static assignments, so the flag string and labels replace those of any earlier panel.
      IconListPanel.badgeFlags = badgeFlags;
      IconListPanel.labels = labels;
      this.headerImage = null;
      languageIndex = langIdx;
      labelFont = boldFont;
      // Snapshot of the current even text color; later setRowColors calls do not change it for
      // this panel.
      labelTextColor = evenTextColor;
      if (this.headerImage != null) {
         this.imageHeight = this.headerImage.getHeight();
         this.contentHeight += 0 + this.imageHeight;
      } else {
         this.imageHeight = 0;
         this.contentHeight = 0;
      }

      this.onLayout();
   }

   public final void onLayout() {
      // Restarts from imageHeight, so a repeated call recomputes the total instead of adding to
      // it.
      this.contentHeight = this.imageHeight;
      this.textWidth = this.contentWidth - 8;

      if (highlightColor == -1) {
         this.textX = 10;
         this.textWrapWidth = this.textWidth - 20;
      } else {
         this.textX = 10;
         this.textWrapWidth = this.textWidth - 20;
      }

      if (badgeFlags != null) {
         boolean anyBadge = false;
         // one flag per icon: '0' hides it, anything else shows it
         boolean[] displayFlags = new boolean[badgeFlags.length()];
         int activeCount = 0;

         // badgeFlags.length() must not exceed iconPaths.length (4). For example, "0101" shows
         // icons 1 and 3 and gives activeCount 2.
         for(int i = 0; i < displayFlags.length; ++i) {
            if (badgeFlags.charAt(i) == '0') {
               displayFlags[i] = false;
            } else {
               displayFlags[i] = true;
               anyBadge = true;
               ++activeCount;
            }
         }

         if (anyBadge) {
            // When any badge is shown, one extra label slot holds the section title in the chosen
            // language, which paintContent draws as a further label stripe.
            this.labelsWrapped = new char[labels.length + 1][][];
         } else {
            this.labelsWrapped = new char[labels.length][][];
         }

         int i;
         for(i = 0; i < labels.length; ++i) {
            this.labelsWrapped[i] = TextUtils.wrapText(labels[i].toCharArray(), labelFont, this.textWrapWidth, 4);
         }

         if (anyBadge) {
            this.labelsWrapped[labels.length] = TextUtils.wrapText(sectionTitles[languageIndex].toCharArray(), labelFont, this.textWrapWidth, 4);
         }

         for(i = 0; i < this.labelsWrapped.length; ++i) {
            // Each label block is its line count times the label font height plus 8 px of padding.
            this.contentHeight += this.labelsWrapped[i].length * labelFont.getHeight() + 8;
         }

         this.valuesWrapped = new char[this.values.length][][];

         for(i = 0; i < this.values.length; ++i) {
            this.valuesWrapped[i] = TextUtils.wrapText(this.values[i].toCharArray(), plainFont, this.textWrapWidth, this.textWrapWidth, 100);
         }

         // Adds 8 px of padding per value block; the first value line counts at the bold height,
         // as in paintContent.
         this.contentHeight += 0 + (this.valuesWrapped.length << 3);

         for(i = 0; i < this.valuesWrapped.length; ++i) {
            this.contentHeight = this.contentHeight + boldFontHeight + (this.valuesWrapped[i].length - 1) * plainFontHeight;
         }

         if (anyBadge) {
            // Sized to the count of shown badges, so badgeIndex fills slots densely while i walks
            // all flags. For example, "0101" fills slots 0 and 1 from icons 1 and 3.
            badgeWrapped = new char[activeCount][][];
            badgeImages = new Image[activeCount];
            badgeYOffsets = new int[activeCount];
            badgeIndex = 0;
            badgeWidth = 0;
            badgeHeight = 0;
            badgeYOffsets[0] = 4;

            // The 4 px gap above the first badge row counts toward the scroll height.
            this.contentHeight += badgeYOffsets[0];

            for(i = 0; i < displayFlags.length; ++i) {
               if (displayFlags[i]) {
                  try {
                     // Loads the icon from the application's resources. On any exception the slot
                     // stays null and its size counts as 0, so the row height then comes from the
                     // caption.
                     badgeImages[badgeIndex] = Image.createImage(iconPaths[i]);
                     badgeWidth = badgeImages[badgeIndex].getWidth();
                     badgeHeight = badgeImages[badgeIndex].getHeight();
                  } catch (Exception ie) {
                     badgeImages[badgeIndex] = null;
                     badgeWidth = 0;
                     badgeHeight = 0;
                  }

                  // Caption wrap width is textWrapWidth - badgeWidth + 6; for example, 212 - 30 +
                  // 6 = 188 with a 30 px icon.
                  badgeWrapped[badgeIndex] = TextUtils.wrapText(localizedLabels[languageIndex][i].toCharArray(), plainFont, this.textWrapWidth - badgeWidth + 6, this.textWrapWidth - badgeWidth + 6, 2);
                  // each badge row is as tall as its text or its icon, whichever is taller
                  if (badgeWrapped[badgeIndex].length * plainFontHeight > badgeHeight + 6) {
                     // Example: with a 30 px icon and 14 px lines, two lines give 28, which is not
                     // above 36, so the row is 36 px; three lines give 42 > 36, so the row is 48
                     // px.
                     this.contentHeight += badgeWrapped[badgeIndex].length * plainFontHeight + 6;
                     if (badgeIndex < activeCount - 1) {
                        // The next offset is this offset plus this row's height, so the rows stack
                        // with the 6 px spacing already inside each row.
                        badgeYOffsets[badgeIndex + 1] = badgeYOffsets[badgeIndex] + badgeWrapped[badgeIndex].length * plainFontHeight + 6;
                     }
                  } else {
                     this.contentHeight += badgeHeight + 6;
                     if (badgeIndex < activeCount - 1) {
                        badgeYOffsets[badgeIndex + 1] = badgeYOffsets[badgeIndex] + badgeHeight + 6;
                     }
                  }

                  ++badgeIndex;
               }
            }
         } else {
            badgeWrapped = null;
         }
      } else {
         // Without a flag string no badges are drawn, and labels and values are sized as in a list
         // with no extra title slot.
         badgeWrapped = null;
         this.labelsWrapped = new char[labels.length][][];

         int i;
         for(i = 0; i < labels.length; ++i) {
            this.labelsWrapped[i] = TextUtils.wrapText(labels[i].toCharArray(), labelFont, this.textWrapWidth, 4);
         }

         for(i = 0; i < this.labelsWrapped.length; ++i) {
            this.contentHeight += this.labelsWrapped[i].length * labelFont.getHeight() + 8;
         }

         this.valuesWrapped = new char[this.values.length][][];

         for(i = 0; i < this.values.length; ++i) {
            this.valuesWrapped[i] = TextUtils.wrapText(this.values[i].toCharArray(), plainFont, this.textWrapWidth, this.textWrapWidth, 100);
         }

         this.contentHeight += 0 + (this.valuesWrapped.length << 3);

         for(i = 0; i < this.valuesWrapped.length; ++i) {
            this.contentHeight = this.contentHeight + boldFontHeight + (this.valuesWrapped[i].length - 1) * plainFontHeight;
         }
      }

      // Scrolling is enabled only when the content, including badges, exceeds the visible body.
      this.scrollVisible = this.contentHeight > this.bodyHeight;

      if (this.scrollVisible) {
         this.setScrollbar(this.textWidth, headerHeight, this.bodyHeight, 0, this.contentHeight);
      }

   }

   public final void paintContent(Graphics g) {
      g.translate(0, this.scrollOffset);
      // highlightColor, not bgColor, fills the body in this class.
      if (highlightColor != -1) {
         g.setColor(highlightColor);
         g.fillRect(-g.getTranslateX(), -g.getTranslateY() + headerHeight, this.contentWidth, this.bodyHeight);
      }

      this.contentY = headerHeight;
      if (this.headerImage != null) {
         g.drawImage(this.headerImage, this.contentWidth / 2, this.contentY, Graphics.TOP | Graphics.HCENTER);
         this.contentY += this.imageHeight;
      }

      int labelIdx = 0;
      int valueIdx = 0;

      // Even i draws label labelIdx and odd i draws value valueIdx. The label count, including the
      // section title when present, must equal the value count or exceed it by one.
      for(int i = 0; i < this.values.length + this.labelsWrapped.length; ++i) {
         int j;
         if (i % 2 == 0) {
            // the first label row is drawn as plain text without a background
            if (i != 0) {
               g.setColor(evenRowColor);
               j = 8 + labelFont.getHeight() * this.labelsWrapped[labelIdx].length;
               g.fillRect(0, this.contentY, this.contentWidth, j);
               g.setFont(labelFont);
               g.setColor(labelTextColor);
            } else {
               g.setFont(plainFont);
               g.setColor(oddTextColor);
            }

            this.contentY += 4;

            for(j = 0; j < this.labelsWrapped[labelIdx].length; ++j) {
               g.drawChars(this.labelsWrapped[labelIdx][j], 0, this.labelsWrapped[labelIdx][j].length, this.textX, this.contentY, Graphics.TOP | Graphics.LEFT);
               this.contentY += labelFont.getHeight();
            }

            this.contentY += 4;
            ++labelIdx;
         } else {
            g.setColor(oddRowColor);
            j = 8 + this.valuesWrapped[valueIdx].length * plainFontHeight;
            // The value stripe is filled only while fills are enabled; its text is drawn either
            // way.
            if (highlightColor != -1) {
               g.fillRect(0, this.contentY, this.contentWidth, j);
            }

            g.setFont(plainFont);
            g.setColor(oddTextColor);
            g.drawChars(this.valuesWrapped[valueIdx][0], 0, this.valuesWrapped[valueIdx][0].length, this.textX, this.contentY + 4, Graphics.TOP | Graphics.LEFT);
            this.contentY += 4 + boldFontHeight;
            if (this.valuesWrapped[valueIdx].length > 1) {
               for(j = 1; j < this.valuesWrapped[valueIdx].length; ++j) {
                  g.drawChars(this.valuesWrapped[valueIdx][j], 0, this.valuesWrapped[valueIdx][j].length, this.textX, this.contentY, Graphics.TOP | Graphics.LEFT);
                  this.contentY += plainFontHeight;
               }
            }

            this.contentY += 4;
            ++valueIdx;
         }
      }

      // Badges follow the last list row: contentY now points just below it, and each badge row's
      // top is contentY plus its offset.
      if (badgeWrapped != null) {
         g.setFont(plainFont);
         g.setColor(oddTextColor);

         int h;
         for(int i = 0; i < badgeWrapped.length; ++i) {
            if (badgeWrapped[i].length > 1) {
               // A multi-line caption has its icon centred on the middle of the text block.
               g.drawImage(badgeImages[i], this.textX, this.contentY + badgeYOffsets[i] + plainFontHeight * badgeWrapped[i].length / 2, Graphics.VCENTER | Graphics.LEFT);
            } else {
               // A single-line caption has its icon top-aligned at the row start.
               g.drawImage(badgeImages[i], this.textX, this.contentY + badgeYOffsets[i], Graphics.TOP | Graphics.LEFT);
            }

            // Running y offset of the next caption line within a multi-line badge row.
            h = 0;

            for(int k = 0; k < badgeWrapped[i].length; ++k) {
               if (badgeWrapped[i].length == 1) {
                  // A single-line caption is centred on the icon, starting 6 px to its right. With
                  // a 30 px icon and a 14 px font, its top is 15 - 7 = 8 px below the row start.
                  g.drawChars(badgeWrapped[i][k], 0, badgeWrapped[i][k].length, this.textX + 6 + badgeImages[i].getWidth(), this.contentY + badgeYOffsets[i] + badgeImages[i].getHeight() / 2 - plainFont.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
               } else if (k == 0) {
                  g.drawChars(badgeWrapped[i][k], 0, badgeWrapped[i][k].length, this.textX + 6 + badgeImages[i].getWidth(), this.contentY + badgeYOffsets[i], Graphics.TOP | Graphics.LEFT);
                  h += plainFontHeight;
               } else {
                  g.drawChars(badgeWrapped[i][k], 0, badgeWrapped[i][k].length, this.textX + 6 + badgeImages[i].getWidth(), this.contentY + badgeYOffsets[i] + h, Graphics.TOP | Graphics.LEFT);
                  h += plainFontHeight;
               }
            }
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
            // Example: bodyHeight 200 and contentHeight 500 clamp the offset at -300.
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

   /**
    * Sets highlightColor to -1 whatever mode is passed, turning off the body and value-stripe
    * fills for all panels of this class.
    */
   public static void disableFills(int mode) {
      highlightColor = -1;
   }

   /**
    * Static colors shared by all panels; evenText also seeds labelTextColor, but only for panels
    * built after this call.
    */
   public static void setRowColors(int evenRow, int oddRow, int evenText, int oddText) {
      evenRowColor = evenRow;
      oddRowColor = oddRow;
      evenTextColor = evenText;
      oddTextColor = oddText;
   }

   public final void dispose() {
      // Drops the wrapped value lines and the header image before the base class cleanup runs.
      for(int i = 0; i < this.valuesWrapped.length; ++i) {
         this.valuesWrapped[i] = null;
      }

      this.valuesWrapped = null;
      this.headerImage = null;
      super.dispose();
   }
}
