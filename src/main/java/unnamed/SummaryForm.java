/*
 * Builds a read-only form from a warning, a note naming the clock the times use, the city name,
 * and the ticker text captured at construction. The ticker text is split into one line per
 * segment. The back command returns to the menu through refreshMenu, and later ticker changes do
 * not update an existing form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A form listing the day times for the selected city.
 */
public final class SummaryForm
        extends Form
        implements CommandListener
{
    private JewishCalendarScreen screen;
    private Command backCommand = new Command("חזור", Command.BACK, 0);

    public SummaryForm(JewishCalendarScreen screen)
    {
        super("זמני היום");
        new Command("קביעת מיקום ותאריך חלופיים", Command.SCREEN, 0);
        this.screen = screen;
        append("שים לב!\n" +
               "אסור להשתמש בזמנים אלו הלכה למעשה וצריך לקחת בחשבון סטייה אפשרית של כמה דקות.\n");
        // summerTime picks the clock named as in use and the other clock, which the user is told
        // to select in settings if it applies.
        append("הזמנים מוצגים על פי שעון " + ((screen.summerTime) ? "קיץ" : "חורף") +
               ". אם עכשיו במדינתך נהוג שעון " + ((screen.summerTime) ? "חורף" : "קיץ") +
               ", אנא היכנס להגדרות התוכנה ובחר באפשרות זו.\n");
        // Concatenation calls Holiday.toString, which returns the city's name.
        append("זמני היום ל: " + screen.city + "\n");
        String text = screen.ticker.getString();
        int index;
        // Each eight-space separator ends one appended line, and the remainder is appended after
        // the loop. For example, "A        B        C" yields "A\n", "B\n" and then "C"; text
        // without a separator is appended once, whole.
        while ((index = text.indexOf("        ")) >= 0)
        {
            append(text.substring(0, index) + "\n");
            text = text.substring(index + "        ".length());
        }
        append(text);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable d)
    {
        // Only backCommand is handled; any other command does nothing.
        if (cmd == this.backCommand)
        {
            screen.refreshMenu();
        }
    }
}
