/*
 * A screen module that shows a heading and text block with an optional image. loadData reads the
 * title, subtitle, menu items and state, then an image path list with its scale fields, then the
 * heading and text. saveData writes back the same sequence, with empty strings when there is no
 * image. The image loads once in loadData, for store type 0 only, and advance passes it with the
 * texts to Main.showTextBlock.
 */
package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class TextImageScreen extends BaseModule {
    private String text;
    private String heading;
    private ImageResource imageData;
    private Image image;

    public TextImageScreen(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
    }

    protected final void loadData(int storeType, int language) {
        ResourceStore globalReader = this.dataRecord.load(storeType, -1, null);
        ResourceStore localReader = this.textRecord.load(storeType, language, null);
        this.title = localReader.readString();
        this.subtitle = localReader.readString();
        this.readMenuItems(globalReader, localReader);
        this.readState(globalReader);
        String[] imagePaths = ModuleManager.splitStringList(globalReader.readString());
        if(imagePaths.length > 0) {
            // With paths present, the scale mode is an int field. saveData writes it with writeInt
            // only in this branch.
            int scaleMode = globalReader.readInt();
            int[] scaleValues = ModuleManager.parseIntList(globalReader.readString());
            this.imageData = new ImageResource(imagePaths, scaleMode, scaleValues);
        } else {
            // With no paths, the scale mode and scale values fields are still stored. They are
            // read and dropped to keep the stream aligned.
            globalReader.readString();
            globalReader.readString();
            this.imageData = null;
        }

        // The heading and text come from the local store, read after every global image field.
        this.heading = localReader.readString();
        this.text = localReader.readString();
        globalReader.close();
        localReader.close();

        try {
            // For any store type other than 0 the image is not loaded here.
            if(this.imageData != null && storeType == 0) {
                this.image = this.imageData.loadScaledImage(storeType, language, Main.getTextBlockSize());
            }
        } catch (IOException e) {
            Debug.logMessage(1, "ModuloPantallaTextoImagen.cargarDatos2: la imagen con id=" + this.imageData.getPaths()[language] + " no ha podido cargarse.");
            Debug.logException(1, e);
            // A failed load leaves the screen without an image instead of failing loadData.
            this.image = null;
        }

    }

    public final void saveData() {
        DataWriter globalWriter = (DataWriter)this.dataRecord.load(1, -1, null);
        DataWriter localWriter = (DataWriter)this.textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
        localWriter.writeString(this.title);
        localWriter.writeString(this.subtitle);
        this.writeMenuItems(globalWriter, localWriter);
        this.writeState(globalWriter);
        if(this.imageData == null) {
            // Three empty strings stand for paths, style and style data. They match the three
            // fields loadData consumes in its no-image branch.
            globalWriter.writeString("");
            globalWriter.writeString("");
            globalWriter.writeString("");
        } else {
            // Paths and scale values are joined into single string fields, the form loadData
            // splits with splitStringList and parseIntList.
            globalWriter.writeString(ModuleManager.joinStringList(this.imageData.getPaths()));
            globalWriter.writeInt(this.imageData.getScaleMode());
            globalWriter.writeString(ModuleManager.joinIntList(this.imageData.getScaleValues()));
            try {
                // A failure saving the image is only logged, and the remaining fields are still
                // written.
                this.imageData.saveImage(this.language);
            } catch (IOException e) {
                Debug.logException(1, e);
            }
        }

        localWriter.writeString(this.heading);
        localWriter.writeString(this.text);
        globalWriter.close();
        localWriter.close();
    }

    protected final void clearState() {
        this.imageData = null;
        this.image = null;
        this.heading = null;
        this.text = null;
    }

    protected final void advance() {
        // A module with no owner gets exit commands, and a nested one gets back commands.
        Command[] commands = this.owner == null ? Main.exitCommands : Main.backCommands;
        Main.showTextBlock(this, this.subtitle, this.heading, this.text, this.image, this.slotCaches[0], this.slotArrays[0], commands);
        // Phase 2 marks the text block as shown.
        this.phase = 2;
    }

    public final int getStateType() {
        return 2;
    }
}
