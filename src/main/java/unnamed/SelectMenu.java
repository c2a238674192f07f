/*
 * Runs a carousel menu drawn over a tiled image. Its items sit at stored x,y positions, may carry
 * left and right icons, and are tied together by per-row link and value tables. loadData reads a
 * structure store and a language-keyed text store and creates a child module only for items whose
 * state-type and id strings are both filled, marking the rest disabled. advance shows the carousel
 * through Main.showCarousel, with command sets picked by whether any item is enabled, then starts
 * the tile download. commandAction opens children, toggles select mode with the help command,
 * cancels the download or dismisses the screen. clear closes the carousel and releases the tiles.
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
 * Menu of positioned items, each with optional left and right icons, plus links between items and
 * a select mode. loadData and saveData read and write the same field sequence, so a change to
 * one must be mirrored in the other.
 */
public final class SelectMenu extends CompositeModule {
    /**
     * Tiled image behind the carousel. Its download starts at the end of advance, and its tiles
     * are released in clear.
     */
    private MultiImageResource menu;
    private ImageResource[] leftIcons;
    private ImageResource[] rightIcons;
    private Image[] leftImages;
    private Image[] rightImages;
    /**
     * Item positions, read and written as ints in item order and passed unchanged to showCarousel.
     */
    private int[] xPositions;
    private int[] yPositions;
    /**
     * Rows of link entries with a parallel value table. Each row's length is stored, so rows may
     * differ in length, and loadData gives linkValues[j] the same length as links[j].
     */
    private int[][] links;
    private int[][] linkValues;
    private String[] labels;
    /**
     * True exactly where loadData created a child module. advance uses it to choose the commands
     * and the starting mode.
     */
    private boolean[] enabled;
    private boolean hasBackground;
    private boolean hasScrollbar;
    private boolean loopable;
    /**
     * While true, a select command is consumed instead of opening a child.
     */
    private boolean selectMode = false;
    /**
     * Two command sets for showCarousel. Index 0 is picked by whether any item is enabled, and
     * index 1 is the help set for the root or the child case.
     */
    private Command[][] menuCommands = new Command[2][];

    public SelectMenu(final CompositeModule owner, final int id, final int[] args) {
        super(owner, id, args);
    }

