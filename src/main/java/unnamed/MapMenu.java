/*
 * Shows a menu as a background picture with labelled regions, each region opening its own child
 * module. loadData reads a structure store and a language-keyed text store and loads the
 * background scaled to Main's region bounds. It derives percentages from the background's original
 * and scaled sizes and uses them both to scale each region image with mode 7 and to rescale the
 * stored item offsets into shownX and shownY. advance passes these values to Main.showRegionPanel
 * and sets phase 2, where commandAction opens the chosen child. saveData writes back the unscaled
 * data in loadData's order.
 */
package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Menu drawn over a background map, where each item has an optional region image and an offset.
 * loadData and saveData must keep the same field order.
 */
public final class MapMenu extends CompositeModule {
    /**
     * Read after the item count and passed to showRegionPanel unchanged.
     */
    private boolean cyclic;
    /**
     * One text per item from the language store, used as the panel captions.
     */
    private String[] labels;
    /**
     * Region resources indexed like subModules, with null where an item has no region paths. All
     * of them are built with mode 7 and the background's percentages.
     */
    private ImageResource[] regions;
    private ImageResource backgroundMap;
    private Image[] regionImages;
    private Image backgroundImage;
    /**
     * Offsets as stored, in the background's original pixel space, narrowed from the stored int to
     * short.
     */
    private short[] xOffsets;
    private short[] yOffsets;
    // the offsets scaled with the map, as shown; saveData() keeps writing the unscaled ones
    private short[] shownX;
    private short[] shownY;

    public MapMenu(final CompositeModule owner, final int id, final int[] args) {
        super(owner, id, args);
    }

