package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.ReadManiacUser.*;

import org.junit.Test;

public class ReadManiacPageBackTest {

    @Test
    public void aPageForwardThenBackLandsWhereItStarted() throws Exception {
        start();
        turn(DOWN);
        turn(UP);
        assertEquals(0, Displayable1.scrollPos);
        turn(DOWN);
        turn(DOWN);
        int left = Displayable1.scrollPos;
        turn(UP);
        // laid out backwards from there: it ends where the page left began
        assertEquals(left, Displayable1.scrollTarget);
        turn(DOWN);
        assertEquals(left, Displayable1.scrollPos);
        // a page that fails to lay out (no font, as while a book is being closed) leaves the loader free
        TMyFont font = Displayable1.pageLoader.font;
        // Without a font the backward layout cannot finish; the loader must still end idle, or the
        // UP below would never run.
        Displayable1.pageLoader.releaseFont();
        turn(UP);
        Displayable1.pageLoader.setFont(font);
        int at = Displayable1.scrollPos;
        turn(UP);
        // A backward turn after the failed one must still end its page where the current one
        // begins.
        assertEquals(at, Displayable1.scrollTarget);
    }
}
