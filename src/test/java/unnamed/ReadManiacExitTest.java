/*
 * Sets the reminder from the Settings menu and exits from the main menu. It waits until MIDlet1
 * has dropped both its midlet and its canvas, then reads options.dat and checks that the byte at
 * offset 2 holds the saved value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.ReadManiacUser.*;

import org.junit.Test;

import emu.Phone;

public class ReadManiacExitTest {

    @Test
    public void exitSavesTheOptionsAndEndsTheMidlet() throws Exception {
        start();
        key(SELECT);
        choose("Settings");
        choose("Reminder: 30");
        key(CANCEL);
        choose("Exit");
        Phone.waitFor(() -> MIDlet1.midlet == null && MIDlet1.canvas == null, 5000);
        TMyFile f = TMyMMCFile.open("options.dat");
        f.readByte();
        f.readByte();
        assertEquals(40, f.readByte());
        f.close();
    }
}
