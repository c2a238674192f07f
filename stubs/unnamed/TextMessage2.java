// Stand-in for the QR camera reader library that ScreenManager drives, so the MIDlet
// runs in MicroEmulator; only the members its callers use. A decoded code holding plain text.
package unnamed;

public final class TextMessage2 implements Message {
    private final String text;

    public TextMessage2(String text) {
        this.text = text;
    }

    public MessageType getType() {
        return MessageType.TEXT;
    }

    public String getText() {
        return text;
    }
}
