package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Screen that shows a single scaled image, with only back or exit commands.
 */
public final class ImageNavScreen extends BaseModule {
    // Datos leídos de la descripción del módulo
    private ImageResource imageResource;  // = null;

    // Estado del módulo (datos que cambian en ejecución):
    private Image image;                // = null

    public ImageNavScreen(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
    }

    protected final void loadData(int storeType, int language) {
        ResourceStore rms = dataRecord.load(storeType, -1, null);
        ResourceStore strings = textRecord.load(storeType, language, null);
        title = strings.readString();
        subtitle = strings.readString();
        readMenuItems(rms, strings);
        readState(rms);
        // Parámetros propios de este módulo (imagen):
        String[] paths = ModuleManager.splitStringList(rms.readString());
        // Without an image, the two following strings are still read, so the read position matches
        // what saveData writes.
        if (paths.length > 0) {
          int scaleMode = rms.readInt();
          int[] scaleValues = ModuleManager.parseIntList(rms.readString());
          imageResource = new ImageResource(paths, scaleMode, scaleValues);
          
        } else {
          rms.readString();
          rms.readString();
          imageResource = null;
        }
        rms.close();
        strings.close();
        try {
            if (imageResource != null) {
                if (storeType == 0) {
                    // The image is scaled against the background ids, and only for store type 0.
                    image = imageResource.loadScaledImage(storeType, language, Main.getContentRegion());
                }
            }
        } catch (IOException e) {
            Debug.logMessage(1, "ModuloImagenNavegable.cargarDatos2: la imagen con ids=" +
                                ModuleManager.joinStringList(imageResource.getPaths()) + " no ha podido cargarse.");
            Debug.logException(1, e);
            image = null;
        }
    }

    public final void saveData() {
        // Guardamos el estado y los datos (imagen y subpantallas):
        DataWriter rms = (DataWriter) dataRecord.load(1, -1, null);
        DataWriter strings = (DataWriter) textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
        strings.writeString(title);
        strings.writeString(subtitle);
        writeMenuItems(rms, strings);
        writeState(rms);
        // Parámetros propios de este módulo (imagen):
        if (imageResource != null) {
            // The write order mirrors loadData: paths, scale mode, then scale values. The else
            // branch writes three strings in their place.
            rms.writeStringArray(imageResource.getPaths());
            rms.writeInt(imageResource.getScaleMode());
            rms.writeIntArray(imageResource.getScaleValues());
            try {
                imageResource.saveImage(language);
            } catch (IOException e) {
                Debug.logException(1, e);
            }
            
        } else {
            rms.writeString("");    // Escribimos un array vacío:
            rms.writeString("");    // == new String[]{}
            rms.writeString("");
        }
        rms.close();
        strings.close();
    }
    
    protected final void clearState() {
        // Only the image description is dropped. The loaded image stays referenced.
        imageResource = null;
    }

    protected final void advance() {
        Command[] menuCommands;
        // A module without an owner is top level, so it offers exit instead of back.
        if (owner == null) {
            menuCommands = Main.exitCommands;
        } else {
            menuCommands = Main.backCommands;
        }
        Main.showImageView(this, subtitle, image, slotCaches[0], slotArrays[0], menuCommands);
        phase = 2;
    }
    
    public final int getStateType() {
        return 4;
    }
}
