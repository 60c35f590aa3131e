/*
 * Runs a full-screen text reader as a state machine driven by its own worker thread. Key presses
 * arrive on the UI thread, which sets keyAction, state and other static fields and then signals
 * the shared event. run() wakes, reads state under stateLock and advances one step of the current
 * task per pass. The tasks are startup, opening a file, paging forward or backward, reloading at a
 * position, searching, downloading, deleting a saved file, the statistics screen and slideshow
 * transitions. All drawing goes into an offscreen image under Common.lock, which paint copies to
 * the screen. The reading position, furthest position, code page and five bookmarks persist in a
 * per-document state file.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The canvas both receives input (commandAction, keyPressed) and runs the worker loop as its
 * Runnable. Nearly all of its state is static, so menu, input and helper classes read and change
 * it directly without holding a reference to the instance.
 */
public class Displayable1 extends Canvas implements CommandListener, Runnable {
    /**
     * The open document; its length is the upper bound that scrollPos and scrollTarget are clamped
     * to.
     */
    public static TMyFile pageFile = null;
    /**
     * Per-document file holding the saved position and bookmarks; its own object is the monitor
     * for every read and write of it.
     */
    public static TMyFile stateFile = null;
    public static String filePath = "";
    /**
     * Start position of the page on screen, in the same units as pageFile.length; page numbers are
     * shown as scrollPos / 128 + 1.
     */
    public static int scrollPos;
    /**
     * End position of the page on screen; forward page requests start from here, while backward
     * requests start from scrollPos.
     */
    public static int scrollTarget;
    /**
     * Furthest position reached, stored right after scrollPos in the state file.
     */
    public static int maxScrollPos;
    /**
     * Five saved positions, written to the state file in index order after the code page byte.
     */
    public static int bookmarks[] = new int[5];
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Every frame is composed here, and paint only copies it out; writers hold Common.lock while
     * drawing.
     */
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static TPageLoader pageLoader = null;
    /**
     * Pending key command for the worker: 1 up, 2 down, 3 select, 4 cancel, 5 statistics, 7 go to
     * page, 8 special action, 0 none.
     */
    public static byte keyAction = 0;
    /**
     * Grows while an up or down key is repeated within 500 ms; the scroll step is derived from it.
     */
    private int repeatCount = 0;
    /**
     * An up or down press later than this starts a new run, and repeatCount goes back to zero.
     */
    private long keyRepeatDeadline = System.currentTimeMillis();
    /**
     * Set by an up or down press, so that a page load still in progress can be cancelled and
     * restarted in the new direction.
     */
    private boolean scrollPending;
    /**
     * When true and no slideshow runs, the page number is shown after the next page load.
     */
    private boolean frameDirty = true;
    private static boolean stopped = false;
    /**
     * Monitor that makes a check and change of state atomic between the UI thread and the worker.
     */
    private static Integer stateLock = new Integer(0);
    /**
     * Worker task: 0 reading, 1 forward, 3 menu, 4 startup, 6 open file, 7 download and save, 10
     * backward, 11 reload at scrollPos, 12 statistics, 13 search, 14 fatal error, 15 delete file,
     * 16 and 17 wait for the menu font, 18 to 20 timed waits.
     */
    public static int state;
    /**
     * Step within the current state; it is set to 0 each time a new state is entered.
     */
    public static int subState;
    private int lastProgress;
    public static boolean settingsChanged;
    public static boolean displayFromMain;
    public static String saveName;
    public static String saveFileName;
    public static boolean saveAsIs;
    public static boolean saveSearch;
    public static String searchText;
    public static int searchOffset;
    /**
     * Presses that arrive within 50 ms of this time are dropped.
     */
    public static long lastKeyTime = System.currentTimeMillis();
    public static long lastActivityTime = System.currentTimeMillis();
    private long stepStart;
    public static long lastReminderTime = System.currentTimeMillis();
    /**
     * When nonzero and passed while reading, the page is reloaded, which redraws over a temporary
     * message.
     */
    public static long timeoutTime = 0;
    /**
     * Time at which the slideshow turns the page; while a transition runs, it holds the
     * transition's start time instead.
     */
    public static long slideDeadline = 0;
    /**
     * 0 when the slideshow is off, otherwise 1 to 3, selecting an entry of slideDurations.
     */
    public static int slideIndex = 0;
    public static byte idleMinutes;
    public static byte reminderMinutes;
    public static byte lineSpacing;
    public static boolean hyphenate;
    public static byte capitals;
    public static byte codePage;
    public static int fontIndex;
    public static byte backlightLevel;
    public static boolean wrapWords;
    public static boolean joinLines;
    public static boolean dotBreak;
    public static boolean collapseSpaces;
    public static boolean showScrollbar;
    public static byte statusPosition;
    public static boolean fitLines;
    public static boolean indentText;
    public static boolean hasHeader;
    public static boolean reverseOrder;
    public static boolean imageBackground;
    /**
     * Milliseconds per line for each slideshow speed; the time for a whole page is this value
     * times TPageLoader.linesPerPage.
     */
    public static int slideDurations[] = new int[3];
    public static byte colorA;
    public static byte colorB;
    public static byte colorC;
    public static byte colorIndex;
    /**
     * Page change style during a slideshow: 0 instant, 1 scroll the new page in from below, 2
     * reveal it line by line.
     */
    public static byte slideMode = 0;
    public static byte slideBarMode;
    public static byte helpLanguage;
    public static byte backlightHold;
    public static boolean boldText;
    public static boolean invertColors;
    public static boolean rightAlign;
    public static boolean accessDenied;
    public static boolean fileValid;
    private Thread worker = null;
    /**
     * Set once a file has finished opening; release saves options and closes storage only when it
     * is true.
     */
    private boolean loaded = false;
    /**
     * Transition height already drawn, so each pass of the scroll transition shifts the old page
     * only by the difference.
     */
    private static int lastDrawnOffset;
    /**
     * Shared wake-up signal between the key handlers and the worker; each state change is followed
     * by a signal so the worker does not sleep out its full wait.
     */
    public static TEvent event = new TEvent();
    public static boolean largeScreen;
    public static boolean exiting = false;
    private boolean storageReady;
    /**
     * Time the splash was drawn; it becomes 0 once the splash minimum has passed, and after that
     * the open message is shown instead.
     */
    private long splashTime;

