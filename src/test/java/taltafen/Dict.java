package taltafen;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import emu.Phone;

/** A user's moves on TaltaFenME in headless MicroEmulator. */
final class Dict {

    static TaltaFenME start() throws Exception {
        return (TaltaFenME) Phone.start("taltafen.TaltaFenME");
    }

    static Form form() {
        return (Form) Phone.current();
    }

    /** Types the word, picks Translate and answers the result line. */
    static String find(String word) throws Exception {
        ((TextField) form().get(0)).setString(word);
        // Item 0 is the word field. Item 1, the result line, is read right after the command
        // without waiting.
        Phone.command("Translate");
        return ((StringItem) form().get(1)).getText();
    }

    /** The neighbour rows under the result. */
    static String rows() {
        String s = "";
        // The form is looked up on each pass. Items from 2 on are neighbour rows, and none gives
        // "".
        for (int i = 2; i < form().size(); i++) {
            s += ((StringItem) form().get(i)).getText();
        }
        return s;
    }

    /** Selects a neighbour row (the phone's FIRE on the focused item). */
    static void select(int row) throws Exception {
        // Item.select is not public, so reflection calls it the way the FIRE key would.
        Method m = Item.class.getDeclaredMethod("select");
        m.setAccessible(true);
        m.invoke(form().get(row));
    }

    /** Picks the command and waits for the screen it shows. */
    static Displayable go(String command) throws Exception {
        final Displayable d = Phone.current();
        Phone.command(command);
        // This waits for a different Displayable, not for changed content. A command that keeps
        // the same screen times out after 5 s.
        Phone.waitFor(() -> Phone.current() != d, 5000);
        return Phone.current();
    }

    /** Moves to element i of the shown List and picks the command. */
    static void choose(int i, String command) throws Exception {
        ((List) Phone.current()).setSelectedIndex(i, true);
        // The selection is set before the command, so the List handler reads the new index.
        go(command);
    }

    static String labels() throws Exception {
        // Labels come in the order getCommands holds them, separated by spaces.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector v = (Vector) m.invoke(Phone.current());
        String s = "";
        for (int i = 0; i < v.size(); i++) {
            s += ((Command) v.elementAt(i)).getLabel() + " ";
        }
        return s.trim();
    }

    /** Exits, then starts TaltaFenME again in the same emulator. */
    static TaltaFenME restart(String exit) throws Exception {
        final MIDlet old = MIDletBridge.getCurrentMIDlet();
        Phone.command(exit);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // This requires a new instance showing a Form, so the old MIDlet's screen is never taken
        // for the new one.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof TaltaFenME
                && MIDletBridge.getCurrentMIDlet() != old && Phone.current() instanceof Form, 10000);
        return (TaltaFenME) MIDletBridge.getCurrentMIDlet();
    }
}
