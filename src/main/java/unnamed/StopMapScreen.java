/*
 * Shows a zoomable map of stop markers for one grid cell and drives the stop, line, direction and
 * arrival screens reached from it, using the inherited phase field as a state machine. loadData
 * must run first: it reads the texts, builds every command array and starts the background stop
 * catalog request. Results come back through the ServiceCallback methods, each of which shows a
 * list or an error box and sets the phase that commandAction then dispatches on. The shared fields
 * currentStop, currentLine, lineStops and the saved selection indexes let cancel, error and Back
 * paths reopen the earlier screen with the same row selected.
 */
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
 * Screen that shows a map with stop markers, plus the forms and lists reached from
 * it. The field phase records which screen is showing; commandAction dispatches on it, and any
 * command a phase does not handle goes to the base class.
 */
public final class StopMapScreen extends BaseModule implements ServiceCallback {
  /**
   * Localized strings read in loadData and used by fixed index throughout; static so the static
   * helpers describeLines and getComboValues can reach them, and null until loadData runs.
   */
  private static String[] texts;
  private Command nextCommand;
  private Command prevCommand;
  private Command personCommand;
  /**
   * Two carousel command sets handed to showCarousel together; when GPS is supported the person
   * command is appended as the last element of each.
   */
  private Command[] mapCommands;
  private Command[] mapCommandsAlt;
  private Command arrivalsCommand;
  private Command linesCommand;
  private Command addFavoriteCommand;
  private Command removeFavoriteCommand;
  /**
   * The Alt variants differ only in offering remove instead of add favorite; the WithLines
   * variants add the lines command for stops served by lines.
   */
  private Command[] stopMenuWithLinesCommands;
  private Command[] stopMenuWithLinesCommandsAlt;
  private Command[] stopMenuCommands;
  private Command[] stopMenuCommandsAlt;
  private Command routeCommand;
  private Command infoCommand;
  private Command[] lineDetailCommands;
  /**
   * Minus one means no grid cell is chosen, which makes buildMap draw the single placeholder
   * marker.
   */
  private int cellX = -1;
  private int cellY = -1;
  /**
   * Zoom of the last map built; next and previous keep it within 0 to 21, and stop markers appear
   * only from 14 up.
   */
  private int zoom;
  /**
   * Placeholder marker icon; it and the other icons stay null if loading them in loadData fails.
   */
  private Image defaultIcon = null;
  /**
   * Key pairs passed to ImageResource, of which only index 0 is requested.
   */
  private static final String[] lineIconKeys = {"3958", "3958"};
  private Image stopIcon = null;
  private static final String[] selectedStopKeys = {"paradaSeleccionada", "paradaSeleccionada"};
  private Image stopIconAlt = null;
  private static final String[] unselectedStopKeys = {"paradaNoSeleccionada", "paradaNoSeleccionada"};
  private Image personIcon = null;
  private static final String[] personKeys = {"persona", "persona"};
  /**
   * Set by the first successful location fix and not cleared in this class; while true, every map
   * build adds a person marker.
   */
  private boolean personPositioned;
  private double personLon;
  private double personLat;
  /**
   * Stop catalog indexed by grid cell [x][y]; the four arrays hold parallel Vectors with one
   * element per stop.
   */
  private Vector[][] stopCodes;
  private Vector[][] stopNames;
  private Vector[][] stopLats;
  private Vector[][] stopLons;
  /**
   * previousStop keeps the stop to restore when Back leaves a stop that was opened from the line
   * stops list.
   */
  private Route currentStop;
  private Route previousStop;
  private BusLine currentLine;
  /**
   * Stops of the chosen line direction; row n of the line stops list is element n here.
   */
  private Route[] lineStops;
  /**
   * Chooses where Back from the stop detail goes: true returns to the line stops list, false to
   * the map.
   */
  private boolean fromLineStops;
  /**
   * Last selected rows, kept so lists reopen with the same selection after cancel, an error or
   * Back.
   */
  private int stopChoice;
  private int lineChoice;
  private int directionChoice;
  /**
   * View from the last map build; null before the first build, and its center is reused by later
   * redraws.
   */
  private MapImageView mapView;

  public StopMapScreen(CompositeModule owner, int id, int[] args) {
    super(owner, id, args);
  }

