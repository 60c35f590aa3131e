/*
 * Looks up English words in the default direction and checks that case and accents are ignored. A
 * word missing from the index and a word present without a translation give different messages.
 */
package taltafen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TranslateTest {

    @Test
    public void translateAnswersInAnyCaseWithOrWithoutAccents() throws Exception {
        Dict.start();
        assertEquals(": pomme\n", Dict.find("apple"));
        assertEquals(": café\n", Dict.find("CAFE"));
        assertEquals(": fiancé\n", Dict.find("Fiancé"));
        assertEquals(": s'il vous plaît\n", Dict.find("Please"));
        assertEquals(": Word not found.\n", Dict.find("xylophone"));
        assertEquals(": Translation not found.\n", Dict.find("brunch"));
    }
}
