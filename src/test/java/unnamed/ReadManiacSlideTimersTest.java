package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ReadManiacUser.*;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emu.Phone;

/** The slideshow and the timers (short settings, recorded times moved back: no waiting for minutes). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadManiacSlideTimersTest {

    /** The backlight as the reader switches it. */
    static class Light extends TLightController {
        /**
         * Null until the reader first switches the light, so the wait below sees only a real
         * switch.
         */
        static Boolean on;

        public void setLight(MIDlet m, boolean b) {
            on = Boolean.valueOf(b);
        }
    }

    /**
     * The tests share one opened book; the name order runs slideshow before timers, whose idle
     * quit ends the MIDlet.
     */
    @BeforeClass
    public static void open() throws Exception {
        startWithBook();
    }

    static void pagesTurn(final int from) throws Exception {
        Phone.waitFor(() -> Displayable1.scrollPos > from, 5000);
    }

    @Test
    public void slideshow() throws Exception {
        Displayable1.slideDurations[0] = 100; // ms per line, the slideshow menu's shortest
        shown.removeAllElements();
        key(SLIDESHOW1);
        assertEquals(1, Displayable1.slideIndex);
        pagesTurn(0);
        pagesTurn(Displayable1.scrollPos); // and again, by itself
        seen("1"); // the status bar shows the running slideshow
        key(SLIDESHOW1); // the same key stops it
        idle();
        int p = Displayable1.scrollPos;
        // At 100 ms a line, two seconds would have turned a page if the slideshow still ran.
        Thread.sleep(2000);
        assertEquals(0, Displayable1.slideIndex);
        assertEquals(p, Displayable1.scrollPos);

        Displayable1.slideDurations[1] = 2000;
        key(SLIDESHOW2);
        pagesTurn(p); // the first page turns at once, the next one in 2 s a line
        idle();
        long d = Displayable1.slideDeadline;
        key(DELAYPAGE);
        // DELAYPAGE moves the deadline 3000 ms later.
        assertEquals(d + 3000, Displayable1.slideDeadline);
        key(SLIDESHOW2);
        idle();

        Displayable1.slideMode = 1; // the page scrolls in
        key(SLIDESHOW1);
        Phone.waitFor(() -> Displayable1.subState == 3, 5000);
        key(SELECT); // any key stops an animated slideshow, and does nothing else
        assertEquals(0, Displayable1.slideIndex);
        idle();

        Displayable1.slideMode = 2; // line by line, here a line faster than the reader wakes up
        Displayable1.slideDurations[0] = 1;
        key(SLIDESHOW1);
        pagesTurn(Displayable1.scrollPos);
        pagesTurn(Displayable1.scrollPos); // the first page was shown whole, the next one comes
        key(SELECT);
        idle();
        Displayable1.slideMode = 0;
    }

    @Test
    public void timers() throws Exception {
        // The reader switches the backlight through TLightController's static instance, so
        // replacing it by reflection records every switch.
        java.lang.reflect.Field f = TLightController.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, new Light());
        assertEquals(5, Displayable1.backlightLevel); // defaults: backlight 5, reminder 30, idle quit 10 minutes
        assertEquals(30, Displayable1.reminderMinutes);
        assertEquals(10, Displayable1.idleMinutes);
        shown.removeAllElements();
        // Moving the last reminder 30 minutes and a second back makes it due; it is then set to
        // that time plus exactly 30 minutes, one second ago.
        long r = Displayable1.lastReminderTime -= 30 * 60000L + 1000;
        seen(Common.strings[63]);
        assertEquals(r + 30 * 60000L, Displayable1.lastReminderTime);

        // Five minutes and a second without activity must switch the backlight off.
        Displayable1.lastActivityTime -= 5 * 60000L + 1000;
        Phone.waitFor(() -> Boolean.FALSE.equals(Light.on), 5000);
        key(DOWN); // a page turned is activity again
        idle();

        assertTrue(shown.indexOf(Common.strings[62]) < 0);
        // A further ten minutes and a second idle brings the quit message, but not yet the quit.
        Displayable1.lastActivityTime -= 10 * 60000L + 1000;
        seen(Common.strings[62]);
        assertTrue(MIDlet1.midlet != null);
        Displayable1.lastActivityTime -= 10000; // ten seconds after the message it quits
        Phone.waitFor(() -> MIDlet1.midlet == null, 5000);
        // The quit clears the static canvas too, so a later start() in this JVM starts the reader
        // again.
        assertNull(MIDlet1.canvas);
    }
}
