/*
 * Drives a MIDP application. On start it loads the stored configuration through ModuleManager and
 * applies the menu and dialog styles from module entries 0 and 1. It then either shows a language
 * menu or starts the root module. Each show method builds one kind of BaseScreen, attaches a
 * command set through setScreenCommands, records the screen in the shared currentScreen and puts
 * its canvas on the Display. Message and progress dialogs overlay currentScreen: swapCommands puts
 * a pending set in place of the active one, and restoreCommands reverses it, so each overlay is
 * paired with a dismiss call. commandAction reacts only while screenState marks the language menu
 * or the update dialog.
 */
package com.obvidor.mastermold;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseModule;
import unnamed.BluetoothPMV;
import unnamed.CalendarView;
import unnamed.CarouselScreen;
import unnamed.ColoredListPanel;
import unnamed.GroupedListPanel;
import unnamed.IconListPanel;
import unnamed.ImageChoice;
import unnamed.ImageItem;
import unnamed.ImageLayout;
import unnamed.ImageMarkerScreen;
import unnamed.ImageResource;
import unnamed.ImageViewPanel;
import unnamed.LargeTextLayout;
import unnamed.ListMenu;
import unnamed.BaseScreen;
import unnamed.MediaPlayerScreen;
import unnamed.MessageBox;
import unnamed.NumberEntryScreen;
import unnamed.PageSelector;
import unnamed.ProgressDialog;
import unnamed.RegionPanel;
import unnamed.RmsStore;
import unnamed.SettingsScreen;
import unnamed.SplashScreen;
import unnamed.TableView;
import unnamed.TextBlock;
import unnamed.GridMenu;

/**
 * All fields and helpers except the lifecycle callbacks and commandAction are static, so a single
 * shared state backs every screen. The instance is kept for the MIDlet calls notifyDestroyed and
 * platformRequest, and it serves as the command listener for the language menu, the update dialog
 * and the fallback text block in showProgressDialog.
 */
public class Main extends MIDlet implements CommandListener {
	/**
	 * Created in startApp with the language-select label when more than one language exists.
	 * commandAction compares it by identity to choose the highlighted language.
	 */
	public static Command selectCommand;

	/**
	 * In the language-menu state it returns to the root module. showIconList also always attaches
	 * it.
	 */
	public static Command backCommand;

	/**
	 * In the update-dialog state it ends the application through exitApp.
	 */
	public static Command exitCommand;

	/**
	 * In the update-dialog state it closes the dialog and hands the screen back to its saved
	 * listener.
	 */
	public static Command cancelCommand;

	public static Command confirmCommand;

	/**
	 * Paired with backCommand as the fixed command set of the icon list panel.
	 */
	public static Command settingsCommand;

	public static Command helpCommand;

	public static Command infoCommand;

	public static Command aboutCommand;

	public static Command retryCommand;

	public static Command editCommand;

	public static Command nextCommand;

	public static Command previousCommand;

	public static Command languageCommand;

	public static Command acceptCommand;

	public static Command viewCommand;

	public static Command menuCommand;

	public static Command firstSlideCommand;

	public static Command previousSlideCommand;

	public static Command nextSlideCommand;

	public static Command lastSlideCommand;

	/**
	 * startApp replaces it with a one-element array that holds selectCommand before the language
	 * menu is shown.
	 */
	public static Command[] menuCommands;

	/**
	 * Only element 0 is read here; it is passed to the MediaPlayerScreen constructor.
	 */
	public static Command[] playerCommands;

	/**
	 * The command set shown on the forced-update message box.
	 */
	public static Command[] introCommands;

	public static Command[] settingsCommands;

	public static Command[] gameCommands;

	public static Command[] trackCommands;

	public static Command[] calendarCommands;

	public static Command[] mediaCommands;

	public static Command[] dialogCommands;

	public static Command[] listCommands;

	public static Command[] textCommands;

	public static Command[] tableCommands;

	/**
	 * When showMenuScreen receives item actions, each entry becomes the last command of its own
	 * per-item command set.
	 */
	public static Command[] itemCommands;

	public static Command[] gridCommands;

	public static Command[] scrollCommands;

	public static Command[] regionCommands;

	public static Command[] imageCommands;

	public static Command[] markerCommands;

	public static Command[] pageCommands;

	public static Command[] carouselCommands;

	public static Command[] numberCommands;

	public static Command[] acceptCommands;

	public static Command[] languageCommands;

	public static Command[] backCommands;

	public static Command[] acceptCancelCommands;

	public static Command[] languageBackCommands;

	public static Command[] languageExitCommands;

	public static Command[] backSelectCommands;

	public static Command[] cancelCommands;

	public static Command[] cancelSelectCommands;

	public static Command[] exitSelectCommands;

	public static Command[] viewCommands;

	public static Command[] extraCommands;

	public static Command[] menuBackCommands;

	public static Command[] menuExitCommands;

	public static Command[] exitCommands;

	public static Command[] languageHelpExitCommands;

	public static Command[] helpExitCommands;

	public static Command[] languageHelpBackCommands;

	public static Command[] helpBackCommands;

	public static Command[] slideCommands;

	// States handled by commandAction
	private static final int MIDLET_READY = 1;

	/**
	 * Set by showLanguageMenu. commandAction ignores MIDLET_READY, which showModule and the cancel
	 * path restore, so commands in that state go only to the screen's own listener.
	 */
	private static final int MIDLET_FORMAT = 2;

	/**
	 * Set by showUpdateScreen while the update message box covers the current screen and this
	 * MIDlet listens in place of its owner.
	 */
	private static final int MIDLET_DIALOG = 3;

	/**
	 * Becomes true only at the end of a startApp run that did not throw. Later startApp calls then
	 * just show currentModule again.
	 */
	private static boolean initialized = false;

	private static Main instance;

	/**
	 * Assigned by showModule and setCurrentModule. It stays null until the first module is shown,
	 * for example while the language menu is up.
	 */
	private static BaseModule currentModule;

	private static Display display;

	private static int screenState;

	/**
	 * The screen most recently put on the display by a show method. Dialogs, command swaps,
	 * selection queries and progress updates all act on it. initScreen fills it with a splash when
	 * it is null.
	 */
	private static BaseScreen currentScreen;

	/**
	 * Holds the listener of currentScreen while the update dialog takes the screen over. The
	 * cancel path in commandAction puts it back.
	 */
	private static CommandListener currentListener;

	private static SplashScreen splashScreen;

	private static ImageMarkerScreen markerScreen;

