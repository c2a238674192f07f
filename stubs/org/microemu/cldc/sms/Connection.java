// Stand-in for the SMS network behind "sms://" so the MIDlet runs in MicroEmulator: microemu-jsr-120's
// connection returns null. MicroEmulator's Connector looks protocol classes up as
// org.microemu.cldc.<protocol>.Connection and opens them through ConnectionImplementation. Each sent
// text message is recorded as one line "<number>\t<text>" (line breaks in the text written as \n),
// printed to System.out and appended (UTF-8) to the file named by the system property sms.log when set.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    // The number after "sms://", e.g. "600123456" for "sms://600123456".
    private String address;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        int start = name.indexOf("://");
        address = start < 0 ? name : name.substring(start + 3);
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages are supported: " + type);
        }
        return new SmsTextMessage();
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (address == null || address.length() == 0) {
            throw new IllegalArgumentException("no destination number");
        }
        String text = ((TextMessage) msg).getPayloadText();
        if (text == null) {
            text = "";
        }
        String line = address + "\t" + text.replace("\r", "\\r").replace("\n", "\\n");
        System.out.println("SMS " + line);
        String log = System.getProperty("sms.log");
        if (log != null && log.length() > 0) {
            Writer out = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
            try {
                out.write(line);
                out.write("\n");
            } finally {
                out.close();
            }
        }
    }

    public void close() throws IOException {
        closed = true;
    }

    private static final class SmsTextMessage implements TextMessage {
        private String text;

        public void setPayloadText(String data) {
            text = data;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
