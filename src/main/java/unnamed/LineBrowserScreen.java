/*
 * Runs a menu-driven browser for bus lines. It goes from line groups, through pages of 20, to a
 * line's detail and its two directions, then the stops in one direction, a stop's detail, the
 * lines at that stop and the stop's arrival times. Each show method draws a screen and sets the
 * phase field, and commandAction switches on that phase to decide what a command means there; any
 * command a phase does not handle goes to the base class. Each network step shows a progress
 * dialog with cancel and passes this object as the callback. The matching on...Loaded method then
 * either stores the result and shows the next screen, or shows an error box and moves to a phase
 * whose OK returns to the screen before. loadData must run before any screen, because it fills the
 * static labels and builds every command the phases compare against.
 */
package unnamed;

import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Implements ServiceCallback so the web-service requests can report back through onLineListLoaded,
 * onLineLoaded, onStopsLoaded and onArrivalsLoaded; onStreetsLoaded and onStopsLocated have empty
 * bodies in this class.
 */
public final class LineBrowserScreen extends BaseModule implements ServiceCallback {

    /**
     * Null until onLineListLoaded succeeds. Every phase from 4 onward indexes it.
     */
    private BusLine[][] lineGroups = null;
    /**
     * Index into lineGroups of the group chosen in phase 4. It also selects the list title
     * labels[2 + selectedGroup], so it must stay within the labels laid out for groups.
     */
    private int selectedGroup;
    /**
     * Page chosen in phase 5. It is only read when the group has more than 20 lines, where the
     * page starts at entry pageIndex * 20.
     */
    private int pageIndex;
    /**
     * Row chosen in the phase 6 list, counted from the top of the page shown and not from the
     * start of the group.
     */
    private int lineIndex;
    /**
     * Direction row from phase 10: 0 is the first terminus and 1 the second. It decides the
     * boolean sent to fetchStopsByLine and the terminus in the showRoutes title.
     */
    private int directionIndex;
    /**
     * Index into selectedRoutes of the stop shown in phases 14 to 18; every one of those phases
     * reads selectedRoutes[routeIndex].
     */
    private int routeIndex;
    /**
     * Page titles built by showPageMenu. showLineList reads rangeLabels[pageIndex] for large
     * groups, which works because a large group's list is only reached through the page menu.
     */
    private String[] rangeLabels;
    /**
     * Line whose detail, directions and stops are shown. It starts as the summary entry from
     * lineGroups, is replaced by the fully loaded line in onLineLoaded, and is replaced again by a
     * stop's line in phase 15.
     */
    private BusLine selectedLine;
    /**
     * previousLine, previousRoutes, previousRouteIndex and previousDirection are a snapshot taken
     * in phase 15 before a stop's line replaces the current one. Back from phase 9 copies them
     * back so the stop's line list can be redrawn.
     */
    private BusLine previousLine;
    private Route[] selectedRoutes;
    private Route[] previousRoutes;
    private int previousRouteIndex;
    private int previousDirection;
    /**
     * Shared by all instances and by the static formatTimetable, and filled with 45 strings by
     * loadData; any index read before loadData runs throws NullPointerException.
     */
    private static String[] labels;
    private boolean pendingBack;
    /**
     * The Command fields are created in loadData and matched by reference in commandAction, so the
     * menus must hold these same instances and not copies.
     */
    private Command arrivalsCommand;
    private Command linesCommand;
    private Command addFavoriteCommand;
    private Command removeFavoriteCommand;
    /**
     * Route-detail menus built in loadData. The two routeStop arrays include linesCommand and the
     * two route arrays leave it out, and each pair differs only in holding the add or the remove
     * command.
     */
    private Command[] routeStopMenuWithRemove;
    private Command[] routeStopMenu;
    private Command[] routeMenuWithRemove;
    private Command[] routeMenu;
    private Command infoCommand;
    private Command mapCommand;
    /**
     * Menu for the phase 9 line detail: info, map and back.
     */
    private Command[] lineDetailMenu;

    /**
     * Passes owner, type and args straight to the base module, which holds the phase, title,
     * subtitle and the slot arrays the screens use.
     */
    public LineBrowserScreen(CompositeModule owner, int type,
                             int[] args) {
        super(owner, type, args);
    }

    protected final void clearState() {}

