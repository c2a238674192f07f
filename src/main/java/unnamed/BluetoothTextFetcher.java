/*
 * Runs on its own thread to ask a Bluetooth device for arrival-estimate text and give the reply to
 * the screen passed to the constructor. It opens the connection from BluetoothPMV.getConnectionUrl
 * and registers the connection and the input stream with BluetoothPMV. It then sends a fixed
 * request, reads a 4-byte length and reads up to that many characters of UTF-8 text. Success
 * passes the text to onArrivalEstimatesResponse and an exception passes null, but neither call is
 * made once BluetoothPMV reports cancellation. The finally block closes whatever was opened.
 */
package unnamed;

import com.obvidor.mastermold.Debug;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

final class BluetoothTextFetcher implements Runnable {
    private final NearbyPanelScreen callback;

    BluetoothTextFetcher(NearbyPanelScreen caller) {
        this.callback = caller;
    }

    public final void run() {
        StreamConnection clientConnection = null;
        OutputStream outStream = null;
        byte[] lengthArray = null;
        InputStream inStream = null;
        int bytesRead = 0;
        char[] dataBuffer = null;
        InputStreamReader inputReader = null;

        try {
            Debug.logMessage(3, "BluetoothPMV.obtenerTextoEstimacionesLlegada(): intentamos establecer la conexión.");
            clientConnection = (StreamConnection)Connector.open(BluetoothPMV.getConnectionUrl());
            // Registered so that cancelCommands can close it and unblock a pending read.
            BluetoothPMV.setConnection(clientConnection);
            Debug.logMessage(3, "BluetoothPMV.obtenerTextoEstimacionesLlegada(): conexión establecida.");
            outStream = clientConnection.openOutputStream();
            // 4-byte big-endian length followed by the ASCII request "texto"
            outStream.write(new byte[] {0, 0, 0, 5, 116, 101, 120, 116, 111});
            outStream.flush();
            outStream.close();
            Debug.logMessage(3, "BluetoothPMV.obtenerTextoEstimacionesLlegada(): datos enviados.");
            lengthArray = new byte[4];
            inStream = clientConnection.openInputStream();
            BluetoothPMV.setInputStream(inStream);
            // One read call may return fewer than 4 bytes, and any short read is treated as
            // failure and reported through the catch block.
            bytesRead = inStream.read(lengthArray, 0, 4);
            if(bytesRead < 4) {
                throw new Exception("BluetoothPMV.obtenerTextoEstimacionesLlegada(): no se ha recibido la longitud del PMV.");
            }

            // the reply starts with a 4-byte big-endian length
            int expectedLength = 0;
            for(int i = 0; i < 4; ++i) {
                // The shift parses as (3 - i) << 3, giving 24, 16, 8 and 0. Example: bytes 0,0,1,2
                // give (1 << 8) + 2 = 258.
                expectedLength += (lengthArray[i] & 255) << (3 - i << 3);
            }

            Debug.logMessage(3, "BluetoothPMV.obtenerTextoEstimacionesLlegada(): longitud: " + expectedLength + " leidos=" + bytesRead);
            dataBuffer = new char[4096];
            // A first byte of 128 or more makes the sum negative. Such lengths, and any over the
            // fixed 4096-char buffer, are rejected before any text is read.
            if(expectedLength < 0 || expectedLength > dataBuffer.length) {
                throw new Exception("BluetoothPMV.obtenerTextoEstimacionesLlegada(): longitud del PMV no válida: " + expectedLength);
            }

            inputReader = new InputStreamReader(inStream, "UTF-8");
            // The reader counts characters, so the received length is used as a character count.
            bytesRead = inputReader.read(dataBuffer, 0, expectedLength);
            // The text may come in several pieces: read on until the length or the end of the stream.
            int more = bytesRead;
            // The loop ends when the requested count is reached or a read returns 0 or -1, keeping
            // what was read so far.
            while(more > 0 && bytesRead < expectedLength) {
                more = inputReader.read(dataBuffer, bytesRead, expectedLength - bytesRead);
                if(more > 0) {
                    bytesRead += more;
                }
            }
            String receivedText = new String(dataBuffer, 0, bytesRead);
            inputReader.close();
            Debug.logMessage(3, "BluetoothPMV.obtenerTextoEstimacionesLlegada(): datos recibidos: " + receivedText);
            // When cancelled, the text is dropped and the callback is not called, while the
            // finally block still closes the connection.
            if(BluetoothPMV.isCancelled()) {
                return;
            }

            // The connection is closed again in finally, and errors from that second close are
            // swallowed there.
            clientConnection.close();
            this.callback.onArrivalEstimatesResponse(receivedText);
        } catch (Exception e) {
            Debug.logMessage(1, "BluetoothPMV.obtenerTextoEstimacionesLlegada(): error al obtener el texto de estimaciones de llegada.");
            Debug.logException(1, e);
            if(BluetoothPMV.isCancelled()) {
                return;
            }

            // null tells the screen that no text could be fetched.
            this.callback.onArrivalEstimatesResponse(null);
        } finally {
            // The link stays open until the connection and both its streams are closed.
            try {
                if(inStream != null) {
                    inStream.close();
                }
                if(outStream != null) {
                    outStream.close();
                }
                if(clientConnection != null) {
                    clientConnection.close();
                }
            } catch (Exception e) {
            }
        }

    }
}