    /**
     * loadData creates a sub-module for every item, so the selected one is opened without a
     * null check.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        boolean handled = false;
        switch (this.phase) {
            case 2: {
                if (command == Main.languageCommand || command == List.SELECT_COMMAND) {
                    Main.initScreen();
                    // The panel has one entry per item, so the index from Main is used directly as
                    // a subModules index.
                    super.itemIndex = Main.getSelectedIndex();
                    Main.showModule(super.subModules[super.itemIndex], true);
                    handled = true;
                    break;
                }
                break;
            }
        }
        if (!handled) {
            super.commandAction(command, displayable);
        }
    }

    @Override
    protected final void loadData(final int storeType, final int language) {
        // Resets the selection so that a reload starts on the first region.
        super.itemIndex = 0;
        final ResourceStore resourceStore = this.dataRecord.load(storeType, -1, null);
        final ResourceStore resourceStore2 = this.textRecord.load(storeType, language, null);
        this.title = resourceStore2.readString();
        this.subtitle = resourceStore2.readString();
        this.readMenuItems(resourceStore, resourceStore2);
        this.readState(resourceStore);
        // Background paths, scale mode and values come before the item count, the same order
        // saveData writes.
        final String[] backgroundPaths = ModuleManager.splitStringList(resourceStore.readString());
        final int scaleMode = resourceStore.readInt();
        final int[] scaleValues = ModuleManager.parseIntList(resourceStore.readString());
        super.subModuleCount = resourceStore.readInt();
        this.cyclic = resourceStore.readBoolean();
        super.subModules = new BaseModule[super.subModuleCount];
        this.regions = new ImageResource[super.subModuleCount];
        this.labels = new String[super.subModuleCount];
        this.xOffsets = new short[super.subModuleCount];
        this.yOffsets = new short[super.subModuleCount];
        // The resource is created even with an empty path list, so saveData can always read its
        // paths and scale settings.
        this.backgroundMap = new ImageResource(backgroundPaths, scaleMode, scaleValues);
        try {
            // The background image is loaded only when storeType is 0.
            if (backgroundPaths.length > 0 && storeType == 0) {
                // Scaled to Main's region bounds. The resource then reports the original and
                // scaled sizes that are used below.
                this.backgroundImage = this.backgroundMap.loadScaledImage(storeType, language, Main.getRegionBounds());
            }
        }
        catch (IOException ex) {
            Debug.logMessage(1, "ModuloMenu.cargarDatos2: el mapa de fondo con id=" + ModuleManager.joinStringList(this.backgroundMap.getPaths()) + " no ha podido cargarse.");
            Debug.logException(1, ex);
            // On failure the background stays null, so the percentages and offset scale factors
            // keep their defaults.
            this.backgroundImage = null;
        }
        final int[] scalePercents = { 1, 1 };
        int imageWidth = 1;
        int imageHeight = 1;
        int scaledWidth = 1;
        int scaledHeight = 1;
        // Both percentages default to 100 and change only when a scaled background exists.
        scalePercents[0] = 100;
        scalePercents[1] = 100;
        // The four sizes default to 1, so the offset rescaling below leaves offsets unchanged when
        // no scaled background is available.
        if (this.backgroundImage != null && this.backgroundMap.getScaledSize() != null) {
            // Sizes are read as [width, height]. A 400x300 image scaled to 200x150 gives
            // percentages {50, 50}. 100 times scaled over original truncates, so 320 scaled to 240
            // gives 75.
            imageWidth = this.backgroundMap.getImageSize()[0];
            imageHeight = this.backgroundMap.getImageSize()[1];
            scaledWidth = this.backgroundMap.getScaledSize()[0];
            scaledHeight = this.backgroundMap.getScaledSize()[1];
            // Mode 7 takes the height percentage first.
            scalePercents[0] = 100 * scaledHeight / imageHeight;
            scalePercents[1] = 100 * scaledWidth / imageWidth;
        }
        for (int i = 0; i < super.subModuleCount; ++i) {
            // Labels are read from the text store inside the item loop, one per item in item
            // order.
            this.labels[i] = resourceStore2.readString();
            final int stateType = resourceStore.readInt();
            final int id = resourceStore.readInt();
            final int[] args = ModuleManager.parseIntList(resourceStore.readString());
            final String[] regionPaths = ModuleManager.splitStringList(resourceStore.readString());
            // The stored ints are cast to short, so values outside the short range wrap.
            this.xOffsets[i] = (short)resourceStore.readInt();
            this.yOffsets[i] = (short)resourceStore.readInt();
            if (regionPaths.length > 0) {
                // Region images share the background's percentages so that they keep the same
                // scale as the map.
                this.regions[i] = new ImageResource(regionPaths, 7, scalePercents);
            }
            else {
                this.regions[i] = null;
            }
            final BaseModule subModule = BaseModule.create(this, stateType, id, args);
            super.subModules[i] = subModule;
            ModuleManager.addModule(subModule);
        }
        resourceStore.close();
        resourceStore2.close();
        this.shownX = new short[super.subModuleCount];
        this.shownY = new short[super.subModuleCount];
        for (int j = 0; j < super.subModuleCount; ++j) {
            // Multiplies before dividing to keep precision. An x offset of 120 on a map 400 wide
            // shown at 200 becomes 60.
            this.shownX[j] = (short)(this.xOffsets[j] * scaledWidth / imageWidth);
            this.shownY[j] = (short)(this.yOffsets[j] * scaledHeight / imageHeight);
        }
        this.regionImages = new Image[super.subModuleCount];
        for (int k = 0; k < super.subModuleCount; ++k) {
            // Like the background, region images are loaded only when storeType is 0. Otherwise the
            // slot stays null.
            if (this.regions[k] != null && storeType == 0) {
                try {
                    // Region images are bounded by the same Main region bounds as the background.
                    this.regionImages[k] = this.regions[k].loadScaledImage(storeType, language, Main.getRegionBounds());
                }
                catch (IOException ex2) {
                    Debug.logMessage(1, "ModuloMenu.cargarDatos2: la region (imagen) con id=" + ModuleManager.joinStringList(this.regions[k].getPaths()) + " no ha podido cargarse.");
                    Debug.logException(1, ex2);
                    this.regionImages[k] = null;
                }
            }
            else {
                this.regionImages[k] = null;
            }
        }
    }

    @Override
    public final void saveData() {
        // Code 1 opens both records for writing. The text record uses the current language id,
        // while images are saved under super.language.
        final DataWriter dataWriter = (DataWriter)this.dataRecord.load(1, -1, null);
        final DataWriter dataWriter2 = (DataWriter)this.textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
        dataWriter2.writeString(this.title);
        dataWriter2.writeString(this.subtitle);
        this.writeMenuItems(dataWriter, dataWriter2);
        this.writeState(dataWriter);
        // The field order matches loadData: background paths, scale mode and values, then item
        // count and the cyclic flag.
        dataWriter.writeStringArray(this.backgroundMap.getPaths());
        dataWriter.writeInt(this.backgroundMap.getScaleMode());
        dataWriter.writeIntArray(this.backgroundMap.getScaleValues());
        // The background image is saved only when it has paths.
        if (this.backgroundMap.getPaths().length > 0) {
            try {
                this.backgroundMap.saveImage(super.language);
            }
            catch (IOException ex) {
                Debug.logException(1, ex);
            }
        }
        dataWriter.writeInt(super.subModuleCount);
        dataWriter.writeBoolean(this.cyclic);
        for (int i = 0; i < super.subModuleCount; ++i) {
            // Labels go to the text record in item order, which matches the per-item read in
            // loadData.
            dataWriter2.writeString(this.labels[i]);
            dataWriter.writeInt(super.subModules[i].getStateType());
            dataWriter.writeInt(super.subModules[i].getId());
            dataWriter.writeIntArray(super.subModules[i].getArgs());
            if (this.regions[i] == null) {
                dataWriter.writeString("");
            }
            else {
                dataWriter.writeStringArray(this.regions[i].getPaths());
                try {
                    this.regions[i].saveImage(super.language);
                }
                catch (IOException ex) {
                    Debug.logException(1, ex);
                }
            }
            // The unscaled offsets are written, so a reload rescales them against the background
            // again.
            dataWriter.writeInt(this.xOffsets[i]);
            dataWriter.writeInt(this.yOffsets[i]);
        }
        dataWriter.close();
        dataWriter2.close();
    }

    @Override
    protected final void clear() {
        // Nulls each slot and then the array. The null checks let clear run before any loadData or
        // more than once.
        if (this.labels != null) {
            for (int i = 0; i < this.labels.length; ++i) {
                this.labels[i] = null;
            }
            this.labels = null;
        }
        if (this.regions != null) {
            for (int j = 0; j < this.regions.length; ++j) {
                this.regions[j] = null;
            }
            this.regions = null;
        }
        if (this.regionImages != null) {
            for (int k = 0; k < this.regionImages.length; ++k) {
                this.regionImages[k] = null;
            }
            this.regionImages = null;
        }
        this.backgroundMap = null;
        this.backgroundImage = null;
        this.xOffsets = null;
        this.yOffsets = null;
    }

    @Override
    protected final void advance() {
        Command[] commands;
        // A menu with no owner gets languageExitCommands, while a child gets languageBackCommands.
        if (this.owner == null) {
            commands = Main.languageExitCommands;
        }
        else {
            commands = Main.languageBackCommands;
        }
        // Passes the scaled offsets rather than the stored ones, along with itemIndex so that the
        // panel reopens on the last chosen region.
        Main.showRegionPanel(this, this.cyclic, this.labels, this.backgroundImage, this.regionImages, this.shownX, this.shownY, super.itemIndex, super.slotCaches[0], super.slotArrays[0], commands);
        // Phase 2 is what makes commandAction act on the panel's select commands.
        this.phase = 2;
    }

    @Override
    public final int getStateType() {
        // A parent's saveData writes this value for the child, and it is passed back to
        // BaseModule.create on load.
        return 10;
    }
}
