package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import emu.Phone;

/** Helpers of the ReadManiac part-1 tests: the reader driven with the keys of res/config.txt. */
final class ReadManiacUser {
    static final int UP = -1, DOWN = -2, SELECT = -5, CANCEL = -7;
    /** Texts drawn with the menu font (menus, messages, status bar) since the last clear. */
    static final Vector shown = new Vector();

    /** Keeps what the menu font draws (its glyph sheet is a blank placeholder). */
    static final class Seen extends TMyFont {
        final TMyFont f;

        Seen(TMyFont f) {
            this.f = f;
            height = f.height;
        }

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
        if (MIDlet1.canvas == null) {
            Phone.start("unnamed.MIDlet1");
            page();
            TMenu.font = new Seen(TMenu.font);
        }
    }

    /** Waits until the reader shows a page and its loader rests. */
    static void page() throws Exception {
        Phone.waitFor(() -> Displayable1.state == 0 && Displayable1.pageLoader.isIdle(), 30000);
    }

    /** A key press in a menu or on the page, and the reader's answer to it. */
    static void key(int code) throws Exception {
        Thread.sleep(80);
        final long last = Displayable1.lastKeyTime;
        Phone.key(code);
        Phone.waitFor(() -> Displayable1.lastKeyTime != last, 5000);
        Thread.sleep(30);
        Phone.waitFor(() -> Displayable1.keyAction == 0
                && (Displayable1.state == 3 || Displayable1.state == 0 && Displayable1.pageLoader.isIdle()), 30000);
    }

    /** A page key pressed once, long enough after the last not to count as held. */
    static void turn(int code) throws Exception {
        Thread.sleep(600);
        key(code);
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
        for (int i = 0; !label.equals(row()); i++) {
            if (i > 20) {
                throw new AssertionError("no row " + label + " in " + String.join("|", TMenu.menuItems));
            }
            key(DOWN);
        }
        key(SELECT);
    }

    static void book(String name, String text) throws Exception {
        TMyFile f = TMyMMCFile.open(name);
        f.writeString(text);
        f.close();
    }

    /** Opens a book in storage from the File menu. */
    static void open(String name) throws Exception {
        key(SELECT);
        choose("File");
        choose(name);
        page();
    }

    static String text(int words) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < words; i++) {
            b.append("word").append(i).append(i % 9 == 8 ? ".\n" : " ");
        }
        return b.toString();
    }
}