	/**
	 * The menu or text list built by showMenuScreen or showTextScreen. getSelectedIndex matches
	 * currentScreen against it by identity.
	 */
	private static ImageItem currentItem;

	private static NumberEntryScreen numberScreen;

	private static RegionPanel regionScreen;

	private static CalendarView calendarScreen;

	/**
	 * Public, unlike the other screen fields. closeCarousel disposes of it and sets it to null,
	 * and the select-mode methods require it to be non-null.
	 */
	public static CarouselScreen carouselScreen;

	private static MediaPlayerScreen mediaScreen;

	/**
	 * The base command set that setScreenCommands attached last. restoreCommands adds it back
	 * after a dialog overlay.
	 */
	private static Command[] activeCommands;

	/**
	 * The overlay set that swapCommands added. restoreCommands removes it from currentScreen.
	 */
	private static Command[] pendingCommands;

	public Main() {
		Debug.logMessage(3, "INICIO APLICACION: constructor Main");

	}

	/**
	 * MIDP calls this on the first start and on every resume after pauseApp. Only the part after
	 * the initialized check is skipped on a resume.
	 */
	protected void startApp() {
		Debug.logMessage(3, "INICIO APLICACION: Main.startApp()");

		// Both are refreshed on every call, so the static helpers always use the live MIDlet and
		// Display.
		instance = this;
		display = Display.getDisplay(this);

		// These two steps run on every start and resume, before the initialized check.
		initScreen();
		BaseScreen.initTouchRegions();

		// After a successful start, configuration is not loaded again. The saved module is
		// restarted with init false.
		if (initialized) {
			showModule(currentModule, false);
			return;
		}

		// Only before a successful start: a new ModuleManager empties the module list.
		new ModuleManager();

		// The outer catch only logs, so initialized stays false and the next startApp call retries
		// the full setup.
		try {
			try {
				ModuleManager.initialize();
			} catch (final Exception e) {
				Debug.logMessage(1, "Main.startApp: error al cargar los datos guardados.");
				Debug.logException(1, e);

				// Discard the stored configuration and load it again
				if (RmsStore.exists("MM_CONFIG")) {
					// A second failure after the store is deleted goes to the outer catch. When no
					// MM_CONFIG store exists, the first failure is only logged and startup carries
					// on past this block.
					RmsStore.deleteStore("MM_CONFIG");
					ModuleManager.initialize();
				}
			}

			// Module entry 0 styles the menus, and only variant 0 is handled. It calls
			// setMenuColors(params[0], style color, params[1]). Any other variant leaves the
			// BaseScreen colors as they were.
			final int loadingType = ModuleManager.getModuleVariant(0);
			final CachedImage loadingStyle = ModuleManager.getModuleInfo(0);
			final int[] loadingParams = ModuleManager.getModuleData(0);

			switch (loadingType) {
			case 0:
				BaseScreen.setMenuColors(loadingParams[0], loadingStyle.getColor(), loadingParams[1]);
				break;
			}

			final int headerType = ModuleManager.getModuleVariant(1);
			final CachedImage headerStyle = ModuleManager.getModuleInfo(1);
			final int[] headerParams = ModuleManager.getModuleData(1);

			// Module entry 1 styles dialogs from four parameters. Variant 0 passes -1 as the fifth
			// argument and variant 1 passes the header style's color. Any other variant sets
			// nothing.
			switch (headerType) {
			case 0:
				BaseScreen.setDialogStyle(headerParams[0], headerParams[1], headerParams[2], headerParams[3], -1);
				break;

			case 1:
				BaseScreen.setDialogStyle(headerParams[0], headerParams[1], headerParams[2], headerParams[3], headerStyle.getColor());
				break;
			}

			// A language id of -1 means none has been chosen. With several languages, startup
			// shows the menu and the choice arrives later in commandAction. With exactly one, for
			// example ids {3}, id 3 is set and the root module starts with init true.
			if (ModuleManager.getCurrentLanguageId() == -1) {
				if (ModuleManager.getLanguageIds().length > 1) {
					selectCommand = new Command(ModuleManager.getLanguageSelectLabel(), Command.OK, 1);
					menuCommands = new Command[1];
					menuCommands[0] = selectCommand;

					showLanguageMenu(menuCommands);
				} else {
					ModuleManager.setCurrentLanguageId(ModuleManager.getLanguageIds()[0]);
					showModule(ModuleManager.getRootModule(), true);
				}
			} else {
				showModule(ModuleManager.getRootModule(), true);
			}

			Debug.logMessage(3, "Main.startApp(): ModuloConfiguracion.getBuscarPMVsMisSitios()=" + SettingsScreen.isPanelSearchEnabled());

			// The panel search begins only after the first screen is up, and only when the
			// settings flag is on. It is passed a null first argument.
			if (SettingsScreen.isPanelSearchEnabled()) {
				BluetoothPMV.startSearch(null, false);
			}

			// Set last, so an exception anywhere above leaves the MIDlet uninitialized.
			initialized = true;
		} catch (final Exception e) {
			Debug.logMessage(1, "Error en Main.startApp().");
			Debug.logException(1, e);
		}
	}

	/**
	 * Only the module is saved here; on resume startApp shows it again with init false.
	 */
	protected void pauseApp() {
		// Null on a first start that is still waiting on the language menu, so nothing is saved
		// then.
		if (currentModule != null) {
			currentModule.saveData();
		}
	}

	/**
	 * Only logs. Configuration is saved in exitApp, which calls notifyDestroyed directly, and MIDP
	 * does not call destroyApp after notifyDestroyed.
	 */
	protected void destroyApp(final boolean unconditional) {
		Debug.logMessage(3, "Main.destroyApp()");
	}

	/**
	 * A failure to save the configuration is logged and the exit goes ahead anyway. It requires
	 * startApp to have set instance.
	 */
	public static void exitApp() {
		Debug.logMessage(3, "Main.notifyDestroyed2()");

		try {
			ModuleManager.saveConfig();
		} catch (final Exception e) {
			Debug.logMessage(1, "Main.notifyDestroyed2()");
			Debug.logException(1, e);
		}

		instance.notifyDestroyed();
	}

