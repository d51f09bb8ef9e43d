// Stand-in for the JSR-135 Manager on MicroEmulator: audio goes to MicroEmulator's own
// Java Sound players, video and the camera to StandInPlayer (no decoding).
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final String[] SAMPLED_TYPES = {"audio/x-wav", "audio/basic", "audio/mpeg"};
    private static final String[] MIDI_TYPES = {"audio/midi", "audio/mid"};

    /** audio/mpeg is left out: Java Sound decodes it only with an extra MP3 provider. */
    private static final String[] PLAYABLE_TYPES = {
        "audio/x-wav", "audio/basic", "audio/midi", "audio/mid",
        "video/mpeg", "video/3gpp", "video/mp4"};

    private static PCTone pcTone;

    private Manager() {
    }

    /** A null protocol lists every type createPlayer(InputStream, String) plays. */
    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol == null) {
            return PLAYABLE_TYPES.clone();
        }
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("null locator");
        }
        if (locator.equals("capture://video")) {
            return register(new StandInPlayer(true, "video/x-raw"));
        }
        throw new MediaException("unsupported locator: " + locator);
    }

    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("null stream");
        }
        String t = type == null ? "" : type.trim().toLowerCase();
        int semicolon = t.indexOf(';');
        if (semicolon >= 0) {
            t = t.substring(0, semicolon).trim();
        }
        if (isOneOf(t, SAMPLED_TYPES)) {
            SampledAudioPlayer p = new SampledAudioPlayer();
            try {
                opened(p.open(stream, t), t);
            } catch (RuntimeException e) {
                // Java Sound throws IllegalArgumentException when there is no line to play to.
                throw new MediaException("cannot play " + t + ": " + e.getMessage());
            }
            return register(p);
        }
        if (isOneOf(t, MIDI_TYPES)) {
            MidiAudioPlayer p = new MidiAudioPlayer();
            try {
                // This player's open answers false even when it worked; it then leaves the
                // player UNREALIZED (its state is 0 before).
                boolean ok = p.open(stream, t);
                opened(ok || p.getState() == Player.UNREALIZED, t);
            } catch (RuntimeException e) {
                throw new MediaException("cannot play " + t + ": " + e.getMessage());
            }
            return register(p);
        }
        if (t.startsWith("video/")) {
            return register(new StandInPlayer(false, t));
        }
        throw new MediaException("unsupported type: " + type);
    }

    /** note is a MIDI note (69 is A4, 440 Hz), duration in ms, volume 0 to 100. */
    public static synchronized void playTone(int note, int duration, int volume)
            throws MediaException {
        if (note < 0 || note > 127 || duration <= 0) {
            throw new IllegalArgumentException("bad note or duration");
        }
        volume = Math.max(0, Math.min(100, volume));
        double frequency = 440.0 * Math.pow(2.0, (note - 69) / 12.0);
        if (pcTone == null) {
            pcTone = new PCTone();
        }
        pcTone.play(frequency, duration, volume);
    }

    private static void opened(boolean ok, String type) throws MediaException {
        if (!ok) {
            throw new MediaException("cannot play " + type);
        }
    }

    private static boolean isOneOf(String t, String[] types) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(t)) {
                return true;
            }
        }
        return false;
    }

    /** MicroEmulator keeps its players in a list, to close them when the MIDlet ends. */
    private static Player register(Player p) {
        MIDletBridge.addMediaPlayer(p);
        return p;
    }
}
