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
 * Icon grid menu. The root instance (no owner) appends system entries after its items: an update
 * entry when updates are enabled, then an exit entry.
 */
public final class IconMenu extends CompositeModule {
    private String[] captions;
    private ImageResource[] selectedIcons;
    private ImageResource[] unselectedIcons;
    private Image[] selectedImages;
    private Image[] unselectedImages;

    public IconMenu(final CompositeModule compositeModule, final int n, final int[] array) {
        super(compositeModule, n, array);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        boolean b = false;
        switch (this.phase) {
            case 2: {
                if (command == Main.languageCommand || command == List.SELECT_COMMAND) {
                    Main.initScreen();
                    super.itemIndex = Main.getSelectedIndex();
                    // Indexes past the last item select system entries. With 3 items and updates
                    // enabled, index 3 shows the update section and 4 exits. With updates
                    // disabled, index 3 exits.
                    if (this.owner == null && super.itemIndex >= super.subModuleCount) {
                        if (ModuleManager.isUpdateEnabled()) {
                            if (super.itemIndex == super.subModuleCount) {
                                ModuleManager.showUpdateSection();
                            }
                            else {
                                Main.exitApp();
                            }
                        }
                        else if (super.itemIndex == super.subModuleCount) {
                            Main.exitApp();
                        }
                    }
                    else {
                        Main.showModule(super.subModules[super.itemIndex], true);
                    }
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
        super.itemIndex = 0;
        final ResourceStore resourceStore = this.menuA.load(n, -1, null);
        final ResourceStore resourceStore2 = this.menuB.load(n, n2, null);
        this.title = resourceStore2.readString();
        this.subtitle = resourceStore2.readString();
        this.readModules(resourceStore, resourceStore2);
        this.readState(resourceStore);
        super.subModuleCount = resourceStore.readInt();
        super.subModules = new BaseModule[super.subModuleCount];
        this.selectedIcons = new ImageResource[super.subModuleCount];
        this.unselectedIcons = new ImageResource[super.subModuleCount];
        // Captions are collected here and copied into captions once its final size is known.
        final String[] array = new String[super.subModuleCount];
        // One scale mode and one value list are shared by every icon, including those of the
        // system entries.
        final int int1 = resourceStore.readInt();
        final int[] intList = ModuleManager.parseIntList(resourceStore.readString());
        // Per-item order is state type, type, caption (second store), selected icon paths,
        // unselected icon paths, then sub-module arguments. release writes the same order.
        for (int i = 0; i < super.subModuleCount; ++i) {
            final int int2 = resourceStore.readInt();
            final int int3 = resourceStore.readInt();
            array[i] = resourceStore2.readString();
            final String[] splitStringList = ModuleManager.splitStringList(resourceStore.readString());
            if (splitStringList.length > 0) {
                this.selectedIcons[i] = new ImageResource(splitStringList, int1, intList);
            }
            else {
                this.selectedIcons[i] = null;
            }
            final String[] splitStringList2 = ModuleManager.splitStringList(resourceStore.readString());
            if (splitStringList2.length > 0) {
                this.unselectedIcons[i] = new ImageResource(splitStringList2, int1, intList);
            }
            else {
                this.unselectedIcons[i] = null;
            }
            final BaseModule subModule = BaseModule.create(this, int2, int3, ModuleManager.parseIntList(resourceStore.readString()));
            super.subModules[i] = subModule;
            ModuleManager.addModule(subModule);
        }
        resourceStore.close();
        resourceStore2.close();
        // n3 is the number of displayed entries. Root adds 2 when updates are enabled, otherwise
        // 1, so 4 items give 6 or 5 entries. Child menus show only their items.
        int n3;
        if (this.owner == null) {
            if (ModuleManager.isUpdateEnabled()) {
                n3 = super.subModuleCount + 2;
            }
            else {
                n3 = super.subModuleCount + 1;
            }
        }
        else {
            n3 = super.subModuleCount;
        }
        this.captions = new String[n3];
        this.selectedImages = new Image[n3];
        this.unselectedImages = new Image[n3];
        // The icon size from Main applies to every icon, including those of the system entries.
        final int d = Main.getChoiceWindow();
        for (int j = 0; j < super.subModuleCount; ++j) {
            this.captions[j] = array[j];
            this.selectedImages[j] = null;
            // Icons are loaded only when n is 0. Otherwise both images stay null.
            if (n == 0) {
                if (this.selectedIcons[j] != null) {
                    try {
                        this.selectedImages[j] = this.selectedIcons[j].loadIcon(n, n2, d);
                    }
                    catch (IOException ex) {
                        Debug.logMessage(1, "ModuloMenu.cargarDatos2: el icono seleccionado con ids=" + this.selectedIcons[j].getPaths() + " no ha podido cargarse.");
                        Debug.logException(1, ex);
                    }
                }
                this.unselectedImages[j] = null;
                if (this.unselectedIcons[j] != null) {
                    try {
                        this.unselectedImages[j] = this.unselectedIcons[j].loadIcon(n, n2, d);
                    }
                    catch (IOException ex2) {
                        Debug.logMessage(1, "ModuloMenu.cargarDatos2: el icono no seleccionado con ids=" + this.unselectedIcons[j].getPaths() + " no ha podido cargarse.");
                        Debug.logException(1, ex2);
                    }
                }
            }
        }
        if (this.owner == null) {
            if (ModuleManager.isUpdateEnabled()) {
                // The update entry sits at index subModuleCount, matching commandAction.
                this.captions[super.subModuleCount] = ModuleManager.getSystemText(41);
                if (ModuleManager.getHelpTexts().length > 0 && n == 0) {
                    try {
                        this.selectedImages[super.subModuleCount] = new ImageResource(ModuleManager.getHelpTexts(), int1, intList).loadIcon(n, n2, d);
                    }
                    catch (IOException ex) {
                        Debug.logException(1, ex);
                    }
                }
                else {
                    this.selectedImages[super.subModuleCount] = null;
                }
                if (ModuleManager.getErrorTexts().length > 0 && n == 0) {
                    try {
                        this.unselectedImages[super.subModuleCount] = new ImageResource(ModuleManager.getErrorTexts(), int1, intList).loadIcon(n, n2, d);
                    }
                    catch (IOException ex) {
                        Debug.logException(1, ex);
                    }
                }
                else {
                    this.unselectedImages[super.subModuleCount] = null;
                }
            }
            // The exit entry is always last (n3 - 1). That is index subModuleCount when updates
            // are disabled.
            this.captions[n3 - 1] = ModuleManager.getSystemText(1);
            if (ModuleManager.getMenuTexts().length > 0 && n == 0) {
                try {
                    this.selectedImages[n3 - 1] = new ImageResource(ModuleManager.getMenuTexts(), int1, intList).loadIcon(n, n2, d);
                }
                catch (IOException ex) {
                    Debug.logException(1, ex);
                }
            }
            else {
                this.selectedImages[n3 - 1] = null;
            }
            if (ModuleManager.getInfoTexts().length > 0 && n == 0) {
                try {
                    this.unselectedImages[n3 - 1] = new ImageResource(ModuleManager.getInfoTexts(), int1, intList).loadIcon(n, n2, d);
                }
                catch (IOException ex) {
                    Debug.logException(1, ex);
                }
            }
            else {
                this.unselectedImages[n3 - 1] = null;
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
        dataWriter.writeInt(super.subModuleCount);
        // The shared scale settings come from the first item that has an unselected icon, or mode
        // 0 and an empty list if none has one. At least one item is expected, since index 0 is
        // always read.
        int n = 0;
        while (n < this.unselectedIcons.length - 1 && this.unselectedIcons[n] == null) {
            ++n;
        }
        if (this.unselectedIcons[n] == null) {
            dataWriter.writeInt(0);
            dataWriter.writeString("");
        }
        else {
            dataWriter.writeInt(this.unselectedIcons[n].getScaleMode());
            dataWriter.writeIntArray(this.unselectedIcons[n].getScaleValues());
        }
        for (int i = 0; i < super.subModuleCount; ++i) {
            dataWriter.writeInt(super.subModules[i].getStateType());
            dataWriter.writeInt(super.subModules[i].getType());
            // Only item captions are written. System entry captions are rebuilt on every load.
            dataWriter2.writeString(this.captions[i]);
            if (this.selectedIcons[i] == null) {
                dataWriter.writeString("");
            }
            else {
                dataWriter.writeStringArray(this.selectedIcons[i].getPaths());
                try {
                    this.selectedIcons[i].saveImage(super.version);
                }
                catch (IOException ex) {
                    Debug.logException(1, ex);
                }
            }
            if (this.unselectedIcons[i] == null) {
                dataWriter.writeString("");
            }
            else {
                dataWriter.writeStringArray(this.unselectedIcons[i].getPaths());
                try {
                    this.unselectedIcons[i].saveImage(super.version);
                }
                catch (IOException ex) {
                    Debug.logException(1, ex);
                }
            }
            dataWriter.writeIntArray(super.subModules[i].getArgs());
        }
        for (int j = super.subModuleCount; j < this.unselectedIcons.length; ++j) {
            if (this.unselectedIcons[j] != null) {
                try {
                    this.unselectedIcons[j].saveImage(super.version);
                }
                catch (IOException ex) {
                    Debug.logException(1, ex);
                }
            }
        }
        dataWriter.close();
        dataWriter2.close();
    }

    @Override
    protected final void clear() {
        if (this.captions != null) {
            for (int i = 0; i < this.captions.length; ++i) {
                this.captions[i] = null;
            }
            this.captions = null;
        }
        if (this.selectedIcons != null) {
            for (int j = 0; j < this.selectedIcons.length; ++j) {
                this.selectedIcons[j] = null;
            }
            this.selectedIcons = null;
        }
        if (this.unselectedIcons != null) {
            for (int k = 0; k < this.unselectedIcons.length; ++k) {
                this.unselectedIcons[k] = null;
            }
            this.unselectedIcons = null;
        }
        if (this.selectedImages != null) {
            for (int l = 0; l < this.selectedImages.length; ++l) {
                this.selectedImages[l] = null;
            }
            this.selectedImages = null;
        }
        if (this.unselectedImages != null) {
            for (int n = 0; n < this.unselectedImages.length; ++n) {
                this.unselectedImages[n] = null;
            }
            this.unselectedImages = null;
        }
    }

    @Override
    protected final void advance() {
        Command[] commands;
        // The root menu uses the main menu command set, child menus the child set.
        if (this.owner == null) {
            commands = Main.languageCommands;
        }
        else {
            commands = Main.languageBackCommands;
        }
        Main.showMenuScreen(this, this.subtitle, this.captions, this.selectedImages, this.unselectedImages, null, super.itemIndex, super.slotIds[0], super.slotCaches[0], super.slotArrays[0], commands);
        this.phase = 2;
    }

    @Override
    public final int getStateType() {
        return 1;
    }
}
