/*
 * Opens a Bluetooth stream connection to the address BluetoothPMV supplies, sends a fixed ten-byte
 * request, reads one reply and then reports the outcome. The connection and both streams live in
 * BluetoothPMV's shared static fields, so each step reads them back through its getters instead of
 * keeping locals. A cancelled run reports nothing. Otherwise, in nearby mode the callback receives
 * true or false, and outside nearby mode a new search starts whether or not the exchange
 * succeeded.
 */
package unnamed;

import com.obvidor.mastermold.Debug;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

final class BluetoothAudioTask implements Runnable {
  private final NearbyPanelScreen callback;

  BluetoothAudioTask(NearbyPanelScreen callback) {
    this.callback = callback;
  }

  public final void run() {
    try {
      Debug.logMessage(3, "BluetoothPMV.activarAudioPMV(): intentamos establecer la conexi\u00f3n.");
      BluetoothPMV.setConnection((StreamConnection) Connector.open(BluetoothPMV.getConnectionUrl()));
      Debug.logMessage(3, "BluetoothPMV.activarAudioPMV(): conexi\u00f3n establecida.");
      byte[] buffer = new byte[4096];
      BluetoothPMV.setInputStream(BluetoothPMV.getConnection().openInputStream());
      BluetoothPMV.setOutputStream(BluetoothPMV.getConnection().openOutputStream());
      byte[] request = new byte[]{0, 0, 0, 6, 112, 117, 108, 115, 97, 114};
      BluetoothPMV.getOutputStream().write(request);
      BluetoothPMV.getOutputStream().flush();
      BluetoothPMV.getOutputStream().close();
      Debug.logMessage(3, "BluetoothPMV.activarAudioPMV(): datos enviados.");
      // A single read is taken as the whole reply. If the stream ends first, read returns -1, the
      // String constructor throws, and control goes to the failure branch.
      int bytesRead = BluetoothPMV.getInputStream().read(buffer);
      String receivedData = new String(buffer, 0, bytesRead);
      BluetoothPMV.getInputStream().close();
      Debug.logMessage(3, "BluetoothPMV.activarAudioPMV(): datos recibidos: " + receivedData);
      // A cancelled run returns here, before the explicit close and before any report. The finally
      // block still closes everything.
      if (BluetoothPMV.isCancelled()) {
        return;
      }

      BluetoothPMV.getConnection().close();
      // In nearby mode with a null callback, the outcome is not reported anywhere.
      if (BluetoothPMV.isNearbyMode() && callback != null) {
        callback.onAudioActivationResponse(true);
      } else if (!BluetoothPMV.isNearbyMode()) {
        BluetoothPMV.startSearch(null, false);
      }

    } catch (Exception exception) {
      Debug.logMessage(1, "BluetoothPMV.activarAudioPMV(): error al obtener activar el audio del PMV.");
      Debug.logException(1, exception);
      if (BluetoothPMV.isCancelled()) {
        return;
      }

      if (BluetoothPMV.isNearbyMode() && callback != null) {
        callback.onAudioActivationResponse(false);
      } else if (!BluetoothPMV.isNearbyMode()) {
        BluetoothPMV.startSearch(null, false);
      }
    } finally {
      // The link stays open until the connection and both its streams are closed. The connection
      // goes first: when a stream failed to open, its getter still holds an earlier task's.
      try {
        BluetoothPMV.getConnection().close();
        BluetoothPMV.getInputStream().close();
        BluetoothPMV.getOutputStream().close();
      } catch (Exception exception) {
      }
    }

  }
}
