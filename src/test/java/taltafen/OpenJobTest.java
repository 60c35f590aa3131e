package taltafen;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

import emu.Phone;

public class OpenJobTest {

    @Test
    public void openSwitchesTheDictionaryFile() throws Exception {
        Dict.start();
        assertEquals(": Word not found.\n", Dict.find("elephant"));
        Dict.go("Open");
        List l = (List) Phone.current();
        assertEquals("vocab", l.getString(0));
        assertEquals("animals", l.getString(1));
        assertEquals(0, l.getSelectedIndex());
        Dict.choose(1, "Cancel");
        assertEquals(": Word not found.\n", Dict.find("elephant"));

        Dict.go("Open");
        Dict.choose(1, "OK");
        assertEquals(": éléphant\n", Dict.find("Elephant"));
        assertEquals(": chat\n", Dict.find("cat"));
        Phone.command("<->");
        assertEquals(": wolf\n", Dict.find("loup"));
    }
}
