// Stand-in for the JSR-135 GUIControl interface (the parent of VideoControl),
// for running the MIDlet in MicroEmulator, whose media classes lack it.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
