package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Pequeño adaptador para que un Canvas delegue todos los eventos hacia
 * un Screen.
 */

public final class ForwardingCanvas extends Canvas implements CanvasHost
   {

   /**
   * Pantalla que está siendo mostrada.
   */
   private Screen screen;

   /**
    * Ancho cacheado de la pantalla (al crear el lienzo o cuando cambió
    * el tamaño de la pantalla).
    */
   private int cachedWidth;

   /**
    * Altura cacheada de la pantalla (al crear el lienzo o cuando cambió
    * el tamaño de la pantalla).
    */
   private int cachedHeight;

   public ForwardingCanvas( Screen screen)
      {
      this.screen = screen;

      // The size at construction is the baseline, so the first paint re-lays out the screen only
      // if the size has changed since then.
      cachedWidth = getWidth();
      cachedHeight = getHeight();
      } // Fin constructor


   /**
    * Simplemente llama al paint del Screen.
    */

   protected final void paint(Graphics g)
      {
      // Comprobar si las dimensiones del lienzo han cambiado
      if( (cachedWidth != getWidth()) || (cachedHeight != getHeight()))
         {
         // Same screen update as in CommandCanvas, without a bar to lay out first.
         cachedWidth = getWidth();
         cachedHeight = getHeight();

         // Actualizar la pantalla para las nuevas dimensiones
         screen.updateSize();
         screen.updateComponents();
         screen.layout();
         screen.revalidate();
         } // Fin if (cambio de tamaño en el Canvas)

      screen.paint( g);
      } // Fin paint

    /**
    * Pasa el evento de teclado a la pantalla.
    */
   protected final void keyPressed(int keyCode)
      {
      screen.keyPressed( keyCode);
      } // Fin keyPressed

   /**
    * Las pulsaciones sostenidas se tratan igual que keyPressed.
    */
   protected final void keyRepeated(int keyCode)
      {
      keyPressed(keyCode);

      } // Fin keyRepeated

   /**
    * Pasa la pulsación del puntero a la pantalla.
    */
   protected final void pointerPressed(int x, int y)
      {
      screen.pointerPressed(x,y);
      } // Fin pointerPressed

   /**
    * Pasa el levantamiento del puntero a la pantalla.
    */
   protected final void pointerReleased(int x, int y)
      {
      screen.pointerReleased(x,y);
      } // Fin pointerReleased



   /**
    * Pasa el arrastre del puntero a la pantalla.
    */
   protected final void pointerDragged(int x, int y)
      {
      screen.pointerDragged(x, y);
      } // Fin pointerDragged

   /**
    * Permite que la pantalla consulte el ancho disponible.
    */
   public final int getContentWidth()
      {
      return getWidth();
      } // Fin getContentWidth()

   /**
    * Permite que la pantalla consulte la altura disponible.
    */
   public final int getContentHeight()
      {
      // The whole height is content, because there is no softkey bar.
      return getHeight();
      } // Fin getContentHeight()


   /**
    * The bar, label and menu methods exist only for CanvasHost and ignore their arguments, so a
    * Screen can call them on either host.
    */
   public final void setBarColors(int textColor, int barColor, int separatorColor)
      {
      // No hay barra en una pantalla sin soft-keys
      } // Fin setBarColors()

   public final void setLabels(String normalText, String selectText, String cancelText)
      {
      // No hay etiquetas que ajustar
      } // Fin setLabels

   public final void setMenuColors(int selectedTextColor, int selectedBackground, int itemTextColor, int itemBackground, int outlineColor)
      {
      // No hay menú
      } // Fin setMenuColors

   public final void setBarHidden(boolean hidden)
      {
      // No tiene barra
      } // Fin setBarHidden

   public final void setScreen(Screen screen)
      {
      // Unlike the constructor, this does not refresh the cached size.
      this.screen = screen;
      } // Fin setScreen
} // Fin ForwardingCanvas
