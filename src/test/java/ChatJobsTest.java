/*
 * Tests that drive the chat MIDlet through a MidletDriver: they log in, press keys and commands,
 * and read the rendered screen as text. Each check is then made against the screen or against
 * replies fetched straight from the server with MidletDriver.post. The server, its port and url
 * come from ServerJobs. The helpers annWrites, openRoom and openAnnsMessage seed data and
 * navigate, and a test must call annWrites before openRoom for the new messages to be listed. The
 * picture, smiley and cancel tests also build images with AWT, swap the renderer and use raw
 * sockets.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The jobs that talk to the chat server, against its stand-in. */
public class ChatJobsTest extends ServerJobs {
    /**
     * Arguments for d.command() and d.has(), so each test names the command it picks instead of a
     * bare number.
     */
    static final int ENTER = 0, MESSAGES = 1, NEXT = 2, SEND = 3, BACK = 7, OK = 8, TEMPLATES = 9,
        EXIT = 11, USERS = 15, REPLY = 20, MENU = 22, CANCEL = 23, PROFILE = 24, REGISTER = 26,
        BOOKMARK = 27, FORGET = 31;

    @Test
    public void loginShowsRoomsOrTheError() throws Exception {
        MidletDriver d = new MidletDriver();
        d.login(url, "demo", "demo");
        // The screen text frames each item with '|', so the assertions match whole items such as
        // "| 4 |".
        assertTrue(d.screen(), d.screen().contains(MidletDriver.text(4, 1) + "| 4 |"));
        d.command(MENU);
        d.login(url, "demo", "wrong");
        assertTrue(d.screen(), d.screen().contains(MidletDriver.text(7, 40) + "|401|"));
        d.command(OK);
        // With the server stopped the next login cannot connect, which gives the text(7, 42)
        // message rather than the status-coded one above.
        server.stop(0);
        d.login(url, "demo", "demo");
        assertTrue(d.screen(), d.screen().contains(MidletDriver.text(7, 42)));
        // A reply that ends without the end marker holds only the bytes the server sent.
        HttpServer bare = HttpServer.create(new java.net.InetSocketAddress(0), 0);
        // Port 0 lets the system choose a free port, read back with getAddress().getPort().
        bare.createContext("/", ex -> {
            // The HTTP status is 200 and the declared length is 4, exactly "500" plus the byte 1
            // that ends the reply's status, with no end marker after it.
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("500\1".getBytes());
            ex.close();
        });
        bare.start();
        d.login("http://localhost:" + bare.getAddress().getPort() + "/", "demo", "demo");
        bare.stop(0);
        assertTrue(d.screen(), d.screen().contains(MidletDriver.text(7, 40) + "|500|"));
        // responseLength equals those 4 bytes, so nothing past the sent body is counted.
        assertEquals(4, d.get("responseLength"));
    }

    /**
     * Ends in '&' so the next form fields can be appended directly.
     */
    static final String ANN = "username=ann&password=a&";

    /** ann writes n messages to room 1. */
    void annWrites(int n, String text) throws Exception {
        // Run as demo, mode=10 creates ann. annWrites(0, "") therefore only creates ann, as the
        // register test relies on.
        MidletDriver.post(port, "mode=10&username=demo&password=demo&newname=ann&newpass=a&newuser_adres=Lane+1&newuser_sign=A.&newuser_about=x");
        for (int i = 1; i <= n; i++) {
            // Each text gets its number appended, so annWrites(20, "m") posts m1 to m20, and m20
            // is the newest.
            MidletDriver.post(port, "mode=3&" + ANN + "idgroup=1&size=1&type=0&asize=0&text=" + text + i);
        }
    }

    /** Logs in and opens room 1 (row 1; row 0 is the mailbox) and its newest message. */
    MidletDriver openRoom() throws Exception {
        MidletDriver d = new MidletDriver();
        d.login(url, "demo", "demo");
        d.command(ENTER);
        assertTrue(d.screen(), d.screen().startsWith(MidletDriver.text(5, 6)));
        d.key('6');
        assertTrue(d.screen(), d.screen().contains("|Lobby|"));
        return d;
    }