    /**
     * Shows progress, then sends the schedule request. Phase 2 lets cancel abort the request.
     */
    protected final void advance() {
        // The module is made current before the progress dialog so that its commands, including
        // cancel, are delivered to this object.
        Main.setCurrentModule(this);
        Main.showProgressDialog(labels[0], labels[1], false,
                ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
        // Phase is set before the request starts. If the callback runs before fetchLinesList
        // returns, the phase it sets is not overwritten afterward.
        this.phase = 2;
        EmtWebServices.fetchLinesList(this);
    }

    /**
     * Each case reacts only to the commands that make sense on the screen of that phase and sets
     * handled when it has acted. Some cases change command to backCommand and leave handled false,
     * so the base class carries out its own back action once the dialog is gone.
     */
    public final void commandAction(Command command, Displayable displayable) {
        boolean handled = false;
        switch (this.phase) {
        case 2:
            // Cancel while the line list loads stops the request and closes the progress dialog.
            // It then becomes a back command for the base class, because there is no earlier
            // screen in this module to return to.
            if (command == Main.cancelCommand) {
                EmtWebServices.cancel();
                Main.dismissProgress();
                command = Main.backCommand;
            }
            break;
        case 3:
            // OK on the list-load error box closes it and also becomes back. lineGroups is still
            // null here, so no group menu can be shown.
            if (command == Main.acceptCommand ||
                command == List.SELECT_COMMAND) {
                Main.dismissScreen();
                command = Main.backCommand;
            }
            break;
        case 4:
            if (command == Main.selectCommand ||
                command == List.SELECT_COMMAND) {
                this.selectedGroup = Main.getSelectedIndex();
                // More than 20 lines gets a page menu and 20 or fewer goes straight to the list.
                // For example, 20 lines show one list, while 21 lines show a menu of two pages.
                if (this.lineGroups[
                    this.selectedGroup].length > 20) {
                    this.showPageMenu(0);
                } else {
                    this.showLineList(0);
                }
                handled = true;
            }
            break;
        case 5:
            if (command == Main.selectCommand ||
                command == List.SELECT_COMMAND) {
                // A page was chosen, so its list opens on its first row.
                this.pageIndex = Main.getSelectedIndex();
                this.showLineList(0);
                handled = true;
            } else if (command == Main.backCommand) {
                // Back from the page menu redraws the group menu with the same group highlighted.
                this.showLineMenu(this.selectedGroup);
                handled = true;
            }
            break;
        case 6:
            if (command == Main.selectCommand ||
                command == List.SELECT_COMMAND) {
                // Must be stored before selectedLine is worked out, because the large-group branch
                // adds it to pageIndex * 20.
                this.lineIndex = Main.getSelectedIndex();
                if (this.lineGroups[
                    this.selectedGroup].length > 20) {
                    this.selectedLine =
                        this.lineGroups[this.selectedGroup][
                            this.pageIndex * 20 + this.lineIndex];
                } else {
                    this.selectedLine =
                        this.lineGroups[
                            this.selectedGroup][this.lineIndex];
                }
                // selectedLine is replaced by the fully loaded line in onLineLoaded. Phase 7
                // allows cancel while the request runs.
                Main.showProgressDialog(labels[10],
                    labels[11], false, ModuleManager.getModuleInfo(7),
                    ModuleManager.getModuleData(7), Main.cancelCommands);
                this.phase = 7;
                // Only the id of the summary line is sent; the full line comes back through
                // onLineLoaded, or the error path leads to phase 8.
                EmtWebServices.fetchLineInfo(
                    this, this.selectedLine.getId());
                handled = true;
            } else if (command == Main.backCommand) {
                // Back from a line list goes to the page menu for a large group, keeping the page
                // highlighted, or to the group menu for a small one.
                if (this.lineGroups[
                    this.selectedGroup].length > 20) {
                    this.showPageMenu(this.pageIndex);
                } else {
                    this.showLineMenu(this.selectedGroup);
                }
                handled = true;
            }
            break;
        case 7:
            // Cancel while a line loads stops the request and redraws the same list with the
            // chosen row highlighted. selectedLine is still the summary entry at that point.
            if (command == Main.cancelCommand) {
                EmtWebServices.cancel();
                Main.dismissProgress();
                if (this.lineGroups[
                    this.selectedGroup].length > 20) {
                    this.showLineList(this.lineIndex);
                } else {
                    this.showLineList(this.lineIndex);
                }
                handled = true;
            }
            break;
        case 8:
            if (command == Main.acceptCommand ||
                command == List.SELECT_COMMAND) {
                // Both groups index lineGroups[selectedGroup] by pageIndex * 20 + lineIndex when
                // the group has more than 20 entries, because lineIndex is relative to the page
                // shown. For example, page 2, row 5 is entry 45.
                Main.dismissScreen();
                if (this.lineGroups[
                    this.selectedGroup].length > 20) {
                    this.showLineList(this.lineIndex);
                } else {
                    this.showLineList(this.lineIndex);
                }
                handled = true;
            }
            break;
        case 9:
            // Info opens the directions menu with the first terminus highlighted.
            if (command == this.infoCommand) {
                this.showDirections(this.selectedLine, 0);
                handled = true;
            } else if (command == this.mapCommand) {
                // openUrl builds the map image address from the line number plus 'a' or 'b' from
                // isForward(). When it returns true, an alert is shown whose OK, in phase 19, quits
                // the application.
                if (Main.openBrowser("http://www.emtmadrid.es/"
                    + "data/mapasLineas/linea" +
                    this.selectedLine.getId() + (this.selectedLine.isForward() ? 'a' : 'b') +
                    ".png")) {
                    // The message box is shown only when openBrowser returns true. If it returns
                    // false, the line detail stays on screen in phase 9.
                    Main.showMessageBox(ModuleManager.getSystemText(11),
                        ModuleManager.getSystemText(12),
                        ModuleManager.getModuleInfo(2),
                        ModuleManager.getModuleData(2), Main.acceptCommands);
                    this.phase = 19;
                }
                handled = true;
            } else if (command == Main.backCommand) {
                // pendingBack is cleared before use, so only the first back after a route-stop
                // visit returns to that stop's lines, even when this line's stops were opened since.
                if (this.pendingBack) {
                    this.pendingBack = false;
                    this.selectedLine = this.previousLine;
                    this.selectedRoutes = this.previousRoutes;
                    this.routeIndex = this.previousRouteIndex;
                    this.directionIndex = this.previousDirection;
                    this.showLines(this.selectedRoutes[this.routeIndex].getLines(), 0);
                } else {
                    this.showLineList(this.lineIndex);
                }
                handled = true;
            }
            break;
        case 10:
            if (command == Main.selectCommand ||
                command == List.SELECT_COMMAND) {
                // Row 0 means the first terminus, and fetchStopsByLine receives true for it and
                // false for row 1. Phase 11 lets cancel stop this request.
                this.directionIndex = Main.getSelectedIndex();
                Main.showProgressDialog(labels[22],
                    labels[23], false, ModuleManager.getModuleInfo(7),
                    ModuleManager.getModuleData(7), Main.cancelCommands);
                this.phase = 11;
                EmtWebServices.fetchStopsByLine(this,
                    this.selectedLine.getId(),
                    this.directionIndex == 0);
                handled = true;
            } else if (command == Main.backCommand) {
                this.showLineDetail(
                    this.selectedLine);
                handled = true;
            }
            break;
        case 11:
            // Cancel while stops load returns to the directions menu with the chosen direction
            // still highlighted.
            if (command == Main.cancelCommand) {
                EmtWebServices.cancel();
                Main.dismissProgress();
                this.showDirections(
                    this.selectedLine,
                    this.directionIndex);
                handled = true;
            }
            break;
        case 12:
            // OK on the stop-load error box returns to the same directions menu, so the user can
            // retry or pick the other direction.
            if (command == Main.acceptCommand ||
                command == List.SELECT_COMMAND) {
                Main.dismissScreen();
                this.showDirections(
                    this.selectedLine,
                    this.directionIndex);
                handled = true;
            }
            break;
        case 13:
            if (command == Main.selectCommand ||
                command == List.SELECT_COMMAND) {
                // No request is needed here: the stop detail is built from the Route already held
                // in selectedRoutes.
                this.routeIndex = Main.getSelectedIndex();
                this.showRouteDetail(
                    this.selectedRoutes[this.routeIndex]);
                handled = true;
            } else if (command == Main.backCommand) {
                this.showDirections(this.selectedLine,
                    this.directionIndex);
                handled = true;
            }
            break;
        case 14:
            // Requests arrivals for the stop's id. Phase 16 lets cancel stop the request, and
            // onArrivalsLoaded leads to phase 18 on success or phase 17 on error.
            if (command == this.arrivalsCommand) {
                Main.showProgressDialog(labels[32],
                    labels[33], false, ModuleManager.getModuleInfo(7),
                    ModuleManager.getModuleData(7), Main.cancelCommands);
                this.phase = 16;
                EmtWebServices.getStopArrivals(
                    this,
                    this.selectedRoutes[this.routeIndex].getId());
                handled = true;
            } else if (command == this.linesCommand) {
                this.showLines(
                    this.selectedRoutes[
                        this.routeIndex].getLines(), 0);
                handled = true;
            } else if (command == this.addFavoriteCommand) {
                Main.initScreen();
                Favorites.add(
                    this.selectedRoutes[this.routeIndex]);
                this.showRouteDetail(
                    this.selectedRoutes[this.routeIndex]);
                handled = true;
            } else if (command ==
                       this.removeFavoriteCommand) {
                Main.initScreen();
                Favorites.remove(
                    this.selectedRoutes[this.routeIndex].getId());
                this.showRouteDetail(
                    this.selectedRoutes[this.routeIndex]);
                handled = true;
            } else if (command == Main.backCommand) {
                this.showRoutes(this.selectedRoutes,
                    this.routeIndex);
                handled = true;
            }
            break;
        case 15:
            if (command == Main.selectCommand ||
                command == List.SELECT_COMMAND) {
                // Row in the stop's own line list, used to index getLines() of the current route
                // and not lineGroups.
                int j = Main.getSelectedIndex();
                // Marks that the line detail was reached from a stop's line list. Back from the
                // detail (phase 9) then goes back to this list instead of the group's line list.
                this.pendingBack = true;
                this.previousLine = this.selectedLine;
                this.previousRoutes = this.selectedRoutes;
                this.previousRouteIndex = this.routeIndex;
                this.previousDirection = this.directionIndex;
                // The line is taken from the stop data and shown at once with no fetchLineInfo
                // request. Its detail therefore shows whatever termini and timetable that BusLine
                // object carries.
                BusLine line =
                    this.selectedRoutes[
                        this.routeIndex].getLines()[j];
                this.selectedLine = line;
                this.showLineDetail(line);
                handled = true;
            } else if (command == Main.backCommand) {
                this.showRouteDetail(
                    this.selectedRoutes[this.routeIndex]);
                handled = true;
            }
            break;
        case 16:
            // Cancel while arrivals load returns to the stop's detail; routeIndex is unchanged.
            if (command == Main.cancelCommand) {
                EmtWebServices.cancel();
                Main.dismissProgress();
                this.showRouteDetail(
                    this.selectedRoutes[this.routeIndex]);
                handled = true;
            }
            break;
        case 17:
            // OK on the arrivals error box also returns to the stop's detail.
            if (command == Main.acceptCommand ||
                command == List.SELECT_COMMAND) {
                Main.dismissScreen();
                this.showRouteDetail(
                    this.selectedRoutes[this.routeIndex]);
                handled = true;
            }
            break;
        case 18:
            // The arrivals list only has a back command, and back redraws the stop's detail.
            if (command == Main.backCommand) {
                this.showRouteDetail(
                    this.selectedRoutes[this.routeIndex]);
                handled = true;
            }
            break;
        case 19:
            // Phase 19 is set only after the map alert is shown. Accepting it exits the whole
            // application, not just this module.
            if (command == Main.acceptCommand) {
                Main.exitApp();
                handled = true;
            }
            break;
        default:
            break;
        }
        // Anything not matched above, including commands changed into backCommand, goes to the
        // base class.
        if (!handled) {
            super.commandAction(command, displayable);
        }
    }

    /**
     * Draws the group menu in slot 0 with the given row highlighted and sets phase 4. Its rows are
     * the titles labels[2] to labels[5], in the same order as the indexes of lineGroups.
     */
    private void showLineMenu(int selected) {
        Main.initScreen();
        String[] items;
        // A fourth entry, labels[5], appears only when group 3 has entries. This assumes
        // lineGroups holds at least four groups. Group titles are labels[2 + group], which
        // showPageMenu and showLineList reuse.
        if (this.lineGroups[3].length > 0) {
            items = new String[4];
            items[3] = labels[5];
        } else {
            items = new String[3];
        }
        items[0] = labels[2];
        items[1] = labels[3];
        items[2] = labels[4];
        // Each screen in this class uses its own slot index, 0 to 8, into the base class's
        // slotIds, slotCaches and slotArrays.
        Main.showMenuScreen(this,
            super.subtitle, items, null, null, null, selected,
            super.slotIds[0], super.slotCaches[0],
            super.slotArrays[0], Main.backSelectCommands);
        super.phase = 4;
    }

    // Groups with more than 20 entries are split into pages of 20.
    private void showPageMenu(int selected) {
        Main.initScreen();
        int len = this.lineGroups[this.selectedGroup].length;
        // The page count is len / 20 rounded up. For 45 lines that is 3 pages; for 40 it is 2,
        // with no partial page.
        int count = len % 20 == 0
            ? len / 20 : len / 20 + 1;
        this.rangeLabels = new String[count];
        // The loop fills only the full pages, each labelled with the ids of its first and last
        // entry. For 45 lines it runs for j = 0 and 1, giving labels for entries 0 to 19 and 20 to
        // 39.
        for (int j = 0; j < len / 20; j++) {
            this.rangeLabels[j] = new StringBuffer()
                .append(
                    this.lineGroups
                        [this.selectedGroup][j * 20].getId())
                .append(" - ")
                .append(
                    this.lineGroups
                        [this.selectedGroup][j * 20 + 19].getId())
                .toString();
        }
        // A remainder of 1 labels the last page with its single line number. A larger remainder
        // spans from (count - 1) * 20 to len - 1. For len 45 that is entries 40 to 44. A remainder
        // of 0 adds nothing, because the loop already filled every slot.
        if (len % 20 == 1) {
            this.rangeLabels[count - 1] =
                this.lineGroups[
                    this.selectedGroup][
                    (count - 1) * 20].getId();
        } else if (len % 20 > 1) {
            this.rangeLabels[count - 1] =
                new StringBuffer()
                    .append(
                        this.lineGroups[
                            this.selectedGroup][
                            (count - 1) * 20].getId())
                    .append(" - ")
                    .append(this.lineGroups[
                        this.selectedGroup][len - 1].getId())
                    .toString();
        }
        // The menu title is the group's name, and rangeLabels stays in the field for showLineList
        // to use as the page title. Phase 5 is set last.
        Main.showMenuScreen(this,
            labels[2 + this.selectedGroup],
            this.rangeLabels, null, null, null, selected,
            super.slotIds[1], super.slotCaches[1],
            super.slotArrays[1], Main.backSelectCommands);
        super.phase = 5;
    }

    /**
     * Lists line names for the chosen page of a large group, or for the whole small group, and
     * sets phase 6. The selected value highlights a row relative to the list shown.
     */
    private void showLineList(int selected) {
        Main.initScreen();
        int len = this.lineGroups[this.selectedGroup].length;
        String title;
        String[] items;
        if (len > 20) {
            title = this.rangeLabels[this.pageIndex];
            int start = this.pageIndex * 20;
            // The last page is cut at the end of the group. For 45 lines on page 2, start is 40,
            // start + 19 = 59 is at least 45, so end is 44 and the page has 5 rows.
            int end = start + 19 >= len ? len - 1 : start + 19;
            items = new String[end - start + 1];
            int idx = 0;
            for (int j = start; j <= end; j++) {
                items[idx++] =
                    this.lineGroups[this.selectedGroup][j].getName();
            }
        } else {
            // Small groups are titled like the group menu rows, labels[2 + selectedGroup].
            title = labels[2 + this.selectedGroup];
            items = new String[len];
            for (int j = 0; j < len; j++) {
                items[j] =
                    this.lineGroups[this.selectedGroup][j].getName();
            }
        }
        Main.showMenuScreen(this,
            title, items, null, null, null, selected,
            super.slotIds[2], super.slotCaches[2],
            super.slotArrays[2], Main.backSelectCommands);
        super.phase = 6;
    }

    private void showLineDetail(BusLine line) {
        Main.initScreen();
        // Counts the line-number row plus one row for each terminus that is present. The arrays
        // get one more slot for the timetable row, always placed last.
        int extra = 1
            + (line.getSecondTerminus() == null ? 0 : 1)
            + (line.getFirstTerminus() == null ? 0 : 1);
        String[] keys = new String[extra + 1];
        String[] vals = new String[extra + 1];
        keys[0] = labels[12];
        vals[0] = line.getId();
        // extra is reset to 1 and reused as the next free row. With both termini the arrays have
        // four rows: line id, second terminus, first terminus, timetable. With neither they have
        // two rows: line id and timetable.
        extra = 1;
        if (line.getSecondTerminus() != null) {
            keys[extra] = labels[13];
            vals[extra++] = line.getSecondTerminus();
        }
        if (line.getFirstTerminus() != null) {
            keys[extra] = labels[14];
            vals[extra++] = line.getFirstTerminus();
        }
        // The timetable is only read here to test for null; formatTimetable calls getTimetable
        // again with the same label to build the text.
        String[][] timetable = line.getTimetable(labels[41]);
        keys[extra] = labels[15];
        if (timetable == null) {
            vals[extra] = labels[20];
        } else {
            vals[extra] = formatTimetable(line);
        }
        // The line's name is the title and the rows have no icons. The info, map and back menu
        // puts the screen in phase 9.
        Main.showColoredList(this,
            line.getName(), keys, vals, null, super.slotIds[3],
            super.slotCaches[3], super.slotArrays[3],
            this.lineDetailMenu);
        super.phase = 9;
    }

    /**
     * Shows the two directions in a fixed order: first terminus at row 0 and second at row 1. Both
     * are prefixed with labels[21], and dir picks the highlighted row. Sets phase 10.
     */
    private void showDirections(BusLine line, int dir) {
        Main.initScreen();
        String pf = labels[21];
        Main.showMenuScreen(this,
            new StringBuffer()
                .append(line.getId()).append(": ")
                .append(labels[17]).toString(),
            new String[] {
                new StringBuffer()
                    .append(pf).append(line.getFirstTerminus())
                    .toString(),
                new StringBuffer()
                    .append(pf).append(line.getSecondTerminus())
                    .toString()
            }, null, null, null, dir,
            super.slotIds[4], super.slotCaches[4],
            super.slotArrays[4], Main.backSelectCommands);
        super.phase = 10;
    }

    /**
     * Each stop row has the id after labels[24] and the name on a second line, plus a third line
     * of line names when the stop has lines. The title is built from selectedLine and
     * directionIndex, so both must already describe the request that returned these routes.
     */
    private void showRoutes(Route[] routes, int selected) {
        Main.initScreen();
        String[] items = new String[routes.length];
        for (int j = 0; j < routes.length; j++) {
            items[j] = new StringBuffer()
                .append(labels[24])
                .append(routes[j].getId())
                .append('\n').append(routes[j].getName())
                .toString();
            if (routes[j].getLines().length > 0) {
                items[j] = new StringBuffer()
                    .append(items[j])
                    .append('\n')
                    .append(routes[j].getLineNames())
                    .toString();
            }
        }
        Main.showMenuScreen(this,
            new StringBuffer()
                .append(this.selectedLine.getId())
                .append(": ").append(labels[21])
                .append(this.directionIndex == 0
                    ? this.selectedLine.getFirstTerminus()
                    : this.selectedLine.getSecondTerminus())
                .toString(), items, null, null, null, selected,
            super.slotIds[5], super.slotCaches[5],
            super.slotArrays[5], Main.backSelectCommands);
        super.phase = 13;
    }

    /**
     * Shows a stop as key/value rows: name, short name and line names, plus a fourth row with each
     * line's timetable when the stop has lines. The menu is chosen by whether the stop has lines
     * and whether Favorites holds its id. Sets phase 14.
     */
    private void showRouteDetail(Route route) {
        Main.initScreen();
        String[] vals;
        String[] keys;
        Command[] cmds;
        BusLine[] lines = route.getLines();
        if (lines.length > 0) {
            String lineInfo = "";
            for (int i = 0; i < lines.length; i++) {
                // Blocks for different lines are separated by a blank line, with none before the
                // first. With two lines the text reads block one, "\n\n", then block two.
                if (i > 0) {
                    lineInfo = new StringBuffer()
                        .append(lineInfo)
                        .append("\n\n").toString();
                }
                lineInfo = new StringBuffer()
                    .append(lineInfo)
                    .append(labels[30])
                    .append(lines[i].getId())
                    .append('\n')
                    .append(formatTimetable(lines[i]))
                    .toString();
            }
            keys = new String[] {
                labels[26], labels[27], labels[28],
                labels[29]
            };
            vals = new String[] {
                route.getName(), route.getShortName(), route.getLineNames(), lineInfo
            };
            // The routeStop menus also offer linesCommand; they are used only when the route has
            // lines to list.
            cmds = Favorites.contains(route.getId())
                ? this.routeStopMenuWithRemove
                : this.routeStopMenu;
        } else {
            keys = new String[] {
                labels[26], labels[27], labels[28]
            };
            vals = new String[] {
                route.getName(), route.getShortName(), route.getLineNames()
            };
            // A stop with no lines gets the shorter menu, which has no linesCommand, and the
            // remove variant when Favorites already holds its id.
            cmds = Favorites.contains(route.getId())
                ? this.routeMenuWithRemove
                : this.routeMenu;
        }
        Main.showColoredList(this,
            new StringBuffer()
                .append(labels[25]).append(route.getId())
                .toString(),
            keys, vals, null, super.slotIds[6],
            super.slotCaches[6], super.slotArrays[6],
            cmds);
        super.phase = 14;
    }

    /**
     * Lists the names of a stop's lines in slot 7 and sets phase 15. The menu always opens on its
     * first row, since 0 is passed as the highlighted index.
     */
    private void showLines(BusLine[] lines, int selected) {
        Main.initScreen();
        String[] items = new String[lines.length];
        for (int j = 0; j < lines.length; j++) {
            items[j] = lines[j].getName();
        }
        Main.showMenuScreen(this,
            labels[31], items, null, null, null, 0,
            super.slotIds[7], super.slotCaches[7],
            super.slotArrays[7], Main.backSelectCommands);
        super.phase = 15;
    }

    /**
     * Turns a line's timetable into text, with one line of output per cell. A null or empty table
     * gives labels[20]. Otherwise each cell reads day type, labels[16], terminus, ": " and the
     * cell value, so a table of 2 rows by 2 columns gives four lines.
     */
    private static String formatTimetable(BusLine line) {
        String[][] timetable = line.getTimetable(labels[41]);
        if (timetable == null) {
            return labels[20];
        }
        if (timetable.length <= 0) {
            return labels[20];
        }
        String info = "";
        for (int i = 0; i < timetable.length; i++) {
            for (int j = 0; j < timetable[i].length; j++) {
                // Entries are joined by newlines, with none before the first. Column j == 0 is the
                // first terminus and any other column the second. getDayTypes() must have at
                // least timetable.length entries.
                if (i > 0 || j > 0) {
                    info = new StringBuffer()
                        .append(info).append('\n')
                        .toString();
                }
                info = new StringBuffer()
                    .append(info)
                    .append(line.getDayTypes()[i])
                    .append(labels[16])
                    .append(j == 0 ? line.getFirstTerminus() : line.getSecondTerminus())
                    .append(": ").append(timetable[i][j])
                    .toString();
            }
        }
        return info;
    }

    /**
     * On success the groups are stored before the progress dialog closes and the group menu opens
     * on row 0. From here on every phase may index lineGroups.
     */
    public final void onLineListLoaded(BusLine[][] groups,
                                       Exception ex) {
        if (groups != null) {
            this.lineGroups = groups;
            Main.dismissProgress();
            this.showLineMenu(0);
        } else {
            String errMsg;
            String title;
            // A SecurityException gets its own fixed title and text, and its message is not read.
            if (ex instanceof SecurityException) {
                title = labels[8];
                errMsg = labels[9];
            } else {
                title = labels[6];
                errMsg = ex.getMessage();
                // Falls back to the generic labels[7] text when the exception has no usable
                // message or is an IOException or NetworkException. SecurityException gets its own
                // title and text (labels 8 and 9). The same mapping is repeated in every load
                // callback. ex must be non-null whenever groups is null, or getMessage() throws.
                if (errMsg == null
                    || errMsg.equals("")
                    || ex instanceof IOException
                    || ex instanceof NetworkException) {
                    errMsg = labels[7];
                }
            }
            Main.showMessageBox(title, errMsg,
                ModuleManager.getModuleInfo(4),
                ModuleManager.getModuleData(4), Main.acceptCommands);
            super.phase = 3;
        }
    }

    public final void onStreetsLoaded(String[] shortIds,
                                     String[] firstStopIds,
                                     boolean[] directions,
                                     Route[][] routes,
                                     double[] avgLats,
                                     double[] avgLons,
                                     Exception ex) {}

    public final void onStopsLocated(Route[] routes,
                                      double lat,
                                      double lon,
                                      Exception ex) {}

    /**
     * The fully loaded line replaces the summary entry, so the detail, directions and stop request
     * that follow all use its data.
     */
    public final void onLineLoaded(BusLine line,
                                    Exception ex) {
        if (line != null) {
            this.selectedLine = line;
            Main.dismissProgress();
            this.showLineDetail(line);
        } else {
            String errMsg;
            String title;
            if (ex instanceof SecurityException) {
                title = labels[8];
                errMsg = labels[9];
            } else {
                title = labels[6];
                errMsg = ex.getMessage();
                if (errMsg == null
                    || errMsg.equals("")
                    || ex instanceof IOException
                    || ex instanceof NetworkException) {
                    errMsg = labels[7];
                }
            }
            Main.showMessageBox(title, errMsg,
                ModuleManager.getModuleInfo(4),
                ModuleManager.getModuleData(4), Main.acceptCommands);
            // Phase 8 returns to the page menu or line list on OK, matching the cancel path of
            // phase 7.
            super.phase = 8;
        }
    }

    /**
     * The routes are stored before they are shown, since phases 13 to 18 look stops up in
     * selectedRoutes by routeIndex.
     */
    public final void onStopsLoaded(Route[] routes,
                                     Exception ex) {
        if (routes != null) {
            this.selectedRoutes = routes;
            Main.dismissProgress();
            this.showRoutes(routes, 0);
        } else {
            String errMsg;
            String title;
            if (ex instanceof SecurityException) {
                title = labels[8];
                errMsg = labels[9];
            } else {
                title = labels[6];
                errMsg = ex.getMessage();
                if (errMsg == null
                    || errMsg.equals("")
                    || ex instanceof IOException
                    || ex instanceof NetworkException) {
                    errMsg = labels[7];
                }
            }
            Main.showMessageBox(title, errMsg,
                ModuleManager.getModuleInfo(4),
                ModuleManager.getModuleData(4), Main.acceptCommands);
            // Phase 12 makes OK return to the directions menu with the chosen direction
            // highlighted.
            super.phase = 12;
        }
    }

    /**
     * Builds one row per arriving line: the key is the line id and headsign, and the value gives
     * the first time and, when present, a second. lineIds, dirFlags, headsigns and times must all
     * be as long as each other, and each times row needs at least two entries.
     */
    public final void onArrivalsLoaded(String[] lineIds,
                                        boolean[] dirFlags,
                                        String[] headsigns,
                                        int[][] times,
                                        Exception ex) {
        // The progress dialog is closed before either branch, so both the list and the error box
        // replace it.
        Main.dismissProgress();
        if (lineIds != null) {
            String[] keys = new String[lineIds.length];
            String[] vals = new String[lineIds.length];
            for (int w = 0; w < lineIds.length; w++) {
                keys[w] = new StringBuffer()
                    .append(lineIds[w])
                    .append(": ").append(headsigns[w])
                    .toString();
                // dirFlags picks the first-arrival prefix, labels[36] when true and labels[35]
                // when false; the second-arrival prefix further down is chosen the same way from
                // labels[38] and labels[37].
                vals[w] = dirFlags[w]
                    ? labels[36] : labels[35];
                // Values under 60 get labels[39], values of 1200 or more get labels[40], and
                // anything between is divided by 60 with integer division. For example, 45 shows
                // labels[39], 125 shows "2 mins." and 1500 shows labels[40].
                if (times[w][0] < 60) {
                    vals[w] += labels[39];
                } else if (times[w][0] >= 1200) {
                    vals[w] += labels[40];
                } else {
                    vals[w] += times[w][0] / 60
                        + " mins.";
                }
                // A second arrival is added on a new line only when its value is above zero; zero
                // or a negative value leaves just the first.
                if (times[w][1] > 0) {
                    vals[w] += "\n" + (dirFlags[w]
                        ? labels[38] : labels[37]);
                    if (times[w][1] < 60) {
                        vals[w] += labels[39];
                    } else if (times[w][1] >= 1200) {
                        vals[w] += labels[40];
                    } else {
                        vals[w] += times[w][1] / 60
                            + " mins.";
                    }
                }
            }
            // The arrivals list has only a back command, and phase 18 sends back to the stop's
            // detail.
            Main.showColoredList(this,
                labels[34], keys, vals, null,
                super.slotIds[8], super.slotCaches[8],
                super.slotArrays[8], Main.backCommands);
            super.phase = 18;
        } else {
            String errMsg;
            String title;
            if (ex instanceof SecurityException) {
                title = labels[8];
                errMsg = labels[9];
            } else {
                title = labels[6];
                errMsg = ex.getMessage();
                if (errMsg == null
                    || errMsg.equals("")
                    || ex instanceof IOException
                    || ex instanceof NetworkException) {
                    errMsg = labels[7];
                }
            }
            Main.showMessageBox(title, errMsg,
                ModuleManager.getModuleInfo(4),
                ModuleManager.getModuleData(4), Main.acceptCommands);
            // Phase 17 makes OK on the error box return to the stop's detail.
            super.phase = 17;
        }
    }

    /**
     * Reads the language-independent data with language -1 and the texts with languageId, both for
     * storeType. The text reads must follow the same order saveData writes them: title, subtitle,
     * menu item texts, then the labels.
     */
    protected final void loadData(int storeType,
                                     int languageId) {
        ResourceStore rsA = super.dataRecord.load(
            storeType, -1, null);
        ResourceStore rsB = super.textRecord.load(
            storeType, languageId, null);
        super.title = rsB.readString();
        super.subtitle = rsB.readString();
        this.readMenuItems(rsA, rsB);
        this.readState(rsA);
        // Exactly 45 labels are read, after title, subtitle, menu items and state, in this order; the
        // stored resource must match it. labels is static, so the last instance to load sets it
        // for every instance.
        labels = new String[45];
        for (int i = 0; i < 45; i++) {
            labels[i] = rsB.readString();
        }
        // addFavoriteCommand and removeFavoriteCommand share priority 2; each menu holds only one
        // of them.
        this.arrivalsCommand = new Command(labels[18],
            Command.SCREEN, 0);
        this.linesCommand = new Command(labels[19],
            Command.SCREEN, 1);
        this.addFavoriteCommand = new Command(labels[43],
            Command.SCREEN, 2);
        this.removeFavoriteCommand = new Command(labels[44],
            Command.SCREEN, 2);
        // Four menus for route detail: with or without the line-list command, and with the add or
        // the remove command depending on Favorites membership.
        this.routeStopMenu = new Command[4];
        this.routeStopMenu[0] = this.arrivalsCommand;
        this.routeStopMenu[1] = this.linesCommand;
        this.routeStopMenu[2] = Main.backCommand;
        this.routeStopMenu[3] = this.addFavoriteCommand;
        this.routeStopMenuWithRemove =
            new Command[4];
        this.routeStopMenuWithRemove[0] =
            this.arrivalsCommand;
        this.routeStopMenuWithRemove[1] =
            this.linesCommand;
        this.routeStopMenuWithRemove[2] = Main.backCommand;
        this.routeStopMenuWithRemove[3] =
            this.removeFavoriteCommand;
        this.routeMenu = new Command[3];
        this.routeMenu[0] = this.arrivalsCommand;
        this.routeMenu[1] = Main.backCommand;
        this.routeMenu[2] = this.addFavoriteCommand;
        this.routeMenuWithRemove = new Command[3];
        this.routeMenuWithRemove[0] =
            this.arrivalsCommand;
        this.routeMenuWithRemove[1] = Main.backCommand;
        this.routeMenuWithRemove[2] =
            this.removeFavoriteCommand;
        // Info and map take priorities 0 and 1 in the line detail menu. infoCommand reuses
        // labels[17], which is also the suffix in the directions menu title.
        this.infoCommand = new Command(labels[17],
            Command.SCREEN, 0);
        this.mapCommand = new Command(labels[42],
            Command.SCREEN, 1);
        this.lineDetailMenu = new Command[3];
        this.lineDetailMenu[0] = this.infoCommand;
        this.lineDetailMenu[1] = this.mapCommand;
        this.lineDetailMenu[2] = Main.backCommand;
        // Both stores are closed only after every label is read and every command is built.
        rsA.close();
        rsB.close();
        // The service language is "es" when the current language id is 0 and "en" for any other
        // id. The platform property is passed as it is, and System.getProperty returns null when
        // the device does not define it.
        EmtWebServices.setCultureInfo(ModuleManager.getCurrentLanguageId() == 0
            ? "es" : "en");
        EmtWebServices.setStatistics(System.getProperty(
            "microedition.platform"));
    }

    public final void saveData() {
        // Both stores are opened with store type 1 and cast to DataWriter; the cast throws
        // ClassCastException if that type does not return a writer.
        DataWriter dsA = (DataWriter) super.dataRecord.load(
            1, -1, null);
        DataWriter dsB = (DataWriter) super.textRecord.load(
            1, ModuleManager.getCurrentLanguageId(), null);
        // Writes title, subtitle, menu items, state and the 45 labels in the order loadData reads
        // them.
        dsB.writeString(super.title);
        dsB.writeString(super.subtitle);
        this.writeMenuItems(dsA, dsB);
        this.writeState(dsA);
        for (int i = 0; i < 45; i++) {
            dsB.writeString(labels[i]);
        }
        // Both writers are closed only after every string has been written, data store first.
        dsA.close();
        dsB.close();
    }

    public final int getStateType() {
        return 21;
    }
}
