/*
 * Checks the first screen after start: the main Form's title, the English -> Français direction
 * label on the text field, the empty result line, and the command labels in their order.
 */
package taltafen;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheMainFormWithItsCommands() throws Exception {
        Dict.start();
        Form f = Dict.form();
        assertEquals("TaltaFenME - Pocket dictionary", f.getTitle());
        assertEquals("English -> Français", f.get(0).getLabel());
        assertEquals(" : ", ((StringItem) f.get(1)).getText());
        assertEquals("Translate Translate <-> From To Open Languages About Exit", Dict.labels());
    }
}
