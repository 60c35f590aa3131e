package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import emu.Phone;

/** Drives ReadManiac in headless MicroEmulator: keys (MicroEmulator's codes, res/config.txt's map), books, screen texts. */
class ReaderDriver {
    static final int UP = -1, DOWN = -2, SELECT = -5, CANCEL = -7, STATISTICS = 48, GOTO = 49, SEARCH = 51,
            SLIDESHOW1 = 52, SLIDESHOW2 = 53, DELAYPAGE = 42;
    static final String BOOK = "A-LONG-NAMED-TEST-BOOK-1.TXT";

    /** Starts the reader, puts a 30,000-byte book with "needle" at 4093 and 20476 into storage, opens it from the File menu. */
    static void startWithBook() throws Exception {
        Phone.start("unnamed.MIDlet1");
        idle();
        StringBuffer sb = new StringBuffer();
        for (int i = 1000; sb.length() < 30000; i++) {
            sb.append("Line " + i + " of the test book.\r\n");
        }
        byte[] b = sb.toString().substring(0, 30000).getBytes("ISO-8859-1");
        System.arraycopy("needle".getBytes(), 0, b, 4093, 6);
        System.arraycopy("needle".getBytes(), 0, b, 20476, 6);
        TMyFile f = TMyMMCFile.open(BOOK);
        f.write(b, 0, b.length);
        f.close();
        TMenu.font = new ScreenText(TMenu.font);
        key(SELECT); // main menu
        key(SELECT); // File
        key(SELECT); // the only book
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Displayable1.filePath.equals(BOOK);
            }
        }, 5000);
        idle();
    }

    static void key(int code) throws Exception {
        Thread.sleep(120); // the reader ignores keys closer than 50 ms
        Phone.key(code);
        Thread.sleep(120);
    }

    /** Waits until the page is shown and nothing is loading. */
    static void idle() throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Displayable1.state == 0 && Displayable1.pageLoader.isIdle() && Phone.current() == MIDlet1.canvas;
            }
        }, 20000);
    }

    /** The input screen, once shown. */
    static TextBox input() throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof TextBox;
            }
        }, 5000);
        return (TextBox) Phone.current();
    }

    /** Types into the input screen and confirms it. */
    static void type(String text) throws Exception {
        input().setString(text);
        Phone.command(Common.strings[7]);
    }

    /** Waits until the text has been drawn with the menu font. */
    static void seen(final String s) throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return ScreenText.texts.contains(s);
            }
        }, 5000);
    }

    /** The menu font, recording every string it draws. */
    static class ScreenText extends TMyFont {
        static final Vector texts = new Vector();
        private final TMyFont f;

        ScreenText(TMyFont f) {
            this.f = f;
            height = f.height;
        }

        public void drawString(Graphics g, int x, int y, String s) {
            texts.addElement(s);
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
}
