package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Screen that shows a map of one line and its stop markers, plus the forms and lists reached from
 * it. The field phase records which screen is showing; commandAction dispatches on it, and any
 * command a phase does not handle goes to the base class.
 */
public final class StopMapScreen extends BaseModule implements ServiceCallback {
  private static String[] texts;
  private Command nextCommand;
  private Command prevCommand;
  private Command personCommand;
  private Command[] mapCommands;
  private Command[] mapCommandsAlt;
  private Command routeCommand;
  private Command stopsCommand;
  private Command timesCommand;
  private Command timesCommandAlt;
  private Command[] lineMenuCommands;
  private Command[] lineMenuCommandsAlt;
  private Command[] stopMenuCommands;
  private Command[] stopMenuCommandsAlt;
  private Command backCommand;
  private Command infoCommand;
  private Command[] stopLinesCommands;
  private int groupIndex = -1;
  private int subIndex = -1;
  private int lineNumber;
  private Image defaultIcon = null;
  private static final String[] lineIconKeys = {"3958", "3958"};
  private Image stopIcon = null;
  private static final String[] selectedStopKeys = {"paradaSeleccionada", "paradaSeleccionada"};
  private Image stopIconAlt = null;
  private static final String[] unselectedStopKeys = {"paradaNoSeleccionada", "paradaNoSeleccionada"};
  private Image personIcon = null;
  private static final String[] personKeys = {"persona", "persona"};
  private boolean personPositioned;
  private double personLon;
  private double personLat;
  private Vector[][] stopNames;
  private Vector[][] stopTimes;
  private Vector[][] stopLats;
  private Vector[][] stopLons;
  private Route currentLine;
  private Route previousLine;
  private BusLine currentStop;
  private Route[] lines;
  private boolean selectingLine;
  private int stopChoice;
  private int routeChoice;
  private int directionChoice;
  private MapImageView currentRoute;

  public StopMapScreen(CompositeModule modules, int id, int[] config) {
    super(modules, id, config);
  }

  /**
   * Builds one line per timetable entry. Row n uses the direction name for n, with the outbound
   * destination for column 0 and the inbound destination for every other column. A null or empty
   * timetable gives a single fixed text.
   */
  private static String describeLines(BusLine stop) {
    String[][] entries = stop.getTimetable(texts[18]);
    if (entries == null) return texts[17];
    if (entries.length <= 0) return texts[17];
    String lines = "";
    for (int n = 0; n < entries.length; n++) {
      for (int m = 0; m < entries[n].length; m++) {
        // A newline goes before every entry except the first.
        if ((n > 0) || (m > 0)) lines += "\n";
        lines += stop.getDayTypes()[n] + texts[15] + (m == 0 ? stop.getFirstTerminus() : stop.getSecondTerminus()) + ": " + entries[n][m];
      }
    }
    return lines;
  }

  public final void setGridCell(int x, int y) {
    groupIndex = x;
    subIndex = y;
  }

  /**
   * A line with stops gets an extra status field. The command set depends on whether the line is
   * already a favorite, so the menu offers either add or remove.
   */
  private void showRouteMenu(Route line) {
    Main.initScreen();
    BusLine[] stops = line.getStops();
    String[] labels = null;
    String[] values = null;
    Command[] cmds = null;
    if (stops.length > 0) {
      String status = "";
      for (int n = 0; n < stops.length; n++) {
        if (n > 0) status += "\n\n";
        status += texts[33] + stops[n].getId() + "\n" + describeLines(stops[n]);
      }
      labels = new String[] {texts[5], texts[6], texts[7], texts[8]};
      values = new String[] {line.getName(), line.getShortName(), line.getStopNames(), status};
      cmds = (Favorites.contains(line.getId()) ? lineMenuCommandsAlt : lineMenuCommands);
    } else {
      labels = new String[] {texts[5], texts[6], texts[7]};
      values = new String[] {line.getName(), line.getShortName(), line.getStopNames()};
      cmds = (Favorites.contains(line.getId()) ? stopMenuCommandsAlt : stopMenuCommands);
    }
    Main.showColoredList(this, texts[4] + line.getId(), labels, values, null, slotIds[1], slotCaches[1], slotArrays[1], cmds);
    phase = 4;
  }

