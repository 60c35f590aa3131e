/*
 * Checks rules below the menus: line breaking under each layout switch, a PNG font drawing one
 * byte the same either way, a pipe-field count, and options.dat keeping every setting. The stub
 * font Fixed records each laid-out line into the shared lines buffer with a '|' after it. page
 * sets the switches, writes a new book, lays out its first page and returns the recorded lines.
 * settings joins every stored field, so a single comparison covers a save followed by a load.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ReadManiacUser.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import emu.Phone;

public class ReadManiacRulesTest {
    /**
     * Filled by Fixed.drawBytes, one line at a time; page clears it before each layout.
     */
    static final StringBuffer lines = new StringBuffer();
    /**
     * Counts the books page writes, so that each layout reads a fresh file named T0.TXT, T1.TXT
     * and so on.
     */
    static int books;

    /** Glyphs 6 pixels wide, the space 3: line breaks that do not hang on the device's fonts. */
    static final class Fixed extends TMyFont {
        /**
         * Gives the layout a fixed line height of 10.
         */
        Fixed() {
            height = 10;
        }

        /**
         * Draws nothing, since page only needs the text of each line, which drawBytes records.
         */
        public void drawString(Graphics g, int x, int y, String s) {
        }

        /**
         * Appends bytes i to i+n-1 as one line followed by '|', so line ends show in the result;
         * the reverse flag and the last flag are ignored.
         */
        public void drawBytes(Graphics g, int x, int y, byte[] b, int i, int n, boolean r, boolean o) {
            lines.append(new String(b, i, n)).append('|');
        }

        /**
         * Counts 6 pixels for every byte, spaces included, unlike charWidth.
         */
        public int measure(byte[] b, int n) {
            return 6 * n;
        }

        public int stringWidth(String s) {
            return 0;
        }

        /**
         * A space is 3 pixels and any other byte 6, so "a b" measures 6 + 3 + 6 = 15.
         */
        public int charWidth(byte b) {
            return b == ' ' ? 3 : 6;
        }
    }

    /** Lays out the first page of the text with the layout switches given as letters. */
    static String page(String on, String text) throws Exception {
        // Each letter in on turns one switch on and its absence turns it off: h hyphenate, j join
        // lines, d break at dots, c collapse spaces; "hc" sets two of them.
        Displayable1.hyphenate = on.indexOf('h') >= 0;
        Displayable1.joinLines = on.indexOf('j') >= 0;
        Displayable1.dotBreak = on.indexOf('d') >= 0;
        Displayable1.collapseSpaces = on.indexOf('c') >= 0;
        String name = "T" + books++ + ".TXT";
        book(name, text);
        // Points the reader at the new book directly, without going through the File menu.
        Displayable1.pageFile = TMyMMCFile.open(name);
        // With the fixed font, where lines break does not depend on the emulator's fonts.
        Displayable1.pageLoader.setFont(new Fixed());
        lines.setLength(0);
        // Lays out from byte 0, then waits for the loader to go idle before the recorded lines are
        // read.
        Displayable1.pageLoader.requestPageForward(0);
        Phone.waitFor(() -> Displayable1.pageLoader.isIdle(), 5000);
        return lines.toString();
    }

    @Test
    public void lineBreakingJoinsHyphensAndLinesBreaksAtDotsAndCollapsesSpaces() throws Exception {
        start();
        Displayable1.state = 14; // the reader rests; the test lays out pages itself
        Thread.sleep(600);
        // These layout fields stay fixed for every case, so that only the four switches set by
        // page differ between them.
        Displayable1.statusPosition = 0;
        Displayable1.hasHeader = false;
        Displayable1.indentText = false;
        Displayable1.wrapWords = false;
        Displayable1.fitLines = false;
        // Each pair lays out the same text with one switch off and then on; here "con-" stays at a
        // line end.
        assertEquals("con-|tinue it|", page("", "con-\rtinue it"));
        // With h, the hyphen and the CR are dropped and "continue" is joined into one word.
        assertEquals("continue it|", page("h", "con-\rtinue it"));
        // Without j, each CR LF ends a line and the blank line gives an empty one; with j, single
        // breaks become spaces and only the paragraph break ends a line.
        assertEquals("one|two||three|", page("", "one\r\ntwo\r\n\r\nthree"));
        assertEquals("one two |three|", page("j", "one\r\ntwo\r\n\r\nthree"));
        assertEquals("End. Next. Pi 3. 14|", page("", "End. Next. Pi 3. 14"));
        // With d, lines break after "End." and "Next.", but not after "3." before " 14".
        assertEquals("End.| Next.| Pi 3. 14|", page("d", "End. Next. Pi 3. 14"));
        assertEquals("a  b   c|", page("", "a  b   c"));
        // With c, each run of spaces shrinks to one.
        assertEquals("a b c|", page("c", "a  b   c"));
    }

    @Test
    public void menuFontDrawsTheAskedBytesAndMessagesCountTheirLines() throws Exception {
        start();
        TMyFont f = new TMyPngFont("resource:res/small.fnt", (byte) 0, false, (byte) 0, false);
        assertArrayEquals(ink(f, false), ink(f, true)); // one byte drawn backwards is that byte
        // Two pipes make three fields: the empty one before the first pipe, then "second" and
        // "third".
        assertEquals(3, hxshared.countPipeFields("|second|third"));
    }

    /** The pixels of "Wi"'s second byte drawn with the font. */
    static int[] ink(TMyFont f, boolean reverse) {
        // Uses a 30 by 12 image, big enough for one glyph at 0,0; a new mutable image starts
        // white.
        Image im = Image.createImage(30, 12);
        // Draws only byte 1, the 'i', so drawing it in reverse order cannot change which bytes are
        // drawn.
        f.drawBytes(im.getGraphics(), 0, 0, "Wi".getBytes(), 1, 1, reverse, false);
        int[] px = new int[30 * 12];
        im.getRGB(px, 0, 30, 0, 0, 30, 12);
        return px;
    }

    /**
     * Joins every field the options test sets into one string, so that one assertEquals compares
     * them all; some values run together without spaces, but since they are fixed any change still
     * shows.
     */
    static String settings() {
        return Displayable1.idleMinutes + " " + Displayable1.reminderMinutes + " " + Displayable1.lineSpacing + " "
                + Displayable1.slideMode + Displayable1.slideBarMode + " " + Displayable1.fontIndex + " " + Displayable1.colorA
                + Displayable1.colorIndex + Displayable1.colorB + Displayable1.colorC + Displayable1.backlightLevel
                + Displayable1.hyphenate + Displayable1.wrapWords + Displayable1.joinLines + Displayable1.dotBreak
                + Displayable1.collapseSpaces + Displayable1.statusPosition + Displayable1.filePath + Displayable1.invertColors
                + Displayable1.showScrollbar + Displayable1.fitLines + Displayable1.boldText + Displayable1.indentText
                + Displayable1.hasHeader + Displayable1.slideDurations[0] + " " + Displayable1.slideDurations[1] + " "
                + Displayable1.slideDurations[2] + Displayable1.helpLanguage + Displayable1.imageBackground;
    }

    @Test
    public void optionsDatKeepsEverySetting() throws Exception {
        start();
        // none of these is what loadOptions starts from
        Displayable1.idleMinutes = 5;
        Displayable1.reminderMinutes = 20;
        Displayable1.lineSpacing = -2;
        Displayable1.slideMode = 2;
        Displayable1.slideBarMode = 1;
        Displayable1.fontIndex = 6;
        Displayable1.colorA = 3;
        Displayable1.colorIndex = 4;
        Displayable1.colorB = 5;
        Displayable1.colorC = 6;
        Displayable1.backlightLevel = 2;
        Displayable1.hyphenate = false;
        Displayable1.wrapWords = false;
        Displayable1.joinLines = false;
        Displayable1.dotBreak = false;
        Displayable1.collapseSpaces = false;
        Displayable1.statusPosition = 1;
        Displayable1.filePath = "SOME BOOK.TXT";
        Displayable1.invertColors = true;
        Displayable1.showScrollbar = true;
        Displayable1.fitLines = false;
        Displayable1.boldText = true;
        Displayable1.indentText = false;
        Displayable1.hasHeader = false;
        // The array is replaced, so after loading it must carry 700, 800 and 1900 again.
        Displayable1.slideDurations = new int[] {700, 800, 1900};
        Displayable1.helpLanguage = 2;
        Displayable1.imageBackground = true;
        // Snapshot taken before saving, to be compared with the fields after loadOptions.
        String set = settings();
        Common.saveOptions(true);
        // loadOptions must answer true and read back every field that saveOptions(true) wrote.
        assertTrue(Common.loadOptions());
        assertEquals(set, settings());
    }
}
