package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ReadManiacUser.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emu.Phone;

/** Go to page, search, bookmarks, the info screen; and the rule: search across a buffer boundary. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadManiacNavigateTest {

    /**
     * The book is opened once. Tests run in name order, and each continues from the state the
     * previous one left: goToPage, search, searchAcrossBufferBoundary, storeAndRestoreBookmarks,
     * viewInfoScreen.
     */
    @BeforeClass
    public static void open() throws Exception {
        startWithBook();
    }

    @Test
    public void goToPage() throws Exception {
        key(GOTO);
        assertEquals(Common.strings[55], input().getTitle());
        assertEquals("1", input().getString());
        type("10");
        idle();
        // Page 10 starts at 9 * 128 = 1152.
        assertEquals(9 * 128, Displayable1.scrollPos);
        seen("10/235"); // the status bar's page counter
    }

    @Test
    public void search() throws Exception {
        key(SEARCH);
        type("NeedLE");
        idle();
        // The search ignores case, and the first hit is at 4093.
        assertEquals(4093, Displayable1.scrollPos);
        key(SEARCH); // the next place
        idle();
        // A second SEARCH continues after the last hit.
        assertEquals(20476, Displayable1.scrollPos);
        shown.removeAllElements();
        key(CANCEL); // Display menu, its Search row offers the last text
        key(DOWN);
        key(SELECT);
        assertEquals("NeedLE", input().getString());
        type("zzq");
        // When nothing matches, strings[60] is shown and the position stays.
        seen(Common.strings[60]);
        idle();
        assertEquals(20476, Displayable1.scrollPos);
    }

    @Test
    public void storeAndRestoreBookmarks() throws Exception {
        turn(DOWN); // a page further than any before
        // maxScrollPos follows the furthest point reached.
        Phone.waitFor(() -> Displayable1.maxScrollPos > 20476, 5000);
        idle();
        int furthest = Displayable1.maxScrollPos;
        key(GOTO);
        type("100");
        idle();
        key(CANCEL); // Display menu
        key(DOWN);
        key(DOWN);
        key(CANCEL); // store here as bookmark 1
        assertEquals("Bookmark 1*", TMenu.menuItems[2]);
        // Page 100 is stored as 99 * 128 = 12672.
        assertEquals(99 * 128, Displayable1.bookmarks[0]);
        key(UP);
        key(UP);
        key(SELECT); // Go to page
        type("1");
        idle();
        assertEquals(0, Displayable1.scrollPos);
        key(CANCEL);
        key(DOWN);
        key(DOWN);
        key(SELECT); // back to bookmark 1
        idle();
        assertEquals(99 * 128, Displayable1.scrollPos);
        key(GOTO);
        type("2");
        idle();
        key(CANCEL);
        // Seven DOWN presses from the top reach the furthest-position row.
        for (int i = 0; i < 7; i++) {
            key(DOWN);
        }
        key(SELECT); // the furthest position
        idle();
        assertEquals(furthest, Displayable1.scrollPos);
        // The bookmark is cleared in memory, so the value seen after reopening must come from
        // storage.
        Displayable1.bookmarks[0] = 0;
        fileMenu(4, SELECT); // reopen the book from the File menu: its state comes back from storage
        idle();
        assertEquals(99 * 128, Displayable1.bookmarks[0]);
        assertEquals(furthest, Displayable1.scrollPos);
    }

    @Test
    public void viewInfoScreen() throws Exception {
        shown.removeAllElements();
        key(STATISTICS);
        // The page counter is scrollPos / 128 + 1.
        seen(Common.strings[68] + (Displayable1.scrollPos / 128 + 1) + "/235");
        seen(Common.strings[69] + "30Kb");
        seen(Common.strings[70] + Common.freeSpace / 1024 + "Kb"); // free space, as the STATISTICS key found it
        assertTrue(Common.freeSpace > 0);
        // The percentage is in hundredths. For example, scrollPos 0 gives 128 * 10000 / 30000 =
        // 42, shown as "0.42%".
        long perc = (Displayable1.scrollPos + 128) * 10000L / 30000;
        seen(Common.strings[90] + perc / 100 + "." + perc % 100 / 10 + perc % 10 + "%");
        Phone.waitFor(() -> { // the long path scrolls sideways
            for (int i = 0; i < shown.size(); i++) {
                // A piece found past index 0 of the name shows that the name has scrolled.
                if (BOOK_NAME.indexOf(shown.elementAt(i).toString()) > 0) {
                    return true;
                }
            }
            return false;
        }, 5000);
        // State 12 is the info screen, and SELECT leaves it.
        assertEquals(12, Displayable1.state);
        key(SELECT);
        idle();
    }

    @Test
    public void searchAcrossBufferBoundary() throws Exception {
        final TPageLoader p = Displayable1.pageLoader;
        Phone.Condition done = () -> p.isIdle();
        // Each start is searched afresh, and -1 means no match from that start on.
        int[][] cases = {{0, 4093}, {4094, 20476}, {20477, -1}}; // 4093..4098 spans 4096; 20476 spans 4094 + 4 * 4096
        for (int i = 0; i < cases.length; i++) {
            p.startSearch("NEEDLE", cases[i][0]);
            Phone.waitFor(done, 5000);
            assertEquals(cases[i][1], p.searchStart);
        }
        p.startSearch("E 1009 OF", 0); // upper case matches any case
        Phone.waitFor(done, 5000);
        // 9 * 29 + 3 = 264.
        assertEquals(9 * 29 + 3, p.searchStart);
    }
}
