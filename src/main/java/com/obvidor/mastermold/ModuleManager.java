/*
 * Runs a module catalogue update for a MIDP application and keeps its configuration, language
 * data, system texts and four parallel module lists in static fields that every method shares. The
 * flow is driven by callbacks. showUpdateSection shows a prompt, and accepting it starts a version
 * check on a thread that reports back as event 0x0C. That event starts four list loads, and once
 * all four have reported, prepareInstallation builds the install and update queues. Accepting that
 * confirmation runs the config and text tasks synchronously, then loads one queued module per
 * completion event until finishUpdate prunes and saves the lists. The constructor must run before
 * any method that passes instance to a loader, module or screen.
 */
package com.obvidor.mastermold;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

import unnamed.BaseModule;
import unnamed.CompositeModule;
import unnamed.AppException;
import unnamed.ResourceStore;
import unnamed.DataWriter;
import unnamed.JarStore;
import unnamed.RmsStore;
import unnamed.MediaResourceStore;
import unnamed.ImageResource;
import unnamed.NamedResource;
import unnamed.EventListener;
import unnamed.BaseScreen;

/**
 * Both listener interfaces land on one object, so screen commands and loader or module callbacks
 * are all handled here. Since every field is static, a second construction replaces the shared
 * module vector and instance.
 */
public final class ModuleManager implements EventListener, CommandListener {

	/**
	 * Written first by saveState and otherwise only stored through setConfigId.
	 */
	private static int configId;
	/**
	 * Read from the version resource in initialize, overwritten with requiredVersion once an
	 * update is accepted, and compared with requiredVersion when event 0x0C arrives.
	 */
	private static int appVersion;
	private static String userName;
	private static boolean forceUpdate;
	private static boolean updateEnabled;
	/**
	 * Element 0 is the root module returned by getRootModule, so addModule must have run at least
	 * once before that call.
	 */
	private static Vector modules;
	/**
	 * Supplies the per-language writer used by saveSystemTexts, and its resource id is stored by
	 * saveState.
	 */
	private static NamedResource configStore;
	/**
	 * -1 stands for no language chosen. The value is persisted as the first int of MM_CONFIG
	 * record 1 and is used to pick language entries in the module lists.
	 */
	private static int currentLanguageId;
	private static int[] languageIds;
	private static String[] languageNames;
	private static ImageResource[] languageResources;
	/**
	 * Indexed by text id. saveSystemTexts reads indices 0 to 61, so the array needs at least 62
	 * slots when texts are saved.
	 */
	private static String[] systemTexts;
	private static String languageMenuTitle;
	private static String languageSelectLabel;
	private static String[] introTexts;
	private static String[] updateTexts;
	private static String[] selectedExitIconPaths;
	private static String[] unselectedExitIconPaths;
	private static String[] selectedUpdateIconPaths;
	private static String[] unselectedUpdateIconPaths;
	private static ImageResource headerResource;
	private static Image headerImage;
	private static int headerAlign;
	/**
	 * Selects the branch of commandAction for the next command. The code sets 1 for the update
	 * prompt, 2 for the install confirmation, 4 for error boxes, 5 after a module load fails and 6
	 * for the closing summary.
	 */
	private static int screenState;

	/**
	 * Passed as the callback to every loader thread, module load and shown screen.
	 */
	private static ModuleManager instance;
	/**
	 * Set or cleared by event 0x05 and thrown by runSyncTask after its thread has joined.
	 */
	private static Exception installError;
	/**
	 * Each of these three arrays has one slot per list-load request; they are recreated on every
	 * 0x0C event so results from an earlier run do not count.
	 */
	private static boolean[] sectionReady;
	private static boolean[] sectionFailed;
	private static String[] sectionMessages;
	/**
	 * Percentages for list-load phases 1 to 4, combined by onValue with weights 10, 10, 70 and 10.
	 */
	private static int progressPhase1;
	private static int progressPhase2;
	private static int progressPhase3;
	private static int progressPhase4;
	/**
	 * These two percentages each carry weight 10 in the install-stage progress formula.
	 */
	private static int modulesProgress;
	private static int resourcesProgress;
	/**
	 * Per-module step percentages, reset to 0 when a module completes, so that only whole
	 * completed modules count from then on.
	 */
	private static int installStep;
	private static int updateStep;
	private static int finishStep;
	/**
	 * latestVersion comes from the version resource, while minimumVersion and requiredVersion are
	 * set through their setters before event 0x0C is handled.
	 */
	private static int minimumVersion;
	private static int latestVersion;
	private static int requiredVersion;
	/**
	 * Each array holds four lists indexed by list number, with id, type, parent id, name and
	 * language data kept in parallel at the same index. List 1 holds the installed modules, list
	 * 2 the list being applied and list 3 the list applied last.
	 */
	private static int[][] moduleIds = new int[4][];
	private static int[][] moduleTypes = new int[4][];
	private static String[][] moduleNames = new String[4][];
	private static int[][] moduleParentIds = new int[4][];
	private static int[][][] moduleLanguages = new int[4][][];
	private static int[][][] moduleLanguageVersions = new int[4][][];
	private static int[][][] moduleLanguageFlags = new int[4][][];
	/**
	 * The module whose load is in progress. Its completion event saves its data, records it in
	 * list 1 and unloads it.
	 */
	private static BaseModule currentModule;
	/**
	 * pendingInstall and pendingUpdate are consumed from the end by installNextModule;
	 * obsoleteModules is only read while parents are collected in prepareInstallation.
	 */
	private static Vector pendingInstall;
	private static Vector pendingUpdate;
	private static Vector obsoleteModules;
	/**
	 * Fixed in prepareInstallation as the total length of both queues and used as the divisor for
	 * install progress.
	 */
	private static int totalTasks;
	private static int installedCount;
	private static int updatedCount;
	/**
	 * Parallel to list 1 as it stood when prepareInstallation ran. Entries still false when
	 * finishUpdate runs are deleted from storage and from the list.
	 */
	private static boolean[] moduleAvailable;

	/**
	 * Creates a fresh module vector, so modules added earlier are dropped, and records this object
	 * as the shared callback.
	 */
	public ModuleManager() {
		modules = new Vector();
		instance = this;
	}

	/**
	 * Dispatches on screenState instead of the Displayable, so the state must be set each time a
	 * screen is shown.
	 */
	public final void commandAction(Command command, Displayable current) {
		switch (screenState) {
			case 1:
				if (command == Main.acceptCommand) {
					// The section 0 entry at position 7 supplies both the image cache and the data
					// list that style the progress dialog.
					CachedImage cache = BaseModule.getLoadedCache(0, 7);
					int[] list = BaseModule.getLoadedList(0, 7);

					Main.showProgressDialog(getSystemText(44),
							getSystemText(45), true, cache,
							list, null);

					// The version check runs on its own thread so this handler returns at once.
					// Its result comes back later through onEvent as phase 0x0C.
					Thread updateThread = new Thread(new VersionLoader(
							instance));
					updateThread.start();

					return;
				}

				if (command == Main.cancelCommand) {
					// Cancelling the prompt goes back to the root module without starting any
					// work.
					Main.showModule(getRootModule(), false);
				}

				return;

			case 2:
				if (command == Main.acceptCommand) {
					// INSTALL AND UPDATE
					CachedImage cache = BaseModule.getLoadedCache(0, 7);
					Main.showProgressDialog(
							getSystemText(51),
							getSystemText(52), true, cache,
							BaseModule.getLoadedList(0, 7), null);

					try {
						// The steps run in this order: load the config, take requiredVersion as
						// the new appVersion and save it, rebuild the header image, then load and
						// save the texts. Any failure is logged, and the queue below still starts.
						instance.onValue(0x06, 0);

						// Blocks until ConfigLoader has finished. If event 0x05 reported a
						// failure, the rethrown error jumps to the catch below and skips the
						// version, header and text steps.
						runSyncTask(0x06, 2);
						appVersion = requiredVersion;
						saveState();

						// The header image is rebuilt at the size of touch region 3 for the
						// current language; with no header resource the old image stays.
						if (headerResource != null) {
							headerImage = headerResource
									.loadScaledImage(
											0,
											currentLanguageId,
											BaseScreen.touchRegions[3]);
						}

						instance.onValue(0x06, 100);

						loadSystemTexts(0x08, 2, currentLanguageId);
						saveSystemTexts();
						instance.onValue(0x08, 100);
					} catch (Exception exception) {
						Debug.logException(1, exception);
					}

					// Runs even when a step above failed, because the catch only logs. The queue
					// then advances one module per completion event.
					installNextModule();
					return;
				}

				if (command == Main.cancelCommand) {
					// Declining the confirmation shows the update prompt again and sets state 1.
					showUpdateSection();
					return;
				}

				return;

			case 3:
			case 4:
			case 5:
			case 6:
				// Every command in these states returns to the root module.
				Main.showModule(getRootModule(), false);
				return;
		}
	}

