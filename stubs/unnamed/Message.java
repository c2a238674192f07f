// Stand-in for the QR camera reader library that ScreenManager drives, so the MIDlet
// runs in MicroEmulator; only the members its callers use. A decoded code.
package unnamed;

public interface Message {
    public MessageType getType();
}
