/*
 * Starts the MIDlet through MidletDriver and checks the guest's main menu, the settings forms, and
 * values saved and read back after a restart in the same emulator. It also covers statistics
 * written at exit, help and system info. The constants are indices into the label table that
 * MidletDriver.command matches by text, and text(line, col) supplies the strings expected on
 * screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Start, settings, statistics, system info, help and exit, from the MIDlet's start. */
public class StartSettingsTest {
    static final int ENTER = 0, SETTINGS = 4, HELP = 5, STATISTICS = 6, BACK = 7, OK = 8, SAVE = 10,
        EXIT = 11, PROFILE = 24, REGISTER = 26, SYSTEM_INFO = 28;

    @Test
    public void startShowsTheMainMenuForTheGuest() throws Exception {
        MidletDriver d = new MidletDriver();
        assertTrue(d.screen().startsWith(MidletDriver.text(1, 1)));
        assertTrue(d.screen().contains(MidletDriver.text(1, 2)));
        int[] labels = {ENTER, REGISTER, SETTINGS, SYSTEM_INFO, HELP, STATISTICS, EXIT};
        for (int i = 0; i < labels.length; i++) {
            assertTrue(MidletDriver.LABELS.elementAt(labels[i]).toString(), d.has(labels[i]));
        }
        // Before any login the guest menu has no profile command.
        assertFalse(d.has(PROFILE));
    }

    private static String field(MidletDriver d, int item) {
        return ((TextField)((Form)d.current()).get(item)).getString();
    }

    @Test
    public void settingsAreClampedKeptSavedAndReadBack() throws Exception {
        MidletDriver d = new MidletDriver();
        d.key('7');
        List list = (List)d.current();
        // Each of the five settings rows opens a form titled with that row, and BACK returns to
        // the same List instance.
        assertEquals(5, list.size());
        for (int i = 0; i < 5; i++) {
            d.select(i);
            assertEquals(list.getString(i), ((Form)d.current()).getTitle());
            d.command(BACK);
            assertSame(list, d.current());
        }
        d.select(0);
        d.type(0, "http://localhost:1/chat/index.php");
        d.command(OK);
        d.select(1);
        // Typed 99 and 7 read back as 50 and 40.
        d.type(0, "99");
        d.type(1, "7");
        d.command(OK);
        d.select(3);
        ((ChoiceGroup)((Form)d.current()).get(0)).setSelectedIndex(1, true);
        // The 50 typed here reads back as 100 after the restart.
        d.type(2, "50");
        d.command(OK);
        d.select(4);
        d.type(2, "hello");
        d.command(OK);
        d.select(1);
        assertEquals("50", field(d, 0));
        assertEquals("40", field(d, 1));
        d.command(BACK);
        // SAVE comes before EXIT; the restart below reads the same record store, so only saved
        // values can reappear.
        d.command(SAVE);
        d.command(EXIT);

        // The true flag restarts the MIDlet in the running emulator instead of starting a new one.
        d = new MidletDriver(true);
        d.key('7');
        d.select(0);
        assertEquals("http://localhost:1/chat/index.php", field(d, 0));
        d.command(BACK);
        d.select(1);
        assertEquals("50", field(d, 0));
        d.command(BACK);
        d.select(3);
        assertEquals(1, ((ChoiceGroup)((Form)d.current()).get(0)).getSelectedIndex());
        assertEquals("100", field(d, 2));
        d.command(BACK);
        d.select(4);
        assertEquals("hello", field(d, 2));
    }

    @Test
    public void exitWritesLaunchesTimeAndFont() throws Exception {
        MidletDriver d = new MidletDriver();
        d.key('5');
        d.command(EXIT);
        d = new MidletDriver(true);
        // After the restart the font in use has the height of the one loaded from font1.dat.
        assertEquals(new BitmapFont("/font1.dat").getHeight(), ((BitmapFont)d.get("font")).getHeight());
        d.command(STATISTICS);
        String s = d.screen();
        assertTrue(s.startsWith(MidletDriver.text(3, 1)));
        // After one earlier exit the statistics show a count of 1 beside that label, and a time
        // starting 00:00:.
        assertTrue(s.contains(MidletDriver.text(7, 35) + "|1|"));
        assertTrue(s.contains(MidletDriver.text(7, 36) + "|00:00:"));
        d.command(OK);
        assertTrue(d.screen().contains(MidletDriver.text(1, 2)));
    }

    @Test
    public void helpAndSystemInfo() throws Exception {
        MidletDriver d = new MidletDriver();
        d.command(HELP);
        assertTrue(d.screen().startsWith(MidletDriver.text(2, 1)));
        d.command(OK);
        d.command(SYSTEM_INFO);
        String s = d.screen();
        assertTrue(s.startsWith(MidletDriver.text(7, 48)));
        assertTrue(s.contains(MidletDriver.text(7, 25) + "|" + Runtime.getRuntime().totalMemory()));
        // 176*176 matches the image size MidletDriver.paint draws into.
        assertTrue(s.contains(MidletDriver.text(7, 34) + "|176*176|"));
    }
}
