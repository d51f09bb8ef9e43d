/*
 * Wraps the mobile media API to play audio or video from byte arrays, show the camera, take
 * snapshots and play single tones. Each operation resets state to 0 and raises it before every
 * step that may fail, while errorMessage keeps the text of the last caught exception.
 * describeStatus combines the two to report where and why the last operation stopped. Camera use
 * needs startCapture first, because showVideo and grabSnapshot work through the video control it
 * obtains. release or releaseAll then stops and closes the current player.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class MediaPlayer {

    /**
     * Step reached by the most recent operation; the same number means different steps in
     * different methods.
     */
    private int state;
    private String errorMessage;
    private Player player;
    private ByteArrayInputStream stream;
    private VideoControl videoControl;

    public int grabSnapshot(byte[] out) {
        int result = 0;
        state = 0;
        try {
            byte[] img = videoControl.getSnapshot((String)null);
            state = 1;
            // The snapshot is copied right-aligned into out only when strictly shorter than it: a
            // 1000-byte image in a 1200-byte array fills out[200..1199] and returns 1000;
            // otherwise out is unchanged and 0 is returned.
            if (img.length < out.length) {
                result = img.length;
                System.arraycopy(img, 0, out, out.length - result, result);
                img = null;
            }
            state = 2;
            // The player is closed even when the image did not fit, so startCapture must run again
            // before another snapshot.
            player.close();
            player = null;
            videoControl = null;
        } catch (MediaException me) {
            errorMessage = me.getMessage();
        } catch (Exception e) {
            errorMessage = e.getMessage();
        }
        return result;
    }

    public String describeStatus() {
        return new StringBuffer()
            .append("(").append(state).append(") ")
            .append(errorMessage).toString();
    }

    public static String[] getSupportedContentTypes() {
        // Passing null asks for the content types of all supported protocols.
        return Manager.getSupportedContentTypes((String)null);
    }

    public boolean startCapture() {
        state = 0;
        try {
            player = Manager.createPlayer("capture://video");
            state = 1;
            // The player must be realized before its video control can be fetched.
            player.realize();
            state = 2;
            videoControl = (VideoControl)player.getControl("VideoControl");
        } catch (MediaException me) {
            errorMessage = me.getMessage();
            return false;
        } catch (Throwable xe) {
            errorMessage = xe.getMessage();
            return false;
        }
        return true;
    }

    public static void playTone(int note, int duration, int volume) {
        try {
            // Any failure is ignored, so the tone may simply not sound.
            Manager.playTone(note, duration, volume);
        } catch (Exception e) {} // ignore
    }

    public boolean playMedia(byte[] data, String type) {
        state = 0;
        try {
            stream = new ByteArrayInputStream(data);
            state = 1;
            player = Manager.createPlayer(stream, type);
            state = 2;
            // A loop count of 1 plays the media once.
            player.setLoopCount(1);
            state = 3;
            player.realize();
            state = 4;
            // Only MediaException and IOException are caught here, so other exceptions reach the
            // caller.
            player.start();
        } catch (MediaException me) {
            errorMessage = me.getMessage();
            return false;
        } catch (IOException ioe) {
            errorMessage = ioe.getMessage();
            return false;
        }
        return true;
    }

    public boolean showVideo(Canvas ctrlPanel, int x, int y, int width, int height) {
        boolean result = false;
        state = 0;
        try {
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, ctrlPanel);
            try {
                state = 1;
                videoControl.setDisplayLocation(x, y);
                state = 2;
                videoControl.setDisplaySize(width, height);
            } catch (MediaException me1) {
                try {
                    state = 3;
                    videoControl.setDisplayFullScreen(true);
                } catch (MediaException me2) {
                    errorMessage = me1.getMessage();
                }
            }
            state = 4;
            videoControl.setVisible(true);
            state = 5;
            player.start();
            result = true;
        } catch (MediaException me) {
            errorMessage = me.getMessage();
        } catch (Throwable xe) {
            errorMessage = xe.getMessage();
        }
        return result;
    }

    public boolean playVideo(byte[] data, String mediaType, Canvas ctrlPanel, 
    		int x, int y, int width, int height) {
        state = 0;
        try {
            stream = new ByteArrayInputStream(data);
            state = 1;
            player = Manager.createPlayer(stream, mediaType);
            state = 2;
            player.setLoopCount(1);
            state = 3;
            player.realize();
            state = 4;
            videoControl = (VideoControl)player.getControl("VideoControl");
            state = 5;
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, ctrlPanel);
            try {
                state = 6;
                videoControl.setDisplayLocation(x, y);
                state = 7;
                videoControl.setDisplaySize(width, height);
            } catch (MediaException me1) {
                try {
                    state = 8;
                    videoControl.setDisplayFullScreen(true);
                } catch (MediaException me2) {
                    errorMessage = me2.getMessage();
                }
            }
            state = 9;
            videoControl.setVisible(true);
            state = 10;
            player.start();
        } catch (MediaException me) {
            errorMessage = me.getMessage();
            return false;
        } catch (IOException ioe) {
            errorMessage = ioe.getMessage();
            return false;
        }
        return true;
    }

    public void release() {
        try {
            // If there is no player, the resulting exception is caught and only its message is
            // kept; videoControl is left as it is, unlike in releaseAll.
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            stream = null;
        } catch (Exception e) {
            errorMessage = e.getMessage();
        }
    }

    public void releaseAll() {
        try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            // Clearing the video control means startCapture or playVideo must run again before
            // showVideo or grabSnapshot.
            videoControl = null;
            stream = null;
        } catch (Exception e) {
            errorMessage = e.getMessage();
        }
    }
}
