package unnamed;

import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Screen driven by phase. Each show method sets the phase that commandAction later dispatches on,
 * and each async request sets a progress phase. Commands not handled in the current phase go to
 * the base class.
 */
public final class LineBrowserScreen extends BaseModule implements ServiceCallback {

    /**
     * Null until onScheduleLoaded succeeds. Every phase from 4 onward indexes it.
     */
    private BusLine[][] stopGroups = null;
    private int selectedGroup;
    private int pageIndex;
    private int stopIndex;
    private int directionIndex;
    private int routeIndex;
    private String[] rangeLabels;
    private BusLine selectedStop;
    private BusLine previousStop;
    private Route[] selectedRoutes;
    private Route[] previousRoutes;
    private int previousRouteIndex;
    private int previousDirection;
    private static String[] labels;
    private boolean pendingBack;
    private Command primaryCommand;
    private Command detailCommand;
    private Command removeCommand;
    private Command removeByNameCommand;
    private Command[] routeStopMenuWithRemoveByName;
    private Command[] routeStopMenu;
    private Command[] routeMenuWithRemoveByName;
    private Command[] routeMenu;
    private Command infoCommand;
    private Command mapCommand;
    private Command[] stopMenu;

    public LineBrowserScreen(CompositeModule parentModule, int moduleId,
                             int[] slotIds) {
        super(parentModule, moduleId, slotIds);
    }

    protected final void clearState() {}

