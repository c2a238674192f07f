/*
 * Lets a canvas take a screen, style its softkey bar and command menu, and report the area the
 * screen may draw in.
 */
package unnamed;

public interface CanvasHost
   {
   void setScreen(Screen screen);
   void setBarHidden(boolean hidden);
   void setBarColors(int textColor, int barColor, int separatorColor);
   void setLabels(String normalText, String selectText, String cancelText);
   void setMenuColors(int selectedTextColor, int selectedBackground,
      int itemTextColor, int itemBackground, int outlineColor);
   int getContentWidth();
   /**
    * CommandCanvas returns the bar's top edge here, so the height excludes the bar unless it is
    * hidden.
    */
   int getContentHeight();
   } // Fin CanvasHost
