/*
 * Opens a 300-word book and turns pages. UP at the start stays at 0, and each DOWN lands where the
 * previous layout's scrollTarget pointed. Held DOWN presses step ahead and show the page number,
 * and DOWN at the end of the file stays there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ReadManiacUser.*;

import org.junit.Test;

import emu.Phone;

public class ReadManiacPagingTest {

    @Test
    public void downAndUpTurnPagesHoldingStepsAndTheEndsStop() throws Exception {
        start();
        book("A.TXT", words(300));
        open("A.TXT");
        // Right after opening, scrollTarget is where the first page ends, so the next DOWN must
        // land there.
        int end1 = Displayable1.scrollTarget;
        turn(UP);
        assertEquals(0, Displayable1.scrollPos);
        turn(DOWN);
        assertEquals(end1, Displayable1.scrollPos);
        int end2 = Displayable1.scrollTarget;
        turn(DOWN);
        assertEquals(end2, Displayable1.scrollPos);
        // held: the key repeats, the reader steps ahead and shows the page number
        shown.removeAllElements();
        // Six presses 120 ms apart act as a held key; the position must end more than two
        // first-page lengths past end2.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(120);
            Phone.access().keyPressed(DOWN);
        }
        idle();
        assertTrue(Displayable1.scrollPos > end2 + 2 * end1);
        // Pages are counted in 128-byte steps: position 300 gives 300 / 128 + 1 = Page 3.
        assertTrue(shown.contains("Page " + (Displayable1.scrollPos / 128 + 1)));
        // At most nine more turns, stopping as soon as the position reaches the file's length.
        for (int i = 0; i < 9 && Displayable1.scrollPos < Displayable1.pageFile.length; i++) {
            turn(DOWN);
        }
        assertEquals(Displayable1.pageFile.length, Displayable1.scrollPos);
        turn(DOWN);
        assertEquals(Displayable1.pageFile.length, Displayable1.scrollPos);
    }
}
