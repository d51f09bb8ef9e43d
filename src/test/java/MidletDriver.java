import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator headless and drives it as the phone does: commands by label
 * through commandAction, keys through the canvas, text into the forms.
 */
class MidletDriver {
    static final Vector LABELS = new RecordFile("/strings.dat").getAllByType(0);
    final TMessengerMIDlet midlet;
    final Display display;

    MidletDriver() throws Exception {
        this(false);
    }

    /** With again set, starts the MIDlet anew in the same emulator, on the same record store. */
    MidletDriver(boolean again) throws Exception {
        if (again) {
            ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } else {
            Headless.main(new String[] {"--appclassloader", "system", "TMessengerMIDlet"});
        }
        midlet = (TMessengerMIDlet)MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        ((SplashCanvas)current()).keyPressed('5');
        waitFor(ChatCanvas.class);
    }

    /** The screen shown once the events queued so far have run. */
    Displayable current() {
        final Object[] done = new Object[1];
        display.callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = this;
                    done.notify();
                }
            }
        });
        synchronized (done) {
            try {
                if (done[0] == null) done.wait(5000);
            } catch (InterruptedException e) {
            }
        }
        return display.getCurrent();
    }

    Object get(String name) throws Exception {
        Field f = TMessengerMIDlet.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet);
    }

    void set(String name, Object value) throws Exception {
        Field f = TMessengerMIDlet.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(midlet, value);
    }

    /** Waits until the screen is of that type and no request runs. */
    Displayable waitFor(Class type) throws Exception {
        for (int i = 0; i < 500; i++) {
            Displayable d = current();
            if (type.isInstance(d) && ((Integer)get("mode")).intValue() != 5 && !requestRuns()) {
                Thread.sleep(20);
                if (d == current()) return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getSimpleName() + " but " + current() + " " + screen());
    }

    boolean requestRuns() throws Exception {
        Object requestThread = get("requestThread");
        if (requestThread == null) return false;
        Field f = HttpRequestThread.class.getDeclaredField("thread");
        f.setAccessible(true);
        return ((Thread)f.get(requestThread)).isAlive();
    }

    boolean has(int label) throws Exception {
        return find(label) != null;
    }

    private Command find(int label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector)m.invoke(current());
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command)commands.elementAt(i);
            if (c.getLabel().equals(LABELS.elementAt(label))) return c;
        }
        return null;
    }

    /** Gives the command with that label index on the current screen. */
    void command(int label) throws Exception {
        Command c = find(label);
        if (c == null) throw new AssertionError("no command " + LABELS.elementAt(label) + " on " + screen());
        midlet.commandAction(c, current());
    }

    /** Picks a row of the current list as its select key does. */
    void select(int row) {
        List list = (List)current();
        list.setSelectedIndex(row, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    /** Picks choice index of item in settings form row, then OK and back to the menu. */
    void choose(int row, int item, int index) throws Exception {
        key('7');
        select(row);
        ((ChoiceGroup)((Form)current()).get(item)).setSelectedIndex(index, true);
        command(8);
        command(7);
    }

    void key(int keyCode) {
        ((ChatCanvas)current()).keyPressed(keyCode);
    }

    void type(int item, String text) {
        ((TextField)((Form)current()).get(item)).setString(text);
    }

    /** Paints the canvas as the phone does and gives its pixels. */
    int[] paint() {
        Image image = Image.createImage(176, 176);
        midlet.paintScreen(image.getGraphics());
        int[] rgb = new int[176 * 176];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 176);
        return rgb;
    }

    int count(int colour) {
        int[] rgb = paint();
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == colour) n++;
        }
        return n;
    }

    /** The text that the canvas shows, headers and items joined. */
    String screen() throws Exception {
        paint();
        Object renderer = get("renderer");
        if (renderer == null) return "";
        StringBuffer s = new StringBuffer();
        for (int k = 0; k < 2; k++) {
            Field f = ScrollText.class.getDeclaredField(k == 0 ? "headers" : "items");
            f.setAccessible(true);
            Vector v = (Vector)f.get(renderer);
            for (int i = 0; i < v.size(); i++) {
                ByteSequence b = (ByteSequence)v.elementAt(i);
                byte[] bytes = new byte[b.size()];
                for (int j = 0; j < bytes.length; j++) bytes[j] = b.byteAt(j);
                s.append(RecordFile.decode(bytes)).append('|');
            }
        }
        return s.toString();
    }

    /** Sets Settings > Connection and logs in with key 9. */
    void login(String url, String user, String password) throws Exception {
        connect(url, user, password);
        key('9');
        waitFor(ChatCanvas.class);
    }

    void connect(String url, String user, String password) throws Exception {
        key('7');
        select(0);
        type(0, url);
        type(1, user);
        type(2, password);
        command(8);
        command(7);
    }

    /** Posts a request of the chat protocol as a plain HTTP POST; the reply in ISO-8859-1. */
    static String post(int port, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL("http://localhost:" + port + "/chat/index.php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("midlet=0.32&" + body).getBytes("ISO-8859-1"));
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) out.write(b);
        return out.toString("ISO-8859-1");
    }

    static String text(int line, int col) {
        return new RecordFile("/strings.dat").getString(line, col);
    }
}
