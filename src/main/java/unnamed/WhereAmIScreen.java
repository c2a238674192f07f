/*
 * Runs a phone screen module for finding bus stops and their arrival times. From the main menu the
 * user can ask for the GPS position, search by street and stop code, enter a stop code by QR scan
 * or by hand, or open saved favorites. The integer phase field is the whole navigation state: each
 * show method draws a screen and sets phase, commandAction handles a command according to the
 * current phase, and results from GpsLocator, ScreenManager and EmtWebServices move on to the next
 * screen or to an error alert with its own phase. Shared fields keep the last results and
 * selections, so back commands redraw earlier screens without new requests. loadData must run
 * before any screen is shown, because every label and command is built from the texts it reads.
 */
package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Passed as this to GpsLocator, ScreenManager and EmtWebServices, whose results come back through
 * the on... methods below. Each of those methods relies on the phase that was set when its request
 * started.
 */
public final class WhereAmIScreen extends BaseModule implements ServiceCallback {

    /**
     * Localización por GPS.
     */
    private boolean extendedMode;

    // slots
    private static final int SLOT_MENU = 0;
    /**
     * These constants index the inherited slotIds, slotCaches and slotArrays passed to each Main
     * screen call. SLOT_PROCESSING is used by both the stop-group list and the favorites list.
     */
    private static final int SLOT_QR = 1;
    private static final int SLOT_STOPS_LINES = 2;
    private static final int SLOT_STOP = 3;
    private static final int SLOT_LINES = 4;
    private static final int SLOT_LINE = 5;
    private static final int SLOT_MAP = 6;
    private static final int SLOT_PROCESSING = 7;
    private static final int SLOT_WAITING = 8;
    private static final int SLOT_ROUTE = 9;
    private static final int SLOT_LINE_PARADAS = 10;
    /**
     * Claves de los iconos.
     */
    private static final String[] selectedStopIconKeys = {
        "paradaSeleccionada",
        "paradaSeleccionada"
    };
    /**
     * Each key array is handed to ImageResource in loadData with index 0. The localized variants
     * mark, on the map, the stop whose id matches the quick-search code.
     */
    private static final String[] unselectedStopIconKeys = {
        "paradaNoSeleccionada",
        "paradaNoSeleccionada"
    };
    private static final String[] personIconKeys = {
        "persona",
        "persona"
    };
    private static final String[] placeIconKeys = {
        "lugar",
        "lugar"
    };
    private static final String[] localizedSelectedStopIconKeys = {
        "paradaLocalizadaSeleccionada",
        "paradaLocalizadaSeleccionada"
    };
    private static final String[] localizedUnselectedStopIconKeys = {
        "paradaLocalizadaNoSeleccionada",
        "paradaLocalizadaNoSeleccionada"
    };

    // textos
    private static String[] strings;

    // datos sobre las paradas, las líneas y la posición del usuario
    private double latitude;
    /**
     * latitude and longitude hold the center of the current stop set, either the position returned
     * with nearby stops or the chosen street group's coordinates. The map opens there and the
     * place marker is drawn there.
     */
    private double longitude;
    /**
     * The next six arrays arrive together in onStreetsLoaded and are parallel, indexed by group:
     * name, description, a flag that makes the stop list title the description alone, the group's
     * stops, and its coordinates.
     */
    private String[] stopNames;
    private String[] stopDescriptions;
    private boolean[] stopFlags;
    private Route[][] stopsByGroup;
    private double[] groupLatitudes;
    private double[] groupLongitudes;
    private String searchText;
    /**
     * Set by the first valid GPS position together with customLatitude and customLongitude. From
     * then on every map adds a person marker at that point.
     */
    private boolean hasCustomPoint;
    private double customLatitude;
    private double customLongitude;

    // indices de las pantallas y de los items de los menus
    private int menuIndex;
    /**
     * The chosen street group, read by the stop list title, the place marker label and the copy of
     * the group's stops and center.
     */
    private int groupIndex;
    /**
     * The selected QR menu row, used to reselect it when the scanner, the quick search form or the
     * camera error alert closes.
     */
    private int optionIndex;

    // mapa del entorno
    private MapImageResource map;
    // elementos que estan en la pantalla
    private Route[] stops;
    private BusLine line;

    /**
     * Row 0 of the stop list is the map entry, so a stop row maps to stops[stopChoice - 1].
     * Picking a stop on the map leaves this value at 0, which is why back from a stop reached
     * through the map returns to the map.
     */
    private int stopChoice;//indice de la parada seleccionada
    private int lineChoice;//indice de la linea seleccionada

    private int directionChoice;
    private Route stop;
    private Route previousStop;
    private Route[] searchResults;
    /**
     * True while the shown stop came from a line's stop list (phase 27) and not from a nearby list
     * or the map. Back from the stop then rebuilds that list, and previousStop keeps the stop
     * whose lines led there.
     */
    private boolean fromSearch;
    /**
     * Current map zoom, kept between 0 and 21 by the zoom commands.
     */
    private int zoom;
    private Route[] favoriteStops;
    /**
     * The selected favorite row, used to reselect it when returning to the favorites list.
     */
    private int stopIndex;
    // campos de texto en los que introducir los datos de búsqueda de paradas
    private TextField nameField;
    private TextField codeField;
    private TextField searchField;
    // imagenes
    private Image selectedStopIcon = null;
    private Image unselectedStopIcon = null;
    private Image personIcon = null;
    private Image placeIcon = null;
    private Image localizedSelectedStopIcon = null;
    private Image localizedUnselectedStopIcon = null;
    // comandos
    private Command arrivalsCommand;
    private Command infoCommand;
    private Command addFavoriteCommand;
    private Command removeFavoriteCommand;
    private Command[] stopCommandsAddInfo;
    private Command[] stopCommandsRemoveInfo;
    private Command[] stopCommandsAdd;
    private Command[] stopCommandsRemove;
    private Command lineInfoCommand;
    private Command lineMapCommand;
    private Command[] lineCommands;
    private Command nextCommand;
    private Command previousCommand;
    private Command myPositionCommand;
    private Command[] mapCommandsFull;
    private Command[] mapCommandsBasic;

    public WhereAmIScreen(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
    }

