// Stand-in for the QR camera reader library that ScreenManager drives, so the MIDlet
// runs in MicroEmulator; only the members its callers use. The kind of a decoded code; only TEXT is read.
package unnamed;

public final class MessageType {
    public static final MessageType TEXT = new MessageType("TEXT");

    private final String name;

    private MessageType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
