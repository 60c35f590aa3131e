/*
 * Calls the reader's storage and network helpers directly, after a single start. It covers
 * random-access writes and reads with an overwrite and backward reads, file listing and removal,
 * and a stream-backed file whose stream fails part way. It also covers decoding in two code pages,
 * URL encoding and right-to-left byte reordering. Further cases are an HTML download with tag
 * stripping and a resume from an offset, and finding URLs in the shown text. strip is the model
 * that the stored download text is compared against.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ReadManiacUser.*;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of storage and the net: storage, code pages, URL encoding, tag stripping, resume, found URLs. */
public class ReadManiacStorageNetRulesTest {

    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    @Test
    public void storageRoundTripAndListing() throws Exception {
        // Writes 1500 letters, a 4-byte int and a 1-byte boolean (1505 bytes), then overwrites 4
        // bytes at 510, which must leave the length at 1505.
        TMyFile f = TMyMMCFile.open("Notes.txt");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < 1500; i++) {
            b.append((char) ('a' + i % 26));
        }
        f.writeString(b.toString());
        f.writeInt(-123456789);
        f.writeBoolean(true);
        f.seek(510);
        f.writeString("XYZW");
        f.close();

        // Opening under the upper-case name must reach the same file, so names match without
        // regard to case.
        f = TMyMMCFile.open("NOTES.TXT");
        assertEquals(1505, f.length);
        b.replace(510, 514, "XYZW");
        assertEquals(b.toString(), text(f).substring(0, 1500));
        f.seek(1500);
        assertEquals(-123456789, f.readInt());
        assertTrue(f.readBoolean());
        assertTrue(f.atEnd());
        byte[] one = new byte[4];
        // At the end of the file, readOne returns false instead of reading.
        assertFalse(f.readOne(one, 0));
        f.seek(514);
        // Starting at 514 and filling index 3 down to 0 reads bytes 513 back to 510, so the array
        // ends up as "XYZW" in order.
        for (int i = 3; i >= 0; i--) {
            f.readPrevious(one, i);
        }
        assertEquals("XYZW", new String(one));
        f.close();

        // A state file for notes.txt and two other MIDlets' record stores are created so the
        // listing can be checked to show NOTES.TXT only, without .IDX or .DAT names or foreign
        // stores.
        book(TMyFile.stateFileName("notes.txt"), "state");
        RecordStore.openRecordStore("TaltaFenME", true).closeRecordStore(); // the other MIDlets' stores
        RecordStore.openRecordStore("tfilonPrefs", true).closeRecordStore();
        String[] names = new String[40];
        int n = TMyMMCFile.listFiles(names, 40);
        String list = java.util.Arrays.toString(java.util.Arrays.copyOf(names, n));
        assertTrue(list, list.contains("NOTES.TXT") && !list.contains(".IDX") && !list.contains(".DAT"));
        assertFalse(list, list.contains("TaltaFenME") || list.contains("tfilonPrefs"));
        // The check after removal shows that both NOTES.TXT and NOTES.TXT.IDX are gone.
        TMyMMCFile.removeFile("notes.txt", true);
        assertFalse(TMyMMCFile.fileExists("NOTES.TXT") || TMyMMCFile.fileExists("NOTES.TXT.IDX"));