    @Test
    public void roomsStepAndTheBookmarkOpensAtTheNextLogin() throws Exception {
        annWrites(1, "hi");
        MidletDriver d = openRoom();
        d.key('6');
        assertTrue(d.screen(), d.screen().contains(" 3 |") && d.screen().contains("|\u0427\u0430\u0442|"));
        // Steps back to room 1 before bookmarking, so the later login must show ann's "hi1" from
        // that room.
        d.key('4');
        d.command(BOOKMARK);
        d.command(MENU);
        d.command(EXIT);
        // A new driver built with true still sees the bookmark, so it outlives the first driver;
        // after FORGET the same kind of login lands on the room list again.
        d = new MidletDriver(true);
        d.login(url, "demo", "demo");
        assertTrue(d.screen(), d.screen().contains("|hi1|"));
        d.command(FORGET);
        d.command(MENU);
        d.command(EXIT);
        d = new MidletDriver(true);
        d.login(url, "demo", "demo");
        assertTrue(d.screen(), d.screen().startsWith(MidletDriver.text(4, 0)));
    }

    private static int depth(MidletDriver d) throws Exception {
        // depth is private in ScrollText, so reflection reads it from the renderer the driver
        // holds.
        java.lang.reflect.Field f = ScrollText.class.getDeclaredField("depth");
        f.setAccessible(true);
        return f.getInt(d.get("renderer"));
    }

    @Test
    public void readStepsPagesScrollsAndChangesFont() throws Exception {
        annWrites(20, "m");
        MidletDriver d = openRoom();
        d.key('*');
        d.waitFor(Canvas.class);
        assertTrue(d.screen(), d.screen().contains("|m20|"));
        d.key('6');
        assertTrue(d.screen(), d.screen().contains("|m19|"));
        d.key('4');
        assertTrue(d.screen(), d.screen().contains("|m20|"));
        d.key('#');
        d.waitFor(Canvas.class);
        assertTrue(d.screen(), d.screen().contains("|m19|"));
        // Starting from m19, 14 presses of '6' reach m19 - 14 = m5, and NEXT then moves on to m4.
        for (int i = 0; i < 14; i++) d.key('6');
        assertTrue(d.screen(), d.screen().contains("|m5|"));
        d.command(NEXT);
        d.waitFor(Canvas.class);
        assertTrue(d.screen(), d.screen().contains("|m4|"));
        for (int i = 0; i < 4; i++) d.key('6');
        assertTrue(d.screen(), d.screen().contains("|m1|"));

        StringBuffer s = new StringBuffer();
        // 12000 copies of "word+" make 60000 characters; '+' decodes to a space in the form body,
        // so the message wraps over many pages.
        for (int i = 0; i < 12000; i++) s.append("word+");
        annWrites(1, s.toString());
        d.command(MESSAGES);
        d.waitFor(Canvas.class);
        d.screen();
        d.key('8');
        // '8' pages down by one and '2' pages back to 0.
        assertEquals(1, depth(d));
        d.key('2');
        assertEquals(0, depth(d));
        // Paging stops at the last page start that the renderer can keep.
        for (int i = 0; i < 120; i++) {
            // Painting before each key lets the renderer lay out the page it is on; after 120
            // presses depth rests at 98, so the last presses leave it unchanged.
            d.paint();
            d.key('8');
        }
        assertEquals(98, depth(d));
        int height = ((BitmapFont)d.get("font")).getHeight();
        // '5' changes the font, shown by a different line height.
        d.key('5');
        assertTrue(height != ((BitmapFont)d.get("font")).getHeight());
    }

    /** The rows of a reply, fields joined by '/', rows by '|'. */
    String rows(String body) throws Exception {
        String r = MidletDriver.post(port, body);
        // Drops the status up to the first byte 1, then maps field ends to '/' and row ends to
        // '|'; for example "200\1a\2b\2\1" becomes "a/b/|".
        return r.substring(r.indexOf(1) + 1).replace('\2', '/').replace('\1', '|');
    }

    @Test
    public void writeWithATemplateAndRefuseAnEmptyText() throws Exception {
        MidletDriver d = openRoom();
        d.key('7');
        d.select(4);
        d.type(0, "Hello from a template");
        d.command(OK);
        d.command(BACK);
        d.key('*');
        d.waitFor(Canvas.class);
        assertTrue(d.screen(), d.screen().contains(MidletDriver.text(6, 5)));
        d.key('0');
        TextBox box = (TextBox)d.current();
        box.setString("");
        d.command(SEND);
        assertTrue(d.screen(), d.screen().contains(MidletDriver.text(7, 41)));
        // Reads the room list from the server directly, independent of what the screen shows after
        // the refusal.
        assertTrue(rows("mode=1&username=demo&password=demo").contains("|Lobby/1/0/"));
        d.command(OK);
        d.key('0');
        // The template stored earlier is offered again and fills the text box unchanged.
        d.command(TEMPLATES);
        d.select(0);
        d.command(OK);
        assertEquals("Hello from a template", ((TextBox)d.current()).getString());
        d.command(SEND);
        d.waitFor(Canvas.class);
        assertTrue(d.screen(), d.screen().contains("|Hello from a template|"));
    }

