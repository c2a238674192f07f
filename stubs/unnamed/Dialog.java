// Stand-in for the QR camera reader library that ScreenManager drives, so the MIDlet
// runs in MicroEmulator; only the members its callers use. The camera screen: a plain Canvas that says it
// stands in for the camera and, about 1.5 s after it is first shown, hands the CommandHandler, from
// another thread, one TEXT message whose text is the system property qr.text (e.g. "espera 1234"); with
// qr.text unset nothing is read.
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Dialog extends Canvas {
    private final CommandHandler handler;
    private final String[] texts;
    private boolean started;
    private boolean closed;

    Dialog(CommandHandler handler, String[] texts) {
        this.handler = handler;
        this.texts = texts;
    }

    public boolean isReady() {
        return true;
    }

    public void close() {
        synchronized (this) {
            closed = true;
        }
    }

    protected void showNotify() {
        final String text = System.getProperty("qr.text");
        synchronized (this) {
            if (started || closed || text == null) {
                return;
            }
            started = true;
        }
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (Dialog.this) {
                    if (closed) {
                        return;
                    }
                }
                handler.dispatch(new TextMessage2(text));
            }
        }.start();
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        int y = 4;
        if (texts != null && texts.length > 0 && texts[0] != null) {
            g.drawString(texts[0], w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight() + 4;
        }
        g.drawString("[camera stand-in]", w / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += font.getHeight();
        String text = System.getProperty("qr.text");
        g.drawString(text == null ? "no qr.text set" : "reads: " + text, w / 2, y, Graphics.TOP | Graphics.HCENTER);
        if (texts != null && texts.length > 1 && texts[1] != null) {
            g.drawString(texts[1], w / 2, h - 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
