// Stand-in for javax.wireless.messaging.TextMessage (JSR-120, WMA) so the MIDlet runs in MicroEmulator;
// only the member SmsSender calls (setPayloadText) and the one the sms:// stand-in reads back.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    public void setPayloadText(String data);

    public String getPayloadText();
}