	/**
	 * Dispatches on screenState rather than on the displayable. Commands that arrive in
	 * MIDLET_READY fall through with no effect.
	 */
	public void commandAction(final Command command, final Displayable displayable) {
		switch (screenState) {
		case MIDLET_FORMAT:
			if (command == backCommand) {
				try {
					// Leaving the language menu restarts the root module with init false.
					showModule(ModuleManager.getRootModule(), false);
				} catch (final Exception e) {
					Debug.logMessage(1, "Main.commandAction");
					Debug.logException(1, e);
				}
			} else if ((command == selectCommand) || (command == List.SELECT_COMMAND)) {
				// The selected row is used as an index into getLanguageIds. This relies on the
				// menu rows from getLanguageNames being in the same order as the ids.
				final int languageId = ModuleManager.getLanguageIds()[getSelectedIndex()];

				try {
					ModuleManager.setCurrentLanguageId(languageId);
					showModule(ModuleManager.getRootModule(), true);
				} catch (final Exception e) {
					Debug.logMessage(1, "Main.commandAction");
					Debug.logException(1, e);
				}
			}

			break;

		case MIDLET_DIALOG:
			// List.SELECT_COMMAND also exits, so the default select action on the update dialog
			// counts as exit.
			if ((command == exitCommand) || (command == List.SELECT_COMMAND)) {
				exitApp();
			}
			else if (command == cancelCommand) {
				// The dialog is closed and its commands restored before the saved listener comes
				// back. Resetting the state to READY stops commandAction from acting on later
				// commands.
				dismissScreen();
				currentScreen.setCommandListener(currentListener);

				screenState = MIDLET_READY;
			}

			break;
		}
	}

	/**
	 * The module is stored before start runs. screenState is reset afterwards, so a language
	 * menu shown earlier stops receiving commands in commandAction.
	 */
	public static void showModule(final BaseModule module, final boolean init) {
		currentModule = module;
		currentModule.start(ModuleManager.getCurrentLanguageId(), init);
		screenState = MIDLET_READY;
	}

	/**
	 * Unlike showModule, it neither starts the module nor changes screenState.
	 */
	public static void setCurrentModule(final BaseModule module) {
		currentModule = module;
		// Dialogs the module opens over the current screen send their commands to it.
		if (currentScreen != null) {
			currentScreen.setCommandListener(module);
		}
	}

	public static Display getDisplay() {
		return display;
	}

	/**
	 * Builds an icon array parallel to the language names. A null resource, or an icon that fails
	 * to load, leaves a null entry, and the menu is still shown.
	 */
	private static void showLanguageMenu(final Command[] menuCommands) {
		final String[] languages = ModuleManager.getLanguageNames();

		final ImageResource[] languageIcons = ModuleManager.getLanguageResources();

		final Image[] icons = new Image[languageIcons.length];

		for (int i = 0; i < languageIcons.length; ++i) {
			if (languageIcons[i] == null) {
				icons[i] = null;
			} else {
				try {
					icons[i] = languageIcons[i].loadIcon(0, -1, ImageChoice.getIconSize());
				} catch (final IOException e) {
					Debug.logMessage(1,
					                 "Main.mostrarMenuIdiomas: error al cargar el icono con ID " + languageIcons[i].getResourceId());
					Debug.logException(1, e);
				}
			}
		}

		// Preloads the cached image from BaseModule entry 0, 5 when it exists. A load failure is
		// logged and the menu still appears.
		final CachedImage bgImage = BaseModule.getLoadedCache(0, 5);

		if (bgImage != null) {
			try {
				bgImage.loadImage(0, -1);
			} catch (final IOException e) {
				Debug.logMessage(1, "Main.mostrarMenuIdiomas: error al cargar el fondo del menu de selección de idioma.");
				Debug.logException(1, e);
			}
		}

		int selectedIndex = 0;
		final int selectedId = ModuleManager.getCurrentLanguageId();

		final int[] languageIds = ModuleManager.getLanguageIds();

		// The loop stops at the last index, so the check below never reads out of range. Example:
		// with ids {2,5,7}, selected id 5 gives index 1, while id 9 stops the loop at index 2,
		// fails the match and falls back to 0.
		if (selectedId != -1) {
			for (; (selectedIndex < (languageIds.length - 1)) && (languageIds[selectedIndex] != selectedId); ++selectedIndex) {}

			if (languageIds[selectedIndex] != selectedId) {
				selectedIndex = 0;
			}
		}

		// Passes no focused icons and no actions, so menuCommands is attached whole. Skin, style
		// and params come from module entry 5.
		showMenuScreen(instance, ModuleManager.getLanguageMenuTitle(), languages, null, icons, null, selectedIndex,
		               ModuleManager.getModuleVariant(5),
		               ModuleManager.getModuleInfo(5),
		               ModuleManager.getModuleData(5), menuCommands);

		// Set after the menu is shown, so commandAction routes the menu's commands from then on.
		screenState = MIDLET_FORMAT;
	}

	/**
	 * When ModuleManager reports a forced update, system texts 1 and 13 are shown over
	 * currentScreen, styled from module entry 3. Otherwise the application exits at once.
	 * currentScreen must be non-null.
	 */
	public static void showUpdateScreen() {
		if (ModuleManager.isForceUpdate()) {
			final String title = ModuleManager.getSystemText(1);
			final String body = ModuleManager.getSystemText(13);
			final CachedImage imgBg = ModuleManager.getModuleInfo(3);
			final int[] params = ModuleManager.getModuleData(3);
			// The owner's listener is saved before this MIDlet replaces it, so the cancel path can
			// hand it back.
			currentListener = currentScreen.getCommandListener();

			currentScreen.setCommandListener(instance);

			showMessageBox(title, body, imgBg, params, introCommands);
			screenState = MIDLET_DIALOG;
		}
		else {
			exitApp();
		}
	}

	public static void showSplash(final CommandListener commandListener, final Image image, final String message, final int displayTicks,
	                              final int textColor, final int bgColor) {
		// The tick count is set through a static setter before the splash is constructed.
		SplashScreen.setDisplayTicks(displayTicks);
		splashScreen = new SplashScreen(image, message);

		splashScreen.setContentTextColor(textColor);
		// Only a background color is given, with no image.
		splashScreen.setBackgroundColor(null, 0, bgColor);

		splashScreen.setCommandListener(commandListener);

		currentScreen = splashScreen;

		display.setCurrent(splashScreen.getCanvas());
	}

	public static int[] getAvailableArea(final String menuImgFile) {
		return SplashScreen.getAvailableArea(menuImgFile);
	}

