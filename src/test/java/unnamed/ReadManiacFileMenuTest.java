/*
 * Adds four files and checks the File menu's seven rows: the long name is marked at its end,
 * ALPHA.TXT and ZETA.TXT follow it in sorted order, and a free-space figure in Kb or Mb is drawn.
 * It then checks that the long name scrolls sideways under the cursor, and that each book reopens
 * at its own saved place.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ReadManiacUser.*;

import org.junit.Test;

public class ReadManiacFileMenuTest {

    @Test
    public void listsBooksSortedWithFreeSpaceScrollsLongNamesAndReopensAtTheSavedPlace() throws Exception {
        start();
        book("ZETA.TXT", words(400));
        book("NOTES.DAT", "data");
        book("ALPHA.TXT", "A short book.");
        book("A VERY LONG BOOK NAME INDEED.TXT", "Another.");
        // Clears the record of drawn strings so that saw only matches what the File menu draws.
        shown.removeAllElements();
        key(SELECT);
        choose("File");
        String[] rows = TMenu.menuItems;
        assertEquals(7, rows.length);
        assertTrue(rows[4].startsWith("A VERY LONG") && rows[4].endsWith("\u0088"));
        assertEquals("ALPHA.TXT", rows[5]);
        assertEquals("ZETA.TXT", rows[6]);
        assertTrue(saw("\\d+[KM]b"));
        // the long name under the cursor scrolls sideways
        up(4);
        // Gives the scroll timer time to move the name under the cursor.
        Thread.sleep(1500);
        assertTrue(TMenu.textScrollX > 1);
        choose("ZETA.TXT");
        assertEquals("ZETA.TXT", Displayable1.filePath);
        assertTrue(TMyMMCFile.fileExists("ZETA.TXT.IDX"));
        turn(DOWN);
        turn(DOWN);
        int place = Displayable1.scrollPos;
        open("ALPHA.TXT");
        // ALPHA.TXT has no saved place, so it opens at 0, and ZETA.TXT then returns to the place
        // it left.
        assertEquals(0, Displayable1.scrollPos);
        open("ZETA.TXT");
        assertEquals(place, Displayable1.scrollPos);
    }
}
