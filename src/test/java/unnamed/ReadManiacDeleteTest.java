/*
 * Adds three books and opens the middle one from the File menu, which creates its .IDX index. It
 * then deletes that book with POUND on its row and an empty answer to the prompt, and waits for
 * state 3 with six menu rows. Finally it checks that the page file is released, both files are
 * gone, and the remaining books close up in the list and the menu.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ReadManiacUser.*;

import org.junit.Test;

import emu.Phone;

/** Deletes a book from the File menu, the open one included. */
public class ReadManiacDeleteTest {

    @Test
    public void deleteOpenBook() throws Exception {
        start();
        book("ahab.txt", "Ahab.");
        book("queequeg.txt", "Queequeg.");
        book("starbuck.txt", "Starbuck.");
        // Row 5 is QUEEQUEG.TXT here, the middle of the three sorted books.
        fileMenu(5, SELECT);
        idle();
        assertEquals("QUEEQUEG.TXT", Displayable1.filePath);
        assertTrue(TMyMMCFile.fileExists("QUEEQUEG.TXT.IDX"));

        fileMenu(5, POUND);
        type("");
        Phone.waitFor(() -> Displayable1.state == 3 && TMenu.menuItems.length == 6, 10000);
        assertNull(Displayable1.pageFile);
        assertFalse(TMyMMCFile.fileExists("queequeg.txt"));
        assertFalse(TMyMMCFile.fileExists("queequeg.txt.idx"));
        assertEquals("AHAB.TXT STARBUCK.TXT", Common.urls[0] + " " + Common.urls[1]);
        assertEquals("STARBUCK.TXT", TMenu.menuItems[5]);
    }
}