  /**
   * Builds one line per timetable entry. Row n uses the direction name for n, with the outbound
   * destination for column 0 and the inbound destination for every other column. A null or empty
   * timetable gives a single fixed text.
   */
  private static String describeLines(BusLine line) {
    // texts[18] is the argument the timetable lookup takes; a timetable of 2 rows by 2 entries
    // gives four lines, the first without a leading newline.
    String[][] entries = line.getTimetable(texts[18]);
    if (entries == null) return texts[17];
    if (entries.length <= 0) return texts[17];
    String lines = "";
    for (int n = 0; n < entries.length; n++) {
      for (int m = 0; m < entries[n].length; m++) {
        if ((n > 0) || (m > 0)) lines += "\n";
        lines += line.getDayTypes()[n] + texts[15] + (m == 0 ? line.getFirstTerminus() : line.getSecondTerminus()) + ": " + entries[n][m];
      }
    }
    return lines;
  }

  /**
   * Only stores the cell; nothing is redrawn until the next map build reads these fields.
   */
  public final void setGridCell(int x, int y) {
    cellX = x;
    cellY = y;
  }

  /**
   * A stop with lines gets an extra status field. The command set depends on whether the stop is
   * already a favorite, so the menu offers either add or remove.
   */
  private void showStopDetail(Route stop) {
    // Each line of the stop adds a block of its id plus its timetable text, and blocks are
    // separated by a blank line.
    Main.initScreen();
    BusLine[] lines = stop.getLines();
    String[] labels = null;
    String[] values = null;
    Command[] cmds = null;
    if (lines.length > 0) {
      String status = "";
      for (int n = 0; n < lines.length; n++) {
        if (n > 0) status += "\n\n";
        status += texts[33] + lines[n].getId() + "\n" + describeLines(lines[n]);
      }
      labels = new String[] {texts[5], texts[6], texts[7], texts[8]};
      values = new String[] {stop.getName(), stop.getShortName(), stop.getLineNames(), status};
      cmds = (Favorites.contains(stop.getId()) ? stopMenuWithLinesCommandsAlt : stopMenuWithLinesCommands);
    } else {
      labels = new String[] {texts[5], texts[6], texts[7]};
      values = new String[] {stop.getName(), stop.getShortName(), stop.getLineNames()};
      cmds = (Favorites.contains(stop.getId()) ? stopMenuCommandsAlt : stopMenuCommands);
    }
    // Uses view slot 1; phase 4 is set after the screen is shown, so later commands go to the stop
    // detail branch.
    Main.showColoredList(this, texts[4] + stop.getId(), labels, values, null, slotIds[1], slotCaches[1], slotArrays[1], cmds);
    phase = 4;
  }

  /**
   * Rows are line names and sel is the preselected row; slot 2, and phase 5 afterwards.
   */
  private void showLineList(BusLine[] lines, int sel) {
    Main.initScreen();
    String[] labels = new String[lines.length];
    for (int n = 0; n < lines.length; n++) labels[n] = lines[n].getName();
		
    Main.showMenuScreen(this, texts[10], labels, null, null, null, sel, slotIds[2], slotCaches[2], slotArrays[2], Main.languageBackCommands);
    phase = 5;
  }
	
  private void showLineDetail(BusLine line) {
    Main.initScreen();
    // There are always two fields, the number first and the times last. Each destination that is
    // present adds one field, so a line with both destinations gets four fields.
    int fieldCount = 2 + (line.getSecondTerminus() == null ? 0 : 1) + (line.getFirstTerminus() == null ? 0 : 1);
    String[] labels = new String[fieldCount];
    String[] values = new String[fieldCount];
    labels[0] = texts[11];
    values[0] = line.getId();
    // Example with both destinations: index 0 is the number, 1 the second terminus, 2 the first
    // terminus and 3 the times, so n always ends on the last slot.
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
    // The timetable is fetched here only to choose the placeholder text for null.
    String[][] timetable = line.getTimetable(texts[18]);
    labels[n] = texts[14];
    values[n] = (timetable == null ? texts[17] : describeLines(line));
    Main.showColoredList(this, line.getName(), labels, values, null, slotIds[3], slotCaches[3], slotArrays[3], lineDetailCommands);
    phase = 6;
  }
	
