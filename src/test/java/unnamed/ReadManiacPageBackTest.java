package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReadManiacPageBackTest {

    @Test
    public void aPageForwardThenBackLandsWhereItStarted() throws Exception {
        ReadManiacUser.start();
        ReadManiacUser.turn(ReadManiacUser.DOWN);
        ReadManiacUser.turn(ReadManiacUser.UP);
        assertEquals(0, Displayable1.scrollPos);
        ReadManiacUser.turn(ReadManiacUser.DOWN);
        ReadManiacUser.turn(ReadManiacUser.DOWN);
        int left = Displayable1.scrollPos;
        ReadManiacUser.turn(ReadManiacUser.UP);
        // laid out backwards from there: it ends where the page left began
        assertEquals(left, Displayable1.scrollTarget);
        ReadManiacUser.turn(ReadManiacUser.DOWN);
        assertEquals(left, Displayable1.scrollPos);
    }
}
