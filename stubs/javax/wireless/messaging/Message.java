// Stand-in for javax.wireless.messaging.Message (JSR-120, WMA) so the MIDlet runs in MicroEmulator;
// no served package gives the WMA API. SmsSender calls no member of it directly.
package javax.wireless.messaging;

public interface Message {
}
