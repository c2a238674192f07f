package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lienzo con soporte para gestionar una barra de Softkeys y un menú de
 * comandos emulado para dispositivos Nokia, con soporte para puntero táctil.
 */
public class CommandCanvas extends FullCanvas implements CanvasHost
   {

   /**
    * Pantalla que está siendo mostrada en el canvas.
    */
   private Screen screen;

   /**
    * Oyente de comandos que recibirá dichos comandos cuando se pulsen.
    */
   private CommandListener commandListener;

   // Propiedades varias:

   /**
    * true si la barra de softkeys está ocultada, false en otro caso.
    */
   private boolean barHidden;

   /**
    * Etiqueta de la softkey izquierda.
    */
   private String leftText;

   /**
    * Etiqueta de la softkey derecha.
    */
   private String rightText;

   /**
    * Color del texto de las softkeys.
    */
   private int textColor = 0;

   /**
    * Color de fondo de las softkeys.
    */
   private int barColor = 0xffffff;

   /**
    * Color del separador entre las softkeys.
    */
   private int separatorColor = 0;

   /**
    * Controla el último elemento del menú que se ha tocado al
    * controlar eventos táctiles.
    * Vale -6 si se ha tocado la softkey izquierda,
    * -7 si se ha tocado la softkey derecha, -1 si no se ha tocado
    * ningún elemento y un número positivo (comenzando por 1) para un elemento
    * concreto del menú abierto.
    */
   private static int pressedIndex;

   /**
    * Indica si se está pulsando en el puntero. Sirve para no iniciar una
    * acción cuando se pulsa con el puntero y se arrastra el objeto sin
    * levantarlo en ningún elemento válido.
    */
   private static boolean pointerDown;

   /**
    * Fuente para el texto de las softkeys.
    */
   private Font softKeyFont;

   /**
    * Ancho de la pantalla a la hora de realizar el último layout.
    */
   private int canvasWidth;

   /**
    * Posición vertical de la barra.
    */
   private int barTop;

   /**
    * Altura de la pantalla a la hora de realizar el último layout.
    */
   private int canvasHeight;

   /**
    * Altura de la barra.
    */
   private int barHeight;

   // Posiciones, dimensiones, etc.

   /**
    * Anchura de cada etiqueta de las softkeys.
    */
   private int labelWidth;

   /**
    * Posición X del centro de la softkey inferior izquierda.
    */
   private int leftTextX;

   /**
    * Posición X del centro de la softkey inferior derecha.
    */
   private int rightTextX;

   /**
    * Posición Y de las softkeys (aplicado a todas ellas).
    */
   private int textY;

   /**
    * Tipos que consideramos primarios en la distribución de los comandos
    * (BACK, CANCEL, STOP y EXIT).
    */
   private static final boolean[] primaryCommandTypes =
      {false, false, true, true, false, false, true, true, false};

   /**
    * Texto que se muestra en la softkey izquierda cuando aún no se ha
    * abierto el menú, y hay más de 2 comandos.
    */
   private String menuLabel;

   /**
    * Texto que se muestra en la softkey derecha cuando el menú está abierto,
    * y hay más de 2 comandos.
    */
   private String cancelLabel;

   /**
    * Texto que se muestra en la softkey izquierda cuando el menú está abierto,
    * y hay más de 2 comandos.
    */
   private String selectLabel;

   //
   // Comandos
   //
   /**
    * Comandos añadidos al canvas.
    */
   private Command commands[];

   /**
    * Textos que deben mostrarse en las etiquetas de las softkeys para los
    * comandos asociados.
    */
   private String commandLabels[];

   /**
    * Número real de comandos no nulos disponibles.
    */
   private int commandCount = 0;

   // Menú

   /**
    * true si el menú está desplegado, false en otro caso.
    */
   private boolean menuOpen = false;

   /**
    * true si el menú aparece alineado a la izquierda, false
    * si aparece alineado a la derecha.
    */
   private static boolean menuLeftAligned = true;

   /**
    * Determina si se debe calcular el layout antes de mostrar el menú.
    * Este atributo será false si, por ejemplo, se ha añadido un nuevo
    * comando pero todavía no se ha mostrado el menú.
    */
   private boolean menuLayoutValid = false;

   /**
    * Fuente predeterminada para el interfaz.
    */
   private static Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

   /**
    * Dos tercios del ancho de la pantalla. Se calcula al dar el layout para
    * que no haya que calcularlo varias veces.
    */
   private static int twoThirdsWidth;

   /**
    * La mitad del ancho de la pantalla.
    * Se calcula al dar el layout. Se toma como ancho mínimo para el menú.
    */
   private static int halfWidth;

   //
   // Variables para el menú
   //
   /**
    * Ancho de una softkey, tal cual debe dibujarse.
    */
   private static int softKeyWidth;

   /**
    * Ancho de una softkey, para colocar sobre él el texto.
    */
   private static int softKeyWidthInner;

   /**
    * Ancho del menú, tal cual debe dibujarse (incluyendo borde).
    */
   private static int menuWidth;

   /**
    * Alto del menú, tal cual debe dibujarse (incluyendo borde).
    */
   private static int menuHeight;

   /**
    * Posición X del menú.
    */
   private static int menuX;

   /**
    * Posición Y del menú.
    */
   private static int menuY;

   /**
    * Fuente para el menú.
    */
   private static Font menuFont = defaultFont;

   /**
    * Color del texto de los elementos del menú.
    */
   private int itemTextColor;

   /**
    * Color de texto del elemento del menú seleccionado.
    */
   private int selectedTextColor;

   /**
    * Color de fondo del elemento del menú seleccionado.
    */
   private int selectedBackground;

   /**
    * Color de fondo de un elemento del menú.
    */
   private int itemBackground;

   /**
    * Color de fondo externo de los menús (que deja entrever por el margen).
    */
   private int outlineColor;

   /**
    * Indica el elemento seleccionado en el momento de dibujar el menú. Se usa
    * también para saber cuál es el último tocado por el usuario.
    * El menú comienza en 1 porque el elemento cero es el correspondiente a la
    * softkey derecha.
    */
   private static int selectedIndex;

   /**
    * Alto de cada elemento del menú.
    */
   private static int itemHeight;

   /**
    * Ancho de cada elemento del menú.
    */
   private static int itemWidth;

   /**
    * Alineación de los elementos dentro del menú.
    * Los valores que soporta esta variable son:
    * - Graphics.TOP | Graphics.HCENTER : el texto del elemento del menú
    * se coloca centrado.
    * - Graphics.TOP | Graphics.RIGHT: el texto del elemento del menú se
    * coloca alineado por la derecha.
    * - Graphics.TOP | Graphics.LEFT: el texto del elemento del menú se coloca
    * alineado por la izquierda.
    */
   private static int itemAlignment = Graphics.TOP | Graphics.HCENTER;

   /**
    * Anchura máxima de cualquiera de las etiquetas.
    */
   private static int maxLabelWidth = 0;

  /**
   * Constructor.
   */
   public CommandCanvas()
      {
      // softKeyFont must exist before layout() runs below, because layout sizes the bar from it
      // and truncates the default labels with it.
      softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      // Ten fixed slots. Slot 0 is the right softkey, slot 1 the left softkey or the first menu
      // entry, and slots 1 to commandCount - 1 form the menu. Empty slots hold null.
      commands = new Command[10];
      // Parallel to commands: commandLabels[i] always holds the truncated label of commands[i],
      // and every swap below moves both arrays together.
      commandLabels = new String[10];
      // Computes labelWidth, which addCommand and setLabels use for truncation, so it has to run
      // before any command is added.
      layout();

      } // Fin constructor

  /**
   * Da el layout inicial para el interfaz.
   */
   private void layout()
      {
      // Dimensiones y posición de la barra inferior de softkeys
      canvasWidth = getWidth();
      // paint compares these cached sizes with getWidth() and getHeight() to detect a resize and
      // run layout again.
      canvasHeight = getHeight();

      //
      // Dimensiones del menú de comandos emulado
      //
      twoThirdsWidth = (canvasWidth << 1) / 3;
      // Example for a 176-pixel-wide canvas: twoThirdsWidth is 352 / 3 = 117 and halfWidth is 88,
      // the minimum menu width.
      halfWidth = canvasWidth / 2;

      //
      // Dimensiones de los elementos del menú
      //
      softKeyWidth = twoThirdsWidth; // Calcular el tamaño de las softkeys
      // Inner width leaves 2 pixels of margin on each side, e.g. 117 - 4 = 113.
      softKeyWidthInner = softKeyWidth - 4; // Con un borde de 2 píxeles
      // Si hay borde, quitar los 2 píxeles de margen + 2 del borde.
      if( outlineColor != -1)
         {
         // outlineColor holds 0 until setMenuColors passes -1, so by default a border is assumed
         // and 4 more pixels are taken.
         softKeyWidth -= 4;
         softKeyWidthInner -= 4;
         } // Fin if (borde exterior)


      // The menu highlight restarts at slot 1 on every layout, because slot 0 never appears in the
      // menu, and the menu is measured again for the new size.
      selectedIndex = 1;
      menuLayoutValid = false;


      // Anchura máxima de las etiquetas que aparecen en las softkeys,
      // el espacio que queda dividiendo la fila en 2 menos un redondeo.
      labelWidth = (((canvasWidth - 3) / 2) - 8);

      // Alto de cada softkey (la altura de la fuente + 2 píxeles de margen)
      barHeight = softKeyFont.getHeight() + 4;
      // Proteger el mínimo tamaño de la barra para pantallas minúsculas
      if( barHeight < (getHeight() / 12))
         {
         // Floor for small screens: on a canvas 208 pixels high the floor is 208 / 12 = 17, and a
         // 14-pixel font gives 18, which is kept.
         barHeight = getHeight() / 12;
         } // Fin if (protección del tamaño de la barra)

      // barTop is also the content height reported to the screen, and the boundary indexAt uses
      // between bar and content.
      barTop = getHeight() - barHeight; // Posición Y de la barra inferior
      // Centres the text vertically: with barHeight 18 and font height 14 the text starts 2 pixels
      // below barTop.
      textY = barTop + ((barHeight - softKeyFont.getHeight()) / 2);

      // Posición x del centro de las etiquetas en las softkeys.
      // Los dos centros se escogen de forma simétrica por el centro de la
      // pantalla.
      leftTextX = 2 + (labelWidth / 2);
      // Both centres sit labelWidth / 2 + 2 from their edges. On 176 pixels labelWidth is ((176 -
      // 3) / 2) - 8 = 78, giving centres at 41 and 135, mirrored around the separator. The
      // setLabels call that follows also runs on every resize, so it replaces labels given earlier
      // with these defaults.
      rightTextX = canvasWidth - (labelWidth / 2) - 2;

      // Se asegura de que se muestren las etiquetas por defecto
      setLabels("Opciones","Seleccionar","Cancelar");

      } // Fin layout()

   /**
    * Establece la pantalla que se mostrará en el Canvas.
    * @param screen Pantalla a mostrar.
    */
   public final void setScreen(Screen screen)
      {
      // Must be set before the first paint or key event, because paint and keyPressed call the
      // screen directly.
      this.screen = screen;
      } // Fin setScreen

  /**
   * Oculta la barra de softkeys, para dibujar sobre ella lo que se quiera.
   * @param hide true para ocultar la barra, false para mostrarla.
   */
   public final void setBarHidden(boolean hide)
      {
      // Hiding moves barTop to the full height, so getContentHeight grows by barHeight and indexAt
      // stops reporting softkey taps for on-screen points.
      barHidden = hide;
      if( hide) barTop = getHeight();
      else barTop = getHeight() - barHeight;
      } // Fin setBarHidden


  /**
   * Cambia los colores con los que se dibuja la barra. Se puede
   * personalizar el color del texto de las softkeys, el fondo de la
   * barra y el separador entre las etiquetas de las softkeys.
   * @param textColor Color del texto de las softkeys.
   * @param barColor Color de la barra.
   * @param separatorColor Color del separador entre las etiquetas
   * de las softkeys.
   */
   public final void setBarColors(int textColor, int barColor, int separatorColor)
      {
      // Stored only. The colours take effect on the next paint, and nothing is repainted here.
      this.textColor = textColor;
      this.barColor = barColor;
      this.separatorColor = separatorColor;
      } // Fin setBarColors()


  /**
   * Permite que la pantalla pueda consultar las dimensiones del lienzo.
   * @return Ancho del lienzo.
   */
   public final int getContentWidth()
      {
      // This is the width from the last layout, which can lag getWidth() until the next paint
      // notices a resize.
      return canvasWidth;
      } // Fin getContentWidth

  /**
   * Permite que la pantalla pueda consultar las dimensiones del lienzo.
   * @return Altura del lienzo, descontando el espacio de la barra.
   */
   public final int getContentHeight()
      {
      // barTop is the canvas height minus the bar, or the full height while the bar is hidden.
      return barTop;
      } // Fin getContentHeight

  /**
   * Pinta la pantalla actual y, si no está oculta, la barra de softkeys
   * y el menú de comandos.
   * @param g Contexto gráfico.
   */

   protected void paint(Graphics g)
      {
      // Comprobar si las dimensiones del lienzo han cambiado
      if( (canvasWidth != getWidth()) || (canvasHeight != getHeight()))
         {
         // Al cambiar el canvas, recalcular el layout
         layout();
         // Para que la pantalla se actualice, realizar
         // las acciones necesarias.
         screen.updateSize();
         // These steps run after layout() so that getContentWidth and getContentHeight already
         // return the new sizes.
         screen.updateComponents();
         screen.layout();
         screen.revalidate();
         } // Fin if (cambio de tamaño en el canvas)


      // The screen is drawn first so that the bar and the menu painted below overlap it.
      screen.paint( g);

      if(!barHidden)
         {
         g.setFont(softKeyFont);

         // Rellenar con el color de fondo de la barra
         g.setColor(barColor);
         // Positions are taken from the canvas origin, undoing any translation the screen left.
         // The bar spans the full width from barTop down.
         g.fillRect(-g.getTranslateX(), -g.getTranslateY() + barTop,
                    canvasWidth, barHeight);

         // En el centro, rellenar el separador
         g.setColor(separatorColor);
         // A 3-pixel separator centred on the middle; on 176 pixels it covers x 87 to 89 from
         // the canvas origin.
         g.fillRect(-g.getTranslateX() + (canvasWidth / 2) - 1, -g.getTranslateY() + barTop,
                    3, barHeight);

         // Dibujar el texto
         g.setColor(textColor);
         // A null label leaves that softkey blank, e.g. slot 0 while the only command is not
         // primary.
         if(rightText != null)
            {
            g.drawString(rightText, -g.getTranslateX() + rightTextX, -g.getTranslateY() + textY,
                         Graphics.TOP | Graphics.HCENTER);
            }
         if(leftText != null)
            {
            g.drawString(leftText, -g.getTranslateX() + leftTextX, -g.getTranslateY() + textY,
                         Graphics.TOP | Graphics.HCENTER);
            }

         // Si el menú está desplegado, se muestra
         if( commandCount > 2 && menuOpen) // Si hay menú de comandos...
            {
            // Si es necesario, realizar el layout de los elementos del menú
            if( !menuLayoutValid)
               {


               // Alineación (también se admiten Graphics.RIGHT, Graphics.LEFT)
               itemAlignment = Graphics.TOP | Graphics.HCENTER;

               // Altura del elemento
               itemHeight = menuFont.getHeight() + 4;
               // Same floor as the bar: at least a twelfth of the canvas height.
               if( itemHeight < (getHeight() / 12))
                  {
                  itemHeight = getHeight() / 12;
                  } // Fin if (protección del tamaño del menú)

               int labelWidth;
               // Starts at 1 because slot 0 is reached only through the right softkey.
               for( int i = 1; i < commandCount; i++)
                  {
                  // maxLabelWidth is static and is only ever raised here, so the menu keeps the
                  // widest label measured so far, across instances and after that command is
                  // removed.
                  if( (labelWidth = menuFont.stringWidth( commandLabels[i])) >
                      maxLabelWidth)
                     {
                     maxLabelWidth = labelWidth;
                     } // Fin if (es la anchura mayor)
                  } // Fin for (cada elemento del menú)

               // Example: a widest label of 60 gives 64, then 68 with the border, then it is
               // raised to halfWidth (88 on 176 pixels).
               menuWidth = maxLabelWidth + 4; // 2 píxeles a cada lado
               if( outlineColor != -1) menuWidth += 4; // Borde exterior

               // Permitir que al menos el ancho por defecto
               if( menuWidth < halfWidth) menuWidth = halfWidth;
               // itemWidth starts as the full menu width, and the border branch below trims it.
               itemWidth = menuWidth; // Ancho de los elementos

               // Alto del menú. commandCount-1 elementos + (commandCount-2)
               // líneas de separación entre ellos + 1 píxel extra (primero)
               menuHeight = (itemHeight * (commandCount - 1)) +
                            (commandCount - 2) + 1;

               // For 4 commands and itemHeight 18 the height above is 3 * 18 + 2 + 1 = 57, and the
               // border adds 2 to give 59.
               if( outlineColor != -1)
                  {
                  // Quitar el margen y el borde de ambos lados
                  itemWidth -= 4;
                  // Si hay borde, espacio para el borde superior e inferior
                  menuHeight += 2;
                  } // Fin if (borde exterior)


               // Calcular la alineación necesaria
               int menuX = 0;
               // Left alignment puts the menu at x 0. Right alignment puts it flush with the right
               // edge, e.g. 176 - 88 = 88.
               if(menuLeftAligned)
                  {
                  menuX = 0;
                  }
               else
                  {
                  menuX = canvasWidth - menuWidth;
                  }

               // Una vez calculada la posición y las dimensiones, establecerlas
               menuY = barTop - menuHeight;
               // The local menuX shadows the static field, so this assignment is what stores the
               // position that indexAt reads.
               this.menuX = menuX;

               // Cleared by addCommand, removeCommand and layout(), so the menu geometry is
               // measured again after a change of commands or a resize.
               menuLayoutValid = true;
               } // Fin if (el layout del menú no estaba validado)

            // l1 is the outer corner of the menu. l2 is where the items start, 2 pixels inside
            // when there is a border.
            int l1x = menuX - g.getTranslateX();
            int l1y = menuY - g.getTranslateY();
            int l2x = l1x;
            int l2y = l1y;

            // Si hay borde, dibujar un rectángulo sólido
            if( outlineColor != -1)
               {
               g.setColor(outlineColor);
               // The filled outline shows through the 2-pixel margin and the 1-pixel gaps between
               // items.
               g.fillRect(l1x, l1y, menuWidth, menuHeight);
               l2y += 2;
               l2x += 2;
               } // Fin if (rectángulo del borde)

            // Ahora empezar por arriba a dibujar los rectángulos de fondo
            // que hay debajo del texto (comenzando por el 1; el 0 es para la
            // softkey derecha)
            g.setFont(menuFont);

            // Each item takes itemHeight plus a 1-pixel gap, which matches the (commandCount - 2)
            // separator term in menuHeight.
            int currentY = l2y;
            for( int i = 1; i < commandCount; i++)
               {
               // Si es el elemento seleccionado, colorearlo para que
               // aparezca en contraste.
               if( i == selectedIndex)
                  {

                  // selectedIndex is static and counts from 1, like the loop index.
                  g.setColor(selectedBackground);
                  g.fillRect(l2x, currentY, itemWidth, itemHeight);

                  g.setColor(selectedTextColor);
                  }
               else
                  {
                  g.setColor(itemBackground);
                  g.fillRect(l2x, currentY, itemWidth, itemHeight);

                  g.setColor(itemTextColor);
                  } // Fin if (item seleccionado)

               // Escribir el texto sobre el color de fondo
               if( itemAlignment == (Graphics.TOP | Graphics.HCENTER))
                  {
                  // Text is vertically centred in the item: (itemHeight - font height) / 2, e.g.
                  // (18 - 14) / 2 = 2.
                  g.drawString(commandLabels[i], l2x +
                               (itemWidth / 2), currentY +
                               ((itemHeight - menuFont.getHeight()) / 2),
                               Graphics.TOP | Graphics.HCENTER);
                  }
               else if( itemAlignment == (Graphics.TOP | Graphics.LEFT))
                  {
                  // Left and right alignments keep 2 pixels from the item edge.
                  g.drawString(commandLabels[i], l2x + 2, currentY +
                               ((itemHeight - menuFont.getHeight()) / 2),
                               Graphics.TOP | Graphics.LEFT);
                  }
               else if( itemAlignment == (Graphics.TOP | Graphics.RIGHT))
                  {
                  g.drawString(commandLabels[i], l2x + itemWidth - 2,
                               currentY + ((itemHeight - menuFont.getHeight()) / 2),
                               Graphics.TOP | Graphics.RIGHT);
                  }

               // Preparar la Y para el siguiente cuadro
               currentY += itemHeight + 1;
               } // Fin for (cada elemento del menú)

            } // Fin if (el menú está abierto)

         } // Fin if (la barra no está oculta)

      } // Fin paint()

  /**
   * Añade un nuevo comando al canvas, en el primer hueco libre.
   * @param cmd Comando a añadir.
   */
   public void addCommand(Command cmd)
      {
      // Any change to the commands closes the menu and forces its size to be measured again on the
      // next paint.
      menuLayoutValid = false; // Obliga a recalcular el layout del menú
      menuOpen = false;

      // At most 9 commands are accepted. Any further call only prints the message below.
      if( commandCount < 9)
         {
         menuLayoutValid = false; // Es necesario recalcular el layout del menú
         // El nuevo comando se coloca en el primer "hueco" que haya libre
         int index;

         // Takes the first null slot. With at most 9 commands in 10 slots one is always free, so
         // index stays below 10.
         for( index = 0; index < 10 &&
                        commands[index] != null; index++);

         commands[index] = cmd;
         // Truncated once, with the labelWidth of the current layout. A later resize does not
         // truncate it again.
         commandLabels[index] = TextFormatter.truncate( cmd.getLabel(), softKeyFont, labelWidth,".");
         commandCount++;

         // Reorders the slots so that the right softkey, the left softkey and the menu follow the
         // rules in updateCommandLabels.
         updateCommandLabels();
         }
      else
         {
         System.err.println("CanvasNokia.addCommand: se ha intentado a\u00f1adir un comando cuando ya hab\u00eda MAX_NUM_COMANDOS (10).");
         }
      } // Fin addCommand

  /**
   * Elimina un comando específico del canvas.
   * @param cmd Comando a eliminar.
   */
   public void removeCommand(Command cmd)
      {
      menuLayoutValid = false; // Se va a recalcular el layout del menú
      menuOpen = false; // Debe cerrarse al cambiar los comandos

      boolean removed = false;
      int index;
      // Matches by reference, not by label. When commandCount is 0 the loop does not run and
      // nothing is removed.
      for( index = 0; index < 10 && commandCount > 0; index++)
         {
         if( commands[index] == cmd)
            {
            removed = true;
            break;
            }
         }

      // An unknown command leaves the arrays untouched, but the menu has still been closed above.
      if( removed)
         {
         // Borrar la referencia al comando y la etiqueta correspondiente
         commands[index] = null;
         // Leaves a null hole at index before the slots are reordered.
         commandLabels[index] = null;
         commandCount--;

         updateCommandLabels();
         } // Fin if (comando encontrado)
      } // Fin removeCommand

  /**
   * Actualiza las etiquetas presentes en la barra de softkeys para que se
   * adapten a los comandos que se hayan añadido o eliminado. Usado por
   * addCommand y removeCommand.
   * - Si el comando primario de más prioridad existe, se coloca como
   * índice 0 (softkey derecha).
   * - Después se coloca en la siguiente posición el comando de más
   * prioridad de los restantes.
   */
   private void updateCommandLabels()
      {
      // With one command, a primary type belongs on the right softkey (slot 0) and any other type
      // on the left (slot 1). Only slots 0 and 1 are checked, as the reorder below packs the
      // commands from slot 0.
      if(commandCount == 1)
         {
         if(commands[0] != null)
            {
            // Example: a single OK command moves from slot 0 to slot 1 and shows on the left
            // softkey.
            if(!isPrimaryCommand(commands[0]))
               {
               // Colocarlo como segundo comando si no es primario
               commands[1] = commands[0];
               commands[0] = null;

               commandLabels[1] = commandLabels[0];
               commandLabels[0] = null;
               } // Fin if (mover el comando no primario)
            }
         else if (commands[1]!=null)
            {
            // Example: a single BACK command found in slot 1 moves to slot 0.
            if(isPrimaryCommand(commands[1]))
               {
               commands[0] = commands[1];
               commands[1] = null;

               commandLabels[0] = commandLabels[1];
               commandLabels[1] = null;
               } // Fin if (mover comando primario a la softkey derecha)
            }
         } // Fin if (sólo hay un comando)
      else if(commandCount > 1) // Hay más de un comando instalado
         {
         Command temp; // Comando temporal que se usará para los intercambios
         String temp2; // Cadena temporal que se usa para realizar intercambios

         // Encontrar el índice del comando de más prioridad,
         // siempre que sea de un tipo "primario".
         int highestPriority = Integer.MAX_VALUE;  // Prioridad más alta
         // -1 means no primary command was found.
         int highestPriorityPosition = -1; // Posición del más prioritario
         int cc = 0;
         Command current;

         // cc counts the non-null slots seen, so the scan stops after the last command instead of
         // walking all 10 slots.
         for(int i=0; i < 10 && cc < commandCount; i++)
            {
            if ((current = commands[i]) != null)
               {
               // Lower getPriority() values win, as MIDP treats smaller numbers as more important.
               // On a tie the earlier slot is kept.
               if (isPrimaryCommand(current) &&
                     (current.getPriority() < highestPriority))
                  {
                  highestPriorityPosition = i;
                  highestPriority = current.getPriority();

                  } // Fin if (el comando más prioritario hasta el momento)
               cc++;
               } // Fin if
            } // Fin for

         // With a primary command in slot 0 the others are ordered from slot 1; without one, from
         // slot 0.
         int medPriorityPosition = 1; // Siguiente posición a ocupar

         // Si se ha encontrado el comando primario más prioritario, colocarlo
         // en el índice 0 y continuar por el índice 1.
         if( highestPriorityPosition != -1)
            {
            temp = commands[highestPriorityPosition];
            temp2 = commandLabels[highestPriorityPosition];

            commands[highestPriorityPosition] = commands[0];
            commandLabels[highestPriorityPosition] =
               commandLabels[0];

            commands[0] = temp;
            commandLabels[0] = temp2;
            medPriorityPosition = 1;
            } // Fin if (hay comando primario)
         else medPriorityPosition = 0;

         // Índice y prioridad del comando más prioritario de los restantes
         int secondHighestIndex = -1;
         int secondHighestPriority = Integer.MAX_VALUE;

         cc = medPriorityPosition;

         while( medPriorityPosition < 10 &&
               cc < commandCount)
            {
            int counted = cc;
            int i2 = medPriorityPosition;
            secondHighestPriority = Integer.MAX_VALUE;
            // Tiene mayor prioridad cuanto más bajo sea el valor
            while( i2 < 10 && counted < commandCount)
               {
               // Si el comando de la posición i2 no es null, procesarlo...
               if ((current = commands[i2]) != null)
                  {
                  // The comparison is by value: a lower getPriority() ranks first.
                  if(current.getPriority() < secondHighestPriority)
                     {
                     secondHighestPriority = current.getPriority();
                     secondHighestIndex = i2;
                     }
                  counted++;
                  }
               i2++;
               } // Fin while (búsqueda del comando de mayor prioridad)

            // Mover el comando de mayor prioridad a la posición
            // medPriorityPosition
            temp = commands[secondHighestIndex];
            temp2 =
               commandLabels[secondHighestIndex];

            commands[secondHighestIndex] =
               commands[medPriorityPosition];
            commandLabels[secondHighestIndex] =
               commandLabels[medPriorityPosition];

            commands[medPriorityPosition] = temp;
            commandLabels[medPriorityPosition] = temp2;

            medPriorityPosition++;
            cc++;
            } // Fin while (por los comandos del canvas)

         // Si sólo hay dos comandos y ninguno es primario, intercambiar
         // los índices 0 y 1.
         if( commandCount == 2)
            {
            // With two non-primary commands the two slots are exchanged after ordering, so the
            // command ordered into slot 0 ends on the left softkey.
            if(highestPriorityPosition == -1)
               {
               // Cambiar los índices 0 y 1
               temp = commands[1];
               temp2 = commandLabels[1];

               commands[1] = commands[0];
               commandLabels[1] = commandLabels[0];

               commands[0] = temp;
               commandLabels[0] = temp2;
               }
            } // Fin if (swap de índices porque no hay ninguno primario)

      } // Fin if (más de un comando en el canvas)

      // Finalmente se ajustan las softkeys:
      // - La derecha se pone siempre
      // - Si hay más de 2 comandos, la izquierda serán las opciones del menú
      rightText = commandLabels[0];

      // One or two commands show directly on the softkeys. With three or more, the left softkey
      // opens the menu and shows menuLabel.
      if(commandCount <= 2)
         {
         // Si sólo hay un comando o dos, poner directamente la softkey
         // a esa posición
         leftText = commandLabels[1];
         }
      else
         {
         leftText = menuLabel;
         } // Fin if (poner menú o texto plano de comando)

      } // Fin updateCommandLabels

  /**
   * Método que indica si un comando dado es "primario" o no.
   * Los tipos de comandos primarios son:
   * BACK, CANCEL, STOP, EXIT
   * @param command Comando a examinar.
   * @return true si se considera como primario el indicado,
   * o false si no.
   */
   private static boolean isPrimaryCommand(Command command)
      {
      if (command == null)
         {
         return false;
         }
      // Indexed by the MIDP Command type constants: BACK 2, CANCEL 3, STOP 6 and EXIT 7 map to
      // true, while SCREEN, OK, HELP and ITEM map to false. Valid types run from 1 to 8, all
      // within the 9-entry table.
      return primaryCommandTypes[command.getCommandType()];
      } // Fin isPrimaryCommand

  /**
   * Establece el oyente que recibirá todos los comandos del canvas.
   * @param cl Objeto que escuchará.
   */
   public void setCommandListener(CommandListener cl)
      {
      // Must be set before any command can be dispatched, because keyPressed and pointerReleased
      // call it directly.
      commandListener = cl;
      } // Fin setCommandListener

  /**
   * Maneja el botón nativo y los botones de las softkeys,
   * para gestionar el menú de comandos.
   * @param keyCode Tecla pulsada.
   */
   protected void keyPressed(int keyCode)
      {
      // Softkey izquierda o FIRE con un comando en la posición 1
      if( (keyCode == -6 || getGameAction(keyCode) == Canvas.FIRE) &&
         commands[1] != null)
         {
         // Si hay más de dos comandos, abrir el menú.
         if( commandCount > 2 && !menuOpen)
            {
            // Si no se pulsó el fire y está cerrado, abrir el menú.
            if( getGameAction(keyCode) != Canvas.FIRE)
               {
               // While the menu is open, the left softkey shows selectLabel and the right one
               // shows cancelLabel.
               leftText = selectLabel;
               rightText = cancelLabel;

               menuOpen = true;
               repaint();

               // Return so that the same key is not also handled as menu navigation below.
               return; // Para que no se pase de largo
               } //Fin if (abrir menú)
            else // Pasar el FIRE hacia la Screen
               {
               // With the menu closed, FIRE belongs to the screen, not to the menu.
               screen.keyPressed( keyCode);
               return;
               }
            } // Fin if (hay más de 2 comandos y el menú no está abierto)
         else if( commandCount > 2 && menuOpen)
            {
            // Si hay más de dos comandos y está abierto, realizar el comando
            commandListener.commandAction( commands[selectedIndex], this);

            // Se cierra el menú y se vuelven a poner las etiquetas iniciales
            menuOpen = false;
            leftText = menuLabel;
            rightText = commandLabels[0];
            // The next time the menu opens it starts at the first item again.
            selectedIndex = 1; // Volver al primer item
            repaint();

            return;
            } // Fin if (elegir una opción del menú)
         else
            {
            // Si hay sólo 2 comandos, realizar el comando de la softkey
            // izquierda
            if( keyCode != Canvas.KEY_NUM5)
               {
               // With one or two commands, the left softkey and FIRE keys run the slot 1 command
               // directly.
               commandListener.commandAction( commands[1], this);

               // Se cierra el menú y se vuelven a poner las etiquetas iniciales
               menuOpen = false;
               leftText = commandLabels[1];
               rightText = commandLabels[0];
               selectedIndex = 1;
               repaint();

               return;
               } // Fin if (no es la tecla 5)
            // KEY_NUM5 can also report FIRE. It goes to the screen instead of running the left
            // command.
            if( keyCode == Canvas.KEY_NUM5) // Tecla 5
               {
               // Pasársela a la pantalla asociada
               screen.keyPressed( Canvas.KEY_NUM5);
               return;
               } // Fin if (tecla 5)
            } // Fin if (hay 2 softkeys habilitadas)
         } // Fin if ( (keyCode == -6 || getGameAction(keyCode) == FIRE)...

      // Si se pulsó el -7 y hay un comando en la softkey derecha
      if( keyCode == -7 && commands[0] != null)
         {
         // Si el menú está abierto, lo cierra, si no, manda el
         // comando al comando listener.
         if( menuOpen && screen.getMode() == 0)
            {
            // The right softkey closes the menu only while screen.getMode() returns 0. Otherwise
            // it runs the slot 0 command even with the menu open.
            menuOpen = false;

            // Volver a la etiqueta inicial del menú
            leftText = menuLabel;
            // Comando de la softkey derecha
            rightText = commandLabels[0];
            selectedIndex = 1; // Volver al primer item
            repaint();

            return; // Salir del keyPressed
            } // Fin if (cerrar el menú)
         else
            {
            // Mandar el evento al comando asociado
            commandListener.commandAction( commands[0], this);

            return; // Salir del keyPressed
            } // Fin if (mandar el comando de la derecha)
         } // Fin if (pulsó la softkey derecha)


      // Mover la selección del menú para arriba y para abajo
      if( menuOpen)
         {
         // While the menu is open, UP and DOWN keep selectedIndex within 1 to commandCount - 1 and
         // other keys are ignored. With the menu closed, every key that reaches this point goes to
         // the screen.
         switch( getGameAction(keyCode))
            {
            case Canvas.UP:
               // Si no está en el primero, hacer que vaya hacia arriba.
               if( selectedIndex > 1)
                  {
                  selectedIndex--;
                  repaint();
                  } // Fin if (no está en el primer elemento)
               break;
            case Canvas.DOWN:
               // Si no está en el último, hacer que vaya hacia abajo
               if( selectedIndex < (commandCount - 1))
                  {
                  selectedIndex++;
                  repaint();
                  } // Fin if (no está en el último elemento)
               break;
            } // Fin switch (la tecla pulsada)
         }
      else // Si el menú no está abierto...
         {
         // Pasarle el evento a la pantalla
         screen.keyPressed( keyCode);
         } // Fin if (el menú está abierto o cerrado)
      } // Fin keyPressed

  // Las pulsaciones sostenidas se tratan como pulsaciones normales.
  protected void keyRepeated(int keyCode)
      {
      // Held keys repeat the full press, so holding DOWN keeps moving the selection and holding a
      // softkey repeats its command.
      keyPressed(keyCode);
      } // Fin keyRepeated

   /**
    * Al pulsar el puntero, marcar dónde.
    * @param x Posición X donde se pulsó.
    * @param y Posición Y donde se pulsó.
    */
   protected void pointerPressed(int x, int y)
      {
      // pressedIndex is -6 or -7 for a softkey, 1 or more for a menu item, and -1 for nothing.
      pressedIndex = indexAt(x, y);

      // Si no se pulsó ningún elemento activo, salir como si el evento
      // no hubiera existido
      if( pressedIndex == -1) return;

      // From here the press counts until the pointer is dragged off this element. Only menu
      // indices, which are positive, move the highlight; softkey codes are negative.
      pointerDown = true;


      // Escribir el nuevo estado y repintar
      if( pressedIndex >= 0) selectedIndex = pressedIndex;
      repaint();

      } // Fin pointerPressed

   /**
    * Tras pulsar el puntero, marcar de nuevo dónde se ha levantado.
    * Si ha coincidido con el último sitio donde se pulsó, se realiza
    * la misma acción que cuando se pulsa una softkey o un botón del menú.
    * @param x Posición X donde se levantó.
    * @param y Posición Y donde se levantó.
    */
   protected void pointerReleased(int x, int y)
      {
      // A release counts only if it lands on the element that was pressed. Areas reported as -1
      // are ignored.
      int index = indexAt(x, y);

      // Si no se levantó en ningún elemento activo, salir como si el
      // evento no hubiera existido
      if( index == -1) return;

      // Comprobar si el elemento donde se soltó el puntero es el mismo
      // donde se pulsó inicialmente.
      if( index == pressedIndex)
         {
         // A menu item is selected and replayed as the left softkey, which sends it and closes the
         // menu. -6 and -7 replay as key presses, so touched softkeys behave like the hardware keys.
         if( index >= 0)
            {
            // Si se seleccionó un comando, mandarlo a través del escuchador
            selectedIndex = index;
            keyPressed( -6);
            }
         else keyPressed( index); // Pulsación "virtual" de la softkey

         pointerDown = false;
         } // Fin if (es el mismo elemento)

      } // Fin pointerReleased

   /**
    * Al arrastrar por la pantalla fuera del elemento que se tocó al pulsar,
    * se marca que el puntero ya no está sobre él; si vuelve a pasar por
    * encima, se marca de nuevo.
    */
   protected void pointerDragged(int x, int y)
      {
      // pointerDown tracks whether the pointer is over the element first pressed. It turns off
      // when the pointer is dragged away and on again when it returns.
      if( pointerDown)
         {
         if( pressedIndex != indexAt(x, y)) // Ha arrastrado hasta otro elemento
            {
            pointerDown = false;
            }
         }
      else
         {
         // Comprobar si pasó por encima del mismo elemento pulsado
         if( pressedIndex == indexAt( x, y))
            {
            pointerDown = true;
            }
         }

      } // Fin pointerDragged

   /**
    * Obtiene el índice del elemento que se encuentra en las
    * coordenadas x,y especificadas.
    * @param x Posición X.
    * @param y Posición Y.
    * @return Alguna de estas posibilidades:
    * - Si no se tocó sobre ningún elemento activo, devuelve -1.
    * - Si se tocó sobre la softkey izquierda, -6.
    * - Si se tocó sobre la softkey derecha, -7.
    * - Si se tocó sobre el menú abierto, el índice del elemento del menú
    * (comenzando por 1).
    */
   private int indexAt(int x, int y)
      {
      // Above the bar, a point inside an open menu maps to 1 + (y - menuY - border) / (itemHeight + 1),
      // counting the 2-pixel border and the 1-pixel gaps; with itemHeight 18 and a border,
      // y = menuY + 21 gives 2.
      if( y >= barTop) // Sobre la barra inferior
         {
         // Determinar si se pulsó sobre la softkey izquierda o la derecha
         if (x < (canvasWidth / 2)) return -6;
         // The bar is split at half the width: on 176 pixels, x 0 to 87 is the left softkey and 88
         // upward is the right.
         return -7;
         }
      else
         {
         // Si está abierto, comprobar si se pulsó sobre una de las
         // opciones.
         if( menuOpen &&
             x >= menuX &&
             x < menuX + menuWidth &&
             y >= menuY) // El límite inferior ya lo cubre el primer "if"
            {
            // La posición Y relativa al primer elemento dividida entre la altura de
            // cada elemento más su separación da el índice del menú.
            return 1 + ((y - menuY - (outlineColor != -1 ? 2 : 0)) / (itemHeight + 1));
            } // Fin if (dentro del menú)
         }

      // Ningún elemento
      return -1;
      } // Fin indexAt

  /**
   * Cambiar los colores usados para dibujar el menú de comandos.
   * @param selectedTextColor Color del texto del elemento del menú actualmente
   * seleccionado.
   * @param selectedBackground Color del fondo del elemento del menú actualmente
   * seleccionado.
   * @param itemTextColor Color del texto del elemento del menú.
   * @param itemBackground Color del fondo del elemento del menú.
   * @param outlineColor Color del fondo externo a los elementos del menú,
   * o -1 si no hay borde.
   */
   public final void setMenuColors(int selectedTextColor, int selectedBackground,
                             int itemTextColor, int itemBackground,
                             int outlineColor)
      {
      this.selectedTextColor = selectedTextColor;
      this.selectedBackground = selectedBackground;
      this.itemTextColor = itemTextColor;
      this.itemBackground = itemBackground;
      // Stored only. layout() reads outlineColor when sizing the softkeys, and paint reads it when
      // sizing and drawing the menu, so set it before the menu is first shown.
      this.outlineColor = outlineColor;
      } // Fin setMenuColors

  /**
   * Cambia el texto que aparece en las etiquetas de las softkeys.
  * @param menuText Texto que se mostrará en la softkey izquierda normalmente.
  * @param selectText Texto que se muestra en la softkey izquierda cuando el
  * menú está desplegado.
  * @param cancelText Texto que ocupa la softkey derecha mientras el menú
  * está desplegado.
  */
   public final void setLabels( String menuText, String selectText, String cancelText)
      {
      // Truncated with the labelWidth of the latest layout. The new text shows only once leftText
      // or rightText is next assigned.
      menuLabel = TextFormatter.truncate( menuText, softKeyFont, labelWidth, ".");
      cancelLabel = TextFormatter.truncate( cancelText, softKeyFont, labelWidth, ".");
      selectLabel = TextFormatter.truncate( selectText, softKeyFont, labelWidth, ".");
      } // Fin setLabels

   } // Fin CommandCanvas
