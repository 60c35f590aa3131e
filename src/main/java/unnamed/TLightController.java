/*
 * Lazily creates one shared controller that drives the backlight through Display and always
 * reports itself supported.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The backlight, on MIDP 2.0's Display.flashBacklight (every MIDP 2.0 phone has it).
public class TLightController {

    private static TLightController instance = null;

    public static TLightController getInstance() {
        if (instance == null) {
            instance = new TLightController();
        }
        return instance;
    }

    public void setLight(MIDlet midlet, boolean on) {
        // Integer.MAX_VALUE asks for the longest flash, and 0 stops it.
        Display.getDisplay(midlet).flashBacklight(on ? Integer.MAX_VALUE : 0);
    }

    public boolean isSupported() {
        return true;
    }
}
