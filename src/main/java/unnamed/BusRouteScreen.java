/*
 * Browses bus timetables stored as resource files through five drill-down screens: an alphabetical
 * stop-range menu, the stops in the chosen range, the weekdays served at the chosen stop, the
 * lines running that day, and one line's departure table for one direction. Each show method reads
 * its data, fills static selection fields, displays a screen and sets phase to a value from 2 to
 * 6. commandAction reads the phase to decide which show method a select or back command leads to.
 * It passes the stored index back so a previous list reopens on the same item. Stop lists,
 * per-stop day records and timetables each come from their own file, named from the previous
 * step's selection.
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
 * Every selection and loaded-data field is static, so all instances share them; the constructor
 * resets the first three selections.
 */
public final class BusRouteScreen extends BaseModule {
    /**
     * Language tables here hold French, Spanish and Basque in that order, indexed by
     * ModuleManager.getCurrentLanguageId().
     */
    private static final String[] stopTitles = new String[]{"Arr\u00eats", "Paradas", "Geltokiak"};
    /**
     * Labels for the stop-range menu. The selected index also names the stop file
     * paradas<index>.bxm and becomes the stops screen title, so this order must match those files.
     */
    private static final String[] stopRanges = new String[]{"0-Ar", "Au-Ba", "Be-Bz", "Ca-Ce", "Ch-Cl", "Co-Cz", "D-E", "F", "G", "H", "I-J-K", "L-La", "La-Le", "Le-Lz", "Ma-Me", "Mi-Mz", "N-O", "Pa-Pi", "Pl-Pz", "Q-R-Sa", "Se-Sz", "T-U-V"};
    private static final String[] dayTitles = new String[]{"Jour", "D\u00eda", "Eguna"};
    private static final String[][] days = new String[][]{{"Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"}, {"Lunes", "Martes", "Mi\u00e9rcoles", "Jueves", "Viernes", "S\u00e1bado", "Domingo"}, {"Astelehena", "Asteartea", "Asteazkena", "Osteguna", "Ostirala", "Larunbata", "Igandea"}};
    private static final String[] lineTitles = new String[]{"Ligne", "L\u00ednea", "Linea"};
    /**
     * Palette for peculiarity notes: the n-th distinct note to appear in a table gets colors[n],
     * and showTimetable sizes usedNotes to this array's length.
     */
    private static final int[] colors = new int[]{6409458, 13098794, 14751838, 16377938, 11614858, 14755878, 6389648, 8685707};
    private static final String[] peculiarityTitles = new String[]{"Particularit\u00e9s:", "Peculiaridades:", "Berezitasunak:"};
    private static final String[] directionLabels = new String[]{"Direction", "Sentido", "Norantza"};
    /**
     * Codes matched against a line's name to find its row in lineDestinations; the two arrays are
     * index-aligned, with 18 entries each.
     */
    private static final String[] lineCodes = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "14", "A", "B", "C", "D", "E"};
    /**
     * For each line code, the destination shown for direction 0 and for direction 1; filled by the
     * static initializer.
     */
    private static final String[][] lineDestinations;
    /**
     * Peculiarity texts in the language loaded last, indexed by the note number stored with each
     * timetable row.
     */
    private static String[] peculiarities;
    /**
     * Index into stopRanges of the chosen group.
     */
    private static int stopGroup;
    /**
     * Id of the first stop in the current group file; adding a stop's list index gives the number
     * of its day file.
     */
    private static int firstStopId;
    private static int selectedStop;
    /**
     * Index into the compacted day list built by showDays, not a weekday number.
     */
    private static int selectedDay;
    /**
     * Per listed day, the names of its lines. For each line, timetableIds holds the timetable file
     * ids for directions 0 and 1 (empty when that direction has none), and skippedRows holds the
     * row indices to leave out of each.
     */
    private static String[][] lines;
    private static String[][][] timetableIds;
    private static int[][][][] skippedRows;
    private static int selectedLine;
    /**
     * Direction actually shown after showTimetable's fallback; commandAction toggles it.
     */
    private static int direction;
    private static Command directionCommand;
    /**
     * Offered on the timetable only when both directions exist; otherwise Main.backCommands is
     * used.
     */
    private static Command[] timetableCommands;

    /**
     * Resets the shared selections whenever a screen is built. It creates the direction command
     * with the label for the current language, so a later language change does not relabel it.
     */
    public BusRouteScreen(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
        stopGroup = 0;
        selectedStop = 0;
        selectedDay = 0;
        directionCommand = new Command(directionLabels[ModuleManager.getCurrentLanguageId()], Command.SCREEN, 0);
        timetableCommands = new Command[]{Main.backCommand, directionCommand};
    }

    /**
     * In each phase, languageCommand or a list selection stores the chosen index and opens the
     * next level at its first item. backCommand reopens the previous level with the stored
     * selection highlighted. Anything not handled here, including back on phase 2, goes to
     * BaseModule.
     */
    public final void commandAction(Command command, Displayable displayable) {
        boolean handled = false;

        switch(super.phase) {
            case 2:
                if (command == Main.languageCommand || command == List.SELECT_COMMAND) {
                    stopGroup = Main.getSelectedIndex();
                    this.showStops(0);
                    handled = true;
                }
                break;
            case 3:
                if (command == Main.languageCommand || command == List.SELECT_COMMAND) {
                    selectedStop = Main.getSelectedIndex();
                    this.showDays(0);
                    handled = true;
                } else if (command == Main.backCommand) {
                    this.showMainMenu(stopGroup);
                    handled = true;
                }
                break;
            case 4:
                if (command == Main.languageCommand || command == List.SELECT_COMMAND) {
                    selectedDay = Main.getSelectedIndex();
                    this.showLines(0);
                    handled = true;
                } else if (command == Main.backCommand) {
                    this.showStops(selectedStop);
                    handled = true;
                }
                break;
            case 5:
                if (command == Main.languageCommand || command == List.SELECT_COMMAND) {
                    selectedLine = Main.getSelectedIndex();
                    this.showTimetable(0);
                    handled = true;
                } else if (command == Main.backCommand) {
                    this.showDays(selectedDay);
                    handled = true;
                }
                break;
            case 6:
                // Selecting a row in the timetable also toggles the direction.
                if (command == directionCommand || command == List.SELECT_COMMAND) {
                    // switch direction only when both directions have a timetable
                    if(timetableIds[selectedDay][selectedLine][0].length() > 0 && timetableIds[selectedDay][selectedLine][1].length() > 0) {
                        this.showTimetable(direction == 0 ? 1 : 0);
                        handled = true;
                    }
                } else if (command == Main.backCommand) {
                    this.showLines(selectedLine);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if(!handled) {
            super.commandAction(command, displayable);
        }

    }

    /**
     * Reads the title, menu items and state from the data and text records, then loads the
     * peculiarity texts from a separate resource. That file holds an int count and then, for each
     * note, three strings in the language order of the tables above. Every string is read so the
     * stream stays aligned, and only the one for language is kept.
     */
    protected final void loadData(int storeType, int language) {
        ResourceStore dataStore = super.dataRecord.load(storeType, -1, null);
        ResourceStore textStore = super.textRecord.load(storeType, language, null);
        super.title = textStore.readString();
        super.readMenuItems(dataStore, textStore);
        super.readState(dataStore);
        dataStore.close();
        textStore.close();
        // Must equal the number of texts per note in the file; a language outside 0..2 leaves
        // every entry null.
        int languageCount = 3;
        ResourceStore peculiarityStore = new JarStore(0, "/xml/smtc/peculiaridades.bxm");
        peculiarityStore.open(0);
        int count = peculiarityStore.readInt();
        peculiarities = new String[count];

        // each entry holds one text per language; keep only the current one
        for(int note = 0; note < count; ++note) {
            for(int lang = 0; lang < languageCount; ++lang) {
                if(lang == language) {
                    peculiarities[note] = peculiarityStore.readString();
                } else {
                    peculiarityStore.readString();
                }
            }
        }

        peculiarityStore.close();

    }

    public final void saveData() {}

    protected final void clearState() {}

    /**
     * Entry point of the screen: opens the stop-range menu with its first item selected.
     */
    protected final void advance() {
        this.showMainMenu(0);
    }

    private void showMainMenu(int selected) {
        Main.initScreen();

        // Slot index 0 belongs to this menu; slots 1 to 4 serve the stops, days, lines and
        // timetable screens in that order.
        Main.showMenuScreen(this, stopTitles[ModuleManager.getCurrentLanguageId()], stopRanges, null, null, null, selected, super.slotIds[0], super.slotCaches[0], super.slotArrays[0], Main.languageBackCommands);
        super.phase = 2;
    }

    /**
     * The group file starts with the stop count and the id of the first stop, followed by a name
     * string and a kind string for each stop.
     */
    private void showStops(int selected) {
        Main.initScreen();

        try {
            ResourceStore stopStore = new JarStore(0, "/xml/smtc/paradas/paradas" + stopGroup + ".bxm");
            stopStore.open(0);
            int count = stopStore.readInt();
            firstStopId = stopStore.readInt();
            String[] names = new String[count];
            boolean[] flags = new boolean[count];
            Image[] icons = new Image[count];
            String[] iconPaths = new String[]{"mobilite", "mobilite", "mobilite"};
            // The icon is loaded once and shared by every row that shows it.
            Image icon = new ImageResource(iconPaths, 0, null).loadScaledImage(0, ModuleManager.getCurrentLanguageId(), null);

            for(int stop = 0; stop < count; ++stop) {
                names[stop] = stopStore.readString();
                String kind = stopStore.readString();
                // Kind "1" sets only the flag, "2" only the icon, "3" both; any other value sets
                // neither.
                flags[stop] = "1".equals(kind) || "3".equals(kind);
                icons[stop] = !"2".equals(kind) && !"3".equals(kind) ? null : icon;
            }

            stopStore.close();
            Main.showTextScreen(this, stopRanges[stopGroup], names, icons, flags, selected, super.slotCaches[1], super.slotArrays[1], Main.languageBackCommands);
            super.phase = 3;
        } catch (IOException e) {
            Debug.logException(1, e);
        }

    }

    /**
     * Reads the day file of the selected stop. For each of the seven weekdays it holds a line
     * count, then five strings per line: name, direction 0 timetable id, its skipped-row list,
     * direction 1 timetable id and its skipped-row list.
     */
    private void showDays(int selected) {
        Main.initScreen();

        try {
            ResourceStore dayStore = new JarStore(0, "/xml/smtc/horarios_parada/" + (firstStopId + selectedStop) + ".bxm");
            dayStore.open(0);
            lines = new String[7][];
            timetableIds = new String[7][][];
            skippedRows = new int[7][][][];
            String[] dayNames = new String[7];
            int dayCount = 0;

            // only days that have at least one line are listed
            for(int day = 0; day < 7; ++day) {
                int lineCount = dayStore.readInt();
                if(lineCount > 0) {
                    // Arrays are filled at dayCount, not day, so menu position and array index
                    // agree. For example, if only Monday and Sunday run, Sunday is lines[1], and
                    // choosing the second item sets selectedDay to 1.
                    lines[dayCount] = new String[lineCount];
                    timetableIds[dayCount] = new String[lineCount][2];
                    skippedRows[dayCount] = new int[lineCount][2][];

                    for(int line = 0; line < lineCount; ++line) {
                        lines[dayCount][line] = dayStore.readString();
                        timetableIds[dayCount][line][0] = dayStore.readString();
                        skippedRows[dayCount][line][0] = ModuleManager.parseIntList(dayStore.readString());
                        timetableIds[dayCount][line][1] = dayStore.readString();
                        skippedRows[dayCount][line][1] = ModuleManager.parseIntList(dayStore.readString());
                    }

                    dayNames[dayCount] = days[ModuleManager.getCurrentLanguageId()][day];
                    ++dayCount;
                }
            }

            dayStore.close();
            String[] availableDays = new String[dayCount];
            // Trims the seven-slot name array to the days actually found.
            System.arraycopy(dayNames, 0, availableDays, 0, dayCount);
            Main.showMenuScreen(this, dayTitles[ModuleManager.getCurrentLanguageId()], availableDays, null, null, null, selected, super.slotIds[2], super.slotCaches[2], super.slotArrays[2], Main.languageBackCommands);
            super.phase = 4;
        } catch (Exception e) {
            Debug.logException(1, e);
        }

    }

    /**
     * Depends on showDays having filled lines for the current stop.
     */
    private void showLines(int selected) {
        Main.initScreen();
        Main.showMenuScreen(this, lineTitles[ModuleManager.getCurrentLanguageId()], lines[selectedDay], null, null, null, selected, super.slotIds[3], super.slotCaches[3], super.slotArrays[3], Main.languageBackCommands);
        super.phase = 5;
    }

    /**
     * Loads one direction of the selected line and turns it into an hour-by-minute table with note
     * colors and a legend. The timetable file holds a row count, then for each row an
     * "hour:minute" string and a note string that is empty or a note number.
     */
    private void showTimetable(int requested) {
        Main.initScreen();
        // fall back to the other direction when the requested one has no timetable
        if(timetableIds[selectedDay][selectedLine][requested].length() <= 0) {
            // For example, a request for direction 1 on a line whose direction 1 id is empty shows
            // direction 0 and sets direction to 0.
            direction = requested == 0 ? 1 : 0;
        } else {
            direction = requested;
        }

        try {
            ResourceStore timetableStore = new JarStore(0, "/xml/smtc/horarios/" + timetableIds[selectedDay][selectedLine][direction] + ".bxm");
            timetableStore.open(0);
            // Skipped indices must be ascending: only the next unconsumed one is compared, and
            // each match advances skipIndex by one.
            int[] skipped = skippedRows[selectedDay][selectedLine][direction];
            int skipCount = skipped == null ? 0 : skipped.length;
            int total = timetableStore.readInt();
            int rowCount = total - skipCount;
            String[] rows = new String[rowCount];
            int[] rowNotes = new int[rowCount];
            int rowIndex = 0;
            int skipIndex = 0;
            int noteCount = peculiarities.length;
            int[] noteSlots = new int[noteCount];
            boolean[] noteUsed = new boolean[noteCount];
            int usedCount = 0;
            int[] usedNotes = new int[colors.length];

            for(int row = 0; row < total; ++row) {
                // Both strings of a skipped row are still read so the stream stays aligned.
                if(skipIndex < skipCount && row == skipped[skipIndex]) {
                    ++skipIndex;
                    timetableStore.readString();
                    timetableStore.readString();
                } else {
                    rows[rowIndex] = timetableStore.readString();
                    String noteText = timetableStore.readString();
                    int note = noteText.length() > 0 ? Integer.parseInt(noteText) : -1;
                    rowNotes[rowIndex++] = note;
                    // A note's first appearance gives it the next free slot, so colors follow
                    // first-appearance order; notes 5, 2, 5 give note 5 slot 0 and note 2 slot 1.
                    if(note != -1 && !noteUsed[note]) {
                        noteSlots[note] = usedCount;
                        usedNotes[usedCount++] = note;
                        noteUsed[note] = true;
                    }
                }
            }

            timetableStore.close();

            // rows are "hour:minute"; group the minutes by hour
            String[] hours = new String[rowCount];
            String[] minutes = null;
            String[][] minutesByHour = new String[rowCount][];
            String lastHour = null;
            int hourCount = 0;
            int minuteCount = 0;

            for(int row = 0; row < rowCount; ++row) {
                String hour = rows[row].substring(0, rows[row].indexOf(':'));
                // A change of hour closes the previous group by copying its minutes into an
                // exact-size array. Groups rely on equal hours being adjacent: rows 07:15, 07:45,
                // 08:10 give hours 07 and 08 with minutes {15, 45} and {10}.
                if(!hour.equals(lastHour)) {
                    if(hourCount > 0) {
                        minutesByHour[hourCount - 1] = new String[minuteCount];
                        System.arraycopy(minutes, 0, minutesByHour[hourCount - 1], 0, minuteCount);
                    }

                    hours[hourCount] = hour;
                    // Sized for all remaining rows, the most this hour could hold.
                    minutes = new String[rowCount - row];
                    lastHour = hour;
                    minuteCount = 0;
                    ++hourCount;
                }

                minutes[minuteCount++] = rows[row].substring(rows[row].indexOf(':') + 1);
            }

            // The last group has no later hour change to close it, so it is copied here.
            minutesByHour[hourCount - 1] = new String[minuteCount];
            System.arraycopy(minutes, 0, minutesByHour[hourCount - 1], 0, minuteCount);
            String[][] minuteTable = new String[hourCount][];
            System.arraycopy(minutesByHour, 0, minuteTable, 0, hourCount);
            String[] hourLabels = new String[hourCount];
            System.arraycopy(hours, 0, hourLabels, 0, hourCount);
            // cell walks rowNotes in step with the nested loops because grouping keeps the row
            // order.
            int cell = 0;
            int[][] cellColors = new int[minuteTable.length][];

            for(int hourIndex = 0; hourIndex < minuteTable.length; ++hourIndex) {
                cellColors[hourIndex] = new int[minuteTable[hourIndex].length];

                for(int minuteIndex = 0; minuteIndex < minuteTable[hourIndex].length; ++minuteIndex) {
                    if(rowNotes[cell] == -1) {
                        // Rows without a note get one fixed color.
                        cellColors[hourIndex][minuteIndex] = 6710118;
                    } else {
                        // noteSlots turns the note number into its first-appearance slot, so the
                        // cell gets the same color as its legend entry.
                        cellColors[hourIndex][minuteIndex] = colors[noteSlots[rowNotes[cell]]];
                    }

                    ++cell;
                }
            }

            int[] legendColors = null;
            String[] legend;
            // Legend entry 0 is the localized heading with its own color; the following entries
            // list the used notes in slot order with the colors of their cells.
            if(usedCount > 0) {
                legend = new String[usedCount + 1];
                legendColors = new int[usedCount + 1];
                legend[0] = peculiarityTitles[ModuleManager.getCurrentLanguageId()];
                legendColors[0] = 16777215;

                for(int used = 0; used < usedCount; ++used) {
                    legend[used + 1] = peculiarities[usedNotes[used]];
                    legendColors[used + 1] = colors[used];
                }
            } else {
                legend = null;
            }

            Command[] commands;
            // Same test as in commandAction, so the direction command is shown only when it can
            // act.
            if(timetableIds[selectedDay][selectedLine][0].length() > 0 && timetableIds[selectedDay][selectedLine][1].length() > 0) {
                commands = timetableCommands;
            } else {
                commands = Main.backCommands;
            }

            int line;
            // Stops at the matching code or at the last index. The equality test below decides
            // whether a destination is shown, so an unmatched line gets an empty destination.
            for(line = 0; line < lineCodes.length - 1; ++line) {
                if(lines[selectedDay][selectedLine].equals(lineCodes[line])) {
                    break;
                }
            }

            String lineName = lines[selectedDay][selectedLine];
            String destination = lines[selectedDay][selectedLine].equals(lineCodes[line]) ? "-> " + lineDestinations[line][direction] : "";
            // Each image uses the same name for all three languages.
            String[] pagePaths = new String[]{"orria", "orria", "orria"};
            String[] leftArrowPaths = new String[]{"gezia_ezk", "gezia_ezk", "gezia_ezk"};
            String[] rightArrowPaths = new String[]{"gezia_esk", "gezia_esk", "gezia_esk"};
            Image page = new ImageResource(pagePaths, 0, null).loadScaledImage(0, ModuleManager.getCurrentLanguageId(), null);
            Image leftArrow = new ImageResource(leftArrowPaths, 0, null).loadScaledImage(0, ModuleManager.getCurrentLanguageId(), null);
            Image rightArrow = new ImageResource(rightArrowPaths, 0, null).loadScaledImage(0, ModuleManager.getCurrentLanguageId(), null);
            Main.showTableView(this, lineName, destination, hourLabels, minuteTable, legend, page, leftArrow, rightArrow, super.slotCaches[4], super.slotArrays[4], cellColors, legendColors, commands);
            super.phase = 6;
        } catch (IOException e) {
            Debug.logException(1, e);
        }

    }

    public final int getStateType() {
        return 15;
    }

    static {
        // Row i gives the destinations of lineCodes[i]: column 0 for direction 0 and column 1 for
        // direction 1.
        String[][] destinations = new String[18][2];
        destinations[0] = new String[]{"Biarritz mairie (ja)", "Navarre"};
        destinations[1] = new String[]{"Gare biarritz", "Sainsontan"};
        destinations[2] = new String[]{"Femmes d'1 siecle", "Edf"};
        destinations[3] = new String[]{"La barre", "Mur a gauche"};
        destinations[4] = new String[]{"Conseill\u00e9", "Conseill\u00e9"};
        destinations[5] = new String[]{"Quartier du gaz", "Gare bayonne"};
        destinations[6] = new String[]{"Plage", "Plages"};
        destinations[7] = new String[]{"Bayonne mairie", "Cite des forges"};
        destinations[8] = new String[]{"Ste madeleine", "Aeroport"};
        destinations[9] = new String[]{"La plaine", "De gaulle"};
        destinations[10] = new String[]{"Halles", "Arcadie"};
        destinations[11] = new String[]{"Navarre", "Navarre"};
        destinations[12] = new String[]{"Plage", "Redon"};
        destinations[13] = new String[]{"Biarritz mairie (ja)", "Navarre"};
        destinations[14] = new String[]{"Gare biarritz", "Sainsontan"};
        destinations[15] = new String[]{"Aeroport", "Mur a gauche"};
        destinations[16] = new String[]{"Metro-plage", "Castillon-barbier"};
        destinations[17] = new String[]{"Panorama", "Gare bayonne"};
        lineDestinations = destinations;
    }
}
