package unnamed;

import com.obvidor.mastermold.CachedImage;
import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
* Módulo que muestra un cuadro de texto con una imagen.
*/
public final class ImageTextScreen extends BaseModule
{
    /** Contenedor de la imagen */
    private ImageResource imageSet;

    /** Título del texto */
    private String heading;
    /** Texto del cuadro */
    private String text;
    /** Url del enlace */
    private String url;

    /** Imagen dibujable */
    private Image image;

    /**
    * Constructor
    * @param owner Modulo padre
    * @param index Indice de este módulo.
    * @param params Parámetros del módulo.
    */
    public ImageTextScreen(CompositeModule owner, int id, int[] args)
    {
        super(owner, id, args);
    }


    /**
    * Gestionar los botones de la pantalla de información.
    * @param c El botón seleccionado.
    * @param s Interfaz de usuario.
    */
    public final void commandAction(Command c, Displayable s)
    {
        // Phase 2 shows the text screen. Open-link or select opens the URL. Only a successful open
        // moves to the final info screen and phase 3. Phase 3 goes back on Back or select.
        CachedImage icon;
        int[] iconData;
        boolean handled;
        boolean opened;

        handled = false;
        opened = false;

        switch(super.phase)
        {
            // Mostrando la información.
            case 2:
                if ((c == Main.menuCommand) || (c == List.SELECT_COMMAND))
                {
                    // Abrir el enlace.
                    opened = Main.openBrowser(this.url);
                    handled = true;
                }

                // Only true when openUrl succeeded in this same call. If it fails, the screen
                // stays in phase 2.
                if (opened)
                {
                    // Enlace abierto: mostrar la pantalla de información final.
                    icon = ModuleManager.getModuleInfo(2);
                    iconData = ModuleManager.getModuleData(2);
                    Main.showMessageBox(ModuleManager.getSystemText(11), ModuleManager.getSystemText(12), icon, iconData, Main.backCommands);
                    super.phase = 3;

                }
            break;
            case 3:
                if ((c == Main.backCommand) || (c == List.SELECT_COMMAND))
                {
                    Main.dismissScreen();
                }
            break;
        }
        if (!handled)
        {
            // Only the open-link branch sets handled, so every other command reaches the base
            // handler, including those that already went back in phase 3.
            super.commandAction(c, s);
        }
    }

    /**
     * Cargar los datos del módulo.
     * @param storeType tipo de almacén del que se cargan los datos.
     * @param language idioma con el que se abre el almacén de texto.
     */
    protected final void loadData(int storeType, int language)
    {
        // The read order must match the write order in saveData. Store B holds title, subtitle,
        // then heading, text and url. Store A holds menu items, state and three image fields.
        ResourceStore storeA;
        ResourceStore storeB;
        String[] imagePaths;

        // Abrir almacenes.
        storeA = super.dataRecord.load(storeType, -1, null);
        storeB = super.textRecord.load(storeType, language, null);

        super.title = storeB.readString();
        super.subtitle = storeB.readString();


        // Leer los modulos y el estado.
        this.readMenuItems(storeA, storeB);
        this.readState(storeA);

        // Leer la imagen.
        //
        // Si los path están vacíos, es que no se ha configurado ninguna imagen.
        imagePaths = ModuleManager.splitStringList(storeA.readString());
        if (imagePaths.length > 0)
        {
            imageSet = new ImageResource(imagePaths, storeA.readInt(), ModuleManager.parseIntList(storeA.readString()));
        }
        else
        {
            // Saltar los campos restantes de la imagen.
            storeA.readString();
            storeA.readString();

            this.imageSet = null;
        }

        // Leer la información del cuadro de texto.
        heading = storeB.readString();
        this.text = storeB.readString();
        this.url = storeB.readString();
        if (!this.url.startsWith("http://") && !this.url.startsWith("https://"))
        {
            this.url = "http://" + this.url;
        }

        // Both stores are closed before the image loads, so an image failure cannot leave them
        // open.
        storeA.close();
        storeB.close();

        try
        {
            // Cargar la imagen solo en la versión actual.
            if ((this.imageSet != null) && (storeType == 0))
            {
                this.image = this.imageSet.loadScaledImage(storeType, language, Main.getTextBlockSize());
            }
        }
        catch (Throwable thr)
        {
            // Solo se tratan los errores de entrada/salida; el resto se relanza.
            if (!(thr instanceof IOException))
            {
                throw rethrow(thr);
            }
            Debug.logMessage(1, "ModuloPantallaTextoImagen.cargarDatos2: la imagen con id=" + ModuleManager.joinStringList(this.imageSet.getPaths()) + " no ha podido cargarse.");
            Debug.logException(1, (IOException) thr);
            this.image = null;
        }
    }


    /** Guardar los datos del módulo. */
    public final void saveData()
    {
        DataWriter writer;
        DataWriter writer2;

        // Writes mirror loadData's layout field for field. With no image, three empty strings
        // stand in for paths, scale mode and scale values.
        writer = (DataWriter) super.dataRecord.load(1, -1, null);
        writer2 = (DataWriter) super.textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);

        writer2.writeString(super.title);
        writer2.writeString(super.subtitle);

        this.writeMenuItems(writer, writer2);
        this.writeState(writer);

        if (this.imageSet != null)
        {
            writer.writeStringArray(this.imageSet.getPaths());
            writer.writeInt(this.imageSet.getScaleMode());
            writer.writeIntArray(this.imageSet.getScaleValues());
            try
            {
                this.imageSet.saveImage(super.language);
            }
            catch (IOException e)
            {
                Debug.logException(1, e);
            }
        }
        else
        {
            writer.writeString("");
            writer.writeString("");
            writer.writeString("");
        }

        writer2.writeString(this.heading);
        writer2.writeString(this.text);
        writer2.writeString(this.url);

        writer.close();
        writer2.close();
    }

    /** Eliminar el estado. */
    protected final void clearState()
    {
        this.imageSet = null;
        this.image = null;
        this.heading = null;
        this.text = null;
        this.url = null;
    }

    /** Avanzar en la secuencia de fases. */
    protected final void advance()
    {
        // Mostrar la información.
        Command[] menus;

        // A module with no owner is the root, and it gets the root command set.
        if (super.owner == null)
        {
            menus = Main.menuExitCommands;
        }
        else
        {
            menus = Main.menuBackCommands;
        }

        Main.showTextBlock(this, super.subtitle, this.heading, this.text, this.image, super.slotCaches[0], super.slotArrays[0], menus);
        super.phase = 2;
    }

    /**
     * Obtener el tipo de estado.
     * Este tipo se almacenará en el fichero junto con el índice de módulo.
     * @return El tipo de estado.
     */
    public final int getStateType()
    {
        // This value is stored next to the module index, so changing it stops earlier saved state
        // from matching this module.
        return 12;
    }

    /** Relanza la excepción sin necesidad de declararla. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast lets a checked exception leave without a throws clause. It never
        // returns; the return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