    /**
     * Only phase 2 handles commands here. The toggle, cancel and accept branches leave handled
     * false, so those commands also reach the superclass afterwards, with itemIndex reset to 0.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        boolean handled = false;
        switch (this.phase) {
            case 2: {
                if (command == Main.languageCommand || command == List.SELECT_COMMAND) {
                    // In select mode, choosing an item does nothing and the command is consumed.
                    if (this.selectMode) {
                        handled = true;
                        break;
                    }
                    super.itemIndex = Main.getSelectedIndex();
                    // A disabled item has a null child, so the command is consumed without showing
                    // anything.
                    if (super.subModules[super.itemIndex] != null) {
                        Main.initScreen();
                        Main.showModule(super.subModules[super.itemIndex], true);
                    }
                    handled = true;
                    break;
                } else if (command == Main.helpCommand) {
                    if (this.selectMode) {
                        // Leaving select mode re-reads the focused item and adds languageCommand
                        // back only if that item is enabled.
                        this.selectMode = false;
                        super.itemIndex = Main.getSelectedIndex();
                        if (this.enabled[super.itemIndex]) {
                            Main.carouselScreen.addCommand(Main.languageCommand);
                        }
                    } else {
                        this.selectMode = true;
                        // Entering select mode removes languageCommand from the carousel screen.
                        Main.carouselScreen.removeCommand(Main.languageCommand);
                    }
                    // Main is told the new mode in both directions.
                    Main.setCarouselSelectMode(this.selectMode);
                    break;
                } else if (command == Main.cancelCommand) {
                    // Stops the tile download that advance started.
                    this.menu.cancelDownload();
                    break;
                } else if (command == Main.acceptCommand) {
                    Main.dismissScreen();
                    break;
                }
                break;
            }
        }
        if (!handled) {
            super.itemIndex = 0;
            super.commandAction(command, displayable);
        }
    }

    @Override
    protected final void loadData(final int storeType, final int language) {
        // The first store holds the structure. The second, opened with language, holds the title
        // and then the item labels in item order.
        final ResourceStore resourceStore = this.dataRecord.load(storeType, -1, null);
        final ResourceStore resourceStore2 = this.textRecord.load(storeType, language, null);
        // These three flags come first, matching the write order in saveData.
        this.hasBackground = resourceStore.readBoolean();
        this.hasScrollbar = resourceStore.readBoolean();
        this.loopable = resourceStore.readBoolean();
        this.title = resourceStore2.readString();
        // No subtitle is read after the title, and saveData writes none.
        this.readMenuItems(resourceStore, resourceStore2);
        this.readState(resourceStore);
        // The four ints after the path list are, in saveData's order, width, height, tile width and
        // tile height.
        this.menu = new MultiImageResource(ModuleManager.splitStringList(resourceStore.readString()), resourceStore.readInt(), resourceStore.readInt(), resourceStore.readInt(), resourceStore.readInt());
        // An int and a string are read and discarded to keep the stream aligned. saveData writes 0
        // and an empty string in their place.
        resourceStore.readInt();
        ModuleManager.parseIntList(resourceStore.readString());
        // The item count comes after the two discarded fields. Every per-item array is sized from
        // it.
        super.subModuleCount = resourceStore.readInt();
        super.subModules = new BaseModule[super.subModuleCount];
        this.enabled = new boolean[super.subModuleCount];
        this.leftIcons = new ImageResource[super.subModuleCount];
        this.rightIcons = new ImageResource[super.subModuleCount];
        this.labels = new String[super.subModuleCount];
        // One scale mode and value list serve every left and right icon.
        final int scaleMode = resourceStore.readInt();
        final int[] scaleValues = ModuleManager.parseIntList(resourceStore.readString());
        this.xPositions = new int[super.subModuleCount];
        this.yPositions = new int[super.subModuleCount];
        for (int i = 0; i < super.subModuleCount; ++i) {
            this.xPositions[i] = resourceStore.readInt();
            this.yPositions[i] = resourceStore.readInt();
            final String[] leftPaths = ModuleManager.splitStringList(resourceStore.readString());
            if (leftPaths.length > 0) {
                this.leftIcons[i] = new ImageResource(leftPaths, scaleMode, scaleValues);
            }
            else {
                this.leftIcons[i] = null;
            }
            final String[] rightPaths = ModuleManager.splitStringList(resourceStore.readString());
            if (rightPaths.length > 0) {
                this.rightIcons[i] = new ImageResource(rightPaths, scaleMode, scaleValues);
            }
            else {
                this.rightIcons[i] = null;
            }
            final String stateTypeText = resourceStore.readString();
            final String idText = resourceStore.readString();
            this.labels[i] = resourceStore2.readString();
            BaseModule subModule;
            // A sub-module exists only when both the state-type and id strings are non-empty.
            // Both are stored as decimal text.
            if (idText.length() > 0 && stateTypeText.length() > 0) {
                // Both strings are parsed with Integer.parseInt, so text that is not decimal makes
                // loadData throw here.
                subModule = BaseModule.create(this, Integer.parseInt(stateTypeText), Integer.parseInt(idText), ModuleManager.parseIntList(resourceStore.readString()));
                ModuleManager.addModule(subModule);
            }
            else {
                // The argument string is still read and dropped, so the next item starts at the
                // right field.
                resourceStore.readString();
                subModule = null;
            }
            super.subModules[i] = subModule;
            if (subModule != null) {
                this.enabled[i] = true;
            }
            else {
                this.enabled[i] = false;
            }
        }
        // The link table is a row count, then each row's length followed by that many link and
        // value pairs. Rows of lengths 1 and 2 take 1 + (1 + 2) + (1 + 4) = 9 ints.
        final int rowCount = resourceStore.readInt();
        this.links = new int[rowCount][];
        this.linkValues = new int[rowCount][];
        for (int j = 0; j < rowCount; ++j) {
            final int rowLength = resourceStore.readInt();
            this.links[j] = new int[rowLength];
            this.linkValues[j] = new int[rowLength];
            for (int k = 0; k < rowLength; ++k) {
                this.links[j][k] = resourceStore.readInt();
                this.linkValues[j][k] = resourceStore.readInt();
            }
        }
        // Both stores are closed before any icon image is loaded.
        resourceStore.close();
        resourceStore2.close();
        this.leftImages = new Image[this.leftIcons.length];
        this.rightImages = new Image[this.rightIcons.length];
        for (int l = 0; l < this.leftImages.length; ++l) {
            if (this.leftIcons[l] != null) {
                try {
                    // Icons are scaled to Main's body region and are loaded for every storeType. A
                    // failed load is logged and leaves the slot null.
                    this.leftImages[l] = this.leftIcons[l].loadScaledImage(storeType, language, Main.getBodyRegion());
                } catch (IOException e) {
                    Debug.logException(1, e);
                }
            }
        }
        for (int m = 0; m < this.rightImages.length; ++m) {
            if (this.rightIcons[m] != null) {
                try {
                    this.rightImages[m] = this.rightIcons[m].loadScaledImage(storeType, language, Main.getBodyRegion());
                } catch (IOException e) {
                    Debug.logException(1, e);
                }
            }
        }
    }

    @Override
    public final void saveData() {
        // Both stores are reopened with code 1. The second is keyed by the current language id.
        final DataWriter dataWriter = (DataWriter)this.dataRecord.load(1, -1, null);
        final DataWriter dataWriter2 = (DataWriter)this.textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
        // The three flags come first, in the order loadData reads them.
        dataWriter.writeBoolean(this.hasBackground);
        dataWriter.writeBoolean(this.hasScrollbar);
        dataWriter.writeBoolean(this.loopable);
        dataWriter2.writeString(this.title);
        this.writeMenuItems(dataWriter, dataWriter2);
        this.writeState(dataWriter);
        // The tiled image's paths and four sizes follow the state, in the order the
        // MultiImageResource constructor receives them in loadData.
        dataWriter.writeStringArray(this.menu.getPaths());
        dataWriter.writeInt(this.menu.getWidth());
        dataWriter.writeInt(this.menu.getHeight());
        dataWriter.writeInt(this.menu.getTileWidth());
        dataWriter.writeInt(this.menu.getTileHeight());
        // Placeholders for the two values loadData reads and discards.
        dataWriter.writeInt(0);
        dataWriter.writeString("");
        try {
            // loadAllTiles is called on the tiled image with this module's language before the
            // items are written. An IOException is only logged, and saving continues.
            this.menu.loadAllTiles(super.language);
        } catch (IOException e) {
            Debug.logException(1, e);
        }
        dataWriter.writeInt(super.subModuleCount);
        // Scale settings are taken from the first item with a left icon. For left icons [null,
        // null, A] it picks index 2, and the loop stops at the last index. When no item has one,
        // mode 0 and an empty string are written.
        int first = 0;
        while (first < super.subModuleCount - 1 && this.leftIcons[first] == null) {
            ++first;
        }
        if (this.leftIcons[first] == null) {
            dataWriter.writeInt(0);
            dataWriter.writeString("");
        }
        else {
            dataWriter.writeInt(this.leftIcons[first].getScaleMode());
            dataWriter.writeIntArray(this.leftIcons[first].getScaleValues());
        }
        for (int i = 0; i < super.subModuleCount; ++i) {
            dataWriter.writeInt(this.xPositions[i]);
            dataWriter.writeInt(this.yPositions[i]);
            if (this.leftIcons[i] == null) {
                dataWriter.writeString("");
            }
            else {
                dataWriter.writeStringArray(this.leftIcons[i].getPaths());
                try {
                    this.leftIcons[i].saveImage(super.language);
                } catch (IOException e) {
                    Debug.logException(1, e);
                }
            }
            if (this.rightIcons[i] == null) {
                dataWriter.writeString("");
            }
            else {
                dataWriter.writeStringArray(this.rightIcons[i].getPaths());
                try {
                    this.rightIcons[i].saveImage(super.language);
                } catch (IOException e) {
                    Debug.logException(1, e);
                }
            }
            // Empty state-type and id strings tell loadData there is no sub-module. The label
            // is still written so that labels stay in item order.
            if (super.subModules[i] == null) {
                dataWriter.writeString("");
                dataWriter.writeString("");
                dataWriter2.writeString(this.labels[i]);
                // This empty argument string takes the place of the string loadData skips for a
                // disabled item.
                dataWriter.writeString("");
            }
            else {
                // Written as text because loadData parses these values with Integer.parseInt.
                dataWriter.writeString(String.valueOf(super.subModules[i].getStateType()));
                dataWriter.writeString(String.valueOf(super.subModules[i].getId()));
                dataWriter2.writeString(this.labels[i]);
                dataWriter.writeIntArray(super.subModules[i].getArgs());
            }
        }
        // The link table is written in the same layout loadData reads: the row count, then each
        // row's length and its pairs.
        final int rowCount = this.links.length;
        dataWriter.writeInt(rowCount);
        for (int j = 0; j < rowCount; ++j) {
            final int rowLength = this.links[j].length;
            dataWriter.writeInt(rowLength);
            for (int k = 0; k < rowLength; ++k) {
                dataWriter.writeInt(this.links[j][k]);
                dataWriter.writeInt(this.linkValues[j][k]);
            }
        }
        dataWriter.close();
        dataWriter2.close();
    }

    @Override
    protected final void clear() {
        // Arrays are zeroed and dropped so that a later loadData starts from scratch. Menu
        // tiles are released explicitly.
        Main.closeCarousel();
        // The loop uses xPositions' length for yPositions and labels too, which loadData allocates
        // with the same size.
        if (this.xPositions != null) {
            for (int i = 0; i < this.xPositions.length; ++i) {
                this.xPositions[i] = 0;
                this.yPositions[i] = 0;
                if (this.labels != null) {
                    this.labels[i] = null;
                }
            }
        }
        this.xPositions = null;
        this.yPositions = null;
        this.enabled = null;
        this.labels = null;
        if (this.links != null) {
            // Each row is zeroed and dropped in both tables, relying on the equal row lengths
            // loadData sets up.
            for (int j = 0; j < this.links.length; ++j) {
                for (int k = 0; k < this.links[j].length; ++k) {
                    this.links[j][k] = 0;
                    this.linkValues[j][k] = 0;
                }
                this.links[j] = null;
                this.linkValues[j] = null;
            }
            this.links = null;
            this.linkValues = null;
        }
        if (this.leftImages != null) {
            for (int l = 0; l < this.leftImages.length; ++l) {
                this.leftImages[l] = null;
            }
            this.leftImages = null;
        }
        if (this.rightImages != null) {
            for (int n = 0; n < this.rightImages.length; ++n) {
                this.rightImages[n] = null;
            }
            this.rightImages = null;
        }
        if (this.menu != null) {
            // Tiles are released before the reference is dropped.
            this.menu.releaseTiles();
            this.menu = null;
        }
    }

    @Override
    protected final void advance() {
        // Finds the first enabled item, so anyEnabled is true when any item has a sub-module. At
        // least one item is expected.
        int first = 0;
        while (first < this.enabled.length - 1 && !this.enabled[first]) {
            ++first;
        }
        final boolean anyEnabled = this.enabled[first];
        // A menu with no owner gets the exit sets and a child gets the back sets. Index 0 uses the
        // language variant only when some item is enabled.
        if (this.owner == null) {
            this.menuCommands[0] = (anyEnabled ? Main.languageHelpExitCommands : Main.helpExitCommands);
            this.menuCommands[1] = Main.helpExitCommands;
        }
        else {
            this.menuCommands[0] = (anyEnabled ? Main.languageHelpBackCommands : Main.helpBackCommands);
            this.menuCommands[1] = Main.helpBackCommands;
        }
        // itemIndex is passed so that the carousel reopens on the last chosen item. Slot 0 of the
        // inherited slot id, cache and array fields is used.
        Main.showCarousel(this, this.menu, this.labels, this.leftImages, this.rightImages, this.xPositions, this.yPositions, this.links, this.linkValues, this.enabled, super.itemIndex, this.hasBackground, this.hasScrollbar, this.loopable, super.slotIds[0], super.slotCaches[0], super.slotArrays[0], this.menuCommands);
        // Each visit starts out of select mode, as the new carousel does. With no enabled item there
        // is nothing to open, so the menu starts in select mode.
        this.selectMode = !anyEnabled;
        if (!anyEnabled) {
            Main.carouselScreen.setSelectMode(true);
        }
        // Phase 2 is what makes commandAction act on select, help, cancel and accept.
        this.phase = 2;
        // The tile download starts only after the carousel is shown and phase is 2. It uses the
        // current language id, and cancelCommand stops it.
        this.menu.startDownload(ModuleManager.getCurrentLanguageId());
    }

    @Override
    public final int getStateType() {
        // A parent's saveData writes this value for the child, and it is passed back to
        // BaseModule.create on load.
        return 13;
    }
}