        // a resource whose stream breaks after 6000 of its 10000 bytes: what lies behind is not read
        f = new TMyStreamFile("broken", new TMyStreamFile.TStreamProvider() {
            public InputStream open() {
                return new InputStream() {
                    int n;

                    public int available() {
                        return 10000;
                    }

                    public int read() throws IOException {
                        // The stream reports 10000 bytes available but throws on the 6001st read.
                        // Byte 100 still reads as 'a', while a read at 9000 returns 0 bytes
                        // instead of failing.
                        if (++n > 6000) {
                            throw new IOException();
                        }
                        return 'a';
                    }
                };
            }

            public void close(InputStream stream) {
            }

            public void dispose() {
            }
        }, false);
        f.seek(100);
        assertTrue(f.readOne(one, 0) && one[0] == 'a');
        f.seek(9000);
        assertEquals(0, f.read(one, 0, 4));
    }

    @Test(timeout = 20000)
    public void codePagesAndUrlEncoding() throws Exception {
        byte[] koi8 = {(byte) 0xF0, (byte) 0xD2, (byte) 0xC9, (byte) 0xD7, (byte) 0xC5, (byte) 0xD4, 9, 'o', 'k'};
        // With code page 1, the tab byte comes out as a space before "ok". The second call, with
        // the first argument 1 and the last flag true, must give the second fixed string.
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442 ok", MIDlet1.connection.decodeString(0, false, (byte) 1, koi8, 0, 9, false));
        assertEquals("KO \u0422\u0415\u0412\u0418\u0420\u041f", MIDlet1.connection.decodeString(1, false, (byte) 1, koi8, 0, 9, true));
        byte[] dos = {(byte) 0x8F, (byte) 0xE0, (byte) 0xA8};
        assertEquals("\u041f\u0440\u0438", MIDlet1.connection.decodeString(0, false, (byte) 2, dos, 0, 3, false));
        // Spaces become '+', '.' is kept, '~' becomes %7e, and the two non-ASCII characters become
        // %c6 and %20, in lower-case hex.
        assertEquals("moby+dick.%7e%c6%20", TCPMan.urlEncode("moby dick.~\u0416\u0105"));
        // right to left: the asked bytes only, Latin runs (a zero byte too) kept in their order
        byte[] rtl = {'x', (byte) 0xE0, (byte) 0xE1, ' ', 'a', 0, 'b'};
        // Only bytes 1 to 6 are taken, leaving out the leading 'x'. They come out reversed, except
        // the Latin run "a", 0, "b", which keeps its inner order.
        assertArrayEquals(new byte[] {'a', 0, 'b', ' ', (byte) 0xE1, (byte) 0xE0}, TCPMan.reorderBytes(rtl, 1, 6));
    }

    /**
     * Drops everything from '<' to '>', puts one space in place of each '>', then deletes
     * "&nbsp;"; for example, "<p>Tom&nbsp;</p>" gives " Tom ".
     */
    static String strip(String s) {
        StringBuffer o = new StringBuffer();
        boolean tag = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            tag |= c == '<';
            if (c == '>') {
                tag = false;
                o.append(' ');
            } else if (!tag) {
                o.append(c);
            }
        }
        return o.toString().replace("&nbsp;", "");
    }

    @Test
    public void downloadStripsTagsAndResumes() throws Exception {
        StringBuffer b = new StringBuffer();
        for (int i = 0; b.length() < 20000; i++) {
            b.append("<p class=\"c").append(i).append("\">Para ").append(i).append("&nbsp;end</p>\n");
        }
        final String page = b.toString();
        serve("/strip", x -> reply(x, 200, page));
        TDownloader.download(base + "/strip", TMyMMCFile.open("strip.txt"), false);
        String s = stored("strip.txt");
        // The stored file starts with a header ending in a dash line; indexOf + 5 skips
        // "-\r\n\r\n", and the rest must equal the stripped page.
        assertEquals(strip(page), s.substring(s.indexOf("-\r\n\r\n") + 5));

        // The "!100" suffix asks to resume at byte 100. The header must keep the full page length
        // and "Resumed at: 100", and the body must be the page stripped from byte 100 on.
        TDownloader.download(base + "/strip!100", TMyMMCFile.open("strip2.txt"), false);
        s = stored("strip2.txt");
        assertTrue(s, s.startsWith("URL: " + base + "/strip!100\r\n\r\nSize: " + page.length() + " bytes\r\n\r\nResumed at: 100\r\n"));
        assertEquals(strip(page.substring(100)), s.substring(s.indexOf("-\r\n\r\n") + 5));
    }

    @Test
    public void findUrlsOnThePageElseAtTheStart() throws Exception {
        StringBuffer b = new StringBuffer("Intro (see http://www.one.org/a,b) then WWW.Two.com/x. and www.vendor-site.example/y\n");
        while (b.length() < 3000) {
            b.append("plain words ");
        }
        book("urls.txt", b.toString());
        // The reader's own page file is swapped for urls.txt and put back at the end, so that
        // other tests still see the book they opened.
        TMyFile own = Displayable1.pageFile;
        Displayable1.pageFile = TMyMMCFile.open("urls.txt");
        String[] urls = new String[10];
        // Runs at positions 0 and 2000; at 2000 the shown span holds only plain words, yet the
        // same two URLs must be found, taken from the start of the file.
        for (int pos = 0; pos < 3000; pos += 2000) {
            Displayable1.scrollPos = pos;
            Displayable1.scrollTarget = pos + 100;
            assertEquals(2, Common.findUrls(urls));
            assertEquals("www.one.org/a WWW.Two.com/x.", urls[0] + " " + urls[1]);
        }
        Displayable1.pageFile.close();
        Displayable1.pageFile = own;
    }
}
