package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.ReadManiacUser.*;

import org.junit.Test;

public class ReadManiacMenuTest {

    @Test
    public void mainMenuRowsWrapCancelGoesBackAndHelpOpensTheHelpText() throws Exception {
        start();
        book("B.TXT", words(50));
        open("B.TXT");
        key(SELECT);
        assertArrayEquals(new String[] {"File", "Settings", "Display", "Help", "Back", "Exit"}, TMenu.menuItems);
        assertEquals("File", row());
        key(UP);
        assertEquals("Exit", row());
        key(DOWN);
        assertEquals("File", row());
        choose("Settings");
        assertEquals("Font", row());
        key(CANCEL);
        assertEquals(0, Displayable1.subState);
        assertEquals("Settings", row());
        key(CANCEL);
        assertEquals(0, Displayable1.state);
        assertEquals("B.TXT", Displayable1.filePath);
        key(SELECT);
        choose("Back");
        assertEquals(0, Displayable1.state);
        key(SELECT);
        choose("Help");
        assertEquals("resource:res/rmhelp.txt", Displayable1.filePath);
        assertEquals(0, Displayable1.state);
    }
}
