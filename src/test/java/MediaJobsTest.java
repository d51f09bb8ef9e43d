import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.Test;

/** Sounds, videos, the browser, files, the camera and the signal, from the MIDlet's start. */
public class MediaJobsTest extends ServerJobs {
    static final int ENTER = 0, MESSAGES = 1, SEND = 3, OK = 8, PHOTO = 12, SHOW_PHOTO = 13,
        STOP = 16, FILES = 29, SHOW_FILE = 30, SAVE_FILE = 32;
    static final File PICTURES = new File(System.getProperty("siemens.fs.root"), "a/Pictures");

    void post(String type, byte[] data) throws Exception {
        MidletDriver.post(port, "mode=3&username=demo&password=demo&idgroup=1&text=a&type=" + type + "&asize="
            + data.length + "&data=" + Base64.getEncoder().encodeToString(data).replace("+", "%2B"));
    }

    /** Logs in, opens room 1 and its newest message. */
    MidletDriver openMessage() throws Exception {
        MidletDriver d = new MidletDriver();
        d.login(url, "demo", "demo");
        d.command(ENTER);
        d.key('6');
        d.command(MESSAGES);
        d.waitFor(Canvas.class);
        return d;
    }

    /** The attachment of message id as the server keeps it: type and bytes. */
    String attachment(int id) throws Exception {
        String[] row = MidletDriver.post(port, "mode=4&username=demo&password=demo&messageid=" + id).split("\u0002");
        return row[2] + ":" + new String(Base64.getDecoder().decode(row[3]), "ISO-8859-1");
    }

