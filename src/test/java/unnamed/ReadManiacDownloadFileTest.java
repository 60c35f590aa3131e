/*
 * Serves files over local HTTP and downloads them through File menu row 0. A normal file is saved
 * and opened byte for byte. A file whose announced length exceeds the storage opens the no-space
 * resource instead, and an address where nobody listens opens the error resource. Neither failure
 * leaves a file behind, and the earlier download survives them.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ReadManiacUser.*;

import org.junit.Test;

/** Downloads a file as is; no space; a failed download. */
public class ReadManiacDownloadFileTest {
    static final String BOOK = "<b>Chapter&nbsp;1</b>\r\nCall me Ishmael.\r\n";

    @Test
    public void downloadAsIs() throws Exception {
        serve("/moby.txt", x -> reply(x, 200, BOOK));
        // Announces two billion bytes but sends only the short book, so any rejection has to come
        // from the announced length.
        serve("/huge.txt", x -> {
            x.sendResponseHeaders(200, 2000000000L);
            x.getResponseBody().write(BOOK.getBytes());
            x.close();
        });
        // Binds a free port and closes it at once, so that a later connection there finds nobody
        // listening.
        java.net.ServerSocket gone = new java.net.ServerSocket(0);
        int port = gone.getLocalPort();
        gone.close();
        start();

        fileMenu(0, SELECT);
        type(base + "/moby.txt");
        idle();
        assertEquals("moby.txt", Displayable1.filePath);
        // The tags, entities and CR LF endings are kept exactly as they were served.
        assertEquals(BOOK, text(Displayable1.pageFile));

        // more than the storage holds
        fileMenu(0, SELECT);
        type(base + "/huge.txt");
        idle();
        assertEquals("resource:res/nospace.txt", Displayable1.filePath);
        assertFalse(TMyMMCFile.fileExists("huge.txt"));

        // nobody answers
        fileMenu(0, SELECT);
        type("http://127.0.0.1:" + port + "/gone.txt");
        idle();
        assertEquals("resource:res/bderror.txt", Displayable1.filePath);
        assertFalse(TMyMMCFile.fileExists("gone.txt"));
        assertTrue(TMyMMCFile.fileExists("moby.txt"));
    }
}