	/**
	 * bgImage must be non-null. params[0] and params[1] are the screen colors and params[2] onward
	 * configure the items for the chosen skin. The result is stored in currentItem, becomes
	 * currentScreen and is put on the display.
	 */
	public static void showMenuScreen(final CommandListener commandListener, final String title, final String[] items,
	                                  final Image[] focusedIcons, final Image[] itemIcons, final short[] actions,
	                                  final int selectedIndex, final int skin, final CachedImage bgImage, final int[] params,
	                                  final Command[] menuCommands) {
		final Image headerImage = ModuleManager.getHeaderImage();
		final int headerAlign = ModuleManager.getHeaderAlign();

		// Skins 0 to 7 act as bit flags over ImageChoice. Bit 0 hides the border, bit 1 turns off
		// normal fill and zeroes the fourth item color, and bit 2 turns on wrap. Skins 8 to 11 use
		// two item colors and no focused or normal fill; there bit 0 hides the border and bit 1 turns on
		// wrap. Skins 18 and 19 use LargeTextLayout, and 20 to 23 use GridMenu with 3 or 4
		// columns. Example: skin 5 = 1 + 4, giving no border with wrap.
		switch (skin) {
		case 0:
			ListMenu.setItemColors(params[2], params[4], params[3], params[5]);
			currentItem = new ImageChoice(headerImage, headerAlign, title, itemIcons, items);

			break;

		case 1:
			ListMenu.setItemColors(params[2], params[4], params[3], params[5]);
			currentItem = new ImageChoice(headerImage, headerAlign, title, itemIcons, items);
			((ImageChoice) currentItem).setBorderVisible(false);

			break;

		case 2:
			ListMenu.setItemColors(params[2], params[4], params[3], 0);
			currentItem = new ImageChoice(headerImage, headerAlign, title, itemIcons, items);
			((ImageChoice) currentItem).setFillNormal(false);

			break;

		case 3:
			ListMenu.setItemColors(params[2], params[4], params[3], 0);
			currentItem = new ImageChoice(headerImage, headerAlign, title, itemIcons, items);
			((ImageChoice) currentItem).setBorderVisible(false);
			((ImageChoice) currentItem).setFillNormal(false);

			break;

		case 4:
			ListMenu.setItemColors(params[2], params[4], params[3], params[5]);
			currentItem = new ImageChoice(headerImage, headerAlign, title, itemIcons, items);
			((ImageChoice) currentItem).setWrap(true);

			break;

		case 5:
			ListMenu.setItemColors(params[2], params[4], params[3], params[5]);
			currentItem = new ImageChoice(headerImage, headerAlign, title, itemIcons, items);
			((ImageChoice) currentItem).setBorderVisible(false);
			((ImageChoice) currentItem).setWrap(true);

			break;

		case 6:
			ListMenu.setItemColors(params[2], params[4], params[3], 0);
			currentItem = new ImageChoice(headerImage, headerAlign, title, itemIcons, items);
			((ImageChoice) currentItem).setFillNormal(false);
			((ImageChoice) currentItem).setWrap(true);

			break;

		case 7:
			ListMenu.setItemColors(params[2], params[4], params[3], 0);
			currentItem = new ImageChoice(headerImage, headerAlign, title, itemIcons, items);
			((ImageChoice) currentItem).setBorderVisible(false);
			((ImageChoice) currentItem).setFillNormal(false);
			((ImageChoice) currentItem).setWrap(true);

			break;

		case 8:
			ListMenu.setItemColors(params[2], params[3], 0, 0);
			currentItem = new ImageChoice(headerImage, headerAlign, title, itemIcons, items);
			((ImageChoice) currentItem).setBorderVisible(true);
			((ImageChoice) currentItem).setFillFocused(false);
			((ImageChoice) currentItem).setFillNormal(false);

			break;

		case 9:
			ListMenu.setItemColors(params[2], params[3], 0, 0);
			currentItem = new ImageChoice(headerImage, headerAlign, title, itemIcons, items);
			((ImageChoice) currentItem).setBorderVisible(false);
			((ImageChoice) currentItem).setFillFocused(false);
			((ImageChoice) currentItem).setFillNormal(false);

			break;

		case 10:
			ListMenu.setItemColors(params[2], params[3], 0, 0);
			currentItem = new ImageChoice(headerImage, headerAlign, title, itemIcons, items);
			((ImageChoice) currentItem).setBorderVisible(true);
			((ImageChoice) currentItem).setFillFocused(false);
			((ImageChoice) currentItem).setFillNormal(false);
			((ImageChoice) currentItem).setWrap(true);

			break;

		case 11:
			ListMenu.setItemColors(params[2], params[3], 0, 0);
			currentItem = new ImageChoice(headerImage, headerAlign, title, itemIcons, items);
			((ImageChoice) currentItem).setBorderVisible(false);
			((ImageChoice) currentItem).setFillFocused(false);
			((ImageChoice) currentItem).setFillNormal(false);
			((ImageChoice) currentItem).setWrap(true);

			break;

		case 18:
			LargeTextLayout.setMetrics(params[2], params[4], params[3], 0, params[5], 0);
			currentItem = new LargeTextLayout(headerImage, headerAlign, title, itemIcons, items, null);

			break;

		case 19:
			LargeTextLayout.setMetrics(params[2], params[4], params[3], 0, 0, 0);
			currentItem = new LargeTextLayout(headerImage, headerAlign, title, itemIcons, items, null);
			((LargeTextLayout) currentItem).setFilled(false);

			break;

		case 20:
			GridMenu.setMaxColumns(3);
			currentItem = new GridMenu(headerImage, headerAlign, items, itemIcons, focusedIcons, null);
			((GridMenu) currentItem).setHighlightColor(params[2]);
			GridMenu.setHighlightEnabled(true);

			break;

		case 21:
			GridMenu.setMaxColumns(4);
			currentItem = new GridMenu(headerImage, headerAlign, items, itemIcons, focusedIcons, null);
			((GridMenu) currentItem).setHighlightColor(params[2]);
			GridMenu.setHighlightEnabled(true);

			break;

		case 22:
			GridMenu.setMaxColumns(3);
			currentItem = new GridMenu(headerImage, headerAlign, items, itemIcons, focusedIcons, null);
			GridMenu.setHighlightEnabled(false);

			break;

		case 23:
			GridMenu.setMaxColumns(4);
			currentItem = new GridMenu(headerImage, headerAlign, items, itemIcons, focusedIcons, null);
			GridMenu.setHighlightEnabled(false);

			break;
		}

		// With actions, each item command gets its own full set: menuCommands followed by
		// itemCommands[i]. Example: menus {A,B} and item commands {X,Y} give {A,B,X} and {A,B,Y}.
		// Only a ListMenu receives these sets, and activeCommands is left untouched on this path.
		if (actions != null) {
			final Command[][] commands = new Command[itemCommands.length][];

			for (int i = 0; i < itemCommands.length; ++i) {
				commands[i] = new Command[menuCommands.length + 1];

				for (int j = 0; j < menuCommands.length; ++j) {
					commands[i][j] = menuCommands[j];
				}

				commands[i][menuCommands.length] = itemCommands[i];
			}

			if (currentItem instanceof ListMenu) {
				((ListMenu) currentItem).setActions(actions, commands);
			}
		} else {
			setScreenCommands(currentItem, menuCommands);
		}

		// Colors, background, selection and listener are applied after the skin-specific
		// construction, so they hold for every skin.
		currentItem.setColors(params[0], params[1]);
		currentItem.setBackgroundImage(bgImage.getColor(), bgImage.getImage(), bgImage.getFlags());
		// getSelectedIndex reads back the selection set here.
		currentItem.setSelectedIndex(selectedIndex);
		currentItem.setCommandListener(commandListener);

		// Recorded before the canvas is shown, so selection queries and dialogs act on this menu.
		currentScreen = currentItem;

		display.setCurrent(currentItem.getCanvas());
	}