	/**
	 * Phases 1 to 4 are list loads, 0x05 is the config task result, 0x09 and 0x0A are module
	 * completions and 0x0C is the version check.
	 */
	public final void onEvent(int phase, boolean failed, String message) {
		switch (phase) {
			case 0x01:
			case 0x02:
			case 0x03:
			case 0x04:
				// Maps phases 1 to 4 onto slots 0 to 3.
				int index = -1;

				switch (phase) {
					case 0x01:
						index = 0;
						break;

					case 0x02:
						index = 1;
						break;

					case 0x03:
						index = 2;
						break;

					case 0x04:
						index = 3;
						break;
				}

				// Slots fill in whatever order the threads finish, and a repeated phase overwrites
				// its earlier result.
				sectionReady[index] = true;
				sectionFailed[index] = failed;
				sectionMessages[index] = message;

				// Nothing happens until all four loads have reported.
				if (sectionReady[0] && sectionReady[1] && sectionReady[2]
						&& sectionReady[3]) {
					if (sectionFailed[0] || sectionFailed[1]
							|| sectionFailed[2] || sectionFailed[3]) {

						String errorMessage = null;

						// Failure messages are joined in slot order with a blank line between
						// them; if slots 1 and 3 fail, the text is message 1, a blank line, then
						// message 3.
						for (int i = 0; i < sectionFailed.length; i++) {
							if (sectionFailed[i]) {
								if (errorMessage != null) {
									errorMessage = new StringBuffer(
											String.valueOf(errorMessage))
											.append("\n\n")
											.append(sectionMessages[i])
											.toString();
								} else {
									errorMessage = sectionMessages[i];
								}
							}
						}

						Main.showMessageBox(
								getSystemText(23), 
								errorMessage, 
								BaseModule.getLoadedCache(0, 4),
								BaseModule.getLoadedList(0, 4),
								Main.acceptCommands);

						screenState = 4;
						return;
					}

					// Reached only when all four loads succeeded. The module lists must be filled
					// by now, because prepareInstallation reads lists 1, 2 and 3.
					prepareInstallation();
				}
				return;

			case 0x05:
				// A success clears any earlier error, so a later runSyncTask does not throw a
				// stale exception.
				installError = failed ? new IOException(message) : null;
				return;

			case 0x09:
			case 0x0A:
				try {

					// A failed module load stops the queue. finishUpdate still prunes and saves
					// the lists before the error box is shown with state 5.
					if (failed) {
						finishUpdate();
						Main.showMessageBox(
								getSystemText(17), 
								message, 
								BaseModule.getLoadedCache(0, 4),
								BaseModule.getLoadedList(0, 4),
								Main.acceptCommands);
						screenState = 5;
						return;
					}

					// Saving before addModuleToList and unload keeps the order in which the
					// module's data is persisted, then list 1 is updated, then the module is
					// released.
					currentModule.saveData();
					int moduleId = currentModule.getId();
					addModuleToList(moduleId);
					currentModule.unload();

					if (phase == 0x09) {
						installedCount++;
						installStep = 0;
					} else if (phase == 0x0A) {
						updatedCount++;
						updateStep = 0;
					}

					installNextModule();
				} catch (Exception exception) {

					// Any exception is only logged, and installNextModule is not reached, so the
					// queue stops here with no screen change.
					Debug.logException(1, exception);
				}

				return;

			case 0x0C:
				// A failed version check shows the message and sets state 4, which returns to the
				// root module on any command.
				if (failed) {
					Main.showMessageBox(
							getSystemText(23), 
							message, 
							BaseModule.getLoadedCache(0, 4), 
							BaseModule.getLoadedList(0, 4),
							Main.acceptCommands);

					screenState = 4;
					return;
				}
				
				String errorText = null;

				// An app already at requiredVersion or beyond gets text 47 and no list loads
				// start.
				if (appVersion >= requiredVersion) {
					errorText = getSystemText(47);
				}
				else if (latestVersion < minimumVersion) {
					errorText = getSystemText(61);

					if (errorText.equals("")) {
						errorText =
							"Su aplicación es demasiado antigua para poder "
							+"actualizarse, debe volver a descargarse la aplicación.\n\n"
							+"Al volver a descargar la aplicación esta ya se hallará "
							+"actualizada con los últimos contenidos.";
					}
				} else {
					// Fresh arrays for each run, so a slot counts only once its load for this run
					// has reported.
					sectionReady = new boolean[4];
					sectionFailed = new boolean[4];
					sectionMessages = new String[4];

					// Lists 0 to 3 load in parallel under request ids 1 to 4, and onEvent phases 1
					// to 4 fill the matching slots.
					startModuleListLoad(1, 0);
					startModuleListLoad(2, 1);
					startModuleListLoad(3, 2);
					startModuleListLoad(4, 3);
				}

				if (errorText != null) {
				    Main.showMessageBox(getSystemText(23),
				    		errorText,
				    		BaseModule.getLoadedCache(0, 4),
				    		BaseModule.getLoadedList(0, 4), 
				    		Main.acceptCommands);

				    screenState = 4;
				}
			    
				return;
		}
	}

	/**
	 * First stores the value in its field, then recomputes overall progress with the formula for
	 * that stage.
	 */
	public final void onValue(int index, int value) {
		switch (index) {
			case 0x01:
				progressPhase1 = value;
				break;

			case 0x02:
				progressPhase2 = value;
				break;

			case 0x03:
				progressPhase3 = value;
				break;

			case 0x04:
				progressPhase4 = value;
				break;

			case 0x06:
				modulesProgress = value;
				break;

			case 0x08:
				resourcesProgress = value;
				break;

			case 0x09:
				installStep = value;
				break;

			case 0x0A:
				updateStep = value;
				break;

			case 0x0B:
				finishStep = value;
				break;
		}

		switch (index) {
			case 0x01:
			case 0x02:
			case 0x03:
			case 0x04:
				// List-load stage. For example, phases at 100, 100, 50 and 0 give (1000 + 1000 +
				// 3500 + 0) / 100 = 55.
				Main.updateProgress((progressPhase1 * 10 + progressPhase2 * 10
						+ progressPhase3 * 70 + progressPhase4 * 10) / 100);
				return;

			case 0x06:
			case 0x08:
			case 0x09:
			case 0x0A:
			case 0x0B:
				// Install stage: config and texts give up to 20 points, queued modules 75 and
				// finishing 5, so at the end (2000 + 7500 + 500) / 100 = 100.
				int percent = modulesProgress * 10 + resourcesProgress * 10;
				int part = 0;

				// With no queued tasks, part stays 0 and no division by zero happens. For example,
				// with 4 tasks, 2 done and a step of 50: 2 * 7500 / 4 + 50 * 75 / 4 = 3750 + 937,
				// so with 2000 from above the result is 6687 / 100 = 66.
				if (totalTasks > 0) {
					part = (installedCount + updatedCount) * 7500 / totalTasks
							+ (installStep + updateStep) * 75 / totalTasks;
				}

				Main.updateProgress((percent + part + finishStep * 5) / 100);
		}
	}