    static byte[] wav() throws Exception {
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000, 8, 1, true, false);
        byte[] samples = new byte[8000];
        for (int i = 0; i < samples.length; i++) samples[i] = (byte)(60 * Math.sin(i / 3.0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(samples), format, samples.length),
            javax.sound.sampled.AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    static byte[] midi() throws Exception {
        javax.sound.midi.Sequence s = new javax.sound.midi.Sequence(javax.sound.midi.Sequence.PPQ, 24);
        javax.sound.midi.Track t = s.createTrack();
        t.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(0x90, 60, 90), 0));
        t.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(0x80, 60, 0), 48));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.sound.midi.MidiSystem.write(s, 0, out);
        return out.toByteArray();
    }

    Player player(MidletDriver d) throws Exception {
        java.lang.reflect.Field f = MediaPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player)f.get(d.get("mediaPlayer"));
    }

    /** The sound lines open on this machine's mixers. */
    static java.util.Set<Object> lines() {
        javax.sound.sampled.Mixer.Info[] mixers = javax.sound.sampled.AudioSystem.getMixerInfo();
        java.util.Set<Object> open = new java.util.HashSet<Object>();
        for (int k = 0; k < mixers.length; k++) {
            open.addAll(java.util.Arrays.asList(javax.sound.sampled.AudioSystem.getMixer(mixers[k]).getSourceLines()));
        }
        return open;
    }

    /** Whether a line that was not open before opens; lines of earlier sounds may close meanwhile. */
    static boolean soundStarts(java.util.Set<Object> before) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (!before.containsAll(lines())) return true;
            Thread.sleep(5);
        }
        return false;
    }

    @Test
    public void soundsAndVideoPlayUntilStop() throws Exception {
        post("audio/x-wav", wav());
        post("audio/midi", midi());
        post("video/mpeg", new byte[3000]);
        MidletDriver d = openMessage();
        for (int i = 0; i < 3; i++) {
            assertTrue(d.screen(), d.screen().contains(MidletDriver.text(6, i == 0 ? 11 : 12)));
            java.util.Set<Object> before = lines();
            d.key('3');
            d.waitFor(Canvas.class);
            assertTrue(i == 0 ? player(d).getState() == Player.STARTED : soundStarts(before));
            d.command(STOP);
            assertNull(d.get("mediaPlayer"));
            d.key('6');
        }
    }

    @Test
    public void browserSettingHandsTheAddressToThePhone() throws Exception {
        final String[] shown = new String[1];
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                shown[0] = text;
            }
        });
        post("audio/x-wav", wav());
        MidletDriver.post(port, "mode=10&username=demo&password=demo&newname=ann&newpass=a%26b+c&newuser_adres=&newuser_sign=&newuser_about=");
        MidletDriver d = openMessage();
        d.choose(1, 2, 1);
        d.connect(url, "ann", "a&b c");
        d.key('3');
        for (int i = 0; i < 100 && shown[0] == null; i++) Thread.sleep(20);
        String address = shown[0].substring(shown[0].indexOf("http://"));
        assertEquals("http://localhost:" + port + "/chat/show.php?username=ann&password=a%26b+c&messageid=1", address);
        java.io.InputStream in = java.net.URI.create(address).toURL().openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) out.write(b);
        assertArrayEquals(wav(), out.toByteArray());
    }

    @Test
    public void attachmentIsSavedUnderPictures() throws Exception {
        byte[] gif = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP8AAAAAACwAAAAAAQABAAACAkQBADs=");
        post("1", gif);
        MidletDriver d = openMessage();
        d.key('3');
        d.waitFor(Canvas.class);
        d.command(SAVE_FILE);
        String name = ((javax.microedition.lcdui.TextField)((Form)d.current()).get(0)).getString();
        d.command(OK);
        assertArrayEquals(gif, Files.readAllBytes(new File(PICTURES, name).toPath()));
    }

    @Test
    public void videoComesBackAfterSaveFileAndStopEndsIt() throws Exception {
        post("video/mpeg", new byte[3000]);
        MidletDriver d = openMessage();
        d.key('3');
        d.waitFor(Canvas.class);
        Player player = player(d);
        d.command(SAVE_FILE);
        d.command(OK);
        d.waitFor(Canvas.class);
        d.paint();
        d.command(STOP);
        assertNull(d.get("mediaPlayer"));
        assertEquals(Player.CLOSED, player.getState());
    }

    static void pick(MidletDriver d, String name) {
        List list = (List)d.current();
        for (int k = 0; k < list.size(); k++) {
            if (list.getString(k).equals(name)) {
                d.select(k);
                return;
            }
        }
        fail(name);
    }

    @Test
    public void pictureFromAFileIsAttachedWithItsType() throws Exception {
        new File(PICTURES, "sub").mkdirs();
        String[] names = {"p.png", "p.jpg", "p.gif"};
        for (int i = 0; i < names.length; i++) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(20, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
            javax.imageio.ImageIO.write(image, names[i].substring(2), new File(PICTURES, names[i]));
        }
        MidletDriver d = openMessage();
        for (int i = 0; i < names.length; i++) {
            d.key('0');
            ((TextBox)d.current()).setString("file " + i);
            d.command(FILES);
            // The first browse starts at a:, the next ones in the folder of the last file.
            if (i == 0) pick(d, "Pictures");
            assertEquals("Pictures", ((List)d.current()).getTitle());
            pick(d, "..");
            assertEquals("a:", ((List)d.current()).getTitle());
            pick(d, "Pictures");
            pick(d, names[i]);
            assertNotNull(d.get("pictureImage"));
            d.command(OK);
            d.command(SHOW_FILE);
            assertNotNull(d.get("pictureImage"));
            d.command(OK);
            d.command(SEND);
            d.waitFor(Canvas.class);
            byte[] file = Files.readAllBytes(new File(PICTURES, names[i]).toPath());
            assertEquals("321".charAt(i) + ":" + new String(file, "ISO-8859-1"), attachment(i + 1));
        }
        // A picture that fits the buffer, but not once it is base64 and form-encoded, is refused;
        // one larger than the buffer is not read.
        int buffer = ((byte[])d.get("buffer")).length;
        noise(new File(PICTURES, "large.png"), buffer * 74 / 300);
        noise(new File(PICTURES, "huge.png"), buffer / 3 + 1000);
        d.key('0');
        ((TextBox)d.current()).setString("large");
        d.command(FILES);
        pick(d, "large.png");
        assertNotNull(d.get("pictureImage"));
        d.command(OK);
        d.command(SEND);
        assertTrue(d.screen(), d.screen().startsWith(MidletDriver.text(7, 18)));
        d.command(OK);
        d.command(FILES);
        pick(d, "huge.png");
        assertNull(d.get("pictureImage"));
        d.paint();
    }

    /** A PNG of random pixels, which stays about 3 bytes a pixel. */
    static void noise(File file, int pixels) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(100, pixels / 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(1);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < 100; x++) image.setRGB(x, y, random.nextInt());
        }
        javax.imageio.ImageIO.write(image, "png", file);
    }

    @Test
    public void photoIsTakenShownAgainAndSent() throws Exception {
        MidletDriver d = openMessage();
        d.command(SEND);
        ((TextBox)d.current()).setString("photo");
        d.command(PHOTO);
        d.command(PHOTO);
        d.waitFor(Canvas.class);
        d.key('5');
        assertNotNull(d.get("pictureImage"));
        d.command(OK);
        d.command(SHOW_PHOTO);
        assertNotNull(d.get("pictureImage"));
        d.command(OK);
        d.command(SEND);
        d.waitFor(Canvas.class);
        assertTrue(attachment(1).startsWith("3:\u0089PNG"));
    }

    @Test
    public void snapshotIsCopiedToTheBufferEndOnlyWhenItFits() throws Exception {
        new MidletDriver();
        Canvas canvas = new ChatCanvas(null);
        MediaPlayer player = new MediaPlayer();
        byte[] small = new byte[100];
        assertTrue(player.startCapture());
        assertTrue(player.showVideo(canvas, 0, 0, 10, 10));
        assertEquals(0, player.grabSnapshot(small));
        assertArrayEquals(new byte[100], small);
        byte[] buffer = new byte[128 << 10];
        assertTrue(player.startCapture());
        assertTrue(player.showVideo(canvas, 0, 0, 10, 10));
        int n = player.grabSnapshot(buffer);
        assertTrue(n > 100);
        assertEquals("\u0089PNG", new String(buffer, buffer.length - n, 4, "ISO-8859-1"));
        assertEquals(0, buffer[buffer.length - n - 1]);
    }

    @Test
    public void fileBrowserPathsAndParent() throws Exception {
        new File(PICTURES, "sub").mkdirs();
        new MidletDriver();
        FileBrowser files = new FileBrowser(null, null, "a:");
        files.listFiles(null);
        assertEquals("a:", files.getCurrentPath());
        files.listFiles("Pictures");
        assertEquals("sub", files.listFiles("sub").getTitle());
        assertEquals("a:\\Pictures\\sub", files.getCurrentPath());
        files.listFiles("..");
        assertEquals("a:\\Pictures", files.getCurrentPath());
        new File(PICTURES, "f.png").createNewFile();
        try {
            files.listFiles("f.png");
            fail();
        } catch (Exception e) {
            assertEquals("a:\\Pictures", files.getCurrentPath());
        }
        files.setCurrentPath("Pictures");
        assertEquals("a:", files.getCurrentPath());
    }

    @Test
    public void signalSoundsAfterARequest() throws Exception {
        MidletDriver d = new MidletDriver();
        d.choose(3, 0, 1);
        java.util.Set<Object> before = lines();
        d.login(url, "demo", "demo");
        assertTrue(soundStarts(before));
    }

    @Test
    public void systemInfoListsTheMediaTypesAndOkGoesBack() throws Exception {
        MidletDriver d = openMessage();
        d.key('1');
        d.waitFor(Canvas.class);
        d.command(OK);
        d.command(22);
        d.command(28);
        assertTrue(d.screen(), d.screen().contains("|audio/x-wav\t|audio/basic\t|audio/midi\t|audio/mid\t|video/mpeg\t|"));
        d.command(OK);
        assertTrue(d.screen(), d.screen().contains(MidletDriver.text(1, 2)));
    }
}
