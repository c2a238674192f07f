// Stand-in for javax.wireless.messaging.MessageConnection (JSR-120, WMA) so the MIDlet runs in MicroEmulator;
// only the members SmsSender calls (TEXT_MESSAGE, newMessage, send; close comes from Connection).
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    public static final String TEXT_MESSAGE = "text";

    public Message newMessage(String type);

    public void send(Message msg) throws IOException;
}
