/*
 * Walks the From and To lists: the lists open on the current languages, choosing German as source
 * changes the form's direction label and the lookup, Cancel on To leaves the direction unchanged,
 * and a restart keeps the chosen pair.
 */
package taltafen;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

import emu.Phone;

public class FromToTest {

    @Test
    public void fromAndToChooseTheLanguagesAndKeepThem() throws Exception {
        Dict.start();
        Dict.go("From");
        List l = (List) Phone.current();
        assertEquals("From", l.getTitle());
        assertEquals(5, l.size());
        assertEquals(0, l.getSelectedIndex());
        Dict.choose(2, "OK");
        assertEquals("Deutsch -> Français", Dict.form().get(0).getLabel());
        // With the German index loaded, Käse is looked up and its French entry comes back.
        assertEquals(": fromage\n", Dict.find("Käse"));

        Dict.go("To");
        assertEquals(1, ((List) Phone.current()).getSelectedIndex());
        // Cancel must discard the highlighted element 3, so the label still reads Deutsch ->
        // Français.
        Dict.choose(3, "Cancel");
        assertEquals("Deutsch -> Français", Dict.form().get(0).getLabel());
        Dict.go("To");
        Dict.choose(4, "OK");
        assertEquals(": formaggio\n", Dict.find("kase"));

        // The emulator's record stores outlive the restart, so the new MIDlet reads back Deutsch
        // -> Italiano.
        Dict.restart("Exit");
        assertEquals("Deutsch -> Italiano", Dict.form().get(0).getLabel());
        assertEquals(": formaggio\n", Dict.find("KÄSE"));
    }
}