    /**
     * Loads this screen from two resources. Reads must follow the stored order: title, subtitle,
     * menu items, state, then exactly 82 texts. Texts are addressed by position everywhere below, so
     * inserting or reordering a stored text shifts every index.
     */
    protected final void loadData(final int storeType, final int languageId) {
        final ResourceStore storeA = dataRecord.load(storeType, -1, null);
        final ResourceStore storeB = textRecord.load(storeType, languageId, null);

        title = storeB.readString();
        subtitle = storeB.readString();
        readMenuItems(storeA, storeB);
        readState(storeA);

        // texto
        final int textCount = 82;
        strings = new String[textCount];
        for (int i = 0; i < textCount; i++) {
            strings[i] = storeB.readString();
        }

        // comandos
        extendedMode = TextUtils.soportaGPS();

        // Commands take their labels from the texts just read, so they can only be built after the
        // text loop. The four stop arrays combine add or remove favorite with or without the line
        // info command, and showStop picks one of them.
        this.arrivalsCommand = new Command(strings[54], Command.SCREEN, 0);
        this.infoCommand = new Command(strings[26], Command.SCREEN, 1);
        this.addFavoriteCommand = new Command(strings[79], Command.SCREEN, 2);
        this.removeFavoriteCommand = new Command(strings[80], Command.SCREEN, 2);
        stopCommandsAddInfo = new Command[4];
        stopCommandsAddInfo[0] = arrivalsCommand;
        stopCommandsAddInfo[1] = infoCommand;
        stopCommandsAddInfo[2] = Main.backCommand;
        stopCommandsAddInfo[3] = addFavoriteCommand;
        stopCommandsRemoveInfo = new Command[4];
        stopCommandsRemoveInfo[0] = arrivalsCommand;
        stopCommandsRemoveInfo[1] = infoCommand;
        stopCommandsRemoveInfo[2] = Main.backCommand;
        stopCommandsRemoveInfo[3] = removeFavoriteCommand;
        stopCommandsAdd = new Command[3];
        stopCommandsAdd[0] = arrivalsCommand;
        stopCommandsAdd[1] = Main.backCommand;
        stopCommandsAdd[2] = this.addFavoriteCommand;
        stopCommandsRemove = new Command[3];
        stopCommandsRemove[0] = arrivalsCommand;
        stopCommandsRemove[1] = Main.backCommand;
        stopCommandsRemove[2] = this.removeFavoriteCommand;
        lineInfoCommand = new Command(strings[33], Command.SCREEN, 0);
        lineMapCommand = new Command(strings[71], Command.SCREEN, 1);
        lineCommands = new Command[3];
        lineCommands[0] = lineInfoCommand;
        lineCommands[1] = lineMapCommand;
        lineCommands[2] = Main.backCommand;
        nextCommand = new Command(strings[52], Command.SCREEN, 2);
        previousCommand = new Command(strings[53], Command.SCREEN, 3);
        myPositionCommand = new Command(strings[72], Command.SCREEN, 4);
        // extendedMode is already set here, so the map arrays can be sized for it. With GPS
        // support the own-position command is the last entry of both arrays.
        if (extendedMode) {
            mapCommandsFull = new Command[5];
            mapCommandsBasic = new Command[4];
            mapCommandsFull[4] = myPositionCommand;
            mapCommandsBasic[3] = myPositionCommand;
        } else {
            mapCommandsFull = new Command[4];
            mapCommandsBasic = new Command[3];
        }
        mapCommandsFull[0] = Main.languageCommand;
        mapCommandsFull[1] = Main.backCommand;
        mapCommandsFull[2] = nextCommand;
        mapCommandsFull[3] = previousCommand;
        mapCommandsBasic[0] = Main.backCommand;
        mapCommandsBasic[1] = nextCommand;
        mapCommandsBasic[2] = previousCommand;

        storeA.close();
        storeB.close();

        // configurar EMT, cargar preferencias y cargar recursos adicionales
        EmtWebServices.setCultureInfo(ModuleManager.getCurrentLanguageId() == 0 ? "es" : "en");
        // The web service culture is "es" for language id 0 and "en" for any other id. The
        // platform property and the stored search radius are also set before any request.
        EmtWebServices.setStatistics(System.getProperty("microedition.platform"));
        EmtWebServices.setRadius(SettingsScreen.getStoredLimit());
        // A failed icon load is logged and not rethrown. Icons loaded before the failing one keep
        // their images, later ones stay null, and maps then get null images for those markers.
        try {
            selectedStopIcon = new ImageResource(selectedStopIconKeys,
                    0, null).loadScaledImage(
                    0, language, Main.getContentRegion());
            unselectedStopIcon = new ImageResource(unselectedStopIconKeys,
                    0, null).loadScaledImage(
                    0, language, Main.getContentRegion());
            personIcon = new ImageResource(personIconKeys, 0, null).loadScaledImage(0, language, Main.getContentRegion());
            placeIcon = new ImageResource(placeIconKeys, 0, null).loadScaledImage(0, language, Main.getContentRegion());
            localizedSelectedStopIcon = new ImageResource(localizedSelectedStopIconKeys, 0, null).loadScaledImage(0, language, Main.getContentRegion());
            localizedUnselectedStopIcon = new ImageResource(localizedUnselectedStopIconKeys, 0, null).loadScaledImage(0, language, Main.getContentRegion());
        } catch (final IOException e) {
            // sin los iconos se sigue adelante
            Debug.logMessage(1, "ModuloDondeEstoy.cargarDatos2(): error al cargar los iconos de parada.");
            Debug.logException(1, e);
        }
    }

    /**
     * Writes title, subtitle, menu items, state and the 82 texts in the same order loadData reads
     * them.
     */
    public final void saveData() {
        // Uses store type 1 and casts each store to DataWriter, so it relies on load returning a
        // writer for that type. strings must already hold the texts loaded by loadData.
        final DataWriter writerA = (DataWriter) dataRecord.load(1, -1, null);
        final DataWriter writerB = (DataWriter) textRecord.load(1,
                ModuleManager.getCurrentLanguageId(), null);

        writerB.writeString(title);
        writerB.writeString(subtitle);

        writeMenuItems(writerA, writerB);
        writeState(writerA);
        for (int i = 0; i < strings.length; i++) {
            writerB.writeString(strings[i]);
        }

        writerA.close();
        writerB.close();
    }

    protected final void clearState() {
    }

    // pantallas
    protected final void advance() {
        // The radius may have changed in Settings since the texts were loaded.
        EmtWebServices.setRadius(SettingsScreen.getStoredLimit());
        // Always reopens the main menu with its first entry selected.
        showMainMenu(0);
    }

