/*
 * Loads the system texts for one language from the configuration store, then uses them for the
 * commands, the loading text and the softkey labels; a failure is reported under taskId.
 */
package com.obvidor.mastermold;

import java.io.IOException;

import unnamed.BaseScreen;
import unnamed.ResourceStore;

final class TextLoader implements Runnable {
	private int languageId;
	private int storeId;
	private int taskId;

	public TextLoader(ModuleManager manager, int taskId, int storeId, int languageId) {
		this.taskId = taskId;
		this.storeId = storeId;
		this.languageId = languageId;
	} // Fin constructor TextLoader

	public void run() {
		try {
			ResourceStore resource = ModuleManager.getConfigStore().load(storeId, languageId, null);

			ModuleManager.setSystemTexts(new String[62]);

			// A count comes first, then id and text pairs; absent ids stay null, a repeated id
			// keeps its last text, and an id of 62 or more throws.
			for (int index = resource.readInt(); index > 0; index--) {
				int stringId   = resource.readInt();
				String message = resource.readString();
				ModuleManager.getSystemTexts()[stringId] = message;
			}

			resource.close();
			ModuleManager.initCommands(languageId);
			BaseScreen.setLoadingText(ModuleManager.getSystemTexts()[14]);
			BaseScreen.setSoftkeyLabels(ModuleManager.getSystemText(8), ModuleManager.getSystemText(2), ModuleManager.getSystemText(5));
		} catch (Exception ex) {
			Debug.logMessage(1, "GestorModulos.CargarTextosSistema: " + ex);
			ModuleManager.getInstance().onEvent(taskId, true, ex.toString());
		}
	} // Fin run()
} // Fin class TextLoader
