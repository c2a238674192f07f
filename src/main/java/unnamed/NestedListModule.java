/*
 * Presents three levels of navigation: a category list (phase 2), the entries of the chosen
 * category (phase 3), and a calendar for the chosen entry (phase 4) from which a submodule is
 * opened. A level with only one element is skipped, so a single category goes straight to its
 * entry list and a single entry straight to the calendar. loadData builds the category, entry and
 * per-entry submodule tables from the state stream and registers each submodule with
 * ModuleManager, and saveData writes them back in the same order. advance picks the first screen
 * to show, or returns to the calendar once a submodule has been opened.
 */
package unnamed;

import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class NestedListModule extends CompositeModule {
    /**
     * Read in loadData and only passed through to showCalendar.
     */
    private boolean allowSearch;
    private boolean allowRepeat;
    /**
     * selectedIndex, selectedSubIndex and selectedItem are the positions in the category list, the
     * entry list and the calendar. They index the first, second and third levels of the item
     * tables.
     */
    private int selectedIndex;
    private int selectedSubIndex;
    private int selectedItem;
    /**
     * Parsed with Integer.parseInt before being passed to showCalendar, so any category name that
     * reaches the calendar must be a decimal integer.
     */
    private String[] categoryNames;
    /**
     * Entry names are not stored; loadData takes each one from system text 25 plus the entry's
     * type.
     */
    private String[][] itemNames;
    private int[][] itemTypes;
    /**
     * itemParams[c][e] holds one int per submodule in itemModules[c][e], and both are sized by the
     * same stored count.
     */
    private int[][][] itemParams;
    private BaseModule[][][] itemModules;
    private int[] subCounts;
    private int categoryCount;
    /**
     * Set when a submodule is opened from the calendar and cleared only by clear. While it is set,
     * advance goes straight back to the calendar.
     */
    private boolean pendingSelect;

    public NestedListModule(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
        long ms = System.currentTimeMillis();
        Date currDate = new Date(ms);
        Calendar cal = Calendar.getInstance();
        cal.setTime(currDate);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
    }
    
    /**
     * Each phase moves one level down on select and one level up on back. Any command left
     * unhandled goes to the base commandAction, which is how back leaves the module from its top
     * screen.
     */
    public final void commandAction(Command command, Displayable d) {
        boolean handled = false;
        switch(this.phase) {
            case 2:
                // Back from the category list is left unhandled, so the base class processes it.
                if (command == Main.backCommand) {
                    
                } else if (command == Main.languageCommand || command == List.SELECT_COMMAND) {
                    this.selectedIndex = Main.getSelectedIndex();
                    Main.initScreen();
                    // A category with a single entry skips the entry list and opens the calendar
                    // for the entry at selectedSubIndex.
                    if (this.subCounts[this.selectedIndex] > 1) {
                        Main.showMenuScreen(this, this.categoryNames[this.selectedIndex], this.itemNames[this.selectedIndex], null, null, null, this.selectedSubIndex, this.slotIds[1], this.slotCaches[1], this.slotArrays[1], Main.languageBackCommands);
                        this.phase = 3;
                    } else {
                        Main.showCalendar(this, Integer.parseInt(this.categoryNames[this.selectedIndex]), this.itemTypes[this.selectedIndex][this.selectedSubIndex], this.itemParams[this.selectedIndex][this.selectedSubIndex], this.allowSearch, this.allowRepeat, this.selectedItem, this.slotIds[2], this.slotCaches[2], this.slotArrays[2], Main.languageBackCommands);
                        this.phase = 4;
                    }
                
                    handled = true;
                }
                break;
            case 3:
                if (command == Main.backCommand) {
                    // With one category there is no list to return to, so back is unhandled and
                    // goes to the base class.
                    if (this.categoryCount > 1) {
                        this.selectedSubIndex = 0;
                        Main.showMenuScreen(this, this.subtitle, this.categoryNames, null, null, null, this.selectedIndex, this.slotIds[0], this.slotCaches[0], this.slotArrays[0], this.owner == null ? Main.languageExitCommands : Main.languageBackCommands);
                        this.phase = 2;
                        
                        handled = true;
                    }
                } else if (command == Main.languageCommand || command == List.SELECT_COMMAND) {
                    this.selectedSubIndex = Main.getSelectedIndex();
                    Main.initScreen();
                    Main.showCalendar(this, Integer.parseInt(this.categoryNames[this.selectedIndex]), this.itemTypes[this.selectedIndex][this.selectedSubIndex], this.itemParams[this.selectedIndex][this.selectedSubIndex], this.allowSearch, this.allowRepeat, this.selectedItem, this.slotIds[2], this.slotCaches[2], this.slotArrays[2], Main.languageBackCommands);
                    this.phase = 4;
                
                    handled = true;
                }
                break;
            case 4:
                if (command == Main.backCommand) {
                    this.selectedItem = 0;
                    if (this.subCounts[this.selectedIndex] > 1) {
                        // From the calendar, back returns to the entry list if there are several
                        // entries, else to the category list if there are several categories, else
                        // it is unhandled. The entry list gets exit commands only when it is the
                        // top screen of a module without owner.
                        Main.showMenuScreen(this, this.categoryNames[this.selectedIndex], this.itemNames[this.selectedIndex], null, null, null, this.selectedSubIndex, this.slotIds[1], this.slotCaches[1], this.slotArrays[1], this.owner == null && this.categoryCount <= 1 ? Main.languageExitCommands : Main.languageBackCommands);
                        this.phase = 3;
                        
                        handled = true;
                    } else if (this.categoryCount > 1) {
                        Main.showMenuScreen(this, this.subtitle, this.categoryNames, null, null, null, this.selectedIndex, this.slotIds[0], this.slotCaches[0], this.slotArrays[0], this.owner == null ? Main.languageExitCommands : Main.languageBackCommands);
                        this.phase = 2;
                        
                        handled = true;
                    }
                } else if (command == Main.languageCommand || command == List.SELECT_COMMAND) {
                    // The result of countEnabledBefore indexes this entry's submodules. -1 opens
                    // nothing, but the command still counts as handled.
                    this.selectedItem = CalendarView.countEnabledBefore();
                    if (this.selectedItem != -1) {
                        Main.initScreen();
                        Main.showModule(this.itemModules[this.selectedIndex][this.selectedSubIndex][this.selectedItem], true);
                        // The flag makes a later advance reopen this calendar instead of the first
                        // screen.
                        this.pendingSelect = true;
                    }
                    
                    handled = true;
                }
                break;
        }
        
        if (!handled) {
            super.commandAction(command, d);
        }
    }

    protected final void loadData(int storeType, int language) {
        // The read order must mirror saveData exactly: title and subtitle come from dataIn,
        // everything else from stateIn.
        ResourceStore stateIn = this.dataRecord.load(storeType, -1, null);
        ResourceStore dataIn = this.textRecord.load(storeType, language, null);
        this.title = dataIn.readString();
        this.subtitle = dataIn.readString();
        this.readMenuItems(stateIn, dataIn);
        this.readState(stateIn);
        // Each category stores its name and entry count. Each entry then stores its type and
        // submodule count, and each submodule the four fields read below.
        this.categoryCount = stateIn.readInt();
        this.allowSearch = stateIn.readBoolean();
        this.allowRepeat = stateIn.readBoolean();
        this.subCounts = new int[this.categoryCount];
        this.categoryNames = new String[this.categoryCount];
        this.itemTypes = new int[this.categoryCount][];
        this.itemNames = new String[this.categoryCount][];
        this.itemParams = new int[this.categoryCount][][];
        this.itemModules = new BaseModule[this.categoryCount][][];
        for (int categoryIdx = 0; categoryIdx < this.categoryCount; categoryIdx++) {
            this.categoryNames[categoryIdx] = stateIn.readString();
            this.subCounts[categoryIdx] = stateIn.readInt();
            this.itemTypes[categoryIdx] = new int[this.subCounts[categoryIdx]];
            this.itemNames[categoryIdx] = new String[this.subCounts[categoryIdx]];
            this.itemParams[categoryIdx] = new int[this.subCounts[categoryIdx]][];
            this.itemModules[categoryIdx] = new BaseModule[this.subCounts[categoryIdx]][];
            for (int param_index = 0; param_index < this.subCounts[categoryIdx]; param_index++) {
                this.itemTypes[categoryIdx][param_index] = stateIn.readInt();
                // For example, an entry of type 3 is named by system text 28.
                this.itemNames[categoryIdx][param_index] = ModuleManager.getSystemText(25 + this.itemTypes[categoryIdx][param_index]);
                this.itemParams[categoryIdx][param_index] = new int[stateIn.readInt()];
                this.itemModules[categoryIdx][param_index] = new BaseModule[this.itemParams[categoryIdx][param_index].length];
                for (int item_index = 0; item_index < this.itemParams[categoryIdx][param_index].length; item_index++) {
                    // saveData writes these two ints as getStateType then getId, and they reach
                    // BaseModule.create in that order.
                    int stateType = stateIn.readInt();
                    int id = stateIn.readInt();
                    this.itemParams[categoryIdx][param_index][item_index] = stateIn.readInt();
                    // parseIntList splits the args string that saveData wrote with writeIntArray.
                    // Each submodule gets this module as owner and is registered through
                    // ModuleManager.addModule.
                    BaseModule submodule = BaseModule.create(this, stateType, id, ModuleManager.parseIntList(stateIn.readString()));
                    this.itemModules[categoryIdx][param_index][item_index] = submodule;
                    ModuleManager.addModule(submodule);
                }
            }
        }
        stateIn.close();
        dataIn.close();
    }

    public final void saveData() {
        // Any change to the field order here must be repeated in loadData.
        DataWriter stateOut = (DataWriter)this.dataRecord.load(1, -1, null);
        DataWriter dataOut = (DataWriter)this.textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
        dataOut.writeString(this.title);
        dataOut.writeString(this.subtitle);
        this.writeMenuItems(stateOut, dataOut);
        this.writeState(stateOut);
        stateOut.writeInt(this.categoryCount);
        stateOut.writeBoolean(this.allowSearch);
        stateOut.writeBoolean(this.allowRepeat);
        for (int categoryIdx = 0; categoryIdx < this.categoryCount; categoryIdx++) {
            stateOut.writeString(this.categoryNames[categoryIdx]);
            stateOut.writeInt(this.subCounts[categoryIdx]);
            for (int param_index = 0; param_index < this.subCounts[categoryIdx]; param_index++) {
                stateOut.writeInt(this.itemTypes[categoryIdx][param_index]);
                stateOut.writeInt(this.itemParams[categoryIdx][param_index].length);
                for (int item_index = 0; item_index < this.itemParams[categoryIdx][param_index].length; item_index++) {
                    // Every submodule slot must be non-null here; loadData fills each one.
                    stateOut.writeInt(this.itemModules[categoryIdx][param_index][item_index].getStateType());
                    stateOut.writeInt(this.itemModules[categoryIdx][param_index][item_index].getId());
                    stateOut.writeInt(this.itemParams[categoryIdx][param_index][item_index]);
                    stateOut.writeIntArray(this.itemModules[categoryIdx][param_index][item_index].getArgs());
                }
            }
        }
        stateOut.close();
        dataOut.close();
    }

    /**
     * Called by CompositeModule.clearState after the subModules array is dropped. It resets the
     * selections and pendingSelect, so the next advance starts from the first screen, and nulls
     * the tables. subCounts, allowSearch and allowRepeat keep their values.
     */
    protected final void clear() {
        this.pendingSelect = false;
        this.selectedIndex = 0;
        this.selectedSubIndex = 0;
        this.selectedItem = 0;
        for (int categoryIdx = 0; categoryIdx < this.categoryCount; categoryIdx++) {
            // The entry loops use itemNames[c].length, which loadData sets equal to subCounts[c].
            for (int param_index = 0; param_index < this.itemNames[categoryIdx].length; param_index++) {
                this.itemNames[categoryIdx][param_index] = null;
                this.itemTypes[categoryIdx][param_index] = 0;
                for (int item_index = 0; item_index < this.itemParams[categoryIdx][param_index].length; item_index++) {
                    this.itemParams[categoryIdx][param_index][item_index] = 0;
                    this.itemModules[categoryIdx][param_index][item_index] = null;
                }
                this.itemParams[categoryIdx][param_index] = null;
                this.itemModules[categoryIdx][param_index] = null;
            }
            this.categoryNames[categoryIdx] = null;
            this.itemNames[categoryIdx] = null;
            this.itemTypes[categoryIdx] = null;
            this.itemParams[categoryIdx] = null;
            this.itemModules[categoryIdx] = null;
        }
        this.categoryNames = null;
        this.itemNames = null;
        this.itemTypes = null;
        this.itemParams = null;
        this.itemModules = null;
        this.categoryCount = 0;
    }

    protected final void advance() {
        // Month names come from system texts 25 to 36 and are set on CalendarView before advance
        // shows any calendar.
        String[] monthNames = new String[12];
        for (int monthIdx = 0; monthIdx < monthNames.length; monthIdx++) {
            monthNames[monthIdx] = ModuleManager.getSystemText(monthIdx + 25);
        }
        CalendarView.setMonthNames(monthNames);
        Command[] commands;
        // Top-level modules get languageExitCommands and nested ones get languageBackCommands.
        if (this.owner == null) {
            commands = Main.languageExitCommands;
        } else {
            commands = Main.languageBackCommands;
        }
        // Without a pending submodule, the first screen is the category list if there are several
        // categories, else the entry list if the current category has several entries, else the
        // calendar. The phase is set to match the screen shown.
        if (!this.pendingSelect) {
            if (this.categoryCount > 1) {
                Main.showMenuScreen(this, this.subtitle, this.categoryNames, null, null, null, this.selectedIndex, this.slotIds[0], this.slotCaches[0], this.slotArrays[0], commands);
                this.phase = 2;
            } else if (this.subCounts[this.selectedIndex] > 1) {
                Main.showMenuScreen(this, this.categoryNames[this.selectedIndex], this.itemNames[this.selectedIndex], null, null, null, this.selectedSubIndex, this.slotIds[1], this.slotCaches[1], this.slotArrays[1], commands);
                this.phase = 3;
            } else {
                Main.showCalendar(this, Integer.parseInt(this.categoryNames[this.selectedIndex]), this.itemTypes[this.selectedIndex][this.selectedSubIndex], this.itemParams[this.selectedIndex][this.selectedSubIndex], this.allowSearch, this.allowRepeat, this.selectedItem, this.slotIds[2], this.slotCaches[2], this.slotArrays[2], commands);
                this.phase = 4;
            }
        } else {
            // After a submodule has been opened, the calendar for the same entry is shown again
            // with selectedItem kept.
            Main.showCalendar(this, Integer.parseInt(this.categoryNames[this.selectedIndex]), this.itemTypes[this.selectedIndex][this.selectedSubIndex], this.itemParams[this.selectedIndex][this.selectedSubIndex], this.allowSearch, this.allowRepeat, this.selectedItem, this.slotIds[2], this.slotCaches[2], this.slotArrays[2], commands);
            this.phase = 4;
        }
    }

    /**
     * NestedListModule.saveData writes this as the first int for each submodule, and it is passed
     * back to BaseModule.create on load. Changing it changes the stored format.
     */
    public final int getStateType() {
        return 11;
    }
}
