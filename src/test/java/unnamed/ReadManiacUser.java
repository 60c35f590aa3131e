package unnamed;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import emu.Phone;

/** Drives ReadManiac in headless MicroEmulator: keys (MicroEmulator's codes, res/config.txt's map), menus, books, screen texts, a 127.0.0.1 web server. */
final class ReadManiacUser {
    /**
     * 48 to 53 are the ASCII digits '0' to '5', 35 is '#' and 42 is '*'.
     */
    static final int UP = -1, DOWN = -2, SELECT = -5, CANCEL = -7, POUND = 35, STATISTICS = 48, GOTO = 49, SEARCH = 51,
            SLIDESHOW1 = 52, SLIDESHOW2 = 53, DELAYPAGE = 42;
    static final String BOOK_NAME = "A-WIDE-WWWWWWWWWWWW-BOOK.TXT"; // wider than the info screen
    /** Texts drawn with the menu font (menus, messages, status bar) since the last clear. */
    static final Vector shown = new Vector();
    static HttpServer server;
    static String base;

    /** Keeps what the menu font draws, as text. */
    static final class Seen extends TMyFont {
        final TMyFont f;

        Seen(TMyFont f) {
            this.f = f;
            height = f.height;
        }

        /**
         * Only drawString is recorded; drawBytes draws without keeping the bytes.
         */
        public void drawString(Graphics g, int x, int y, String s) {
            shown.addElement(s);
            f.drawString(g, x, y, s);
        }

        public void drawBytes(Graphics g, int x, int y, byte[] b, int i, int n, boolean r, boolean o) {
            f.drawBytes(g, x, y, b, i, n, r, o);
        }

        public int measure(byte[] b, int n) {
            return f.measure(b, n);
        }

        public int stringWidth(String s) {
            return f.stringWidth(s);
        }

        public int charWidth(byte b) {
            return f.charWidth(b);
        }
    }

    /** Starts the reader once in this JVM (the emulator keeps one MIDlet per JVM). */
    static void start() throws Exception {
        // A null canvas also follows a quit, and then the reader is started anew.
        if (MIDlet1.canvas == null) {
            Phone.start("unnamed.MIDlet1");
            idle();
            // Wrapped once per start: wrapping an already wrapped font would record every text
            // twice.
            TMenu.font = new Seen(TMenu.font);
        }
    }

    /** Starts the reader, puts a 30,000-byte book with "needle" at 4093 and 20476 into storage, opens it from the File menu. */
    static void startWithBook() throws Exception {
        start();
        StringBuffer sb = new StringBuffer();
        for (int i = 1000; sb.length() < 30000; i++) {
            sb.append("Line " + i + " of the test book.\r\n");
        }
        byte[] b = sb.toString().substring(0, 30000).getBytes("ISO-8859-1");
        // The copies keep the length at 30,000, and each straddles a multiple of 4096 (4093 to
        // 4098, 20476 to 20481).
        System.arraycopy("needle".getBytes(), 0, b, 4093, 6);
        System.arraycopy("needle".getBytes(), 0, b, 20476, 6);
        TMyFile f = TMyMMCFile.open(BOOK_NAME);
        f.write(b, 0, b.length);
        f.close();
        fileMenu(4, SELECT); // the only book
        Phone.waitFor(() -> Displayable1.filePath.equals(BOOK_NAME), 5000);
        idle();
    }

    /** Waits until the reader shows a page and its loader rests. */
    static void idle() throws Exception {
        Phone.waitFor(() -> Displayable1.state == 0 && Displayable1.pageLoader.isIdle() && Phone.current() == MIDlet1.canvas, 30000);
    }

    /** Waits until the given milliseconds have passed since the reader took the last key (it drops keys closer than 50 ms). */
    static void gap(long ms) throws Exception {
        // With the last key at t, ms 600 and now t + 200, this sleeps 400 ms.
        long wait = Displayable1.lastKeyTime + ms - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
    }

