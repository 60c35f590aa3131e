/*
 * Opens a book and walks the main menu: its six rows and their drawn letters, and the cursor
 * wrapping from the first row to the last and back. CANCEL steps from Settings back to the menu
 * and then back to reading. Back and Help both return to reading state 0, Help with the help text
 * loaded.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ReadManiacUser.*;

import org.junit.Test;

import emu.Phone;

public class ReadManiacMenuTest {

    @Test
    public void mainMenuRowsWrapCancelGoesBackAndHelpOpensTheHelpText() throws Exception {
        start();
        book("B.TXT", words(50));
        open("B.TXT");
        key(SELECT);
        assertArrayEquals(new String[] {"File", "Settings", "Display", "Help", "Back", "Exit"}, TMenu.menuItems);
        // Copies a font-high strip, as wide as "Settings", from the painted screen where the test
        // expects the Settings row, and counts the pixels that are not opaque white; more than 20
        // means letters were drawn.
        int h = TMenu.font.height, w = TMenu.font.stringWidth("Settings"), ink[] = new int[w * h]; // its letters show
        Phone.paint().getRGB(ink, 0, w, 6, 8 + h + h + 1, w, h);
        assertTrue(java.util.Arrays.stream(ink).filter(c -> c != 0xffffffff).count() > 20);
        assertEquals("File", row());
        key(UP);
        assertEquals("Exit", row());
        key(DOWN);
        assertEquals("File", row());
        choose("Settings");
        assertEquals("Font", row());
        key(CANCEL);
        // subState 0 after CANCEL means the Settings submenu is closed, and the main menu is back
        // with the cursor on Settings.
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