    /** Logs in and opens ann's newest message in room 1, longer than a form line. */
    MidletDriver openAnnsMessage() throws Exception {
        // Longer than eighty characters; each '+' becomes a space on the server.
        annWrites(1, "a+long+message+that+goes+on+and+on+past+eighty+characters,+as+chat+messages+often+do+");
        MidletDriver d = openRoom();
        d.command(MESSAGES);
        d.waitFor(Canvas.class);
        return d;
    }

    @Test
    public void privateMessageGoesToTheAuthorAndShowsTheMailbox() throws Exception {
        MidletDriver d = openAnnsMessage();
        d.command(REPLY);
        // An empty body is refused with the same text(7, 41) as an empty room message.
        d.type(2, "");
        d.command(SEND);
        assertTrue(d.screen(), d.screen().contains(MidletDriver.text(7, 41)));
        d.command(OK);
        d.command(REPLY);
        d.type(1, "About hi");
        d.type(2, "Just to you");
        d.command(SEND);
        d.waitFor(Canvas.class);
        assertTrue(d.screen(), d.screen().startsWith(MidletDriver.text(5, 6)));
        assertTrue(d.screen(), d.screen().contains("|Just to you|"));
        // Logging in as ann and reading her mailbox (idgroup=-1) confirms the subject, the sender
        // demo and the body arrived.
        assertTrue(rows("mode=2&" + ANN + "msgcount=0&size=5&idgroup=-1").contains("/About hi/demo/Just to you/1/"));
    }

    @Test
    public void userInfoAndRoomUsers() throws Exception {
        MidletDriver d = openAnnsMessage();
        d.key('1');
        d.waitFor(Canvas.class);
        assertTrue(d.screen(), d.screen().startsWith(MidletDriver.text(9, 0)));
        assertTrue(d.screen(), d.screen().contains("|ann|") && d.screen().contains("|Lane 1|") && d.screen().contains("|A.|"));
        d.command(OK);
        // demo posts in room 1 so that both ann and demo appear in the room's user list.
        MidletDriver.post(port, "mode=3&username=demo&password=demo&idgroup=1&type=0&asize=0&text=me+too");
        d.command(USERS);
        d.waitFor(Canvas.class);
        assertTrue(d.screen(), d.screen().startsWith(MidletDriver.text(10, 0)));
        assertTrue(d.screen(), d.screen().contains("|ann|") && d.screen().contains("|demo|"));
        // ann sends to iduser=1, so the mailbox reached through row 0 holds a message whose author
        // info shows "Lane 1".
        MidletDriver.post(port, "mode=9&" + ANN + "idgroup=-1&iduser=1&pm_sub=Hi&pm_text=to+you");
        d.command(OK);
        d.command(MENU);
        d.command(ENTER);
        d.key('4');
        assertTrue(d.screen(), d.screen().startsWith(MidletDriver.text(5, 6)));
        d.command(MESSAGES);
        d.waitFor(Canvas.class);
        d.key('1');
        d.waitFor(Canvas.class);
        assertTrue(d.screen(), d.screen().startsWith(MidletDriver.text(9, 0)) && d.screen().contains("|Lane 1|"));
    }

    @Test
    public void registerThenProfileWithANewPassword() throws Exception {
        // Only creates ann, so registering "ann" below is refused with 409.
        annWrites(0, "");
        MidletDriver d = new MidletDriver();
        d.login(url, "demo", "demo");
        d.command(MENU);
        d.command(REGISTER);
        // Sending the empty form leaves the Form on screen.
        d.command(SEND);
        assertTrue(d.current() instanceof Form);
        d.type(0, "ann");
        d.type(1, "b");
        d.command(SEND);
        d.waitFor(Canvas.class);
        assertTrue(d.screen(), d.screen().contains(MidletDriver.text(7, 40) + "|409|"));
        d.command(OK);
        d.command(REGISTER);
        d.type(0, "bob");
        d.type(1, "b");
        d.type(2, "Hill 2");
        d.command(SEND);
        d.waitFor(Canvas.class);
        assertTrue(d.has(PROFILE) && !d.has(REGISTER));
        d.command(PROFILE);
        d.waitFor(Form.class);
        d.type(1, "c");
        d.type(3, "Bob.");
        d.command(SEND);
        d.waitFor(Canvas.class);
        // Logging in with the new password "c" proves the change, and the reply also carries the
        // new about text.
        assertTrue(rows("mode=6&username=bob&password=c").startsWith("bob/Hill 2/Bob./"));
        d.key('9');
        d.waitFor(Canvas.class);
        assertTrue(d.screen(), d.screen().contains(MidletDriver.text(4, 1)));
    }