    /**
     * Dispatches on phase, not on the Displayable. Each case accepts only the commands its screen
     * offers, and any command not matched, including one in a phase with no case, goes to the
     * superclass commandAction.
     */
    public final void commandAction(final Command c, final Displayable d) {
        boolean handled = false;
        switch (phase) {
            case 2:
                // menú principal
                if (c == Main.languageCommand || c == List.SELECT_COMMAND) {
                    menuIndex = Main.getSelectedIndex();
                    // Without GPS the list starts at the stop search entry, so adding one keeps
                    // the GPS layout's case numbers. For example, menuIndex 0 without GPS runs
                    // case 1, the stop search form.
                    switch (extendedMode ? menuIndex : menuIndex + 1) {
                        // Waits for a position in phase 3 with a progress dialog, or shows an
                        // alert in phase 4 if the locator cannot start.
                        case 0:
                            // GPS
                            requestLocation(3, 4, true);
                            break;
                        case 1:
                            showStopSearchForm(null, null);
                            break;
                        case 2:
                            // quicktest
                            if (ScreenManager.isAmmsSupported()) {
                                // menú con las opciones del lector QR
                                showQrMenu(0);
                            } else {
                                // sin lector QR, búsqueda manual
                                showQuickSearchForm();
                            }
                            break;
                        case 3:
                            // favoritos
                            showFavorites(0);
                            break;
                    }
                    handled = true;
                }
                break;
            case 3:
                // Cancelling the GPS wait stops the locator and drops the progress dialog. phase
                // is set to 2 directly because the main menu is still the screen beneath it.
                if (c == Main.cancelCommand) {
                    GpsLocator.stopLocation();
                    Main.dismissProgress();
                    phase = 2;
                    handled = true;
                }
                break;
            case 4:
                if (c == Main.acceptCommand || c == List.SELECT_COMMAND) {
                    Main.dismissScreen();
                    phase = 2;
                    handled = true;
                }
                break;
            case 5:
                if (c == Main.languageCommand || c == List.SELECT_COMMAND) {
                    // menú QuickTest
                    optionIndex = Main.getSelectedIndex();
                    // Row 0 first shows usage instructions in phase 33, where accepting starts the
                    // camera. Row 1 opens the manual stop-code form.
                    switch (optionIndex) {
                        case 0:
                            Main.showMessageBox(strings[77], strings[78],
                                    ModuleManager.getModuleInfo(2),
                                    ModuleManager.getModuleData(2), Main.acceptCancelCommands);
                            phase = 33;
                            break;
                        case 1:
                            showQuickSearchForm();
                            break;
                    }
                    handled = true;
                } else if (c == Main.backCommand) {
                    showMainMenu(menuIndex);
                    handled = true;
                }
                break;
            case 6:
                // Back while scanning stops the camera before the QR menu is redrawn at the last
                // row.
                if (c == Main.backCommand) {
                    ScreenManager.stop();
                    showQrMenu(optionIndex);
                    handled = true;
                }
                break;
            case 7:
                if (c == Main.languageCommand || c == List.SELECT_COMMAND) {
                    // searchText is kept so the map can later mark the stop whose code was typed.
                    searchText = String.valueOf(searchField.getString());
                    searchStop(searchText);
                    handled = true;
                } else if (c == Main.backCommand) {
                    if (ScreenManager.isAmmsSupported()) {
                        showQrMenu(optionIndex);
                    } else {
                        showMainMenu(menuIndex);
                    }
                    handled = true;
                }
                break;
            case 8:
                // Phase 8 is shared by the stop-code, street and GPS nearby-stop requests.
                // Cancelling any of them returns to the main menu.
                if (c == Main.cancelCommand) {
                    EmtWebServices.cancel();
                    Main.dismissProgress();
                    showMainMenu(menuIndex);
                    handled = true;
                }
                break;
            case 9:
                if (c == Main.languageCommand || c == List.SELECT_COMMAND) {
                    stopChoice = Main.getSelectedIndex();
                    // Row 0 is the map entry added by showStopList. It opens the map centered on
                    // the stop set at zoom 16.
                    if (stopChoice == 0) {
                        // seleccionó el comando cambiar a mapa
                        showMapAt(latitude, longitude, 16, stops);
                    } else {
                        // seleccionó una parada
                        fromSearch = false;
                        stop = stops[stopChoice - 1];
                        showStop(stop);
                    }
                    handled = true;
                } else if (c == Main.backCommand) {
                    // atrás
                    switch (extendedMode ? menuIndex : menuIndex + 1) {
                        case 0:
                            showMainMenu(menuIndex);
                            break;
                        case 1:
                            // For a street search, a single group skipped the group list (see
                            // onStreetsLoaded), so back goes straight to the form with the typed
                            // values.
                            if (stopNames.length == 1) {
                                // si la lista de paradas cercanas tenía un solo
                                // elemento, mostrar el formulario de búsqueda de
                                // paradas con los valores actualmente especificados
                                showStopSearchForm(nameField.getString(), codeField.getString());
                            } else {
                                // mostrar la lista de conjuntos de paradas cercanas
                                showStopGroups(stopNames, groupIndex);
                            }
                            break;
                        case 2:
                            // quicktest
                            showMainMenu(menuIndex);
                            break;
                        case 3:
                            showFavorites(stopIndex);
                            break;
                    }
                    handled = true;
                }
                break;
            case 10:
                if (c == arrivalsCommand) {
                    // tiempos de espera en la parada
                    final String selectedStopId = stop.getId();
                    Main.showProgressDialog(strings[55], strings[56], false,
                            ModuleManager.getModuleInfo(7),
                            ModuleManager.getModuleData(7), Main.cancelCommands);
                    phase = 19;
                    EmtWebServices.getStopArrivals(this, selectedStopId);
                    handled = true;
                } else if (c == infoCommand) {
                    // parada > líneas
                    showLineList(stop.getLines(), 0);
                    handled = true;
                } else if (c == addFavoriteCommand) {
                    // añadir la parada a favoritos
                    Main.initScreen();
                    // Favorites change before showStop, so the redraw offers the opposite add or
                    // remove command.
                    Favorites.add(stop);
                    showStop(stop);
                    handled = true;
                } else if (c == removeFavoriteCommand) {
                    // quitar la parada de favoritos
                    Main.initScreen();
                    Favorites.remove(stop.getId());
                    showStop(stop);
                    handled = true;
                } else if (c == Main.backCommand) {
                    // parada > atrás
                    if (fromSearch) {
                        // Rebuilds the line's stop list from the saved searchResults without a new
                        // request. The null exception is not read because searchResults is
                        // non-null on this path.
                        onStopsLoaded(searchResults, null);
                    } else if (stopChoice == 0) {
                        // stopChoice 0 means the stop was picked on the map, so back returns there
                        // at the saved zoom.
                        showMap(zoom, stops);
                    } else {
                        showStopList(stops, stopChoice);
                    }
                    handled = true;
                }
                break;
            case 11:
                if (c == Main.languageCommand || c == List.SELECT_COMMAND) {
                    lineChoice = Main.getSelectedIndex();
                    // lineChoice is kept to reselect this row on return. The line detail arrives
                    // in onLineLoaded while phase is 22.
                    final BusLine selectedLine = stop.getLines()[lineChoice];
                    final String selectedLineId = selectedLine.getId();
                    Main.showProgressDialog(strings[65], strings[66], false,
                            ModuleManager.getModuleInfo(7),
                            ModuleManager.getModuleData(7), Main.cancelCommands);
                    phase = 22;
                    EmtWebServices.fetchLineInfo(this, selectedLineId);
                    handled = true;
                } else if (c == Main.backCommand) {
                    showStop(stop);
                    handled = true;
                }
                break;
            case 12:
                if (c == lineInfoCommand) {
                    // direcciones de la línea
                    showDirections(line, 0);
                    handled = true;
                } else if (c == lineMapCommand) {
                    // mapa de la línea
                    final String mapUrl =
                            "http://www.emtmadrid.es/data/mapasLineas/linea"
                            + line.getId()
                            + (line.isForward() ? "a" : "b")
                            + ".png";
                    // The image address is the line id plus "a" when the line is forward and "b"
                    // otherwise. When openBrowser returns true, an alert opens in phase 28, where
                    // accepting exits the application. When it returns false, phase stays 12.
                    if (Main.openBrowser(mapUrl)) {
                        Main.showMessageBox(ModuleManager.getSystemText(11),
                                ModuleManager.getSystemText(12),
                                ModuleManager.getModuleInfo(2),
                                ModuleManager.getModuleData(2),
                                Main.acceptCommands);
                        phase = 28;
                    }
                    handled = true;
                } else if (c == Main.backCommand) {
                    // vuelta a la lista lineas posibles
                    showLineList(stop.getLines(), lineChoice);
                    handled = true;
                }
                break;
            case 13:
                if (c == Main.languageCommand) {
                    // formulario de búsqueda de paradas
                    final String name = nameField.getString();
                    final String code = codeField.getString();
                    // Same order as searchStop: the menu under the progress dialog, then the request.
                    showMainMenu(menuIndex);
                    Main.showProgressDialog(strings[38], strings[39], false,
                            ModuleManager.getModuleInfo(7),
                            ModuleManager.getModuleData(7), Main.cancelCommands);
                    phase = 8;
                    // The street results come back through onStreetsLoaded while phase 8 is set.
                    EmtWebServices.searchStreet(this, name, code);
                    handled = true;
                } else if (c == Main.backCommand) {
                    showMainMenu(menuIndex);
                    handled = true;
                }
                break;
            case 14:
                if (c == Main.languageCommand || c == List.SELECT_COMMAND) {
                    // conjunto de paradas
                    groupIndex = Main.getSelectedIndex();
                    // Selecting a group copies its stops and center into the current-set fields
                    // that the stop list and the map read.
                    stops = stopsByGroup[groupIndex];
                    latitude = groupLatitudes[groupIndex];
                    longitude = groupLongitudes[groupIndex];
                    showStopList(stops, 0);
                    handled = true;
                } else if (c == Main.backCommand) {
                    // atrás
                    showStopSearchForm(nameField.getString(), codeField.getString());
                    handled = true;
                }
                break;
            case 15:
                // No street results: accepting reopens the form with the values the user typed.
                if (c == Main.acceptCommand || c == List.SELECT_COMMAND) {
                    // sin resultados
                    Main.dismissProgress();
                    showStopSearchForm(nameField.getString(), codeField.getString());
                    handled = true;
                }
                break;
            case 16:
                if (c == Main.acceptCommand || c == List.SELECT_COMMAND) {
                    Main.dismissScreen();
                    // Error alert after a stop request. Accepting returns to the screen the
                    // request came from, chosen by the same shifted menu entry as the main menu.
                    switch (extendedMode ? menuIndex : menuIndex + 1) {
                        case 0:
                            // GPS
                            showMainMenu(menuIndex);
                            break;
                        case 1:
                            showStopSearchForm(nameField.getString(), codeField.getString());
                            break;
                        case 2:
                            // quicktest
                            showMainMenu(menuIndex);
                            break;
                        case 3:
                            showFavorites(stopIndex);
                            break;
                    }
                    handled = true;
                }
                break;
            case 17:
                if (c == Main.languageCommand || c == List.SELECT_COMMAND) {
                    // mapa de las paradas
                    fromSearch = false;
                    // Only stop markers are selectable on the map, and they fill the first
                    // entries, so the selected index maps straight into stops. stopChoice is left
                    // unchanged.
                    stop = stops[Main.getSelectedIndex()];
                    showStop(stop);
                    handled = true;
                } else if (c == nextCommand) {
                    // acercar
                    if (zoom < 21) {
                        // Zoom stays within 0..21. A command at either bound is consumed without
                        // redrawing.
                        showMap(zoom + 1, stops);
                    }
                    handled = true;
                } else if (c == previousCommand) {
                    // alejar
                    if (zoom > 0) {
                        showMap(zoom - 1, stops);
                    }
                    handled = true;
                } else if (c == this.myPositionCommand) {
                    // comando extra (mi posición)
                    requestLocation(17, 31, false);
                    handled = true;
                } else if (c == Main.backCommand) {
                    // vuelta a la lista de paradas sin borrar los datos
                    if (extendedMode) {
                        // The locator is stopped only in GPS mode, since a position request
                        // started from the map may still be running.
                        GpsLocator.stopLocation();
                    }
                    showStopList(stops, stopChoice);
                    handled = true;
                }
                break;
            case 18:
                if (c == Main.acceptCommand || c == List.SELECT_COMMAND) {
                    Main.dismissScreen();
                    showMainMenu(menuIndex);
                    handled = true;
                }
                break;
            case 19:
                // Cancel in a waiting phase cancels the web request and returns to the screen that
                // started it: 19 to the stop, 22 to the line list, 25 to the directions. The
                // matching error alerts 20, 23 and 26 return to the same screens.
                if (c == Main.cancelCommand) {
                    EmtWebServices.cancel();
                    Main.dismissProgress();
                    showStop(stop);
                    handled = true;
                }
                break;
            case 20:
                if (c == Main.acceptCommand || c == List.SELECT_COMMAND) {
                    Main.dismissScreen();
                    showStop(stop);
                    handled = true;
                }
                break;
            case 21://aqui se le da a atras para volver otra vez a la anterior
                if (c == Main.backCommand) {
                    // tiempos de espera del autobus
                    showStop(stop);
                    handled = true;
                }
                break;
            case 22:
                if (c == Main.cancelCommand) {
                    EmtWebServices.cancel();
                    Main.dismissProgress();
                    showLineList(stop.getLines(), lineChoice);
                    handled = true;
                }
                break;
            case 23:
                if (c == Main.acceptCommand || c == List.SELECT_COMMAND) {
                    Main.dismissScreen();
                    showLineList(stop.getLines(), lineChoice);
                    handled = true;
                }
                break;
            case 24:
                if (c == Main.languageCommand || c == List.SELECT_COMMAND) {
                    directionChoice = Main.getSelectedIndex();
                    // línea
                    final String selectedLineId = line.getId();
                    // Row 0 asks for the forward stops and row 1 for the return. The list arrives
                    // in onStopsLoaded while phase is 25.
                    final boolean ida = directionChoice == 0;
                    Main.showProgressDialog(strings[67], strings[68], false,
                            ModuleManager.getModuleInfo(7),
                            ModuleManager.getModuleData(7), Main.cancelCommands);
                    phase = 25;
                    EmtWebServices.fetchStopsByLine(this, selectedLineId, ida);
                    handled = true;
                } else if (c == Main.backCommand) {
                    showLine(line);
                    handled = true;
                }
                break;
            case 25:
                if (c == Main.cancelCommand) {
                    EmtWebServices.cancel();
                    Main.dismissProgress();
                    showDirections(line, directionChoice);
                    handled = true;
                }
                break;
            case 26:
                if (c == Main.acceptCommand || c == List.SELECT_COMMAND) {
                    Main.dismissScreen();
                    showDirections(line, directionChoice);
                    handled = true;
                }
                break;
            case 27:
                if (c == Main.languageCommand || c == List.SELECT_COMMAND) {
                    // línea > itinerario
                    if (!fromSearch) {
                        // previousStop is saved only on the first jump from the line's stop list.
                        // Choosing several stops in a row therefore still remembers the stop the
                        // line was reached from.
                        previousStop = stop;
                    }
                    fromSearch = true;
                    stop = searchResults[Main.getSelectedIndex()];
                    showStop(stop);
                    handled = true;
                } else if (c == Main.backCommand) {
                    // vuelta a la lista de direcciones, manteniendo datos
                    if (fromSearch) {
                        // Restoring the original stop matters because the directions and line
                        // screens reached by back read stop.getLines() and lineChoice.
                        stop = previousStop;
                        fromSearch = false;
                    }
                    showDirections(line, directionChoice);
                    handled = true;
                }
                break;
            case 28:
                if (c == Main.acceptCommand) {
                    Main.exitApp();
                    handled = true;
                }
                break;
            case 29:
                if (c == Main.acceptCommand || c == List.SELECT_COMMAND) {
                    // After an invalid position during the main-menu request, accept retries with
                    // the progress dialog. Cancel stops the locator and returns to the menu.
                    Main.dismissScreen();
                    requestLocation(3, 4, true);
                    handled = true;
                } else if (c == Main.cancelCommand) {
                    GpsLocator.stopLocation();
                    Main.dismissScreen();
                    phase = 2;
                    handled = true;
                }
                break;
            case 30:
                // The same choice for a request made from the map. The retry runs without a
                // progress dialog, and cancel returns to the map that is still shown.
                if (c == Main.acceptCommand || c == List.SELECT_COMMAND) {
                    Main.dismissScreen();
                    requestLocation(17, 31, false);
                    handled = true;
                } else if (c == Main.cancelCommand) {
                    GpsLocator.stopLocation();
                    Main.dismissScreen();
                    phase = 17;
                    handled = true;
                }
                break;
            case 31:
                if (c == Main.acceptCommand || c == List.SELECT_COMMAND) {
                    // Alert from a map position request that could not start. Accepting goes back
                    // to the map beneath it.
                    Main.dismissScreen();
                    phase = 17;
                    handled = true;
                }
                break;
            case 32:
                if (c == Main.acceptCommand || c == List.SELECT_COMMAND) {
                    Main.dismissScreen();
                    phase = 5;
                    handled = true;
                }
                break;
            case 33:
                if (c == Main.acceptCommand || c == List.SELECT_COMMAND) {
                    // instrucciones de uso
                    Main.dismissScreen();
                    // cargar la cámara
                    Main.initScreen();
                    final String[] hints = new String[] {
                        strings[11],
                        strings[12],
                        strings[75]
                    };
                    try {
                        ScreenManager.start(this, hints);
                        phase = 6;
                    } catch (final Exception e) {
                        // error al cargar la cámara
                        Debug.logMessage(1, "ModuloDondeEstoy.mostrarLectorQR(): error al iniciar ZXing.");
                        Debug.logException(1, e);
                        // The exception's message replaces the default text only when it is
                        // non-null and non-empty. The QR menu is drawn under the alert so that
                        // phase 32 returns to phase 5 after accept.
                        String message = strings[76];
                        if ((e.getMessage() != null) && !e.getMessage().equals("")) {
                            message = e.getMessage();
                        }
                        showQrMenu(optionIndex);
                        Main.showMessageBox(strings[11], message,
                                ModuleManager.getModuleInfo(4),
                                ModuleManager.getModuleData(4), Main.acceptCommands);
                        phase = 32;
                    }
                    handled = true;
                } else if (c == Main.cancelCommand) {
                    Main.dismissScreen();
                    phase = 5;
                    handled = true;
                }
                break;
            case 34:
                if (c == Main.languageCommand || c == List.SELECT_COMMAND) {
                    // favoritos
                    stopIndex = Main.getSelectedIndex();
                    // A favorite is reopened by searching its stop id again. Its stops and lines
                    // therefore come from a fresh request that runs in phase 8.
                    searchText = favoriteStops[stopIndex].getId();
                    searchStop(searchText);
                    handled = true;
                } else if (c == Main.backCommand) {
                    // menú principal
                    showMainMenu(menuIndex);
                    handled = true;
                }
                break;
            case 35:
                // mis favoritos: sin favoritos
                if (c == Main.acceptCommand || c == List.SELECT_COMMAND) {
                    Main.dismissScreen();
                    phase = 2;
                    handled = true;
                }
                break;
        }
        if (!handled) {
            super.commandAction(c, d);
        }
    }