  /**
   * Index 0 is the outbound row and index 1 the inbound row, matching the direction mapping in
   * phase 13 and in onStopsLoaded. dir chooses the preselected row.
   */
  private void showDirections(BusLine line, int dir) {
    Main.initScreen();
    String[] lines =
      new String[] {texts[39] + line.getFirstTerminus(),
                    texts[39] + line.getSecondTerminus()};
    Main.showMenuScreen(this, line.getId() + ": " + texts[16], lines, null, null, null, dir, slotIds[5], slotCaches[5], slotArrays[5], Main.languageBackCommands);
    phase = 13;
  }

  public final void commandAction(Command cmd, Displayable scr) {
    boolean handled = false;
    switch (phase) {
    case 2:
      // The language command and the list select both mean picking the highlighted row.
      if ((cmd == Main.languageCommand) || (cmd == List.SELECT_COMMAND)) {
        stopChoice = Main.getSelectedIndex();
        // The selected list index is used as an index into the stop codes of the current grid
        // cell.
        String stopCode = (String) stopCodes[cellX][cellY].elementAt(stopChoice);
        // Phase 3 is set before the request is issued, so Cancel on the progress dialog and the
        // onStopsLocated reply both find the right state.
        Main.showProgressDialog(texts[2], texts[3], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
        phase = 3;
        EmtWebServices.getStopsFromStopWithRadius(this, stopCode, "1");
        handled = true;
      } else if (cmd == Main.menuCommand) {
        // Only switches the carousel selection mode; the map itself is not rebuilt.
        Main.toggleCarouselSelectMode();
        handled = true;
      } else if (cmd == nextCommand) {
        // Zoom levels step only within 0 to 21, so pressing next or previous at either end does
        // nothing.
        if (zoom < 21) showMap(zoom + 1);
        handled = true;
      } else if (cmd == prevCommand) {
        if (zoom > 0) showMap(zoom - 1);
        handled = true;
      } else if (cmd == personCommand) {
        // A false result means no location request was started, so the user gets a box whose
        // Accept is handled in phase 20; on true the fix arrives later in onLocation.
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
      // Cancel stops the nearby stop request and returns to phase 2 so map commands are handled
      // again.
      if (cmd == Main.cancelCommand) {
        EmtWebServices.cancel();
        Main.dismissProgress();
        phase = 2;
        handled = true;
      }
      break;
    case 4:
      // Every branch here refers to currentStop, which is set before phase 4 is entered.
      if (cmd == arrivalsCommand) {
        String stopId = currentStop.getId();
        Main.showProgressDialog(texts[24], texts[25], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
        phase = 8;
        EmtWebServices.getStopArrivals(this, stopId);
        handled = true;
      } else if (cmd == linesCommand) {
        showLineList(currentStop.getLines(), 0);
        handled = true;
      } else if (cmd == addFavoriteCommand) {
        // The detail screen is rebuilt after the change so its menu switches between add and
        // remove favorite.
        Main.initScreen();
        Favorites.add(currentStop);
        showStopDetail(currentStop);
        handled = true;
      } else if (cmd == removeFavoriteCommand) {
        Main.initScreen();
        Favorites.remove(currentStop.getId());
        showStopDetail(currentStop);
        handled = true;
      } else if ((cmd == Main.backCommand) && !fromLineStops) {
        redrawMap();
        handled = true;
      } else if (cmd == Main.backCommand) {
        // Back from a stop opened from a line list restores the earlier stop and rebuilds that
        // list from lineStops through the same callback used for the request result.
        currentStop = previousStop;
        fromLineStops = false;
        onStopsLoaded(lineStops, null);
        handled = true;
      }
      break;
    case 5:
      if ((cmd == Main.languageCommand) || (cmd == List.SELECT_COMMAND)) {
        lineChoice = Main.getSelectedIndex();
        // lineChoice is kept so that the line list can be reopened with the same row selected
        // after cancel, an error or Back.
        String id = currentStop.getLines()[lineChoice].getId();
        Main.showProgressDialog(texts[34], texts[35], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
        phase = 11;
        EmtWebServices.fetchLineInfo(this, id);
        handled = true;
      } else if (cmd == Main.backCommand) {
        showStopDetail(currentStop);
        handled = true;
      }
      break;
    case 6:
      // Opens the direction choice with the outbound row preselected.
      if (cmd == routeCommand) {
        showDirections(currentLine, 0);
        handled = true;
      } else if (cmd == infoCommand) {
        Debug.logMessage(5, "ModuloMapa.commandAction cmd=verEsquema");
        Debug.logMessage(5, "mostrarEsquemaLinea idLinea=" + currentLine.getId());
        // The image name is made from the line number plus "a" or "b", depending on the direction.
        boolean finish = Main.openBrowser("http://www.emtmadrid.es/data/mapasLineas/linea" + currentLine.getId() + (currentLine.isForward() ? "a" : "b") + ".png");
        Debug.logMessage(5, "iniciarNavegadorExterno finalizarAplicacion=" + finish);
        if (finish) {
          Main.showMessageBox(ModuleManager.getSystemText(11), ModuleManager.getSystemText(12), ModuleManager.getModuleInfo(2),
                 ModuleManager.getModuleData(2), Main.acceptCommands);
          phase = 17;
        }
        handled = true;
      } else if (cmd == Main.backCommand) {
        showLineList(currentStop.getLines(), lineChoice);
        handled = true;
      }
      break;
    // Phase 7 is the box for a failed catalog load; accepting it returns to the map phase.
    case 7:
      if ((cmd == Main.acceptCommand) || (cmd == List.SELECT_COMMAND)) {
        Main.dismissScreen();
        phase = 2;
        handled = true;
      }
      break;
    case 8:
      // Cancelling the arrivals request returns to the stop detail, which is still the screen
      // beneath the dialog.
      if (cmd == Main.cancelCommand) {
        EmtWebServices.cancel();
        Main.dismissProgress();
        phase = 4;
        handled = true;
      }
      break;
    // Phase 9 is the arrivals error box; accepting it rebuilds the stop detail.
    case 9:
      if ((cmd == Main.acceptCommand) || (cmd == List.SELECT_COMMAND)) {
        Main.dismissScreen();
        showStopDetail(currentStop);
        handled = true;
      }
      break;
    // Phase 10 is the arrivals list; Back returns to the stop detail.
    case 10:
      if (cmd == Main.backCommand) {
        showStopDetail(currentStop);
        handled = true;
      }
      break;
    case 11:
      // Cancelling a timetable request returns to the line list with the earlier selection, not to
      // the map.
      if (cmd == Main.cancelCommand) {
        EmtWebServices.cancel();
        Main.dismissProgress();
        showLineList(currentStop.getLines(), lineChoice);
        handled = true;
      }
      break;
    // Phase 12 is the line info error box; accepting it reopens the line list on the same row.
    case 12:
      if ((cmd == Main.acceptCommand) || (cmd == List.SELECT_COMMAND)) {
        Main.dismissScreen();
        showLineList(currentStop.getLines(), lineChoice);
        handled = true;
      }
      break;
    case 13:
      if ((cmd == Main.languageCommand) || (cmd == List.SELECT_COMMAND)) {
        directionChoice = Main.getSelectedIndex();
        String id = currentLine.getId();
        // Row 0 maps to true, the outbound direction; the stops arrive in the Route array version
        // of onStopsLoaded.
        boolean dir = (directionChoice == 0);
        Main.showProgressDialog(texts[36], texts[37], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
        phase = 14;
        EmtWebServices.fetchStopsByLine(this, id, dir);
        handled = true;
      } else if (cmd == Main.backCommand) {
        showLineDetail(currentLine);
        handled = true;
      }
      break;
    // Cancelling the line stops request reopens the direction list with the direction that was
    // chosen.
    case 14:
      if (cmd == Main.cancelCommand) {
        EmtWebServices.cancel();
        Main.dismissProgress();
        showDirections(currentLine, directionChoice);
        handled = true;
      }
      break;
    // Phase 15 is the line stops error box; accepting it returns to the direction list.
    case 15:
      if ((cmd == Main.acceptCommand) || (cmd == List.SELECT_COMMAND)) {
        Main.dismissScreen();
        showDirections(currentLine, directionChoice);
        handled = true;
      }
      break;
    case 16:
      if ((cmd == Main.languageCommand) || (cmd == List.SELECT_COMMAND)) {
        // The current stop is saved before switching, so Back from the new stop detail can restore
        // it.
        previousStop = currentStop;
        fromLineStops = true;
        // lineStops holds the array passed to onStopsLoaded, so the list index maps straight to a Route.
        currentStop = lineStops[Main.getSelectedIndex()];
        showStopDetail(currentStop);
        handled = true;
      } else if (cmd == Main.backCommand) {
        showDirections(currentLine, directionChoice);
        handled = true;
      }
      break;
    case 17:
      // Only the accept command exits here; a list select falls through to the base class.
      if (cmd == Main.acceptCommand) {
        Main.exitApp();
        handled = true;
      }
      break;
    // Phase 18 is the box shown when no nearby stop was returned.
    case 18:
      if ((cmd == Main.acceptCommand) || (cmd == List.SELECT_COMMAND)) {
        Main.dismissScreen();
        phase = 2;
        handled = true;
      }
      break;
    case 19:
      // Accept leaves the location request running, so a later fix still reaches onLocation;
      // Cancel stops it before returning to the map.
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
    // Phase 20 is the box shown when a location request could not be started.
    case 20:
      if ((cmd == Main.acceptCommand) || (cmd == List.SELECT_COMMAND)) {
        Main.dismissScreen();
        phase = 2;
        handled = true;
      }
      break;
    // Phases with no case here, such as 1, handle nothing, so the base class receives the command.
    default:
    }
    if (!handled) super.commandAction(cmd, scr);
  }

  /**
   * Opens the map at zoom 12 on the fixed default center, using whatever grid cell is stored.
   */
  public final void advance() {
    showMapAt(12, -3.703526, 40.41685);
  }

  /**
   * No state to clear for this screen.
   */
  protected final void clearState() {}
  protected final void loadData(int storeType, int languageId) {
    // The language-independent store is read with id -1 and the text store with the requested
    // language.
    ResourceStore baseStore = dataRecord.load(storeType, -1, null);
    ResourceStore textStore = textRecord.load(storeType, languageId, null);
    // title and subtitle are read first, then menu items and state, because saveData writes them back
    // in the same order.
    title = textStore.readString();
    subtitle = textStore.readString();
    readMenuItems(baseStore, textStore);
    readState(baseStore);
    // The fifty module texts follow the menu and state data in the text store.
    texts = new String[50];
    for (int n = 0; n < texts.length; n++) texts[n] = textStore.readString();
    nextCommand = new Command(texts[0], Command.SCREEN, 2);
    prevCommand = new Command(texts[1], Command.SCREEN, 3);
    personCommand = new Command(texts[43], Command.SCREEN, 4);
    // GPS support adds one slot to each map command set, filled with the person command at the
    // end.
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
    // Add and remove favorite share priority 2 because each stop menu holds only one of them.
    arrivalsCommand = new Command(texts[23], Command.SCREEN, 0);
    linesCommand = new Command(texts[9], Command.SCREEN, 1);
    addFavoriteCommand = new Command(texts[48], Command.SCREEN, 2);
    removeFavoriteCommand = new Command(texts[49], Command.SCREEN, 2);
    stopMenuWithLinesCommands = new Command[4];
    stopMenuWithLinesCommands[0] = arrivalsCommand;
    stopMenuWithLinesCommands[1] = linesCommand;
    stopMenuWithLinesCommands[2] = Main.backCommand;
    stopMenuWithLinesCommands[3] = addFavoriteCommand;
    stopMenuWithLinesCommandsAlt = new Command[4];
    stopMenuWithLinesCommandsAlt[0] = arrivalsCommand;
    stopMenuWithLinesCommandsAlt[1] = linesCommand;
    stopMenuWithLinesCommandsAlt[2] = Main.backCommand;
    stopMenuWithLinesCommandsAlt[3] = removeFavoriteCommand;
    stopMenuCommands = new Command[3];
    stopMenuCommands[0] = arrivalsCommand;
    stopMenuCommands[1] = Main.backCommand;
    stopMenuCommands[2] = addFavoriteCommand;
    stopMenuCommandsAlt = new Command[3];
    stopMenuCommandsAlt[0] = arrivalsCommand;
    stopMenuCommandsAlt[1] = Main.backCommand;
    stopMenuCommandsAlt[2] = removeFavoriteCommand;
    routeCommand = new Command(texts[16], Command.SCREEN, 0);
    infoCommand = new Command(texts[40], Command.SCREEN, 1);
    lineDetailCommands = new Command[3];
    lineDetailCommands[0] = routeCommand;
    lineDetailCommands[1] = infoCommand;
    lineDetailCommands[2] = Main.backCommand;
    // Both stores are closed before the web service setup, so nothing after this reads from them.
    baseStore.close();
    textStore.close();
    // Language id 0 selects Spanish responses and any other id selects English.
    EmtWebServices.setCultureInfo(ModuleManager.getCurrentLanguageId() == 0 ? "es" : "en");
    EmtWebServices.setStatistics(System.getProperty("microedition.platform"));
    // The search radius comes from the stored settings limit.
    EmtWebServices.setRadius(SettingsScreen.getStoredLimit());
    // This request runs in the background and its result arrives in onStopsLoaded. stopCodes stays
    // null until then, and buildMap handles that.
    EmtWebServices.requestStopMap(this);
    // A failed icon load is only logged; the commands and requests above are already set up, and
    // the icons left unloaded stay null.
    try {
      defaultIcon = new ImageResource(lineIconKeys, 0, null).loadIcon(0, language, Main.getIconSize());
      stopIcon = new ImageResource(selectedStopKeys, 0, null).loadIcon(0, language, Main.getIconSize());
      stopIconAlt = new ImageResource(unselectedStopKeys, 0, null).loadIcon(0, language, Main.getIconSize());
      personIcon = new ImageResource(personKeys, 0, null).loadIcon(0, language, Main.getIconSize());
    } catch (Exception e) {
      Debug.logMessage(1, "ModuloMapa.cargarDatos2(): error al cargar los iconos de parada.");
      Debug.logException(1, e);
    }
  }

  /**
   * Redraws at the current zoom for a new cell, keeping the current center or the default center
   * before the first build.
   */
  public final void showGridCell(int x, int y) {
    double[] center = {-3.703526, 40.41685};
    if (mapView != null) center = mapView.getCenter();
    buildMap(zoom, center[0], center[1], x, y);
  }
	
  private void redrawMap() {
    // A zoom of 0 or less falls back to zoom 12.
    int shownZoom = (zoom > 0 ? zoom : 12);
    double[] center = {-3.703526, 40.41685};
    if (mapView != null) center = mapView.getCenter();
    showMapAt(shownZoom, center[0], center[1]);
  }
	
  /**
   * The parameter shadows the field; buildMap stores it into the field.
   */
  private void showMap(int zoom) {
    double[] center = {-3.703526, 40.41685};
    if (mapView != null) center = mapView.getCenter();
    showMapAt(zoom, center[0], center[1]);
  }
	
  /**
   * Draws at the stored grid cell, so only the zoom and center change.
   */
  private void showMapAt(int zoom, double lon, double lat) {
    buildMap(zoom, lon, lat, cellX, cellY);
  }
	
  /**
   * Every map redraw goes through here. It stores the zoom and grid cell, rebuilds the map view,
   * and leaves the screen in phase 2.
   */
  private void buildMap(int zoom, double cx, double cy, int cellX, int cellY) {
    Main.initScreen();
    this.cellX = cellX;
    this.cellY = cellY;
    this.zoom = zoom;
    // A new view is created on every build, centered on the given coordinates.
    mapView = new MapImageView(this, cx, cy, zoom, -1, -1);
    int[] offset = mapView.latLngToPixel(cx, cy);
    // The origin for markers is three eighths of the touch region size plus the pixel offset of
    // the center; every marker position is added to it.
    int[] center = {BaseScreen.touchRegions[1][0] * 3 / 8 + offset[0], BaseScreen.touchRegions[1][1] * 3 / 8 + offset[1]};
    // Without a loaded catalog or a grid cell, or for a zoom below 14, there is a single placeholder marker
    // instead of one marker per stop.
    int stopCount = (stopCodes == null || zoom < 14 || cellX < 0 || cellY < 0 ? 1 : stopCodes[cellX][cellY].size());
    // the user's position is drawn as one extra marker at the end
    if (personPositioned) stopCount++;
    String[] stopFullNames = new String[stopCount];
    int[] stopXs = new int[stopCount];
    int[] stopYs = new int[stopCount];
    Image[] stopIcons = new Image[stopCount];
    Image[] stopIconAlts = new Image[stopCount];
    boolean[] stopSelected = new boolean[stopCount];
    if (stopCodes != null && zoom >= 14 && cellX >= 0 && cellY >= 0) {
      // The bound leaves the last slot free when the person marker is to be placed there.
      for (int n = 0; n < stopCount - (personPositioned ? 1 : 0); n++) {
        // The four catalog vectors are parallel: element n of codes, names, lats and lons all
        // describe the same stop in the same grid cell.
        stopFullNames[n] = (String) stopCodes[cellX][cellY].elementAt(n) + ": " + (String) stopNames[cellX][cellY].elementAt(n);
        int[] stop = mapView.latLngToPixel(((Double) stopLats[cellX][cellY].elementAt(n)).doubleValue(),
                                         ((Double) stopLons[cellX][cellY].elementAt(n)).doubleValue());
        stopXs[n] = stop[0] + center[0];
        stopYs[n] = stop[1] + center[1];
        stopIcons[n] = stopIcon;
        stopIconAlts[n] = stopIconAlt;
        // Stop markers are flagged true, while the placeholder and the person marker are flagged
        // false.
        stopSelected[n] = true;
      }
    } else {
      // Placeholder marker drawn at the origin with no label.
      stopFullNames[0] = "";
      stopXs[0] = center[0];
      stopYs[0] = center[1];
      stopIcons[0] = defaultIcon;
      stopIconAlts[0] = defaultIcon;
      stopSelected[0] = false;
    }
    if (personPositioned) {
      stopFullNames[stopCount - 1] = "";
      int[] pos = mapView.latLngToPixel(personLon, personLat);
      stopXs[stopCount - 1] = center[0] + pos[0];
      stopYs[stopCount - 1] = center[1] + pos[1];
      stopIcons[stopCount - 1] = personIcon;
      stopIconAlts[stopCount - 1] = personIcon;
      stopSelected[stopCount - 1] = false;
    }
    // Both command variants are passed so the carousel can switch between them.
    Command[][] cmds = {mapCommands, mapCommandsAlt};
    Main.showCarousel(this, mapView, stopFullNames, stopIcons, stopIconAlts, stopXs, stopYs, null, null, stopSelected,
              0, false, false, false, slotIds[0], slotCaches[0], slotArrays[0], cmds);
    Main.carouselScreen.setModes(true, true);
    // Every build ends in phase 2, whichever screen was showing before.
    phase = 2;
  }
	
  /**
   * Catalog callback; null codes means failure. A SecurityException gets the permission texts; any
   * other error shows its own message unless that is null or empty or the error is an IOException
   * or NetworkException, which get a generic text.
   */
  public final void onStopsLoaded(Vector[][] codes, Vector[][] names, Vector[][] lats, Vector[][] lons, Exception error) {
    if (codes != null) {
      stopCodes = codes;
      stopNames = names;
      stopLats = lats;
      stopLons = lons;
      // The map is redrawn only when the current zoom draws stop markers. Otherwise the data is
      // stored for later use.
      if (zoom >= 14) redrawMap();
    } else {
      String msg1;
      String msg2;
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
      // The error box is handled in phase 7, whose Accept returns to the map.
      phase = 7;
    }
  }
	
  /**
   * Result of a line stops request, also called with the stored lineStops and no error when Back
   * leaves a stop detail opened from that list.
   */
  public final void onStopsLoaded(Route[] all, Exception error) {
    if (all != null) {
      lineStops = all;
      Main.dismissProgress();
      Main.initScreen();
      // The title names the destination of the chosen direction, using the same 0 for outbound
      // mapping as the direction list.
      Main.showMenuScreen(this, currentLine.getId() + ": " + texts[39] + (directionChoice == 0 ? currentLine.getFirstTerminus() : currentLine.getSecondTerminus()),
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
      // Error texts follow the same choice as the catalog callback; phase 15 sends Accept back to
      // the direction list.
      phase = 15;
    }
  }
	
  /**
   * Street results are not used by this screen.
   */
  public final void onStreetsLoaded(String[] lines, String[] froms, boolean[] balances, Route[][] stopsPerLine, 
                                        double[] latitudes, double[] longitudes, Exception error) {}
	
  private static String[] getComboValues(Route[] all) {
    String[] values = new String[all.length];
    for (int n = 0; n < all.length; n++) {
      // Example: a stop with lines gives three text lines (id, name, line names), and one without
      // lines gives two.
      values[n] = texts[38] + all[n].getId() + "\n" + all[n].getName();
      // Line names are appended only for stops that have lines.
      if (all[n].getLines().length > 0) values[n] += "\n" + all[n].getLineNames();
    }
    return values;
  }

  public final void onArrivalsLoaded(String[] lines, boolean[] detours, String[] destinies, int[][] etas, Exception error) {
    // The progress dialog is dismissed first, whether the request succeeded or failed.
    Main.dismissProgress();
    if (lines != null) {
      String[] labels = new String[lines.length];
      String[] values = new String[lines.length];
      // lines, detours, destinies and etas are parallel; each row holds the first and second
      // arrival.
      for (int n = 0; n < lines.length; n++) {
        labels[n] = lines[n] + ": " + destinies[n];
        values[n] = detours[n] ? texts[28] : texts[27];
        // Each time is taken as seconds: under 60 uses one fixed text, 1200 or more another, and
        // otherwise whole minutes, so 185 becomes 3 mins.
        if (etas[n][0] < 60) values[n] += texts[31];
        else if (etas[n][0] >= 1200) values[n] += texts[32];
        else values[n] += (etas[n][0] / 60) + " mins.";
        // A second arrival is shown only when its time is above zero; detours choose between two
        // label texts.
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
      // On failure, phase 9 sends Accept back to the stop detail.
      phase = 9;
    }
  }
	
  public final void onLineLoaded(BusLine line, Exception error) {
    if (line != null) {
      // currentLine is set before the detail is shown, since the route and info commands read it
      // in phase 6.
      currentLine = line;
      Main.dismissProgress();
      showLineDetail(line);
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
      // On failure, phase 12 sends Accept back to the line list.
      phase = 12;
    }
  }
	
  /**
   * Line list results are not used by this screen.
   */
  public final void onLineListLoaded(BusLine[][] times, Exception error) {}

  public final void onStopsLocated(Route[] stops, double leftLon, double rightLat, Exception error) {
    Main.dismissProgress();
    // Only the first returned stop is opened; the two coordinates passed in are not used.
    boolean nearStops = ((stops != null) && stops.length > 0);
    if (nearStops) {
      currentStop = stops[0];
      fromLineStops = false;
      showStopDetail(currentStop);
    } else {
      String msg1;
      String msg2;
      // An empty but non-null result gets the fixed not-found texts without looking at the error.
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
      // Phase 18 sends Accept back to the map.
      phase = 18;
    }
  }
	
  public final void onLocation(double lat, double lon, boolean error) {
    // An error arriving while the GPS error box is already up is ignored, so only one box is
    // shown.
    if (error && (phase != 19)) {
      Main.showMessageBox(texts[46], texts[47], ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCancelCommands);
      phase = 19;
    } else if (!error) {
      // A fix records the position, closes the error box if it is showing and rebuilds the map
      // centered on the fix at the current zoom with the person marker.
      personPositioned = true;
      personLon = lon;
      personLat = lat;
      if (phase == 19) Main.dismissScreen();
      showMapAt(zoom, lon, lat);
    }
  }
	
  public final void saveData() {
    // The write order must match the read order in loadData.
    DataWriter baseWriter = (DataWriter) dataRecord.load(1, -1, null);
    DataWriter textWriter = (DataWriter) textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);
    textWriter.writeString(title);
    textWriter.writeString(subtitle);
    writeMenuItems(baseWriter, textWriter);
    writeState(baseWriter);
    for (int n = 0; n < texts.length; n++) textWriter.writeString(texts[n]);
    baseWriter.close();
    textWriter.close();
  }
	
  public final int getStateType() {
    // Fixed state type id that this module reports.
    return 22;
  }
}
