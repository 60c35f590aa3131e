package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReadManiacMenuTest {

    @Test
    public void mainMenuRowsWrapCancelGoesBackAndHelpOpensTheHelpText() throws Exception {
        ReadManiacUser.start();
        ReadManiacUser.book("B.TXT", ReadManiacUser.text(50));
        ReadManiacUser.open("B.TXT");
        ReadManiacUser.key(ReadManiacUser.SELECT);
        assertArrayEquals(new String[] {"File", "Settings", "Display", "Help", "Back", "Exit"}, TMenu.menuItems);
        assertEquals("File", ReadManiacUser.row());
        ReadManiacUser.key(ReadManiacUser.UP);
        assertEquals("Exit", ReadManiacUser.row());
        ReadManiacUser.key(ReadManiacUser.DOWN);
        assertEquals("File", ReadManiacUser.row());
        ReadManiacUser.choose("Settings");
        assertEquals("Font", ReadManiacUser.row());
        ReadManiacUser.key(ReadManiacUser.CANCEL);
        assertEquals(0, Displayable1.subState);
        assertEquals("Settings", ReadManiacUser.row());
        ReadManiacUser.key(ReadManiacUser.CANCEL);
        assertEquals(0, Displayable1.state);
        assertEquals("B.TXT", Displayable1.filePath);
        ReadManiacUser.key(ReadManiacUser.SELECT);
        ReadManiacUser.choose("Back");
        assertEquals(0, Displayable1.state);
        ReadManiacUser.key(ReadManiacUser.SELECT);
        ReadManiacUser.choose("Help");
        assertEquals("resource:res/rmhelp.txt", Displayable1.filePath);
        assertEquals(0, Displayable1.state);
    }
}