	public static int getIconSize() {
		return ImageChoice.getIconSize();
	}

	/**
	 * Always builds a LargeTextLayout with per-row selectable flags and auto fit. Its metrics are
	 * set from params 2 to 5 in the same order as menu skin 18.
	 */
	public static void showTextScreen(final CommandListener commandListener, final String title, final String[] text,
	                                  final Image[] icons, final boolean[] selectable, final int selectedIndex,
	                                  final CachedImage bgImage, final int[] params, final Command[] menuCommands) {
		LargeTextLayout.setMetrics(params[2], params[4], params[3], 0, params[5], 0);
		currentItem = new LargeTextLayout(ModuleManager.getHeaderImage(), ModuleManager.getHeaderAlign(), title, icons, selectable, text);

		setScreenCommands(currentItem, menuCommands);

		currentItem.setColors(params[0], params[1]);
		currentItem.setBackgroundImage(bgImage.getColor(), bgImage.getImage(), bgImage.getFlags());
		((LargeTextLayout) currentItem).setAutoFit(true);
		currentItem.setSelectedIndex(selectedIndex);
		currentItem.setCommandListener(commandListener);

		currentScreen = currentItem;

		display.setCurrent(currentItem.getCanvas());
	}

	/**
	 * Matches currentScreen by identity against each stored screen. Screens without a selection,
	 * such as a text block or page selector, give -1. The calendar index is read through a static
	 * call.
	 */
	public static int getSelectedIndex() {
		if (currentScreen == currentItem) {
			return currentItem.getSelectedIndex();
		} else if (currentScreen == markerScreen) {
			return markerScreen.getSelectedIndex();
		} else if (currentScreen == regionScreen) {
			return regionScreen.getSelectedIndex();
		} else if (currentScreen == calendarScreen) {
			return CalendarView.getSelectedIndex();
		} else if (currentScreen == carouselScreen) {
			return carouselScreen.getSelectedIndex();
		}

		return -1;
	}

	/**
	 * setColors is called twice: the two-argument form sets the screen colors, and the
	 * three-argument form takes params 3 to 5.
	 */
	public static void showPageSelector(final CommandListener commandListener, final Image bitmap, final String title,
	                                    final String text, final int currentPage, final int totalPages,
	                                    final Image[] pageIcons, final CachedImage bgImage, final int[] params,
	                                    final Command[] menuCommands) {
		final PageSelector pageScreen = new PageSelector(ModuleManager.getHeaderImage(), ModuleManager.getHeaderAlign(), title, bitmap, text,
		                                                 currentPage, totalPages, pageIcons);

		setScreenCommands(pageScreen, menuCommands);

		pageScreen.setCommandListener(commandListener);
		pageScreen.setColors(params[0], params[1]);
		pageScreen.setBackgroundImage(bgImage.getColor(), bgImage.getImage(), bgImage.getFlags());
		pageScreen.setContentTextColor(params[2]);
		pageScreen.setColors(params[3], params[4], params[5]);

		currentScreen = pageScreen;

		display.setCurrent(pageScreen.getCanvas());
	}

	public static int[] getPageSelectorSize() {
		final int[] sizes = new int[2];

		// Width is region 0's first value minus region 4's first value. Height is region 0's
		// second value minus 6 and minus PageSelector.getNavIconSize()[1]. Example: region 0 {240,
		// 300}, region 4 first value 10 and getNavIconSize()[1] of 40 give {230, 254}.
		sizes[0] = BaseScreen.touchRegions[0][0] - BaseScreen.touchRegions[4][0];
		sizes[1] = (BaseScreen.touchRegions[0][1] - 4) - 2 - PageSelector.getNavIconSize()[1];

		return sizes;
	}

	public static int[] getPageSelectorBounds() {
		return PageSelector.getNavIconSize();
	}

	public static void showTextBlock(final CommandListener commandListener, final String title, final String contentTitle,
	                                 final String message, final Image image, final CachedImage bgImage, final int[] params, final Command[] commands) {
		final TextBlock screen = new TextBlock(ModuleManager.getHeaderImage(), ModuleManager.getHeaderAlign(), title, image, contentTitle, message);

		setScreenCommands(screen, commands);

		screen.setCommandListener(commandListener);
		screen.setColors(params[0], params[1]);
		screen.setBackgroundImage(bgImage.getColor(), bgImage.getImage(), bgImage.getFlags());
		screen.setContentTextColor(params[2]);

		currentScreen = screen;

		display.setCurrent(screen.getCanvas());
	}

	/**
	 * The width matches getPageSelectorSize. The height is region 0's second value minus 4.
	 * Example: region 0 {240, 300} and region 4 first value 10 give {230, 296}.
	 */
	public static int[] getTextBlockSize() {
		final int[] sizes = new int[2];

		sizes[0] = BaseScreen.touchRegions[0][0] - BaseScreen.touchRegions[4][0];
		sizes[1] = BaseScreen.touchRegions[0][1] - 4;

		return sizes;
	}

	public static void showMediaPlayer(final CommandListener commandListener, final String shortTitle, final String title,
	                                   final String message, final Player player, final CachedImage bgImage, final int[] params) {
		// The listener and playerCommands[0] go in through the constructor rather than
		// setScreenCommands, so activeCommands is not changed here.
		mediaScreen = new MediaPlayerScreen(commandListener, playerCommands[0], ModuleManager.getHeaderImage(), ModuleManager.getHeaderAlign(),
		                                    shortTitle, player, title, message);
		mediaScreen.setColors(params[0], params[1]);
		mediaScreen.setBackgroundImage(bgImage.getColor(), bgImage.getImage(), bgImage.getFlags());
		mediaScreen.setContentTextColor(params[2]);

		currentScreen = mediaScreen;

		display.setCurrent(mediaScreen.getCanvas());
	}

