/*
 * Loads a module's data and images and reports progress and outcome to a listener. run calls
 * loadData, then loads each menu item image and each non-null slot cache image, reporting 50, 75
 * and 100 through onValue. It ends with onEvent, which carries a failure flag and an optional
 * message. On success the module is marked valid with the loaded language. A SecurityException, an
 * AppException or any other exception from the main load is reported as a failure.
 */
package unnamed;

import com.obvidor.mastermold.Debug;

import java.io.IOException;

final class ModuleLoader implements Runnable {
    /**
     * progressId tags every listener call, so each progress value and the final event are tied to
     * this load.
     */
    private EventListener listener;
    private BaseModule module;
    private int progressId;
    private int storeType;
    private int language;
    
    public ModuleLoader(BaseModule module, EventListener listener, int progressId,
                        int storeType, int language) {
        this.module = module;
        this.listener = listener;
        this.progressId = progressId;
        this.storeType = storeType;
        this.language = language;
    }
    
    public final void run() {
        try {
            this.module.loadData(this.storeType, this.language);
            this.listener.onValue(this.progressId, 50);
            if (this.module.menuItems != null) {
                for (int j = 0; j < this.module.menuItems.length; j++) {
                    // A failed image is logged with its position and skipped, so one bad image
                    // does not fail the whole load.
                    try {
                        this.module.menuItems[j].loadImage(this.storeType, this.language);
                    } catch (IOException ioe) {
                        Debug.logMessage(1, new StringBuffer("Modulo.cargarDatos: error al cargar la imagen del logo en la posición ").append(j).append(".").toString());
                        Debug.logException(1, ioe);
                    }
                }
            }
            this.listener.onValue(this.progressId, 75);
            if (this.module.slotCaches != null) {
                for (int j = 0; j < this.module.slotCaches.length; j++) {
                    if (this.module.slotCaches[j] != null) {
                        try {
                            this.module.slotCaches[j].loadImage(this.storeType, this.language);
                        } catch (IOException ioe) {
                            Debug.logMessage(1, new StringBuffer("Modulo.cargarDatos: error al cargar el fondo en la posición ").append(j).append(".").toString());
                            Debug.logException(1, ioe);
                        }
                    }
                }
            }
            // Reached only when the main load succeeded. Every failure path leaves language and
            // valid unchanged.
            this.module.language = this.language;
            this.module.valid = true;
            this.listener.onValue(this.progressId, 100);
            this.listener.onEvent(this.progressId, false, null);
        } catch (SecurityException secEx) {
            Debug.logMessage(1, "Modulo.CargarDatos.run: el usuario no ha dado permiso para realizar la conexion HTTP.");
            Debug.logException(1, secEx);
            this.listener.onValue(this.progressId, 100);
            this.listener.onEvent(this.progressId, true, "Es indispensable que le dé permiso a la aplicación para conectarse a Internet si quiere actualizarla.\n\nSi su dispositivo móvil no le vuelve a pedir permiso necesita reiniciar la aplicación.");
        } catch (Exception ioe) {
            // AppException and IOException are rethrown undeclared, so both arrive here.
            if (ioe instanceof AppException) {
                Debug.logMessage(1, "Error interno al cargar los datos especificos del modulo. Vuelva a intentarlo pasados unos minutos.");
                Debug.logException(1, ioe);
                this.listener.onValue(this.progressId, 100);
                // AppException reports failure with a null message, unlike the other failure
                // paths.
                this.listener.onEvent(this.progressId, true, null);
                return;
            }
            Debug.logMessage(1, "Modulo.CargarDatos.run: error de entrada/salida al cargar los datos especificos del modulo.");
            Debug.logException(1, ioe);
            this.listener.onValue(this.progressId, 100);
            this.listener.onEvent(this.progressId, true, "Error de entrada/salida al cargar los datos especificos del modulo. Vuelva a intentarlo pasados unos minutos.");
        }
    }
}