    /**
     * The list without GPS drops only strings[0] and keeps the other three entries in the same
     * order, matching the shifted menu index used elsewhere.
     */
    private void showMainMenu(final int option) {
        Main.initScreen();
        final String[] options = new String[] {
            strings[0],
            strings[2],
            strings[3],
            strings[4]
        };
        final String[] optionsNoGPS = new String[] {
            strings[2],
            strings[3],
            strings[4]
        };
        Main.showMenuScreen(this, subtitle, extendedMode ? options : optionsNoGPS, null, null, null, option, slotIds[SLOT_MENU], slotCaches[SLOT_MENU], slotArrays[SLOT_MENU], Main.languageBackCommands);
        phase = 2;
    }

    // solicitar la localización al módulo GPS
    private void requestLocation(final int processingPhase, final int errorPhase,
            final boolean processing) {
        // Callers pass a waiting phase and an alert phase: from the main menu 3 and 4 with a
        // progress dialog, from the map 17 and 31 without one, so the map stays usable while
        // waiting. A false return from GpsLocator.requestLocation and any exception thrown while
        // starting it lead to the same alert.
        try {
            System.out.println("ModuloDondeEstoy.obtenerUbicacion:1");
            if (GpsLocator.requestLocation(this)) {
                System.out.println("ModuloDondeEstoy.obtenerUbicacion:GPS.obtenerUbicacion=true");
                if (processing) {
                    Main.showProgressDialog(strings[5], strings[6], false,
                            ModuleManager.getModuleInfo(7),
                            ModuleManager.getModuleData(7), Main.cancelCommands);
                }
                phase = processingPhase;
            } else {
                System.out.println("ModuloDondeEstoy.obtenerUbicacion:GPS.obtenerUbicacion=false");
                Main.showMessageBox(strings[7], strings[8], ModuleManager.getModuleInfo(4),
                        ModuleManager.getModuleData(4), Main.acceptCommands);
                phase = errorPhase;
            }
        } catch (final Exception e) {
            Debug.logMessage(1, "ModuloDondeEstoy.obtenerUbicacion(): error al cargar la clase GPS.");
            Debug.logException(1, e);
            Main.showMessageBox(strings[7], strings[8], ModuleManager.getModuleInfo(4),
                    ModuleManager.getModuleData(4), Main.acceptCommands);
            phase = errorPhase;
        }
    }