	/**
	 * Setting the field to null makes a repeated call do nothing.
	 */
	public static void closeMediaPlayer() {
		if (mediaScreen != null) {
			mediaScreen.dispose();
			mediaScreen = null;
		}
	}

	public static void showImageView(final CommandListener commandListener, final String message, final Image image,
	                                 final CachedImage bgImage, final int[] params, final Command[] menuCommands) {
		// Same setup as the other simple panels: commands, listener, colors and background, then
		// it becomes currentScreen.
		final ImageViewPanel screen = new ImageViewPanel(ModuleManager.getHeaderImage(), ModuleManager.getHeaderAlign(), message,
		                                                 image );

		setScreenCommands(screen, menuCommands);

		screen.setCommandListener(commandListener);
		screen.setColors(params[0], params[1]);
		screen.setBackgroundImage(bgImage.getColor(), bgImage.getImage(), bgImage.getFlags());

		currentScreen = screen;

		display.setCurrent(screen.getCanvas());
	}

	/**
	 * Returns the array stored in BaseScreen.touchRegions itself, so a caller's writes change that
	 * region.
	 */
	public static int[] getContentRegion() {
		return BaseScreen.touchRegions[0];
	}

	/**
	 * Delegates to MediaPlayerScreen.getTouchOffsets.
	 */
	public static int[] getVideoBounds() {
		return MediaPlayerScreen.getTouchOffsets();
	}

	/**
	 * Returns the same array as getContentRegion.
	 */
	public static int[] getHeaderRegion() {
		return BaseScreen.touchRegions[0];
	}

	public static void showColoredList(final CommandListener commandListener, final String title, final String[] items,
	                                   final String[] captions, final Image image, final int skin, final CachedImage bgImage,
	                                   final int[] params, final Command[] menuCommands) {
		BaseScreen screen = null;

		// Skins 0 and 2 both build a ColoredListPanel. Skin 2 passes true and swaps params 4 and 5
		// in the row colors, and skin 1 builds a GroupedListPanel. Any other skin shows nothing
		// and leaves currentScreen unchanged.
		switch (skin) {
		case 0:
			screen = new ColoredListPanel(ModuleManager.getHeaderImage(), ModuleManager.getHeaderAlign(), title, image, items, captions, false);
			ColoredListPanel.setRowColors(params[4], params[5], params[2], params[3]);
			break;

		case 1:
			screen = new GroupedListPanel(ModuleManager.getHeaderImage(), ModuleManager.getHeaderAlign(), title, image, items, captions, false);
			GroupedListPanel.setRowColors(params[4], params[5], params[2], params[3]);
			break;

		case 2:
			screen = new ColoredListPanel(ModuleManager.getHeaderImage(), ModuleManager.getHeaderAlign(), title, image, items, captions, true);
			ColoredListPanel.setRowColors(params[5], params[4], params[2], params[3]);
			break;
		}

		if (screen != null) {
			setScreenCommands(screen, menuCommands);

			screen.setCommandListener(commandListener);
			screen.setColors(params[0], params[1]);
			screen.setBackgroundImage(bgImage.getColor(), bgImage.getImage(), bgImage.getFlags());

			currentScreen = screen;

			display.setCurrent(screen.getCanvas());
		}
	}

	public static int[] getSkinArea(final int skin) {
		if ((skin != 0) && (skin != 1)) {
			Debug.logMessage(1, "Main.obtenerEspacioDisponibleFicha: el valor de skin (" + skin + ") no es válido.");
		}

		// Skin 0 uses ColoredListPanel and every other value uses GroupedListPanel. Values other
		// than 0 and 1 are logged first.
		if (skin == 0) {
			return ColoredListPanel.getTouchOrigin();
		}

		return GroupedListPanel.getTouchOrigin();
	}

	public static void showNumberEntry(final CommandListener commandListener, final String title, final String message,
	                                   final int selectedRow, final int digits, final int precision, final CachedImage bgImage,
	                                   final int[] params, final Command[] menuCommands) {
		// The constructor gets the fixed values -1, 0 and 13. The box and digit colors are then
		// set through static setters.
		numberScreen = new NumberEntryScreen(ModuleManager.getHeaderImage(), ModuleManager.getHeaderAlign(), title, message,
		                                     -1, 0, 13);

		setScreenCommands(numberScreen, menuCommands);

		numberScreen.setCommandListener(commandListener);
		numberScreen.setColors(params[0], params[1]);
		numberScreen.setContentTextColor(params[2]);
		NumberEntryScreen.setBoxColor(params[3]);
		NumberEntryScreen.setDigitColor(params[4]);
		numberScreen.setBackgroundImage(bgImage.getColor(), bgImage.getImage(), bgImage.getFlags());

		currentScreen = numberScreen;

		display.setCurrent(numberScreen.getCanvas());
	}

	public static String getNumberEntryValue() {
		// The value is read through a static call. Any other screen being current yields an empty
		// string.
		if (currentScreen == numberScreen) {
			return NumberEntryScreen.getValue();
		}

		return "";
	}

	public static String normalizeNumber(String number) {
		char[] buffer = new char[number.length()];
		char[] inBuffer = number.toCharArray();
		int size = 0;

		// Precondition: number is non-null; an empty one gives null below. A leading '+' is kept
		// once. The loop then keeps only ASCII digits and skips that '+', so a buffer of the
		// input's length always fits. Example: "+34 (91) 555" becomes "+3491555".
		if (inBuffer.length > 0 && inBuffer[0] == '+') {
			buffer[size++] = '+';
		}

		for (int i = 0; i < inBuffer.length; ++i) {
			if ((inBuffer[i] != '0') && (inBuffer[i] != '1') && (inBuffer[i] != '2') && (inBuffer[i] != '3') && (inBuffer[i] != '4')
			        && (inBuffer[i] != '5') && (inBuffer[i] != '6') && (inBuffer[i] != '7') && (inBuffer[i] != '8') && (inBuffer[i] != '9')) {
				continue;
			}

			buffer[size++] = inBuffer[i];
		}

		// The kept '+' counts toward the minimum of three characters. Example: "+1" keeps 2
		// characters and gives null, while "112" is returned whole.
		if (size >= 3) {
			char[] result = new char[size];

			System.arraycopy(buffer, 0, result, 0, size);

			return new String(result);
		}

		return null;
	}

