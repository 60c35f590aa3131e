package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReadManiacFileMenuTest {

    @Test
    public void listsBooksSortedWithFreeSpaceScrollsLongNamesAndReopensAtTheSavedPlace() throws Exception {
        ReadManiacUser.start();
        ReadManiacUser.book("ZETA.TXT", ReadManiacUser.text(400));
        ReadManiacUser.book("NOTES.DAT", "data");
        ReadManiacUser.book("ALPHA.TXT", "A short book.");
        ReadManiacUser.book("A VERY LONG BOOK NAME INDEED.TXT", "Another.");
        ReadManiacUser.shown.removeAllElements();
        ReadManiacUser.key(ReadManiacUser.SELECT);
        ReadManiacUser.choose("File");
        String[] rows = TMenu.menuItems;
        assertEquals(7, rows.length);
        assertTrue(rows[4].startsWith("A VERY LONG") && rows[4].endsWith("\u0088"));
        assertEquals("ALPHA.TXT", rows[5]);
        assertEquals("ZETA.TXT", rows[6]);
        assertTrue(ReadManiacUser.saw("\\d+[KM]b"));
        // the long name under the cursor scrolls sideways
        while (TMenu.cursorIndex + TMenu.scrollOffset != 4) {
            ReadManiacUser.key(ReadManiacUser.UP);
        }
        Thread.sleep(1500);
        assertTrue(TMenu.textScrollX > 1);
        ReadManiacUser.choose("ZETA.TXT");
        assertEquals("ZETA.TXT", Displayable1.filePath);
        assertTrue(TMyMMCFile.fileExists("ZETA.TXT.IDX"));
        ReadManiacUser.turn(ReadManiacUser.DOWN);
        ReadManiacUser.turn(ReadManiacUser.DOWN);
        int place = Displayable1.scrollPos;
        ReadManiacUser.open("ALPHA.TXT");
        assertEquals(0, Displayable1.scrollPos);
        ReadManiacUser.open("ZETA.TXT");
        assertEquals(place, Displayable1.scrollPos);
    }
}
