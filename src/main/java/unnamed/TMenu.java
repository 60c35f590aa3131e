/*
 * Builds and runs the reader's full-screen menus: main, file, settings, display, options,
 * advanced, font, code page and slideshow. Each show method fills an array of labels and hands it
 * to openMenu, which sets Displayable1.state to 3 and subState to the menu id. It then draws the
 * title and button labels and calls drawMenu to paint the visible rows and the cursor. drawFrame
 * paints the window chrome into a page buffer taken from the page loader, and drawButtons copies
 * that buffer to the offscreen graphics, so some menu that calls drawFrame must run after
 * prepareFont clears it. processInput reads Displayable1.keyAction and moves the cursor, or acts
 * on the selected item (scrollOffset + cursorIndex) according to subState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class TMenu {

    /**
     * One-byte glyph strings drawn with font.drawBytes. downArrow marks the first visible row when
     * items are hidden above, and upArrow marks the last visible row when items are hidden below.
     * upArrow is also used as a label suffix in the advanced menu.
     */
    public static final byte[] downArrow = {-122};
    public static final byte[] upArrow = {-121};
    /**
     * Glyph whose width is reserved when file-menu entries are shortened; it is also used as a
     * label suffix in the advanced menu.
     */
    private static final byte[] markerA = {-120};
    private static final byte[] markerB = {-119};
    /**
     * Font used for every label, arrow and title here; its height sets all row positions.
     */
    public static TMyFont font;
    /**
     * Page image and its Graphics borrowed from the page loader by takePageBuffer; drawButtons
     * copies this image to the screen, and prepareFont clears both.
     */
    private static Image backgroundImage;
    private static Graphics menuGraphics;
    public static String emptyText = "";
    /**
     * Time, in milliseconds, at which the access-denied message expires; 0 means none is pending,
     * and processInput redraws the menu once the time has passed.
     */
    private static long messageTimeout = 0;
    /**
     * Width of the menu window; buttonWidth is the width of the button column at the right edge of
     * the screen.
     */
    public static int menuWidth;
    public static int buttonWidth;
    /**
     * Row of the cursor within the visible window, 0 to visibleRows - 1; the selected item is
     * scrollOffset + cursorIndex.
     */
    public static int cursorIndex;
    /**
     * Index in menuItems of the first visible row.
     */
    public static int scrollOffset;
    public static String[] menuItems;
    /**
     * Number of rows the window can show at once; openMenu, drawMenu and the scrolling code all
     * depend on it.
     */
    public static int visibleRows;
    /**
     * Position of the Back entry in the font menu, one past the last font row.
     */
    private static int fontBackIndex;
    /**
     * Character offset at which the selected file entry's text starts during the horizontal
     * marquee; 0 shows the text from its start.
     */
    public static int textScrollX = 0;
    public static long scrollTime = 0;
    private static boolean pendingRefresh;

    /**
     * Takes a page buffer from the page loader for the menu to draw into; abortPage returns the
     * slot index used for both arrays.
     */
    private static final void takePageBuffer() {
        int idx = Displayable1.pageLoader.abortPage(Displayable1.scrollPos);
        backgroundImage = Displayable1.pageLoader.pageImages[idx];
        menuGraphics = Displayable1.pageLoader.pageGraphics[idx];
    }

    /**
     * Paints the full menu window into the borrowed page buffer: a hatched backdrop, a white panel
     * with a black outline, shadow and side lines on the right and bottom, and two empty button
     * boxes.
     */
    private static final void drawFrame() {
        
        // Zeroing timeoutTime when the menu frame is drawn drops any pending timed state.
        Displayable1.timeoutTime = 0;

        takePageBuffer();

        menuGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);

        // The hatching is drawn over the filled background in white: each band is 10 pixels high,
        // starts 10 pixels left of the screen and has a diagonal line every 2 pixels.
        hxshared.fillBackground(backgroundImage, menuGraphics, 0);

        // draw diagonal hatching in background
        menuGraphics.setGrayScale(255);
        // The y limit of screenHeight + 10 lets the last band of diagonals reach the bottom edge.
        for (int y = 0; y < Displayable1.screenHeight + 10; y += 10) {
            for (int x = -10; x < Displayable1.screenWidth; x += 2) {
                menuGraphics.drawLine(x, y, x + 10, y + 10);
            }
        }

        // draw window background
        menuGraphics.setGrayScale(255);
        // White panel, with a 2-pixel strip at the top, that holds the title and the list.
        menuGraphics.fillRect(2, 4, menuWidth - 2, Displayable1.screenHeight - 6);
        menuGraphics.fillRect(2, 2, menuWidth - 3, 2);

        // draw window
        menuGraphics.setGrayScale(0);
        // Black outline. The bottom line stops at menuWidth - 5 and the right line at screenHeight
        // - 6, which leaves the lower-right corner to the diagonals below.
        menuGraphics.drawLine(2, 2, menuWidth - 2, 2);
        menuGraphics.drawLine(2, 2, 2, Displayable1.screenHeight - 3);
        menuGraphics.drawLine(2, (Displayable1.screenHeight - 3), menuWidth - 5, (Displayable1.screenHeight - 3));
        menuGraphics.drawLine(menuWidth - 2, 2, menuWidth - 2, Displayable1.screenHeight - 6);
        
        // draw 3d shadow
        menuGraphics.drawLine(3, (Displayable1.screenHeight - 2), menuWidth - 2, Displayable1.screenHeight - 2);
        // Two diagonals that bevel the lower-right corner, joining the bottom and right edges.
        menuGraphics.drawLine(menuWidth - 6, Displayable1.screenHeight - 2, menuWidth - 2, Displayable1.screenHeight - 6);
        menuGraphics.drawLine(menuWidth - 7, Displayable1.screenHeight - 2, menuWidth - 3, Displayable1.screenHeight - 6);

        // draw 3d side
        menuGraphics.drawLine(menuWidth - 1, 4, menuWidth + 1, 4);
        // A 3-pixel-wide strip to the right of the window, one column past menuWidth - 2, gives it
        // a raised side.
        menuGraphics.drawLine(menuWidth - 1, 5, menuWidth + 1, 5);
        menuGraphics.drawLine(menuWidth, 4, menuWidth, Displayable1.screenHeight - 5);
        menuGraphics.drawLine(menuWidth + 1, 4, menuWidth + 1, Displayable1.screenHeight - 5);

        // draw 3d bottom corner
        menuGraphics.drawLine(menuWidth - 2, Displayable1.screenHeight - 2, menuWidth + 1, Displayable1.screenHeight - 5);
        // Diagonals that close the side strip and the bottom shadow at the corner.
        menuGraphics.drawLine(menuWidth - 3, Displayable1.screenHeight - 2, menuWidth - 0, Displayable1.screenHeight - 5);
        menuGraphics.drawLine(menuWidth - 4, Displayable1.screenHeight - 2, menuWidth - 1, Displayable1.screenHeight - 5);

        // Both boxes must use the same y values as drawButtons, which writes the Select and Cancel
        // labels 2 pixels inside them. For screenHeight 160 and font height 10, the boxes are at y
        // 125 and 141.
        drawButtonBox(menuGraphics, Displayable1.screenHeight - 15 - font.height * 2);
        drawButtonBox(menuGraphics, Displayable1.screenHeight - 9 - font.height);
    }

    /**
     * Puts the frame from the page buffer on screen, centres the select and cancel labels in the
     * button column, and writes and underlines the title at the top left. backgroundImage must
     * come from a drawFrame call made since the last prepareFont.
     */
    private static final void drawButtons(String title, String selectLabel, String cancelLabel) {
        synchronized (Common.lock) {
            Displayable1.offscreenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);

            // Copying the whole buffer clears any menu drawn before, so every show method must
            // call this before drawMenu.
            Displayable1.offscreenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Must match the y values drawFrame passes to drawButtonBox.
            int selectY = Displayable1.screenHeight - 15 - font.height * 2;
            int cancelY = Displayable1.screenHeight - 9 - font.height;

            // Centre of the button column is screenWidth - 2 - buttonWidth / 2; each label starts
            // half its width to the left of that.
            font.drawString(Displayable1.offscreenGraphics, (Displayable1.screenWidth - 2 - buttonWidth / 2) - font.stringWidth(selectLabel) / 2, selectY + 2, selectLabel);
            font.drawString(Displayable1.offscreenGraphics, (Displayable1.screenWidth - 2 - buttonWidth / 2) - font.stringWidth(cancelLabel) / 2, cancelY + 2, cancelLabel);

            // Title is inset 4 pixels from the window corner; the line below sits at y 4 + font
            // height, directly under it.
            font.drawString(Displayable1.offscreenGraphics, 2 + 2, 2 + 2, title);

            Displayable1.offscreenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
            Displayable1.offscreenGraphics.setGrayScale(0);
            Displayable1.offscreenGraphics.drawLine(3, 2 + 2 + font.height, menuWidth - 2, 2 + 2 + font.height);
        }
    }

    /**
     * Repaints the list area: clears it to white, draws up to visibleRows labels starting at
     * scrollOffset, adds the scroll arrows, draws the cursor and pushes the offscreen image to the
     * screen. The old cursor is erased by the clear, so moving the cursor is done by redrawing the
     * whole list.
     */
    public static final void drawMenu() {
        synchronized (Common.lock) {
            Displayable1.offscreenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);

            Displayable1.offscreenGraphics.setGrayScale(255);
            // Clearing starts at y 12, below the title. The two 1-pixel strips below it stop short
            // on the right so the bevel diagonals in the corner survive.
            Displayable1.offscreenGraphics.fillRect(4, 12, menuWidth - 7, Displayable1.screenHeight - 18 + 1);
            Displayable1.offscreenGraphics.fillRect(4, Displayable1.screenHeight - 5, menuWidth - 8, 1);
            Displayable1.offscreenGraphics.fillRect(4, Displayable1.screenHeight - 4, menuWidth - 9, 1);

            // Rows are font.height + 1 apart, starting at y 8 + font.height. The bound on
            // menuItems.length stops short lists; for example, 3 items in 5 rows draw only 3.
            for (int i = 0; i < visibleRows && i + scrollOffset < menuItems.length; i++) {
                font.drawString(Displayable1.offscreenGraphics, 4 + 2, 4 + 4 + font.height + (font.height + 1) * i, menuItems[i + scrollOffset]);
            }

            // The first row shows downArrow when items are hidden above, and the last row shows
            // upArrow when items are hidden below. Both are drawn at x menuWidth - 10, the column
            // the file menu keeps text clear of.
            if (scrollOffset > 0) {
                font.drawBytes(Displayable1.offscreenGraphics, menuWidth - 10, 4 + 4 + font.height, downArrow, 0, 1, false, false);
            }

            if (scrollOffset + visibleRows < menuItems.length) {
                font.drawBytes(Displayable1.offscreenGraphics, menuWidth - 10, 4 + 4 + font.height + (font.height + 1) * (visibleRows - 1), upArrow, 0, 1, false, false);
            }
        }

        // Cursor and colour swatches go on top of the labels, before the screen is updated.
        drawCursor(0);
        
        Common.repaintScreen();

        // The accessDenied flag is consumed here, so the message appears once. messageTimeout
        // makes processInput redraw the menu 3 seconds later.
        if (Displayable1.accessDenied) {
            Displayable1.accessDenied = false;
            messageTimeout = System.currentTimeMillis() + 3000;
            Common.showMessage("ACCESS DENIED");
        }
    }

    /**
     * Changes only the row within the window; callers must keep scrollOffset + i inside menuItems.
     */
    public static final void moveCursor(int i) {
        cursorIndex = i;
        drawMenu();
    }

    /**
     * Sets the menu id and items, then turns the flat selection index sel into a window position.
     * With visibleRows 5 and sel 7, the loop ends with cursorIndex 4 and scrollOffset 3, so item 7
     * is on the last row. waitIdle runs first so the page loader is not busy while the menu takes
     * over.
     */
    private static final void openMenu(int state, String[] items, int sel) {
        Displayable1.pageLoader.waitIdle();
        Displayable1.state = 3;
        Displayable1.subState = state;
        menuItems = items;
        cursorIndex = sel;
        scrollOffset = 0;
        // Each step moves the window down one item and the cursor up one row, so scrollOffset +
        // cursorIndex always stays equal to sel.
        while (cursorIndex >= visibleRows) {
            cursorIndex--;
            scrollOffset++;
        }
    }

    /**
     * Replaces one label in place after a setting changes, and redraws the list.
     */
    public static final void setItem(int index, String value) {
        menuItems[index] = value;
        drawMenu();
        drawCursor(0);
    }

    /**
     * Inverts the shown state of a flag when character stringIndex of Common.strings[118] is 'n'.
     * For example, a true flag is shown as false when that character is 'n', and as true
     * otherwise.
     */
    private static final boolean flagValue(boolean underlyingFlag, int stringIndex) {
        return underlyingFlag ^ (Common.strings[118].charAt(stringIndex) == 'n');
    }

    // Main menu
    public static final void showMainMenu(int i) {

        // The main menu draws its own frame, so it can be opened from the reader: wait for the
        // loader, enter state 3, then redraw everything. The argument i is the row to select,
        // which lets sub-menus return to their own entry.
        Displayable1.pageLoader.waitIdle();

        Displayable1.state = 3;
        MIDlet1.canvas.wakeUpdater();
        Common.showWaitMessage();

        // Item order matches processInput subState 0: 0 file menu, 1 settings, 2 display, 3 help
        // text, 4 resume reading, 5 invokeLater.
        final int maxItems = 6;

        String names[] = new String[maxItems];
        names[0] = Common.strings[0];
        names[1] = Common.strings[1];
        names[2] = Common.strings[2];
        names[3] = Common.strings[3];
        names[4] = Common.strings[4];

        names[5] = Common.strings[5];

        // openMenu must come before drawFrame and drawButtons, so the page loader is idle before
        // its buffer is borrowed.
        openMenu(0, names, i);
        drawFrame();
        drawButtons(Common.strings[6], Common.strings[7], Common.strings[8]);
        drawMenu();
    }
    
    /**
     * Lists three fixed actions, a separator, and then one entry per known URL from index 4 on.
     * Entries are shortened to fit the window, and the current file is preselected. It also draws
     * a third button and a free-space box in the button column. There is no drawFrame call, so it
     * reuses the frame buffer from the main menu.
     */
    public static final void showFileMenu() {
        int sel = 0;
        Common.showWaitMessage();
        int i;
        textScrollX = 0;

        // urls and urlCount are refreshed first, so the array sized from urlCount matches what is
        // listed below.
        Common.refreshUrls();
        String names[] = new String[Common.urlCount + 4];
        int len = Common.dot.length();
        // The scan runs from the last URL down and keeps the first match. A match is an entry
        // equal to emptyText, an entry the file path ends with when filePath starts with
        // Common.dot, or an exact path match when Common.dot is one character long. With no match
        // sel stays 0, which selects the first URL.
        boolean isEPUB = Displayable1.filePath.startsWith(Common.dot);
        for (i = Common.urlCount - 1; i >= 0; i--) {
            if (Common.urls[i].equals(emptyText) || (isEPUB && Displayable1.filePath.endsWith(Common.urls[i])) || (len == 1 && Common.urls[i].equals(Displayable1.filePath))) {
                sel = i;
                break;
            }
        }

        // Rows 0 to 2 map to the three input forms in processInput subState 1; row 3 is a
        // separator that does nothing when selected.
        names[0] = Common.strings[109];
        names[1] = Common.strings[32];
        names[2] = Common.strings[104];
        names[3] = "-----------";
        
        int limit = menuWidth - 10; // keeps text clear of the scroll arrow column
        int descWidth;
        String desc;
        int max;
        // Text wider than limit is cut until it fits within limit less the markerA glyph width,
        // then one marker character is appended. This keeps the shortened entry within limit.
        int cornerWidth = limit - font.charWidth(markerA[0]);
        for (i = 0; i < Common.urlCount; i++) {
            desc = MIDlet1.connection.encodeChars(Common.urls[i]);
            max = desc.length();
            descWidth = font.stringWidth(desc);
            if (descWidth > limit) {
                // The loop shortens the prefix one character at a time, measuring it again each
                // time.
                while (font.stringWidth(desc.substring(0, max)) > cornerWidth) {
                    max--;
                }
                desc = desc.substring(0, max) + '\u0088';
                max++;
            }
            names[i + 4] = desc;
        }
        // With no URLs, sel + 4 would point past the array, so row 0 is selected.
        if (Common.urlCount == 0) {
            openMenu(1, names, 0);
        } else {
            openMenu(1, names, sel + 4);
        }
        drawButtons(Common.strings[33], Common.strings[7], Common.strings[8]);

        // The third button is stacked above Select and Cancel. For screenHeight 160 and font
        // height 10, y = 160 - 21 - 30 - 5 = 104. The minimum of 23 keeps it below the free-space
        // box at the top.
        int y = Displayable1.screenHeight - 21 - font.height * 3 - 5;
        if (y < 23) {
            y = 23;
        }
        drawButtonBox(Displayable1.offscreenGraphics, y);
        font.drawString(Displayable1.offscreenGraphics, (Displayable1.screenWidth - 2 - buttonWidth / 2) - font.stringWidth(Common.strings[34]) / 2, y + 2, Common.strings[34]);

        Displayable1.offscreenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
        // This rectangle is offset one pixel right and down from the white box drawn over it, and
        // shows as its shadow. It is drawn in the colour left set by the calls above.
        Displayable1.offscreenGraphics.fillRect(Displayable1.screenWidth - 1 - buttonWidth, 5, buttonWidth - 1, 4 + font.height * 2);
        Displayable1.offscreenGraphics.setGrayScale(255);
        Displayable1.offscreenGraphics.fillRect(Displayable1.screenWidth - 2 - buttonWidth, 4, buttonWidth - 2, 3 + font.height * 2);
        Displayable1.offscreenGraphics.setGrayScale(0);
        Displayable1.offscreenGraphics.drawRect(Displayable1.screenWidth - 2 - buttonWidth, 4, buttonWidth - 2, 3 + font.height * 2);
        font.drawString(Displayable1.offscreenGraphics, (Displayable1.screenWidth - 2 - buttonWidth / 2) - font.stringWidth(Common.strings[35]) / 2, 6, Common.strings[35]);

        // Free space is shown in kilobytes, or in megabytes once above 9999 KB. Integer division
        // truncates, so 20480 KB shows as 20Mb and 8000 KB as 8000Kb.
        i = TMyMMCFile.freeSpace() / 1024;
        if (i > 9999) {
            desc = (i / 1024) + "Mb";
        } else {
            desc = i + "Kb";
        }
        font.drawString(Displayable1.offscreenGraphics, (Displayable1.screenWidth - 2 - buttonWidth / 2) - font.stringWidth(desc) / 2, 6 + font.height + 1, desc);
        drawMenu();
    }
    
    /**
     * Positions of the variable settings rows. They shift by one depending on whether backlight
     * control is supported, and processInput compares the selected row against them.
     */
    public static byte lightIndex, idleIndex, timeIndex, settingsBackIndex, itemCount;
    /**
     * Position of Back in the advanced menu: 9 on colour displays, otherwise 5.
     */
    private static byte backIndex;
    public static byte resetIndex = 4;
    
    /**
     * Rows 0 to 4 open the font, options, advanced, code page and slideshow menus. Below them come
     * the backlight row (only when supported), the idle and reminder rows, and Back. Values of 0
     * are shown with Common.strings[89] in place of the number.
     */
    public static final void showSettingsMenu(int sel) {
        Common.showWaitMessage();

        int max;
        // When backlight control is missing, lightIndex is set to 127, a value no row of this
        // 8-item menu can reach, so the lightIndex branch in processInput never runs.
        if (TLightController.getInstance().isSupported()) {
            lightIndex = 5;
            idleIndex = 6;
            timeIndex = 7;
            settingsBackIndex = 8;
            itemCount = 9;
        } else {
            lightIndex = 127;
            idleIndex = 5;
            timeIndex = 6;
            settingsBackIndex = 7;
            itemCount = 8;
        }

        String names[] = new String[itemCount];
        names[0] = Common.strings[12];
        names[1] = Common.strings[13];
        names[2] = Common.strings[15];
        names[3] = Common.strings[14];
        names[4] = Common.strings[83];

        // The support check is repeated because names has no lightIndex slot when control is
        // unsupported.
        if (TLightController.getInstance().isSupported()) {
            max = Displayable1.backlightLevel;
            if (max != 0) {
                names[lightIndex] = Common.strings[16] + max;
            } else {
                names[lightIndex] = Common.strings[16] + Common.strings[89];
            }
        }

        // max is reused as a scratch holder for each numeric setting.
        max = Displayable1.idleMinutes;
        if (max != 0) {
            names[idleIndex] = Common.strings[17] + max;
        } else {
            names[idleIndex] = Common.strings[17] + Common.strings[89];
        }

        max = Displayable1.reminderMinutes;
        if (max != 0) {
            names[timeIndex] = Common.strings[18] + max;
        } else {
            names[timeIndex] = Common.strings[18] + Common.strings[89];
        }

        // Back is always the last row, so processInput can return to the main menu from
        // settingsBackIndex.
        names[settingsBackIndex] = Common.strings[4];
        openMenu(2, names, sel);
        drawButtons(Common.strings[26], Common.strings[7], Common.strings[8]);
        drawMenu();
    }
    
    /**
     * Three rows show the three slide durations, labelled 1 to 3. Row 3 shows the help-file name,
     * which cycles with helpLanguage, and row 4 is Back.
     */
    public static final void showSlideshowMenu(int sel) {
        Common.showWaitMessage();

        String names[] = new String[5];
        for (int i = 0; i < 3; i++) {
            names[i] = Common.strings[80] + (i + 1) + Common.strings[81] + Displayable1.slideDurations[i];
        }
        names[3] = Common.getHelpFileName();
        names[4] = Common.strings[4];

        openMenu(8, names, sel);
        drawButtons(Common.strings[82], Common.strings[7], Common.strings[8]);
        drawMenu();
    }

    /**
     * Opens the display menu with page, search, five bookmark slots, go-to-furthest and Back. The
     * argument fullScreen decides whether the frame is painted here or the one already painted is
     * reused.
     */
    public static final void showDisplayMenu(boolean fullScreen) {
        // From the reader (fullScreen true) nothing has painted a frame yet, so the same
        // preparation as showMainMenu is done here. From the main menu, the main menu's frame
        // buffer is reused.
        if (fullScreen) {
            Displayable1.pageLoader.waitIdle();
            Displayable1.state = 3;
            MIDlet1.canvas.wakeUpdater();
            drawFrame();
        }
        Common.showWaitMessage();

        // displayFromMain decides where Back goes: true returns to the main menu at row 2, and
        // false rebuilds the font and resumes reading.
        Displayable1.displayFromMain = !fullScreen;
        
        String names[] = new String[2 + 5 + 2];

        names[0] = Common.strings[19];

        names[1] = Common.strings[20];

        // Slots are numbered from 1; a slot holding a non-zero bookmark gets a trailing "*". For
        // example, bookmarks[0] set gives the label for slot 1 with "*".
        for (int i = 0; i < 5; i++) {
            int j = i + 1;
            if (Displayable1.bookmarks[i] != 0) {
                names[2 + i] = Common.strings[21] + j + "*";
            } else {
                names[2 + i] = Common.strings[21] + j;
            }
        }

        // Index 7 is go-to-furthest and index 8 is Back, matching processInput subState 3.
        names[2 + 5] = Common.strings[22];
        names[2 + 5 + 1] = Common.strings[4];

        openMenu(3, names, 0);
        drawButtons(Common.strings[23], Common.strings[24], Common.strings[25]);
        drawMenu();
    }

    /**
     * Rows 0 to 7 are text-layout toggles plus line spacing; row 8 returns to settings. Each
     * toggle label shows its flag through flagValue, with its own position in Common.strings[118],
     * except the right-to-left row, which shows the raw flag.
     */
    public static final void showOptionsMenu() {
        Common.showWaitMessage();

        String names[] = new String[9];
        // The flagValue positions used here (2 to 7) must match the ones processInput uses when it
        // relabels the same rows.
        names[0] = Common.appendSeparator(Common.strings[36], flagValue(Displayable1.hyphenate, 2));
        names[1] = Common.appendSeparator(Common.strings[37], flagValue(Displayable1.wrapWords, 3));
        names[2] = Common.appendSeparator(Common.strings[38], flagValue(Displayable1.joinLines, 4));
        names[3] = Common.appendSeparator(Common.strings[39], flagValue(Displayable1.dotBreak, 5));
        names[4] = Common.appendSeparator(Common.strings[40], flagValue(Displayable1.collapseSpaces, 6));
        names[5] = Common.strings[41] + Displayable1.lineSpacing;
        names[6] = Common.appendSeparator(Common.strings[42], flagValue(Displayable1.fitLines, 7));
        names[7] = Common.appendSeparator("RIGH2LEFT:",Displayable1.rightAlign);
        names[8] = Common.strings[4];

        openMenu(5, names, 0);
        drawButtons(Common.strings[43], Common.strings[7], Common.strings[8]);
        drawMenu();
    }

    // Advanced
    public static final void showAdvancedMenu(int sel) {
        // Builds the advanced menu: scrollbar, status-bar mode, two label toggles and bold text,
        // then four colour rows on colour displays, then Back. The argument sel is the row to
        // select.
        Common.showWaitMessage();
        int itemCount;
        // On mono displays the colour rows are left out and Back moves up to index 5.
        if(Common.colorDisplay) {
            backIndex = 9;
            itemCount = backIndex + 1;
        } else {
            backIndex = 5;
            itemCount = backIndex + 1;
        }
        String names[] = new String[itemCount];
        // The two toggles in rows 2 and 3 share the label Common.strings[46] and differ only in
        // the appended glyph.
        names[0] = Common.appendSeparator(Common.strings[44], flagValue(Displayable1.showScrollbar, 8));
        names[1] = TStatusBar.getModeLabel();
        names[2] = Common.appendSeparator(Common.strings[46] + hxshared.fromBytes(markerA, 0, 1), Displayable1.indentText);
        names[3] = Common.appendSeparator(Common.strings[46] + hxshared.fromBytes(upArrow, 0, 1), Displayable1.hasHeader);
        names[4] = Common.appendSeparator(Common.strings[47], flagValue(Displayable1.boldText, 9));
        if(Common.colorDisplay) {
            names[5] = Common.strings[121];
            names[6] = Common.strings[122];
            names[7] = Common.strings[126];
            names[8] = Common.strings[132];
        }
        // backIndex is a static, so processInput knows which row is Back for the layout built
        // here.
        names[backIndex] = Common.strings[4];

        openMenu(6, names, sel);
        drawButtons(Common.strings[48], Common.strings[7], Common.strings[8]);
        drawMenu();
    }

    /**
     * Lists two font toggles, a separator, one row per available font with its directory and
     * extension removed, and Back. The row of the current font is preselected.
     */
    public static final void showFontMenu() {
        Common.showWaitMessage();
        int i;

        // TFontManager.count font rows plus Back plus three fixed rows at the top.
        String names[] = new String[TFontManager.count + 1 + 3];

        names[0] = Common.appendSeparator(Common.strings[99],flagValue(Displayable1.capitals != 0, 0));

        names[1] = Common.appendSeparator(Common.strings[108],flagValue(!Displayable1.reverseOrder, 1));

        names[2] = "-----------";

        int sel = 0;
        for (i = 0; i < TFontManager.count; i++) {
            // The name keeps the text after the last backslash, up to the first dot, or to the end
            // if there is no dot. For example, "fonts\serif.fnt" becomes "serif".
            int dot = TFontManager.names[i].indexOf(".", 0);
            if (dot < 0) {
                dot = TFontManager.names[i].length();
            }
            int colon = TFontManager.names[i].lastIndexOf('\\');
            if (colon < 0) {
                colon = 0;
            } else {
                colon++;
            }
            names[i + 3] = TFontManager.names[i].substring(colon, dot);
            // Font rows start at index 3, so font i appears at row i + 3; with no font matching
            // fontIndex, row 0 stays selected.
            if (TFontManager.fontIds[i] == Displayable1.fontIndex) {
                sel = i + 3;
            }
        }
        names[TFontManager.count + 3] = Common.strings[4];
        // fontBackIndex lets processInput tell Back apart from a font row, since the number of
        // fonts varies.
        fontBackIndex = TFontManager.count + 3;
        openMenu(4, names, sel);

        drawButtons(Common.strings[49], Common.strings[7], Common.strings[8]);
        drawMenu();
    }

    /**
     * Rows 0 to 3 are the four code pages and row 4 is Back. The current codePage is used directly
     * as the initial row, so it must be in 0 to 4.
     */
    public static final void showCodePageMenu() {
        Common.showWaitMessage();

        String names[] = new String[5];
        names[0] = Common.strings[94];
        names[1] = Common.strings[95];
        names[2] = Common.strings[96];
        names[3] = Common.strings[97];
        names[4] = Common.strings[4];

        openMenu(7, names, Displayable1.codePage);
        drawButtons(Common.strings[27], Common.strings[7], Common.strings[8]);
        drawMenu();
    }

    /**
     * Applies pending settings before the reader is shown again. It rebuilds the page font if any
     * font property differs from the loaded one, saves state and options, and reports whether
     * there is a page file to return to. On false it has already opened file "" instead.
     */
    public static final boolean prepareFont() {
        Common.showWaitMessage();
        TMyFont newFont = null;

        // Releases the borrowed page buffer. drawButtons cannot be used again until drawFrame
        // borrows a new one.
        backgroundImage = null;
        menuGraphics = null;

        int colorA;
        int colorB;
        // The palette entries are swapped when bold is off. With boldText false the font's colorA
        // is checked against PALETTE[colorA], and with boldText true against PALETTE[colorB].
        if (Displayable1.boldText) {
            colorA = hxshared.PALETTE[Displayable1.colorA];
            colorB = hxshared.PALETTE[Displayable1.colorB];
        } else {
            colorB = hxshared.PALETTE[Displayable1.colorA];
            colorA = hxshared.PALETTE[Displayable1.colorB];
        }

        // The colour check applies only when the loaded font has fontType 0; any other mismatch in
        // key, encoding, capitals, bold or order forces a rebuild.
        if (Displayable1.fontIndex != Displayable1.pageLoader.font.key
                || Displayable1.pageLoader.font.encoding != Displayable1.codePage
                || Displayable1.pageLoader.font.capitals != Displayable1.capitals
                || Displayable1.pageLoader.font.bold != Displayable1.boldText
                || Displayable1.pageLoader.font.reverseOrder != Displayable1.reverseOrder
                || (Displayable1.pageLoader.font.fontType == 0 && (Displayable1.pageLoader.font.colorA != colorB || Displayable1.pageLoader.font.colorB != colorA))) {

            Common.showMessage(Common.strings[50]);

            Displayable1.pageLoader.releaseFont();

            // The font is built from the slot that findIndex returns for the chosen font id, with
            // the current capitals and code page. Setting settingsChanged makes the step below
            // install it.
            newFont = TFontManager.createFont(TFontManager.findIndex(Displayable1.fontIndex), Displayable1.capitals, Displayable1.codePage);
            Displayable1.settingsChanged = true;
        }

        // newFont stays null when only layout settings changed, and setFont is still called with
        // it. Exceptions from setFont are ignored, so saveState runs in either case.
        if (Displayable1.settingsChanged) {
            try {
                Displayable1.pageLoader.setFont(newFont);
            } catch (Exception ex) {
            }
            Displayable1.saveState();
        }

        // Options are saved on every call, whether or not anything changed.
        Common.saveOptions(false);

        // With no page file there is nothing to resume. The false result tells callers not to
        // switch to state 11.
        if (Displayable1.pageFile == null) {
            Displayable1.openFile("");
            return false;
        }

        return true;
    }

    /**
     * Back from the display menu: to the main menu at row 2 when it was opened from there,
     * otherwise apply settings and return to the reader in state 11.
     */
    public static final void handleBack() {
        if (Displayable1.displayFromMain) {
            showMainMenu(2);
        } else {
            if (prepareFont()) {
                Displayable1.state = 11;
                Displayable1.subState = 0;
                MIDlet1.canvas.wakeUpdater();
            }
        }
    }

    /**
     * Same choice as handleBack, except that when opened from the main menu it stays in state 3
     * and only repaints the canvas.
     */
    public static final void handleRefresh() {
        if (Displayable1.displayFromMain) {
            Displayable1.state = 3;
            MIDlet1.canvas.repaint();
        } else {
            if (prepareFont()) {
                Displayable1.state = 11;
                Displayable1.subState = 0;
                MIDlet1.canvas.wakeUpdater();
            }
        }
    }

    /**
     * Draws one button box in the button column onto graphics g, with its top at y. The box is a
     * white interior, a black outline font.height + 2 high, a line one pixel below and one to the
     * right, and a single pixel between them.
     */
    public static final void drawButtonBox(Graphics g, int y) {
        g.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);

        g.setGrayScale(255);
        // The white fill is one pixel inside the outline on each side and leaves the outline's
        // pixels to drawRect.
        g.fillRect(Displayable1.screenWidth - 1 - buttonWidth, 1 + y, buttonWidth - 3, font.height + 1);
        g.setGrayScale(0);

        g.drawRect(Displayable1.screenWidth - 2 - buttonWidth, y, buttonWidth - 2, font.height + 2);
        // The shadow lines run from x screenWidth - 1 - buttonWidth to screenWidth - 6 along the
        // bottom, and in column screenWidth - 3 down the right. Both sit just outside the outline,
        // whose right edge is screenWidth - 4.
        g.drawLine(Displayable1.screenWidth - 1 - buttonWidth, y + 3 + font.height, Displayable1.screenWidth - 6, y + 3 + font.height);
        g.drawLine(Displayable1.screenWidth - 3, y, Displayable1.screenWidth - 3, y + font.height);
        g.drawLine(Displayable1.screenWidth - 5, y + 1 + font.height, Displayable1.screenWidth - 5, y + 1 + font.height);
    }

    /**
     * On colour displays in the advanced menu, puts a filled square showing the current colour
     * beside rows 5 to 8 (colorA, colorB, colorC, colorIndex). It checks each visible row against
     * the absolute item index.
     */
    private static final void drawColorSwatches() {
        if(Common.colorDisplay && Displayable1.subState == 6) {
            for (int i = 0; i < visibleRows && i + scrollOffset < menuItems.length; i++) {
                boolean b = false;
                // i + scrollOffset is the item index; i alone is the screen row used for the y
                // position.
                if(i + scrollOffset == 5) {
                    Displayable1.offscreenGraphics.setColor(hxshared.PALETTE[Displayable1.colorA]);
                    b = true;
                }
                if(i + scrollOffset == 6) {
                    Displayable1.offscreenGraphics.setColor(hxshared.PALETTE[Displayable1.colorB]);
                    b = true;
                }
                if(i + scrollOffset == 7) {
                    Displayable1.offscreenGraphics.setColor(hxshared.PALETTE[Displayable1.colorC]);
                    b = true;
                }
                if(i + scrollOffset == 8) {
                    Displayable1.offscreenGraphics.setColor(hxshared.PALETTE[Displayable1.colorIndex]);
                    b = true;
                }
                
                if(b) {
                    Displayable1.offscreenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
                    // The square is font.height + 1 wide, with its right side 5 pixels in from
                    // menuWidth, and sits one pixel above the row's text line. A black border is
                    // drawn one pixel outside it.
                    int temp = menuWidth - font.height - 6;
                    int temp2 = 4 + 4 + font.height + i * (font.height + 1)-1;
                    Displayable1.offscreenGraphics.fillRect(temp, temp2, font.height + 1, font.height + 1);
                    Displayable1.offscreenGraphics.setGrayScale(0);
                    Displayable1.offscreenGraphics.drawRect(temp - 1, temp2 - 1, font.height + 2, font.height + 2);
                }
            }
        }
    }

    /**
     * Outlines the row at cursorIndex in grey level color (0 is black). Every call also redraws
     * the colour swatches, so any redraw of the list keeps them.
     */
    public static final void drawCursor(int color) {
        synchronized (Common.lock) {
            Displayable1.offscreenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
            Displayable1.offscreenGraphics.setGrayScale(color);
            // The outline starts one pixel above the text row (y 6 + font.height + row pitch ×
            // cursorIndex) and is font.height + 2 high, so it encloses the label.
            Displayable1.offscreenGraphics.drawRect(4, 7 + font.height + (font.height + 1) * cursorIndex - 1, menuWidth - 7 - 1, font.height + 1 + 1);

            // When the cursor is on the last visible row, the single bevel pixel at (menuWidth -
            // 4, screenHeight - 5) is redrawn in black whatever colour was passed. drawFrame's
            // second corner diagonal puts that pixel there.
            if (cursorIndex == visibleRows - 1) {
                Displayable1.offscreenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
                Displayable1.offscreenGraphics.setGrayScale(0);
                Displayable1.offscreenGraphics.drawLine(menuWidth - 4, Displayable1.screenHeight - 5, menuWidth - 4, Displayable1.screenHeight - 5);
            }
        }
        drawColorSwatches();
    }

    /**
     * Runs the marquee for a selected URL row in the file menu. With redraw false, it draws the
     * URL from textScrollX as far as fits. With redraw true, it restores the row's stored,
     * shortened label and resets the offset.
     */
    public static final void scrollItemText(boolean redraw) {
        // Rows 0 to 3 are the fixed actions and separator, so only rows from 4 on have URL text to
        // scroll.
        if (cursorIndex + scrollOffset < 4) {
            return;
        }
        int x = menuWidth - 10;
        synchronized (Common.lock) {

            // The text comes again from Common.urls, not from the shortened label, so the marquee
            // can show what was cut off.
            String word = MIDlet1.connection.encodeChars(Common.urls[cursorIndex + scrollOffset - 4]);

            int max = word.length();
            // An offset at or past the end starts over from the first character.
            if (textScrollX >= max) {
                textScrollX = 0;
            }
            word = word.substring(textScrollX, max);
            // A -1 result from fitTextWidth leaves the row untouched and skips the screen update.
            int l = Common.fitTextWidth(word, max, x);

            if (l == -1) {
                return;
            }

            Displayable1.offscreenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);

            Displayable1.offscreenGraphics.setGrayScale(255);
            // Clears just the cursor's row: font.height + 1 high, starting one pixel above the
            // text line.
            Displayable1.offscreenGraphics.fillRect(4, 7 + font.height + cursorIndex * (font.height + 1), menuWidth - 7, font.height + 1);

            // The redraw path also restores the scroll arrows, since the clear may have removed
            // one on the first or last row.
            if (redraw) {
                font.drawString(Displayable1.offscreenGraphics, 4 + 2, 4 + 4 + font.height + cursorIndex * (font.height + 1), menuItems[cursorIndex + scrollOffset]);
                textScrollX = 0;
                if (scrollOffset > 0) {
                    font.drawBytes(Displayable1.offscreenGraphics, menuWidth - 10, 4 + 4 + font.height, downArrow, 0, 1, false, false);
                }

                if (scrollOffset + visibleRows < menuItems.length) {
                    font.drawBytes(Displayable1.offscreenGraphics, menuWidth - 10, 4 + 4 + font.height + (font.height + 1) * (visibleRows - 1), upArrow, 0, 1, false, false);
                }

            } else {
                // Only the first l characters from the current offset are drawn.
                font.drawString(Displayable1.offscreenGraphics, 4 + 2, 4 + 4 + font.height + cursorIndex * (font.height + 1), word.substring(0, l));
            }
        }
        drawCursor(0);
        // With redraw, the caller redraws the list next, so the screen update is left to that
        // call.
        if (!redraw) {
            Common.repaintScreen();
        }
    }

    private static final boolean isFontSupported() {
        if(Displayable1.fontIndex < 5 || Displayable1.fontIndex > 8) {
            Common.showMessage(Common.strings[123]);
            Displayable1.timeoutTime = System.currentTimeMillis() + 2000;
            Displayable1.state = 20;
            return false;
        }
        return true;
    }
    
    /**
     * Handles one key action for the open menu. Actions 1 and 2 move the cursor, 3 and 5 select, 4
     * goes back, and 8 edits a file entry. It then clears keyAction, steps the file-menu marquee
     * and checks the timers. Expired access-denied messages are cleared first.
     */
    public static final void processInput() {

        // The access-denied message set in drawMenu is removed by a full menu redraw.
        if (messageTimeout != 0 && messageTimeout < System.currentTimeMillis()) {
            messageTimeout = 0;
            drawMenu();
        }

        switch (Displayable1.keyAction) {

            // Up. It moves within the window, or scrolls a page up, or wraps to the last item.
            case 1:

                // Before the cursor leaves a file entry, its shortened label is restored so the
                // marquee does not remain on the old row.
                if (Displayable1.subState == 1) {
                    textScrollX = 0;
                    scrollItemText(true);
                }

                if (cursorIndex > 0) {
                    moveCursor(cursorIndex - 1);
                } else if (scrollOffset > 0) {
                    // Page up: the selection moves up one item and the window moves up by as many
                    // as visibleRows - 1 more. With visibleRows 5, scrollOffset 7 and cursorIndex
                    // 0, this ends at scrollOffset 2 and cursorIndex 4, which selects item 6.
                    scrollOffset--;
                    for (int i = 0; i < visibleRows - 1 && scrollOffset > 0; i++) {
                        scrollOffset--;
                        cursorIndex++;
                    }
                    drawMenu();
                } else {
                    // Wrap to the last item. With 9 items and 5 rows this gives scrollOffset 4 and
                    // cursorIndex 4; with 3 items it gives scrollOffset 0 and cursorIndex 2.
                    scrollOffset = menuItems.length - visibleRows;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    cursorIndex = visibleRows - 1;
                    if (cursorIndex > menuItems.length - 1) {
                        cursorIndex = menuItems.length - 1;
                    }
                    drawMenu();
                }

                Displayable1.keyAction = 0;
                break;

            // Down. It moves within the window, or scrolls a page down, or wraps to the first
            // item.
            case 2:

                if (Displayable1.subState == 1) {
                    textScrollX = 0;
                    scrollItemText(true);
                }

                if (cursorIndex < visibleRows - 1) {
                    if (cursorIndex + scrollOffset < menuItems.length - 1) {
                        moveCursor(cursorIndex + 1);
                    } else {
                        // The cursor is still above the last row but on the last item, as in a
                        // short list, so it wraps to the top.
                        scrollOffset = 0;
                        cursorIndex = 0;
                        drawMenu();
                    }
                } else if (scrollOffset + cursorIndex < menuItems.length - 1) {
                    // Page down, stopping when the window reaches the end. With 20 items and 5
                    // rows, cursor on row 4 at scrollOffset 0 ends at scrollOffset 5 and
                    // cursorIndex 0, which selects item 5. With 9 items, moving down from item 7
                    // just selects item 8.
                    scrollOffset++;
                    for (int i = 0; i < visibleRows - 1 && scrollOffset < menuItems.length - visibleRows; i++) {
                        scrollOffset++;
                        cursorIndex--;
                    }
                    drawMenu();
                } else {
                    scrollOffset = 0;
                    cursorIndex = 0;
                    drawMenu();
                }

                Displayable1.keyAction = 0;
                break;

            // Select. What it does depends on which menu (subState) is open and on the flat index
            // of the selected item.
            case 3:
            case 5:

            switch (Displayable1.subState) {

                case 0:
                    // Rows follow the order built in showMainMenu.
                    switch (scrollOffset + cursorIndex) {

                        case 0:
                            showFileMenu();
                            break;

                        case 1:
                            showSettingsMenu(0);
                            break;

                        case 2:
                            showDisplayMenu(false);
                            break;

                        case 3:
                            // The help text opens left to right whatever the user's setting;
                            // prepareFont runs first so pending settings are saved before the file
                            // is replaced.
                            prepareFont();

                            Displayable1.rightAlign = false;
                            Displayable1.openFile("resource:res/rmhelp.txt");
                            break;

                        // Resume reading only if prepareFont finds a page file; otherwise it has
                        // already handled the missing file.
                        case 4:
                            if (prepareFont()) {
                                Displayable1.state = 11;
                                Displayable1.subState = 0;
                                MIDlet1.canvas.wakeUpdater();
                            }
                            break;

                        case 5:
                            MIDlet1.invokeLater();
                            break;

                    }
                    break;

                case 1:
                    // Each fixed row opens an input form with its own id. Row 3, the separator,
                    // falls through all tests and does nothing.
                    if (scrollOffset + cursorIndex == 0) {
                        TInputForm.showInput(Common.strings[110], TextField.URL, Common.strings[111], (byte) 6);
                    } else if (scrollOffset + cursorIndex == 1) {
                        TInputForm.showInput(Common.strings[54], TextField.URL, "", (byte) 2);
                    } else if (scrollOffset + cursorIndex == 2) {
                        TInputForm.showInput(Common.strings[105], TextField.ANY, "", (byte) 5);
                    } else if (scrollOffset + cursorIndex >= 4) {
                        // File rows start at 4, so the URL index is the item index minus 4.
                        int urlIndex = scrollOffset + cursorIndex - 4;
                        prepareFont();
                        Displayable1.openFile(Common.urls[urlIndex]);
                    }
                    break;

                case 2:

                    {
                        // Cast to byte so the row can be compared with the byte index fields. It
                        // is needed for rows past 4, whose positions depend on backlight support.
                        byte i = (byte) (scrollOffset + cursorIndex);

                        switch (scrollOffset + cursorIndex) {

                            case 0:
                                showFontMenu();
                                break;

                            case 1:
                                showOptionsMenu();
                                break;

                            case 2:
                                showAdvancedMenu(0);
                                break;

                            case 3:
                                showCodePageMenu();
                                break;

                            case 4:
                                showSlideshowMenu(0);
                                break;

                            default:

                                if (i == lightIndex) {
                                    Displayable1.backlightLevel++;
                                    // Backlight cycles 1 to 5 and then 0 (off); the light is
                                    // switched on for any non-zero level.
                                    if (Displayable1.backlightLevel > 5) {
                                        Displayable1.backlightLevel = 0;
                                    }
                                    if (TLightController.getInstance().isSupported()) {
                                        if (Displayable1.backlightLevel != 0) {
                                            setItem(lightIndex, Common.strings[16] + Displayable1.backlightLevel);
                                        } else {
                                            setItem(lightIndex, Common.strings[16] + Common.strings[89]);
                                        }
                                    }
                                    Common.setBacklight(Displayable1.backlightLevel > 0);
                                } else if (i == idleIndex) {
                                    // The idle time cycles 0, 5, 10, 15, 20 and back to 0.
                                    Displayable1.idleMinutes += 5;
                                    if (Displayable1.idleMinutes > 20) {
                                        Displayable1.idleMinutes = 0;
                                    }
                                    if (Displayable1.idleMinutes != 0) {
                                        setItem(idleIndex, Common.strings[17] + Displayable1.idleMinutes);
                                    } else {
                                        setItem(idleIndex, Common.strings[17] + Common.strings[89]);
                                    }
                                } else if (i == timeIndex) {
                                    // Changing the reminder resets lastReminderTime, so the new
                                    // interval counts from now. Values cycle 0 to 60 in steps of
                                    // 10.
                                    Displayable1.lastReminderTime = System.currentTimeMillis();
                                    Displayable1.reminderMinutes += 10;
                                    if (Displayable1.reminderMinutes > 60) {
                                        Displayable1.reminderMinutes = 0;
                                    }
                                    if (Displayable1.reminderMinutes != 0) {
                                        setItem(timeIndex, Common.strings[18] + Displayable1.reminderMinutes);
                                    } else {
                                        setItem(timeIndex, Common.strings[18] + Common.strings[89]);
                                    }
                                } else if (i == settingsBackIndex) {
                                    // Returns with row 1 selected, the Settings entry of the main
                                    // menu.
                                    showMainMenu(1);
                                }
                                break;
                        }
                    }
                    break;

                case 3:

                    switch (scrollOffset + cursorIndex) {

                        case 0:
                            // Prefilled with scrollTarget / 128 + 1; for example, 300 gives 3.
                            TInputForm.showInput(Common.strings[55], TextField.NUMERIC, String.valueOf((Displayable1.scrollTarget / 128) + 1), (byte) 0);
                            break;

                        case 1:
                            TInputForm.showInput(Common.strings[56], TextField.ANY, Displayable1.searchText, (byte) 4);
                            break;

                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // Rows 2 to 6 are bookmark slots 0 to 4. After restoring, the reader
                            // resumes if prepareFont succeeds.
                            Displayable1.restoreBookmark(scrollOffset + cursorIndex - 2);

                            if (prepareFont()) {
                                Displayable1.state = 11;
                                Displayable1.subState = 0;
                                MIDlet1.canvas.wakeUpdater();
                            }
                            break;

                        // Both row 7 actions here call goToFurthest directly. The back key (action
                        // 4) calls prepareFont first.
                        case 7:
                            Displayable1.goToFurthest();
                            break;

                        case 8:
                            showMainMenu(2);
                            break;

                    }
                    break;

                case 4:
                    switch (scrollOffset + cursorIndex) {

                        // capitals is stored as a number but only 0 and 1 are set here; the row is
                        // relabelled through flagValue position 0.
                        case 0:
                            if(Displayable1.capitals != 0) {
                                Displayable1.capitals = 0;
                            } else {
                               Displayable1.capitals = 1;
                            }
                            setItem(0, Common.appendSeparator(Common.strings[99], flagValue(Displayable1.capitals != 0, 0)));
                            Displayable1.settingsChanged = true;
                            break;

                        case 1:
                            // The label shows the inverted value, as in showFontMenu, so the
                            // toggle and the built menu agree.
                            Displayable1.reverseOrder = !Displayable1.reverseOrder;
                            setItem(1, Common.appendSeparator(Common.strings[108], flagValue(!Displayable1.reverseOrder, 1)));
                            Displayable1.settingsChanged = true;
                            break;

                        // The separator row ignores selection.
                        case 2:
                            break;

                        default:
                            // Both branches return to settings at row 0. The font itself is
                            // rebuilt later by prepareFont.
                            if (scrollOffset + cursorIndex == fontBackIndex) {
                                showSettingsMenu(0);
                            } else {
                                Displayable1.fontIndex = TFontManager.fontIds[scrollOffset + cursorIndex - 3];
                                // Bold stays on only if the chosen font's slot is marked loaded;
                                // the bold toggle uses the same check.
                                Displayable1.boldText &= TFontManager.loaded[scrollOffset + cursorIndex - 3];
                                showSettingsMenu(0);
                            }
                            break;
                    }
                    break;

                case 5:
                    switch (scrollOffset + cursorIndex) {

                        // Each toggle flips its flag, relabels its row with the same flagValue
                        // position as showOptionsMenu, and sets settingsChanged so prepareFont
                        // saves state.
                        case 0:
                            Displayable1.hyphenate = !Displayable1.hyphenate;
                            setItem(0, Common.appendSeparator(Common.strings[36], flagValue(Displayable1.hyphenate, 2)));
                            Displayable1.settingsChanged = true;
                            break;

                        case 1:
                            Displayable1.wrapWords = !Displayable1.wrapWords;
                            setItem(1, Common.appendSeparator(Common.strings[37], flagValue(Displayable1.wrapWords, 3)));
                            Displayable1.settingsChanged = true;
                            break;

                        case 2:
                            Displayable1.joinLines = !Displayable1.joinLines;
                            setItem(2, Common.appendSeparator(Common.strings[38], flagValue(Displayable1.joinLines, 4)));
                            Displayable1.settingsChanged = true;
                            break;

                        case 3:
                            Displayable1.dotBreak = !Displayable1.dotBreak;
                            setItem(3, Common.appendSeparator(Common.strings[39], flagValue(Displayable1.dotBreak, 5)));
                            Displayable1.settingsChanged = true;
                            break;

                        case 4:
                            Displayable1.collapseSpaces = !Displayable1.collapseSpaces;
                            setItem(4, Common.appendSeparator(Common.strings[40], flagValue(Displayable1.collapseSpaces, 6)));
                            Displayable1.settingsChanged = true;
                            break;

                        case 5:
                            // Line spacing cycles from -2 up to 3 and then back to -2.
                            Displayable1.lineSpacing++;
                            if (Displayable1.lineSpacing > 3) {
                                Displayable1.lineSpacing = -2;
                            }

                            setItem(5, Common.strings[41] + Displayable1.lineSpacing);
                            Displayable1.settingsChanged = true;
                            break;

                        case 6:
                            Displayable1.fitLines = !Displayable1.fitLines;
                            setItem(6, Common.appendSeparator(Common.strings[42], flagValue(Displayable1.fitLines, 7)));
                            Displayable1.settingsChanged = true;
                            break;

                        case 7:
                            Displayable1.rightAlign = !Displayable1.rightAlign;
                            setItem(7, Common.appendSeparator("RIGH2LEFT:",Displayable1.rightAlign));
                            Displayable1.settingsChanged = true;
                            break;
                            
                        case 8:
                            showSettingsMenu(1);
                            break;

                    }
                    break;

                case 6:
                    // Back is checked before the switch because its index varies with the display
                    // type.
                    if(scrollOffset + cursorIndex == backIndex) {
                        showSettingsMenu(2);
                    } else {
                        switch (scrollOffset + cursorIndex) {

                            case 0:
                                Displayable1.showScrollbar = !Displayable1.showScrollbar;
                                setItem(0, Common.appendSeparator(Common.strings[44], flagValue(Displayable1.showScrollbar, 8)));
                                Displayable1.settingsChanged = true;
                                break;

                            case 1:
                                // statusPosition cycles through 0, 1 and 2, and
                                // TStatusBar.getModeLabel gives the matching label.
                                Displayable1.statusPosition++;
                                if (Displayable1.statusPosition > 2) {
                                    Displayable1.statusPosition = 0;
                                }
                                setItem(1, TStatusBar.getModeLabel());
                                Displayable1.settingsChanged = true;
                                break;

                            case 2:
                                Displayable1.indentText = !Displayable1.indentText;
                                setItem(2, Common.appendSeparator(Common.strings[46] + hxshared.fromBytes(markerA, 0, 1), Displayable1.indentText));
                                Displayable1.settingsChanged = true;
                                break;
                                
                            case 3:
                                Displayable1.hasHeader = !Displayable1.hasHeader;
                                setItem(3, Common.appendSeparator(Common.strings[46] + hxshared.fromBytes(upArrow, 0, 1), Displayable1.hasHeader));
                                Displayable1.settingsChanged = true;
                                break;

                            case 4:
                                // Bold can be switched only when the current font's slot is
                                // loaded. Otherwise a message shows for 2 seconds in state 18.
                                int slot = TFontManager.findIndex(Displayable1.fontIndex);
                                if (!TFontManager.loaded[slot]) {
                                    Common.showMessage(Common.strings[120]);
                                    Displayable1.timeoutTime = System.currentTimeMillis() + 2000;
                                    Displayable1.state = 18;
                                } else {
                                    Displayable1.boldText = !Displayable1.boldText;
                                    setItem(4, Common.appendSeparator(Common.strings[47], flagValue(Displayable1.boldText, 9)));
                                    Displayable1.settingsChanged = true;
                                }
                                break;

                            case 5:
                                if(5 == backIndex) {
                                    break;
                                }
                                // Colour rows 5 to 7 are allowed only for font ids 5 to 8.
                                // isFontSupported shows the refusal itself.
                                if (isFontSupported()) {
                                    Displayable1.colorA++;
                                    if (Displayable1.colorA >= 16) {
                                        Displayable1.colorA = 0;
                                    }
                                    drawMenu();
                                }
                                break;

                            case 6:
                                if (isFontSupported()) {
                                    Displayable1.colorB++;
                                    if (Displayable1.colorB >= 16) {
                                        Displayable1.colorB = 0;
                                    }
                                    // Changing colorB also sets colorC to the same value; colorC
                                    // can then be changed on its own in row 7.
                                    Displayable1.colorC = Displayable1.colorB;
                                    drawMenu();
                                }
                                break;

                            case 7:
                                if (isFontSupported()) {
                                    // colorC can be changed only with bold off; after a change the
                                    // page loader's positions are reset.
                                    if (!Displayable1.boldText) {
                                        Displayable1.colorC++;
                                        if (Displayable1.colorC >= 16) {
                                            Displayable1.colorC = 0;
                                        }
                                        drawMenu();
                                        Displayable1.pageLoader.resetPositions();
                                    } else {
                                        Common.showMessage(Common.strings[127]);
                                        Displayable1.timeoutTime = System.currentTimeMillis() + 2000;
                                        Displayable1.state = 20;
                                    }
                                }
                                break;

                            case 8:
                                // colorIndex cycles through 16 palette entries without the font
                                // check. drawMenu refreshes the swatch beside the row.
                                Displayable1.colorIndex++;
                                if (Displayable1.colorIndex >= 16) {
                                    Displayable1.colorIndex = 0;
                                }
                                drawMenu();
                                break;

                        }                        
                    }
                    break;

                case 7:
                    // Rows 0 to 3 choose a code page, and Back (row 4) leaves it unchanged. Both
                    // return to settings at row 3.
                    if (scrollOffset + cursorIndex < 4) {
                        Displayable1.codePage = (byte) (scrollOffset + cursorIndex);
                        Displayable1.settingsChanged = true;
                    }
                    showSettingsMenu(3);
                    break;

                case 8:
                    // Durations rise by 100 and wrap from above 2000 back to 100. helpLanguage
                    // cycles 0 to 2, and the row shows the matching help-file name.
                    int j = scrollOffset + cursorIndex;
                    if(j < 3) {
                        Displayable1.slideDurations[j] += 100;
                        if(Displayable1.slideDurations[j] > 2000) {
                            Displayable1.slideDurations[j] = 100;
                        }
                        setItem(j, Common.strings[80] + (j+1) + Common.strings[81] + Displayable1.slideDurations[j]);
                    } else if(j == 3) {
                        Displayable1.helpLanguage++;
                        if(Displayable1.helpLanguage > 2) {
                            Displayable1.helpLanguage = 0;
                        }
                        setItem(3, Common.getHelpFileName());
                    } else {
                        showSettingsMenu(4);
                    }
                    break;

            }
            break;

            // Back/cancel. Each menu returns to its parent, selecting the row that opened it. From
            // the main menu it resumes reading.
            case 4:

                switch (Displayable1.subState) {

                    case 0:
                        if (prepareFont()) {
                            Displayable1.state = 11;
                            Displayable1.subState = 0;
                            MIDlet1.canvas.wakeUpdater();
                        }
                        break;

                    case 1:
                        showMainMenu(0);
                        break;

                    case 2:
                        showMainMenu(1);
                        break;

                    case 3:
                        // In the display menu, selected rows 2 to 6 and 7 have their own action;
                        // any other row goes back. pendingRefresh sends every row back.
                        if (pendingRefresh) {
                            handleBack();
                        } else if (scrollOffset + cursorIndex >= 2 && scrollOffset + cursorIndex <= 6) {
                            if (prepareFont()) {
                                Displayable1.saveBookmark(scrollOffset + cursorIndex - 2);
                                // Saves the bookmark, then marks the slot with "*". The number in
                                // the label is the item index minus 1, so row 2 is slot 1, as
                                // showDisplayMenu numbers it.
                                setItem(scrollOffset + cursorIndex, Common.strings[21] + (scrollOffset + cursorIndex - 1) + "*");
                            }
                        } else if (scrollOffset + cursorIndex == 7) {
                            if (prepareFont()) {
                                Displayable1.goToFurthest();
                            }
                        } else {
                            handleBack();
                        }
                        break;

                    // Sub-menus of settings return to their own row: font 0, options 1, advanced
                    // 2, code page 3, slideshow 4.
                    case 4:
                        showSettingsMenu(0);
                        break;
                        
                    case 5:
                        showSettingsMenu(1);
                        break;
                    
                    case 6:
                        showSettingsMenu(2);
                        break;
                        
                    case 7:
                        showSettingsMenu(3);
                        break;
                        
                    case 8:
                        showSettingsMenu(4);
                        break;                        
                }
                break;

            case 8:
                int id;
                id = scrollOffset + cursorIndex - 4;
                // On a file row (index 4 or more), opens a form prefilled with the URL wrapped in
                // Common.strings[113] and [114], using form id 7.
                if (Displayable1.subState == 1 && id >= 0) {
                    TInputForm.showInput(Common.strings[112], TextField.URL,
                            Common.strings[113] + MIDlet1.connection.encodeChars(Common.urls[id]) + Common.strings[114],
                            (byte) 7);
                }
                Displayable1.keyAction = 0;
                break;

        }
        // keyAction is cleared here as well, so each action is handled only once even in branches
        // that do not clear it.
        Displayable1.keyAction = 0;

        // In the file menu, every call steps the marquee for the selected row; scrollItemText
        // returns at once for the fixed rows.
        if (Displayable1.subState == 1) {
            scrollItemText(false);
        }

        // Timers are checked on every call, after the key has been handled.
        Common.checkTimers();
    }

}