	/**
	 * Must run after the constructor, since it passes instance to the loaders. It reads the
	 * bundled versions, loads or first creates MM_CONFIG, runs the config task and loads texts
	 * when a language is set.
	 */
	public static void initialize() {

		// The versionMM resource holds latestVersion followed by appVersion, read in that order.
		ResourceStore versionStore = new JarStore(
				0, 
				MediaResourceStore.buildPath(0x00, "versionMM", -1, null));

		try {
			versionStore.open(0);
			latestVersion = versionStore.readInt();
			appVersion = versionStore.readInt();
		} catch (Exception exception) {
			// unreadable version data leaves the current values
		} finally {
			try {
				versionStore.close();
			} catch (Exception exception) {
				Debug.logMessage(
						1, 
						new StringBuffer("GestorModulos.getVersionActualMM: ")
						.append(exception)
						.toString());
			}
		}

		// Record 1 of MM_CONFIG holds currentLanguageId and the two media counters, in the order
		// saveConfig writes them.
		if (RmsStore.exists("MM_CONFIG")) {
			RmsStore masterStore = new RmsStore(
					0, 
					"MM_CONFIG", 
					1);

			masterStore.open(0);
			currentLanguageId = masterStore.readInt();

			MediaResourceStore.setCounters(
					masterStore.readInt(), 
					masterStore.readInt());

			masterStore.close();

			// On later starts the validated set and media indices are restored from storage in
			// addition to record 1.
			JarStore.loadValidated();
			MediaResourceStore.loadIndices();
		} else {

			// First start: the records are created and the counters begin at 0 and 1 before
			// anything is saved.
			RmsStore.ensureRecord("MM_CONFIG", 0x05);
			MediaResourceStore.setCounters(0, 1);
			MediaResourceStore.reset();
			JarStore.initValidated();

			// An empty list 1 is saved so that later reads find the record.
			moduleIds[1] = new int[0];
			saveModuleList(1);
			// run is called on this thread, not start, so list 0 is filled before the next line
			// copies it. List 3 then shares list 0's arrays rather than copies of them.
			new ModuleListLoader(instance, -1, 0).run();
			moduleIds[3] = moduleIds[0];
			moduleTypes[3] = moduleTypes[0];
			moduleParentIds[3] = moduleParentIds[0];
			moduleNames[3] = moduleNames[0];
			moduleLanguages[3] = moduleLanguages[0];
			moduleLanguageVersions[3] = moduleLanguageVersions[0];
			moduleLanguageFlags[3] = moduleLanguageFlags[0];

			saveModuleList(3);
			// -1 means no language is chosen. Texts are loaded below only when one is chosen.
			currentLanguageId = -1;

			saveConfig();
		}

		// Runs the config task for store 0 and waits; an error from event 0x05 escapes as an
		// unchecked exception.
		runSyncTask(0x05, 0);

		if (currentLanguageId != -1) {
			loadSystemTexts(0x07, 0, currentLanguageId);
		}
	}

	/**
	 * Record 1 is written in the order initialize reads it: language id, then the two counters.
	 */
	public static void saveConfig() {

		RmsStore store = new RmsStore(
				0, 
				"MM_CONFIG", 
				1);

		// Mode 1 is the one used wherever a store is written, and mode 0 is used where one is
		// read.
		store.open(1);
		store.writeInt(currentLanguageId);
		int[] counters = MediaResourceStore.getCounters();
		store.writeInt(counters[0]);
		store.writeInt(counters[1]);
		store.close();
		JarStore.saveValidated();
		MediaResourceStore.saveIndices();
	}

	/**
	 * Starts TextLoader and joins it, so the texts are in place when this returns. An interrupt is
	 * rethrown unchecked.
	 */
	private static void loadSystemTexts(int taskId, int storeId, int languageId) {

		try {

			Thread thread = new Thread(new TextLoader(
					instance, taskId, storeId, languageId));

			thread.start();
			thread.join();
		} catch (InterruptedException exception) {
			throw rethrowUnchecked(exception);
		}
	}

	/**
	 * Writes a count and then one index and text pair for each non-null entry among indices 0 to
	 * 61; with only texts 0 and 5 set, the output is 2, 0, text 0, 5, text 5.
	 */
	private static void saveSystemTexts() {

		DataWriter writer = (DataWriter) configStore.load(
				1, currentLanguageId, null);

		int nonNullCount = 0;

		for (int i = 0; i < 62; i++) {
			if (systemTexts[i] != null) {
				nonNullCount++;
			}
		}

		writer.writeInt(nonNullCount);

		for (int i = 0; i < 62; i++) {
			if (systemTexts[i] != null) {
				writer.writeInt(i);
				writer.writeString(systemTexts[i]);
			}
		}

		writer.close();
	}