    // quicktest
    private void showQrMenu(final int option) {
        Main.initScreen();
        final String[] options = new String[] {
            strings[9],
            strings[10]
        };
        Main.showMenuScreen(this, strings[3], options, null, null, null, option, slotIds[SLOT_QR], slotCaches[SLOT_QR], slotArrays[SLOT_QR], Main.languageBackCommands);
        phase = 5;
    }

    // busqueda de parada
    private void showStopSearchForm(final String busc, final String cod) {
        Main.initScreen();
        // The name field takes up to 100 characters and the code field up to 4 digits. Null
        // arguments give empty fields, and back commands pass the previous values back in to
        // refill them.
        nameField = new TextField(strings[35], busc, 100, TextField.ANY);
        codeField = new TextField(strings[36], cod, 4, TextField.NUMERIC);
        final Item[] items = new Item[] {
            nameField,
            codeField
        };
        final Form form = new Form(strings[34], items);
        form.addCommand(Main.languageCommand);
        form.addCommand(Main.backCommand);
        form.setCommandListener(this);
        Main.getDisplay().setCurrent(form);
        phase = 13;
    }

    // lista de conjuntos de paradas
    private void showStopGroups(final String[] names, final int option) {
        Main.initScreen();
        // The title is the group count followed by strings[37]; for example, three groups give a
        // title beginning with 3.
        Main.showMenuScreen(this, names.length + strings[37], names, null, null, null, option, slotIds[SLOT_PROCESSING], slotCaches[SLOT_PROCESSING], slotArrays[SLOT_PROCESSING], Main.languageBackCommands);
        phase = 14;
    }

    // búsqueda rápida
    private void showQuickSearchForm() {
        Main.initScreen();
        // The code field takes at most 5 digits, and case 7 searches whatever it holds.
        searchField = new TextField(strings[15], null, 5, TextField.NUMERIC);
        final Item[] items = new Item[] {
            searchField
        };
        final Form form = new Form(strings[14], items);
        form.addCommand(Main.languageCommand);
        form.addCommand(Main.backCommand);
        form.setCommandListener(this);
        Main.getDisplay().setCurrent(form);
        phase = 7;
    }

    // favoritos
    private void showFavorites(final int option) {
        Main.initScreen();
        boolean nofav = true;
        try {
            favoriteStops = Favorites.getAll();
            // A saved row beyond the end of the list is clamped to the last favorite. With 3
            // favorites and option 5, row 2 is selected.
            int index = option;
            if (index >= favoriteStops.length) {
                index = favoriteStops.length - 1;
            }
            // mostrar favoritos
            if (favoriteStops.length > 0) {
                nofav = false;
                final String[] names = new String[favoriteStops.length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = favoriteStops[i].getId() + ": " + favoriteStops[i].getName();
                }
                Main.showMenuScreen(this, strings[4], names, null, null, null, index, slotIds[SLOT_PROCESSING], slotCaches[SLOT_PROCESSING], slotArrays[SLOT_PROCESSING], Main.languageBackCommands);
                phase = 34;
            }
        } catch (final Exception e) {
            // error al leer las paradas favoritas
            Debug.logMessage(1, "ModuloDondeEstoy.mostrarMisSitios(): error al obtener las paradas.");
            Debug.logException(1, e);
        }
        // The message is shown both for an empty list and when reading favorites throws. Phase 35
        // returns to the main menu.
        if (nofav) {
            // no hay paradas favoritas o se ha producido un error
            final Command[] commands = new Command[] {
                Main.acceptCommand
            };
            Main.showMessageBox(strings[4], strings[81], ModuleManager.getModuleInfo(2),
                    ModuleManager.getModuleData(2), commands);
            phase = 35;
        }
    }

