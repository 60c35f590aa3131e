/*
 * Checks the reader's first start: it opens the built-in help resource at its top, draws a status
 * bar at the bottom with page x/y and a clock, draws dark text in the top rows, and writes
 * options.dat with its default values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ReadManiacUser.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import emu.Phone;

public class ReadManiacStartTest {

    @Test
    public void firstStartLaysOutTheOpeningTextWithStatusBarAndWritesOptions() throws Exception {
        start();
        assertEquals("resource:res/rmhelp.txt", Displayable1.filePath);
        assertEquals(0, Displayable1.scrollPos);
        assertTrue(Displayable1.scrollTarget > 100);
        // the status bar (bottom, the default) shows page x/y and the clock
        Thread.sleep(1200);
        // The page count is the file length / 128 + 1; for example, a 1000-byte file shows "1/8".
        assertTrue(shown.contains("1/" + (Displayable1.pageFile.length / 128 + 1)));
        assertTrue(saw("\\d+:\\d\\d:\\d\\d"));
        Image screen = Phone.paint();
        int w = Displayable1.screenWidth;
        int[] line = new int[w];
        // Reads one pixel row at the top edge of the status bar; its middle pixel must be black.
        screen.getRGB(line, 0, w, 0, Displayable1.screenHeight - TStatusBar.barHeight, w, 1);
        assertEquals(0, line[w / 2] & 0xffffff);
        int dark = 0;
        int[] text = new int[w * 20];
        screen.getRGB(text, 0, w, 0, 0, w, 20);
        for (int i = 0; i < text.length; i++) {
            // Counts pixels in the top 20 rows whose low (blue) byte is below 128; more than 50 of
            // them means text was drawn there.
            dark += (text[i] & 0xff) < 128 ? 1 : 0;
        }
        assertTrue(dark > 50);
        // options.dat: the first run's defaults, written back
        TMyFile f = TMyMMCFile.open("options.dat");
        assertEquals(63, f.readByte());
        assertEquals(10, f.readByte());
        assertEquals(30, f.readByte());
        f.close();
        assertEquals(2, Displayable1.statusPosition);
    }
}
