// Stand-in for javax.microedition.media.control.VideoControl (JSR-135) so the MIDlet runs in MicroEmulator;
// MicroEmulator's media subset lacks it. Only the members MediaPlayerScreen calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    int getDisplayWidth();

    int getDisplayHeight();

    void setVisible(boolean visible);
}
