/*
 * Drives the app's screens through a headless emulator, one test per step, run in name order so
 * each step begins where the previous one left the shared MIDlet, controller and saved settings.
 * start() launches MainMIDLet with the --rms memory option and a JAD that supplies only the
 * version, and step1 takes the controller from the main menu into app, which later steps use to
 * force day flags, rebuild the menu and show screens. The helpers fire a command or pick a row and
 * then wait for the shown screen to change, since the emulator switches screens asynchronously.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import emu.Phone;

/** Tfilon's screens, step by step in name order on one MainMIDLet (the emulator's day is today: the app reads the clock). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TfilonScreensTest {

    /**
     * Cast to MainMIDLet in step5 to build a second controller, and compared in step8 to see that
     * exit replaced it.
     */
    static Object midlet;
    static Displayable splash;
    /**
     * Null until step1 reads it from the menu, so every later step depends on step1 having run
     * first.
     */
    static JewishCalendarScreen app;
    /**
     * Reader height before full screen is turned on; step5 expects a taller canvas after saving
     * that setting.
     */
    static int height;

    @BeforeClass
    public static void start() throws Exception {
        // The only property written is MIDlet-Version, which step7 expects to see as "גרסה 1.0.0"
        // on the about screen.
        File jad = File.createTempFile("tfilon", ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Version: 1.0.0\n");
        w.close();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "unnamed.MainMIDLet",
                "--propertiesjad", jad.getPath()});
        // Waits up to 20 seconds for both the MIDlet and its first screen, since neither exists
        // right after main returns.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && Phone.current() != null, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        splash = Phone.current();
    }

    /**
     * getDeclaredField searches only class c and not its superclasses, so callers pass the class
     * that declares the private field.
     */
    static Object get(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Picks a row of the current list, as the user does. */
    static void pick(String row) throws Exception {
        List l = (List) Phone.current();
        // Matches by prefix and takes the first hit, so a row such as "שחרית ומוסף" is still found
        // by "שחרית".
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).startsWith(row)) {
                l.setSelectedIndex(i, true); // then the select key
                // setSelectedIndex fires no command, so the List's private select command is sent
                // to its listener the way the select key sends it.
                Phone.access().commandAction((javax.microedition.lcdui.Command) get(l, List.class, "selCommand"), l);
                Phone.waitFor(() -> Phone.current() != l, 5000);
                return;
            }
        }
        fail("no row " + row);
    }

    static String text(ReaderCanvas r) {
        StringBuffer sb = new StringBuffer();
        // Each line is followed by one space, so the result ends in a space and a phrase split
        // across lines still matches a contains check.
        for (int i = 0; i < r.lines.size(); i++) {
            sb.append(r.lines.elementAt(i)).append(' ');
        }
        return sb.toString();
    }

    static String form(Form f) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < f.size(); i++) {
            // Only StringItem texts are kept, joined with no separator; choice groups and text
            // fields add nothing.
            if (f.get(i) instanceof StringItem) {
                sb.append(((StringItem) f.get(i)).getText());
            }
        }
        return sb.toString();
    }

    /** Fires a command and waits for the next screen (the emulator shows screens asynchronously). */
    static void command(String label) throws Exception {
        // The screen is taken before the command fires so the wait can notice the change.
        Displayable d = Phone.current();
        Phone.command(label);
        Phone.waitFor(() -> Phone.current() != d, 5000);
    }

    static void show(Displayable next) throws Exception {
        app.show(next);
        Phone.waitFor(() -> Phone.current() == next, 5000);
    }

    static void menu() throws Exception {
        Displayable d = Phone.current();
        // The wait looks for a different screen object, so it relies on refreshMenu showing a new
        // menu even when the menu is already current.
        app.refreshMenu();
        Phone.waitFor(() -> Phone.current() != d, 5000);
    }

    @Test
    public void step1Start() throws Exception {
        assertTrue(splash instanceof ImageScaleCanvas);
        // Painting the splash comes before the switch to the menu, which is given up to 6 seconds.
        Phone.paint(); // draws tfilonHe.png scaled to the screen
        Phone.waitFor(() -> Phone.current() instanceof MenuScreen, 6000);
        List menu = (List) Phone.current();
        assertEquals("תפריט ראשי", menu.getTitle());
        assertEquals(6, menu.size());
        app = (JewishCalendarScreen) get(menu, MenuScreen.class, "controller");
    }

    @Test
    public void step2Prayers() throws Exception {
        menu();
        pick("לבחירת תפילה");
        List list = (List) Phone.current();
        assertEquals("ספרד", list.getTitle());
        long flags = app.currentFlags();
        assertEquals((flags & 0x800000000L) != 0, list.getString(0).endsWith(" ומוסף"));
        // Bit 0x20000 or bit 8 of today's or tomorrow's flags adds a 14th row; otherwise the list
        // has 13.
        assertEquals((flags & 0x20000L) != 0 || ((app.todayFlags | app.tomorrowFlags) & 8) != 0 ? 14 : 13, list.size());
        pick("שחרית");
        ReaderCanvas r = (ReaderCanvas) Phone.current();
        String t = text(r);
        assertTrue(t.startsWith("שחרית מודה אני"));
        // The heading line gets koteretColor while the next line's color is null.
        assertEquals(app.koteretColor, r.colors.elementAt(0));
        assertNull(r.colors.elementAt(1));
        assertEquals((flags & 0x80000L) != 0, t.contains("ויאמר דוד"));
        assertEquals((flags & 0x800L) != 0, t.contains("משיב הרוח"));
        assertFalse(t.contains("רפואה שלמה"));
        // The text is taller than the canvas, so the scroll keys below have room to move.
        assertTrue(r.lines.size() * app.letterHeight > r.getHeight());
        assertEquals(0xffffffff, pixel());
        assertTrue(ink(r, 0xffffffff) > 50); // the heading's letters show
        height = r.getHeight();
        // DOWN moves the top line to 1, LEFT moves a page forward, and UP then steps back exactly
        // one line.
        Phone.key(r.getKeyCode(Canvas.DOWN));
        Phone.waitFor(() -> r.top == 1, 3000);
        Phone.key(r.getKeyCode(Canvas.LEFT)); // a page on
        Phone.waitFor(() -> r.top > 1, 3000);
        int page = r.top;
        Phone.key(r.getKeyCode(Canvas.UP));
        Phone.waitFor(() -> r.top == page - 1, 3000);
        command("חזור");
        assertTrue(Phone.current() instanceof MenuScreen);

        // an Omer day (flag 0x20000) gives the Omer row, a Chanukah day (0x8) the candles row
        app.afterSunset = false;
        // The flags are forced on the controller and a fresh MenuList is built each time; index 13
        // is the extra 14th row.
        app.todayFlags = 0x20000L;
        show(new MenuList("ספרד", app));
        assertEquals("ספירת העומר", ((List) Phone.current()).getString(13));
        app.todayFlags = 8L;
        show(new MenuList("ספרד", app));
        assertEquals("הדלקת נרות חנוכה", ((List) Phone.current()).getString(13));
    }

    /** The reader's markup: sections kept or left out by the day's flag bits and the settings. */
    @Test
    public void step3ReaderMarkup() throws Exception {
        app.afterSunset = false;
        // 1L << 19 equals 0x80000, the bit step2 ties to "ויאמר דוד"; with bits 29 and 13 the text
        // must also hold "הללויה" and "ותן טל ומטר".
        app.todayFlags = 1L << 19 | 1L << 29 | 1L << 13;
        app.doctor = true;
        // The stored names end in "1" while the prayer shows the name without it, and the loop
        // below requires every character to be a space, "~" or one of LETTERS.
        app.doctorNames = "ראובן בן לאה1";
        ReaderCanvas r = new ReaderCanvas("s_shacharit", app);
        String t = text(r);
        assertTrue(t.contains("ויאמר דוד") && t.contains("הללויה") && t.contains("ותן טל ומטר"));
        assertTrue(t.contains("רפואה שלמה מן השמים לראובן בן לאה בתוך"));
        assertFalse(t.contains("לא לנו") || t.contains("ותן ברכה") || t.contains("ועננו") || t.contains("מוסף"));
        // indexOf needs the whole line to equal "ותן טל ומטר לברכה" exactly, and that line must
        // carry specialColor.
        assertEquals(app.specialColor, r.colors.elementAt(r.lines.indexOf("ותן טל ומטר לברכה")));
        for (int i = 0; i < t.length(); i++) {
            assertTrue(t, " ~".indexOf(t.charAt(i)) >= 0 || JewishCalendarScreen.LETTERS.indexOf(t.charAt(i)) >= 0);
        }

        // With only bit 13 set, doctor off and vaanenu on, "ועננו" appears and the other sections
        // drop.
        app.todayFlags = 1L << 13;
        app.doctor = false;
        app.vaanenu = true;
        t = text(new ReaderCanvas("s_shacharit", app));
        assertTrue(t.contains("ועננו בורא עולם"));
        assertFalse(t.contains("ויאמר דוד") || t.contains("הללויה") || t.contains("רפואה שלמה"));
        // Reset so later steps read the prayer without "ועננו".
        app.vaanenu = false;
    }

    @Test
    public void step4TroubleAndHelp() throws Exception {
        menu();
        pick("תפילה לעת צרה");
        assertTrue(text((ReaderCanvas) Phone.current()).contains("מי שברך אבותינו"));
        command("חזור");
        pick("עזרה");
        assertTrue(text((ReaderCanvas) Phone.current()).startsWith("עזרה "));
        command("חזור");
        assertTrue(Phone.current() instanceof MenuScreen);
    }

    @Test
    public void step5Settings() throws Exception {
        menu();
        pick("הגדרות");
        Form f = (Form) Phone.current();
        // Items are found by fixed position: 1 city, 4 doctor, 5 names, 9 summer time (step6), 13
        // full screen, 15 display mode.
        ChoiceGroup city = (ChoiceGroup) f.get(1), night = (ChoiceGroup) f.get(15), full = (ChoiceGroup) f.get(13);
        ChoiceGroup doctor = (ChoiceGroup) f.get(4);
        assertEquals("מצב תצוגה", night.getLabel());
        assertEquals(0, city.getSelectedIndex()); // the default: city 1
        city.setSelectedIndex(city.size() - 1, true); // Zurich, outside Israel
        night.setSelectedIndex(1, true);
        full.setSelectedIndex(1, true);
        // Cancel must throw away the choices, so the city returns to index 0 and diaspora stays
        // false.
        command("ביטול");
        assertTrue(Phone.current() instanceof MenuScreen);
        assertEquals(0, city.getSelectedIndex());
        assertFalse(app.diaspora);

        pick("הגדרות");
        // The settings screen shows the same Form again, so the ChoiceGroups taken above are still
        // the live ones.
        city.setSelectedIndex(city.size() - 1, true);
        night.setSelectedIndex(1, true);
        full.setSelectedIndex(1, true);
        doctor.setSelectedIndex(0, true);
        ((javax.microedition.lcdui.TextField) f.get(5)).setString("ראובן בן לאה");
        command("שמור");
        assertTrue(Phone.current() instanceof MenuScreen);
        assertTrue(app.diaspora);
        assertEquals("ציריך, שווייץ", app.city.name);

        // A new controller reads the settings saved in the record store; Zurich has id 120.
        JewishCalendarScreen restarted = new JewishCalendarScreen((MainMIDLet) midlet);
        assertEquals(120, restarted.city.id);
        assertTrue(restarted.nightMode && restarted.fullScreen && restarted.doctor);

        pick("לבחירת תפילה");
        pick("שחרית");
        ReaderCanvas r = (ReaderCanvas) Phone.current();
        assertTrue(text(r).contains("לראובן בן לאה"));
        // The running controller keeps a white ground, since night mode only applies to a
        // controller built after saving.
        assertEquals(0xffffffff, pixel()); // the display mode comes with the next start, as the settings say
        assertTrue(ink(r, 0xffffffff) > 50);
        assertTrue(r.getHeight() > height); // full screen
        command("חזור");
        // The restarted controller was built in night mode, so the top-left pixel is black.
        show(r = new ReaderCanvas("help", restarted)); // started in night mode: light letters on black
        assertEquals(0xff000000, pixel());
        assertTrue(ink(r, 0xff000000) > 50);
    }

    /** The painted pixels of the reader's first line that differ from the ground. */
    static long ink(ReaderCanvas r, int ground) {
        // One row of letters across the full width, read from the painted screen's top edge.
        int[] line = new int[r.getWidth() * app.letterHeight];
        Phone.paint().getRGB(line, 0, r.getWidth(), 0, 0, r.getWidth(), app.letterHeight);
        // Counts pixels that differ from the ground; more than 50 means letters were drawn.
        return java.util.Arrays.stream(line).filter(c -> c != ground).count();
    }

    static int pixel() {
        int[] p = new int[1];
        Phone.paint().getRGB(p, 0, 1, 0, 0, 1, 1);
        return p[0];
    }

    @Test
    public void step6DayTimes() throws Exception {
        menu();
        pick("זמני היום");
        Form f = (Form) Phone.current();
        String t = form(f);
        assertTrue(t, t.contains("זמני היום ל: ציריך, שווייץ"));
        assertTrue(t, t.contains("דף יומי: "));
        assertTrue(t, t.contains("הנץ החמה: "));
        assertTrue(t, t.contains("צאה\"כ: "));
        command("חזור");
        assertTrue(Phone.current() instanceof MenuScreen);

        pick("הגדרות"); // summer time moves the times by an hour
        ((ChoiceGroup) ((Form) Phone.current()).get(9)).setSelectedIndex(0, true);
        command("שמור");
        pick("זמני היום");
        String s = form((Form) Phone.current());
        assertEquals(hour(t, "הנץ החמה: ") + 1, hour(s, "הנץ החמה: "));
        assertEquals(hour(t, "שקיעה: ") + 1, hour(s, "שקיעה: "));
        command("חזור");

        pick("הגדרות"); // Johannesburg (28° E, UTC+2): midday near 12:00, 13:00 in summer time
        ChoiceGroup city = (ChoiceGroup) ((Form) Phone.current()).get(1);
        for (int i = 0; i < city.size(); i++) {
            if (city.getString(i).startsWith("יוהנסבורג")) {
                city.setSelectedIndex(i, true);
            }
        }
        command("שמור");
        pick("זמני היום");
        s = form((Form) Phone.current());
        // The text starts with the label's non-digits, so split gives an empty first element, then
        // hours, then minutes; for "חצות היום: 13:07" element 2 is "07".
        String noon = s.substring(s.indexOf("חצות היום: ")).split("\\D+")[2]; // the minutes
        // 13 * 60 + 7 is 787 minutes, allowed to vary by 20.
        assertEquals(13 * 60 + 7, hour(s, "חצות היום: ") * 60 + Integer.parseInt(noon), 20);
        command("חזור");
    }

    static int hour(String t, String label) {
        // Reads the digits from the end of the label up to the next colon; for "הנץ החמה: 6:38" it
        // returns 6.
        int i = t.indexOf(label) + label.length();
        return Integer.parseInt(t.substring(i, t.indexOf(':', i)));
    }

    @Test
    public void step7About() throws Exception {
        menu();
        pick("אודות");
        Form f = (Form) Phone.current();
        assertEquals("אודות", f.getTitle());
        assertTrue(form(f).contains("גרסה 1.0.0"));
        command("חזור");
        assertTrue(Phone.current() instanceof MenuScreen);
    }

    @Test
    public void step8Exit() throws Exception {
        menu();
        // Exit is fired without the screen wait, and the step ends once the emulator's current
        // MIDlet is no longer the one started.
        Phone.command("יציאה");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
    }
}
