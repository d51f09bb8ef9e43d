// Stand-in Player with a VideoControl for MicroEmulator: a camera (snapshots are a drawn PNG test
// picture) or a video that decodes nothing and just "plays" for a few seconds per loop.
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

/**
 * Plays nothing, unlike JSR-135 players, which decode and render media. A video only counts time,
 * five seconds a loop, and a camera returns a drawn PNG test picture as its snapshot. realize,
 * prefetch and start move the state from UNREALIZED to STARTED, and stop, deallocate and close
 * move it back. Listeners hear STARTED, STOPPED, END_OF_MEDIA and CLOSED, and are called outside
 * the lock. Media time is a stored base plus the wall-clock time since start. When a video starts
 * with a positive loop count, a daemon thread sleeps out the loops that are left, and it ends play
 * only if run still matches, so after a stop and restart an older timer does nothing. The player
 * is its own VideoControl and takes only USE_DIRECT_VIDEO on a Canvas; its display calls check
 * that the mode was set, but they move or draw nothing.
 */
class StandInPlayer implements Player, VideoControl {

    /** How long one loop of a stand-in video lasts, in microseconds. */
    private static final long VIDEO_DURATION = 5000000L;

    private final boolean camera;
    private final String contentType;
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private int state = UNREALIZED;
    private int loopCount = 1;
    private long mediaTime;   // microseconds, as of startedAt while started
    private long startedAt;   // System.currentTimeMillis() at start
    private int run;          // counts starts, so a stale end-of-media timer does nothing

    /** Set by initDisplayMode. Nothing is drawn, so the display calls only check their use. */
    private boolean displayModeSet;

    StandInPlayer(boolean camera, String contentType) {
        this.camera = camera;
        this.contentType = contentType;
    }

    // ---- Player ----

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        final int thisRun;
        final long left;
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            if (!camera && mediaTime >= VIDEO_DURATION) {
                mediaTime = 0;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            thisRun = ++run;
            left = loopCount * VIDEO_DURATION - mediaTime;
        }
        post(PlayerListener.STARTED, Long.valueOf(mediaTime));
        if (!camera && loopCount > 0) {
            Thread timer = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(left / 1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    endOfMedia(thisRun);
                }
            };
            timer.setDaemon(true);
            timer.start();
        }
    }

    private void endOfMedia(int ofRun) {
        synchronized (this) {
            if (state != STARTED || run != ofRun) {
                return;
            }
            state = PREFETCHED;
            mediaTime = VIDEO_DURATION;
        }
        post(PlayerListener.END_OF_MEDIA, Long.valueOf(VIDEO_DURATION));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkNotClosed();
            if (state != STARTED) {
                return;
            }
            mediaTime = getMediaTime();
            state = PREFETCHED;
        }
        post(PlayerListener.STOPPED, Long.valueOf(mediaTime));
    }

    public void deallocate() {
        checkNotClosed();
        try {
            stop();
        } catch (MediaException e) {
            // stop has no failure of its own
        }
        synchronized (this) {
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
        }
        MIDletBridge.removeMediaPlayer(this);
        post(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        if (camera) {
            throw new MediaException("a camera has no media time to set");
        }
        mediaTime = Math.max(0, Math.min(now, VIDEO_DURATION));
        startedAt = System.currentTimeMillis();
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        checkNotClosed();
        if (state != STARTED) {
            return mediaTime;
        }
        long t = mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
        return camera ? t : t % VIDEO_DURATION;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkNotClosed();
        return camera ? TIME_UNKNOWN : VIDEO_DURATION;
    }

    public synchronized String getContentType() {
        checkRealized();
        return contentType;
    }

    public synchronized void setLoopCount(int count) {
        checkNotClosed();
        if (state == STARTED) {
            throw new IllegalStateException("player is started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        loopCount = count;
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
        listeners.removeElement(listener);
    }

    public synchronized Control[] getControls() {
        checkRealized();
        return new Control[] {this};
    }

    public synchronized Control getControl(String type) {
        checkRealized();
        if (type == null) {
            throw new IllegalArgumentException("null control type");
        }
        if (type.equals("VideoControl") || type.equals(VideoControl.class.getName())) {
            return this;
        }
        return null;
    }

    private void post(String event, Object data) {
        PlayerListener[] all;
        synchronized (this) {
            all = listeners.toArray(new PlayerListener[listeners.size()]);
        }
        for (int i = 0; i < all.length; i++) {
            all[i].playerUpdate(this, event, data);
        }
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }

    private void checkRealized() {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player is not realized");
        }
    }

    // ---- VideoControl ----

    public synchronized Object initDisplayMode(int mode, Object arg) {
        if (displayModeSet) {
            throw new IllegalStateException("display mode already set");
        }
        if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
            throw new IllegalArgumentException("only USE_DIRECT_VIDEO on a Canvas is supported");
        }
        displayModeSet = true;
        return null;
    }

    /**
     * x and y are ignored here, unlike JSR-135, where in direct video mode they place the video on
     * the Canvas.
     */
    public synchronized void setDisplayLocation(int x, int y) {
        checkDisplayMode();
    }

    public synchronized void setDisplaySize(int width, int height) throws MediaException {
        checkDisplayMode();
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("bad display size");
        }
    }

    public synchronized void setDisplayFullScreen(boolean fullScreen) throws MediaException {
        checkDisplayMode();
    }

    public synchronized void setVisible(boolean visible) {
        checkDisplayMode();
    }

    /** Only the camera takes snapshots, as PNG: type null or "encoding=png..." */
    public byte[] getSnapshot(String type) throws MediaException {
        synchronized (this) {
            checkRealized();
            checkDisplayMode();
        }
        if (!camera) {
            throw new MediaException("no snapshots of a video");
        }
        if (type != null && !type.startsWith("encoding=png")) {
            throw new MediaException("unsupported snapshot type: " + type);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(testPicture(160, 120), "png", out);
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        return out.toByteArray();
    }

    private void checkDisplayMode() {
        if (!displayModeSet) {
            throw new IllegalStateException("initDisplayMode not called");
        }
    }

    // ---- the camera's picture ----

    /** 3x5 pixel digits 0-9 and ':', one bit a pixel, row by row from the top left. */
    private static final int[] GLYPHS = {
        0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF, 0x0410};

    /** A colour gradient with the time of day (HH:MM:SS) in large black digits. */
    static BufferedImage testPicture(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int r = 255 * i / w;
                int g = 255 * j / h;
                int b = ((i / 20 + j / 20) % 2 == 0) ? 255 : 160;
                img.setRGB(i, j, (r << 16) | (g << 8) | b);
            }
        }
        Calendar now = Calendar.getInstance();
        String time = two(now.get(Calendar.HOUR_OF_DAY)) + ":" + two(now.get(Calendar.MINUTE))
            + ":" + two(now.get(Calendar.SECOND));
        int scale = 4;
        int left = (w - time.length() * 4 * scale) / 2;
        int top = (h - 5 * scale) / 2;
        for (int k = 0; k < time.length(); k++) {
            char c = time.charAt(k);
            int glyph = GLYPHS[c == ':' ? 10 : c - '0'];
            for (int bit = 0; bit < 15; bit++) {
                if ((glyph & (0x4000 >> bit)) != 0) {
                    int px = left + (k * 4 + bit % 3) * scale;
                    int py = top + (bit / 3) * scale;
                    for (int dy = 0; dy < scale; dy++) {
                        for (int dx = 0; dx < scale; dx++) {
                            img.setRGB(px + dx, py + dy, 0);
                        }
                    }
                }
            }
        }
        return img;
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : Integer.toString(n);
    }
}
