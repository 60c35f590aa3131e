package emu;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives a MIDlet in headless MicroEmulator as a user's phone would (one MIDlet per test JVM). */
public final class Phone {

    private Phone() {
    }

    /**
     * A check that waitFor polls. An exception from holds() ends the wait and is passed on to the
     * caller.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet class with an in-memory RecordStore and waits until it shows a screen. */
    public static MIDlet start(String midletClass) throws Exception {
        // The MIDlet class is loaded from the test classpath, and its RecordStores are kept in
        // memory. The screen may not be set yet when this returns, so poll for up to 10 s.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", midletClass});
        waitFor(new Condition() {
            public boolean holds() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != null && Display.getDisplay(m).getCurrent() != null;
            }
        }, 10000);
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Presses and releases a key on the current screen. */
    public static void key(int keyCode) {
        DisplayAccess a = access();
        a.keyPressed(keyCode);
        a.keyReleased(keyCode);
    }

    /** Fires the command with this label on the current screen, as the user picking it. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        // getCommands is not public on Displayable, so it is reached by reflection. It answers a
        // Vector of Command.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                // Only the first command with this label fires. It goes through DisplayAccess, as
                // a user's pick does.
                access().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Paints the current Canvas into an image of the screen's size. */
    public static Image paint() {
        Displayable d = current();
        Image img = Image.createImage(d.getWidth(), d.getHeight());
        Graphics g = img.getGraphics();
        access().paint(g);
        return img;
    }

    /** Waits until the condition holds, failing after the given milliseconds. */
    public static void waitFor(Condition c, long millis) throws Exception {
        // holds() is checked before the deadline, so a condition that is already true returns at
        // once, even for 0 ms. The 20 ms polling can overrun the deadline by one sleep plus one
        // check.
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