    /**
     * If the strings are missing or startup throws, showError replaces the screen with an alert
     * and puts the worker into state 14.
     */
    public Displayable1() {
        try {
            if (Common.strings == null) {
                throw new Exception("Unable to load resources");
            }
            initialize();
            Display.getDisplay(MIDlet1.midlet).setCurrent(this);
        } catch (Exception e) {
            showError(e.toString() + e.getMessage());
        }
    }

    /**
     * Draws the splash, sets layout sizes by screen width, and starts the worker in state 4, which
     * loads fonts and options and then opens the file. The UI thread is raised to maximum priority
     * and the worker is kept at normal priority, so key handling stays responsive while pages
     * load.
     */
    private void initialize() throws Exception {
        Common.phase = 1;
        storageReady = TMyMMCFile.hasStorage();
        hxshared.gcIfLowMemory();
        screenWidth = getWidth();
        screenHeight = Common.forceHeight(getHeight());
        largeScreen = (screenWidth >= 128);
        offscreenImage = Image.createImage(screenWidth, screenHeight);
        offscreenGraphics = offscreenImage.getGraphics();
        int mx, my, ry, vx, vy;
        // Splash image offsets from the screen centre differ for screens shorter than 80 pixels.
        if (screenHeight >= 80) {
            mx = -34;
            my = -22;
            ry = -34;
            vx = 21;
            vy = -22;
        } else {
            mx = -33;
            my = -24;
            ry = -31;
            vx = 22;
            vy = -21;
        }
        Image spl = hxshared.loadImage("resource:res/middle.png");
        offscreenGraphics.drawImage(spl, (screenWidth / 2) + mx, (screenHeight / 2) + my, Graphics.TOP | Graphics.LEFT);
        hxshared.gcIfLowMemory();
        Image rml = hxshared.loadImage("resource:res/readmaniac.png");
        offscreenGraphics.drawImage(rml, (screenWidth / 2) - 39, (screenHeight / 2) + ry, Graphics.TOP | Graphics.LEFT);
        hxshared.gcIfLowMemory();
        Image ver = hxshared.loadImage("resource:res/version.png");
        offscreenGraphics.drawImage(ver, (screenWidth / 2) + vx, (screenHeight / 2) + vy, Graphics.TOP | Graphics.LEFT);
        // repaint followed by serviceRepaints puts the splash on screen before the long resource
        // loading starts.
        repaint();
        serviceRepaints();
        splashTime = System.currentTimeMillis();
        hxshared.gcIfLowMemory();
        MIDlet1.connection = new TCPMan();
        if (largeScreen) {
            Common.messageWidth = 96;
            Common.lineHeight = 12;
            TStatusBar.barHeight = 8;
        } else {
            Common.messageWidth = 80;
            Common.lineHeight = 11;
            TStatusBar.barHeight = 7;
        }
        // state is set before the worker starts, so its first pass runs the startup step.
        state = 4;
        event.signal();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        worker = new Thread(this);
        worker.start();
        worker.setPriority(Thread.NORM_PRIORITY);
    }