    // búsqueda de las paradas a partir del código de una parada
    private void searchStop(final String querySpec) {
        // The main menu is drawn first, so a screen is already beneath the progress dialog when
        // phase 8 is cancelled or ends in an error alert.
        showMainMenu(menuIndex);
        Main.showProgressDialog(strings[16], strings[17], false,
                ModuleManager.getModuleInfo(7),
                ModuleManager.getModuleData(7), Main.cancelCommands);
        phase = 8;
        EmtWebServices.getStopsFromStop(this, querySpec);
    }

    // lista de paradas cercanas
    private void showStopList(final Route[] stops, final int option) {
        Main.initScreen();
        // Row 0 is the map entry, so each stop appears one row below its index. A stop with no
        // lines gets only its id and name.
        final String[] names = new String[stops.length + 1];
        names[0] = strings[19];
        for (int i = 0; i < stops.length; i++) {
            names[i + 1] = strings[20] + stops[i].getId() + "\n" + stops[i].getName();
            if (stops[i].getLines().length > 0) {
                names[i + 1] += "\n" + stops[i].getLineNames();
            }
        }
        String title;
        // The street search entry titles the list with its group: the description alone when the
        // group's flag is set, otherwise the name followed by the description in parentheses.
        // Other entries use strings[18].
        if ((extendedMode ? menuIndex : menuIndex + 1) == 1) {
            if (stopFlags[groupIndex]) {
                title = stopDescriptions[groupIndex];
            } else {
                title = stopNames[groupIndex] + " (" + stopDescriptions[groupIndex] + ")";
            }
        } else {
            title = strings[18];
        }
        Main.showMenuScreen(this, title, names, null, null, null, option, slotIds[SLOT_STOPS_LINES], slotCaches[SLOT_STOPS_LINES], slotArrays[SLOT_STOPS_LINES], Main.languageBackCommands);
        phase = 9;
    }

    // mapa
    private void showMap(final int zoom, final Route[] stops) {
        final double[] position = new double[] {
            latitude,
            longitude
        };
        // Reusing the current map's center keeps the view in place when zooming or returning from
        // a stop. Only before any map exists does it open at the stop set's center.
        final double[] map_center = map == null ? position : this.map.getCenter();
        showMapAt(map_center[0], map_center[1], zoom, stops);
    }

    // mapa
    private void showMapAt(final double xmapcenter, final double ymapcenter,
            final int zoom, final Route[] stops) {
        Main.initScreen();

        this.zoom = zoom;
        // crear el recurso de imagen para el mapa
        map = new MapImageResource(xmapcenter, ymapcenter, zoom, -1, -1, null);

        // coordenadas en pixels del centro, desplazadas 3/8 del ancho y alto
        final int[] stopCoordinates = map.latLngToPixel(xmapcenter, ymapcenter);
        // This offset, built from BaseScreen.touchRegions[1] and the center's pixel position, is
        // added to every marker's latLngToPixel result. For example, with touchRegions[1][0] equal
        // to 240, 240 * 3 / 8 = 90, plus the center's x.
        final int mapBaseX = BaseScreen.touchRegions[1][0] * 3 / 8 + stopCoordinates[0];
        final int mapBaseY = BaseScreen.touchRegions[1][1] * 3 / 8 + stopCoordinates[1];

        final int option = extendedMode ? menuIndex : menuIndex + 1;
        final int stopCount = stops.length;
        // Stops come first. For the street search entry the searched place follows at index
        // stopCount, and the user comes last when a position exists. For example, 3 stops in a
        // street search with a position give 5 entries: 0 to 2 are stops, 3 is the place and 4 is
        // the person.
        final int elementCount = (option == 1) ? stopCount + 1 : stopCount;
        final int total = hasCustomPoint ? elementCount + 1 : elementCount;

        final String[] labels = new String[total];//Los nombres
        final int[] coordinatesX = new int[total];//Su X
        final int[] coordinatesY = new int[total];//Su Y
        final boolean[] regions = new boolean[total];//Habilitado o no
        final Image[] images1 = new Image[total];//la imagen
        final Image[] images2 = new Image[total];//y la segunda imagen
        final String stopName;//El nombre de la parada
        if (option == 2) {//en quickTest
            stopName = searchText;
        } else {
            stopName = null;
        }
        // etiquetas e imágenes de las paradas
        for (int i = 0; i < stopCount; i++) {
            labels[i] = stops[i].getId() + ": " + stops[i].getName();
            final int[] coordinates = map.latLngToPixel(stops[i].getLatitude(),
                    stops[i].getLongitude());
            //recolocar las coordenadas
            coordinatesX[i] = mapBaseX + coordinates[0];
            coordinatesY[i] = mapBaseY + coordinates[1];
            // imágenes
            if ((option == 2) && stops[i].getId().equals(stopName)) {
                // Only the quick search entry marks the stop whose id equals the typed searchText,
                // and it uses the localized icons for it.
                images1[i] = localizedSelectedStopIcon;
                images2[i] = localizedUnselectedStopIcon;
            } else {
                images1[i] = selectedStopIcon;
                images2[i] = unselectedStopIcon;
            }
            regions[i] = true;
        }
        // lugar buscado
        if (option == 1) {
            labels[stopCount] = stopNames[groupIndex];//etiqueta adicional
            final int[] coordinates = map.latLngToPixel(latitude, longitude);
            coordinatesX[stopCount] = mapBaseX + coordinates[0];
            coordinatesY[stopCount] = mapBaseY + coordinates[1];
            images1[stopCount] = placeIcon;
            images2[stopCount] = placeIcon;
            // regions false keeps the place and person markers out of selection, which keeps map
            // selection indexes equal to stop indexes.
            regions[stopCount] = false;
        }
        // posición del usuario
        if (hasCustomPoint) {
            labels[total - 1] = "";
            final int[] coordinates = map.latLngToPixel(customLatitude, customLongitude);
            coordinatesX[total - 1] = mapBaseX + coordinates[0];
            coordinatesY[total - 1] = mapBaseY + coordinates[1];
            images1[total - 1] = personIcon;
            images2[total - 1] = personIcon;
            regions[total - 1] = false;
        }
        // Both command sets are handed to the carousel. In GPS mode each set ends with the
        // own-position command.
        final Command[][] mapCommands = new Command[2][];
        mapCommands[0] = mapCommandsFull;
        mapCommands[1] = mapCommandsBasic;
        Main.showCarousel(this, map, labels, images1, images2, coordinatesX, coordinatesY, null, null, regions, -1, true, false, false, slotIds[SLOT_MAP], slotCaches[SLOT_MAP], slotArrays[SLOT_MAP], mapCommands);
        Main.carouselScreen.setModes(true, true);
        phase = 17;
    }

