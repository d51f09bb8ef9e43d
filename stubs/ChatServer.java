/*
 * Serves the chat protocol over HTTP on the loopback address, keeping users, rooms and messages
 * only in memory, so each new server starts from the same fixed data. index joins the query string
 * to the form body, decodes the pairs from windows-1251 escapes and runs answer under the object's
 * lock. answer checks the login first on every mode, even mode 10, then writes rows whose fields
 * each end with byte 2 and which each end with byte 1. The reply is the status code, byte 1, the
 * rows only when the code is 200, then byte 3, and it always goes out as HTTP 200. A Fail sets the
 * code, and any other RuntimeException gives 400. show returns a room message's attachment with a
 * real HTTP status, and for types 1 to 3 it picks the image type from the data's leading bytes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in of the chat server, which can't be had here. It answers the protocol of
 * shared/PROTOCOL.md at /chat/index.php (modes 1 to 10) and /chat/show.php, with all its
 * state in memory: each start() begins afresh with the account demo/demo and three empty rooms.
 */
public class ChatServer {
  static final Charset CP = Charset.forName("windows-1251");

  static class User {
    String id, name, pass, adres = "", sign = "", about = "";
    List<Msg> box = new ArrayList<Msg>(); // private mailbox
  }

  static class Room {
    String id, name;
    List<Msg> msgs = new ArrayList<Msg>();
  }

  static class Msg {
    int id, num;
    User from;
    String subject = "", text, time, type = "0";
    byte[] data; // attachment, null for none
  }

