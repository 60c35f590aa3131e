/*
 * Starts TaltaFenME in the emulator, opens About and checks its title and donation ticker, then
 * checks that OK returns to the MIDlet's own main panel.
 */
package taltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import emu.Phone;

public class AboutTest {

    @Test
    public void aboutShowsThePanelAndOkReturns() throws Exception {
        TaltaFenME m = Dict.start();
        Dict.go("About");
        Form about = (Form) Phone.current();
        assertEquals("About", about.getTitle());
        assertEquals("Please, donate or buy the PC version.", about.getTicker().getString());
        Dict.go("OK");
        assertSame(m.getMainPanel(), Phone.current());
    }
}
