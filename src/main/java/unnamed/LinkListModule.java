/*
 * Shows a list of items, each with a row of typed column values, and turns some values into
 * actions: type-1 values are dialed through a tel: request and type-2 values are opened as web
 * addresses. advance shows the item menu (phase 2). Selecting an item builds a detail list of its
 * values, with one command per actionable value (phase 3). A successful dial or browser request
 * shows an accept/cancel box (phase 4), where accepting exits the app. loadData and saveData read
 * and write a state stream and a per-language text stream in matching order.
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

public final class LinkListModule extends BaseModule {
    /**
     * When true, the detail screen's subtitle is the item label and altLabels is never allocated;
     * when false, altLabels supplies the subtitle.
     */
    private boolean useLabelOnly;
    /**
     * When true, the detail list shows every column, including empty and "-" values; when false,
     * those are dropped before display.
     */
    private boolean keepAllEntries;
    /**
     * Static, so both counts are shared by every instance: loadData sets them, and saveData and
     * clearState loop over them.
     */
    private static int itemCount;
    private static int columnCount;
    /**
     * Per-column kind read in loadData: 1 is dialed, 2 is opened in the browser, and any other
     * value is shown as plain text.
     */
    private int[] columnTypes;
    /**
     * Column kinds for the item on screen, aligned by index with visibleCellValues. After
     * filtering, only the first visibleCellValues.length entries are meaningful and the rest stay
     * 0.
     */
    private int[] activeColumnTypes;
    private String[] columnNames;
    private String[][] cellValues;
    private String[] visibleCellValues;
    /**
     * An entry is null for an item whose stored icon path list is empty.
     */
    private ImageResource[] itemIcons;
    private String[] itemLabels;
    private String[] altLabels;
    /**
     * Index in the item menu. It is kept when returning from the detail list, so the menu reopens
     * on the same item, and reset to 0 when an unhandled back command passes to the base class.
     */
    private int selectedItem = 0;
    /**
     * One command per visible value. Non-empty type-1 and type-2 values give the command their
     * value as its label; all others get an empty label. Phase 3 matches pressed commands against
     * these labels.
     */
    private Command[] itemCommands;

    public LinkListModule(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
    }

    /**
     * Dispatches on phase. Any command not marked handled falls through to
     * BaseModule.commandAction, so each branch that changes screens must set handled.
     */
    public final void commandAction(Command command, Displayable d) {
        boolean handled = false;
        boolean opened = false;
        boolean firstLabels = true;
        switch (this.phase) {
            case 2:
                // Selecting an item opens its detail list; if the icon load fails, the list is
                // shown without an image.
                if (command == Main.languageCommand || command == List.SELECT_COMMAND) {
                    Main.initScreen();
                    this.selectedItem = Main.getSelectedIndex();
                    Image itemIcon;
                    try {
                        itemIcon = this.itemIcons[this.selectedItem].loadScaledImage(
                            0, ModuleManager.getCurrentLanguageId(), Main.getSkinArea(this.slotIds[1]));
                    } catch (Exception ex) {
                        itemIcon = null;
                    }
                    String subTitle = this.itemLabels[this.selectedItem];
                    if (!this.useLabelOnly) {
                        subTitle = this.altLabels[this.selectedItem];
                    }
                    // Example with keepAllEntries false, types [0,1,2,1] and cells
                    // ["a","-","","b"]: cursor ends at 2, names are those of columns 0 and 3,
                    // visibleCellValues becomes ["a","b"] and activeColumnTypes starts [0,1].
                    this.activeColumnTypes = new int[this.columnTypes.length];
                    String[] availableNames = new String[this.columnNames.length];
                    this.visibleCellValues = new String[this.cellValues[this.selectedItem].length];
                    String[] names;
                    if (!this.keepAllEntries) {
                        int cursor = 0;
                        for (int idx = 0; idx < this.visibleCellValues.length; idx++) {
                            if (!this.cellValues[this.selectedItem][idx].equals("") && !this.cellValues[this.selectedItem][idx].equals("-")) {
                                this.activeColumnTypes[cursor] = this.columnTypes[idx];
                                availableNames[cursor] = this.columnNames[idx];
                                this.visibleCellValues[cursor++] = this.cellValues[this.selectedItem][idx];
                            }
                        }
                        // If every cell is empty or "-", the full unfiltered row is shown instead
                        // of an empty list.
                        if (cursor > 0) {
                            String[] finalCells = new String[cursor];
                            String[] finalNames = new String[cursor];
                            for (int idx = 0; idx < cursor; idx++) {
                                finalNames[idx] = availableNames[idx];
                                finalCells[idx] = this.visibleCellValues[idx];
                            }
                            names = finalNames;
                            this.visibleCellValues = finalCells;
                        } else {
                            this.activeColumnTypes = this.columnTypes;
                            names = this.columnNames;
                            this.visibleCellValues = this.cellValues[this.selectedItem];
                        }
                    } else {
                        this.activeColumnTypes = this.columnTypes;
                        names = this.columnNames;
                        this.visibleCellValues = this.cellValues[this.selectedItem];
                    }
                    // totalCommands starts at 1 for the back command, and each non-empty type-1 or
                    // type-2 value adds one. In the example above, the one type-1 value gives two
                    // commands: back and viewCommand.
                    int totalCommands = 1;
                    int phoneCount = 0;
                    int linkCount = 0;
                    this.itemCommands = new Command[this.visibleCellValues.length];
                    for (int idx = 0; idx < this.itemCommands.length; idx++) {
                        if (this.activeColumnTypes[idx] == 1 && !this.visibleCellValues[idx].equals("")) {
                            this.itemCommands[idx] = new Command(this.visibleCellValues[idx], Command.OK, 3);
                            totalCommands++;
                            phoneCount++;
                        } else if (this.activeColumnTypes[idx] == 2 && !this.visibleCellValues[idx].equals("")) {
                            this.itemCommands[idx] = new Command(this.visibleCellValues[idx], Command.OK, 3);
                            totalCommands++;
                            linkCount++;
                        } else {
                            this.itemCommands[idx] = new Command("", Command.OK, 3);
                        }
                    }
                    Command[] commands = new Command[totalCommands];
                    int cmdIndex = 0;
                    commands[cmdIndex++] = Main.backCommand;
                    for (int idx = 0; idx < this.itemCommands.length; idx++) {
                        if (this.activeColumnTypes[idx] == 1 && !this.visibleCellValues[idx].equals("")) {
                            // A single phone value uses the shared viewCommand, which phase 3
                            // resolves by scanning. Several values each get their own labelled
                            // command, matched by label in the final branch.
                            if (phoneCount == 1) {
                                commands[cmdIndex++] = Main.viewCommand;
                            } else {
                                commands[cmdIndex++] = new Command(this.visibleCellValues[idx], Command.OK, 3);
                            }
                        } else if (this.activeColumnTypes[idx] == 2 && !this.visibleCellValues[idx].equals("")) {
                            if (linkCount == 1) {
                                commands[cmdIndex++] = Main.menuCommand;
                            } else {
                                commands[cmdIndex++] = new Command(this.visibleCellValues[idx], Command.OK, 3);
                            }
                        }
                    }
                    // The detail list uses skin slot 1, while the item menu uses slot 0.
                    Main.showColoredList(this, subTitle, names, this.visibleCellValues, itemIcon, this.slotIds[1], this.slotCaches[1], this.slotArrays[1], commands);
                    handled = true;
                    this.phase = 3;
                }
                break;
            // At most one of a phone number or a browser request comes out of these branches. Any
            // web branch that runs clears firstLabels, which chooses the texts of the confirmation
            // box.
            case 3:
                String phoneNumber = null;
                // Back returns to the item menu on the remembered selectedItem, with exit commands
                // for a module without owner and back commands otherwise.
                if (command == Main.backCommand) {
                    Command[] menu;
                    if (this.owner == null) {
                        menu = Main.languageExitCommands;
                    } else {
                        menu = Main.languageBackCommands;
                    }
                    Main.initScreen();
                    Main.showMenuScreen(this, this.subtitle, this.itemLabels, null, null, null, this.selectedItem, this.slotIds[0], this.slotCaches[0], this.slotArrays[0], menu);
                    handled = true;
                    this.phase = 2;
                } else if (command == Main.viewCommand) {
                    // Takes the first non-empty type-1 value, which is the only one when
                    // viewCommand was offered.
                    for (int idx = 0; idx < this.activeColumnTypes.length; idx++) {
                        if (this.activeColumnTypes[idx] == 1 && !this.visibleCellValues[idx].equals("")) {
                            phoneNumber = Main.normalizeNumber(this.visibleCellValues[idx]);
                            break;
                        }
                    }
                    handled = true;
                } else if (command == Main.menuCommand) {
                    for (int idx = 0; idx < this.activeColumnTypes.length; idx++) {
                        if (this.activeColumnTypes[idx] == 2 && !this.visibleCellValues[idx].equals("")) {
                            // on failure the next web entry is tried
                            try {
                                firstLabels = false;
                                if (!this.visibleCellValues[idx].substring(0, 7).equals("http://") && !this.visibleCellValues[idx].startsWith("https://")) {
                                    opened = Main.openBrowser(new StringBuffer("http://").append(this.visibleCellValues[idx]).toString());
                                } else {
                                    opened = Main.openBrowser(this.visibleCellValues[idx]);
                                }
                                // The break stops at the first value whose request did not throw,
                                // even if openBrowser returned false.
                                break;
                            } catch (Exception ex) {}
                        }
                    }
                    handled = true;
                } else {
                    // Per-value commands are matched by label against itemCommands; the first
                    // match decides the action and marks the command handled.
                    for (int idx = 0; idx < this.itemCommands.length; idx++) {
                        if (command.getLabel() == this.itemCommands[idx].getLabel()) {
                            if (this.activeColumnTypes[idx] == 1) {
                                phoneNumber = Main.normalizeNumber(this.visibleCellValues[idx]);
                            } else if (this.activeColumnTypes[idx] == 2) {
                                try {
                                    firstLabels = false;
                                    if (!this.visibleCellValues[idx].substring(0, 7).equals("http://") && !this.visibleCellValues[idx].startsWith("https://")) {
                                        opened = Main.openBrowser(new StringBuffer("http://").append(this.visibleCellValues[idx]).toString());
                                    } else {
                                        opened = Main.openBrowser(this.visibleCellValues[idx]);
                                    }
                                } catch (Exception ex) {}
                            }
                            handled = true;
                            break;
                        }
                    }
                }
                // Dialing goes through openBrowser with a tel: address built from the normalised
                // number.
                if (phoneNumber != null) {
                    try {
                        // A failed request leaves opened false, so no alert is shown and the phase
                        // stays 3.
                        opened = Main.openBrowser(new StringBuffer("tel:").append(phoneNumber).toString());
                    } catch (Exception ex) {}
                }
                // Only a request that reported success moves to the confirmation box; otherwise
                // the detail list stays in phase 3.
                if (opened) {
                    String openTitle;
                    String openMessage;
                    // firstLabels stays true on the dialing path, which picks system texts 7 and
                    // 10; any web attempt picks 11 and 12.
                    if (firstLabels) {
                        openTitle = ModuleManager.getSystemText(7);
                        openMessage = ModuleManager.getSystemText(10);
                    } else {
                        openTitle = ModuleManager.getSystemText(11);
                        openMessage = ModuleManager.getSystemText(12);
                    }
                    Main.showMessageBox(openTitle, openMessage,
                        ModuleManager.getModuleInfo(3), ModuleManager.getModuleData(3), Main.acceptCancelCommands);
                    this.phase = 4;
                }
                break;
            case 4:
                // Accepting or selecting exits the app, and cancel closes the box and returns to
                // the detail list. Any other command is unhandled and goes to the base class.
                if (command == Main.acceptCommand || command == List.SELECT_COMMAND) {
                    Main.exitApp();
                } else if (command == Main.cancelCommand) {
                    Main.dismissScreen();
                    this.phase = 3;
                    handled = true;
                }
        }
        if (!handled) {
            // An unhandled back leaves the module, so the item menu reopens at the top the next
            // time it is shown.
            if (command == Main.backCommand) {
                this.selectedItem = 0;
            }
            super.commandAction(command, d);
        }
    }

    /**
     * This must run before any screen is shown, because advance and commandAction index into the
     * arrays it allocates.
     */
    protected final void loadData(int storeType, int language) {
        // stateIn and menuIn are read interleaved, and each stream's order must match saveData
        // exactly.
        ResourceStore stateIn = this.dataRecord.load(storeType, -1, null);
        ResourceStore menuIn = this.textRecord.load(storeType, language, null);
        // Both flags come first. useLabelOnly decides below whether altLabels is allocated and
        // filled.
        this.useLabelOnly = stateIn.readBoolean();
        this.keepAllEntries = stateIn.readBoolean();
        this.title = menuIn.readString();
        this.subtitle = menuIn.readString();
        // Base-class menu items and state sit between the header and the column table, matching
        // writeMenuItems and writeState in saveData.
        this.readMenuItems(stateIn, menuIn);
        this.readState(stateIn);
        LinkListModule.columnCount = stateIn.readInt();
        this.columnTypes = new int[LinkListModule.columnCount];
        this.columnNames = new String[LinkListModule.columnCount];
        int idx;
        // Each column takes its type from the state stream and its name from the text stream.
        for (idx = 0; idx < LinkListModule.columnCount; idx++) {
            this.columnTypes[idx] = stateIn.readInt();
            this.columnNames[idx] = menuIn.readString();
        }
        LinkListModule.itemCount = stateIn.readInt();
        this.cellValues = new String[LinkListModule.itemCount][LinkListModule.columnCount];
        this.itemIcons = new ImageResource[LinkListModule.itemCount];
        this.itemLabels = new String[LinkListModule.itemCount];
        if (!this.useLabelOnly) {
            this.altLabels = new String[LinkListModule.itemCount];
        }
        for (int itemIdx = 0; itemIdx < LinkListModule.itemCount; itemIdx++) {
            int mode;
            int[] scaleValues;
            String[] paths = ModuleManager.splitStringList(stateIn.readString());
            // Without icon paths, two more strings follow in place of mode and scale values.
            // saveData writes three empty strings in that case, so an empty string must split into
            // no paths.
            if (paths.length > 0) {
                // saveData stores these with writeInt and writeIntArray, and they are read back
                // here as an int and a string that parseIntList splits.
                mode = stateIn.readInt();
                scaleValues = ModuleManager.parseIntList(stateIn.readString());
                this.itemIcons[itemIdx] = new ImageResource(paths, mode, scaleValues);
            } else {
                stateIn.readString();
                stateIn.readString();
                this.itemIcons[itemIdx] = null;
            }
            this.itemLabels[itemIdx] = menuIn.readString();
            if (!this.useLabelOnly) {
                this.altLabels[itemIdx] = menuIn.readString();
            } else {
                // The alt-label slot is always present in the stream; saveData writes "" there when
                // useLabelOnly is set.
                menuIn.readString();
            }
            for (idx = 0; idx < LinkListModule.columnCount; idx++) {
                if (this.columnTypes[idx] == 2) {
                    this.cellValues[itemIdx][idx] = BaseModule.expandPlaceholders(menuIn.readString());
                    if (this.cellValues[itemIdx][idx].length() > 0) {
                        if (this.cellValues[itemIdx][idx].length() < 7) {
                            this.cellValues[itemIdx][idx] =
                                new StringBuffer("http://").append(this.cellValues[itemIdx][idx]).toString();
                        } else if (!this.cellValues[itemIdx][idx].substring(0, 7).equals("http://") && !this.cellValues[itemIdx][idx].startsWith("https://")) {
                            this.cellValues[itemIdx][idx] =
                                new StringBuffer("http://").append(this.cellValues[itemIdx][idx]).toString();
                        }
                    }
                } else {
                    // Other columns are kept as read, including "" and "-", which the detail
                    // screen may filter out.
                    this.cellValues[itemIdx][idx] = menuIn.readString();
                }
            }
        }
        stateIn.close();
        menuIn.close();
    }

    /**
     * Always writes to store type 1 under the current language, whatever loadData was given.
     * Type-2 values are written after normalisation, so a later load leaves them unchanged.
     */
    public final void saveData() {
        DataWriter stateOut = (DataWriter)this.dataRecord.load(1, -1, null);
        DataWriter menuOut = (DataWriter)this.textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
        stateOut.writeBoolean(this.useLabelOnly);
        stateOut.writeBoolean(this.keepAllEntries);
        menuOut.writeString(this.title);
        menuOut.writeString(this.subtitle);
        this.writeMenuItems(stateOut, menuOut);
        this.writeState(stateOut);
        stateOut.writeInt(LinkListModule.columnCount);
        for (int idx = 0; idx < LinkListModule.columnCount; idx++) {
            stateOut.writeInt(this.columnTypes[idx]);
            menuOut.writeString(this.columnNames[idx]);
        }
        stateOut.writeInt(LinkListModule.itemCount);
        for (int itemIdx = 0; itemIdx < LinkListModule.itemCount; itemIdx++) {
            // An item with an icon writes its path list, scale mode and scale values; loadData
            // reads these back as a path string, an int and a value string.
            if (this.itemIcons[itemIdx] != null) {
                stateOut.writeStringArray(this.itemIcons[itemIdx].getPaths());
                stateOut.writeInt(this.itemIcons[itemIdx].getScaleMode());
                stateOut.writeIntArray(this.itemIcons[itemIdx].getScaleValues());
                // Image data is saved under the current language.
                try {
                    this.itemIcons[itemIdx].saveImage(this.language);
                } catch (IOException e) {
                    // A failed image save is only logged, and the rest of the record is still
                    // written.
                    Debug.logException(1, e);
                }
            } else {
                stateOut.writeString("");
                stateOut.writeString("");
                stateOut.writeString("");
            }
            menuOut.writeString(this.itemLabels[itemIdx]);
            if (!this.useLabelOnly) {
                menuOut.writeString(this.altLabels[itemIdx]);
            } else {
                menuOut.writeString("");
            }
            for (int idx = 0; idx < LinkListModule.columnCount; idx++) {
                menuOut.writeString(this.cellValues[itemIdx][idx]);
            }
        }
        stateOut.close();
        menuOut.close();
    }

    /**
     * Drops every loaded value. It assumes loadData has run, since it dereferences cellValues and
     * columnNames without null checks. altLabels is touched only when useLabelOnly is false, the
     * only case in which it was allocated.
     */
    protected final void clearState() {
        for (int itemIdx = 0; itemIdx < LinkListModule.itemCount; itemIdx++) {
            for (int idx = 0; idx < LinkListModule.columnCount; idx++) {
                this.cellValues[itemIdx][idx] = null;
            }
            this.cellValues[itemIdx] = null;
            this.itemIcons[itemIdx] = null;
            this.itemLabels[itemIdx] = null;
            if (!this.useLabelOnly) {
                this.altLabels[itemIdx] = null;
            }
        }
        // visibleCellValues and itemCommands are assigned only once an item has been opened, so
        // they may still be null here.
        if (this.visibleCellValues != null) {
            for (int idx = 0; idx < this.visibleCellValues.length; idx++) {
                this.visibleCellValues[idx] = null;
            }
        }
        for (int idx = 0; idx < LinkListModule.columnCount; idx++) {
            this.columnNames[idx] = null;
        }
        if (this.itemCommands != null) {
            for (int idx = 0; idx < this.itemCommands.length; idx++) {
                this.itemCommands[idx] = null;
            }
        }
        this.cellValues = null;
        this.itemIcons = null;
        this.itemLabels = null;
        this.visibleCellValues = null;
        this.columnNames = null;
        this.columnTypes = null;
        this.activeColumnTypes = null;
        this.itemCommands = null;
        if (!this.useLabelOnly) {
            this.altLabels = null;
        }
    }

    /**
     * Shows the item menu in skin slot 0 with the remembered selection and enters phase 2. Exit
     * commands are offered when the module has no owner, back commands otherwise.
     */
    protected final void advance() {
        Command[] menu;
        if (this.owner == null) {
            menu = Main.languageExitCommands;
        } else {
            menu = Main.languageBackCommands;
        }
        Main.showMenuScreen(this, this.subtitle, this.itemLabels, null, null, null,
            this.selectedItem, this.slotIds[0], this.slotCaches[0], this.slotArrays[0], menu);
        this.phase = 2;
    }

    /**
     * When NestedListModule.saveData stores this module, it writes this value as the first int, and
     * it is passed back to BaseModule.create on load. Changing it changes the stored format.
     */
    public final int getStateType() {
        return 8;
    }
}