    /**
     * Shows progress, then sends the schedule request. Phase 2 lets cancel abort the request.
     */
    protected final void advance() {
        Main.setCurrentModule(this);
        Main.showProgressDialog(labels[0], labels[1], false,
                ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
        this.phase = 2;
        EmtWebServices.fetchLinesList(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        boolean handled = false;
        switch (this.phase) {
        case 2:
            // In phases 2 and 3, cancel and OK are rewritten to backCommand and left unhandled.
            // The base class then treats them as a back from this module.
            if (command == Main.cancelCommand) {
                EmtWebServices.cancel();
                Main.dismissProgress();
                command = Main.backCommand;
            }
            break;
        case 3:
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
                if (this.stopGroups[
                    this.selectedGroup].length > 20) {
                    this.showPageMenu(0);
                } else {
                    this.showStopList(0);
                }
                handled = true;
            }
            break;
        case 5:
            if (command == Main.selectCommand ||
                command == List.SELECT_COMMAND) {
                this.pageIndex = Main.getSelectedIndex();
                this.showStopList(0);
                handled = true;
            } else if (command == Main.backCommand) {
                this.showLineMenu(this.selectedGroup);
                handled = true;
            }
            break;
        case 6:
            if (command == Main.selectCommand ||
                command == List.SELECT_COMMAND) {
                this.stopIndex = Main.getSelectedIndex();
                if (this.stopGroups[
                    this.selectedGroup].length > 20) {
                    this.selectedStop =
                        this.stopGroups[this.selectedGroup][
                            this.pageIndex * 20 + this.stopIndex];
                } else {
                    this.selectedStop =
                        this.stopGroups[
                            this.selectedGroup][this.stopIndex];
                }
                // selectedStop is replaced by the fully loaded line in onLineLoaded. Phase 7
                // allows cancel while the request runs.
                Main.showProgressDialog(labels[10],
                    labels[11], false, ModuleManager.getModuleInfo(7),
                    ModuleManager.getModuleData(7), Main.cancelCommands);
                this.phase = 7;
                EmtWebServices.fetchStopTimetable(
                    this, this.selectedStop.getId());
                handled = true;
            } else if (command == Main.backCommand) {
                if (this.stopGroups[
                    this.selectedGroup].length > 20) {
                    this.showPageMenu(this.pageIndex);
                } else {
                    this.showLineMenu(this.selectedGroup);
                }
                handled = true;
            }
            break;
        case 7:
            if (command == Main.cancelCommand) {
                EmtWebServices.cancel();
                Main.dismissProgress();
                if (this.stopGroups[
                    this.selectedGroup].length > 20) {
                    this.showStopList(this.stopIndex);
                } else {
                    this.showStopList(this.stopIndex);
                }
                handled = true;
            }
            break;
        case 8:
            if (command == Main.acceptCommand ||
                command == List.SELECT_COMMAND) {
                // Both groups index stopGroups[selectedGroup] by pageIndex * 20 + stopIndex when
                // the group has more than 20 entries, because stopIndex is relative to the page
                // shown. For example, page 2, row 5 is entry 45.
                Main.dismissScreen();
                if (this.stopGroups[
                    this.selectedGroup].length > 20) {
                    this.showStopList(this.stopIndex);
                } else {
                    this.showStopList(this.stopIndex);
                }
                handled = true;
            }
            break;
        case 9:
            if (command == this.infoCommand) {
                this.showArrivals(this.selectedStop, 0);
                handled = true;
            } else if (command == this.mapCommand) {
                BusLine line = this.selectedStop;
                // openUrl builds the map image address from the line number plus 'a' or 'b' from
                // isForward(). When it returns true, an alert is shown whose OK, in phase 19, quits
                // the application.
                if (Main.openBrowser("http://www.emtmadrid.es/"
                    + "data/mapasLineas/linea" +
                    line.getId() + (line.isForward() ? 'a' : 'b') +
                    ".png")) {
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
                    this.selectedStop = this.previousStop;
                    this.selectedRoutes = this.previousRoutes;
                    this.routeIndex = this.previousRouteIndex;
                    this.directionIndex = this.previousDirection;
                    this.showStops(this.selectedRoutes[this.routeIndex].getStops(), 0);
                } else {
                    this.showStopList(this.stopIndex);
                }
                handled = true;
            }
            break;
        case 10:
            if (command == Main.selectCommand ||
                command == List.SELECT_COMMAND) {
                this.directionIndex = Main.getSelectedIndex();
                // The boolean passed is true only for the first direction, index 0.
                Main.showProgressDialog(labels[22],
                    labels[23], false, ModuleManager.getModuleInfo(7),
                    ModuleManager.getModuleData(7), Main.cancelCommands);
                this.phase = 11;
                EmtWebServices.fetchStopsByLine(this,
                    this.selectedStop.getId(),
                    this.directionIndex == 0);
                handled = true;
            } else if (command == Main.backCommand) {
                this.showStopDetail(
                    this.selectedStop);
                handled = true;
            }
            break;
        case 11:
            if (command == Main.cancelCommand) {
                EmtWebServices.cancel();
                Main.dismissProgress();
                this.showArrivals(
                    this.selectedStop,
                    this.directionIndex);
                handled = true;
            }
            break;
        case 12:
            if (command == Main.acceptCommand ||
                command == List.SELECT_COMMAND) {
                Main.dismissScreen();
                this.showArrivals(
                    this.selectedStop,
                    this.directionIndex);
                handled = true;
            }
            break;
        case 13:
            if (command == Main.selectCommand ||
                command == List.SELECT_COMMAND) {
                this.routeIndex = Main.getSelectedIndex();
                this.showRouteDetail(
                    this.selectedRoutes[this.routeIndex]);
                handled = true;
            } else if (command == Main.backCommand) {
                this.showArrivals(this.selectedStop,
                    this.directionIndex);
                handled = true;
            }
            break;
        case 14:
            if (command == this.primaryCommand) {
                // Arrival requests use the current route's id. Phase 16 allows cancel, and results
                // land in onArrivalsLoaded.
                Main.showProgressDialog(labels[32],
                    labels[33], false, ModuleManager.getModuleInfo(7),
                    ModuleManager.getModuleData(7), Main.cancelCommands);
                this.phase = 16;
                EmtWebServices.getStopArrivals(
                    this,
                    this.selectedRoutes[this.routeIndex].getId());
                handled = true;
            } else if (command == this.detailCommand) {
                this.showStops(
                    this.selectedRoutes[
                        this.routeIndex].getStops(), 0);
                handled = true;
            } else if (command == this.removeCommand) {
                // After adding or removing, the route detail is redrawn, so showRouteDetail
                // re-checks Favorites.contains and swaps in the matching menu.
                Main.initScreen();
                Favorites.add(
                    this.selectedRoutes[this.routeIndex]);
                this.showRouteDetail(
                    this.selectedRoutes[this.routeIndex]);
                handled = true;
            } else if (command ==
                       this.removeByNameCommand) {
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
                int j = Main.getSelectedIndex();
                // Marks that the stop detail was reached from a route's stop list. Back from the
                // detail (phase 9) then goes back to this list instead of the line list.
                this.pendingBack = true;
                this.previousStop = this.selectedStop;
                this.previousRoutes = this.selectedRoutes;
                this.previousRouteIndex = this.routeIndex;
                this.previousDirection = this.directionIndex;
                BusLine line =
                    this.selectedRoutes[
                        this.routeIndex].getStops()[j];
                this.selectedStop = line;
                this.showStopDetail(line);
                handled = true;
            } else if (command == Main.backCommand) {
                this.showRouteDetail(
                    this.selectedRoutes[this.routeIndex]);
                handled = true;
            }
            break;
        case 16:
            if (command == Main.cancelCommand) {
                EmtWebServices.cancel();
                Main.dismissProgress();
                this.showRouteDetail(
                    this.selectedRoutes[this.routeIndex]);
                handled = true;
            }
            break;
        case 17:
            if (command == Main.acceptCommand ||
                command == List.SELECT_COMMAND) {
                Main.dismissScreen();
                this.showRouteDetail(
                    this.selectedRoutes[this.routeIndex]);
                handled = true;
            }
            break;
        case 18:
            if (command == Main.backCommand) {
                this.showRouteDetail(
                    this.selectedRoutes[this.routeIndex]);
                handled = true;
            }
            break;
        case 19:
            if (command == Main.acceptCommand) {
                Main.exitApp();
                handled = true;
            }
            break;
        default:
            break;
        }
        if (!handled) {
            super.commandAction(command, displayable);
        }
    }

    private void showLineMenu(int i) {
        Main.initScreen();
        String[] items;
        // A fourth entry, labels[5], appears only when group 3 has entries. This assumes
        // stopGroups holds at least four groups. Group titles are labels[2 + group], which
        // showPageMenu and showStopList reuse.
        if (this.stopGroups[3].length > 0) {
            items = new String[4];
            items[3] = labels[5];
        } else {
            items = new String[3];
        }
        items[0] = labels[2];
        items[1] = labels[3];
        items[2] = labels[4];
        Main.showMenuScreen(this,
            super.subtitle, items, null, null, null, i,
            super.slotIds[0], super.slotCaches[0],
            super.slotArrays[0], Main.backSelectCommands);
        super.phase = 4;
    }

    // Groups with more than 20 entries are split into pages of 20.
    private void showPageMenu(int i) {
        Main.initScreen();
        int len = this.stopGroups[this.selectedGroup].length;
        // The page count is len / 20 rounded up. For 45 stops that is 3 pages; for 40 it is 2,
        // with no partial page.
        int count = len % 20 == 0
            ? len / 20 : len / 20 + 1;
        this.rangeLabels = new String[count];
        // Only full pages get a "first - last" label built from entries j * 20 and j * 20 + 19. A
        // partial last page is labelled below.
        for (int j = 0; j < len / 20; j++) {
            this.rangeLabels[j] = new StringBuffer()
                .append(
                    this.stopGroups
                        [this.selectedGroup][j * 20].getId())
                .append(" - ")
                .append(
                    this.stopGroups
                        [this.selectedGroup][j * 20 + 19].getId())
                .toString();
        }
        // A remainder of 1 labels the last page with its single stop number. A larger remainder
        // spans from (count - 1) * 20 to len - 1. For len 45 that is entries 40 to 44. A remainder
        // of 0 adds nothing, because the loop already filled every slot.
        if (len % 20 == 1) {
            this.rangeLabels[count - 1] =
                this.stopGroups[
                    this.selectedGroup][
                    (count - 1) * 20].getId();
        } else if (len % 20 > 1) {
            this.rangeLabels[count - 1] =
                new StringBuffer()
                    .append(
                        this.stopGroups[
                            this.selectedGroup][
                            (count - 1) * 20].getId())
                    .append(" - ")
                    .append(this.stopGroups[
                        this.selectedGroup][len - 1].getId())
                    .toString();
        }
        Main.showMenuScreen(this,
            labels[2 + this.selectedGroup],
            this.rangeLabels, null, null, null, i,
            super.slotIds[1], super.slotCaches[1],
            super.slotArrays[1], Main.backSelectCommands);
        super.phase = 5;
    }

    private void showStopList(int i) {
        Main.initScreen();
        int len = this.stopGroups[this.selectedGroup].length;
        String title;
        String[] items;
        if (len > 20) {
            title = this.rangeLabels[this.pageIndex];
            int start = this.pageIndex * 20;
            // The end index is clamped to the last entry, so the final page may be short. For len
            // 45 on page 2, start is 40, end is 44, and the list has 5 items.
            int end = start + 19 >= len ? len - 1 : start + 19;
            items = new String[end - start + 1];
            int idx = 0;
            for (int j = start; j <= end; j++) {
                items[idx++] =
                    this.stopGroups[this.selectedGroup][j].getName();
            }
        } else {
            title = labels[2 + this.selectedGroup];
            items = new String[len];
            for (int j = 0; j < len; j++) {
                items[j] =
                    this.stopGroups[this.selectedGroup][j].getName();
            }
        }
        Main.showMenuScreen(this,
            title, items, null, null, null, i,
            super.slotIds[2], super.slotCaches[2],
            super.slotArrays[2], Main.backSelectCommands);
        super.phase = 6;
    }

    private void showStopDetail(BusLine s) {
        Main.initScreen();
        // Counts the stop-number row plus one row for each terminus that is present. The arrays
        // get one more slot for the timetable row, always placed last.
        int extra = 1
            + (s.getSecondTerminus() == null ? 0 : 1)
            + (s.getFirstTerminus() == null ? 0 : 1);
        String[] keys = new String[extra + 1];
        String[] vals = new String[extra + 1];
        keys[0] = labels[12];
        vals[0] = s.getId();
        // Rows fill in this order: number, second terminus under labels[13], then first terminus
        // under labels[14].
        extra = 1;
        if (s.getSecondTerminus() != null) {
            keys[extra] = labels[13];
            vals[extra++] = s.getSecondTerminus();
        }
        if (s.getFirstTerminus() != null) {
            keys[extra] = labels[14];
            vals[extra++] = s.getFirstTerminus();
        }
        String[][] arrivals = s.getTimetable(labels[41]);
        keys[extra] = labels[15];
        if (arrivals == null) {
            vals[extra] = labels[20];
        } else {
            vals[extra] = buildStopInfo(s);
        }
        Main.showColoredList(this,
            s.getName(), keys, vals, null, super.slotIds[3],
            super.slotCaches[3], super.slotArrays[3],
            this.stopMenu);
        super.phase = 9;
    }

    private void showArrivals(BusLine s, int dir) {
        Main.initScreen();
        // Offers the two directions, first terminus at index 0, with dir preselected. Selecting
        // index 0 asks for stops with the flag true (see phase 10).
        String pf = labels[21];
        Main.showMenuScreen(this,
            new StringBuffer()
                .append(s.getId()).append(": ")
                .append(labels[17]).toString(),
            new String[] {
                new StringBuffer()
                    .append(pf).append(s.getFirstTerminus())
                    .toString(),
                new StringBuffer()
                    .append(pf).append(s.getSecondTerminus())
                    .toString()
            }, null, null, null, dir,
            super.slotIds[4], super.slotCaches[4],
            super.slotArrays[4], Main.backSelectCommands);
        super.phase = 10;
    }

    private void showRoutes(Route[] routes, int i) {
        Main.initScreen();
        String[] items = new String[routes.length];
        for (int j = 0; j < routes.length; j++) {
            // Each row is labels[24] + id and the route name, plus the line summary when the route
            // has lines.
            items[j] = new StringBuffer()
                .append(labels[24])
                .append(routes[j].getId())
                .append('\n').append(routes[j].getName())
                .toString();
            if (routes[j].getStops().length > 0) {
                items[j] = new StringBuffer()
                    .append(items[j])
                    .append('\n')
                    .append(routes[j].getStopNames())
                    .toString();
            }
        }
        // The title names the terminus of the chosen direction: the first for index 0, otherwise
        // the second.
        Main.showMenuScreen(this,
            new StringBuffer()
                .append(this.selectedStop.getId())
                .append(": ").append(labels[21])
                .append(this.directionIndex == 0
                    ? this.selectedStop.getFirstTerminus()
                    : this.selectedStop.getSecondTerminus())
                .toString(), items, null, null, null, i,
            super.slotIds[5], super.slotCaches[5],
            super.slotArrays[5], Main.backSelectCommands);
        super.phase = 13;
    }

    private void showRouteDetail(Route r) {
        Main.initScreen();
        String[] vals;
        String[] keys;
        Command[] cmds;
        BusLine[] stops = r.getStops();
        // Routes with lines get a fourth row holding every line's number and timetable, separated
        // by blank lines.
        if (stops.length > 0) {
            String stopInfo = "";
            for (int i = 0; i < stops.length; i++) {
                if (i > 0) {
                    stopInfo = new StringBuffer()
                        .append(stopInfo)
                        .append("\n\n").toString();
                }
                stopInfo = new StringBuffer()
                    .append(stopInfo)
                    .append(labels[30])
                    .append(stops[i].getId())
                    .append('\n')
                    .append(buildStopInfo(stops[i]))
                    .toString();
            }
            keys = new String[] {
                labels[26], labels[27], labels[28],
                labels[29]
            };
            vals = new String[] {
                r.getName(), r.getShortName(), r.getStopNames(), stopInfo
            };
            // The routeStop menus also offer detailCommand; they are used only when the route has
            // lines to list.
            cmds = Favorites.contains(r.getId())
                ? this.routeStopMenuWithRemoveByName
                : this.routeStopMenu;
        } else {
            keys = new String[] {
                labels[26], labels[27], labels[28]
            };
            vals = new String[] {
                r.getName(), r.getShortName(), r.getStopNames()
            };
            cmds = Favorites.contains(r.getId())
                ? this.routeMenuWithRemoveByName
                : this.routeMenu;
        }
        Main.showColoredList(this,
            new StringBuffer()
                .append(labels[25]).append(r.getId())
                .toString(),
            keys, vals, null, super.slotIds[6],
            super.slotCaches[6], super.slotArrays[6],
            cmds);
        super.phase = 14;
    }

    private void showStops(BusLine[] stops, int i) {
        Main.initScreen();
        String[] items = new String[stops.length];
        for (int j = 0; j < stops.length; j++) {
            items[j] = stops[j].getName();
        }
        Main.showMenuScreen(this,
            labels[31], items, null, null, null, 0,
            super.slotIds[7], super.slotCaches[7],
            super.slotArrays[7], Main.backSelectCommands);
        super.phase = 15;
    }

    private static String buildStopInfo(BusLine s) {
        String[][] arrivals = s.getTimetable(labels[41]);
        if (arrivals == null) {
            return labels[20];
        }
        // A null or empty timetable gives the labels[20] text.
        if (arrivals.length <= 0) {
            return labels[20];
        }
        String info = "";
        for (int i = 0; i < arrivals.length; i++) {
            for (int j = 0; j < arrivals[i].length; j++) {
                // Entries are joined by newlines, with none before the first. Column j == 0 is the
                // first terminus and any other column the second. getDayTypes() must have at
                // least arrivals.length entries.
                if (i > 0 || j > 0) {
                    info = new StringBuffer()
                        .append(info).append('\n')
                        .toString();
                }
                info = new StringBuffer()
                    .append(info)
                    .append(s.getDayTypes()[i])
                    .append(labels[16])
                    .append(j == 0 ? s.getFirstTerminus() : s.getSecondTerminus())
                    .append(": ").append(arrivals[i][j])
                    .toString();
            }
        }
        return info;
    }

    public final void onScheduleLoaded(BusLine[][] stops,
                                       Exception ex) {
        if (stops != null) {
            this.stopGroups = stops;
            Main.dismissProgress();
            this.showLineMenu(0);
        } else {
            String errMsg;
            String title;
            if (ex instanceof SecurityException) {
                title = labels[8];
                errMsg = labels[9];
            } else {
                title = labels[6];
                errMsg = ex.getMessage();
                // Falls back to the generic labels[7] text when the exception has no usable
                // message or is an IOException or NetworkException. SecurityException gets its own
                // title and text (labels 8 and 9). The same mapping is repeated in every load
                // callback. ex must be non-null whenever stops is null, or getMessage() throws.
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
            // Phase 3 lets OK dismiss the alert and leave the module through the base back
            // handling.
            super.phase = 3;
        }
    }

    public final void onLinesLoaded(String[] shortIds,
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

    public final void onLineLoaded(BusLine s,
                                    Exception ex) {
        if (s != null) {
            this.selectedStop = s;
            Main.dismissProgress();
            this.showStopDetail(s);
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
            // Phase 8 returns to the page menu or stop list on OK, matching the cancel path of
            // phase 7.
            super.phase = 8;
        }
    }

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
            super.phase = 12;
        }
    }

    public final void onArrivalsLoaded(String[] lineIds,
                                        boolean[] dirFlags,
                                        String[] headsigns,
                                        int[][] times,
                                        Exception ex) {
        Main.dismissProgress();
        if (lineIds != null) {
            String[] keys = new String[lineIds.length];
            String[] vals = new String[lineIds.length];
            for (int w = 0; w < lineIds.length; w++) {
                keys[w] = new StringBuffer()
                    .append(lineIds[w])
                    .append(": ").append(headsigns[w])
                    .toString();
                vals[w] = dirFlags[w]
                    ? labels[36] : labels[35];
                // Times are in seconds. Under 60 shows labels[39], 1200 or more shows labels[40],
                // and anything else shows whole minutes truncated, so 150 becomes "2 mins.".
                // lineIds, dirFlags, headsigns and times are parallel arrays, and each times[w]
                // needs at least two entries.
                if (times[w][0] < 60) {
                    vals[w] += labels[39];
                } else if (times[w][0] >= 1200) {
                    vals[w] += labels[40];
                } else {
                    vals[w] += times[w][0] / 60
                        + " mins.";
                }
                // A second arrival is listed only when its time is positive.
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
            Main.showColoredList(this,
                labels[34], keys, vals, null,
                super.slotIds[8], super.slotCaches[8],
                super.slotArrays[8], Main.backCommands);
            // Phase 18 only accepts back, which returns to the route detail.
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
            super.phase = 17;
        }
    }

    protected final void loadData(int eventId,
                                     int slotIndex) {
        ResourceStore rsA = super.dataRecord.load(
            eventId, -1, null);
        ResourceStore rsB = super.textRecord.load(
            eventId, slotIndex, null);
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
        // These Commands use type 1, Command.SCREEN in MIDP, with the given priorities.
        // removeCommand and removeByNameCommand share priority 2; each menu holds only one of
        // them.
        this.primaryCommand = new Command(labels[18],
            1, 0);
        this.detailCommand = new Command(labels[19],
            1, 1);
        this.removeCommand = new Command(labels[43],
            1, 2);
        this.removeByNameCommand = new Command(labels[44],
            1, 2);
        // Four menus for route detail: with or without the stop-list command, and with the add or
        // the remove command depending on Favorites membership.
        this.routeStopMenu = new Command[4];
        this.routeStopMenu[0] = this.primaryCommand;
        this.routeStopMenu[1] = this.detailCommand;
        this.routeStopMenu[2] = Main.backCommand;
        this.routeStopMenu[3] = this.removeCommand;
        this.routeStopMenuWithRemoveByName =
            new Command[4];
        this.routeStopMenuWithRemoveByName[0] =
            this.primaryCommand;
        this.routeStopMenuWithRemoveByName[1] =
            this.detailCommand;
        this.routeStopMenuWithRemoveByName[2] = Main.backCommand;
        this.routeStopMenuWithRemoveByName[3] =
            this.removeByNameCommand;
        this.routeMenu = new Command[3];
        this.routeMenu[0] = this.primaryCommand;
        this.routeMenu[1] = Main.backCommand;
        this.routeMenu[2] = this.removeCommand;
        this.routeMenuWithRemoveByName = new Command[3];
        this.routeMenuWithRemoveByName[0] =
            this.primaryCommand;
        this.routeMenuWithRemoveByName[1] = Main.backCommand;
        this.routeMenuWithRemoveByName[2] =
            this.removeByNameCommand;
        this.infoCommand = new Command(labels[17],
            1, 0);
        this.mapCommand = new Command(labels[42],
            1, 1);
        this.stopMenu = new Command[3];
        this.stopMenu[0] = this.infoCommand;
        this.stopMenu[1] = this.mapCommand;
        this.stopMenu[2] = Main.backCommand;
        rsA.close();
        rsB.close();
        // Language 0 selects the "es" culture, and any other language selects "en".
        EmtWebServices.setCultureInfo(ModuleManager.getCurrentLanguageId() == 0
            ? "es" : "en");
        EmtWebServices.setStatistics(System.getProperty(
            "microedition.platform"));
    }

    public final void saveData() {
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
        dsA.close();
        dsB.close();
    }

    public final int getStateType() {
        return 21;
    }
}