    // información de la parada
    private void showStop(final Route stop) {
        Main.initScreen();
        final BusLine[] lines = stop.getLines();
        final String title = new StringBuffer(String.valueOf(strings[21])).append(
                stop.getId()).toString();

        final String[] fieldNames;
        final String[] fieldValues;
        final Command[] commands;
        // With lines, a fourth field lists each line's timetable, separated by blank lines, and
        // the info command is offered. Without lines, only the add or remove favorite choice
        // varies.
        if (lines.length > 0) {
            String lineNumbers = "";
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    lineNumbers = lineNumbers + "\n\n";
                }
                lineNumbers = lineNumbers + strings[64] + lines[i].getId();
                lineNumbers = lineNumbers + "\n" + formatTimetable(lines[i]);
            }
            fieldNames = new String[]{
                strings[22],
                strings[23],
                strings[24],
                strings[25]
            };
            fieldValues = new String[]{
                stop.getName(),
                stop.getShortName(),
                stop.getLineNames(),
                lineNumbers
            };
            // Favorites.contains decides between the remove and add variants, so the command
            // matches the stored favorites at draw time.
            commands = Favorites.contains(stop.getId())
                    ? stopCommandsRemoveInfo
                    : stopCommandsAddInfo;
        } else {
            fieldNames = new String[]{
                strings[22],
                strings[23],
                strings[24]
            };
            fieldValues = new String[]{
                stop.getName(),
                stop.getShortName(),
                stop.getLineNames()
            };
            commands = Favorites.contains(stop.getId())
                    ? stopCommandsRemove
                    : stopCommandsAdd;
        }
        Main.showColoredList(this, title, fieldNames, fieldValues, null,
                slotIds[SLOT_STOP], slotCaches[SLOT_STOP],
                slotArrays[SLOT_STOP], commands);
        phase = 10;
    }

    // líneas de la parada
    private void showLineList(final BusLine[] lines, final int option) {
        Main.initScreen();
        final String[] names = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            names[i] = lines[i].getName();
        }
        Main.showMenuScreen(
                this, strings[27], names, null, null, null, option, slotIds[SLOT_LINES], slotCaches[SLOT_LINES], slotArrays[SLOT_LINES], Main.languageBackCommands);
        phase = 11;
    }

    // información sobre la línea
    private void showLine(final BusLine line) {
        Main.initScreen();
        // Two fields are always present, id and timetable, plus one for each non-null terminus. A
        // line with both termini gets 4 fields, one with neither gets 2. The second terminus is
        // listed before the first.
        final int fieldCount = 2
                + (line.getSecondTerminus() == null ? 0 : 1)
                + (line.getFirstTerminus() == null ? 0 : 1);
        final String[] fieldNames = new String[fieldCount];
        final String[] fieldValues = new String[fieldCount];
        fieldNames[0] = strings[28];
        fieldValues[0] = line.getId();
        int i = 1;
        if (line.getSecondTerminus() != null) {
            fieldNames[i] = strings[29];
            fieldValues[i] = line.getSecondTerminus();
            i++;
        }
        if (line.getFirstTerminus() != null) {
            fieldNames[i] = strings[30];
            fieldValues[i] = line.getFirstTerminus();
            i++;
        }
        // getTimetable is called with strings[42]. A null result shows strings[40] in place of the
        // formatted times.
        final String[][] timetable = line.getTimetable(strings[42]);
        fieldNames[i] = strings[31];
        fieldValues[i] = timetable == null ? strings[40] : formatTimetable(line);

        Main.showColoredList(
                this, line.getName(), fieldNames, fieldValues, null, slotIds[SLOT_LINE], slotCaches[SLOT_LINE], slotArrays[SLOT_LINE], lineCommands);
        phase = 12;
    }

    // dirección de la línea
    private void showDirections(final BusLine line, final int option) {
        Main.initScreen();
        final String[] names = new String[]{
            strings[70] + line.getFirstTerminus(),
            strings[70] + line.getSecondTerminus()
        };
        Main.showMenuScreen(this, line.getId() + ": "
                + strings[33], names, null, null, null, option, slotIds[SLOT_ROUTE], slotCaches[SLOT_ROUTE], slotArrays[SLOT_ROUTE], Main.languageBackCommands);
        phase = 24;
    }

    // horarios de la línea
    private static String formatTimetable(final BusLine line) {
        // Each timetable row pairs with the day type at the same index in getDayTypes. Column 0 is
        // labeled with the first terminus and every other column with the second.
        final String[][] timetable = line.getTimetable(strings[42]);
        if (timetable == null) {
            return strings[40];

        }
        // por si las moscas
        if (timetable.length <= 0) {
            return strings[40];
        }

        String labels = "";
        String separator = "";
        for (int i = 0; i < timetable.length; i++) {
            for (int j = 0; j < timetable[i].length; j++) {
                // The separator becomes a newline from the second entry on. A 2 by 2 timetable
                // therefore gives four lines joined by three newlines, with no leading newline.
                if ((i > 0) || (j > 0)) {
                    separator = "\n";
                }
                labels = labels + separator;
                labels = labels + line.getDayTypes()[i]
                        + strings[32] + (j == 0 ? line.getFirstTerminus() : line.getSecondTerminus())
                        + ": " + timetable[i][j];
            }
        }
        return labels;
    }

    /**
     * Note the parameter order: longitude comes before latitude. An invalid fix (error set) is not
     * used. Outside phases 29 and 30 it only raises a confirmation alert and moves to 29 (when the
     * fix arrived during the main-menu request, phase 3) or 30 (any other phase). An invalid fix
     * that arrives while that alert is showing is ignored. Only a valid position is stored and
     * acted on.
     */
    public final void onLocation(final double longitude, final double latitude, final boolean error) {
        if (error && (phase != 29) && (phase != 30)) {
            Main.showMessageBox(strings[73], strings[74],
                    ModuleManager.getModuleInfo(4),
                    ModuleManager.getModuleData(4), Main.acceptCancelCommands);
            phase = (phase == 3) ? 29 : 30;
            return;
        }
        // A valid position always becomes the custom point; the phase then chooses what follows.
        // Phases 3 and 29 start a nearby-stop request, and phases 17 and 30 recenter the map on
        // the user at the same zoom.
        if (!error) {
            hasCustomPoint = true;
            customLatitude = latitude;
            customLongitude = longitude;
            if ((phase == 29) || (phase == 30)) {
                // The invalid-position alert of phases 29 and 30 is still showing, so it is
                // dismissed first.
                Main.dismissScreen();
            }
            if ((phase == 3) || (phase == 29)) {
                Main.showProgressDialog(strings[16], strings[17], false,
                        ModuleManager.getModuleInfo(7),
                        ModuleManager.getModuleData(7), Main.cancelCommands);
                phase = 8;
                // Latitude goes before longitude here, unlike in this method's parameters.
                EmtWebServices.getStopsFromXY(this, latitude, longitude);
                return;
            }
            if ((phase == 17) || (phase == 30)) {
                showMapAt(latitude, longitude, zoom, stops);
            }
        }
    }

    public final void onQrRead(final Message message) {
        boolean error = true;
        if (message.getType().equals(MessageType.TEXT)) {
            final String content = ((TextMessage2) message).getText();
            // The match ignores case, but the substring is taken from the original text seven
            // characters after the match start, which skips "espera" and its space. For example,
            // "Parada ESPERA 1234" gives "1234".
            final int queryStart = content.toLowerCase().indexOf("espera ");
            if (queryStart != -1) {
                searchText = content.substring(queryStart + 7);
                if (!searchText.equals("")) {
                    showQrMenu(0);
                    searchStop(searchText);
                    error = false;
                }
            }
        }
        // Anything but a text message with a non-empty code after the marker shows the strings[13]
        // alert.
        if (error) {
            Alerts.show(strings[13]);
        }
    }

    public final void onStopsLocated(final Route[] stops,
            final double latitude, final double longitude, final Exception e) {
        // stops and the center are stored before the result is checked, so a failed request leaves
        // stops null.
        this.stops = stops;
        this.latitude = latitude;
        this.longitude = longitude;
        Main.dismissProgress();
        String errorTitle;
        String errorMessage;
        if (stops != null) {
            if (stops.length == 0) {
                // An empty list puts the stored search radius into the message, as strings[50] +
                // limit + strings[51]. Phase 18 then returns to the main menu.
                Main.showMessageBox(strings[49],
                        strings[50] + SettingsScreen.getStoredLimit() + strings[51],
                        ModuleManager.getModuleInfo(4),
                        ModuleManager.getModuleData(4), Main.acceptCommands);
                phase = 18;
            } else {
                showStopList(stops, 0);
            }
            return;
        } else if (e instanceof SecurityException) {
            errorTitle = strings[47];
            errorMessage = strings[48];
        } else {
            errorTitle = strings[45];
            // The exception's own message is shown only when it is non-empty and the exception is
            // neither an IOException nor a NetworkException. Otherwise strings[46] is shown.
            errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = strings[46];
            } else {
                if (errorMessage.equals("") || (e instanceof IOException)
                        || (e instanceof NetworkException)) {
                    errorMessage = strings[46];
                }
            }
        }
        Main.showMessageBox(errorTitle, errorMessage, ModuleManager.getModuleInfo(4),
                ModuleManager.getModuleData(4), Main.acceptCommands);
        phase = 16;
    }

    public final void onStreetsLoaded(final String[] names,
            final String[] longNames, final boolean[] iguales,
            final Route[][] stops, final double[] latitudes,
            final double[] longitudes, final Exception e) {
        this.stopNames = names;
        this.stopDescriptions = longNames;
        this.stopFlags = iguales;
        this.stopsByGroup = stops;
        this.groupLatitudes = latitudes;
        this.groupLongitudes = longitudes;

        Main.dismissProgress();
        String errorTitle;
        String errorMessage;
        if (names != null) {
            if (names.length == 0) {
                Main.showMessageBox(strings[43], strings[44],
                        ModuleManager.getModuleInfo(4),
                        ModuleManager.getModuleData(4), Main.acceptCommands);
                phase = 15;
            } else if (names.length == 1) {
                groupIndex = 0;
                this.stops = stopsByGroup[groupIndex];
                this.latitude = groupLatitudes[groupIndex];
                this.longitude = groupLongitudes[groupIndex];
                showStopList(this.stops, 0);
            } else {
                showStopGroups(names, 0);
            }
            return;
        } else if (e instanceof SecurityException) {
            errorTitle = strings[47];
            errorMessage = strings[48];
        } else {
            // Unlike the other callbacks, this one never shows the exception's message.
            errorTitle = strings[45];
            errorMessage = strings[46];
        }
        Main.showMessageBox(errorTitle, errorMessage, ModuleManager.getModuleInfo(4),
                ModuleManager.getModuleData(4), Main.acceptCommands);
        phase = 16;
    }

    public final void onLineLoaded(final BusLine line, final Exception e) {
        String errorTitle;
        String errorMessage;
        if (line != null) {
            // The line is stored only on success. A failure keeps the previously loaded line, and
            // phase 23 leads back to the line list.
            this.line = line;
            Main.dismissProgress();
            showLine(line);
            return;
        } else if (e instanceof SecurityException) {
            errorTitle = strings[47];
            errorMessage = strings[48];
        } else {
            errorTitle = strings[45];
            errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = strings[46];
            } else if (errorMessage.equals("") || (e instanceof IOException)
                    || (e instanceof NetworkException)) {
                errorMessage = strings[46];
            }
        }
        Main.showMessageBox(errorTitle, errorMessage, ModuleManager.getModuleInfo(4),
                ModuleManager.getModuleData(4), Main.acceptCommands);
        phase = 23;
    }

    public final void onStopsLoaded(final Route[] stops, final Exception e) {
        String errorTitle;
        String errorMessage;
        if (stops != null) {
            // Also called by case 10's back command with the saved searchResults, so the list is
            // rebuilt without a request and its selection resets to row 0.
            searchResults = stops;
            Main.dismissProgress();
            // paradas de la línea en la dirección elegida
            Main.initScreen();
            final String[] names = new String[stops.length];
            for (int i = 0; i < stops.length; i++) {
                names[i] = strings[69] + stops[i].getId() + "\n" + stops[i].getName();
                if (stops[i].getLines().length > 0) {
                    names[i] += "\n" + stops[i].getLineNames();
                }
            }
            // The title uses directionChoice to pick the terminus, in line with case 24, where row
            // 0 is the forward direction.
            Main.showMenuScreen(this, line.getId() + ": " + strings[70]
                    + (directionChoice == 0 ? line.getFirstTerminus() : line.getSecondTerminus()),
                    names, null, null, null, 0, slotIds[SLOT_LINE_PARADAS], slotCaches[SLOT_LINE_PARADAS],
                    slotArrays[SLOT_LINE_PARADAS], Main.languageBackCommands);
            phase = 27;
            return;
        } else {
            if (e instanceof SecurityException) {
                errorTitle = strings[47];
                errorMessage = strings[48];
            } else {
                errorTitle = strings[45];
                errorMessage = e.getMessage();
                if (errorMessage == null) {
                    errorMessage = strings[46];
                } else if (errorMessage.equals("")
                        || (e instanceof IOException)
                        || (e instanceof NetworkException)) {
                    errorMessage = strings[46];
                }
            }
        }
        Main.showMessageBox(errorTitle, errorMessage, ModuleManager.getModuleInfo(4),
                ModuleManager.getModuleData(4), Main.acceptCommands);
        phase = 26;
    }

    public final void onArrivalsLoaded(final String[] names,
            final boolean[] clockwise, final String[] destinations,
            final int[][] arrivals, final Exception e) {
        String errorTitle;
        String errorMessage;
        Main.dismissProgress();
        if (names != null) {
            // names, clockwise, destinations and arrivals are parallel, one entry per item, and
            // each arrivals row holds two times.
            final String[] labels = new String[names.length];
            final String[] values = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                labels[i] = names[i] + ": " + destinations[i];
                values[i] = clockwise[i]
                        ? strings[59]
                        : strings[58];
                // Times are divided by 60 to give minutes. Under 60 shows strings[62] and 1200 or
                // more shows strings[63]; otherwise, for example, 150 shows 2 mins. after integer
                // division.
                if (arrivals[i][0] < 60) {
                    values[i] += strings[62];
                } else if (arrivals[i][0] >= 1200) {
                    values[i] += strings[63];
                } else {
                    values[i] += (arrivals[i][0] / 60) + " mins.";
                }
                // The second time is added on its own line only when it is above zero, with its
                // label chosen by clockwise like the first.
                if (arrivals[i][1] > 0) {
                    values[i] += "\n" + (clockwise[i]
                            ? strings[61]
                            : strings[60]);
                    if (arrivals[i][1] < 60) {
                        values[i] += strings[62];
                    } else if (arrivals[i][1] >= 1200) {
                        values[i] += strings[63];
                    } else {
                        values[i] += (arrivals[i][1] / 60)
                                + " mins.";
                    }
                }
            }
            Main.showColoredList(this, strings[57], labels, values, null, slotIds[SLOT_WAITING], slotCaches[SLOT_WAITING], slotArrays[SLOT_WAITING], Main.backCommands);
            phase = 21;
            return;
        } else if (e instanceof SecurityException) {
            errorTitle = strings[47];
            errorMessage = strings[48];
        } else {
            errorTitle = strings[45];
            errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = strings[46];
            } else if (errorMessage.equals("") || (e instanceof IOException)
                    || (e instanceof NetworkException)) {
                errorMessage = strings[46];
            }
        }
        Main.showMessageBox(errorTitle, errorMessage, ModuleManager.getModuleInfo(4),
                ModuleManager.getModuleData(4), Main.acceptCommands);
        phase = 20;
    }

    public final void onLineListLoaded(final BusLine[][] lines,
            final Exception e) {
    }

    public final int getStateType() {
        return 17;
    }

    /**
     * Returns an empty string until texts have been loaded by loadData.
     */
    public static String getText(final int i) {
        if (strings == null) {
            return "";
        }
        return strings[41];
    }
}