  private void showStopList(BusLine[] stops, int sel) {
    Main.initScreen();
    String[] labels = new String[stops.length];
    for (int n = 0; n < stops.length; n++) labels[n] = stops[n].getName();
		
    Main.showMenuScreen(this, texts[10], labels, null, null, null, sel, slotIds[2], slotCaches[2], slotArrays[2], Main.languageBackCommands);
    phase = 5;
  }
	
  private void showStopMenu(BusLine line) {
    Main.initScreen();
    // There are always two fields, the number first and the times last. Each destination that is
    // present adds one field, so a stop with both destinations gets four fields.
    int fieldCount = 2 + (line.getSecondTerminus() == null ? 0 : 1) + (line.getFirstTerminus() == null ? 0 : 1);
    String[] labels = new String[fieldCount];
    String[] values = new String[fieldCount];
    labels[0] = texts[11];
    values[0] = line.getId();
    int n = 1;
    if (line.getSecondTerminus() != null) {
      labels[n] = texts[12];
      values[n] = line.getSecondTerminus();
      n++;
    }
    if (line.getFirstTerminus() != null) {
      labels[n] = texts[13];
      values[n] = line.getFirstTerminus();
      n++; 
    }
    String[][] routes = line.getTimetable(texts[18]);
    labels[n] = texts[14];
    values[n] = (routes == null ? texts[17] : describeLines(line));
    Main.showColoredList(this, line.getName(), labels, values, null, slotIds[3], slotCaches[3], slotArrays[3], stopLinesCommands);
    phase = 6;
  }
	
  /**
   * Index 0 is the outbound row and index 1 the inbound row, matching the direction mapping in
   * phase 13 and in onStopsLoaded. dir chooses the preselected row.
   */
  private void showStopLinesMenu(BusLine stop, int dir) {
    Main.initScreen();
    String[] lines =
      new String[] {texts[39] + stop.getFirstTerminus(),
                    texts[39] + stop.getSecondTerminus()};
    Main.showMenuScreen(this, stop.getId() + ": " + texts[16], lines, null, null, null, dir, slotIds[5], slotCaches[5], slotArrays[5], Main.languageBackCommands);
    phase = 13;
  }

