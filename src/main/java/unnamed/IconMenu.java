/*
 * Builds a list menu in which each entry opens a child module and can carry a selected and an
 * unselected icon. loadData reads a structure store and a language-keyed text store in one fixed
 * field order. It creates and registers a child module per item, then fills the caption and image
 * arrays that advance passes to Main.showMenuScreen. A menu with no owner adds an exit entry, with
 * an update entry before it when updates are enabled. commandAction maps any selected index at or
 * past subModuleCount onto those extra entries. saveData writes the fields back in loadData's
 * order, and clear drops every array.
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

public final class IconMenu extends CompositeModule {
    /**
     * One caption per displayed entry, including the root's update and exit entries, so it can be
     * longer than subModules.
     */
    private String[] captions;
    /**
     * Icon resources indexed like subModules, with null where the item's stored path list is
     * empty.
     */
    private ImageResource[] selectedIcons;
    private ImageResource[] unselectedIcons;
    /**
     * Loaded images, one per displayed entry. A slot stays null when there is no icon, the load
     * failed, or storeType was not 0.
     */
    private Image[] selectedImages;
    private Image[] unselectedImages;

    public IconMenu(final CompositeModule owner, final int id, final int[] args) {
        super(owner, id, args);
    }

    /**
     * Only phase 2 with a select command is handled here. Any other command or phase falls through
     * to the superclass.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        boolean handled = false;
        switch (this.phase) {
            case 2: {
                // Main.initScreen runs before the selected index is read, on every select in this
                // phase.
                if (command == Main.languageCommand || command == List.SELECT_COMMAND) {
                    Main.initScreen();
                    super.itemIndex = Main.getSelectedIndex();
                    // With 3 items on the root and updates enabled, index 3 opens the update
                    // section and index 4 exits. With updates disabled, index 3 exits.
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
                    // handled is set even when nothing is shown, so a select command in phase 2
                    // never reaches the superclass.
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
        // Resets the selection so that a reload starts on the first entry.
        super.itemIndex = 0;
        // The structure store is opened with -1 in place of a language. The text store is keyed by
        // language and holds the title, the subtitle and then one caption per item.
        final ResourceStore resourceStore = this.dataRecord.load(storeType, -1, null);
        final ResourceStore resourceStore2 = this.textRecord.load(storeType, language, null);
        this.title = resourceStore2.readString();
        this.subtitle = resourceStore2.readString();
        // readMenuItems and readState consume their share of both stores here. Every later read
        // depends on them running first, in this order.
        this.readMenuItems(resourceStore, resourceStore2);
        this.readState(resourceStore);
        super.subModuleCount = resourceStore.readInt();
        super.subModules = new BaseModule[super.subModuleCount];
        this.selectedIcons = new ImageResource[super.subModuleCount];
        this.unselectedIcons = new ImageResource[super.subModuleCount];
        final String[] itemCaptions = new String[super.subModuleCount];
        // A single scale mode and value list are shared by every item icon. saveData takes them
        // from the first item that has an unselected icon.
        final int scaleMode = resourceStore.readInt();
        final int[] scaleValues = ModuleManager.parseIntList(resourceStore.readString());
        // Per-item order is state type, id, caption (second store), selected icon paths,
        // unselected icon paths, then sub-module arguments. saveData writes the same order.
        for (int i = 0; i < super.subModuleCount; ++i) {
            final int stateType = resourceStore.readInt();
            final int id = resourceStore.readInt();
            itemCaptions[i] = resourceStore2.readString();
            final String[] selectedPaths = ModuleManager.splitStringList(resourceStore.readString());
            if (selectedPaths.length > 0) {
                this.selectedIcons[i] = new ImageResource(selectedPaths, scaleMode, scaleValues);
            }
            else {
                this.selectedIcons[i] = null;
            }
            final String[] unselectedPaths = ModuleManager.splitStringList(resourceStore.readString());
            if (unselectedPaths.length > 0) {
                this.unselectedIcons[i] = new ImageResource(unselectedPaths, scaleMode, scaleValues);
            }
            else {
                this.unselectedIcons[i] = null;
            }
            // Each child gets this menu as owner and is registered with ModuleManager before the
            // next item is read.
            final BaseModule subModule = BaseModule.create(this, stateType, id, ModuleManager.parseIntList(resourceStore.readString()));
            super.subModules[i] = subModule;
            ModuleManager.addModule(subModule);
        }
        // Both stores are closed before any image is loaded. From here on only the in-memory
        // resources are used.
        resourceStore.close();
        resourceStore2.close();
        // entryCount is the number of displayed entries. Root adds 2 when updates are enabled,
        // otherwise 1, so 4 items give 6 or 5 entries. Child menus show only their items.
        int entryCount;
        if (this.owner == null) {
            if (ModuleManager.isUpdateEnabled()) {
                entryCount = super.subModuleCount + 2;
            }
            else {
                entryCount = super.subModuleCount + 1;
            }
        }
        else {
            entryCount = super.subModuleCount;
        }
        // All three display arrays have entryCount slots, so the root's extra entries have room
        // after the items.
        this.captions = new String[entryCount];
        this.selectedImages = new Image[entryCount];
        this.unselectedImages = new Image[entryCount];
        // One icon size from Main is used for every entry, including the update and exit icons.
        final int iconSize = Main.getIconSize();
        for (int j = 0; j < super.subModuleCount; ++j) {
            this.captions[j] = itemCaptions[j];
            this.selectedImages[j] = null;
            // Icons are loaded only when storeType is 0. Otherwise both images stay null.
            if (storeType == 0) {
                if (this.selectedIcons[j] != null) {
                    try {
                        this.selectedImages[j] = this.selectedIcons[j].loadIcon(storeType, language, iconSize);
                    }
                    catch (IOException ex) {
                        Debug.logMessage(1, "ModuloMenu.cargarDatos2: el icono seleccionado con ids=" + this.selectedIcons[j].getPaths() + " no ha podido cargarse.");
                        Debug.logException(1, ex);
                    }
                }
                this.unselectedImages[j] = null;
                if (this.unselectedIcons[j] != null) {
                    try {
                        this.unselectedImages[j] = this.unselectedIcons[j].loadIcon(storeType, language, iconSize);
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
                // The update entry sits right after the items, at index subModuleCount, and takes
                // its caption from system text 41.
                this.captions[super.subModuleCount] = ModuleManager.getSystemText(41);
                if (ModuleManager.getSelectedUpdateIconPaths().length > 0 && storeType == 0) {
                    try {
                        // Update icons come from ModuleManager's paths but use this menu's scale
                        // mode and values.
                        this.selectedImages[super.subModuleCount] = new ImageResource(ModuleManager.getSelectedUpdateIconPaths(), scaleMode, scaleValues).loadIcon(storeType, language, iconSize);
                    }
                    catch (IOException ex) {
                        Debug.logException(1, ex);
                    }
                }
                else {
                    this.selectedImages[super.subModuleCount] = null;
                }
                if (ModuleManager.getUnselectedUpdateIconPaths().length > 0 && storeType == 0) {
                    try {
                        this.unselectedImages[super.subModuleCount] = new ImageResource(ModuleManager.getUnselectedUpdateIconPaths(), scaleMode, scaleValues).loadIcon(storeType, language, iconSize);
                    }
                    catch (IOException ex) {
                        Debug.logException(1, ex);
                    }
                }
                else {
                    this.unselectedImages[super.subModuleCount] = null;
                }
            }
            // The exit entry is always last (entryCount - 1). That is index subModuleCount when
            // updates are disabled.
            this.captions[entryCount - 1] = ModuleManager.getSystemText(1);
            if (ModuleManager.getSelectedExitIconPaths().length > 0 && storeType == 0) {
                try {
                    this.selectedImages[entryCount - 1] = new ImageResource(ModuleManager.getSelectedExitIconPaths(), scaleMode, scaleValues).loadIcon(storeType, language, iconSize);
                }
                catch (IOException ex) {
                    Debug.logException(1, ex);
                }
            }
            else {
                this.selectedImages[entryCount - 1] = null;
            }
            if (ModuleManager.getUnselectedExitIconPaths().length > 0 && storeType == 0) {
                try {
                    this.unselectedImages[entryCount - 1] = new ImageResource(ModuleManager.getUnselectedExitIconPaths(), scaleMode, scaleValues).loadIcon(storeType, language, iconSize);
                }
                catch (IOException ex) {
                    Debug.logException(1, ex);
                }
            }
            else {
                this.unselectedImages[entryCount - 1] = null;
            }
        }
    }

    @Override
    public final void saveData() {
        // Code 1 opens both records as DataWriter for output. The text record is keyed by the
        // current language id rather than the language loadData was given.
        final DataWriter dataWriter = (DataWriter)this.dataRecord.load(1, -1, null);
        final DataWriter dataWriter2 = (DataWriter)this.textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
        dataWriter2.writeString(this.title);
        dataWriter2.writeString(this.subtitle);
        this.writeMenuItems(dataWriter, dataWriter2);
        this.writeState(dataWriter);
        dataWriter.writeInt(super.subModuleCount);
        // Looks for the first item with an unselected icon and stops at the last index. For icons
        // [null, A, B] it picks index 1. When none has one, mode 0 and an empty string are written
        // in place of scaleMode and scaleValues.
        int first = 0;
        while (first < this.unselectedIcons.length - 1 && this.unselectedIcons[first] == null) {
            ++first;
        }
        if (this.unselectedIcons[first] == null) {
            dataWriter.writeInt(0);
            dataWriter.writeString("");
        }
        else {
            dataWriter.writeInt(this.unselectedIcons[first].getScaleMode());
            dataWriter.writeIntArray(this.unselectedIcons[first].getScaleValues());
        }
        for (int i = 0; i < super.subModuleCount; ++i) {
            // Per-item fields follow loadData's order: state type, id, caption, the two icon path
            // lists, then the child's arguments.
            dataWriter.writeInt(super.subModules[i].getStateType());
            dataWriter.writeInt(super.subModules[i].getId());
            // Captions go to the text record in item order, which is where loadData reads them
            // from the second store.
            dataWriter2.writeString(this.captions[i]);
            if (this.selectedIcons[i] == null) {
                // An empty string stands for a missing icon. loadData stores null when the path
                // list it reads back is empty.
                dataWriter.writeString("");
            }
            else {
                dataWriter.writeStringArray(this.selectedIcons[i].getPaths());
                try {
                    // The icon's image is saved under this module's language next to its written
                    // paths.
                    this.selectedIcons[i].saveImage(super.language);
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
                    this.unselectedIcons[i].saveImage(super.language);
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
                    this.unselectedIcons[j].saveImage(super.language);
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
        // Each slot is nulled before its array is dropped. The null checks let clear run before
        // any loadData or more than once.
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
        // A menu with no owner gets languageCommands, while a child gets languageBackCommands.
        if (this.owner == null) {
            commands = Main.languageCommands;
        }
        else {
            commands = Main.languageBackCommands;
        }
        // itemIndex is passed so that the list reopens on the last chosen entry. Slot 0 of the
        // inherited slot id, cache and array fields is used.
        Main.showMenuScreen(this, this.subtitle, this.captions, this.selectedImages, this.unselectedImages, null, super.itemIndex, super.slotIds[0], super.slotCaches[0], super.slotArrays[0], commands);
        // Phase 2 is what makes commandAction act on the list's select commands.
        this.phase = 2;
    }

    @Override
    public final int getStateType() {
        // A parent's saveData writes this value for the child, and it is passed back to
        // BaseModule.create on load.
        return 1;
    }
}