  /** A protocol status other than 200. */
  static class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final String code;
    Fail(String code) { super(code); this.code = code; }
  }

  final List<User> users = new ArrayList<User>();
  final List<Room> rooms = new ArrayList<Room>();
  final Map<String, Msg> byId = new HashMap<String, Msg>(); // room messages by id
  int lastMsgId = 0;

  ChatServer() {
    addUser("demo", "demo");
    addRoom("Lobby");
    addRoom("\u0427\u0430\u0442"); // "Chat" in Russian
    addRoom("Games");
  }

  public static HttpServer start(int port) throws IOException {
    final ChatServer chat = new ChatServer();
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/chat/index.php", ex -> chat.index(ex));
    server.createContext("/chat/show.php", ex -> chat.show(ex));
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer server = start(port);
    System.out.println("ChatServer listening on http://127.0.0.1:"
        + server.getAddress().getPort() + "/chat/index.php");
  }

  User addUser(String name, String pass) {
    User u = new User();
    u.id = String.valueOf(users.size() + 1);
    u.name = name;
    u.pass = pass;
    users.add(u);
    return u;
  }

  void addRoom(String name) {
    Room r = new Room();
    r.id = String.valueOf(rooms.size() + 1);
    r.name = name;
    rooms.add(r);
  }

  // ---- HTTP ----

  void index(HttpExchange ex) throws IOException {
    String raw = new String(readAll(ex.getRequestBody()), "ISO-8859-1");
    String query = ex.getRequestURI().getRawQuery();
    if (query != null) raw = query + "&" + raw;
    ByteArrayOutputStream rows = new ByteArrayOutputStream();
    String code = "200";
    synchronized (this) {
      try {
        answer(parse(raw), rows);
      } catch (Fail f) {
        code = f.code;
      } catch (RuntimeException e) { // bad numbers, bad base64
        code = "400";
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(code.getBytes("US-ASCII"));
    out.write(1);
    if (code.equals("200")) rows.writeTo(out);
    out.write(3);
    send(ex, 200, "application/octet-stream", out.toByteArray());
  }

  void show(HttpExchange ex) throws IOException {
    int status = 200;
    String type = "text/plain";
    byte[] body;
    synchronized (this) {
      try {
        Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
        login(p);
        Msg m = byId.get(p.get("messageid"));
        if (m == null || m.data == null) throw new Fail("404");
        type = contentType(m);
        body = m.data;
      } catch (Fail f) {
        status = Integer.parseInt(f.code);
        body = f.code.getBytes("US-ASCII");
      }
    }
    send(ex, status, type, body);
  }

  static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length);
    OutputStream os = ex.getResponseBody();
    os.write(body);
    os.close();
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
    return out.toByteArray();
  }

  /** Splits a=b&c=d at '&' and each pair at its first '='; values decoded from windows-1251. */
  static Map<String, String> parse(String raw) {
    Map<String, String> p = new HashMap<String, String>();
    if (raw == null) return p;
    for (String pair : raw.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      String key = eq < 0 ? unescape(pair) : unescape(pair.substring(0, eq));
      if (!p.containsKey(key)) p.put(key, eq < 0 ? "" : unescape(pair.substring(eq + 1)));
    }
    return p;
  }

  static String unescape(String s) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '+') {
        b.write(' ');
      } else if (c == '%') {
        if (i + 2 >= s.length()) throw new Fail("400");
        int hi = Character.digit(s.charAt(i + 1), 16), lo = Character.digit(s.charAt(i + 2), 16);
        if (hi < 0 || lo < 0) throw new Fail("400");
        b.write(hi * 16 + lo);
        i += 2;
      } else {
        b.write(c);
      }
    }
    return new String(b.toByteArray(), CP);
  }

  // ---- the protocol ----

  void answer(Map<String, String> p, ByteArrayOutputStream out) {
    User me = login(p);
    String mode = p.containsKey("mode") ? p.get("mode") : "";
    switch (mode) {
      case "1":
        row(out, "Private", "-1", String.valueOf(me.box.size()), lastTime(me.box));
        for (Room r : rooms) {
          row(out, r.name, r.id, String.valueOf(r.msgs.size()), lastTime(r.msgs));
        }
        break;
      case "2":
        list(out, me, p.get("idgroup"), number(p, "msgcount", 0), number(p, "size", 15));
        break;
      case "3": {
        Room r = room(p.get("idgroup"));
        String text = clean(p.get("text")), type = clean(p.get("type"));
        String data = p.containsKey("data") ? p.get("data").replaceAll("\\s", "") : "";
        byte[] bytes = null;
        if (!data.isEmpty() && !type.isEmpty() && !type.equals("0")) {
          bytes = Base64.getDecoder().decode(data); // bad base64: 400
          if (bytes.length == 0) throw new Fail("400");
        }
        if (text.isEmpty() && bytes == null) throw new Fail("400");
        Msg m = newMsg(me, "", text);
        if (bytes != null) {
          m.data = bytes;
          m.type = type;
        }
        m.num = r.msgs.size() + 1;
        r.msgs.add(m);
        byId.put(String.valueOf(m.id), m);
        list(out, me, r.id, 0, number(p, "size", 15));
        break;
      }
      case "4": {
        Msg m = byId.get(p.get("messageid"));
        if (m == null || m.data == null) throw new Fail("404");
        row(out, String.valueOf(m.id), "file" + m.id, m.type,
            Base64.getEncoder().encodeToString(m.data));
        break;
      }
      case "5":
        profile(out, user(p.get("iduser")));
        break;
      case "6":
        profile(out, me);
        break;
      case "7": {
        String pass = clean(p.get("newpass"));
        if (!pass.isEmpty()) me.pass = pass;
        if (p.containsKey("newuser_adres")) me.adres = clean(p.get("newuser_adres"));
        if (p.containsKey("newuser_sign")) me.sign = clean(p.get("newuser_sign"));
        if (p.containsKey("newuser_about")) me.about = clean(p.get("newuser_about"));
        break;
      }
      case "8": {
        Set<String> names = new LinkedHashSet<String>();
        for (Msg m : messages(me, p.get("idgroup"))) names.add(m.from.name);
        for (String n : names) row(out, n);
        break;
      }
      case "9": {
        User to = user(p.get("iduser"));
        String text = clean(p.get("pm_text"));
        if (text.isEmpty()) throw new Fail("400");
        Msg m = newMsg(me, clean(p.get("pm_sub")), text);
        deliver(me, m);
        if (to != me) deliver(to, m);
        list(out, me, "-1", 0, number(p, "size", 15));
        break;
      }
      case "10": {
        String name = clean(p.get("newname")), pass = clean(p.get("newpass"));
        if (name.isEmpty() || pass.isEmpty()) throw new Fail("400");
        if (find(name) != null) throw new Fail("409");
        User u = addUser(name, pass);
        u.adres = clean(p.get("newuser_adres"));
        u.sign = clean(p.get("newuser_sign"));
        u.about = clean(p.get("newuser_about"));
        break;
      }
      default:
        throw new Fail("400");
    }
  }

  User login(Map<String, String> p) {
    User u = find(p.get("username"));
    if (u == null || !u.pass.equals(p.get("password"))) throw new Fail("401");
    return u;
  }

  User find(String name) {
    for (User u : users) if (u.name.equalsIgnoreCase(name)) return u;
    return null;
  }

  User user(String id) {
    for (User u : users) if (u.id.equals(id)) return u;
    throw new Fail("404");
  }

  Room room(String id) {
    for (Room r : rooms) if (r.id.equals(id)) return r;
    throw new Fail("404");
  }

  /** A mailbox when the id holds '-', else a room. */
  List<Msg> messages(User me, String id) {
    if (id != null && id.contains("-")) return me.box;
    return room(id).msgs;
  }

  /** At most size messages, newest first; all of them, or those numbered below before. */
  void list(ByteArrayOutputStream out, User me, String id, int before, int size) {
    List<Msg> msgs = messages(me, id);
    boolean box = msgs == me.box;
    if (size <= 0) size = 15;
    for (int i = msgs.size() - 1, n = 0; i >= 0 && n < size; i--) {
      Msg m = msgs.get(i);
      if (before > 0 && m.num >= before) continue;
      n++;
      String id0 = String.valueOf(m.id), num = String.valueOf(m.num);
      if (box) {
        row(out, id0, num, m.subject, m.from.name, m.text, m.from.id, m.time);
      } else {
        row(out, id0, num, m.from.name, m.text, m.from.id, m.time, m.type,
            String.valueOf(m.data == null ? 0 : m.data.length));
      }
    }
  }

  void profile(ByteArrayOutputStream out, User u) {
    row(out, u.name, u.adres, u.sign, u.about);
  }

  Msg newMsg(User from, String subject, String text) {
    Msg m = new Msg();
    m.id = ++lastMsgId;
    m.from = from;
    m.subject = subject;
    m.text = text;
    m.time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    return m;
  }

  /** Puts a copy of the private message into the user's mailbox, numbered there. */
  static void deliver(User u, Msg pm) {
    Msg m = new Msg();
    m.id = pm.id;
    m.num = u.box.size() + 1;
    m.from = pm.from;
    m.subject = pm.subject;
    m.text = pm.text;
    m.time = pm.time;
    u.box.add(m);
  }

  static String lastTime(List<Msg> msgs) {
    return msgs.isEmpty() ? "" : msgs.get(msgs.size() - 1).time;
  }

  static int number(Map<String, String> p, String key, int dflt) {
    String v = p.get(key);
    if (v == null || v.isEmpty()) return dflt;
    try {
      return Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      throw new Fail("400");
    }
  }

  /** Text without the bytes 1, 2 and 3 that end fields, rows and replies. */
  static String clean(String s) {
    return s == null ? "" : s.replaceAll("[\\x01-\\x03]", "");
  }

  static String contentType(Msg m) {
    if (!m.type.equals("1") && !m.type.equals("2") && !m.type.equals("3")) return m.type;
    byte[] d = m.data;
    if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
    if (d.length > 2 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8) return "image/jpeg";
    if (d.length > 4 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
      return "image/png";
    }
    if (d.length > 2 && d[0] == 'B' && d[1] == 'M') return "image/bmp";
    return m.type.equals("1") ? "image/gif" : m.type.equals("2") ? "image/jpeg" : "image/png";
  }

  static void row(ByteArrayOutputStream out, String... fields) {
    for (String f : fields) {
      byte[] b = clean(f).getBytes(CP);
      out.write(b, 0, b.length);
      out.write(2);
    }
    out.write(1);
  }
}