	/**
	 * Same start-and-join pattern as loadSystemTexts. installError is checked only after the join,
	 * once the loader can no longer change it.
	 */
	private static void runSyncTask(int taskId, int threadId) {

		try {
			Thread thread = new Thread(new ConfigLoader(
					instance, taskId, threadId));
			thread.start();
			thread.join();

			if (installError != null) {
				throw installError;
			}
		} catch (Exception e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * This writes, in order: id, version, user, two flags, root module state, language count,
	 * store name, language menu title and select label, scale data, languages, section count, six
	 * icon path arrays, header image, then sections. A reader must follow the same order.
	 */
	private static void saveState() throws IOException {
		NamedResource config = new NamedResource(
				0, 
				"config", 
				null);

		// Mode 1 with language -1 gives the writer for the shared config that does not depend on
		// language.
		DataWriter writer = (DataWriter) config.load(1,
				-1, null);

		writer.writeInt(configId);
		writer.writeInt(appVersion);
		writer.writeString(userName);
		writer.writeBoolean(updateEnabled);
		writer.writeBoolean(forceUpdate);

		BaseModule rootModule = getRootModule();
		// The root module is stored as its state type, id and args, so getRootModule must succeed
		// here.
		writer.writeInt(rootModule.getStateType());
		writer.writeInt(rootModule.getId());
		writer.writeIntArray(rootModule.getArgs());

		int totalLanguages = languageIds.length;
		writer.writeInt(totalLanguages);

		writer.writeString(configStore.getResourceId());
		writer.writeString(languageMenuTitle);
		writer.writeString(languageSelectLabel);

		// Every language image is saved under language -1. The last one present supplies the scale
		// data written next.
		int validLanguageIndex = -1;

		for (int i = 0; i < totalLanguages; i++) {
			if (languageResources[i] != null) {
				validLanguageIndex = i;
				languageResources[i].saveImage(-1);
			}
		}

		if (validLanguageIndex >= 0) {
			writer.writeInt(languageResources[validLanguageIndex].getScaleMode());
			writer.writeIntArray(languageResources[validLanguageIndex].getScaleValues());
		} else {
			// With no language image, 0 and an empty string go in the slots for scale mode and
			// values.
			writer.writeInt(0);
			writer.writeString("");
		}

		for (int i = 0; i < totalLanguages; i++) {
			writer.writeInt(languageIds[i]);
			writer.writeString(languageNames[i]);

			// A language id of -1 aborts the save with an IOException naming the language; in
			// commandAction that exception is caught and logged.
			if (languageIds[i] != -1) {
				if (languageResources[i] == null) {
					writer.writeString("");
				} else {
					writer.writeString(languageResources[i].getSerialized());
				}
			} else {
				throw new IOException(new StringBuffer("El ID para el idioma ")
						.append(languageNames[i])
						.append(" tiene un valor inválido (")
						.append(languageIds[i]).append(").")
						.toString());
			}
		}

		// Only sections with loaded flags are counted, matching the sections written by the final
		// loop.
		int sectionCount = 0;

		for (int i = 0; i < BaseModule.stateTypeCount; i++) {

			if (BaseModule.getLoadedFlags(i) != null) {
				sectionCount++;
			}
		}

		writer.writeInt(sectionCount);
		writer.writeStringArray(introTexts);

		// Image data for each path array is saved only when that array is not empty.
		if (introTexts.length > 0) {
			ImageResource imageFile = new ImageResource(introTexts, 0, null);
			imageFile.saveImage(currentLanguageId);
		}

		writer.writeStringArray(updateTexts);

		if (updateTexts.length > 0) {
			ImageResource imageFile = new ImageResource(updateTexts, 0, null);
			imageFile.saveImage(currentLanguageId);
		}

		writer.writeStringArray(selectedExitIconPaths);

		if (selectedExitIconPaths.length > 0) {
			ImageResource imageFile = new ImageResource(selectedExitIconPaths, 0, null);
			imageFile.saveImage(currentLanguageId);
		}

		writer.writeStringArray(unselectedExitIconPaths);

		if (unselectedExitIconPaths.length > 0) {
			ImageResource imageFile = new ImageResource(unselectedExitIconPaths, 0, null);
			imageFile.saveImage(currentLanguageId);
		}

		writer.writeStringArray(selectedUpdateIconPaths);

		if (selectedUpdateIconPaths.length > 0) {
			ImageResource imageFile = new ImageResource(selectedUpdateIconPaths, 0, null);
			imageFile.saveImage(currentLanguageId);
		}

		writer.writeStringArray(unselectedUpdateIconPaths);

		if (unselectedUpdateIconPaths.length > 0) {
			ImageResource imageFile = new ImageResource(unselectedUpdateIconPaths, 0, null);
			imageFile.saveImage(currentLanguageId);
		}

		// Without a header image, an empty string is written where the path array would go,
		// followed by the alignment, 0 and "".
		if (headerResource != null) {
			// Path array, alignment, scale mode and scale values are written in this order.
			writer.writeStringArray(headerResource.getPaths());
			writer.writeInt(headerAlign);
			writer.writeInt(headerResource.getScaleMode());
			writer.writeIntArray(headerResource.getScaleValues());
			headerResource.saveImage(currentLanguageId);
		} else {
			writer.writeString("");
			writer.writeInt(headerAlign);
			writer.writeInt(0);
			writer.writeString("");
		}

		for (int sectionIndex = 0; sectionIndex < BaseModule.stateTypeCount; sectionIndex++) {

			boolean[] loadedFlags = BaseModule.getLoadedFlags(sectionIndex);

			// Each loaded section is written as its index, its count of active entries, then one
			// block per active entry.
			if (loadedFlags != null) {
				writer.writeInt(sectionIndex);
				int activeCount = 0;

				for (int i = 0; i < BaseModule.stateCounts[sectionIndex]; i++) {
					if (loadedFlags[i]) {
						activeCount++;
					}
				}

				writer.writeInt(activeCount);

				for (int i = 0; i < BaseModule.stateCounts[sectionIndex]; i++) {
					if (loadedFlags[i]) {
						writer.writeInt(i);
						int loadedValue = BaseModule.getLoadedValue(sectionIndex, i);
						writer.writeInt(loadedValue);
						CachedImage cache = BaseModule.getLoadedCache(sectionIndex, i);
						ImageResource sourceImage = cache.getSource();

						// Without a source image, four empty strings take the slots for paths,
						// flags, scale mode and scale values.
						if (sourceImage == null) {
							writer.writeString("");
							writer.writeString("");
							writer.writeString("");
							writer.writeString("");
						} else {
							writer.writeStringArray(sourceImage.getPaths());
							writer.writeInt(cache.getFlags());
							writer.writeInt(sourceImage.getScaleMode());
							writer.writeIntArray(sourceImage.getScaleValues());
							sourceImage.saveImage(currentLanguageId);
						}

						writer.writeHex(cache.getColor());
						int[] loadedValues = BaseModule.getLoadedList(sectionIndex, i);

						// The number of list values written comes from stateTable for this
						// section, entry and loaded value, so the loaded list must be at least
						// that long.
						for (int j = 0; j < BaseModule.stateTable[sectionIndex][i][loadedValue]; j++) {
							writer.writeHex(loadedValues[j]);
						}
					}
				}
			}
		}

		writer.close();
	}

	public static int getLatestVersion() {
		return latestVersion;
	}

	public static Image getHeaderImage() {
		return headerImage;
	}

	public static int getHeaderAlign() {
		return headerAlign;
	}

	public static boolean isUpdateEnabled() {
		return updateEnabled;
	}

	public static int getConfigId() {
		return configId;
	}

	public static int getCurrentLanguageId() {
		
		return currentLanguageId;
	}

	public static void setCurrentLanguageId(int id) {

		// Setting the same id does nothing. A new id clears the validated set and loads that
		// language's texts before returning.
		if (id != currentLanguageId) {
			// Stored only in memory; saveConfig must be called to keep it across restarts.
			currentLanguageId = id;
			JarStore.clearValidated();
			loadSystemTexts(0x07, 0, id);
		}
	}

	public static int[] getLanguageIds() {
		return languageIds;
	}

	public static String[] getLanguageNames() {
		return languageNames;
	}

	public static String getLanguageMenuTitle() {
		return languageMenuTitle;
	}

	public static String getLanguageSelectLabel() {
		return languageSelectLabel;
	}

	public static void addModule(BaseModule module) {
		modules.addElement(module);
	}

	/**
	 * A null vector throws NullPointerException with a message. An empty vector makes firstElement
	 * throw NoSuchElementException.
	 */
	public static BaseModule getRootModule() {

		if (modules != null) {
			return (BaseModule) modules.firstElement();
		}

		throw new NullPointerException(
				"GestorModulos.getModuloRaiz: modulos vale null.");
	}

	/**
	 * Gives the same placeholder text when texts are not loaded, when the id is past the end or
	 * when the entry is null, and logs the latter two cases.
	 */
	public static String getSystemText(int idText) {

		if (systemTexts == null) {
			return "TEXTO_NO_ENCONTRADO";
		}

		if (idText >= systemTexts.length) {
			Debug.logMessage(
					1, 
					new StringBuffer(
							"GestorModulos.getTextoSistema: el id de texto del sistema es mayor que el numero de textos del sistema. idTexto=")
					.append(idText).append(" textosSistema.length=")
					.append(systemTexts.length).toString());

			return "TEXTO_NO_ENCONTRADO";
		}

		if (systemTexts[idText] == null) {

			Debug.logMessage(
					1, 
					new StringBuffer(
							"GestorModulos.getTextoSistema: el texto del sistema vale null. idTexto=")
					.append(idText).toString());

			return "TEXTO_NO_ENCONTRADO";
		}

		return systemTexts[idText];
	}

	/**
	 * These three accessors read position entries of section 0, the same section used for the
	 * dialogs in this class.
	 */
	public static int getModuleVariant(int position) {
		return BaseModule.getLoadedValue(0, position);
	}

	public static CachedImage getModuleInfo(int position) {
		return BaseModule.getLoadedCache(0, position);
	}

	public static int[] getModuleData(int position) {
		return BaseModule.getLoadedList(0, position);
	}

	/**
	 * Returns null for null or empty input. Each number plus its comma needs at least two
	 * characters, so length / 2 + 1 slots are always enough. An empty piece such as in "1,,2"
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public static int[] parseIntList(String value) {

		if (value == null) {
			return null;
		}

		if (value.length() <= 0) {
			return null;
		}

		int[] result = new int[value.length() / 2 + 1];
		int start = 0;

		int end;
		int index;

		for (end = 0; (index = value.indexOf(',', start)) != -1; end++) { 
			result[end] = Integer.parseInt(value.substring(start, index));
			start = index + 1;
		}

		// The text after the last comma is the final value. For "12,3": the loop stores 12, this
		// line stores 3, end becomes 2, and the 3-slot array is cut to {12, 3}.
		result[end] = Integer.parseInt(value.substring(start));
		end++;

		if (result.length == end) {
			return result;
		}

		int[] trimmedResult = new int[end];

		for (int i = 0; i < end; i++) {
			trimmedResult[i] = result[i];
		}
		return trimmedResult;
	}

	/**
	 * Inverse of parseIntList: null or empty input gives an empty string and {12, 3} gives "12,3".
	 */
	public static String joinIntList(int[] values) {

		if (values == null) {
			return "";
		}

		if (values.length <= 0) {
			return "";
		}

		StringBuffer buffer = new StringBuffer(String.valueOf(values[0]));

		for (int i = 1; i < values.length; i++) {
			buffer.append(',');
			buffer.append(values[i]);
		}
		return buffer.toString();
	}

	/**
	 * Returns an empty array, never null, for null or empty input. Pieces that are empty become
	 * null, so "a,,b" yields {"a", null, "b"} and "a," yields {"a", null}.
	 */
	public static String[] splitStringList(String value) {

		if (value == null) {
			return new String[0];
		}

		if (value.length() <= 0) {
			return new String[0];
		}

		// A string of n characters has at most n commas and so at most n + 1 pieces.
		String[] result = new String[value.length() + 1];
		int start = 0;

		int end;
		int index;

		for (end = 0; (index = value.indexOf(',', start)) != -1; end++) {
			result[end] = value.substring(start, index);

			if (result[end].length() == 0) {
				result[end] = null;
			}

			start = index + 1;
		}

		result[end] = value.substring(start);

		if (result[end].length() == 0) {
			result[end] = null;
		}

		end++;

		if (result.length == end) {
			return result;
		}

		String[] trimmedResult = new String[end];

		for (int i = 0; i < end; i++) {
			trimmedResult[i] = result[i];
		}

		return trimmedResult;
	}

	/**
	 * Null entries are written as empty text, so splitting the result brings them back as null:
	 * {"a", null} gives "a,", which splits back to {"a", null}.
	 */
	public static String joinStringList(String[] values) {

		if (values == null) {
			return "";
		}

		if (values.length <= 0) {
			return "";
		}

		StringBuffer buffer = new StringBuffer(values[0] == null ? "" : values[0]);

		for (int i = 1; i < values.length; i++) {
			buffer.append(',');
			buffer.append(values[i] == null ? "" : values[i]);
		}
		return buffer.toString();
	}

	public static ImageResource[] getLanguageResources() {
		return languageResources;
	}

	public static String[] getSelectedExitIconPaths() {
		return selectedExitIconPaths;
	}

	public static String[] getUnselectedExitIconPaths() {
		return unselectedExitIconPaths;
	}

	public static String[] getSelectedUpdateIconPaths() {
		return selectedUpdateIconPaths;
	}

	public static String[] getUnselectedUpdateIconPaths() {
		return unselectedUpdateIconPaths;
	}

	public static boolean isForceUpdate() {
		return forceUpdate;
	}

	/**
	 * Preloads the section 0 image at position 6 for the current language. A load failure is only
	 * logged, and the screen is shown anyway with accept and cancel.
	 */
	public static void showUpdateSection() {
		CachedImage image = BaseModule.getLoadedCache(0, 6);

		if (image != null) {
			try {
				image.loadImage(0, currentLanguageId);
			} catch (IOException exception) {
				Debug.logMessage(1, 
						"Main.mostrarSeccionActualizar: error al cargar el fondo de la pantalla de introducción.");

				Debug.logException(1,
						exception);
			}
		}

		Main.showTextBlock(
				instance,
				getSystemText(42),
				getSystemText(43),
				null,
				null,
				BaseModule.getLoadedCache(0, 6),
				BaseModule.getLoadedList(0, 6),
				Main.acceptCancelCommands);

		screenState = 1;
	}

	/**
	 * Compares list 2 against the installed list 1 and list 0 to queue installs and updates.
	 * Entries of list 3 that are missing from list 2 are marked obsolete, and the owners of
	 * affected modules are queued for update. It ends by showing the confirmation box with state
	 * 2.
	 */
	private static void prepareInstallation() {
		int type;
		int action;
		int listIndex;
		int moduleId;
		int parentId;

		pendingInstall = new Vector();
		pendingUpdate = new Vector();
		obsoleteModules = new Vector();
		// Every installed entry starts as unavailable and is marked available below when list 2
		// still contains its id.
		moduleAvailable = new boolean[moduleIds[1].length];

		for (int i = 0; i < moduleIds[2].length; i++) {
			moduleId = moduleIds[2][i];
			action = -1;
			listIndex = -1;

			int index;

			// List 1 is checked before list 0, so for an installed module the comparison uses its
			// installed languages and versions.
			if ((index = findModuleIndex(1, moduleId)) != -1) {
				listIndex = 1;
				moduleAvailable[index] = true;
			} else if ((index = findModuleIndex(0, moduleId)) != -1) {
				listIndex = 0;
			}

			// The action code: 3 is install, 2 is update and -1 is nothing. A module found in
			// neither list 1 nor list 0 is installed.
			if (listIndex == -1) {
				action = 3;
			} else {

				// Both sides are compared at the language entry that matches the current language
				// id, or at entry 0 when none matches.
				int newLanguageIndex = findLanguageIndex(2, i);
				int existingLanguageIndex = findLanguageIndex(listIndex, index);

				// The module is updated in two cases: the same language has a newer version, or
				// the languages differ and the new entry's language is the current language id.
				if (moduleLanguages[listIndex][index][existingLanguageIndex] == moduleLanguages[2][i][newLanguageIndex]) {
					// For example, with the same language, an installed version 3 against a new
					// version 4 queues an update; equal versions leave the module alone.
					if (moduleLanguageVersions[listIndex][index][existingLanguageIndex] < moduleLanguageVersions[2][i][newLanguageIndex]) {
						action = 2;
					}

				} else if (moduleLanguages[2][i][newLanguageIndex] == currentLanguageId) {
					// Different languages queue an update only when the new entry is in the
					// current language; otherwise nothing happens.
					action = 2;
				}
			}

			if (action != -1) {
				// An entry whose type is 0 is never queued.
				if ((type = moduleTypes[2][i]) != 0) {

					// If the parent is not a CompositeModule, the cast throws ClassCastException.
					// The catch logs it, and this module is not queued.
					parentId = moduleParentIds[2][i];
					int[] languages = moduleLanguages[2][i];

					try {

						// The parent id is looked up within the same list to give the owner.
						// loadModule returns null when that id is not listed.
						CompositeModule parent = (CompositeModule) loadModule(2, parentId);

						if (action == 3) {
							pendingInstall.addElement(BaseModule.create(parent, type, moduleId, languages));
						} else if (action == 2) {
							pendingUpdate.addElement(BaseModule.create(parent, type, moduleId, languages));
						}

					} catch (Exception exception) {
						Debug.logException(
								1, 
								exception);
					}
				}
			}
		}

		// Obsolete entries are built from list 3 data, including their parent looked up in list 3.
		for (int i = 0; i < moduleIds[3].length; i++) {

			if (findModuleIndex(2, moduleIds[3][i]) < 0) {

				try {
					CompositeModule parent = (CompositeModule) loadModule(3, moduleParentIds[3][i]);

					if ((type = moduleTypes[3][i]) != 0) {
						obsoleteModules.addElement(BaseModule.create(parent, type, moduleIds[3][i], moduleLanguages[3][i]));
					}

				} catch (Exception exception) {

					Debug.logException(
							1, 
							exception);
				}
			}
		}

		// Each owner of a module being installed that is not itself queued is added once to the
		// update queue. Membership is tested with Vector.indexOf, which compares with equals.
		for (int i = 0; i < pendingInstall.size(); i++) {
			CompositeModule parent;

			if ((parent = ((BaseModule) pendingInstall.elementAt(i)).getOwner()) != null) {

				if (pendingInstall.indexOf(parent) < 0) {
					if (pendingUpdate.indexOf(parent) < 0) {
						pendingUpdate.addElement(parent);
					}
				}
			}
		}

		// Owners of obsolete modules go to the update queue only when they are not queued already
		// and are not obsolete themselves.
		for (int i = 0; i < obsoleteModules.size(); i++) {
			CompositeModule parent;

			if ((parent = ((BaseModule) obsoleteModules.elementAt(i)).getOwner()) != null) {

				if (pendingInstall.indexOf(parent) < 0) {

					if (pendingUpdate.indexOf(parent) < 0) {
						if (obsoleteModules.indexOf(parent) < 0) {
							pendingUpdate.addElement(parent);
						}
					}
				}
			}
		}

		Debug.logMessage(0x05, new StringBuffer()
				.append("numModulosInstalables:").append(pendingInstall.size())
				.toString());

		Debug.logMessage(0x05, new StringBuffer()
				.append("numModulosActualizables:")
				.append(pendingUpdate.size()).toString());

		installedCount = 0;
		updatedCount = 0;
		// Includes the owners added above. It is fixed here and never changed while the queue
		// runs.
		totalTasks = pendingInstall.size() + pendingUpdate.size();

		// The message places both queue sizes between texts 57, 58 and 59.
		final StringBuffer message = new StringBuffer(String.valueOf(getSystemText(57)))
			.append(pendingInstall.size())
			.append(getSystemText(58))
			.append((pendingUpdate.size() + 1))
			.append(getSystemText(59));

		Main.showMessageBox(
				getSystemText(17), 
				message.toString(),
				BaseModule.getLoadedCache(0, 3), 
				BaseModule.getLoadedList(0, 3),
				Main.acceptCancelCommands);

		screenState = 2;
	}

	/**
	 * Takes modules from the end of each queue, all installs before any update. Each load reports
	 * back as event 0x09 or 0x0A, which calls this again. Once both queues are empty, it finishes
	 * and shows the summary with state 6.
	 */
	private static void installNextModule() {

		if (!pendingInstall.isEmpty()) {
			currentModule = (BaseModule) pendingInstall.lastElement();
			pendingInstall.removeElementAt(pendingInstall.size() - 1);
			// The codes 3 here and 2 below match the install and update action codes chosen in
			// prepareInstallation.
			currentModule.load(instance, 0x09, 3, currentLanguageId);

			Debug.logMessage(
					5, 
					new StringBuffer(
							"GestorModulos.instalarYActualizarModulosRestantes(): instalar id=")
					.append(currentModule.getId()).toString());

			return;
		}

		if (!pendingUpdate.isEmpty()) {
			currentModule = (BaseModule) pendingUpdate.lastElement();
			pendingUpdate.removeElementAt(pendingUpdate.size() - 1);
			currentModule.load(instance, 0x0A, 2, currentLanguageId);

			Debug.logMessage(
					5, 
					new StringBuffer(
							"GestorModulos.instalarYActualizarModulosRestantes(): actualizar id=")
					.append(currentModule.getId()).toString());

			return;
		}

		finishUpdate();

		final StringBuffer message = new StringBuffer(String.valueOf(getSystemText(54)))
			.append(installedCount)
			.append(getSystemText(55))
			.append((updatedCount + 1))
			.append(getSystemText(56));

		Main.showMessageBox(getSystemText(53), message.toString(),
			BaseModule.getLoadedCache(0, 2),
			BaseModule.getLoadedList(0, 2),
			Main.acceptCommands);

		screenState = 6;
	}

	private static void finishUpdate() {
		// The walk goes backward because removing entry i shifts only later entries, so
		// moduleIds[1][i] still matches moduleAvailable[i] for the lower indices still to visit;
		// modules appended by addModuleToList sit past the end of moduleAvailable.
		for (int i = moduleAvailable.length - 1; i >= 0; i--) {
			if (!moduleAvailable[i]) {

				try {
					Debug.logMessage(5, new StringBuffer()
							.append("Modulo no disponible por HTTP, se borra del RMS: id=")
							.append(moduleIds[1][i]).append(" i=").append(i)
							.toString());

					// If deleting the records fails, the error is logged and the entry is still
					// dropped from list 1.
					MediaResourceStore.removeModuleRecords(String
							.valueOf(moduleIds[1][i]));

				} catch (Exception e) {

					Debug.logMessage(1, new StringBuffer()
							.append("GestorModulos.finalizarActualizacion(): error al borrar los records del modulo: id=")
							.append(moduleIds[1][i]).append(" i=").append(i)
							.toString());
				}

				removeModuleFromList(moduleIds[1][i]);
			}
		}

		saveModuleList(1);
		instance.onValue(0x0B, 33);
		// List 2 becomes the last applied list by sharing its arrays, then it is saved as record
		// 4.
		moduleIds[3] = moduleIds[2];
		moduleTypes[3] = moduleTypes[2];
		moduleParentIds[3] = moduleParentIds[2];
		moduleNames[3] = moduleNames[2];
		moduleLanguages[3] = moduleLanguages[2];
		moduleLanguageVersions[3] = moduleLanguageVersions[2];
		moduleLanguageFlags[3] = moduleLanguageFlags[2];

		saveModuleList(3);
		instance.onValue(0x0B, 66);
		MediaResourceStore.saveIndices();
		// Each save step moves finishStep to 33, 66 and then 100, which adds up to 5 points of
		// progress.
		getRootModule().setValid(false);
		instance.onValue(0x0B, 100);
	}

	/**
	 * Linear scan that returns the first match. A list not yet loaded gives -1 instead of
	 * throwing.
	 */
	private static int findModuleIndex(int list, int moduleId) {
		if (moduleIds[list] == null) {
			return -1;
		}

		for (int i = 0; i < moduleIds[list].length; i++) {

			if (moduleId == moduleIds[list][i]) {
				return i;
			}
		}

		return -1;

	}

	/**
	 * Builds a new module with no owner on each call. It returns null when the id is not listed,
	 * which yields modules with a null owner.
	 */
	private static BaseModule loadModule(int list, int moduleId) {
		int index;

		if ((index = findModuleIndex(list, moduleId)) < 0) {
			return null;
		}
		return BaseModule.create(null, moduleTypes[list][index], moduleId, moduleLanguages[list][index]);
	}

	/**
	 * This returns the position of the current language id among the entry's languages, or 0 when
	 * the entry has none or does not list it.
	 */
	private static int findLanguageIndex(int list, int index) {
		int languages[];

		if ((languages = moduleLanguages[list][index]) == null) {
			return 0;
		}

		// For example, with languages {4, 7}, a current id of 7 returns 1 and a current id of 9
		// returns 0.
		for (int i = 0; i < languages.length; i++) {

			if (languages[i] == currentLanguageId) {

				return i;
			}
		}

		return 0;
	}

	/**
	 * The thread is started but not joined. Its result reaches onEvent, which waits until all four
	 * loads have reported.
	 */
	private static void startModuleListLoad(int requestId, int list) {
		Thread thread = new Thread(
				new ModuleListLoader(
						instance, 
						requestId, 
						list));

		thread.start();
	}

	/**
	 * List 1 is stored in MM_CONFIG record 3 and list 3 in record 4. Any other list is logged and
	 * ignored. Write errors are logged, and the store is closed in the finally block either way.
	 */
	private static void saveModuleList(int list) {
		int storeType = -1;

		if (list == 1) {
			storeType = 3;
		} else if (list == 3) {
			storeType = 4;
		} else {

			Debug.logMessage(1, new StringBuffer()
					.append("guardarListaModulosDisponibles(): tipo de almacen incorrecto: ")
					.append(list).toString());

			return;
		}

		RmsStore masterStore = null;

		try {

			masterStore = new RmsStore(0, "MM_CONFIG",
					storeType);

			masterStore.open(1);
			// A null list is stored as count 0. Each entry is written as id, type, parent id as
			// text, name, then the three language arrays.
			int count = moduleIds[list] == null ? 0 : moduleIds[list].length;
			masterStore.writeInt(count);

			for (int i = 0; i < count; i++) {

				masterStore.writeInt(moduleIds[list][i]);
				masterStore.writeInt(moduleTypes[list][i]);
				masterStore.writeString(String.valueOf(moduleParentIds[list][i]));
				masterStore.writeString(moduleNames[list][i]);
				masterStore.writeIntArray(moduleLanguages[list][i]);
				masterStore.writeIntArray(moduleLanguageVersions[list][i]);
				masterStore.writeIntArray(moduleLanguageFlags[list][i]);
			}

		} catch (Exception exception) {
			Debug.logMessage(1,
					"guardarListaModulosDisponibles(): Error de entrada/salida.");

			Debug.logException(1,
					exception);
		} finally {
			if (masterStore != null) {
				try {

					masterStore.close();
				} catch (Exception exception) {
					Debug.logMessage(1,
							"guardarListaModulosDisponibles(): Error al cerrar el almacen.");

					Debug.logException(1,
							exception);
				}

			}
		}
	}

	/**
	 * Copies the list 2 entry for moduleId into list 1, appending when the id is not installed and
	 * overwriting the entry in place otherwise.
	 */
	private static void addModuleToList(int moduleId) {
		int sourceIndex;

		// The search stops at the last index, so an id that is not in list 2 ends at the last
		// entry.
		for (sourceIndex = 0; sourceIndex < moduleIds[2].length - 1
				&& moduleIds[2][sourceIndex] != moduleId; sourceIndex++) {
		}

		int index;

		// With an empty list 1 the loop does not run and index stays 0, and the check below then
		// appends.
		for (index = 0; index < moduleIds[1].length - 1
				&& moduleIds[1][index] != moduleId; index++) {
		}

		boolean add = false;

		// For example, with list 1 = {5, 8} and id 9, the search ends at index 1 holding 8, which
		// does not match, so 9 is appended at index 2.
		if (index >= moduleIds[1].length) {
			add = true;
		} else if (moduleIds[1][index] != moduleId) {
			add = true;
		}

		// Every parallel array grows by one so that all of them stay aligned at the new index.
		if (add) {
			index = moduleIds[1].length;
			int[] data = new int[moduleIds[1].length + 1];
			System.arraycopy(moduleIds[1], 0, data, 0, moduleIds[1].length);
			moduleIds[1] = data;
			moduleIds[1][index] = moduleId;
			data = new int[moduleTypes[1].length + 1];
			System.arraycopy(moduleTypes[1], 0, data, 0,
					moduleTypes[1].length);

			moduleTypes[1] = data;
			String[] names = new String[moduleNames[1].length + 1];
			System.arraycopy(moduleNames[1], 0, names, 0, moduleNames[1].length);

			moduleNames[1] = names;
			data = new int[moduleParentIds[1].length + 1];
			System.arraycopy(moduleParentIds[1], 0, data, 0, moduleParentIds[1].length);

			moduleParentIds[1] = data;
			int lists[][] = new int[moduleLanguages[1].length + 1][];
			System.arraycopy(moduleLanguages[1], 0, lists, 0, moduleLanguages[1].length);

			moduleLanguages[1] = lists;
			lists = new int[moduleLanguageVersions[1].length + 1][];
			System.arraycopy(moduleLanguageVersions[1], 0, lists, 0,
					moduleLanguageVersions[1].length);

			moduleLanguageVersions[1] = lists;
			lists = new int[moduleLanguageFlags[1].length + 1][];
			System.arraycopy(moduleLanguageFlags[1], 0, lists, 0,
					moduleLanguageFlags[1].length);

			moduleLanguageFlags[1] = lists;
		}

		moduleTypes[1][index] = moduleTypes[2][sourceIndex];
		moduleNames[1][index] = moduleNames[2][sourceIndex];
		moduleParentIds[1][index] = moduleParentIds[2][sourceIndex];
		// The installed entry keeps only the current language id. Its version and flags come from
		// the matching entry in list 2.
		int[] languages = new int[1];
		languages[0] = currentLanguageId;
		moduleLanguages[1][index] = languages;
		// The version and flags are taken at the language index findLanguageIndex picks, which is
		// entry 0 when the current language is not listed.
		int languageIndex = findLanguageIndex(2, sourceIndex);
		int[] languageVersions = new int[1];
		languageVersions[0] = moduleLanguageVersions[2][sourceIndex][languageIndex];
		moduleLanguageVersions[1][index] = languageVersions;
		int[] languageFlags = new int[1];
		languageFlags[0] = moduleLanguageFlags[2][sourceIndex][languageIndex];
		moduleLanguageFlags[1][index] = languageFlags;
	}

	/**
	 * Removes the first list 1 entry with this id from all seven parallel arrays.
	 */
	private static void removeModuleFromList(int moduleId) {
		int index;
		int count = moduleIds[1].length;

		for (index = 0; index < count - 1
				&& moduleIds[1][index] != moduleId; index++) {
		}

		// An id that is absent leaves the list unchanged. Otherwise every parallel array shrinks
		// by one and keeps its order.
		if (moduleIds[1][index] == moduleId) {
			// For example, with {5, 8, 9} and id 8, index is 1. The first copy takes {5} and the
			// second takes {9}, giving {5, 9}.
			int data[] = new int[count - 1];
			System.arraycopy(moduleIds[1], 0, data, 0, index);
			// When the match is the last entry, there is nothing after it, so the second copy is
			// skipped.
			if (index < count - 1) {
				System.arraycopy(moduleIds[1], index + 1, data, index, count
						- index - 1);
			}

			moduleIds[1] = data;
			data = new int[count - 1];
			System.arraycopy(moduleTypes[1], 0, data, 0, index);
			if (index < count - 1) {
				System.arraycopy(moduleTypes[1], index + 1, data, index,
						count - index - 1);
			}

			moduleTypes[1] = data;
			String names[] = new String[count - 1];
			System.arraycopy(moduleNames[1], 0, names, 0, index);
			if (index < count - 1) {
				System.arraycopy(moduleNames[1], index + 1, names, index,
						count - index - 1);
			}

			moduleNames[1] = names;
			data = new int[count - 1];
			System.arraycopy(moduleParentIds[1], 0, data, 0, index);
			if (index < count - 1) {
				System.arraycopy(moduleParentIds[1], index + 1, data, index,
						count - index - 1);
			}

			moduleParentIds[1] = data;
			int lists[][] = new int[count - 1][];
			System.arraycopy(moduleLanguages[1], 0, lists, 0, index);
			if (index < count - 1) {
				System.arraycopy(moduleLanguages[1], index + 1, lists, index, count
						- index - 1);
			}

			moduleLanguages[1] = lists;
			lists = new int[count - 1][];
			System.arraycopy(moduleLanguageVersions[1], 0, lists, 0, index);
			if (index < count - 1) {
				System.arraycopy(moduleLanguageVersions[1], index + 1, lists, index,
						count - index - 1);
			}

			moduleLanguageVersions[1] = lists;
			lists = new int[count - 1][];
			System.arraycopy(moduleLanguageFlags[1], 0, lists, 0, index);
			if (index < count - 1) {
				System.arraycopy(moduleLanguageFlags[1], index + 1, lists, index,
						count - index - 1);
			}

			moduleLanguageFlags[1] = lists;
		}
	}

	static NamedResource getConfigStore() {
		return configStore;
	}

	/**
	 * Replaces the array that getSystemText, initCommands and saveSystemTexts read.
	 */
	static void setSystemTexts(String[] record) {
		systemTexts = record;
	}

	static String[] getSystemTexts() {
		return systemTexts;
	}

	/**
	 * The labels come from systemTexts, so texts must be loaded first. Each command group is a new
	 * array built from the shared commands.
	 */
	static void initCommands(int languageId) {
		Main.languageCommand = new Command(
				systemTexts[2], 
				Command.OK,
				1);

		Main.backCommand = new Command(
				systemTexts[3],
				Command.BACK, 0);

		Main.acceptCommand = new Command(
				systemTexts[4], 
				Command.OK, 2);

		Main.cancelCommand = new Command(systemTexts[5],
				Command.CANCEL, 0);

		Main.selectCommand = new Command(systemTexts[6],
				Command.OK, 3);

		Main.viewCommand = new Command(systemTexts[7],
				Command.OK, 4);

		Main.menuCommand = new Command(
				systemTexts[11], 
				Command.OK, 5);

		Main.exitCommand = new Command(systemTexts[1],
				Command.EXIT, 4);

		Main.helpCommand = new Command(
				systemTexts[9], 
				Command.OK, 6);

		Main.firstSlideCommand = new Command(
				systemTexts[37], 
				Command.OK, 7);

		Main.previousSlideCommand = new Command(
				systemTexts[38], 
				Command.OK, 8);

		Main.nextSlideCommand = new Command(
				systemTexts[39], 
				Command.OK, 9);

		Main.lastSlideCommand = new Command(
				systemTexts[40], 
				Command.OK, 10);

		Main.acceptCommands = new Command[1];
		Main.acceptCommands[0] = Main.acceptCommand;
		
		Main.languageCommands = new Command[1];
		Main.languageCommands[0] = Main.languageCommand;
		
		Main.backCommands = new Command[1];
		Main.backCommands[0] = Main.backCommand;
		// playerCommands is the same array object as backCommands, so a change to one shows in
		// both.
		Main.playerCommands = Main.backCommands;
		
		Main.acceptCancelCommands = new Command[2];
		Main.acceptCancelCommands[0] = Main.acceptCommand;
		Main.acceptCancelCommands[1] = Main.cancelCommand;
		Main.introCommands = new Command[] { Main.exitCommand, Main.cancelCommand };
		
		Main.languageBackCommands = new Command[2];
		Main.languageBackCommands[0] = Main.languageCommand;
		Main.languageBackCommands[1] = Main.backCommand;
		
		Main.languageExitCommands = new Command[2];
		Main.languageExitCommands[0] = Main.languageCommand;
		Main.languageExitCommands[1] = Main.exitCommand;
		
		Main.backSelectCommands = new Command[2];
		Main.backSelectCommands[0] = Main.backCommand;
		Main.backSelectCommands[1] = Main.selectCommand;
		
		Main.cancelCommands = new Command[1];
		Main.cancelCommands[0] = Main.cancelCommand;
		
		Main.cancelSelectCommands = new Command[2];
		Main.cancelSelectCommands[0] = Main.cancelCommand;
		Main.cancelSelectCommands[1] = Main.selectCommand;
		
		Main.exitSelectCommands = new Command[2];
		Main.exitSelectCommands[0] = Main.exitCommand;
		Main.exitSelectCommands[1] = Main.selectCommand;
		
		Main.viewCommands = new Command[1];
		Main.viewCommands[0] = Main.viewCommand;
		
		Main.menuCommands = new Command[1];
		Main.menuCommands[0] = Main.menuCommand;
		
		Main.extraCommands = new Command[2];
		Main.extraCommands[0] = Main.viewCommand;
		Main.extraCommands[1] = Main.menuCommand;
		// itemCommands shares the extraCommands array, and settingsCommand is the view command
		// itself.
		Main.itemCommands = Main.extraCommands;
		Main.settingsCommand = Main.viewCommand;
		
		Main.menuBackCommands = new Command[2];
		Main.menuBackCommands[0] = Main.menuCommand;
		Main.menuBackCommands[1] = Main.backCommand;
		
		Main.menuExitCommands = new Command[2];
		Main.menuExitCommands[0] = Main.menuCommand;
		Main.menuExitCommands[1] = Main.exitCommand;

		Main.exitCommands = new Command[1];
		Main.exitCommands[0] = Main.exitCommand;
		
		Main.languageHelpExitCommands = new Command[3];
		Main.languageHelpExitCommands[0] = Main.languageCommand;
		Main.languageHelpExitCommands[1] = Main.helpCommand;
		Main.languageHelpExitCommands[2] = Main.exitCommand;
		
		Main.helpExitCommands = new Command[2];
		Main.helpExitCommands[0] = Main.helpCommand;
		Main.helpExitCommands[1] = Main.exitCommand;
		
		Main.languageHelpBackCommands = new Command[3];
		Main.languageHelpBackCommands[0] = Main.languageCommand;
		Main.languageHelpBackCommands[1] = Main.helpCommand;
		Main.languageHelpBackCommands[2] = Main.backCommand;
		
		Main.helpBackCommands = new Command[2];
		Main.helpBackCommands[0] = Main.helpCommand;
		Main.helpBackCommands[1] = Main.backCommand;
		
		Main.slideCommands = new Command[4];
		Main.slideCommands[0] = Main.firstSlideCommand;
		Main.slideCommands[1] = Main.previousSlideCommand;
		Main.slideCommands[2] = Main.nextSlideCommand;
		Main.slideCommands[3] = Main.lastSlideCommand;
	}

	static ModuleManager getInstance() {
		return instance;
	}

	static int getSelectedLanguageId() {
		return currentLanguageId;
	}

	static void setConfigId(int id) {
		configId = id;
	}

	static int getAppVersion() {
		return appVersion;
	}

	static void setAppVersion(int currentVersion) {
		appVersion = currentVersion;
	}

	static void setUserName(String name) {
		userName = name;
	}

	static void setUpdateEnabled(boolean updateEnabledFlag) {
		updateEnabled = updateEnabledFlag;
	}

	static void setForceUpdate(boolean forceUpdateFlag) {
		forceUpdate = forceUpdateFlag;
	}

	static Vector getModuleList() {
		return modules;
	}

	static void setLanguageMenuTitle(String title) {
		languageMenuTitle = title;
	}

	static void setLanguageSelectLabel(String label) {
		languageSelectLabel = label;
	}

	static void setLanguageIds(int[] ids) {
		languageIds = ids;
	}

	static void setLanguageNames(String[] names) {
		languageNames = names;
	}

	static void setLanguageResources(ImageResource[] resources) {
		languageResources = resources;
	}

	static int[] getLanguageIdArray() {
		return languageIds;
	}

	static String[] getLanguageNameArray() {
		return languageNames;
	}

	static ImageResource[] getLanguageResourceArray() {
		return languageResources;
	}

	static void setConfigStore(NamedResource store) {
		configStore = store;
	}

	static void setIntroTexts(String[] paths) {
		introTexts = paths;
	}

	static void setUpdateTexts(String[] paths) {
		updateTexts = paths;
	}

	static void setSelectedExitIconPaths(String[] paths) {
		selectedExitIconPaths = paths;
	}

	static void setUnselectedExitIconPaths(String[] paths) {
		unselectedExitIconPaths = paths;
	}

	static void setSelectedUpdateIconPaths(String[] paths) {
		selectedUpdateIconPaths = paths;
	}

	static void setUnselectedUpdateIconPaths(String[] paths) {
		unselectedUpdateIconPaths = paths;
	}

	static void setHeaderAlign(int align) {
		headerAlign = align;
	}

	static void setHeaderResource(ImageResource image) {
		headerResource = image;
	}

	static ImageResource getHeaderResource() {
		return headerResource;
	}

	static void setHeaderImage(Image img) {
		headerImage = img;
	}

	static void setMinimumVersion(int version) {
		minimumVersion = version;
	}

	static void setRequiredVersion(int nextVersion) {
		requiredVersion = nextVersion;
	}

	/**
	 * These getters return the outer arrays themselves, so a caller that stores into an index
	 * replaces that list here.
	 */
	static int[][] getModuleIds() {
		return moduleIds;
	}

	static int[][] getModuleTypes() {
		return moduleTypes;
	}

	static int[][] getModuleParentIds() {
		return moduleParentIds;
	}

	static String[][] getModuleNames() {
		return moduleNames;
	}

	static int[][][] getModuleLanguages() {
		return moduleLanguages;
	}

	static int[][][] getModuleLanguageVersions() {
		return moduleLanguageVersions;
	}

	static int[][][] getModuleLanguageFlags() {
		return moduleLanguageFlags;

	}

	// Rethrows a checked exception without declaring it.
	public static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the throwable is thrown unchanged. At call sites T
		// is inferred as RuntimeException, and callers write throw rethrowUnchecked(e) because the
		// method never actually returns.
		throw (T) thrown;
	}
}
