/*
 * Sets every choice through Preferences, restarts the MIDlet in the same emulator and checks that
 * the values come back from storage. It also checks the default word count of 32 and that the main
 * form's label follows the stored direction.
 */
package taltafen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import taltafen.j2me.Preferences;

public class PreferencesTest {

    @Test
    public void choicesSurviveARestartAndTranslationsFallBackToEnglish() throws Exception {
        Preferences p = new Preferences(Dict.start());
        p.setFrom(3);
        p.setTo(2);
        p.setOpenFile(1);
        p.setUILg(2);
        // the same emulator starts the MIDlet again: its memory RecordStores stay
        p = new Preferences(Dict.restart("Exit"));
        assertEquals(3, p.getFrom());
        assertEquals(2, p.getTo());
        assertEquals(1, p.getOpenFile());
        assertEquals(2, p.getUILg());
        assertEquals(32, p.getNbWord());
        assertEquals("Español -> Deutsch", Dict.form().get(0).getLabel());
        // With UI language 2, Exit comes back translated, while labels that have no translation
        // are returned as given.
        assertEquals("Beenden", p.getTrans("Exit"));
        assertEquals("<->", p.getTrans("<->"));
        assertEquals("OK", p.getTrans("OK"));
    }
}
