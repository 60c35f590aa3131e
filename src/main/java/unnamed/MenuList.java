/*
 * Builds the Hebrew prayer-text menu and opens the matching text in a ReaderCanvas when an entry
 * is chosen. After sunset (app.afterSunset), the next day's flags are used instead of today's, so
 * the Shacharit label and the optional fourteenth row follow the evening's day. On selection, the
 * 1-based row number is mapped to a resource name, mostly app.nusach plus a suffix; Back returns
 * through app.refreshMenu.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

public final class MenuList extends List implements CommandListener {
    private JewishCalendarScreen app;
    private Command selectCommand = new Command("בחר", Command.ITEM, 0);
    private Command backCommand = new Command("חזור", Command.BACK, 1);

    public MenuList(String title, JewishCalendarScreen app) {
        super(title, List.IMPLICIT);
        this.app = app;
        final long flags = app.afterSunset ? app.tomorrowFlags : app.todayFlags;
        this.setSelectCommand(this.selectCommand);
        // Thirteen rows always come first, so an appended fourteenth row returns index 13; zero
        // therefore means no extra row was added.
        int specialRow = 0;
        // Bit 0x800000000 in the chosen flags appends " ומוסף" to the morning entry.
        this.append("שחרית" + ((flags & 0x800000000L) == 0x800000000L ? " ומוסף" : ""), null);
        this.append("מנחה", null);
        this.append("ערבית", null);
        this.append("קריאת שמע שעל המיטה", null);
        this.append("ברכת המזון", null);
        this.append("מעין שלוש", null);
        this.append("תיקון חצות", null);
        this.append("שבע ברכות", null);
        this.append("סדר ברית מילה", null);
        this.append("בורא נפשות", null);
        this.append("אשר יצר", null);
        this.append("תפילת הדרך", null);
        this.append("קידוש לבנה", null);
        // The Omer row takes priority when bit 131072 is set for the chosen day; otherwise the
        // Chanukah row appears if bit 8 is set in either today's or tomorrow's flags, whatever
        // afterSunset is.
        if ((flags & 131072L) == 131072L) {
            specialRow = this.append("ספירת העומר", null);
        } else if (((app.todayFlags | app.tomorrowFlags) & 8L) == 8L) {
            specialRow = this.append("הדלקת נרות חנוכה", null);
        }

        if (specialRow != 0) {
            this.setFont(specialRow, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
        }

        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.backCommand) {
            this.app.refreshMenu();
        } else {
            // Row index plus one gives the id matched below, so row 0 becomes "1" for Shacharit.
            String id = String.valueOf(this.getSelectedIndex() + 1);
            ReaderCanvas readerCanvas = null;
            app.updateDisplay();
            if (id.compareTo("1") == 0) {
                readerCanvas = new ReaderCanvas(app.nusach + "_shacharit", app);
            } else if (id.compareTo("2") == 0) {
                readerCanvas = new ReaderCanvas(app.nusach + "_mincha", app);
            } else if (id.compareTo("3") == 0) {
                readerCanvas = new ReaderCanvas(app.nusach + "_arvit", app);
            } else if (id.compareTo("4") == 0) {
                readerCanvas = new ReaderCanvas(app.nusach + "_mita", app);
            } else if (id.compareTo("5") == 0) {
                readerCanvas = new ReaderCanvas(app.nusach + "_mazon", app);
            } else if (id.compareTo("6") == 0) {
                readerCanvas = new ReaderCanvas(app.nusach + "_shalosh", app);
            } else if (id.compareTo("7") == 0) {
                // The only entry whose resource name does not start with the nusach prefix.
                readerCanvas = new ReaderCanvas("tikun_chatzot", app);
            } else if (id.compareTo("8") == 0) {
                readerCanvas = new ReaderCanvas(app.nusach + "_shevaBrachot", app);
            } else if (id.compareTo("9") == 0) {
                readerCanvas = new ReaderCanvas(app.nusach + "_brit", app);
            } else if (id.compareTo("10") == 0) {
                readerCanvas = new ReaderCanvas(app.nusach + "_nefashot", app);
            } else if (id.compareTo("11") == 0) {
                readerCanvas = new ReaderCanvas(app.nusach + "_yatzar", app);
            } else if (id.compareTo("12") == 0) {
                readerCanvas = new ReaderCanvas(app.nusach + "_derech", app);
            } else if (id.compareTo("13") == 0) {
                readerCanvas = new ReaderCanvas(app.nusach + "_levana", app);
            } else if (id.compareTo("14") == 0) {
                // Row 14 re-checks only bit 131072 of the chosen day, so a row added through the
                // Chanukah test opens the _nerot text.
                long flags = app.afterSunset ? app.tomorrowFlags : app.todayFlags;
                readerCanvas = (flags & 131072L) == 131072L ? new ReaderCanvas(app.nusach + "_omer", app) : new ReaderCanvas(app.nusach + "_nerot", app);
            }

            app.show(readerCanvas);
        }
    }
}
