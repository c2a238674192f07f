// Stand-in for the QR camera reader library that ScreenManager drives, so the MIDlet
// runs in MicroEmulator; only the members its callers use. createDialog opens the camera screen (Dialog)
// on the display; showError and show put a plain alert over it; release drops the camera.
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class Alerts {
    private static Display display;
    private static Dialog dialog;

    private Alerts() {
    }

    // texts: [0] the title, [1] a hint shown under the camera view.
    public static Dialog createDialog(CommandHandler handler, Display display, String[] texts) {
        Alerts.display = display;
        dialog = new Dialog(handler, texts);
        display.setCurrent(dialog);
        return dialog;
    }

    public static void showError(String text) {
        alert(text, AlertType.ERROR);
    }

    public static void show(String text) {
        alert(text, AlertType.INFO);
    }

    public static void release() {
        dialog = null;
    }

    private static void alert(String text, AlertType type) {
        if (display == null) {
            return;
        }
        Alert alert = new Alert(null, text, null, type);
        alert.setTimeout(Alert.FOREVER);
        Displayable next = dialog != null ? (Displayable) dialog : display.getCurrent();
        if (next != null && !(next instanceof Alert)) {
            display.setCurrent(alert, next);
        } else {
            display.setCurrent(alert);
        }
    }
}
