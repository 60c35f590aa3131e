/*
 * Starts TaltaFenME and picks Exit, then checks that the emulator no longer holds that MIDlet as
 * current and has no MIDlet context left for it.
 */
package taltafen;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import emu.Phone;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        TaltaFenME m = Dict.start();
        Phone.command("Exit");
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
        assertTrue(MIDletBridge.getMIDletContext(m) == null);
    }
}
