// Stand-in for the QR camera reader library that ScreenManager drives, so the MIDlet
// runs in MicroEmulator; only the members its callers use. Receives what the reader decodes.
package unnamed;

public interface CommandHandler {
    public void dispatch(Message message);
}