    /**
     * Rewrites only the position fields that saveState laid out: scrollPos at offset 1, then
     * maxScrollPos at offset 5 when it has grown. Write errors are ignored.
     */
    private void saveProgress() {
        if (stateFile == null) {
            return;
        }
        synchronized (stateFile) {
            try {
                stateFile.seek(1);
                stateFile.writeInt(scrollPos);
                if (scrollPos > maxScrollPos) {
                    maxScrollPos = scrollPos;
                    stateFile.writeInt(maxScrollPos);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * EXIT quits, OK and BACK confirm or cancel the input form, and ITEM passes the command's
     * label to the form.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (cmd.getCommandType() == Command.EXIT) {
            MIDlet1.quit();
        } else if (cmd.getCommandType() == Command.OK) {
            TInputForm.showInput(true);
        } else if (cmd.getCommandType() == Command.BACK) {
            TInputForm.showInput(false);
        } else if (cmd.getCommandType() == Command.ITEM) {
            TInputForm.showInput(cmd.getLabel());
        }
    }

    /**
     * Treating a repeat as a fresh press makes a held key raise repeatCount and speed up
     * scrolling.
     */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Within 500 ms of the last press, repeatCount grows by 1 + repeatCount / 5, so it runs 1, 2,
     * 3, 4, 5, 7, 9, 11, 14 and accelerates. A press after the window resets it to 0.
     */
    private void noteKeyActivity() {
        scrollPending = true;
        if (System.currentTimeMillis() > keyRepeatDeadline) {
            repeatCount = 0;
        } else {
            repeatCount += 1 + (repeatCount / 5);
        }
        keyRepeatDeadline = System.currentTimeMillis() + 500;
    }

    /**
     * Choosing the running speed again stops the slideshow. Choosing another speed keeps the same
     * fraction of the page time elapsed. Example: with linesPerPage 10, an old duration of 100 ms
     * and 400 ms remaining, 600 of 1000 ms have passed; a new duration of 200 gives 600 * 2000 /
     * 1000 = 1200 elapsed, leaving 800 ms.
     */
    private final void toggleSlide(int slide) {
        if (slideIndex == slide) {
            slideIndex = 0;
            slideDeadline = 0;
            // With statusPosition 0 there is no status bar, so a message is shown, and timeoutTime
            // later triggers a reload that redraws over it.
            if (statusPosition == 0) {
                Common.showMessage(Common.strings[28]);
                timeoutTime = System.currentTimeMillis() + 1000;
            }
        } else {
            long remaining = 0;
            if (slideIndex != 0) {
                remaining = slideDeadline - System.currentTimeMillis();
                if (remaining < 0) {
                    remaining = 0;
                }
                long slideTotal = slideDurations[slide - 1] * TPageLoader.linesPerPage;
                // Proportional rescale of the elapsed time from the old page duration to the new
                // one; a negative result is clamped to 0.
                long newElapsed = (slideDurations[slideIndex - 1] * TPageLoader.linesPerPage - remaining) * slideTotal / (slideDurations[slideIndex - 1] * TPageLoader.linesPerPage);
                remaining = slideTotal - newElapsed;
                if (slideTotal - newElapsed < 0) {
                    remaining = 0;
                }
            }
            slideIndex = slide;
            slideDeadline = System.currentTimeMillis() + remaining;
            if (statusPosition == 0) {
                Common.showMessage(Common.strings[29] + slide);
                // An extra second keeps the speed message visible before the first page turn.
                slideDeadline += 1000;
            }
        }
    }

    /**
     * Turns a key into a keyAction or an immediate setting change, then wakes the worker. Key code
     * -200 skips the game action lookup. While a slideshow with a transition runs, any key only
     * stops the slideshow and is otherwise discarded.
     */
    protected void keyPressed(int keyCode) {
        int gameAction = 0;
        if (keyCode != -200) {
            gameAction = MIDlet1.canvas.getGameAction(keyCode);
        }
        // Debounce: presses closer than 50 ms together are ignored.
        if (((System.currentTimeMillis() - lastKeyTime) < 50)) {
            return;
        }
        lastKeyTime = System.currentTimeMillis();
        Common.setBacklight(backlightLevel > 0);
        if ((slideIndex != 0) && (slideMode != 0)) {
            slideIndex = 0;
            keyAction = 0;
            return;
        }
        // Only the navigation keys are matched with menu mappings, and only when the menu is
        // showing.
        boolean inMenu = (state == 3);
        if (hxshared.matchKey("UP", keyCode, gameAction, inMenu)) {
            keyAction = 1;
            noteKeyActivity();
        } else if (hxshared.matchKey("DOWN", keyCode, gameAction, inMenu)) {
            keyAction = 2;
            noteKeyActivity();
        } else if (hxshared.matchKey("CANCEL", keyCode, gameAction, inMenu)) {
            keyAction = 4;
        } else if (hxshared.matchKey("SELECT", keyCode, gameAction, inMenu)) {
            keyAction = 3;
        } else if (hxshared.matchKey("STATISTICS", keyCode, gameAction, false)) {
            keyAction = 5;
        } else if (hxshared.matchKey("GOTO", keyCode, gameAction, false)) {
            keyAction = 7;
        } else if ((hxshared.matchKey("SPECIALACTION", keyCode, gameAction, false)) && (state == 3)) {
            keyAction = 8;
        } else if (hxshared.matchKey("SLIDESHOW1", keyCode, gameAction, false)) {
            toggleSlide(1);
        } else if (hxshared.matchKey("SLIDESHOW2", keyCode, gameAction, false)) {
            toggleSlide(2);
        } else if (hxshared.matchKey("SLIDESHOW3", keyCode, gameAction, false)) {
            toggleSlide(3);
        } else if (hxshared.matchKey("SEARCH", keyCode, gameAction, false)) {
            // If a search is running, it is stopped and the text is cleared; the lock keeps the
            // worker from moving the search state between the check and the change.
            synchronized (stateLock) {
                if (state == 13 && subState == 1) {
                    pageLoader.waitIdle();
                    state = 0;
                    searchText = "";
                }
            }
            // Because the block above may have just set state 0, cancelling a running search goes
            // straight on to ask for a new search text.
            if (state == 0) {
                if (searchText.equals("")) {
                    settingsChanged = false;
                    TMenu.showDisplayMenu(true);
                    keyAction = 0;
                    TInputForm.showInput(Common.strings[56], TextField.ANY, searchText, (byte) 4);
                } else {
                    state = 13;
                    subState = 0;
                    event.signal();
                    // A nonzero offset is the start of the last match, so the next search begins
                    // one past it instead of finding it again.
                    if (searchOffset > 0) {
                        searchOffset++;
                    }
                    pageLoader.startSearch(searchText, searchOffset);
                }
            }
        } else if (hxshared.matchKey("DELAYPAGE", keyCode, gameAction, false)) {
            // Postpones the next slideshow page turn by three seconds.
            Displayable1.slideDeadline += 3000;
        }
        event.signal();
    }

    /**
     * Select, cancel and statistics act as abort requests while a long operation runs.
     */
    private boolean hasPendingAction() {
        return keyAction == 3 || keyAction == 4 || keyAction == 5;
    }

    /**
     * Runs while the page loader is busy. A new up or down press cancels the current load and
     * restarts the page step in the pressed direction. An abort key cancels the load, shows a
     * message and switches to reloading through state 11 with the repeat count reset.
     */
    private void handleKeyState() {
        if (scrollPending) {
            pageLoader.cancelTask();
            subState = 0;
            scrollPending = false;
            if (keyAction == 2) {
                state = 1;
            }
            if (keyAction == 1) {
                state = 10;
            }
            repeatCount++;
        }
        if (hasPendingAction()) {
            Common.showMessage(Common.strings[115]);
            keyAction = 0;
            pageLoader.cancelTask();
            subState = 0;
            state = 11;
            repeatCount = 0;
            keyRepeatDeadline = System.currentTimeMillis();
            maxScrollPos = scrollTarget;
            scrollPos = 0;
            scrollTarget = 0;
        }
    }

    /**
     * One task step per wake-up, until release sets stopped. The wait is 100 ms on the statistics
     * screen or during menu input, 500 ms with no slideshow, 20 ms during a scroll transition so
     * it animates smoothly, and 100 ms for the line reveal. Exceptions are reported with
     * showError, and the loop continues.
     */
    public void run() {
        while (!stopped) {
            if ((state == 12) || ((state == 3) && (subState == 1))) {
                event.waitFor(100);
            } else if ((slideMode == 0) || (slideIndex == 0)) {
                event.waitFor(500);
            } else if (slideMode == 1) {
                event.waitFor(20);
            } else {
                event.waitFor(100);
            }
            // A pause longer than the repeat window ends key acceleration even when no new key
            // arrives.
            if (System.currentTimeMillis() > keyRepeatDeadline) {
                repeatCount = 0;
            }
            try {
                int current;
                // The state is read under the lock and then worked on as a local copy, so a change
                // made by the UI thread takes effect on the next pass.
                synchronized (stateLock) {
                    current = state;
                }
                // Any task other than reading or paging stops the slideshow.
                if ((current != 0) && (current != 1) && (current != 11) && (current != 10)) {
                    slideIndex = 0;
                }
                switch (current) {
                    case 0: {
                        if ((timeoutTime != 0) && (timeoutTime < System.currentTimeMillis())) {
                            state = 11;
                            subState = 0;
                            event.signal();
                            timeoutTime = 0;
                            break;
                        }
                        // A due slideshow page turn works like a down press and restarts the page
                        // timer.
                        if ((slideIndex != 0) && (slideDeadline != 0) && (slideDeadline < System.currentTimeMillis())) {
                            state = 1;
                            subState = 0;
                            event.signal();
                            resetSlideDeadline();
                            Common.setBacklight(backlightLevel > 0);
                            break;
                        }
                        TStatusBar.updateBar();
                        switch (keyAction) {
                            case 1: {
                                resetSlideDeadline();
                                // Paging back is requested only when not already at the start.
                                if (scrollPos > 0) {
                                    state = 10;
                                    subState = 0;
                                    event.signal();
                                }
                                keyAction = 0;
                            }
                            break;
                            case 2: {
                                resetSlideDeadline();
                                state = 1;
                                subState = 0;
                                event.signal();
                                keyAction = 0;
                            }
                            break;
                            case 3: {
                                settingsChanged = false;
                                TMenu.showMainMenu(0);
                                keyAction = 0;
                            }
                            break;
                            case 4: {
                                settingsChanged = false;
                                TMenu.showDisplayMenu(true);
                                keyAction = 0;
                            }
                            break;
                            case 5: {
                                Common.freeSpace = TMyMMCFile.freeSpace();
                                state = 12;
                                event.signal();
                                keyAction = 0;
                            }
                            break;
                            case 7: {
                                TMenu.showDisplayMenu(true);
                                keyAction = 0;
                                // Opens a numeric input prefilled with the current page number,
                                // for example 3 when scrollPos is 300.
                                TInputForm.showInput(Common.strings[55], TextField.NUMERIC, String.valueOf((scrollPos / 128) + 1), (byte) 0);
                            }
                            break;
                        }
                        // Only reached after a key command, or when neither the timeout nor the
                        // slideshow branch above has broken out of the idle step.
                        Common.checkTimers();
                    }
                    break;
                    case 3: {
                        TMenu.processInput();
                    }
                    break;
                    // subState 0 shows the searching message and falls through into 1, which polls
                    // the loader on every pass.
                    case 13: {
                        lastActivityTime = System.currentTimeMillis();
                        switch (subState) {
                            case 0: {
                                Common.showMessage(Common.strings[59]);
                                subState = 1;
                                // Resets the last drawn progress, so the bar is drawn on the next
                                // check whose value differs.
                                lastProgress = 255;
                            }
                            case 1: {
                                if (pageLoader.isIdle()) {
                                    subState = 2;
                                    // A negative searchStart means no match: the offset is
                                    // cleared, a message and an empty bar are shown for a second,
                                    // and the current page is reloaded. A match moves scrollPos to
                                    // it and reloads there.
                                    if (pageLoader.searchStart < 0) {
                                        searchOffset = 0;
                                        Common.showMessage(Common.strings[60]);
                                        Common.drawProgressBar(70, -1, 0);
                                        hxshared.sleepMillis(1000);
                                        state = 11;
                                        subState = 0;
                                        event.signal();
                                    } else {
                                        searchOffset = pageLoader.searchStart;
                                        scrollPos = pageLoader.searchStart;
                                        state = 11;
                                        subState = 0;
                                        event.signal();
                                    }
                                } else {
                                    if (lastProgress != TPageLoader.progress) {
                                        Common.drawProgressBar(TPageLoader.progress, -1, 0);
                                        lastProgress = TPageLoader.progress;
                                    }
                                    // The lock keeps keyPressed from changing state while an abort
                                    // ends the search.
                                    synchronized (stateLock) {
                                        if ((state == 13) && hasPendingAction()) {
                                            pageLoader.waitIdle();
                                            state = 11;
                                            subState = 0;
                                            event.signal();
                                            keyAction = 0;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                    // Startup: the menu font and widths are chosen by screen size, options are
                    // loaded, and the page loader is created. The step then falls through to open
                    // the file in the same pass.
                    case 4: {
                        hxshared.gcIfLowMemory();
                        try {
                            if (largeScreen) {
                                TMenu.font = new TMyPngFont("resource:res/" + Common.strings[86] + ".fnt", (byte) 0, false, (byte) 0, false);
                                TMenu.menuWidth = screenWidth - 38 - 7;
                                TMenu.buttonWidth = 39;
                            } else {
                                TMenu.font = new TMyPngFont("resource:res/" + Common.strings[84] + ".fnt", (byte) 0, false, (byte) 0, false);
                                TMenu.menuWidth = screenWidth - 38;
                                TMenu.buttonWidth = 32;
                            }
                        } catch (Exception e) {
                            // A font failure is reported through run's handler as a fatal error.
                            throw new Exception("Unable to create menu font. Not enought heap memory ?");
                        }
                        // Rows of menu that fit below an 11-pixel margin and one title row; for
                        // example a height of 160 and a font height of 12 give (160 - 11 - 12) /
                        // 13 = 10.
                        TMenu.visibleRows = (screenHeight - 11 - TMenu.font.height) / (TMenu.font.height + 1);
                        hxshared.gcIfLowMemory();
                        TFontManager.init(TMenu.font);
                        // When Common.loadOptions returns true, the help resource is opened
                        // instead of the saved file.
                        if (Common.loadOptions()) {
                            fileValid = false;
                            filePath = "resource:res/rmhelp.txt";
                        }
                        // Without storage, font index 5 and an empty path are used.
                        if (!storageReady) {
                            fontIndex = 5;
                            filePath = "";
                        }
                        hxshared.gcIfLowMemory();
                        pageLoader = new TPageLoader(screenWidth, screenHeight);
                        state = 6;
                        subState = 0;
                        event.signal();
                    }
                    // falls through: start opening the file right away
                    case 6: {
                        // subState 0 opens the document and its state file, restores the position
                        // and builds the font, then falls into subState 1, which waits for the
                        // loader.
                        switch (subState) {
                            case 0: {
                                if (splashTime == 0) {
                                    Common.showMessage(Common.strings[51]);
                                }
                                hxshared.gcIfLowMemory();
                                searchText = "";
                                // A path that is neither a resource nor an existing file is
                                // replaced by the no-file notice.
                                if (!TMyResourceFile.isResourceName(filePath) && !TMyMMCFile.fileExists(filePath)) {
                                    fileValid = false;
                                    filePath = "resource:res/nofile.txt";
                                }
                                // Options are saved before the file is opened, with true as the
                                // flag, and saved again with false once loading is done.
                                Common.saveOptions(true);
                                pageFile = null;
                                stateFile = null;
                                hxshared.gcIfLowMemory();
                                try {
                                    pageFile = TMyFile.open(filePath);
                                } catch (Exception e) {
                                    fileValid = false;
                                    filePath = "resource:res/nofile.txt";
                                    pageFile = TMyFile.open(filePath);
                                }
                                // The state file name is derived from the document path, so each
                                // document keeps its own position and bookmarks.
                                stateFile = TMyMMCFile.openTempFile(TMyFile.stateFileName(filePath));
                                loadState();
                                hxshared.gcIfLowMemory();
                                pageLoader.setFont(TFontManager.createFont(TFontManager.findIndex(fontIndex), capitals, codePage));
                                // For a file that is not valid, the loader's file is closed.
                                if (!pageFile.isValid()) {
                                    pageLoader.closeFile();
                                }
                                subState = 1;
                            }
                            case 1: {
                                // Once the loader is idle the file counts as loaded, and state 11
                                // draws the page at the restored position.
                                if (pageLoader.isIdle()) {
                                    Common.saveOptions(false);
                                    loaded = true;
                                    state = 11;
                                    subState = 0;
                                    event.signal();
                                    // keep the splash screen up for at least two seconds
                                    if (splashTime != 0) {
                                        // Busy-waits until the splash has been up for two seconds
                                        // in total.
                                        while ((System.currentTimeMillis() - splashTime) < 2000) {
                                        }
                                        splashTime = 0;
                                    }
                                } else {
                                    Common.showMessage(Common.strings[116]);
                                    int chunk = pageFile.getProgress();
                                    if (chunk >= 0) {
                                        Common.drawProgressBar(chunk, -1, 0);
                                    }
                                    // An abort while opening makes openFile restart the open step
                                    // with an empty path.
                                    if (hasPendingAction()) {
                                        Common.showMessage(Common.strings[115]);
                                        pageLoader.waitIdle();
                                        openFile("");
                                        keyAction = 0;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                    // Download and save: subState 0 closes the open files and starts the transfer
                    // into a fresh temporary file, and subState 1 polls until the loader is idle
                    // and opens the result.
                    case 7: {
                        Common.repaintScreen();
                        lastActivityTime = System.currentTimeMillis();
                        switch (subState) {
                            case 0: {
                                pageLoader.waitIdle();
                                if (pageFile != null) {
                                    pageFile.close();
                                    pageFile = null;
                                }
                                if (stateFile != null) {
                                    stateFile.close();
                                    stateFile = null;
                                }
                                // The old copy of the target file, and search.txt when saveSearch
                                // is set, are removed before writing.
                                TMyMMCFile.removeFile(saveFileName, true);
                                if (saveSearch) {
                                    TMyMMCFile.removeFile("search.txt", true);
                                }
                                // Below 5000 units of free space the transfer is not started, and
                                // the no-space notice is opened instead.
                                if (TMyMMCFile.freeSpace() < 5000) {
                                    TMenu.prepareFont();
                                    fileValid = false;
                                    openFile("resource:res/nospace.txt");
                                } else {
                                    try {
                                        pageLoader.startDownload(saveName, TMyMMCFile.openTempFile(saveFileName), saveAsIs);
                                        subState = 1;
                                        lastProgress = 255;
                                    } catch (Exception e) {
                                        TMenu.prepareFont();
                                        openFile("resource:res/cantsave.txt");
                                    }
                                }
                            }
                            break;
                            case 1: {
                                if (pageLoader.isIdle()) {
                                    // resultCode 0 opens the saved file, 1 shows the no-space
                                    // notice and 2 shows the download error notice; other codes
                                    // leave the task in this state.
                                    switch (TDownloader.resultCode) {
                                        case 0: {
                                            TMenu.prepareFont();
                                            openFile(saveFileName);
                                        }
                                        break;
                                        case 1: {
                                            TMenu.prepareFont();
                                            fileValid = false;
                                            openFile("resource:res/nospace.txt");
                                        }
                                        break;
                                        case 2: {
                                            TMenu.prepareFont();
                                            openFile("resource:res/bderror.txt");
                                        }
                                        break;
                                    }
                                } else {
                                    if (lastProgress != TPageLoader.progress) {
                                        // The message is chosen from progress: index 102 at zero,
                                        // 103 while skipping, otherwise 58.
                                        int textIndex = (TPageLoader.progress == 0) ? 102 : (TPageLoader.skipping ? 103 : 58);
                                        Common.showMessage(Common.strings[textIndex]);
                                        Common.drawProgressBar(TPageLoader.progress, TPageLoader.receivedKb, TPageLoader.totalKb);
                                        lastProgress = TPageLoader.progress;
                                    }
                                    // An abort waits for the loader to stop; the idle branch then
                                    // handles the result on a later pass.
                                    if (hasPendingAction()) {
                                        Common.showMessage(Common.strings[115]);
                                        pageLoader.waitIdle();
                                        keyAction = 0;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                    // Deletes the saved file chosen in the file menu, whose URL entries are four
                    // rows below the cursor plus scroll offset.
                    case 15: {
                        int index = TMenu.cursorIndex + TMenu.scrollOffset - 4;
                        Common.repaintScreen();
                        hxshared.sleepMillis(100);
                        Common.showMessage(Common.strings[52]);
                        // When the file being deleted is the open one, the loader is stopped and
                        // both files are closed first.
                        if (filePath.toUpperCase().endsWith(Common.urls[index])) {
                            pageLoader.waitIdle();
                            if (pageFile != null) {
                                pageFile.close();
                                if (stateFile != null) {
                                    stateFile.close();
                                }
                                pageFile = null;
                                stateFile = null;
                            }
                            hxshared.gcIfLowMemory();
                        }
                        TMyMMCFile.removeFile(Common.urls[index], true);
                        Common.refreshUrls();
                        state = 3;
                        TMenu.showFileMenu();
                    }
                    break;
                    // If the font manager fell back to another font, a notice stays up for two
                    // seconds in state 19, which then returns here to reload.
                    case 11: {
                        if (TFontManager.usedFallback) {
                            TFontManager.usedFallback = false;
                            Common.showMessage(Common.strings[119]);
                            timeoutTime = System.currentTimeMillis() + 2000;
                            state = 19;
                            break;
                        }
                    }
                    // falls through: reload the page at the current position
                    case 1:
                    // Paging: subState 0 moves the position, 1 requests the page once the loader
                    // is idle, 2 shows the result, and 3 runs a slideshow transition. Steps 0 and
                    // 1 run in the same pass.
                    case 10: {
                        timeoutTime = 0;
                        lastActivityTime = System.currentTimeMillis();
                        switch (subState) {
                            case 0: {
                                scrollPending = false;
                                stepStart = System.currentTimeMillis();
                                // Extra jump while a key is held: repeatCount 0 gives 0, so the
                                // move comes only from the page request; 1 to 3 give 128, 4 to 6
                                // give 256, and 7 gives 384.
                                int step = ((repeatCount + 2) / 3) * 128;
                                switch (state) {
                                    // Backward negates the step and falls into the forward case;
                                    // state 11 matches neither case, so a reload leaves the
                                    // position unchanged.
                                    case 10: {
                                        step = -step;
                                    }
                                    case 1: {
                                        scrollPos += step;
                                        scrollTarget += step;
                                        // Both positions are clamped to the range 0 to
                                        // pageFile.length.
                                        if (scrollTarget > pageFile.length) {
                                            scrollTarget = pageFile.length;
                                        }
                                        if (scrollPos > pageFile.length) {
                                            scrollPos = pageFile.length;
                                        }
                                        if (scrollPos < 0) {
                                            scrollPos = 0;
                                        }
                                        if (scrollTarget < 0) {
                                            scrollTarget = 0;
                                        }
                                        // During accelerated scrolling the page number is shown at
                                        // once, and frameDirty is cleared so it is not shown again
                                        // after the load.
                                        if (repeatCount != 0) {
                                            Common.showMessage(Common.strings[57] + (scrollPos / 128 + 1));
                                            frameDirty = false;
                                        }
                                    }
                                    break;
                                }
                                subState = 1;
                                // A prefetch still running is cancelled so the new request can
                                // start.
                                if (!pageLoader.isIdle()) {
                                    pageLoader.cancelTask();
                                }
                            }
                            // falls through: request the page in the same pass
                            case 1: {
                                // The page number is shown only for a fresh frame with no
                                // slideshow running, and not when the request is refused.
                                int showPageNumber = (frameDirty && (slideIndex == 0)) ? 1 : 0;
                                if (pageLoader.isIdle()) {
                                    subState = 2;
                                    event.signal();
                                    boolean failed = true;
                                    switch (state) {
                                        case 1: {
                                            // Forward continues from the end of the current page,
                                            // backward works from its start, and a reload starts
                                            // at scrollPos and first sets the end to it.
                                            failed = !pageLoader.requestPageForward(scrollTarget);
                                        }
                                        break;
                                        case 10: {
                                            failed = !pageLoader.requestPageBackward(scrollPos);
                                        }
                                        break;
                                        case 11: {
                                            scrollTarget = scrollPos;
                                            failed = !pageLoader.requestPageForward(scrollPos);
                                        }
                                        break;
                                    }
                                    if (failed) {
                                        showPageNumber = 0;
                                    }
                                } else {
                                    handleKeyState();
                                }
                                if (showPageNumber != 0) {
                                    Common.showMessage(Common.strings[57] + (scrollPos / 128 + 1));
                                }
                                frameDirty = false;
                            }
                            break;
                            case 2: {
                                if (pageLoader.isIdle()) {
                                    // The loader's current page gives the exact start and end
                                    // positions that replace the rough step values.
                                    scrollPos = pageLoader.pageStarts[pageLoader.currentPage];
                                    scrollTarget = pageLoader.pageEnds[pageLoader.currentPage];
                                    TStatusBar.drawBarAt(pageLoader.pageGraphics[pageLoader.currentPage]);
                                    // With a slideshow transition, drawing is handed to subState
                                    // 3, and slideDeadline now marks the transition start.
                                    if ((slideIndex > 0) && (slideMode >= 1)) {
                                        subState = 3;
                                        slideDeadline = System.currentTimeMillis();
                                        lastDrawnOffset = 0;
                                        Common.setBacklight(backlightLevel > 0);
                                        break;
                                    }
                                    Common.drawImageRepaint(0, 0, pageLoader.pageImages[pageLoader.currentPage]);
                                    // The next page in the same direction is requested right after
                                    // drawing, so the following key press finds it prepared.
                                    saveProgress();
                                    switch (state) {
                                        case 1:
                                        case 11: {
                                            pageLoader.requestPageForward(scrollTarget);
                                        }
                                        break;
                                        case 10: {
                                            pageLoader.requestPageBackward(scrollPos);
                                        }
                                        break;
                                    }
                                    state = 0;
                                    keyAction = 0;
                                    event.signal();
                                    frameDirty = true;
                                    // Time spent loading is added to the slideshow deadline, so
                                    // slow loads do not shorten the reading time.
                                    slideDeadline += System.currentTimeMillis() - stepStart;
                                } else {
                                    int chunk = pageFile.getProgress();
                                    if (chunk >= 0) {
                                        Common.drawProgressBar(chunk, -1, 0);
                                    }
                                    handleKeyState();
                                }
                            }
                            break;
                            case 3: {
                                // If the slideshow was stopped mid-transition, the whole new page
                                // is drawn at once.
                                if (slideIndex == 0) {
                                    synchronized (Common.lock) {
                                        offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
                                        offscreenGraphics.drawImage(pageLoader.pageImages[pageLoader.currentPage], 0, 0, Graphics.TOP | Graphics.LEFT);
                                    }
                                    Common.repaintScreen();
                                    state = 0;
                                    subState = 0;
                                    event.signal();
                                    break;
                                }
                                int done = 0;
                                if ((slideMode == 1)) {
                                    // scroll the old page up while the new one moves in from below
                                    int startY = 0;
                                    // The area that scrolls excludes the header line, the status
                                    // bar and a two-pixel scrollbar column.
                                    int height = screenHeight;
                                    int width = screenWidth;
                                    if (hasHeader) {
                                        height--;
                                        startY++;
                                    }
                                    if (statusPosition != 0) {
                                        height -= TStatusBar.barHeight;
                                    }
                                    if (statusPosition == 1) {
                                        startY += TStatusBar.barHeight;
                                    }
                                    if (showScrollbar) {
                                        width -= 2;
                                    }
                                    int elapsed = (int) (System.currentTimeMillis() - slideDeadline);
                                    int slide = slideIndex;
                                    if (slide == 0) {
                                        break;
                                    }
                                    // Revealed height grows linearly over one page time. Example:
                                    // a height of 100, a duration of 200 and 10 lines give 2000
                                    // ms, so after 500 ms the height is 100 * 500 / 2000 = 25.
                                    int transHeight = height * elapsed / (slideDurations[slide - 1] * TPageLoader.linesPerPage);
                                    if (transHeight < 0) {
                                        transHeight = 0;
                                    }
                                    if (transHeight > height) {
                                        transHeight = height;
                                    }
                                    int step = transHeight - lastDrawnOffset;
                                    lastDrawnOffset = transHeight;
                                    if (transHeight <= 0) {
                                        break;
                                    }
                                    synchronized (Common.lock) {
                                        offscreenGraphics.setClip(0, startY, width, height);
                                        // The old content is moved up by only the growth since the
                                        // last pass, and the new page is then drawn into the
                                        // bottom strip of transHeight rows.
                                        offscreenGraphics.drawImage(offscreenImage, 0, -step, Graphics.TOP | Graphics.LEFT);
                                        int offset = 0;
                                        // With the status bar on top, the page image is drawn
                                        // higher by the bar height, so the revealed strip starts
                                        // below the image's own bar rows.
                                        if (statusPosition == 1) {
                                            offset = TStatusBar.barHeight;
                                        }
                                        int clipTop = startY + height - transHeight;
                                        int clipHeight = (startY + height) - clipTop;
                                        offscreenGraphics.setClip(0, clipTop, width, clipHeight);
                                        offscreenGraphics.drawImage(pageLoader.pageImages[pageLoader.currentPage], 0, startY + height - transHeight - offset, Graphics.TOP | Graphics.LEFT);
                                    }
                                    Common.repaintRegion(0, 0, screenWidth, screenHeight);
                                    done = (transHeight == height) ? 1 : 0;
                                }
                                if (slideMode == 2) {
                                    // reveal the new page line by line from the top
                                    int slide = slideIndex;
                                    if (slide == 0) {
                                        break;
                                    }
                                    // Lines revealed so far, counting from 1. Example: a duration
                                    // of 150 ms and 400 ms elapsed give 3 lines; with a font
                                    // height of 12 and a spacing of 2 the clip is 3 * 14 + 1 = 43,
                                    // plus the header and top bar when present.
                                    int lines = ((int) (System.currentTimeMillis() - slideDeadline) / slideDurations[slide - 1]) + 1;
                                    int clipHeight = lines * (pageLoader.font.height + lineSpacing) + 1;
                                    if (hasHeader) {
                                        clipHeight++;
                                    }
                                    if (statusPosition == 1) {
                                        clipHeight += TStatusBar.barHeight;
                                    }
                                    synchronized (Common.lock) {
                                        offscreenGraphics.setClip(0, 0, screenWidth, clipHeight);
                                        offscreenGraphics.drawImage(pageLoader.pageImages[pageLoader.currentPage], 0, 0, Graphics.TOP | Graphics.LEFT);
                                        offscreenGraphics.setColor(hxshared.PALETTE[colorIndex]);
                                        // Draws a line in the chosen palette color along the lower
                                        // edge of the revealed part.
                                        offscreenGraphics.drawLine(0, clipHeight - 1, screenWidth, clipHeight - 1);
                                    }
                                    Common.repaintScreen();
                                    done = (lines >= TPageLoader.linesPerPage) ? 1 : 0;
                                }
                                // When the transition ends, the full page replaces any partial
                                // drawing and the page timer restarts from now.
                                if (done != 0) {
                                    synchronized (Common.lock) {
                                        offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
                                        offscreenGraphics.drawImage(pageLoader.pageImages[pageLoader.currentPage], 0, 0, Graphics.TOP | Graphics.LEFT);
                                    }
                                    state = 0;
                                    subState = 0;
                                    event.signal();
                                    slideDeadline = System.currentTimeMillis();
                                    saveProgress();
                                    frameDirty = false;
                                }
                            }
                            break;
                        }
                    }
                    break;
                    // Any key leaves the statistics screen by reloading the page; otherwise the
                    // screen is redrawn and timers are checked every pass.
                    case 12: {
                        if (keyAction != 0) {
                            keyAction = 0;
                            state = 11;
                            subState = 0;
                            event.signal();
                        } else {
                            Common.drawInfoScreen();
                            Common.checkTimers();
                        }
                    }
                    break;
                    // States 16 and 17 wait until TMenu.prepareFont succeeds, then reload the page
                    // or restart the search from searchOffset.
                    case 16: {
                        if (TMenu.prepareFont()) {
                            state = 11;
                            subState = 0;
                            event.signal();
                        }
                    }
                    break;
                    case 17: {
                        if (TMenu.prepareFont()) {
                            state = 13;
                            subState = 0;
                            event.signal();
                            pageLoader.startSearch(searchText, searchOffset);
                        }
                    }
                    break;
                    // States 18 to 20 wait until timeoutTime: 18 and 20 then show advanced menu
                    // pages 4 and 5, and 19 returns to reloading.
                    case 18: {
                        if (timeoutTime <= System.currentTimeMillis()) {
                            TMenu.showAdvancedMenu(4);
                            keyAction = 0;
                        }
                    }
                    break;
                    case 19: {
                        if (timeoutTime <= System.currentTimeMillis()) {
                            state = 11;
                        }
                    }
                    break;
                    case 20: {
                        if (timeoutTime <= System.currentTimeMillis()) {
                            TMenu.showAdvancedMenu(5);
                            keyAction = 0;
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                showError(e.toString() + "\n" + e.getMessage());
            }
        }
    }

    // State file layout: version byte (50), position, furthest position, code page, five bookmarks.
    public static final void saveState() {
        // Byte offsets follow from the layout: position at 1, furthest at 5, code page at 9,
        // bookmarks from 10 on; saveProgress relies on the first two. Write errors are ignored.
        if (stateFile == null) {
            return;
        }
        synchronized (stateFile) {
            try {
                stateFile.seek(0);
                stateFile.writeByte((byte) 50);
                stateFile.writeInt(scrollPos);
                stateFile.writeInt(maxScrollPos);
                stateFile.writeByte(codePage);
                stateFile.writeInt(bookmarks[0]);
                stateFile.writeInt(bookmarks[1]);
                stateFile.writeInt(bookmarks[2]);
                stateFile.writeInt(bookmarks[3]);
                stateFile.writeInt(bookmarks[4]);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Defaults are set first, so a missing, short or foreign file leaves zeros. A wrong version
     * byte stops reading before any field is read, while a failure later keeps the fields read so
     * far. Resources always use code page 0.
     */
    private void loadState() {
        bookmarks[0] = 0;
        bookmarks[1] = 0;
        bookmarks[2] = 0;
        bookmarks[3] = 0;
        bookmarks[4] = 0;
        scrollPos = 0;
        maxScrollPos = 0;
        if (TMyResourceFile.isResourceName(filePath)) {
            codePage = 0;
        }
        if (stateFile == null) {
            return;
        }
        synchronized (stateFile) {
            try {
                stateFile.seek(0);
                if (stateFile.readByte() != 50) {
                    throw new Exception();
                }
                scrollPos = stateFile.readInt();
                if (scrollPos < 0) {
                    scrollPos = 0;
                }
                maxScrollPos = stateFile.readInt();
                codePage = stateFile.readByte();
                // Only code pages 0 to 3 are accepted; any other value becomes 0.
                if ((codePage < 0) || (codePage > 3)) {
                    codePage = 0;
                }
                bookmarks[0] = stateFile.readInt();
                bookmarks[1] = stateFile.readInt();
                bookmarks[2] = stateFile.readInt();
                bookmarks[3] = stateFile.readInt();
                bookmarks[4] = stateFile.readInt();
            } catch (Exception e) {
            }
        }
        // Writing back stores the normalized values and gives a new state file the full layout.
        saveState();
    }

    /**
     * Closes the current document once the loader is idle, then queues the open step for the given
     * path. It can be called from either thread, so the state change is made under the lock.
     */
    public static final void openFile(String fileName) {
        pageLoader.releaseFont();
        if (pageFile != null) {
            pageLoader.waitIdle();
            pageFile.close();
            if (stateFile != null) {
                stateFile.close();
            }
            pageFile = null;
            stateFile = null;
        }
        filePath = fileName;
        synchronized (stateLock) {
            state = 6;
            subState = 0;
            event.signal();
        }
    }

    /**
     * An index outside 0 to 4 is ignored by the catch, but the state is still saved.
     */
    public static final void saveBookmark(int index) {
        try {
            bookmarks[index] = scrollPos;
        } catch (Exception e) {
        }
        saveState();
    }

    /**
     * Moves to a saved bookmark and reloads there; the index is not checked here.
     */
    public static final void restoreBookmark(int index) {
        scrollPos = bookmarks[index];
        state = 11;
        subState = 0;
        event.signal();
    }

    /**
     * Jumps to the furthest position reached and reloads the page there.
     */
    public static final void goToFurthest() {
        try {
            scrollPos = maxScrollPos;
            state = 11;
            subState = 0;
            event.signal();
        } catch (Exception e) {
        }
    }

    /**
     * Adds the startup phase and the task/subState pair to the message. State 14 has no case in
     * run, so the worker only idles while the alert stays until dismissed and then returns to this
     * canvas.
     */
    private void showError(String str) {
        try {
            str = str + ",phase:" + Common.phase;
            str = str + ",task:" + state + '/' + subState;
            state = 14;
            Alert alert = new Alert("Fatal error", str, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(MIDlet1.midlet).setCurrent(alert, this);
            loaded = false;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        event.signal();
    }

    /**
     * Order matters here: options are saved first, then the worker is stopped and joined so it no
     * longer touches the loader or files, then the loader is shut down, and the files are closed
     * last.
     */
    public void release() {
        if (loaded) {
            TMyMMCFile.closeStorage();
            Common.saveOptions(false);
        }
        if (worker != null) {
            stopped = true;
            try {
                event.signal();
                worker.join();
            } catch (Exception e) {
            }
        }
        if (pageLoader != null) {
            pageLoader.waitIdle();
            pageLoader.shutdown();
            pageLoader = null;
        }
        if (pageFile != null) {
            pageFile.close();
        }
        if (stateFile != null) {
            stateFile.close();
        }
    }

    /**
     * Holding Common.lock keeps the copy from running during a locked offscreen draw by the
     * worker.
     */
    protected void paint(Graphics g) {
        synchronized (Common.lock) {
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Wakes the worker so it handles a state change at once instead of waiting out its timeout.
     */
    public void wakeUpdater() {
        event.signal();
    }

    /**
     * Sets the next page turn one full page time from now; for example a duration of 200 and 10
     * lines give 2000 ms.
     */
    private void resetSlideDeadline() {
        if (slideIndex != 0) {
            slideDeadline = System.currentTimeMillis() + slideDurations[slideIndex - 1] * TPageLoader.linesPerPage;
        }
    }

    /**
     * Turns the slideshow off and clears its deadline.
     */
    public void stopSlide() {
        slideIndex = 0;
        slideDeadline = 0;
    }
}
