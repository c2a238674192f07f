/*
 * Guides the user through choosing an origin and then a destination, from a GPS fix, a street-name
 * search, a stop code typed in or read from a QR code, or a favorite stop. It then asks
 * EmtWebServices for route directions, lists the routes found and shows one either as a text
 * summary or as a map of markers with per-marker details and live arrival times. commandAction is
 * a state machine keyed on super.phase: each show method draws a screen and sets the phase that
 * commandAction matches next. The service callbacks dismiss the progress dialog and move on to the
 * next screen or to an error alert phase. selectingOrigin decides whether setPlace fills the
 * origin or the destination, and the static labels array filled by loadData is read by every
 * screen.
 */
package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.Main;
import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class RouteFinderScreen extends BaseModule implements ServiceCallback {
    /**
     * Each pair of identical keys is passed to an ImageResource in showRouteMap to load one marker
     * icon. Every marker kind has a selected and an unselected variant, and the two are added to
     * parallel vectors so the carousel can swap them on focus.
     */
    private static final String[] firstStopSelectedKeys = new String[] { "primeraParadaSeleccionada", "primeraParadaSeleccionada" };
    private static final String[] firstStopUnselectedKeys = new String[] { "primeraParadaNoSeleccionada", "primeraParadaNoSeleccionada" };
    private static final String[] transferStopSelectedKeys = new String[] { "paradaTransbordoSeleccionada", "paradaTransbordoSeleccionada" };
    private static final String[] transferStopUnselectedKeys = new String[] { "paradaTransbordoNoSeleccionada", "paradaTransbordoNoSeleccionada" };
    private static final String[] endStopSelectedKeys = new String[] { "paradaFinSeleccionada", "paradaFinSeleccionada" };
    private static final String[] endStopUnselectedKeys = new String[] { "paradaFinNoSeleccionada", "paradaFinNoSeleccionada" };
    private static final String[] stopSelectedKeys = new String[] { "paradaSeleccionada", "paradaSeleccionada" };
    private static final String[] stopUnselectedKeys = new String[] { "paradaNoSeleccionada", "paradaNoSeleccionada" };
    private static final String[] routeEndSelectedKeys = new String[] { "finRutaSeleccionada", "finRutaSeleccionada" };
    private static final String[] routeEndUnselectedKeys = new String[] { "finRutaNoSeleccionada", "finRutaNoSeleccionada" };
    private static final String[] pedestrianSelectedKeys = new String[] { "peatonSeleccionado", "peatonSeleccionado" };
    private static final String[] pedestrianUnselectedKeys = new String[] { "peatonNoSeleccionado", "peatonNoSeleccionado" };
    /**
     * Indexed by selectedTransport, the position chosen in the three-entry transport menu. Picking
     * the second entry, for example, sends "3" to requestRouteDirections.
     */
    private static final String[] transportCodes = new String[] { "1", "3", "4" };
    // Con GPS el menú principal incluye la opción 0
    private boolean hasCurrentLocation;

    // Etiquetas
    private static String[] labels;

    // Donde estoy
    private String[] stopNames;
    /**
     * Parallel to stopNames and filled by onStreetsLoaded. Phase 10 indexes all three arrays with
     * the same list position.
     */
    private double[] stopLatitudes;
    private double[] stopLongitudes;
    /**
     * Snapshot of Favorites.getAll taken by showMyStops. Phase 29 indexes it with the list
     * selection, so the list and this array must come from the same call.
     */
    private Route[] stops;

    // Sitio a Sitio
    private boolean selectingOrigin;
    /**
     * Origin and destination are written only by setPlace. Both are sent to
     * requestRouteDirections, and the origin coordinates also centre the route map.
     */
    private String originName;
    private double originLatitude;
    private double originLongitude;
    private String destinationName;
    private double destinationLatitude;
    private double destinationLongitude;
    /**
     * Set by onRoutesFound even when the search fails. selectedRouteIndex indexes it in the route
     * menu, the summary text and the map.
     */
    private RouteData[] routes;
    /**
     * Rebuilt by every showRouteMap call, because the zoom level is fixed when the map object is
     * created.
     */
    private MapImageResource map;
    /**
     * The map's current zoom, kept so that the zoom commands and the back command from item
     * details can redraw at the same level.
     */
    private int zoom;
    /**
     * The four item vectors are parallel, with one entry per map marker in carousel order.
     * itemTypes holds the codes 1 to 6 set in showRouteMap and switched on in showItemDetails.
     * itemIds and itemStops hold null for the origin and route-end markers.
     */
    private Vector itemTypes;
    private Vector itemDetails;
    private Vector itemIds;
    private Vector itemStops;

    // Formualarios
    private TextField nameField;
    /**
     * Kept as fields so the back command and the not-found alert can rebuild the name form with
     * the text the user already typed.
     */
    private TextField numberField;
    private TextField codeField;
    /**
     * The date and time fields are read only when timeOption is not 0. They also refill the date
     * form when the user goes back from the transport menu.
     */
    private TextField dayField;
    private TextField monthField;
    private TextField yearField;
    private TextField hourField;
    private TextField minuteField;

    // Estado de navegación
    private int timeOption;
    /**
     * Position in the displayed main menu, not the real option. Without GPS the list has no option
     * 0, so every use adds 1 before switching.
     */
    private int selectedOption;
    /**
     * List position chosen among several street-search matches in phase 10.
     */
    private int selectedStop;
    /**
     * Reselected when returning to the QR menu from the scanner, the code form or an alert.
     */
    private int selectedQrOption;
    /**
     * Favorite list position, reused to reselect the same entry when an alert sends the user back
     * to the favorites list.
     */
    private int selectedStopIndex;
    /**
     * Transport menu position, reused for transportCodes and to reselect the entry when going back
     * from the route list.
     */
    private int selectedTransport;
    /**
     * Chosen route, read by the route menu title, the summary text and showRouteMap.
     */
    private int selectedRouteIndex;
    /**
     * Route menu action, reselected when returning from the map or the summary.
     */
    private int selectedAction;
    /**
     * Marker index into the parallel item vectors. It is also the carousel selection restored when
     * details close.
     */
    private int selectedItem;

    // Comandos
    private Command nextCommand;
    /**
     * nextCommand raises the zoom by one and previousCommand lowers it. Both are added to the list
     * and map command sets.
     */
    private Command previousCommand;
    private Command switchViewCommand;
    /**
     * The two command sets given to showCarousel, list view first. Only the list set holds
     * Main.languageCommand, which acts as the confirm that opens item details.
     */
    private Command[] listCommands;
    private Command[] mapCommands;
    private Command detailsCommand;
    private Command addFavoriteCommand;
    private Command removeFavoriteCommand;
    /**
     * showItemDetails picks one of these two sets. It offers the add command when the stop is not
     * a favorite and the remove command when it is.
     */
    private Command[] itemCommands;
    private Command[] favoriteItemCommands;

    /**
     * Builds no screen; labels and commands exist only after loadData has run.
     */
    public RouteFinderScreen(CompositeModule owner, int id, int[] args) {
        super(owner, id, args);
    }

    /**
     * Each case handles only the commands that are valid on the screen that set that phase.
     * Anything left unhandled falls through to super.commandAction at the end. On list and form
     * screens, Main.languageCommand and List.SELECT_COMMAND both act as the confirm command.
     */
    public final void commandAction(Command command, Displayable screen) {
        boolean handled = false;

        switch (super.phase) {
            case 2: // main menu
                if (command != Main.languageCommand && command != List.SELECT_COMMAND) {
                    // Back on the destination menu returns to choosing the origin. Back while
                    // already choosing the origin is left to the superclass.
                    if (command == Main.backCommand && !this.selectingOrigin) {
                        this.selectingOrigin = true;
                        this.showMainMenu(0);
                        handled = true;
                    }
                } else {
                    // Example without GPS: the menu shows three entries, so picking displayed
                    // entry 0 gives realOption 1, the address search.
                    this.selectedOption = Main.getSelectedIndex();
                    // Sin GPS la lista no tiene la opción 0
                    int realOption = this.hasCurrentLocation
                            ? this.selectedOption
                            : this.selectedOption + 1;

                    switch (realOption) {
                        case 0: // Posición actual
                            // When requestLocation returns true, the fix arrives later through
                            // onLocation. When it returns false, the user sees an error alert
                            // handled in phase 4.
                            if (GpsLocator.requestLocation(this)) {
                                Main.showProgressDialog(labels[5], labels[6], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
                                super.phase = 3;
                            } else {
                                Main.showMessageBox(labels[7], labels[8], ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
                                super.phase = 4;
                            }
                            break;
                        case 1: // Dirección
                            this.showNameForm(null, null);
                            break;
                        case 2: // QR
                            // With AMMS support the user chooses between scanning and typing a
                            // code. Without it, the code form opens directly.
                            if (ScreenManager.isAmmsSupported()) {
                                this.showQrMenu(0);
                            } else {
                                this.showCodeForm();
                            }
                            break;
                        case 3: // Mis Sitios
                            this.showMyStops(0);
                            break;
                    }

                    handled = true;
                }
                break;
            case 3: // location dialog
                // Stops the GPS request so no later onLocation call sets a place after the user
                // has given up.
                if (command == Main.cancelCommand) {
                    GpsLocator.stopLocation();
                    Main.dismissProgress();
                    super.phase = 2;
                    handled = true;
                }
                break;
            case 4: // error alert
                if (command == Main.acceptCommand || command == List.SELECT_COMMAND) {
                    Main.dismissProgress();
                    super.phase = 2;
                    handled = true;
                }
                break;
            case 5: // QR menu
                if (command != Main.languageCommand && command != List.SELECT_COMMAND) {
                    if (command == Main.backCommand) {
                        this.showMainMenu(this.selectedOption);
                        handled = true;
                    }
                } else {
                    this.selectedQrOption = Main.getSelectedIndex();
                    switch (this.selectedQrOption) {
                        case 0: // QR
                            // Shows an explanation first. Phase 26 starts the scanner only after
                            // the user accepts it.
                            Main.showMessageBox(this.labels[81], this.labels[82], ModuleManager.getModuleInfo(2), ModuleManager.getModuleData(2), Main.acceptCancelCommands);
                            super.phase = 26;
                            break;
                        case 1: // Teclear
                            this.showCodeForm();
                            break;
                    }
                    handled = true;
                }
                break;
            case 6: // barcode start
                if (command == Main.backCommand) {
                    // The scanner must be stopped before the QR menu replaces its screen.
                    ScreenManager.stop();
                    this.showQrMenu(this.selectedQrOption);
                    handled = true;
                }
                break;
            case 7: // code form
                if (command != Main.languageCommand && command != List.SELECT_COMMAND) {
                    if (command == Main.backCommand) {
                        if (ScreenManager.isAmmsSupported()) {
                            this.showQrMenu(this.selectedQrOption);
                        } else {
                            this.showMainMenu(this.selectedOption);
                        }
                        handled = true;
                    }
                } else {
                    // Whatever digits were typed, including none, are sent to searchStop.
                    this.searchStop(String.valueOf(this.codeField.getString()));
                    handled = true;
                }
                break;
            case 8: // pending add stop
                if (command == Main.cancelCommand) {
                    // Cancels the pending request. The main menu, already drawn beneath the dialog
                    // by searchStop or the name confirm, is drawn again.
                    EmtWebServices.cancel();
                    Main.dismissProgress();
                    this.showMainMenu(this.selectedOption);
                    handled = true;
                }
                break;
            case 9: // find stops by name
                // On these forms Main.languageCommand is the confirm command added by
                // showNameForm. The result arrives in onStreetsLoaded. The main menu is drawn
                // beneath the progress dialog so that cancelling or closing it shows the menu.
                if (command == Main.languageCommand) {
                    String name = this.nameField.getString();
                    String number = this.numberField.getString();
                    this.showMainMenu(this.selectedOption);
                    Main.showProgressDialog(this.labels[21], this.labels[22], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
                    super.phase = 8;
                    EmtWebServices.searchStreet(this, name, number);
                    handled = true;
                } else if (command == Main.backCommand) {
                    this.showMainMenu(this.selectedOption);
                    handled = true;
                }
                break;
            case 10: // multi-find stops list
                if (command != Main.languageCommand && command != List.SELECT_COMMAND) {
                    if (command == Main.backCommand) {
                        // Going back refills the name form with the last search text, so the user
                        // can refine it.
                        this.showNameForm(this.nameField.getString(), this.numberField.getString());
                        handled = true;
                    }
                } else {
                    // Position in the list of matches shown by onStreetsLoaded.
                    this.selectedStop = Main.getSelectedIndex();
                    // Indexes the arrays stored by onStreetsLoaded, in the same order as the list
                    // entries.
                    this.setPlace(this.stopNames[this.selectedStop], this.stopLatitudes[this.selectedStop], this.stopLongitudes[this.selectedStop]);
                    handled = true;
                }
                break;
            case 11: // name not found alert
                if (command == Main.acceptCommand || command == List.SELECT_COMMAND) {
                    Main.dismissProgress();
                    this.showNameForm(this.nameField.getString(), this.numberField.getString());
                    handled = true;
                }
                break;
            case 12: // name alert
                if (command == Main.acceptCommand || command == List.SELECT_COMMAND) {
                    // Phase 12 follows a failed search from onStopsLocated or onStreetsLoaded. It
                    // returns to the screen the search started from, using the same GPS shift of
                    // selectedOption as the main menu.
                    Main.dismissScreen();

                    int realOption = this.hasCurrentLocation
                            ? this.selectedOption
                            : this.selectedOption + 1;

                    switch (realOption) {
                        case 0:
                            this.showMainMenu(this.selectedOption);
                            break;
                        case 1:
                            this.showNameForm(this.nameField.getString(), this.numberField.getString());
                            break;
                        // A QR or code search returns to the main menu rather than reopening the
                        // code form.
                        case 2:
                            this.showMainMenu(this.selectedOption);
                            break;
                        case 3:
                            this.showMyStops(this.selectedStopIndex);
                            break;
                    }

                    handled = true;
                }
                break;
            case 13: // location alert
                if (command == Main.acceptCommand || command == List.SELECT_COMMAND) {
                    // Phase 13 follows the alert raised when the origin is set. setPlace already
                    // drew the main menu, titled for the destination, beneath it, so dismissing
                    // the alert leaves the user there in phase 2.
                    Main.dismissProgress();
                    super.phase = 2;
                    handled = true;
                }
                break;
            case 14: // transport selection
                if (command != Main.languageCommand && command != List.SELECT_COMMAND) {
                    if (command == Main.backCommand) {
                        // Back goes to the time menu for "now" or to the prefilled date form for a
                        // chosen date, matching the screen that led here.
                        if (this.timeOption == 0) {
                            this.showTimeOptions(this.timeOption);
                        } else {
                            this.showDateForm(this.dayField.getString(), this.monthField.getString(), this.yearField.getString(), this.hourField.getString(), this.minuteField.getString());
                        }
                        handled = true;
                    }
                } else {
                    this.selectedTransport = Main.getSelectedIndex();
                    String transportCode = transportCodes[this.selectedTransport];
                    Main.showProgressDialog(this.labels[38], this.labels[39], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
                    super.phase = 15;
                    // For option 0 the day, month, year, hour and minute are sent as empty
                    // strings. Otherwise the five form fields are sent as typed.
                    if (this.timeOption == 0) {
                        EmtWebServices.requestRouteDirections(this, this.originName, this.originLatitude, this.originLongitude, this.destinationName, this.destinationLatitude, this.destinationLongitude, transportCode, "", "", "", "", "");
                    } else {
                        EmtWebServices.requestRouteDirections(this, this.originName, this.originLatitude, this.originLongitude, this.destinationName, this.destinationLatitude, this.destinationLongitude, transportCode, this.dayField.getString(), this.monthField.getString(), this.yearField.getString(), this.hourField.getString(), this.minuteField.getString());
                    }

                    handled = true;
                }
                break;
            case 15: // pending routes search
                if (command == Main.cancelCommand) {
                    EmtWebServices.cancel();
                    Main.dismissProgress();
                    // Returning to phase 14 makes the transport menu handle input again, so a new
                    // selection starts a fresh search.
                    super.phase = 14;
                    handled = true;
                }
                break;
            case 16: // routes search error alert
                if (command == Main.acceptCommand || command == List.SELECT_COMMAND) {
                    Main.dismissScreen();
                    // The routes search error alert returns to the transport menu phase.
                    super.phase = 14;
                    handled = true;
                }
                break;
            case 17: // route list
                if (command != Main.languageCommand && command != List.SELECT_COMMAND) {
                    if (command == Main.backCommand) {
                        this.showTransportMenu(this.selectedTransport);
                        handled = true;
                    }
                } else {
                    // Opens the route menu with its first action preselected.
                    this.selectedRouteIndex = Main.getSelectedIndex();
                    this.showRouteMenu(0);
                    handled = true;
                }
                break;
            case 18: // route menu
                if (command != Main.languageCommand && command != List.SELECT_COMMAND) {
                    if (command == Main.backCommand) {
                        this.showRouteList(this.selectedRouteIndex);
                        handled = true;
                    }
                } else {
                    this.selectedAction = Main.getSelectedIndex();
                    // Action 0 opens the map at zoom 15 with marker 0 selected. Action 1 shows a
                    // text summary, and any other action leaves the module for its owner.
                    if (this.selectedAction == 0) {
                        this.showRouteMap(15, 0);
                    } else if (this.selectedAction == 1) {
                        Main.initScreen();

                        Vector sections = this.routes[this.selectedRouteIndex].getSections();
                        String text = "";
                        // Builds one block per section, separated by a blank line. Line groups
                        // contribute their code and stop sections their address, so three sections
                        // give "A\n\nB\n\nC".
                        for (int i = 0; i < sections.size(); ++i) {
                            Object section = sections.elementAt(i);
                            if (i > 0) {
                                text = text + "\n\n";
                            }

                            if (section instanceof ItemGroup) {
                                text = text + ((ItemGroup) section).getCode();
                            } else {
                                text = text + ((Stop) section).getAddress();
                            }
                        }
                        Main.showTextBlock(this, this.labels[46], text, null, null, this.slotCaches[6], this.slotArrays[6], Main.backCommands);
                        super.phase = 21;
                    } else {
                        Main.initScreen();
                        // Unloads this module before the owner is shown.
                        this.unload();
                        Main.showModule(super.owner, false);
                    }

                    handled = true;
                }
                break;
            case 19: // route map
                if (command != Main.languageCommand && command != List.SELECT_COMMAND) {
                    if (command == this.switchViewCommand) {
                        // Switches the carousel between its list and map views. The zoom and the
                        // selection are not changed.
                        Main.toggleCarouselSelectMode();
                        handled = true;
                    } else if (command == this.nextCommand) {
                        // zoom is kept within 0 to 21 by the next and previous commands.
                        // The map opens at 15 from the route menu.
                        if (this.zoom < 21) {
                            // Redraws the whole map one level closer, keeping the carousel's
                            // current selection. For example, 15 becomes 16.
                            this.showRouteMap(this.zoom + 1, Main.getSelectedIndex());
                        }
                        handled = true;
                    } else if (command == this.previousCommand) {
                        if (this.zoom > 0) {
                            this.showRouteMap(this.zoom - 1, Main.getSelectedIndex());
                        }
                        handled = true;
                    } else if (command == Main.backCommand) {
                        this.showRouteMenu(this.selectedAction);
                        handled = true;
                    }
                } else {
                    // The carousel index is also the index into every item vector.
                    this.selectedItem = Main.getSelectedIndex();
                    this.showItemDetails(this.selectedItem);
                    handled = true;
                }
                break;
            case 20: // route map item details
                if (command == this.detailsCommand) {
                    // Only marker types with a non-null id offer this command. The id names the
                    // stop whose arrivals are requested, and the result arrives in
                    // onArrivalsLoaded.
                    String stopId = (String) this.itemIds.elementAt(this.selectedItem);
                    Main.showProgressDialog(this.labels[70], this.labels[71], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
                    super.phase = 22;
                    EmtWebServices.getStopArrivals(this, stopId);
                    handled = true;
                } else if (command == this.addFavoriteCommand) {
                    Main.initScreen();
                    // Redrawing the details after the change makes showItemDetails see the new
                    // favorite state and swap the add command for the remove command.
                    Favorites.add((Route) this.itemStops.elementAt(this.selectedItem));
                    this.showItemDetails(this.selectedItem);
                    handled = true;
                } else if (command == this.removeFavoriteCommand) {
                    Main.initScreen();
                    // Removes by stop id, then redraws so the add command is offered again.
                    Favorites.remove((String) this.itemIds.elementAt(this.selectedItem));
                    this.showItemDetails(this.selectedItem);
                    handled = true;
                } else if (command == Main.backCommand) {
                    // Redraws the map at the same zoom and reselects the marker whose details were
                    // open.
                    this.showRouteMap(this.zoom, this.selectedItem);
                    handled = true;
                }
                break;
            case 21: // route menu item details
                if (command == Main.backCommand) {
                    this.showRouteMenu(this.selectedAction);
                    handled = true;
                }
                break;
            case 22: // pending arrivals search
                if (command == Main.cancelCommand) {
                    EmtWebServices.cancel();
                    Main.dismissProgress();
                    // Returns to phase 20 so the details screen under the dialog handles input
                    // again.
                    super.phase = 20;
                    handled = true;
                }
                break;
            case 23: // arrivals alert
                if (command == Main.acceptCommand || command == List.SELECT_COMMAND) {
                    // After an arrivals error the details screen is rebuilt for the same marker.
                    Main.dismissScreen();
                    this.showItemDetails(this.selectedItem);
                    handled = true;
                }
                break;
            case 24: // arrivals list
                if (command == Main.backCommand) {
                    this.showItemDetails(this.selectedItem);
                    handled = true;
                }
                break;
            case 25: // alert
                if (command == Main.acceptCommand || command == List.SELECT_COMMAND) {
                    Main.dismissScreen();
                    super.phase = 5;
                    handled = true;
                }
                break;
            case 26: // código qr
                if (command == Main.acceptCommand || command == List.SELECT_COMMAND) {
                    Main.dismissScreen();
                    Main.initScreen();

                    // Labels handed to ScreenManager.start for the scanner screen.
                    String[] serviceLabels = new String[]{this.labels[11], this.labels[12], this.labels[79]};

                    try {
                        ScreenManager.start(this, serviceLabels);
                        super.phase = 6;
                    } catch (Exception e) {
                        Debug.logMessage(1, "ModuloComoIrHacia.mostrarLectorQR(): error al iniciar ZXing.");
                        Debug.logException(1, e);
                        String errorMessage = this.labels[80];
                        // A non-empty exception message is shown in place of the stored error
                        // label.
                        if (e.getMessage() != null && !e.getMessage().equals("")) {
                            errorMessage = e.getMessage();
                        }
                        // The QR menu is drawn first so that it is underneath the alert when
                        // the alert closes.
                        this.showQrMenu(this.selectedQrOption);
                        Main.showMessageBox(this.labels[11], errorMessage, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
                        super.phase = 25;
                    }
                    handled = true;
                } else if (command == Main.cancelCommand) {
                    Main.dismissScreen();
                    // Cancel on the QR explanation dismisses it and returns to the QR menu phase.
                    super.phase = 5;
                    handled = true;
                }
                break;
            case 27: // time option menu
                if (command != Main.languageCommand && command != List.SELECT_COMMAND) {
                    if (command == Main.backCommand) {
                        this.showMainMenu(this.selectedOption);
                        handled = true;
                    }
                } else {
                    this.timeOption = Main.getSelectedIndex();
                    if (this.timeOption == 0) {
                        this.showTransportMenu(0);
                    } else {
                        // Prefills the date form with today's date. Calendar.MONTH starts at 0, so
                        // the first month shows as "1". The hour comes from
                        // TextUtils.getHourWithOffset rather than from the calendar.
                        Calendar calendar = Calendar.getInstance();
                        this.showDateForm(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), String.valueOf(calendar.get(Calendar.MONTH) + 1), String.valueOf(calendar.get(Calendar.YEAR)), String.valueOf(TextUtils.getHourWithOffset()), String.valueOf(calendar.get(Calendar.MINUTE)));
                    }

                    handled = true;
                }
                break;
            case 28: // date form
                if (command != Main.languageCommand && command != List.SELECT_COMMAND) {
                    if (command == Main.backCommand) {
                        this.showTimeOptions(this.timeOption);
                        handled = true;
                    }
                } else {
                    // The typed date and time stay in the fields until phase 14 reads them when a
                    // transport is chosen.
                    this.showTransportMenu(0);
                    handled = true;
                }
                break;
            case 29: // my stops list
                if (command != Main.languageCommand && command != List.SELECT_COMMAND) {
                    if (command == Main.backCommand) {
                        this.showMainMenu(this.selectedOption);
                        handled = true;
                    }
                } else {
                    this.selectedStopIndex = Main.getSelectedIndex();
                    // Uses the favorite's stored name and coordinates as the place, with no
                    // network request.
                    this.setPlace(this.stops[this.selectedStopIndex].getName(), this.stops[this.selectedStopIndex].getLatitude(), this.stops[this.selectedStopIndex].getLongitude());
                    handled = true;
                }
                break;
            case 30: // no favorite stops alert
                if (command == Main.acceptCommand || command == List.SELECT_COMMAND) {
                    Main.dismissScreen();
                    // With no favorites the alert closes back onto the main menu phase.
                    super.phase = 2;
                    handled = true;
                }
                break;
        }

        if (!handled) {
            super.commandAction(command, screen);
        }
    }

    /**
     * Must run before any screen is shown, because every screen reads labels and the map and
     * details screens use the commands built here. It also sets hasCurrentLocation, which decides
     * the main menu layout.
     */
    protected final void loadData(int storeType, int language) {
        // Both stores are read sequentially. Title, menu items and state come first, then exactly 95
        // labels, so the read order must match the stored layout.
        ResourceStore moduleStore = super.dataRecord.load(storeType, -1, null);
        ResourceStore fileStore = super.textRecord.load(storeType, language, null);

        super.title = fileStore.readString();
        this.readMenuItems(moduleStore, fileStore);
        this.readState(moduleStore);

        // Etiquetas
        labels = new String[95];
        for (int i = 0; i < labels.length; ++i) {
            labels[i] = fileStore.readString();
        }

        // Comandos
        this.nextCommand = new Command(this.labels[47], Command.SCREEN, 2);
        this.previousCommand = new Command(this.labels[48], Command.SCREEN, 2);
        // Switches the map between list and map view; labelled with the system text of the map toggle.
        this.switchViewCommand = new Command(ModuleManager.getSystemText(9), Command.SCREEN, 2);
        // The list view's set includes Main.languageCommand, which confirms a marker. The map view
        // has no confirm command.
        this.listCommands = new Command[5];
        this.listCommands[0] = Main.languageCommand;
        this.listCommands[1] = this.switchViewCommand;
        this.listCommands[2] = Main.backCommand;
        this.listCommands[3] = this.nextCommand;
        this.listCommands[4] = this.previousCommand;
        this.mapCommands = new Command[4];
        this.mapCommands[0] = this.switchViewCommand;
        this.mapCommands[1] = Main.backCommand;
        this.mapCommands[2] = this.nextCommand;
        this.mapCommands[3] = this.previousCommand;
        // detailsCommand has priority 0 and the favorite commands have priority 1, so details
        // tends to be placed first.
        this.detailsCommand = new Command(this.labels[69], Command.SCREEN, 0);
        this.addFavoriteCommand = new Command(this.labels[92], Command.SCREEN, 1);
        this.removeFavoriteCommand = new Command(this.labels[93], Command.SCREEN, 1);
        this.itemCommands = new Command[3];
        this.itemCommands[0] = this.detailsCommand;
        this.itemCommands[1] = Main.backCommand;
        this.itemCommands[2] = this.addFavoriteCommand;
        this.favoriteItemCommands = new Command[3];
        this.favoriteItemCommands[0] = this.detailsCommand;
        this.favoriteItemCommands[1] = Main.backCommand;
        this.favoriteItemCommands[2] = this.removeFavoriteCommand;

        // Cerramos los almacenes
        moduleStore.close();
        fileStore.close();

        // Comprobamos la característica GPS
        this.hasCurrentLocation = TextUtils.soportaGPS();
        // Configuramos los servicios web
        EmtWebServices.setCultureInfo(ModuleManager.getCurrentLanguageId() == 0 ? "es" : "en");
        // The device platform property is passed to the services as statistics data.
        EmtWebServices.setStatistics(System.getProperty("microedition.platform"));
        // The search radius comes from the stored settings limit. searchStop overrides it with "1"
        // for a single code lookup.
        EmtWebServices.setRadius(SettingsScreen.getStoredLimit());
    }

    /**
     * Writes the same layout that loadData reads, in the current language.
     */
    public final void saveData() {
        // Loading with store type 1 returns writers, cast here to DataWriter.
        DataWriter moduleWriter = (DataWriter) super.dataRecord.load(1, -1, null);
        DataWriter fileWriter = (DataWriter) super.textRecord.load(1, ModuleManager.getCurrentLanguageId(), null);

        // Guardamos el estado.
        fileWriter.writeString(super.title);
        this.writeMenuItems(moduleWriter, fileWriter);
        // Writes title, menu items, state and the 95 labels in this order; the reader must consume
        // them in the same order.
        this.writeState(moduleWriter);
        for (int i = 0; i < labels.length; ++i) {
            fileWriter.writeString(labels[i]);
        }

        // Cerramos los streams de salida.
        moduleWriter.close();
        fileWriter.close();
    }

    protected final void clearState() {
    }

    protected final void advance() {
        // Every entry into the module starts with choosing the origin, with the first menu entry
        // selected.
        this.selectingOrigin = true;
        this.showMainMenu(0);
    }

    private void showQrMenu(int selected) {
        // Offers scanning a code (entry 0) or typing one (entry 1), which phase 5 maps to those
        // actions.
        Main.initScreen();

        String[] entries = new String[2];
        entries[0] = this.labels[9];
        entries[1] = this.labels[10];
        Main.showMenuScreen(this, this.labels[3], entries, null, null, null, selected, super.slotIds[1], super.slotCaches[1], super.slotArrays[1], Main.languageBackCommands);
        super.phase = 5;
    }

    /**
     * Passing null leaves both fields empty. Back and not-found paths pass the previous text so it
     * is kept.
     */
    private void showNameForm(String name, String number) {
        Main.initScreen();

        // Up to 100 characters, and up to 4 digits.
        this.nameField = new TextField(this.labels[18], name, 100, TextField.ANY);
        // The number field accepts up to 4 digits.
        this.numberField = new TextField(this.labels[19], number, 4, TextField.NUMERIC);
        Item[] items = new Item[]{this.nameField, this.numberField};
        Form form = new Form(this.labels[17], items);
        form.addCommand(Main.languageCommand);
        form.addCommand(Main.backCommand);
        form.setCommandListener(this);
        Main.getDisplay().setCurrent(form);

        super.phase = 9;
    }

    private void showCodeForm() {
        Main.initScreen();

        // Holds up to 5 digits. A new field is created on each call, so any previous code is not
        // kept.
        this.codeField = new TextField(this.labels[15], null, 5, TextField.NUMERIC);
        Item[] items = new Item[]{this.codeField};
        Form form = new Form(this.labels[14], items);
        form.addCommand(Main.languageCommand);
        form.addCommand(Main.backCommand);
        form.setCommandListener(this);
        Main.getDisplay().setCurrent(form);

        super.phase = 7;
    }

    /**
     * Shows favorites as "id: name". If the list is empty, or reading it throws, noFavorites stays
     * true and the empty-favorites alert in phase 30 is shown instead.
     */
    private void showMyStops(int selected) {
        Main.initScreen();
        boolean noFavorites = true;

        try {
            this.stops = Favorites.getAll();
            // Clamps the selection after favorites were removed. For example, selected 4 with
            // three favorites becomes 2.
            if (selected >= this.stops.length) {
                selected = this.stops.length - 1;
            }
            // Lista de paradas favoritas
            if (this.stops.length > 0) {
                noFavorites = false;
                String[] listItems = new String[this.stops.length];
                // Rellenamos la lista de paradas
                for (int i = 0; i < listItems.length; ++i) {
                    listItems[i] = this.stops[i].getId() + ": " + this.stops[i].getName();
                }
                Main.showMenuScreen(this, this.labels[4], listItems, null, null, null, selected, super.slotIds[2], super.slotCaches[2], super.slotArrays[2], Main.languageBackCommands);
                super.phase = 29;
            }
        } catch (Exception e) {
            Debug.logMessage(1, "ModuloDondeEstoy.mostrarMisSitios(): error al obtener las paradas.");
            Debug.logException(1, e);
        }

        if (noFavorites) {
            Command[] commands = new Command[]{Main.acceptCommand};
            Main.showMessageBox(this.labels[4], this.labels[94], ModuleManager.getModuleInfo(2), ModuleManager.getModuleData(2), commands);
            super.phase = 30;
        }
    }

    private void searchStop(String stopCode) {
        // Draws the main menu beneath the progress dialog so that cancel, handled in phase 8, and
        // a later alert return to it. The radius "1" replaces the configured radius for this
        // single code lookup.
        this.showMainMenu(this.selectedOption);
        Main.showProgressDialog(this.labels[21], this.labels[22], false, ModuleManager.getModuleInfo(7), ModuleManager.getModuleData(7), Main.cancelCommands);
        super.phase = 8;
        EmtWebServices.getStopsFromStopWithRadius(this, stopCode, "1");
    }

    private void showMainMenu(int selected) {
        Main.initScreen();

        // Four options with GPS. Without GPS the first label is dropped and the rest move up by
        // one, which is why selectedOption is shifted elsewhere.
        String[] fullOptions = new String[4];
        fullOptions[0] = this.labels[0];
        fullOptions[1] = this.labels[2];
        fullOptions[2] = this.labels[3];
        fullOptions[3] = this.labels[4];
        String[] partialOptions = new String[3];
        partialOptions[0] = this.labels[2];
        partialOptions[1] = this.labels[3];
        partialOptions[2] = this.labels[4];
        String[] options = this.hasCurrentLocation
                ? fullOptions
                : partialOptions;
        // The title uses label 16 while choosing the origin and label 23 while choosing the
        // destination.
        Main.showMenuScreen(this, this.selectingOrigin ? this.labels[16] : this.labels[23], options, null, null, null, selected, super.slotIds[0], super.slotCaches[0], super.slotArrays[0], Main.languageBackCommands);
        super.phase = 2;
    }

    /**
     * The first call fills the origin and clears selectingOrigin, so the next call fills the
     * destination. The main menu is drawn before the alert so that dismissing the alert, in phase
     * 13, shows it beneath.
     */
    private void setPlace(String name, double latitude, double longitude) {
        // Primer punto, origen, o segundo, destino?
        if (this.selectingOrigin) {
            this.originLatitude = latitude;
            this.originLongitude = longitude;
            this.originName = name;
            this.selectingOrigin = false;
            this.showMainMenu(0);
            Main.showMessageBox(this.labels[32], this.labels[33], ModuleManager.getModuleInfo(2), ModuleManager.getModuleData(2), Main.acceptCommands);
            super.phase = 13;
        } else {
            this.destinationLatitude = latitude;
            this.destinationLongitude = longitude;
            this.destinationName = name;
            // After the destination the user picks the departure time with the first option
            // selected.
            this.showTimeOptions(0);
        }
    }

    private void showTimeOptions(int selected) {
        Main.initScreen();

        String[] options = new String[2];
        options[0] = this.labels[84];
        options[1] = this.labels[85];
        // Phase 27 maps option 0 to searching now and any other option to the date form.
        Main.showMenuScreen(this, this.labels[83], options, null, null, null, selected, super.slotIds[3], super.slotCaches[3], super.slotArrays[3], Main.languageBackCommands);
        super.phase = 27;
    }

    private void showDateForm(String day, String month, String year, String hour, String minute) {
        Main.initScreen();

        // Each field is numeric with a digit limit: two for day, month, hour and minute, and four
        // for the year.
        this.dayField = new TextField(this.labels[87], day, 2, TextField.NUMERIC);
        this.monthField = new TextField(this.labels[88], month, 2, TextField.NUMERIC);
        this.yearField = new TextField(this.labels[89], year, 4, TextField.NUMERIC);
        this.hourField = new TextField(this.labels[90], hour, 2, TextField.NUMERIC);
        this.minuteField = new TextField(this.labels[91], minute, 2, TextField.NUMERIC);
        Item[] items = new Item[]{this.dayField, this.monthField, this.yearField, this.hourField, this.minuteField};
        Form form = new Form(this.labels[86], items);
        form.addCommand(Main.languageCommand);
        form.addCommand(Main.backCommand);
        form.setCommandListener(this);
        Main.getDisplay().setCurrent(form);

        super.phase = 28;
    }

    private void showTransportMenu(int selected) {
        Main.initScreen();

        String[] options = new String[3];
        options[0] = this.labels[35];
        options[1] = this.labels[36];
        options[2] = this.labels[37];
        // Shares slot 3 with the time options menu.
        Main.showMenuScreen(this, this.labels[34], options, null, null, null, selected, super.slotIds[3], super.slotCaches[3], super.slotArrays[3], Main.languageBackCommands);
        super.phase = 14;
    }

    private void showRouteList(int selected) {
        Main.initScreen();

        // One list entry per route header, in the order of the routes array, so the list position
        // equals selectedRouteIndex.
        String[] headers = new String[this.routes.length];
        for (int i = 0; i < this.routes.length; ++i) {
            headers[i] = this.routes[i].getHeader();
        }
        Main.showMenuScreen(this, this.labels[40], headers, null, null, null, selected, super.slotIds[4], super.slotCaches[4], super.slotArrays[4], Main.languageBackCommands);
        super.phase = 17;
    }

    private void showRouteMenu(int selected) {
        Main.initScreen();

        String[] options = new String[3];
        options[0] = this.labels[43];
        options[1] = this.labels[44];
        options[2] = this.labels[45];
        // Appends the route number counting from 1, so index 0 shows the label followed by "1".
        Main.showMenuScreen(this, this.labels[42] + (this.selectedRouteIndex + 1), options, null, null, null, selected, super.slotIds[5], super.slotCaches[5], super.slotArrays[5], Main.languageBackCommands);
        super.phase = 18;
    }

    /**
     * Builds one marker per origin, bus stop and route end, and stores each marker's type, detail
     * strings, id and stop in the parallel item vectors. The markers are then shown in a carousel
     * over the map.
     */
    private void showRouteMap(int zoom, int selected) {
        Main.initScreen();
        Image firstStopSelectedIcon = null;
        Image firstStopUnselectedIcon = null;
        Image transferStopUnselectedIcon = null;
        Image transferStopSelectedIcon = null;
        Image endStopSelectedIcon = null;
        Image endStopUnselectedIcon = null;
        Image stopSelectedIcon = null;
        Image stopUnselectedIcon = null;
        Image routeEndSelectedIcon = null;
        Image routeEndUnselectedIcon = null;
        Image pedestrianSelectedIcon = null;
        Image pedestrianUnselectedIcon = null;

        // An IOException leaves the remaining icons null, and any icon already loaded is kept. The
        // markers are still built with whatever icons exist.
        try {
            firstStopSelectedIcon = new ImageResource(firstStopSelectedKeys, 0, null).loadIcon(0, super.language, Main.getIconSize());
            firstStopUnselectedIcon = new ImageResource(firstStopUnselectedKeys, 0, null).loadIcon(0, super.language, Main.getIconSize());
            transferStopSelectedIcon = new ImageResource(transferStopSelectedKeys, 0, null).loadIcon(0, super.language, Main.getIconSize());
            transferStopUnselectedIcon = new ImageResource(transferStopUnselectedKeys, 0, null).loadIcon(0, super.language, Main.getIconSize());
            endStopSelectedIcon = new ImageResource(endStopSelectedKeys, 0, null).loadIcon(0, super.language, Main.getIconSize());
            endStopUnselectedIcon = new ImageResource(endStopUnselectedKeys, 0, null).loadIcon(0, super.language, Main.getIconSize());
            stopSelectedIcon = new ImageResource(stopSelectedKeys, 0, null).loadIcon(0, super.language, Main.getIconSize());
            stopUnselectedIcon = new ImageResource(stopUnselectedKeys, 0, null).loadIcon(0, super.language, Main.getIconSize());
            routeEndSelectedIcon = new ImageResource(routeEndSelectedKeys, 0, null).loadIcon(0, super.language, Main.getIconSize());
            routeEndUnselectedIcon = new ImageResource(routeEndUnselectedKeys, 0, null).loadIcon(0, super.language, Main.getIconSize());
            pedestrianSelectedIcon = new ImageResource(pedestrianSelectedKeys, 0, null).loadIcon(0, super.language, Main.getIconSize());
            pedestrianUnselectedIcon = new ImageResource(pedestrianUnselectedKeys, 0, null).loadIcon(0, super.language, Main.getIconSize());
        } catch (IOException e) {
            Debug.logMessage(1, "ModuloComoIrHacia.mostrarMapaRuta(): error al cargar los iconos de parada.");
            Debug.logException(1, e);
        }

        this.zoom = zoom;
        // The map object must exist before latLngToPixel is called for each marker below.
        // zoom is passed to it, so changing the zoom rebuilds the whole map.
        this.map = new MapImageResource(this.originLatitude, this.originLongitude, this.zoom, -1, -1, null);
        Vector sections = this.routes[this.selectedRouteIndex].getSections();
        // Line ids parallel to getSegments: the stop array at index n belongs to lineIds[n].
        String[] lineNames = this.routes[this.selectedRouteIndex].lineIds;
        Vector labels = new Vector();
        Vector selectedIcons = new Vector();
        Vector unselectedIcons = new Vector();
        Vector xPositions = new Vector();
        Vector yPositions = new Vector();
        Route[][] stopsArray = this.routes[this.selectedRouteIndex].getSegments();
        this.itemTypes = new Vector();
        this.itemDetails = new Vector();
        this.itemIds = new Vector();
        this.itemStops = new Vector();
        // Each marker is shifted by three eighths of the touch region's width and height. A region
        // 80 pixels wide, for example, gives 80 * 3 / 8 = 30.
        int xOffset = BaseScreen.touchRegions[1][0] * 3 / 8;
        int yOffset = BaseScreen.touchRegions[1][1] * 3 / 8;

        for (int i = 0; i < sections.size(); ++i) {
            Object section = this.routes[this.selectedRouteIndex].getSections().elementAt(i);
            if (section instanceof ItemGroup) { // Linea de autobús
                ItemGroup group = (ItemGroup) section;
                LegLine[] legLineStops = group.getEntries();

                for (int j = 0; j < legLineStops.length; ++j) {
                    String name = legLineStops[j].getLineName();
                    int lineListIndex = 0;

                    // Linear search that stops on the last index. The equality check that follows
                    // tells a real match from running off the end. With ids {A, B, C}, "C" gives
                    // index 2, while "D" also stops at 2 and fails the check.
                    while (lineListIndex < lineNames.length - 1 && !name.equals(lineNames[lineListIndex])) {
                        ++lineListIndex;
                    }

                    if (name.equals(lineNames[lineListIndex])) {
                        Route[] stopArray = stopsArray[lineListIndex];
                        for (int k = 0; k < stopArray.length; ++k) {
                            Route stop = stopArray[k];
                            labels.addElement(stop.getId() + ": " + stop.getName());
                            // The first stop of a leg is type 1. Its details hold the line, the
                            // stop, the group name, the direction, the stops remaining and the
                            // time.
                            if (k == 0) { // Primera parada
                                selectedIcons.addElement(firstStopSelectedIcon);
                                unselectedIcons.addElement(firstStopUnselectedIcon);
                                this.itemTypes.addElement(new Integer(1));
                                // A circular stop shows start before end, and any other stop shows
                                // end before start.
                                String destination = stop.isCircular()
                                        ? legLineStops[j].getStartName() + " - " + legLineStops[j].getEndName()
                                        : legLineStops[j].getEndName() + " - " + legLineStops[j].getStartName();
                                // The time is the order of the leg's last stop minus this stop's
                                // order. The count is stops left after this one: with 5 stops and
                                // k 1, that is 5 - 1 - 1 = 3.
                                int time = stopArray[stopArray.length - 1].getOrder() - stop.getOrder();
                                String[] detailData = new String[]{String.valueOf(name), stop.getName() + " (" + stop.getId() + ")", group.getName(), destination, String.valueOf(stopArray.length - k - 1), String.valueOf(time)};
                                this.itemDetails.addElement(detailData);
                            } else if (k != stopArray.length - 1) { // Parada intermedia
                                selectedIcons.addElement(stopSelectedIcon);
                                unselectedIcons.addElement(stopUnselectedIcon);
                                this.itemTypes.addElement(new Integer(4));
                                int time = stopArray[stopArray.length - 1].getOrder() - stop.getOrder();
                                String[] detailData = new String[]{String.valueOf(name), stop.getName() + " (" + stop.getId() + ")", String.valueOf(stopArray.length - k - 1), String.valueOf(time)};
                                this.itemDetails.addElement(detailData);
                            } else if (i == sections.size() - 1) { // Parada final
                                selectedIcons.addElement(endStopSelectedIcon);
                                unselectedIcons.addElement(endStopUnselectedIcon);
                                this.itemTypes.addElement(new Integer(6));
                                String[] detailData = new String[]{String.valueOf(name), stop.getName() + " (" + stop.getId() + ")"};
                                this.itemDetails.addElement(detailData);
                            } else { // Transbordo
                                selectedIcons.addElement(transferStopSelectedIcon);
                                unselectedIcons.addElement(transferStopUnselectedIcon);
                                this.itemTypes.addElement(new Integer(3));
                                // A transfer's details read the following section as a Stop,
                                // taking its name, code and address.
                                Stop nextStop = (Stop) sections.elementAt(i + 1);
                                String[] detailData = new String[]{stop.getName() + " (" + stop.getId() + ")", nextStop.getName(), nextStop.getCode(), nextStop.getAddress()};
                                this.itemDetails.addElement(detailData);
                            }
                            // Every bus stop marker records its id and Route, which drive the
                            // arrivals request and the favorite commands.
                            this.itemIds.addElement(stop.getId());
                            this.itemStops.addElement(stop);
                            int[] coords = this.map.latLngToPixel(stop.getLatitude(), stop.getLongitude());
                            xPositions.addElement(new Integer(coords[0] + xOffset));
                            yPositions.addElement(new Integer(coords[1] + yOffset));
                        }
                        continue;
                    }
                    Debug.logMessage(1, "ModuloComoIrHacia.mostrarMapaRuta(): no se han encontrado las paradas de la linea " + name + ".");
                }
            } else if (section instanceof Stop) {
                Stop stop = (Stop) section;
                // The first section, when it is a Stop, becomes the pedestrian origin marker (type
                // 2), with no id or stop.
                if (i == 0) { // Origen
                    labels.addElement(stop.getName());
                    selectedIcons.addElement(pedestrianSelectedIcon);
                    unselectedIcons.addElement(pedestrianUnselectedIcon);
                    int[] coords = this.map.latLngToPixel(stop.getLatitude(), stop.getLongitude());
                    xPositions.addElement(new Integer(coords[0] + xOffset));
                    yPositions.addElement(new Integer(coords[1] + yOffset));
                    this.itemTypes.addElement(new Integer(2));
                    String[] detailData = new String[]{stop.getName(), stop.getCode(), stop.getAddress()};
                    this.itemDetails.addElement(detailData);
                    this.itemIds.addElement(null);
                    this.itemStops.addElement(null);
                    continue;
                }
                // Stop sections between the first and the last add no marker.
                if (i != sections.size() - 1) continue;
                labels.addElement(stop.getCode());
                selectedIcons.addElement(routeEndSelectedIcon);
                unselectedIcons.addElement(routeEndUnselectedIcon);
                // The route end marker, type 5, is placed from getOffsetX and getOffsetY, which
                // are passed as latitude and longitude. It carries only the stop code.
                int[] coords = this.map.latLngToPixel(stop.getOffsetX(), stop.getOffsetY());
                xPositions.addElement(new Integer(coords[0] + xOffset));
                yPositions.addElement(new Integer(coords[1] + yOffset));
                this.itemTypes.addElement(new Integer(5));
                String[] detailData = new String[]{stop.getCode()};
                this.itemDetails.addElement(detailData);
                this.itemIds.addElement(null);
                this.itemStops.addElement(null);
            }
        }

        // The route's polyline is set after all markers are placed.
        this.map.setPath(this.routes[this.selectedRouteIndex].getPolylineUrl());
        String[] labelsArray = new String[labels.size()];
        labels.copyInto(labelsArray);
        Image[] selectedImagesArray = new Image[selectedIcons.size()];
        selectedIcons.copyInto(selectedImagesArray);
        Image[] unselectedImagesArray = new Image[unselectedIcons.size()];
        unselectedIcons.copyInto(unselectedImagesArray);
        int[] xPositionsArray = new int[xPositions.size()];
        int[] yPositionsArray = new int[yPositions.size()];
        // Every marker is marked active.
        boolean[] activationArray = new boolean[xPositions.size()];
        for (int i = 0; i < xPositionsArray.length; ++i) {
            xPositionsArray[i] = (Integer) xPositions.elementAt(i);
            yPositionsArray[i] = (Integer) yPositions.elementAt(i);
            activationArray[i] = true;
        }
        // The list set comes first and the map set second, matching the two carousel views toggled
        // by switchViewCommand.
        Command[][] commandSets = new Command[][]{this.listCommands, this.mapCommands};

        Main.showCarousel(this, this.map, labelsArray, selectedImagesArray, unselectedImagesArray, xPositionsArray, yPositionsArray, null, null, activationArray, selected, false, false, false, super.slotIds[7], super.slotCaches[7], super.slotArrays[7], commandSets);

        super.phase = 19;
    }

    /**
     * Builds the details for one marker from its type, using the stored detail strings as per-row
     * values. The origin and route end offer only back. Other types get the favorite-aware command
     * set chosen from Favorites.contains.
     */
    private void showItemDetails(int selected) {
        Main.initScreen();
        String message = null;
        String[] options = null;
        String[] data = (String[]) this.itemDetails.elementAt(selected);
        Command[] commands = Favorites.contains((String) this.itemIds.elementAt(selected))
                ? this.favoriteItemCommands
                : this.itemCommands;
        switch ((Integer) this.itemTypes.elementAt(selected)) {
            case 1: // Parada inicial de autobús
                message = this.labels[49] + data[0];
                options = new String[]{this.labels[50], this.labels[51], this.labels[52], this.labels[53], this.labels[62], this.labels[63]};
                break;
            case 2: // Origen
                message = this.labels[54];
                options = new String[]{this.labels[55], this.labels[56], this.labels[57]};
                // The origin marker has no stop id, so back replaces the favorite-aware commands.
                commands = Main.backCommands;
                break;
            case 3: // Transbordo
                message = this.labels[54];
                options = new String[]{this.labels[58], this.labels[55], this.labels[56], this.labels[57]};
                break;
            case 4: // Parada intermedia de autobús
                message = this.labels[59];
                options = new String[]{this.labels[60], this.labels[61], this.labels[62], this.labels[63]};
                break;
            case 5: // Fin de ruta
                message = this.labels[64];
                options = new String[]{this.labels[65]};
                // The route end marker has no stop id either, so it also gets only back.
                commands = Main.backCommands;
                break;
            case 6: // Parada final
                message = this.labels[66];
                options = new String[]{this.labels[67], this.labels[68]};
                break;
        }
        // Phase 20 handles details, favorite and back commands for this marker.
        Main.showColoredList(this, message, options, data, null, super.slotIds[8], super.slotCaches[8], super.slotArrays[8], commands);
        super.phase = 20;
    }

    /**
     * The callback gives longitude before latitude, and they are swapped into setPlace's order.
     * The place is named with label 30 for the origin or label 31 for the destination.
     */
    public final void onLocation(double longitude, double latitude, boolean error) {
        // An invalid fix is ignored; GPS keeps listening while the progress dialog stays up.
        if (!error) {
            this.setPlace(this.selectingOrigin ? this.labels[30] : this.labels[31], latitude, longitude);
        }
    }

    public final void onQrRead(Message message) {
        // A non-text message skips the parsing and goes straight to the unreadable-code alert.
        MessageType type = message.getType();

        // Códigos de parada con la forma "espera <código>"
        if (type.equals(MessageType.TEXT)) {
            TextMessage2 textMessage = (TextMessage2) message;
            String text = textMessage.getText();
            // Matches "espera " in any letter case and takes the text after it, so "Espera 1234"
            // gives "1234". An empty remainder falls through to the unreadable-code alert.
            int start = text.toLowerCase().indexOf("espera ");
            if (start != -1 && !(text = text.substring(start + 7)).equals("")) {
                // The QR menu is drawn first, then searchStop draws the main menu and the progress
                // dialog over it.
                this.showQrMenu(0);
                this.searchStop(text);
                return;
            }
        }

        // Any message not matched above shows label 13 in a short alert, and the phase is left
        // unchanged.
        Alerts.show(this.labels[13]);
    }

    /**
     * An empty result sets the place at the given coordinates, named with label 30. A non-empty
     * result uses the first stop's name and coordinates. A null result shows an error alert
     * handled in phase 12.
     */
    public final void onStopsLocated(Route[] stops, double latitude, double longitude, Exception exception) {
        Main.dismissProgress();
        if (stops != null) {
            if (stops.length == 0) {
                this.setPlace(this.labels[30], latitude, longitude);
            } else {
                this.setPlace(stops[0].getName(), stops[0].getLatitude(), stops[0].getLongitude());
            }
        } else {
            String title;
            String message;

            // SecurityException shows the permission labels 28 and 29. Other errors show the
            // exception's message, except that a null or empty message, an IOException or a
            // NetworkException shows label 27. For example, an IOException with a message still
            // shows label 27.
            if (exception instanceof SecurityException) {
                title = this.labels[28];
                message = this.labels[29];
            } else {
                title = this.labels[26];
                message = exception.getMessage();
                if (message == null) {
                    message = this.labels[27];
                } else if (message.equals("") || exception instanceof IOException || exception instanceof NetworkException) {
                    message = this.labels[27];
                }
            }

            Main.showMessageBox(title, message, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
            super.phase = 12;
        }
    }

    /**
     * The arrays are stored before branching so phase 10 can index them by list position. No match
     * shows the not-found alert (phase 11), one match sets the place directly, and several open a
     * pick list.
     */
    public final void onStreetsLoaded(String[] stopNames, String[] stopCodes, boolean[] couldTransfer, Route[][] lineStops, double[] latitudes, double[] longitudes, Exception exception) {
        this.stopNames = stopNames;
        this.stopLatitudes = latitudes;
        this.stopLongitudes = longitudes;
        Main.dismissProgress();
        if (stopNames != null) {
            if (stopNames.length == 0) {
                Main.showMessageBox(this.labels[24], this.labels[25], ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
                super.phase = 11;
            } else if (stopNames.length == 1) {
                this.setPlace(stopNames[0], latitudes[0], longitudes[0]);
            } else {
                Main.initScreen();
                // The title starts with the match count, so three matches give "3" followed by
                // label 20.
                Main.showMenuScreen(this, stopNames.length + this.labels[20], stopNames, null, null, null, 0, super.slotIds[2], super.slotCaches[2], super.slotArrays[2], Main.languageBackCommands);
                super.phase = 10;
            }
        } else {
            String title;
            String message;

            // Same error mapping as onStopsLocated: permission labels for SecurityException,
            // otherwise the message or label 27.
            if (exception instanceof SecurityException) {
                title = this.labels[28];
                message = this.labels[29];
            } else {
                title = this.labels[26];
                message = exception.getMessage();
                if (message == null) {
                    message = this.labels[27];
                } else if (message.equals("") || exception instanceof IOException || exception instanceof NetworkException) {
                    message = this.labels[27];
                }
            }

            Main.showMessageBox(title, message, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
            super.phase = 12;
        }
    }

    /**
     * Success is judged by exception being null rather than routes being non-null. On failure the
     * error alert (phase 16) returns to the transport menu.
     */
    public final void onRoutesFound(RouteData[] routes, Exception exception) {
        this.routes = routes;
        Main.dismissProgress();
        if (exception == null) {
            this.showRouteList(0);
        } else {
            String title;
            String message;

            // Same error mapping as the other callbacks. It ends in phase 16 so the user can pick
            // another transport.
            if (exception instanceof SecurityException) {
                title = this.labels[28];
                message = this.labels[29];
            } else {
                title = this.labels[26];
                message = exception.getMessage();
                if (message == null) {
                    message = this.labels[27];
                } else if (message.equals("") || exception instanceof IOException || exception instanceof NetworkException) {
                    message = this.labels[27];
                }
            }

            Main.showMessageBox(title, message, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
            super.phase = 16;
        }
    }

    /**
     * Lists each line as "line: message". The description starts with label 74 or 73 depending on
     * the connection flag, followed by the first arrival time and, when the second time is
     * positive, a second line built from label 76 or 75 and that time.
     */
    public final void onArrivalsLoaded(String[] lines, boolean[] connections, String[] messages, int[][] times, Exception exception) {
        Main.dismissProgress();
        if (lines != null) {
            String[] listitems = new String[lines.length];
            String[] description = new String[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                listitems[i] = lines[i] + ": " + messages[i];
                description[i] = connections[i] ? this.labels[74] : this.labels[73];

                // Times are in seconds. Under 60 shows label 77, 1200 or more shows label 78, and
                // anything else shows whole minutes, so 185 gives "3 mins.".
                if (times[i][0] < 60) {
                    description[i] = description[i] + this.labels[77];
                } else if (times[i][0] >= 1200) {
                    description[i] = description[i] + this.labels[78];
                } else {
                    description[i] = description[i] + times[i][0] / 60 + " mins.";
                }

                // A second time of 0 or less adds no second line.
                if (times[i][1] > 0) {
                    description[i] = description[i] + "\n" + (connections[i] ? this.labels[76] : this.labels[75]);

                    if (times[i][1] < 60) {
                        description[i] = description[i] + this.labels[77];
                    } else if (times[i][1] >= 1200) {
                        description[i] = description[i] + this.labels[78];
                    } else {
                        description[i] = description[i] + times[i][1] / 60 + " mins.";
                    }
                }
            }
            Main.showColoredList(this, this.labels[72], listitems, description, null, super.slotIds[8], super.slotCaches[8], super.slotArrays[8], Main.backCommands);
            super.phase = 24;
        } else {
            String title;
            String message;

            // Same error mapping. Phase 23 returns to the item details for the same marker.
            if (exception instanceof SecurityException) {
                title = this.labels[28];
                message = this.labels[29];
            } else {
                title = this.labels[26];
                message = exception.getMessage();
                if (message == null) {
                    message = this.labels[27];
                } else if (message.equals("") || exception instanceof IOException || exception instanceof NetworkException) {
                    message = this.labels[27];
                }
            }

            Main.showMessageBox(title, message, ModuleManager.getModuleInfo(4), ModuleManager.getModuleData(4), Main.acceptCommands);
            super.phase = 23;
        }
    }

    /**
     * This screen takes no action on line, line list or stop list results.
     */
    public final void onLineLoaded(BusLine busLine, Exception exception) {
    }

    public final void onLineListLoaded(BusLine[][] busLines, Exception exception) {
    }

    public final void onStopsLoaded(Route[] stops, Exception exception) {
    }

    public final int getStateType() {
        return 18;
    }

    /**
     * Static, so it reads the labels array filled by whichever instance last ran loadData.
     */
    public static String labelFor(int labelId) {
        // Returns an empty string until loadData has loaded the labels.
        if (labels == null) {
            return "";
        }

        return labels[41];
    }
}
