/*
 * Shows one dialog built by Alerts for a BaseModule and relays dispatched messages to that
 * module's onQrRead. The state is static, so only one dialog and one listener exist at a time.
 * start replaces both, and stop closes the dialog and releases Alerts.
 */
package unnamed;

import com.obvidor.mastermold.Main;

public final class ScreenManager implements CommandHandler {
  private static Dialog screen;
  private static BaseModule listener;
  private static ScreenManager instance;

  public ScreenManager() {
    instance = this;
  }

  public static void start(BaseModule listener, String[] options) {
    ScreenManager.listener = listener;
    if (instance == null) {
      instance = new ScreenManager();
    }

    // When the dialog is not ready, options[2] is shown as an error, so options needs at least
    // three entries.
    screen = Alerts.createDialog(instance, Main.getDisplay(), options);
    if (screen.isReady()) {
      screen.addCommand(Main.backCommand);
      screen.setCommandListener(listener);
    } else {
      Alerts.showError(options[2]);
    }

  }

  public final void dispatch(Message message) {
    listener.onQrRead(message);
  }

  public static boolean isAmmsSupported() {
    if (System.getProperty("microedition.amms.version") != null) {
      return true;
    } else {
      return false;
    }
  }

  public static void stop() {
    screen.close();
    screen = null;
    Alerts.release();
    System.gc();
  }
}
