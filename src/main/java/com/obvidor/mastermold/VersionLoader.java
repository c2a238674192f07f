/*
 * Fetches the minimum and required versions over HTTP into the manager, reporting the result under
 * the fixed task id 12.
 */
package com.obvidor.mastermold;

import java.io.IOException;

import unnamed.HttpStore;
import unnamed.MediaResourceStore;
import unnamed.ResourceStore;

final class VersionLoader implements Runnable {
	public final void run() {
		try {
			ResourceStore resource = new HttpStore(0, MediaResourceStore.buildUrl(0, "versionMM", -1, null));

			// The two ints are read in this order; a failure anywhere, the open included, becomes
			// an error event.
			resource.open(2);
			ModuleManager.setMinimumVersion(resource.readInt());
			ModuleManager.setRequiredVersion(resource.readInt());
			resource.close();
			ModuleManager.getInstance().onValue(12, 100);
			ModuleManager.getInstance().onEvent(12, false, null);
		} catch (Exception ex) {
			Debug.logMessage(1, "GestorModulos.CargarConfiguracion: " + ex);
			ModuleManager.getInstance().onEvent(12, true, ex.toString());
		} // Fin try
	} // Fin run()

	VersionLoader(ModuleManager moduleManager) {
		// The manager is not kept.
	}
} // Fin class VersionLoader()
