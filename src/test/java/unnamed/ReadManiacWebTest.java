/*
 * Runs web downloads from the File menu against a local HTTP server. The cases are a small HTML
 * page saved as text, a long page cancelled part way, its resume through a Range request, an https
 * address nobody answers, and a web search redirected by 302. The two latches hold the /long
 * handler after 1000 of its announced 3000 bytes until the reader has some of them and the cancel
 * key has been sent. The same downloads end up as the open page file, which the tests read back.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ReadManiacUser.*;

import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;

import emu.Phone;

/** A web page as text, broken off and resumed; a web search. */
public class ReadManiacWebTest {
    /**
     * Cut to exactly 3000 bytes, so it matches the 3000 announced in /long's headers and
     * Content-Range.
     */
    static final StringBuffer BOOK = new StringBuffer();
    /**
     * SENT opens once the first 1000 bytes are flushed; GO_ON lets the handler send a second 1000
     * bytes and close after the cancel.
     */
    static final CountDownLatch SENT = new CountDownLatch(1), GO_ON = new CountDownLatch(1);
    static String query;

    @BeforeClass
    public static void setUp() throws Exception {
        for (int i = 0; BOOK.length() < 3000; i++) {
            BOOK.append("word").append(1000 + i).append(' ');
        }
        BOOK.setLength(3000);
        serve("/page.html", x -> reply(x, 200, "<html><head><title>Tom</title></head><body>\n<p>Tom &nbsp;Sawyer"
                + "</p><p>Next: " + base + "/long</p></body></html>\n"));
        serve("/long", x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // For a header such as "bytes=1128-", substring(6, length - 1) drops "bytes=" and
                // the trailing '-', which gives 1128.
                int from = Integer.parseInt(range.substring(6, range.length() - 1));
                x.getResponseHeaders().add("Content-Range", "bytes " + from + "-2999/3000");
                reply(x, 206, BOOK.substring(from));
                return;
            }
            // Announces 3000 bytes but sends at most 2000, so the download can only end by cancel
            // or a broken stream.
            x.sendResponseHeaders(200, 3000);
            OutputStream o = x.getResponseBody();
            o.write(BOOK.substring(0, 1000).getBytes());
            o.flush();
            SENT.countDown();
            try {
                GO_ON.await();
            } catch (InterruptedException e) {
            }
            o.write(BOOK.substring(1000, 2000).getBytes());
            o.flush();
            x.close();
        });
        serve("/find", x -> {
            // Keeps the raw query for the check in webSearch, then redirects to /results.
            query = x.getRequestURI().getRawQuery();
            x.getResponseHeaders().add("Location", base + "/results");
            reply(x, 302, "");
        });
        serve("/results", x -> reply(x, 200, "<h1>Results</h1><ul><li>Moby &nbsp;Dick</li></ul>"));
        start();
    }

    @Test
    public void webPageAsTextBreakOffAndResume() throws Exception {
        fileMenu(1, SELECT);
        type(base + "/page.html");
        idle();
        assertEquals("page.html.txt", Displayable1.filePath);
        String s = text(Displayable1.pageFile);
        assertTrue(s, s.startsWith("URL: " + base + "/page.html!0\r\n\r\nSize: "));
        // Tags are stripped into spaces and "&nbsp;" is removed, as in the strip model of the
        // storage test.
        assertTrue(s, s.indexOf("-------------------------\r\n\r\n   Tom   \n Tom Sawyer  Next: " + base + "/long   \n") > 0);

        // the address on the page is offered; the server stops after 1000 of 3000 bytes
        fileMenu(1, SELECT);
        Phone.command(base.substring(7) + "/long");
        Phone.command("OK");
        SENT.await();
        Phone.waitFor(() -> TPageLoader.progress > 0, 10000); // the reader has some of them
        // Sent while the handler is blocked on GO_ON, so the reader is cancelled during the wait
        // for more bytes.
        Phone.key(CANCEL);
        Phone.waitFor(() -> TDownloader.cancelled, 10000);
        GO_ON.countDown();
        idle();
        assertEquals("long.txt", Displayable1.filePath);
        s = text(Displayable1.pageFile);
        assertTrue(s, s.startsWith("URL: " + base + "/long!0\r\n\r\nSize: 3000 bytes\r\n\r\n**** INCOMPLETE FILE ****\r\n\r\nword1000"));
        int cut = s.indexOf("-------------------------\r\n\r\nCancelled by user.\r\nTo resume, download:");
        // end is parsed after the last '!' of the resume address. The saved text runs 128 bytes
        // past it, so the resume point lies 128 bytes before the end of what was stored.
        int end = Integer.parseInt(s.substring(s.lastIndexOf('!') + 1).trim());
        assertEquals(BOOK.substring(0, end + 128), s.substring(s.indexOf("word1000"), cut));
        assertTrue(s.endsWith(base + "/long!" + end + "\r\n"));

        fileMenu(1, SELECT);
        // Resuming at end must record "Resumed at: end" and finish with the book from end on.
        type(base + "/long!" + end);
        idle();
        s = text(Displayable1.pageFile);
        assertTrue(s, s.indexOf("Size: 3000 bytes\r\n\r\nResumed at: " + end + "\r\n\r\n") > 0);
        assertTrue(s, s.endsWith("\r\n\r\n" + BOOK.substring(end)));

        // an https address is asked as given (nobody answers on that port)
        java.net.ServerSocket gone = new java.net.ServerSocket(0);
        String https = "https://127.0.0.1:" + gone.getLocalPort() + "/gone.html";
        gone.close();
        fileMenu(1, SELECT);
        type(https);
        idle();
        assertEquals("URL: " + https + "!0\r\n\r\n-------------------------\r\n\r\nDownload failed.", text(Displayable1.pageFile));
    }

    @Test
    public void webSearch() throws Exception {
        // Called before configText is read by reflection; its WEBSEARCH line is then pointed at
        // the local /find.
        hxshared.getConfig("WEBSEARCH");
        java.lang.reflect.Field f = hxshared.class.getDeclaredField("configText");
        f.setAccessible(true);
        f.set(null, ((String) f.get(null)).replaceFirst("WEBSEARCH: .*", "WEBSEARCH: " + base + "/find?q="));
        fileMenu(2, SELECT);
        type("moby dick \u0416");
        idle();
        // The query is encoded as by urlEncode: spaces become '+', and the non-ASCII character
        // becomes %c6.
        assertEquals("q=moby+dick+%c6", query);
        assertEquals("search.txt", Displayable1.filePath);
        String s = text(Displayable1.pageFile);
        assertTrue(s, s.endsWith("-------------------------\r\n\r\n Results   Moby Dick  "));
    }
}