  public final void commandAction(Command cmd, Displayable scr) {
    boolean handled = false;
    switch (phase) {
    case 2:
      if ((cmd == Main.languageCommand) || (cmd == List.SELECT_COMMAND)) {
        stopChoice = Main.getSelectedIndex();
        // The selected list index is used as an index into the stop names of the current grid
        // cell.
        String sid = (String) stopNames[groupIndex][subIndex].elementAt(stopChoice);
        // The radius is passed as the string "1".
        Main.showProgressDialog(texts[2], texts[3], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
        phase = 3;
        EmtWebServices.getStopsFromStopWithRadius(this, sid, "1");
        handled = true;
      } else if (cmd == Main.menuCommand) {
        Main.layoutCarousel();
        handled = true;
      } else if (cmd == nextCommand) {
        // Line numbers step only within 0 to 21, so pressing next or previous at either end does
        // nothing.
        if (lineNumber < 21) showLine(lineNumber + 1);
        handled = true;
      } else if (cmd == prevCommand) {
        if (lineNumber > 0) showLine(lineNumber - 1);
        handled = true;
      } else if (cmd == personCommand) {
        // If the request cannot even start, an alert is shown in phase 20. Accepting it returns to
        // the map.
        if (!GpsLocator.requestLocation(this)) {
          Main.showMessageBox(texts[44], texts[45], ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
          phase = 20;
        }
        handled = true;
      } else if (cmd == Main.backCommand) {
        // Back leaves the module (the base class does it); what still runs for the map stops
        // first: the GPS request and the stop catalog load, which the next visit starts again.
        if (TextUtils.soportaGPS()) GpsLocator.stopLocation();
        EmtWebServices.cancel();
      }
      break;
    case 3:
      if (cmd == Main.cancelCommand) {
        EmtWebServices.cancel();
        Main.dismissProgress();
        phase = 2;
        handled = true;
      }
      break;
    case 4:
      // Every branch here refers to currentLine, which is set before phase 4 is entered.
      if (cmd == routeCommand) {
        String eid = currentLine.getId();
        Main.showProgressDialog(texts[24], texts[25], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
        phase = 8;
        EmtWebServices.getStopArrivals(this, eid);
        handled = true;
      } else if (cmd == stopsCommand) {
        showStopList(currentLine.getStops(), 0);
        handled = true;
      } else if (cmd == timesCommand) {
        Main.initScreen();
        // The menu is rebuilt after the change so that it shows the opposite command set,
        // switching between add and remove.
        Favorites.add(currentLine);
        showRouteMenu(currentLine);
        handled = true;
      } else if (cmd == timesCommandAlt) {
        Main.initScreen();
        Favorites.remove(currentLine.getId());
        showRouteMenu(currentLine);
        handled = true;
      } else if ((cmd == Main.backCommand) && !selectingLine) {
        redrawMapForLine();
        handled = true;
      } else if (cmd == Main.backCommand) {
        currentLine = previousLine;
        selectingLine = false;
        onStopsLoaded(lines, null);
        handled = true;
      }
      break;
    case 5:
      if ((cmd == Main.languageCommand) || (cmd == List.SELECT_COMMAND)) {
        routeChoice = Main.getSelectedIndex();
        // routeChoice is kept so that the stop list can be reopened with the same row selected
        // after cancel, an error or Back.
        String id = currentLine.getStops()[routeChoice].getId();
        Main.showProgressDialog(texts[34], texts[35], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
        phase = 11;
        EmtWebServices.fetchStopTimetable(this, id);
        handled = true;
      } else if (cmd == Main.backCommand) {
        showRouteMenu(currentLine);
        handled = true;
      }
      break;
    case 6:
      if (cmd == backCommand) {
        showStopLinesMenu(currentStop, 0);
        handled = true;
      } else if (cmd == infoCommand) {
        Debug.logMessage(5, "ModuloMapa.commandAction cmd=verEsquema");
        BusLine stop = currentStop;
        Debug.logMessage(5, "mostrarEsquemaLinea idLinea=" + stop.getId());
        // The image name is made from the stop number plus "a" or "b", depending on the direction.
        boolean finish = Main.openBrowser("http://www.emtmadrid.es/data/mapasLineas/linea" + stop.getId() + (stop.isForward() ? "a" : "b") + ".png");
        Debug.logMessage(5, "iniciarNavegadorExterno finalizarAplicacion=" + finish);
        // openUrl returning true means the application has to close so the browser can run.
        // Accepting the alert in phase 17 exits.
        if (finish) {
          Main.showMessageBox(ModuleManager.getSystemText(11), ModuleManager.getSystemText(12), ModuleManager.getModuleInfo(2),
                 ModuleManager.getModuleData(2), Main.acceptCommands);
          phase = 17;
        }
        handled = true;
      } else if (cmd == Main.backCommand) {
        showStopList(currentLine.getStops(), routeChoice);
        handled = true;
      }
      break;
    case 7:
      if ((cmd == Main.acceptCommand) || (cmd == List.SELECT_COMMAND)) {
        Main.dismissScreen();
        phase = 2;
        handled = true;
      }
      break;
    case 8:
      if (cmd == Main.cancelCommand) {
        EmtWebServices.cancel();
        Main.dismissProgress();
        phase = 4;
        handled = true;
      }
      break;
    case 9:
      if ((cmd == Main.acceptCommand) || (cmd == List.SELECT_COMMAND)) {
        Main.dismissScreen();
        showRouteMenu(currentLine);
        handled = true;
      }
      break;
    case 10:
      if (cmd == Main.backCommand) {
        showRouteMenu(currentLine);
        handled = true;
      }
      break;
    case 11:
      // Cancelling a timetable request returns to the stop list with the earlier selection, not to
      // the map.
      if (cmd == Main.cancelCommand) {
        EmtWebServices.cancel();
        Main.dismissProgress();
        showStopList(currentLine.getStops(), routeChoice);
        handled = true;
      }
      break;
    case 12:
      if ((cmd == Main.acceptCommand) || (cmd == List.SELECT_COMMAND)) {
        Main.dismissScreen();
        showStopList(currentLine.getStops(), routeChoice);
        handled = true;
      }
      break;
    case 13:
      if ((cmd == Main.languageCommand) || (cmd == List.SELECT_COMMAND)) {
        directionChoice = Main.getSelectedIndex();
        String id = currentStop.getId();
        // Row 0 is the outbound direction, and it is passed as true.
        boolean dir = (directionChoice == 0);
        Main.showProgressDialog(texts[36], texts[37], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
        phase = 14;
        EmtWebServices.fetchStopsByLine(this, id, dir);
        handled = true;
      } else if (cmd == Main.backCommand) {
        showStopMenu(currentStop);
        handled = true;
      }
      break;
    case 14:
      if (cmd == Main.cancelCommand) {
        EmtWebServices.cancel();
        Main.dismissProgress();
        showStopLinesMenu(currentStop, directionChoice);
        handled = true;
      }
      break;
    case 15:
      if ((cmd == Main.acceptCommand) || (cmd == List.SELECT_COMMAND)) {
        Main.dismissScreen();
        showStopLinesMenu(currentStop, directionChoice);
        handled = true;
      }
      break;
    case 16:
      if ((cmd == Main.languageCommand) || (cmd == List.SELECT_COMMAND)) {
        previousLine = currentLine;
        selectingLine = true;
        // lines holds the array passed to onStopsLoaded, so the list index maps straight to a Route.
        currentLine = lines[Main.getSelectedIndex()];
        showRouteMenu(currentLine);
        handled = true;
      } else if (cmd == Main.backCommand) {
        showStopLinesMenu(currentStop, directionChoice);
        handled = true;
      }
      break;
    case 17:
      if (cmd == Main.acceptCommand) {
        Main.exitApp();
        handled = true;
      }
      break;
    case 18:
      if ((cmd == Main.acceptCommand) || (cmd == List.SELECT_COMMAND)) {
        Main.dismissScreen();
        phase = 2;
        handled = true;
      }
      break;
    case 19:
      if ((cmd == Main.acceptCommand) || (cmd == List.SELECT_COMMAND)) {
        Main.dismissScreen();
        phase = 2;
        handled = true;
      } else if (cmd == Main.cancelCommand) {
        GpsLocator.stopLocation();
        Main.dismissScreen();
        phase = 2;
        handled = true;
      }
      break;
    case 20:
      if ((cmd == Main.acceptCommand) || (cmd == List.SELECT_COMMAND)) {
        Main.dismissScreen();
        phase = 2;
        handled = true;
      }
      break;
    default:
    }
    if (!handled) super.commandAction(cmd, scr);
  }

  public final void advance() {
    showLineAt(12, -3.703526, 40.41685);
  }

  protected final void clearState() {}
  protected final void loadData(int slotCount, int slotId) {
    ResourceStore slots = dataRecord.load(slotCount, -1, null);
    ResourceStore id = textRecord.load(slotCount, slotId, null);
    // title and subtitle are read first, then menu items and state, because saveData writes them back
    // in the same order.
    title = id.readString();
    subtitle = id.readString();
    readMenuItems(slots, id);
    readState(slots);
    // Exactly 50 strings are read in a fixed order, and every texts[n] index in this class depends
    // on that order. Inserting a string shifts all later labels.
    texts = new String[50];
    for (int n = 0; n < texts.length; n++) texts[n] = id.readString();
    nextCommand = new Command(texts[0], 1, 2);
    prevCommand = new Command(texts[1], 1, 3);
    personCommand = new Command(texts[43], 1, 4);
    // With GPS the person command goes in the last slot of both map command sets. Without GPS the
    // arrays are one shorter, so the shared slots 0 to 3 (and 0 to 2) stay the same either way.
    if (TextUtils.soportaGPS()) {
      mapCommands = new Command[5];
      mapCommandsAlt = new Command[4];
      mapCommands[4] = personCommand;
      mapCommandsAlt[3] = personCommand;
    } else {
      mapCommands = new Command[4];
      mapCommandsAlt = new Command[3];
    }
    mapCommands[0] = Main.languageCommand;
    mapCommands[1] = Main.backCommand;
    mapCommands[2] = nextCommand;
    mapCommands[3] = prevCommand;
    mapCommandsAlt[0] = Main.backCommand;
    mapCommandsAlt[1] = nextCommand;
    mapCommandsAlt[2] = prevCommand;
    routeCommand = new Command(texts[23], 1, 0);
    stopsCommand = new Command(texts[9], 1, 1);
    timesCommand = new Command(texts[48], 1, 2);
    timesCommandAlt = new Command(texts[49], 1, 2);
    lineMenuCommands = new Command[4];
    lineMenuCommands[0] = routeCommand;
    lineMenuCommands[1] = stopsCommand;
    lineMenuCommands[2] = Main.backCommand;
    lineMenuCommands[3] = timesCommand;
    lineMenuCommandsAlt = new Command[4];
    lineMenuCommandsAlt[0] = routeCommand;
    lineMenuCommandsAlt[1] = stopsCommand;
    lineMenuCommandsAlt[2] = Main.backCommand;
    lineMenuCommandsAlt[3] = timesCommandAlt;
    stopMenuCommands = new Command[3];
    stopMenuCommands[0] = routeCommand;
    stopMenuCommands[1] = Main.backCommand;
    stopMenuCommands[2] = timesCommand;
    stopMenuCommandsAlt = new Command[3];
    stopMenuCommandsAlt[0] = routeCommand;
    stopMenuCommandsAlt[1] = Main.backCommand;
    stopMenuCommandsAlt[2] = timesCommandAlt;
    backCommand = new Command(texts[16], 1, 0);
    infoCommand = new Command(texts[40], 1, 1);
    stopLinesCommands = new Command[3];
    stopLinesCommands[0] = backCommand;
    stopLinesCommands[1] = infoCommand;
    stopLinesCommands[2] = Main.backCommand;
    slots.close();
    id.close();
    // Language id 0 selects Spanish responses and any other id selects English.
    EmtWebServices.setCultureInfo(ModuleManager.getCurrentLanguageId() == 0 ? "es" : "en");
    EmtWebServices.setStatistics(System.getProperty("microedition.platform"));
    EmtWebServices.setRadius(SettingsScreen.getStoredLimit());
    // This request runs in the background and its result arrives in onStopsLoaded. stopNames stays
    // null until then, and buildMap handles that.
    EmtWebServices.requestStopMap(this);
    try {
      defaultIcon = new ImageResource(lineIconKeys, 0, null).loadIcon(0, language, Main.getChoiceWindow());
      stopIcon = new ImageResource(selectedStopKeys, 0, null).loadIcon(0, language, Main.getChoiceWindow());
      stopIconAlt = new ImageResource(unselectedStopKeys, 0, null).loadIcon(0, language, Main.getChoiceWindow());
      personIcon = new ImageResource(personKeys, 0, null).loadIcon(0, language, Main.getChoiceWindow());
    } catch (Exception e) {
      Debug.logMessage(1, "ModuloMapa.cargarDatos2(): error al cargar los iconos de parada.");
      Debug.logException(1, e);
    }
  }

  public final void panMap(int dx, int dy) {
    // This is the fixed default center, used until a map view exists. The two values replace the
    // stored grid cell indexes.
    double[] center = {-3.703526, 40.41685};
    if (currentRoute != null) center = currentRoute.getCenter();
    buildMap(lineNumber, center[0], center[1], dx, dy);
  }
	
  private void redrawMapForLine() {
    // A line number of 0 or less falls back to line 12.
    int line = (lineNumber > 0 ? lineNumber : 12);
    double[] center = {-3.703526, 40.41685};
    if (currentRoute != null) center = currentRoute.getCenter();
    showLineAt(line, center[0], center[1]);
  }
	
  private void showLine(int line) {
    double[] center = {-3.703526, 40.41685};
    if (currentRoute != null) center = currentRoute.getCenter();
    showLineAt(line, center[0], center[1]);
  }
	
  private void showLineAt(int line, double lon, double lat) {
    buildMap(line, lon, lat, groupIndex, subIndex);
  }
	
  /**
   * Every map redraw goes through here. It stores the line and grid cell, rebuilds the map view,
   * and leaves the screen in phase 2.
   */
  private void buildMap(int routeId, double cx, double cy, int groupIndex, int subIndex) {
    Main.initScreen();
    this.groupIndex = groupIndex;
    this.subIndex = subIndex;
    lineNumber = routeId;
    currentRoute = new MapImageView(this, cx, cy, routeId, -1, -1);
    int[] offset = currentRoute.latLngToPixel(cx, cy);
    // The anchor is 3/8 of the screen size plus the map offset of the requested center. For
    // example, a 240x320 area with a zero offset puts the anchor at (90, 120). Every marker is
    // placed relative to this point.
    int[] center = {BaseScreen.touchRegions[1][0] * 3 / 8 + offset[0], BaseScreen.touchRegions[1][1] * 3 / 8 + offset[1]};
    // Without a loaded catalog or a grid cell, or for a line below 14, there is a single placeholder marker
    // instead of one marker per stop.
    int stopCount = (stopNames == null || lineNumber < 14 || groupIndex < 0 || subIndex < 0 ? 1 : stopNames[groupIndex][subIndex].size());
    // the user's position is drawn as one extra marker at the end
    if (personPositioned) stopCount++;
    String[] stopFullNames = new String[stopCount];
    int[] stopXs = new int[stopCount];
    int[] stopYs = new int[stopCount];
    Image[] stopIcons = new Image[stopCount];
    Image[] stopIconAlts = new Image[stopCount];
    boolean[] stopSelected = new boolean[stopCount];
    if (stopNames != null && lineNumber >= 14 && groupIndex >= 0 && subIndex >= 0) {
      // The last slot is skipped when the user's position is shown, because that slot is filled
      // below.
      for (int n = 0; n < stopCount - (personPositioned ? 1 : 0); n++) {
        // The four catalog vectors are parallel: element n of names, times, lats and lons all
        // describe the same stop in the same grid cell.
        stopFullNames[n] = (String) stopNames[groupIndex][subIndex].elementAt(n) + ": " + (String) stopTimes[groupIndex][subIndex].elementAt(n);
        int[] stop = currentRoute.latLngToPixel(((Double) stopLats[groupIndex][subIndex].elementAt(n)).doubleValue(),
                                         ((Double) stopLons[groupIndex][subIndex].elementAt(n)).doubleValue());
        stopXs[n] = stop[0] + center[0];
        stopYs[n] = stop[1] + center[1];
        stopIcons[n] = stopIcon;
        stopIconAlts[n] = stopIconAlt;
        stopSelected[n] = true;
      }
    } else {
      // The placeholder sits exactly on the anchor and cannot be selected.
      stopFullNames[0] = "";
      stopXs[0] = center[0];
      stopYs[0] = center[1];
      stopIcons[0] = defaultIcon;
      stopIconAlts[0] = defaultIcon;
      stopSelected[0] = false;
    }
    if (personPositioned) {
      stopFullNames[stopCount - 1] = "";
      int[] pos = currentRoute.latLngToPixel(personLon, personLat);
      stopXs[stopCount - 1] = center[0] + pos[0];
      stopYs[stopCount - 1] = center[1] + pos[1];
      stopIcons[stopCount - 1] = personIcon;
      stopIconAlts[stopCount - 1] = personIcon;
      stopSelected[stopCount - 1] = false;
    }
    Command[][] cmds = {mapCommands, mapCommandsAlt};
    Main.showCarousel(this, currentRoute, stopFullNames, stopIcons, stopIconAlts, stopXs, stopYs, null, null, stopSelected,
              0, false, false, false, slotIds[0], slotCaches[0], slotArrays[0], cmds);
    Main.carouselScreen.setModes(true, true);
    phase = 2;
  }
	
  public final void onStopsLoaded(Vector[][] names, Vector[][] times, Vector[][] lats, Vector[][] lons, Exception error) {
    if (names != null) {
      stopNames = names;
      stopTimes = times;
      stopLats = lats;
      stopLons = lons;
      // The map is redrawn only when the current line draws stop markers. Otherwise the data is
      // stored for later use.
      if (lineNumber >= 14) redrawMapForLine();
    } else {
      String msg1;
      String msg2;
      // Every error callback here follows the same rule. A SecurityException gets its own pair of
      // texts. Otherwise the exception message is shown, unless it is empty or comes from an I/O
      // or network failure, in which case a generic text is used.
      if (error instanceof SecurityException) {
        msg1 = texts[21];
        msg2 = texts[22];
      } else {
        msg1 = texts[41];
        msg2 = error.getMessage();
        if ((msg2 == null) || (msg2.equals("")) || (error instanceof IOException) || (error instanceof NetworkException)) {
          msg2 = texts[42];
        }
      }
      Main.showMessageBox(msg1, msg2, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
      phase = 7;
    }
  }
	
  public final void onStopsLoaded(Route[] all, Exception error) {
    if (all != null) {
      lines = all;
      Main.dismissProgress();
      Main.initScreen();
      Main.showMenuScreen(this, currentStop.getId() + ": " + texts[39] + (directionChoice == 0 ? currentStop.getFirstTerminus() : currentStop.getSecondTerminus()),
                      getComboValues(all), null, null, null, 0, slotIds[6], slotCaches[6], slotArrays[6], Main.languageBackCommands);
      phase = 16;
    } else {
      String msg1;
      String msg2;
      if (error instanceof SecurityException) {
        msg1 = texts[21];
        msg2 = texts[22];
      } else {
        msg1 = texts[19];
        msg2 = error.getMessage();
        if ((msg2 == null) || (msg2.equals("")) || (error instanceof IOException) || (error instanceof NetworkException))
          msg2 = texts[20];
      }
      Main.showMessageBox(msg1, msg2, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
      phase = 15;
    }
  }
	
  public final void onLinesLoaded(String[] lines, String[] froms, boolean[] balances, Route[][] stopsPerLine, 
                                        double[] latitudes, double[] longitudes, Exception error) {}
	
  private static String[] getComboValues(Route[] all) {
    String[] values = new String[all.length];
    for (int n = 0; n < all.length; n++) {
      values[n] = texts[38] + all[n].getId() + "\n" + all[n].getName();
      // Stop names are appended only for routes that have stops.
      if (all[n].getStops().length > 0) values[n] += "\n" + all[n].getStopNames();
    }
    return values;
  }

  public final void onArrivalsLoaded(String[] lines, boolean[] detours, String[] destinies, int[][] etas, Exception error) {
    Main.dismissProgress();
    if (lines != null) {
      String[] labels = new String[lines.length];
      String[] values = new String[lines.length];
      for (int n = 0; n < lines.length; n++) {
        labels[n] = lines[n] + ": " + destinies[n];
        values[n] = detours[n] ? texts[28] : texts[27];
        // ETAs are in seconds. Under 60 shows one fixed text, 1200 or more shows another, and
        // anything in between shows whole minutes, rounded down. For example, 185 gives "3 mins.".
        if (etas[n][0] < 60) values[n] += texts[31];
        else if (etas[n][0] >= 1200) values[n] += texts[32];
        else values[n] += (etas[n][0] / 60) + " mins.";
        // A second arrival is shown only when its ETA is positive.
        if (etas[n][1] > 0) {
          values[n] += "\n" + (detours[n] ? texts[30] : texts[29]);
          if (etas[n][1] < 60) values[n] += texts[31];
          else if (etas[n][1] >= 1200) values[n] += texts[32];
          else values[n] += (etas[n][1] / 60) + " mins.";
        }
      }
      Main.showColoredList(this, texts[26], labels, values, null, slotIds[4], slotCaches[4], slotArrays[4], Main.backCommands);
      phase = 10;
    } else {
      String msg1;
      String msg2;
      if (error instanceof SecurityException) {
        msg1 = texts[21];
        msg2 = texts[22];
      } else {
        msg1 = texts[19];
        msg2 = error.getMessage();
        if ((msg2 == null) || (msg2.equals("")) || (error instanceof IOException) || (error instanceof NetworkException))
          msg2 = texts[20];
      }
      Main.showMessageBox(msg1, msg2, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
      phase = 9;
    }
  }
	
  public final void onLineLoaded(BusLine stop, Exception error) {
    if (stop != null) {
      currentStop = stop;
      Main.dismissProgress();
      showStopMenu(stop);
    } else {
      String msg1;
      String msg2;
      if (error instanceof SecurityException) {
        msg1 = texts[21];
        msg2 = texts[22];
      } else {
        msg1 = texts[19];
        msg2 = error.getMessage();
        if ((msg2 == null) || (msg2.equals("")) || (error instanceof IOException) || (error instanceof NetworkException))
          msg2 = texts[20];
      }
      Main.showMessageBox(msg1, msg2, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
      phase = 12;
    }
  }
	
  public final void onScheduleLoaded(BusLine[][] times, Exception error) {}

  public final void onStopsLocated(Route[] stops, double leftLon, double rightLat, Exception error) {
    Main.dismissProgress();
    boolean nearStops = ((stops != null) && stops.length > 0);
    if (nearStops) {
      // Only the first result is used.
      currentLine = stops[0];
      selectingLine = false;
      showRouteMenu(currentLine);
    } else {
      String msg1;
      String msg2;
      // A non-null empty result means nothing was found. That case is reported without reading
      // error, which may be null.
      if (stops != null) {
        msg1 = texts[19];
        msg2 = texts[20];
      } else if (error instanceof SecurityException) {
        msg1 = texts[21];
        msg2 = texts[22];
      } else {
        msg1 = texts[19];
        msg2 = error.getMessage();
        if ((msg2 == null) || (msg2.equals("")) || (error instanceof IOException) || (error instanceof NetworkException))
          msg2 = texts[20];
      }
      Main.showMessageBox(msg1, msg2, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
      phase = 18;
    }
  }
	
  public final void onLocation(double lat, double lon, boolean error) {
    // The alert is shown only when it is not already showing, so repeated failures do not stack
    // alerts.
    if (error && (phase != 19)) {
      Main.showMessageBox(texts[46], texts[47], ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCancelCommands);
      phase = 19;
    } else if (!error) {
      personPositioned = true;
      personLon = lon;
      personLat = lat;
      // A fix that arrives while the failure alert is up closes the alert before the map is
      // redrawn around the user.
      if (phase == 19) Main.dismissScreen();
      showLineAt(lineNumber, lon, lat);
    }
  }
	
  public final void saveData() {
    // The write order must match the read order in loadData.
    DataWriter slots = (DataWriter) dataRecord.load(1, -1, null);
    DataWriter id = (DataWriter) textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
    id.writeString(title);
    id.writeString(subtitle);
    writeMenuItems(slots, id);
    writeState(slots);
    for (int n = 0; n < texts.length; n++) id.writeString(texts[n]);
    slots.close();
    id.close();
  }
	
  public final int getStateType() {
    return 22;
  }
}