	/**
	 * A null url returns false without any platform call. Otherwise it returns platformRequest's
	 * result, which in MIDP is true when the MIDlet must exit before the request can be handled.
	 */
	public static boolean openBrowser(final String url) {
		boolean result = false;

		if (url != null) {
			try {
				result = instance.platformRequest(url);
			} catch (final ConnectionNotFoundException e) {
				Debug.logMessage(1, "Main.iniciarNavegadorExterno: error al lanzar la URL: " + url);
				Debug.logException(1, e);
			}
		}

		return result;
	}

	public static void showMarkerScreen(final CommandListener listener, final String[] texts, final int[] xs, final int[] ys,
	                                    final boolean[] isInteractive, final Image bitmap, final int selectedIndex, final boolean isWrap,
	                                    final int style, final CachedImage bgImage, final int[] params, final Command[][] menuCommands) {
		// The full two-row command array goes to the screen. Row 0 is attached when the selected
		// marker is interactive and row 1 otherwise. selectedIndex must be a valid index into
		// isInteractive.
		markerScreen = new ImageMarkerScreen(ModuleManager.getHeaderImage(), ModuleManager.getHeaderAlign(), bitmap, xs, ys, texts, isInteractive,
		                                     menuCommands);
		markerScreen.setColors(params[0], params[1]);

		// Style 0 uses four item colors from params 2 to 5. Any other style passes zeros for the
		// first two.
		if (style == 0) {
			markerScreen.setColors(params[2], params[4], params[3], params[5]);
		} else {
			markerScreen.setColors(0, 0, params[2], params[3]);
		}

		markerScreen.setSelectedIndex(selectedIndex);
		markerScreen.setWrap(isWrap);
		markerScreen.setStyle(style);

		if (isInteractive[selectedIndex]) {
			setScreenCommands(markerScreen, menuCommands[0]);
		} else {
			setScreenCommands(markerScreen, menuCommands[1]);
		}

		markerScreen.setCommandListener(listener);
		markerScreen.setBackgroundImage(bgImage.getColor(), bgImage.getImage(), bgImage.getFlags());

		currentScreen = markerScreen;

		display.setCurrent(markerScreen.getCanvas());
	}

	public static void showCarousel(final CommandListener listener, final ImageLayout layout, final String[] texts, final Image[] inactiveMarkers,
	                                final Image[] activeMarkers, final int[] tagXs, final int[] tagYs, final int[][] markerXs, final int[][] markerYs,
	                                final boolean[] isInteractive, final int selectedIndex, final boolean isWrap, final boolean isVertical,
	                                final boolean autoAdvance, final int style,
	                                final CachedImage menuStyle, final int[] params, final Command[][] commands) {
		// Unlike the marker screen, the style only decides whether the four item colors are
		// applied. params[6] always sets the polyline color.
		carouselScreen = new CarouselScreen(ModuleManager.getHeaderImage(), ModuleManager.getHeaderAlign(), layout,
		                                    ModuleManager.getCurrentLanguageId(), texts, inactiveMarkers, activeMarkers, tagXs, tagYs, markerXs, markerYs,
		                                    isInteractive, isVertical, commands);

		carouselScreen.setColors(params[0], params[1]);

		if (style == 0) {
			carouselScreen.setColors(params[2], params[4], params[3], params[5]);
		}

		carouselScreen.setPolylineColor(params[6]);

		// This local shadows the static field. setScreenCommands then stores the chosen set in the
		// static. A negative selectedIndex sets no selection and keeps commands[1]; for example,
		// -1 gives the non-interactive set.
		Command[] activeCommands = commands[1];

		if (selectedIndex >= 0) {
			carouselScreen.setSelectedIndex(selectedIndex);

			if (isInteractive[selectedIndex]) {
				activeCommands = commands[0];
			}
		}

		setScreenCommands(carouselScreen, activeCommands);

		carouselScreen.setWrap(isWrap);
		carouselScreen.setAutoAdvance(autoAdvance);
		carouselScreen.setCommandListener(listener);
		carouselScreen.setBackgroundImage(menuStyle.getColor(), menuStyle.getImage(), menuStyle.getFlags());

		currentScreen = carouselScreen;

		display.setCurrent(carouselScreen.getCanvas());
	}

	/**
	 * Disposes of the carousel and sets it to null, so a repeated call does nothing.
	 */
	public static void closeCarousel() {
		if (carouselScreen != null) {
			carouselScreen.dispose();
			carouselScreen = null;
		}
	}

	/**
	 * showCarousel must have run, and closeCarousel must not have run since.
	 */
	public static void setCarouselSelectMode(final boolean select) {
		carouselScreen.setSelectMode(select);
	}

	public static void toggleCarouselSelectMode() {
		carouselScreen.toggleSelectMode();
	}

	public static int[] getBodyRegion() {
		return BaseScreen.touchRegions[0];
	}

	/**
	 * If the current screen reports mode 2 or 3, the modes also checked before a progress dialog,
	 * the earlier overlay's commands are first replaced by the base set. Without this, the old
	 * overlay commands would stay attached next to the new ones.
	 */
	public static void showMessageBox(final String title, final String message, final CachedImage bgImage, final int[] params,
	                                  final Command[] menuCommands) {
		if (currentScreen.getMode() == 2 || currentScreen.getMode() == 3) {
			restoreCommands();
		}

		swapCommands(menuCommands);
		// Colors are static on MessageBox and must be set before showMenu draws.
		MessageBox.setColors(params[0], params[1]);
		MessageBox.setTextColors(params[2], bgImage.getColor());
		currentScreen.showMenu(title, message);
	}

	/**
	 * Restores the base commands and then closes the overlay. It does the same as dismissProgress.
	 */
	public static void dismissScreen() {
		restoreCommands();
		currentScreen.closeDialog();
	}

	public static void showRegionPanel(final CommandListener listener, final boolean isWrap, final String[] texts, final Image icon,
	                                   final Image[] icons, final short[] xs, final short[] ys, final int selectedIndex,
	                                   final CachedImage bgImage, final int[] params, final Command[] menuCommands) {
		// Selection and wrap are set before the commands are attached and the panel becomes
		// current.
		regionScreen = new RegionPanel(ModuleManager.getHeaderImage(), ModuleManager.getHeaderAlign(), texts, icon, icons, xs, ys);
		regionScreen.setColors(params[0], params[1]);
		regionScreen.setBackgroundImage(bgImage.getColor(), bgImage.getImage(), bgImage.getFlags());
		regionScreen.setSelectedIndex(selectedIndex);
		regionScreen.setWrapAround(isWrap);

		setScreenCommands(regionScreen, menuCommands);

		regionScreen.setCommandListener(listener);

		currentScreen = regionScreen;

		display.setCurrent(regionScreen.getCanvas());
	}

