/*
 * Shows an implicit main menu list of six entries and turns each selection into a call on the
 * shared JewishCalendarScreen controller, which opens the chosen screen or exits. The constructor
 * must finish appending before commands and the listener are set, and every dispatch compares the
 * selected position with indexes recorded during construction.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MenuScreen
    extends
        List
    implements
        CommandListener {

    private JewishCalendarScreen controller;
    private Command selectCommand = new Command("בחר", Command.ITEM, 0);
    private Command exitCommand =
        new Command("יציאה", Command.EXIT, 0);

    /**
     * Each index is the position returned by append, so the appends can be reordered without
     * touching commandAction.
     */
    private int prayerIndex;
    private int settingsIndex;
    private int dayTimesIndex;
    private int helpIndex;
    private int tzahalIndex;

    MenuScreen(final JewishCalendarScreen controller) {
        super("תפריט ראשי", List.IMPLICIT);

        this.controller = controller;

        prayerIndex = append("לבחירת תפילה", null);
        tzahalIndex = append("תפילה לעת צרה", null);
        settingsIndex = append("הגדרות", null);
        dayTimesIndex = append("זמני היום", null);
        helpIndex = append("עזרה", null);
        // The last entry stores no index: any selection matching none of the recorded indexes
        // opens the AboutForm.
        append("אודות", null);

        setSelectCommand(selectCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    public final void commandAction(final Command cmd, final Displayable d) {
        // Read before the command is tested, although only the select branch uses it.
        final int selection = getSelectedIndex();

        if (cmd == selectCommand) {
            if (selection == prayerIndex) {
                controller.showPrayerList();
            } else if (selection == settingsIndex) {
                controller.show(controller.settingsForm);
            } else if (selection == dayTimesIndex) {
                controller.updateDisplay();
                controller.show(controller.zmanimView);
            } else if (selection == helpIndex) {
                controller.show(new ReaderCanvas("help", controller));
            } else if (selection == tzahalIndex) {
                controller.show(new ReaderCanvas("tzahal", controller));
            } else {
                controller.show(new AboutForm(controller, controller.midlet));
            }
        } else {
            controller.exitApp();
        }
    }
}
