// Stand-in for the JSR-135 VideoControl interface, limited to the members the MIDlet calls,
// for running it in MicroEmulator, whose media classes lack it.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** initDisplayMode's mode for drawing on a javax.microedition.lcdui.Canvas given as arg. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreen) throws MediaException;

    void setVisible(boolean visible);

    /** A null type asks for the default encoding. */
    byte[] getSnapshot(String type) throws MediaException;
}
