/*
 * Drives the reader through its Settings menus with a book open and checks that each menu row
 * shows its new value when picked. It then checks the page that is laid out anew, through the font
 * fields and painted pixels. Next it clears the settings in memory and reads them back with
 * Common.loadOptions, which shows they were written to storage. Last, it shows that the code page
 * belongs to each book: C.TXT gets Windows-1251 while B.TXT keeps KOI8-R.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.ReadManiacUser.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import emu.Phone;

public class ReadManiacSettingsTest {

    /**
     * Picking a setting row changes its value in place, so the row under the cursor afterwards
     * must read `after`; for example, "Line gap: 1" becomes "Line gap: 2".
     */
    static void set(String row, String after) throws Exception {
        choose(row);
        assertEquals(after, row());
    }

    @Test
    public void changesShowOnThePageAndAreKeptInOptionsAndTheBookState() throws Exception {
        start();
        book("B.TXT", words(300));
        // C.TXT is a short second book, used at the end to show that a code page chosen for one
        // book does not carry over to another.
        book("C.TXT", "Other.");
        open("B.TXT");
        key(SELECT);
        choose("Settings");
        choose("Options");
        set("Line gap: 1", "Line gap: 2");
        set("Join lines: on", "Join lines: off");
        key(CANCEL);
        choose("Advanced");
        set("Status bar: bottom", "Status bar: off");
        set("Scrollbar: off", "Scrollbar: on");
        key(CANCEL);
        choose("Code page");
        choose("KOI8-R");
        set("Slideshow", "Speed 1: 1200");
        set("Speed 1: 1200", "Speed 1: 1300");
        key(CANCEL);
        set("Idle quit: 10", "Idle quit: 15");
        choose("Font");
        set("Capitals: off", "Capitals: on");
        // Picks the sixth font row by its index, not its label; the checks below expect font key 7
        // from this choice.
        choose(TMenu.menuItems[5]);
        key(CANCEL);
        key(CANCEL);
        // the page is laid out anew: the third system font, KOI8-R, capitals, a scrollbar, no status bar
        TMyFont font = Displayable1.pageLoader.font;
        assertEquals(7, font.key);
        assertEquals(1, font.encoding);
        assertEquals(1, font.capitals);
        Image screen = Phone.paint();
        int w = Displayable1.screenWidth;
        // bar is the index of the first pixel in the row where the status bar would begin. The
        // right-edge pixel at mid-height must be black (the scrollbar), and with the status bar
        // off, one of the two sampled pixels in that row must not be black.
        int bar = (Displayable1.screenHeight - TStatusBar.barHeight) * w;
        int[] px = new int[w * Displayable1.screenHeight];
        screen.getRGB(px, 0, w, 0, 0, w, Displayable1.screenHeight);
        assertEquals(0, px[Displayable1.screenHeight / 2 * w + w - 1] & 0xffffff);
        assertTrue((px[bar + 1] & 0xffffff) != 0 || (px[bar + w / 2] & 0xffffff) != 0);
        // a restart reads them back from options.dat
        Displayable1.lineSpacing = 0;
        Displayable1.joinLines = true;
        Displayable1.statusPosition = 2;
        Displayable1.showScrollbar = false;
        Displayable1.slideDurations[0] = 0;
        Displayable1.idleMinutes = 0;
        Displayable1.fontIndex = 5;
        Common.loadOptions();
        assertEquals(2, Displayable1.lineSpacing);
        assertFalse(Displayable1.joinLines);
        assertEquals(0, Displayable1.statusPosition);
        assertTrue(Displayable1.showScrollbar);
        assertEquals(1300, Displayable1.slideDurations[0]);
        assertEquals(15, Displayable1.idleMinutes);
        assertEquals(7, Displayable1.fontIndex);
        // the code page stays with the book
        open("C.TXT");
        key(SELECT);
        choose("Settings");
        choose("Code page");
        choose("Windows-1251");
        key(CANCEL);
        key(CANCEL);
        // Windows-1251 chosen for C.TXT gives font encoding 0.
        assertEquals(0, Displayable1.pageLoader.font.encoding);
        open("B.TXT");
        // Reopening B.TXT brings back code page 1 and encoding 1, so that choice was stored with
        // B.TXT and was not overwritten by C.TXT's.
        assertEquals(1, Displayable1.codePage);
        assertEquals(1, Displayable1.pageLoader.font.encoding);
    }
}
