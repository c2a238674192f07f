package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Pantalla que muestra un listado de pares de clave-valor.
 */
public final class TextListScreen extends BaseScreen
   {
   private static boolean highlightMode;

      /**Fuente a utilizar para las claves.
      */
      private static Font currentFont;
   private static final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      private static final Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      /**
       * Altura de una línea de plainFont.
       */
      private static final int lineHeight = plainFont.getHeight();

      /**
       * Altura de la fuente que se está usando para las claves.
       */
      private static int currentFontHeight;

   /**
    * Datos que se van a mostrar, ya divididos en líneas.
    */
   private char values2D[][][];
   private char keys2D[][][];

  /**
   * Datos que se van a mostrar.
   */
   private String keys[];

   /**
    * Valor de desplazamiento para el scroll.
    * [0 --> bodyHeight - contentHeight]
    * Si la altura del contenido es menor que la de la pantalla, siempre
    * vale cero.
    */
   private int scrollY = 0;

   private static int  evenBackground, oddBackground,
             evenHighlight, oddHighlight;

   private String values[];

   /**
    * Anchura de la última línea de la clave.
    */
   private int valueWidth = 0;

   /**
    * Última posición Y alcanzada al dibujar.
    */
   private int drawY = 0;

   /**
    * Posición X donde se coloca la primera columna.
    */
   private int textX = 0;


   private int contentWidth;

   /**
    * Ancho para el texto dividido en líneas.
    */
   private int wrapWidth;

   /**
    * Imagen asociada a la pantalla.
    */
   private Image image;

   /**
    * Altura de la imagen. Es necesaria porque puede no haber imagen.
    */
   private int imageHeight;

   private int contentHeight = 0;

   /**
    * Crea una nueva pantalla con los pares de clave-valor indicados.
    */
   public TextListScreen(Image headerImage, int headerMode, String headerText,
                         Image panelImage, String keys[], String values[],
                         boolean highlightMode)
      {
      super(false);

      // Forzar el header
      setContent(headerImage, headerMode, headerText);

      image = panelImage;
      this.keys = keys;
      this.values = values;
      // highlightMode, currentFont and currentFontHeight are static, so the latest constructed
      // instance sets them for every TextListScreen.
      this.highlightMode = highlightMode;

      // Highlight mode draws keys in the plain font; otherwise keys are bold.
      currentFont = highlightMode ? plainFont : boldFont;
      currentFontHeight = currentFont.getHeight();

      // Cálculo inicial de posiciones, alturas totales...
      onLayout();
      } // Fin constructor TextListScreen

   /**
    * Método para calcular la disposición de los elementos.
    */
   public final void onLayout()
      {
      // Calcular el espacio que ocupará la imagen, o 0 si no hay imagen.
      if( image != null)
         {
         imageHeight = image.getHeight();
         contentHeight = imageHeight;
         }
      else
         {
         imageHeight = 0;
         contentHeight = 0;
         }

      // Example: super.contentWidth 176 gives contentWidth 168 and wrapWidth 148, with text starting 10
      // pixels in.
      contentWidth = super.contentWidth - 8;

      // Dejar un margen a ambos lados
      if (bgColor == -1)
         {
         textX = 10;
         wrapWidth = contentWidth - 20;
         }
      else
         {
         textX = 10;

         wrapWidth = contentWidth - 20;
         }

      keys2D = new char[keys.length][][];
      for(int i=0; i<keys.length; i++)
         {
         // Only key lines beyond the first add height here. The last key line is counted together
         // with its value below.
         keys2D[i] = TextUtils.wrapText(keys[i].toCharArray(), currentFont, wrapWidth,
            4);

         if (keys2D[i].length>1)
            {
            contentHeight += currentFontHeight*(keys2D[i].length-1);
            }
         } // Fin for

      // values must not be longer than keys, because each value reads the last line of keys2D[i].
      values2D = new char[values.length][][];
      for(int i=0; i<values.length; i++)
         {
         // Calcular la anchura que ocupa la última línea de la clave para
         // conocer el ancho disponible que queda para el valor.
         valueWidth = currentFont.charsWidth(keys2D[i][keys2D[i].length-1],0, keys2D[i][keys2D[i].length-1].length);

         // The first value line shares a row with the key's last line, so it gets wrapWidth minus
         // that line's width. Later lines get the full wrapWidth.
         values2D[i] = TextUtils.wrapText(values[i].toCharArray(), plainFont, wrapWidth-valueWidth,
            wrapWidth, 100);
         } // Fin for

      // Márgenes de cada elemento
      contentHeight += 0 + values.length*10;

      // Per pair the height is 10 pixels of margin, currentFontHeight for the shared row,
      // lineHeight for each further value line and currentFontHeight for each extra key line.
      // Example with 14-pixel fonts, a one-line key and a three-line value: 10 + 14 + 2 * 14 = 52.
      for(int i=0; i<values2D.length; i++)
         {
         // Sumar la última línea de la clave + las de los valores.
         contentHeight += currentFontHeight +
            (values2D[i].length-1)*lineHeight;
         }

      // Si la altura total de todo lo que hay en el Screen es superior a
      // la altura de la pantalla, entrará en juego el scroll.
      scrollVisible = (contentHeight>bodyHeight);

      // Scrolling is set up only when the content is taller than the area, and the scroll bar
      // range spans the whole contentHeight.
      if (scrollVisible==true)
         {
         setScrollbar(contentWidth, headerHeight, bodyHeight, 0, contentHeight);
         }
      } // Fin onLayout()

  /**
   * Hace el pintado del contenido del Screen.
   */
   public final void paintContent(Graphics g)
      {
      // scrollY is 0 or negative, so translating by it moves the content up as the user scrolls
      // down.
      g.translate(0,scrollY);


      // Fondo del interior donde estará el panel
      g.setColor(bgColor);
      g.fillRect( -g.getTranslateX(),
                  -g.getTranslateY() + headerHeight,
                  super.contentWidth,
                  bodyHeight);

      drawY = headerHeight;

      // Si hay una imagen que dibujar, dibujarla...
      if( image != null)
         {
         g.drawImage( image,
                      super.contentWidth/2,
                      drawY,
                      Graphics.TOP | Graphics.HCENTER);

         // Sumar el alto de la imagen a drawY
         drawY += imageHeight;
         } // Fin if (hay imágenes que dibujar)


      // Outside highlight mode these never change: every key uses evenHighlight and every value
      // uses oddHighlight. In highlight mode, key and value share the colour of their row.
      int keyColor = evenHighlight;
      int valueColor = oddHighlight;

      for( int i=0; i<values.length; i++)
      {

      // Colores alternos según el índice
      if (i%2 == 0)
         {
         g.setColor(evenBackground);
         if (highlightMode)
            {
            keyColor=valueColor=evenHighlight;
            }
         }
      else
         {
         g.setColor(oddBackground);
         if (highlightMode)
            {
            keyColor=valueColor=oddHighlight;
            }
         }

      // The row background height matches the per-pair sum in onLayout(): 52 in the example there.
      g.fillRect( 0,
                  drawY,
                  super.contentWidth,
                  (values2D[i].length-1) * lineHeight +
                  currentFontHeight + 10 + currentFontHeight*(keys2D[i].length-1));

         g.setColor(keyColor);

         g.setFont(currentFont);

         // Dibujar todas las líneas de la clave
         for(int k=0; k<keys2D[i].length; k++)
            {
            if (k>0)
               {
               drawY += currentFont.getHeight();
               }

            // After the loop this holds the width of the key's last line, which is where the first
            // value line starts.
            valueWidth = currentFont.charsWidth(keys2D[i][k],0, keys2D[i][k].length);

            // 5 pixels of top margin inside the row.
            g.drawChars(
               keys2D[i][k],
               0,
               keys2D[i][k].length,
               textX,
               drawY+5,
               Graphics.TOP | Graphics.LEFT);
            } // Fin for

         // Situarse en la última línea de la clave y dibujar la primera línea que contiene el valor.

         g.setFont(plainFont);
         g.setColor(valueColor);

         g.drawChars(
            values2D[i][0],
            0,
            values2D[i][0].length,
            textX + valueWidth,
            drawY + 5,
            Graphics.TOP | Graphics.LEFT);

         // The first value line is drawn in plainFont but advances by currentFontHeight, as
         // onLayout() counts it.
         drawY += 5 + currentFontHeight;

         // Dibujar las líneas restantes del valor
         if (values2D[i].length>1)
            {
            for(int v=1; v<values2D[i].length; v++)
               {
               g.drawChars(
                  values2D[i][v],
                  0,
                  values2D[i][v].length,
                  textX,
                  drawY,
                  Graphics.TOP | Graphics.LEFT);

               drawY += lineHeight;
               } // Fin for
            } // Fin if (valor multi línea)

         // Bottom margin. Together with the top 5 this makes the 10 per row counted in
         // contentHeight.
         drawY+=5;
         } // Fin for (por los elementos)


      } // Fin paintContent

  /**
   * Gestiona la pulsación de los botones por parte del
   * dispositivo móvil.
   * @param keyCode Código del botón pulsado.
   */
   public final void onKey(int keyCode)
      {
      switch(canvas.getGameAction(keyCode))
         {

         case Canvas.UP:
            if (scrollVisible)
               {
               // Moves one lineHeight per key press, clamped to 0 at the top.
               scrollY += lineHeight;

               // Evitar que el scroll pase de 0.
               if( scrollY > 0) scrollY = 0;

               // The scroll bar takes the positive offset.
               setScrollFilled(-scrollY);
               canvas.repaint();
               return;
               }
            break;
         case Canvas.DOWN:
            if (scrollVisible)
               {
               scrollY -= lineHeight;

               // Evitar que al bajar se deje un hueco innecesario al final.
               if( scrollY < (bodyHeight - contentHeight))
                  {
                  // Lowest allowed value, where the end of the content meets the bottom of the
                  // area. Example: bodyHeight 200 and contentHeight 320 give -120.
                  scrollY = (bodyHeight - contentHeight);
                  }

               setScrollFilled(-scrollY);
               canvas.repaint();

               }
            break;
            case Canvas.FIRE:
               // FIRE reports List.SELECT_COMMAND, as a List would on selection.
               commandListener.commandAction(List.SELECT_COMMAND,canvas);
            return;
         } // Fin switch (the pressed key)
      } // Fin handleKey(int)


/**
 * Obtiene las dimensiones mínimas a partir de BaseScreen.touchRegions.
 * @return Array de dos elementos.
 */
   public static int[] getMinimumSize()
      {
      return new int[] { BaseScreen.touchRegions[0][0] - BaseScreen.touchRegions[4][0], BaseScreen.touchRegions[0][1]};
      }

  /**
   * Permite cambiar los colores con que se pintan los pares de datos.
   * @param evenBackground Color del fondo de los elementos de índice par.
   * @param oddBackground Color del fondo de los elementos de índice impar.
   * @param evenHighlight Color de fuente de los elementos de índice par.
   * @param oddHighlight Color de fuente de los elementos de índice impar.
   */
   public static void setColors(int evenBackground, int oddBackground, int evenHighlight, int oddHighlight)
      {
      // Static: the colours apply to every TextListScreen, including ones already shown, from
      // their next paint.
      TextListScreen.evenBackground = evenBackground;
      TextListScreen.oddBackground = oddBackground;
      TextListScreen.evenHighlight = evenHighlight;
      TextListScreen.oddHighlight = oddHighlight;
      } // Fin setColors

  /**
   * Destruye los valores almacenados.
   */
   public final void dispose()
      {
      for (int i=0; i<values2D.length; i++)
         {
         values2D[i] = null;
         }

      values2D = null;
      image = null;

      super.dispose();
      } // Fin dispose
   } // Fin TextListScreen