	public static int[] getRegionBounds() {
		return BaseScreen.touchRegions[0];
	}

	public static void showCalendar(final CommandListener commandListener, final int year, final int month, final int[] marks,
	                                final boolean showAll, final boolean selectAll, final int day, final int mode, final CachedImage bgImage,
	                                final int[] params, final Command[] menuCommands) {
		boolean isMatrix = false;

		// Only mode 1 passes true for the layout flag. Every other mode passes false.
		if (mode == 1) {
			isMatrix = true;
		}

		calendarScreen = new CalendarView(ModuleManager.getHeaderImage(), ModuleManager.getHeaderAlign(), year, month, marks, showAll, selectAll, isMatrix);

		calendarScreen.setBackgroundImage(bgImage.getColor(), bgImage.getImage(), bgImage.getFlags());
		// Eleven colors are set statically, with params 5 and 6 passed ahead of params 4.
		// selectByRank picks the day, also statically.
		CalendarView.setColors(params[0], params[1], params[2], params[3], params[5], params[6], params[4], params[7], params[8], params[9], params[10]);
		CalendarView.selectByRank(day);
		setScreenCommands(calendarScreen, menuCommands);
		calendarScreen.setCommandListener(commandListener);
		currentScreen = calendarScreen;

		display.setCurrent(calendarScreen.getCanvas());
	}

	public static void showTableView(final CommandListener listener, final String title, final String header, final String[] columns,
	                                 final String[][] rows, final String[] footer, final Image background, final Image rowIcon,
	                                 final Image currentIcon, final CachedImage bgImage, final int[] params, final int[][] colors, final int[] sizes,
	                                 final Command[] menuCommands) {
		// Colors come from three arrays and are applied after the background.
		final TableView screen = new TableView(ModuleManager.getHeaderImage(), ModuleManager.getHeaderAlign(), title, header, columns, rows, footer, background,
		                                       rowIcon, currentIcon);
		setScreenCommands(screen, menuCommands);
		screen.setCommandListener(listener);
		screen.setBackgroundImage(bgImage.getColor(), bgImage.getImage(), bgImage.getFlags());
		screen.setColors(params, colors, sizes);

		currentScreen = screen;
		display.setCurrent(screen.getCanvas());
	}

	public static void showIconList(final CommandListener listener, final String title, final String category, final String message, final String name,
	                                final CachedImage bgImage, final int[] params) {
		// The single category and message are wrapped in one-element arrays for the panel.
		final String[] categories = new String[1];
		categories[0] = category;

		final String[] messages = new String[1];
		messages[0] = message;

		// Static colors and disableFills are set before the panel is built. The panel always gets Back
		// and Settings rather than a caller-supplied set.
		IconListPanel.setRowColors(params[2], params[3], params[4], params[5]);
		IconListPanel.disableFills(-1);

		final IconListPanel panel = new IconListPanel(title, null, categories, messages, false, name, ModuleManager.getCurrentLanguageId());
		panel.setCommandListener(listener);

		setScreenCommands(panel, new Command[] { backCommand, settingsCommand });
		panel.setColors(params[0], params[1]);
		panel.setBackgroundImage(bgImage.getColor(), bgImage.getImage(), bgImage.getFlags());

		currentScreen = panel;
		display.setCurrent(panel.getCanvas());
	}

	public static void showProgressDialog(final String title, final String message, final boolean indeterminate, final CachedImage bgImage,
	                                      final int[] params, final Command[] menuCommands) {
		// If nothing has been shown yet, a blank white text block with no commands and this MIDlet
		// as listener is created, so the dialog has a screen to overlay.
		if (currentScreen == null) {
			final int[] colors = { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };
			showTextBlock(instance, null, null, null, null, new CachedImage(null, 0, 0xFFFFFF), colors, null);
		}

		if (currentScreen.getMode() == 2 || currentScreen.getMode() == 3) {
			restoreCommands();
		}

		swapCommands(menuCommands);
		// Seven colors are set. The last comes from bgImage.
		ProgressDialog.setColors(params[0], params[1], params[2], params[3], params[4], params[5], bgImage.getColor());
		currentScreen.showDialog(title, message, indeterminate);
	}

	public static void dismissProgress() {
		restoreCommands();
		currentScreen.closeDialog();
	}

	public static void updateProgress(final int percent) {
		// Acts only while the current screen reports mode 3. Calls made before the dialog appears
		// or after it is dismissed are ignored.
		if (currentScreen != null && currentScreen.getMode() == 3) {
			ProgressDialog.setPercent(percent);
			currentScreen.getCanvas().repaint();
		}
	}

	/**
	 * Creates a white splash with no listener when no screen exists yet. It then calls showLoading
	 * on whichever screen is current.
	 */
	public static void initScreen() {
		if (currentScreen == null) {
			showSplash(null, null, null, 0, 0, 0xFFFFFF);
		}

		currentScreen.showLoading();
	}

	public static BaseScreen getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Removes the previous active set from the given screen, then stores the new array as
	 * activeCommands and adds its commands. Example: active {A,B} and new {C} leave only C on the
	 * screen. A null set clears activeCommands.
	 */
	public static void setScreenCommands(final BaseScreen screen, final Command[] commands) {
		if (activeCommands != null) {
			final int size = activeCommands.length;

			for (int i = 0; i < size; ++i) {
				screen.removeCommand(activeCommands[i]);
			}
		}

		activeCommands = commands;

		if (commands != null) {
			for (final Command command : commands) {
				screen.addCommand(command);
			}
		}
	}

	/**
	 * Works on currentScreen and leaves activeCommands unchanged, so restoreCommands can add the
	 * base set back later.
	 */
	private static void swapCommands(final Command[] commands) {
		if (activeCommands != null) {
			final int size = activeCommands.length;

			for (int i = 0; i < size; ++i) {
				currentScreen.removeCommand(activeCommands[i]);
			}
		}

		pendingCommands = commands;

		if (commands != null) {
			final int size = commands.length;

			for (int i = 0; i < size; ++i) {
				currentScreen.addCommand(commands[i]);
			}
		}
	}

	/**
	 * Undoes swapCommands: the overlay set is removed from currentScreen and the base set is added
	 * again.
	 */
	private static void restoreCommands() {
		if (pendingCommands != null) {
			final int size = pendingCommands.length;

			for (int i = 0; i < size; ++i) {
				currentScreen.removeCommand(pendingCommands[i]);
			}
		}

		if (activeCommands != null) {
			final int size = activeCommands.length;

			for (int i = 0; i < size; ++i) {
				currentScreen.addCommand(activeCommands[i]);
			}
		}
	}
}
