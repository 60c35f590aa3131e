/*
 * Chooses French as the UI language and checks that titles and command labels switch to it, that
 * Cancel on the list keeps the current choice, and that the choice and the translated labels
 * survive a restart.
 */
package taltafen;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

import emu.Phone;

public class LanguagesTest {

    @Test
    public void theChosenUiLanguageIsUsedAndKept() throws Exception {
        Dict.start();
        Dict.go("Languages");
        List l = (List) Phone.current();
        assertEquals("Languages", l.getTitle());
        assertEquals("Deutsch", l.getString(2));
        assertEquals(0, l.getSelectedIndex());
        Dict.choose(1, "OK");

        Dict.go("Languages");
        assertEquals("Langues", Phone.current().getTitle());
        assertEquals(1, ((List) Phone.current()).getSelectedIndex());
        // Annuler is the translated Cancel, so picking it leaves French selected rather than
        // German.
        Dict.choose(2, "Annuler");
        Dict.go("About");
        assertEquals("À propos", Phone.current().getTitle());
        Dict.go("OK");

        Dict.restart("Exit");
        assertEquals("Traduire Traduire <-> De Vers Ouvrir Langues À propos Quitter", Dict.labels());
        // After the restart the command is found only by its French label.
        Dict.go("Langues");
        assertEquals(1, ((List) Phone.current()).getSelectedIndex());
    }
}