    /** A key press in a menu or on the page, and the reader's answer to it (a running slideshow turns pages by itself). */
    static void key(int code) throws Exception {
        gap(100);
        // Comparing against the previous lastKeyTime tells the wait below that the reader took
        // this key, not an earlier one.
        final long last = Displayable1.lastKeyTime;
        Phone.key(code);
        Phone.waitFor(() -> Displayable1.lastKeyTime != last, 5000);
        // Gives the reader 30 ms to start acting on the key before the rest check.
        Thread.sleep(30);
        // Done when no key action is pending and the reader runs a slideshow, is in state 3 or 12,
        // or shows a page with its loader idle.
        Phone.waitFor(() -> Displayable1.keyAction == 0 && (Displayable1.slideIndex != 0 || Displayable1.state == 3
                || Displayable1.state == 12 || Displayable1.state == 0 && Displayable1.pageLoader.isIdle()), 30000);
    }

    /** A page key pressed once, long enough after the last not to count as held. */
    static void turn(int code) throws Exception {
        gap(600);
        key(code);
    }

    /** The input screen, once shown. */
    static TextBox input() throws Exception {
        Phone.waitFor(() -> Phone.current() instanceof TextBox, 10000);
        return (TextBox) Phone.current();
    }

    /** Types into the input screen and confirms it. */
    static void type(String text) throws Exception {
        input().setString(text);
        Phone.command(Common.strings[7]);
    }

    /** Waits until the text has been drawn with the menu font. */
    static void seen(String s) throws Exception {
        Phone.waitFor(() -> shown.contains(s), 5000);
    }

    /** Whether the menu font drew a text matching the pattern. */
    static boolean saw(String pattern) {
        for (int i = 0; i < shown.size(); i++) {
            if (((String) shown.elementAt(i)).matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    static String row() {
        return TMenu.menuItems[TMenu.cursorIndex + TMenu.scrollOffset];
    }

    /** Moves the menu cursor down to the row and picks it. */
    static void choose(String label) throws Exception {
        // Gives up after 21 steps down, so a missing row fails with the menu's items listed
        // instead of hanging.
        for (int i = 0; !label.equals(row()); i++) {
            if (i > 20) {
                throw new AssertionError("no row " + label + " in " + String.join("|", TMenu.menuItems));
            }
            key(DOWN);
        }
        key(SELECT);
    }

    /** Moves the menu cursor up to the row of that index. */
    static void up(int index) throws Exception {
        while (TMenu.cursorIndex + TMenu.scrollOffset != index) {
            key(UP);
        }
    }

    /** From the page: main menu, File, then the given key on the given row of the File menu. */
    static void fileMenu(int index, int then) throws Exception {
        key(SELECT);
        key(SELECT);
        // Waits until the menu the two SELECTs lead to is up, before the cursor moves.
        Phone.waitFor(() -> Displayable1.state == 3 && Displayable1.subState == 1, 10000);
        up(index);
        key(then);
    }

    /** Opens a book in storage from the File menu. */
    static void open(String name) throws Exception {
        key(SELECT);
        choose("File");
        choose(name);
        idle();
    }

    static void book(String name, String text) throws Exception {
        TMyFile f = TMyMMCFile.open(name);
        f.writeString(text);
        f.close();
    }

    static String words(int n) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < n; i++) {
            // Every ninth word ends a sentence and a line: word8, word17, and so on.
            b.append("word").append(i).append(i % 9 == 8 ? ".\n" : " ");
        }
        return b.toString();
    }

    static String text(TMyFile f) {
        byte[] b = new byte[f.length];
        f.seek(0);
        f.read(b, 0, b.length);
        // ISO-8859-1 maps each byte to one char, so string offsets equal file offsets.
        return new String(b, 0, b.length, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** The whole text of a file in storage that the reader does not hold open. */
    static String stored(String name) throws Exception {
        TMyFile f = TMyMMCFile.open(name);
        String s = text(f);
        f.close();
        return s;
    }

    static void serve(String path, HttpHandler h) throws Exception {
        if (server == null) {
            // Port 0 takes any free port and base records the one chosen; the single server
            // carries every path added later.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        server.createContext(path, h);
    }

    static void reply(HttpExchange x, int code, String body) throws java.io.IOException {
        // ISO-8859-1 keeps one byte per char, so the length sent in the headers matches the body.
        byte[] b = body.getBytes("ISO-8859-1");
        x.sendResponseHeaders(code, b.length);
        OutputStream o = x.getResponseBody();
        o.write(b);
        o.close();
    }
}
