package com.obvidor.mastermold;

import java.io.IOException;

import unnamed.AppException;
import unnamed.BaseModule;
import unnamed.BaseScreen;
import unnamed.ImageResource;
import unnamed.NamedResource;
import unnamed.ResourceStore;
import unnamed.RmsStore;

/**
 * Reads the "config" resource field by field in a fixed order into ModuleManager, then reports
 * success or the error text under taskId.
 */
final class ConfigLoader implements Runnable {
	private int mode;
	private int taskId;

	public ConfigLoader(ModuleManager manager, int taskId, int mode) {
		this.taskId = taskId;
		this.mode	 = mode;
	} // Fin constructor ConfigLoader()

	public final void run() {
		try {
			ResourceStore resource;
			int	i, sectionCount, languageId = -1;

			//	En caso de recarga desde el RMS, lee del fichero index.sirv del RMS solo el ID del idioma a recargar
			if (mode == 2 && ModuleManager.getLanguageIds().length <= 1) {
				languageId = ModuleManager.getSelectedLanguageId();
			} // Fin if

			resource = new NamedResource(0, "config", ModuleManager.getLanguageIds()).load(mode, languageId, null);

			// Each read must follow the stored order exactly; dropping or reordering one shifts
			// every later field.
			ModuleManager.setConfigId(resource.readInt());
			//	En caso de recarga desde el RMS, comprueba el número de revisión del index.sirv en el RMS
			if (resource instanceof RmsStore) {
				// Only an RMS copy carries this revision number; a value below the app version
				// aborts the load with IOException.
				int revision = resource.readInt();

				if (revision < ModuleManager.getAppVersion()) {
					throw new IOException("ERROR: el número de revisión encontrado en el RMS es menor que el del JAR.");
				}
				// Otherwise the stored revision replaces the app version.
				ModuleManager.setAppVersion(revision);
			}

			ModuleManager.setUserName(resource.readString());
			ModuleManager.setUpdateEnabled(resource.readBoolean());
			ModuleManager.setForceUpdate(resource.readBoolean());
			// In update mode the new root replaces the first module, which getRootModule returns.
			if (mode == 2) {
				ModuleManager.getModuleList().removeElementAt(0);
			}
			ModuleManager.getModuleList().insertElementAt(BaseModule.create(null, resource.readInt(), resource.readInt(), ModuleManager.parseIntList(resource.readString())), 0);

			int languageCount = resource.readInt();
			String dataStore	= resource.readString();
			ModuleManager.setLanguageMenuTitle(resource.readString());
			ModuleManager.setLanguageSelectLabel(resource.readString());

			int scaleMode		= resource.readInt();
			int[] scaleValues	= ModuleManager.parseIntList(resource.readString());

			// The three arrays are sized from languageCount and replace the previous ones before
			// the loop fills them.
			ModuleManager.setLanguageIds(new int[languageCount]);
			ModuleManager.setLanguageNames(new String[languageCount]);
			ModuleManager.setLanguageResources(new ImageResource[languageCount]);
			for (i = 0; i < languageCount; i++) {
				ModuleManager.getLanguageIdArray()[i]		= resource.readInt();
				ModuleManager.getLanguageNameArray()[i]		= resource.readString();

				// A language ID of -1 aborts the whole load.
				if (ModuleManager.getLanguageIdArray()[i] == -1) {
					throw new IOException("El ID para el idioma " + ModuleManager.getLanguageNameArray()[i] + " tiene un valor inválido (" + ModuleManager.getLanguageIdArray()[i] + ").");
				}

				String urlPath = resource.readString();

				// An empty path leaves this language without an image resource.
				if (urlPath.length() > 0) {
					String[] path = new String[languageCount];

					path[0] = urlPath;
					ModuleManager.getLanguageResourceArray()[i] = new ImageResource(path, scaleMode, scaleValues);
				} else {
					ModuleManager.getLanguageResourceArray()[i] = null;
				}
			}

			// Built from the language IDs just read, so it must follow the loop.
			ModuleManager.setConfigStore(new NamedResource(0, dataStore, ModuleManager.getLanguageIdArray()));

			// The number of state type blocks read at the end.
			sectionCount										= resource.readInt();
			ModuleManager.setIntroTexts(ModuleManager.splitStringList(resource.readString()));
			ModuleManager.setUpdateTexts(ModuleManager.splitStringList(resource.readString()));
			ModuleManager.setSelectedExitIconPaths(ModuleManager.splitStringList(resource.readString()));
			ModuleManager.setUnselectedExitIconPaths(ModuleManager.splitStringList(resource.readString()));
			ModuleManager.setSelectedUpdateIconPaths(ModuleManager.splitStringList(resource.readString()));
			ModuleManager.setUnselectedUpdateIconPaths(ModuleManager.splitStringList(resource.readString()));

			String[] headerPaths = ModuleManager.splitStringList(resource.readString());
			ModuleManager.setHeaderAlign(resource.readInt());

			// The header image fields are present even when no path is given; the else branch
			// reads and discards them so later reads stay aligned.
			if (headerPaths.length > 0) {
				ModuleManager.setHeaderResource(new ImageResource(headerPaths, resource.readInt(), ModuleManager.parseIntList(resource.readString())));
				//	Carga la imagen de cabecera solo si nos encontramos el modo de carga incial
				if (mode == 0) {
					try {
						// A failed image load only clears the header resource and image and is
						// logged; the configuration load continues.
						ModuleManager.setHeaderImage(ModuleManager.getHeaderResource().loadScaledImage(mode, languageId, BaseScreen.touchRegions[3]));
					} catch (IOException ex) {
						ModuleManager.setHeaderResource(null);
						ModuleManager.setHeaderImage(null);
						Debug.logMessage(1, "GestorModulos.CargarConfiguracion: error al cargar la imagen de cabecera.");
						Debug.logException(1, ex);
					} // Fin try
				} // Fin if
			} else {
				ModuleManager.setHeaderResource(null);
				ModuleManager.setHeaderImage(null);
				resource.readInt();
				resource.readString();
			}

			for (int index = 0; index < sectionCount; index++) {
				int stateType	= resource.readInt();
				int slotCount	= resource.readInt();

				for (int slot = 0; slot < slotCount; slot++) {
					int position	= resource.readInt();
					int variant	 = resource.readInt();

					//	Comprueba si existe una imagen par el slot especificado
					String[] path = ModuleManager.splitStringList(resource.readString());
					ImageResource source;
					int flags;

					// Without a path, three string fields are read and discarded to stay aligned
					// with the stream.
					if (path.length == 0) {
						flags  = 0;
						source = null;
						resource.readString();
						resource.readString();
						resource.readString();
					} else {
						flags = resource.readInt();
						int type = resource.readInt();
						source = new ImageResource(path, type, ModuleManager.parseIntList(resource.readString()));
					}

					// The hex color follows in both branches.
					CachedImage image  = new CachedImage(source, flags, resource.readHex());
					// How many colors are read comes from stateTable for this state type,
					// position and variant; values outside that table throw.
					int[] slotColors = new int[BaseModule.stateTable[stateType][position][variant]];

					for (i = 0; i < slotColors.length; i++) {
						slotColors[i] = resource.readHex();
					}

					BaseModule.storeLoaded(stateType, position, variant, image, slotColors);
				}
			}

			resource.close();
			// Progress 100 is reported before the success event.
			ModuleManager.getInstance().onValue(taskId, 100);
			ModuleManager.getInstance().onEvent(taskId, false, null);
		} catch (IOException ex) {
			Debug.logMessage(1, "GestorModulos.CargarConfiguracion: " + ex);
			ModuleManager.getInstance().onEvent(taskId, true, ex.toString());
		} catch (Exception ex) {
			Debug.logMessage(1, "GestorModulos.CargarConfiguracion: " + ex);
			ModuleManager.getInstance().onEvent(taskId, true, ex.toString());
		} // Fin try
	} // Fin run()
} // Fin class ConfigLoader
