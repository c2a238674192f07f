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
 * handleEvent and release must keep the same field order.
 */
public final class MapMenu extends CompositeModule {
    private boolean cyclic;
    private String[] labels;
    private ImageResource[] regions;
    private ImageResource backgroundMap;
    private Image[] regionImages;
    private Image backgroundImage;
    private short[] xOffsets;
    private short[] yOffsets;
    // the offsets scaled with the map, as shown; release() keeps writing the unscaled ones
    private short[] shownX;
    private short[] shownY;

    public MapMenu(final CompositeModule compositeModule, final int n, final int[] array) {
        super(compositeModule, n, array);
    }

    /**
     * handleEvent creates a sub-module for every item, so the selected one is opened without a
     * null check.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        boolean b = false;
        switch (this.phase) {
            case 2: {
                if (command == Main.languageCommand || command == List.SELECT_COMMAND) {
                    Main.initScreen();
                    super.itemIndex = Main.getSelectedIndex();
                    Main.showModule(super.subModules[super.itemIndex], true);
                    b = true;
                    break;
                }
                break;
            }
        }
        if (!b) {
            super.commandAction(command, displayable);
        }
    }

    @Override
    protected final void handleEvent(final int n, final int n2) {
        // Selection restarts at the first item on every load.
        super.itemIndex = 0;
        final ResourceStore resourceStore = this.menuA.load(n, -1, null);
        final ResourceStore resourceStore2 = this.menuB.load(n, n2, null);
        this.title = resourceStore2.readString();
        this.subtitle = resourceStore2.readString();
        this.readModules(resourceStore, resourceStore2);
        this.readState(resourceStore);
        final String[] splitStringList = ModuleManager.splitStringList(resourceStore.readString());
        final int int1 = resourceStore.readInt();
        final int[] intList = ModuleManager.parseIntList(resourceStore.readString());
        super.subModuleCount = resourceStore.readInt();
        this.cyclic = resourceStore.readBoolean();
        super.subModules = new BaseModule[super.subModuleCount];
        this.regions = new ImageResource[super.subModuleCount];
        this.labels = new String[super.subModuleCount];
        this.xOffsets = new short[super.subModuleCount];
        this.yOffsets = new short[super.subModuleCount];
        this.backgroundMap = new ImageResource(splitStringList, int1, intList);
        try {
            // The background image is loaded only when n is 0.
            if (splitStringList.length > 0 && n == 0) {
                this.backgroundImage = this.backgroundMap.loadScaledImage(n, n2, Main.getRegionBounds());
            }
        }
        catch (IOException ex) {
            Debug.logMessage(1, "ModuloMenu.cargarDatos2: el mapa de fondo con id=" + ModuleManager.joinStringList(this.backgroundMap.getPaths()) + " no ha podido cargarse.");
            Debug.logException(1, ex);
            this.backgroundImage = null;
        }
        // Scale percentages default to 100 on both axes. If the background was scaled, each
        // becomes the scaled size as a percentage of the original: for example, 200x100 scaled to
        // 150x75 gives 75 and 75.
        final int[] array = { 1, 1 };
        int n3 = 1;
        int n4 = 1;
        int n5 = 1;
        int n6 = 1;
        array[0] = 100;
        array[1] = 100;
        // n3 to n6 default to 1, so the offset rescaling below leaves offsets unchanged when no
        // scaled background is available.
        if (this.backgroundImage != null && this.backgroundMap.getScaledSize() != null) {
            n3 = this.backgroundMap.getImageSize()[0];
            n4 = this.backgroundMap.getImageSize()[1];
            n5 = this.backgroundMap.getScaledSize()[0];
            n6 = this.backgroundMap.getScaledSize()[1];
            // Mode 7 takes the height percentage first.
            array[0] = 100 * n6 / n4;
            array[1] = 100 * n5 / n3;
        }
        for (int i = 0; i < super.subModuleCount; ++i) {
            this.labels[i] = resourceStore2.readString();
            final int int2 = resourceStore.readInt();
            final int int3 = resourceStore.readInt();
            final int[] intList2 = ModuleManager.parseIntList(resourceStore.readString());
            final String[] splitStringList2 = ModuleManager.splitStringList(resourceStore.readString());
            this.xOffsets[i] = (short)resourceStore.readInt();
            this.yOffsets[i] = (short)resourceStore.readInt();
            if (splitStringList2.length > 0) {
                // Regions use scale mode 7 with the background's percentages, so they scale
                // together with the map.
                this.regions[i] = new ImageResource(splitStringList2, 7, array);
            }
            else {
                this.regions[i] = null;
            }
            // A sub-module is created for every item, even one without a region.
            final BaseModule subModule = BaseModule.create(this, int2, int3, intList2);
            super.subModules[i] = subModule;
            ModuleManager.addModule(subModule);
        }
        resourceStore.close();
        resourceStore2.close();
        // Offsets are rescaled only after every item has been read. Multiplying before dividing
        // keeps precision: an offset of 40, with a width of 200 scaled to 150, becomes 30. The
        // result is truncated and then cast to short.
        this.shownX = new short[super.subModuleCount];
        this.shownY = new short[super.subModuleCount];
        for (int j = 0; j < super.subModuleCount; ++j) {
            this.shownX[j] = (short)(this.xOffsets[j] * n5 / n3);
            this.shownY[j] = (short)(this.yOffsets[j] * n6 / n4);
        }
        this.regionImages = new Image[super.subModuleCount];
        for (int k = 0; k < super.subModuleCount; ++k) {
            // Like the background, region images are loaded only when n is 0. Otherwise the slot
            // stays null.
            if (this.regions[k] != null && n == 0) {
                try {
                    this.regionImages[k] = this.regions[k].loadScaledImage(n, n2, Main.getRegionBounds());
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
    public final void release() {
        final DataWriter dataWriter = (DataWriter)this.menuA.load(1, -1, null);
        final DataWriter dataWriter2 = (DataWriter)this.menuB.load(1, ModuleManager.getCurrentModuleId(), null);
        dataWriter2.writeString(this.title);
        dataWriter2.writeString(this.subtitle);
        this.writeModules(dataWriter, dataWriter2);
        this.writeState(dataWriter);
        // The field order matches handleEvent: background paths, scale mode and values, then item
        // count and the cyclic flag.
        dataWriter.writeStringArray(this.backgroundMap.getPaths());
        dataWriter.writeInt(this.backgroundMap.getScaleMode());
        dataWriter.writeIntArray(this.backgroundMap.getScaleValues());
        if (this.backgroundMap.getPaths().length > 0) {
            try {
                this.backgroundMap.saveImage(super.version);
            }
            catch (IOException ex) {
                Debug.logException(1, ex);
            }
        }
        dataWriter.writeInt(super.subModuleCount);
        dataWriter.writeBoolean(this.cyclic);
        for (int i = 0; i < super.subModuleCount; ++i) {
            dataWriter2.writeString(this.labels[i]);
            dataWriter.writeInt(super.subModules[i].getStateType());
            dataWriter.writeInt(super.subModules[i].getType());
            dataWriter.writeIntArray(super.subModules[i].getArgs());
            if (this.regions[i] == null) {
                dataWriter.writeString("");
            }
            else {
                dataWriter.writeStringArray(this.regions[i].getPaths());
                try {
                    this.regions[i].saveImage(super.version);
                }
                catch (IOException ex) {
                    Debug.logException(1, ex);
                }
            }
            dataWriter.writeInt(this.xOffsets[i]);
            dataWriter.writeInt(this.yOffsets[i]);
        }
        dataWriter.close();
        dataWriter2.close();
    }

    @Override
    protected final void clear() {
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
        // Root and child menus differ only in their command set.
        if (this.owner == null) {
            commands = Main.languageExitCommands;
        }
        else {
            commands = Main.languageBackCommands;
        }
        Main.showRegionPanel(this, this.cyclic, this.labels, this.backgroundImage, this.regionImages, this.shownX, this.shownY, super.itemIndex, super.slotCaches[0], super.slotArrays[0], commands);
        this.phase = 2;
    }

    @Override
    public final int getStateType() {
        return 10;
    }
}