    static String picture(String format, int width) throws Exception {
        // Red from x 0 to 175 and blue from x 176 on, so panning across column 176 switches
        // colour.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, width, 200);
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(176, 0, width - 176, 200);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, format, out);
        // Escaping '+' as %2B keeps form decoding from turning it into a space.
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray()).replace("+", "%2B");
    }

    static boolean near(int colour, int pixel) {
        for (int s = 0; s < 24; s += 8) {
            // Each 8-bit channel may differ by up to 40, which leaves room for lossy JPEG colours.
            if (Math.abs((colour >> s & 255) - (pixel >> s & 255)) > 40) return false;
        }
        return true;
    }

    @Test
    public void picturesAreShownAndPanned() throws Exception {
        String[] formats = {"jpg", "gif", "jpg", "png"};
        for (int i = 0; i < formats.length; i++) {
            // The type for picture i is "2123".charAt(i): jpg 2, gif 1, jpg 2, png 3.
            MidletDriver.post(port, "mode=3&username=demo&password=demo&idgroup=1&text=p" + i + "&type=" + "2123".charAt(i) + "&asize=1&data=" + picture(formats[i], 400));
        }
        MidletDriver d = openRoom();
        for (int i = formats.length - 1; i >= 0; i--) {
            if (i == 0) d.choose(2, 0, 1);
            d.key('*');
            d.waitFor(Canvas.class);
            // p3 is the newest, so 3 - i presses of '6' reach p_i; for i = 0 that is 3 presses.
            for (int k = i; k < 3; k++) d.key('6');
            assertTrue(d.screen(), d.screen().contains("|p" + i + "|"));
            d.key('3');
            d.waitFor(Canvas.class);
            // Only picture 0, opened after choose(2, 0, 1), is expected to go through the
            // gifDecoder field.
            assertEquals(i == 0, d.get("gifDecoder") != null);
            // Index 88 * 176 + 170 is row 88, column 170 of a 176-wide frame: red at rest, blue
            // after '6' pans right, red again after '4'.
            assertTrue(near(0xff0000, d.paint()[88 * 176 + 170]));
            d.key('6');
            assertTrue(near(0x0000ff, d.paint()[88 * 176 + 170]));
            d.key('4');
            assertTrue(near(0xff0000, d.paint()[88 * 176 + 170]));
            d.command(OK);
        }
    }

    @Test
    public void smileysAreDrawnWhenTheViewSettingHasThemOn() throws Exception {
        annWrites(1, "smile+:)+");
        MidletDriver d = openRoom();
        d.key('*');
        d.waitFor(Canvas.class);
        assertTrue(d.count(0xffe680) > 100);
        // A smiley that would pass the end of a line moves whole to the next one.
        for (int k = 0; k < 40; k++) {
            ScrollText text = new ScrollText((BitmapFont)d.get("font"), 0, 0);
            text.setBounds(0, 0, 176, 176);
            text.setDecorator((ImageTable)d.get("smileyTable"));
            text.addItem(new ByteSequence(("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx".substring(k) + ":)").getBytes(), 0xffffff, 0));
            d.set("renderer", text);
            assertEquals("k=" + k, 144, d.count(0xffe680));
        }
        // With this view setting no smiley pixels are drawn.
        d.choose(2, 3, 0);
        d.key('*');
        d.waitFor(Canvas.class);
        assertEquals(0, d.count(0xffe680));
    }

    @Test
    public void cancelStopsTheRequest() throws Exception {
        // The socket accepts but never replies, so the request stays open until CANCEL.
        final java.net.ServerSocket silent = new java.net.ServerSocket(0);
        MidletDriver d = new MidletDriver();
        d.connect("http://localhost:" + silent.getLocalPort() + "/chat/index.php", "demo", "demo");
        d.key('9');
        // Accepting first makes sure the request has reached the socket before it is cancelled.
        java.net.Socket s = silent.accept();
        d.command(CANCEL);
        d.waitFor(Canvas.class);
        assertTrue(d.screen(), d.screen().contains(MidletDriver.text(7, 41)));
        assertFalse(d.requestRuns());
        s.close();
        silent.close();
    }
}
