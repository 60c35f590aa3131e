/*
 * Settings screen that edits the preference fields held on JewishCalendarScreen. The constructor
 * appends the controls, fills the city list and then copies the app's current values into the
 * controls. Save writes the controls back to the app, persists them to prefs, recomputes the day
 * flags and redraws. Cancel reloads the controls from the app, so unsaved edits are discarded.
 * Both paths end with refreshMenu.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SettingsForm
        extends Form
        implements CommandListener
{
    /**
     * commandAction tests only for saveCommand, so any other command, including this one, takes
     * the cancel path.
     */
    private Command saveCommand = new Command("שמור", Command.OK, 0);
    private Command cancelCommand = new Command("ביטול", Command.CANCEL, 1);
    /**
     * The choice order maps index 0 to PURIM_BI, 1 to PURIM_BTU and 2 to both bits, in
     * loadFromSettings and in commandAction; reordering the choices requires changing both.
     */
    private ChoiceGroup purimGroup = new ChoiceGroup("פורים", Choice.EXCLUSIVE, new String[]
    { "רק בי\"ד", "רק בט\"ו", "שניהם" }, null);
    private ChoiceGroup censorGroup = new ChoiceGroup("צנזור שמות ה'", Choice.EXCLUSIVE, new String[]
    { "אל תצנזר", "צנזר" }, null);
    private ChoiceGroup vaanenuGroup = new ChoiceGroup("ועננו בורא עולם", Choice.EXCLUSIVE, new String[]
    { "הצג", "אל תציג" }, null);
    private ChoiceGroup doctorGroup = new ChoiceGroup("יה\"ר לחולים", Choice.EXCLUSIVE, new String[]
    { "הצג", "אל תציג" }, null);
    /**
     * The limit is 300 characters. MIDP's setString throws IllegalArgumentException when
     * app.doctorNames is longer than that.
     */
    private TextField doctorNamesField = new TextField("שמות ליה\"ר לחולים", "", 300,
            TextField.NON_PREDICTIVE);
    /**
     * Starts empty; the constructor appends one entry per city.
     */
    private ChoiceGroup cityGroup = new ChoiceGroup("מיקום", Choice.POPUP, new String[0], null);
    private ChoiceGroup summerTimeGroup = new ChoiceGroup("שעון קיץ", Choice.EXCLUSIVE, new String[]
    { "כן", "לא" }, null);
    private ChoiceGroup fontGroup = new ChoiceGroup("גופן (פונט)", Choice.EXCLUSIVE, new String[]
    { "System", "Tahoma" }, null);
    private ChoiceGroup ratioGroup = new ChoiceGroup("גודל כתב", Choice.EXCLUSIVE, new String[]
    { "קטן", "בינוני", "גדול" }, null);
    private ChoiceGroup fullGroup = new ChoiceGroup("מצב מסך ברירת מחדל", Choice.EXCLUSIVE, new String[]
    { "רגיל", "מסך מלא" }, null);
    private ChoiceGroup nightGroup = new ChoiceGroup("מצב תצוגה", Choice.EXCLUSIVE, new String[]
    { "רגיל", "מצב לילה" }, null);
    /**
     * Color choices are matched by reference against app.redColor, blueColor, greenColor and
     * purpleColor, in that order; the heading color group uses the same order.
     */
    private ChoiceGroup specialTextGroup = new ChoiceGroup("צבע טקסט מיוחד", Choice.POPUP, new String[]
    { "אדום", "כחול", "ירוק", "סגול" }, null);
    private ChoiceGroup koteretTextGroup = new ChoiceGroup("צבע טקסט של הנחיות וכותרות", Choice.POPUP, new String[]
    { "אדום", "כחול", "ירוק", "סגול" }, null);
    private JewishCalendarScreen app;

    public SettingsForm(JewishCalendarScreen app)
    {
        super("הגדרות");
        this.app = app;
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        append("שים לב! המיקום חשוב בשביל זמני היום וכן בשביל לקבוע אם אתה בחו\"ל או בארץ.\n");
        append(cityGroup);
        append(censorGroup);
        append(vaanenuGroup);
        append(doctorGroup);
        append(doctorNamesField);
        append("עליך לקבוע באיזה יום אתה חוגג את פורים. הגדרה זו תיכנס לתוקף בפעם הבאה שתפעיל את התוכנה.\n");
        append(purimGroup);
        // Records each city's position in the popup on the Holiday itself. loadFromSettings and
        // the save path match cities by this index, so this loop must run before loadFromSettings.
        for (int i = 0; i < app.cities.length; i++)
        {
            app.cities[i].index = cityGroup.append(app.cities[i].name, null);
        }
        append("אם זמני היום המוצגים בתוכנה לא נכונים נסה לשחק עם הגדרת שעון קיץ וודא שהעיר שבחרת היא העיר שאתה נמצא בה.\n");
        append(summerTimeGroup);
        append("ההגדרות הנוגעות לכתב ייכנסו לתוקף בפעם הבאה שתפעיל את התוכנה.\n");
        append(fontGroup);
        append(ratioGroup);
        append(fullGroup);
        append("הגדרת מצב תצוגה תיכנס לתוקף בפעם הבאה שתפעיל את התוכנה.\n");
        append(nightGroup);
        append(specialTextGroup);
        append(koteretTextGroup);
        // Runs last, so every group already exists and the city popup is filled.
        loadFromSettings();
    }

    private void loadFromSettings()
    {
        // If purimMode is none of the three values, the group's current selection is left
        // unchanged.
        if (app.purimMode == app.PURIM_BI)
            purimGroup.setSelectedIndex(0, true);
        else if (app.purimMode == app.PURIM_BTU)
            purimGroup.setSelectedIndex(1, true);
        else if (app.purimMode == (app.PURIM_BI | app.PURIM_BTU))
            purimGroup.setSelectedIndex(2, true);
        if (app.censor)
            censorGroup.setSelectedIndex(1, true);
        else
            censorGroup.setSelectedIndex(0, true);
        if (app.vaanenu)
            vaanenuGroup.setSelectedIndex(0, true);
        else
            vaanenuGroup.setSelectedIndex(1, true);
        if (app.doctor)
            doctorGroup.setSelectedIndex(0, true);
        else
            doctorGroup.setSelectedIndex(1, true);
        doctorNamesField.setString(app.doctorNames);
        // Only the city whose stored index equals app.city's index is selected. In MIDP a false
        // selection on an exclusive or popup group is ignored.
        for (int i = 0; i < app.cities.length; i++)
        {
            if (app.cities[i].index == app.city.index)
                cityGroup.setSelectedIndex(app.cities[i].index, true);
            else
                cityGroup.setSelectedIndex(app.cities[i].index, false);
        }
        if (app.summerTime)
            summerTimeGroup.setSelectedIndex(0, true);
        else
            summerTimeGroup.setSelectedIndex(1, true);
        // fontIndex and ratio are 1-based, so value 1 selects choice 0. A stored 0 gives -1, and
        // setSelectedIndex throws IndexOutOfBoundsException.
        fontGroup.setSelectedIndex(app.fontIndex - 1, true);
        ratioGroup.setSelectedIndex(app.ratio - 1, true);
        // false selects choice 0 and true selects choice 1.
        fullGroup.setSelectedIndex((app.fullScreen ? 1 : 0), true);
        nightGroup.setSelectedIndex((app.nightMode ? 1 : 0), true);
        // Comparison uses ==, so a color object that is not one of the four shared instances
        // leaves the selection unchanged.
        ColorRange color = app.specialColor;
        if (color == app.redColor)
            specialTextGroup.setSelectedIndex(0, true);
        else if (color == app.blueColor)
            specialTextGroup.setSelectedIndex(1, true);
        else if (color == app.greenColor)
            specialTextGroup.setSelectedIndex(2, true);
        else if (color == app.purpleColor)
            specialTextGroup.setSelectedIndex(3, true);
        color = app.koteretColor;
        if (color == app.redColor)
            koteretTextGroup.setSelectedIndex(0, true);
        else if (color == app.blueColor)
            koteretTextGroup.setSelectedIndex(1, true);
        else if (color == app.greenColor)
            koteretTextGroup.setSelectedIndex(2, true);
        else if (color == app.purpleColor)
            koteretTextGroup.setSelectedIndex(3, true);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == saveCommand)
        {
            // For example, selection 2 stores PURIM_BI | PURIM_BTU.
            app.purimMode = ((purimGroup.getSelectedIndex() == 0) ? app.PURIM_BI
                                                                  : ((purimGroup.getSelectedIndex() == 1) ? app.PURIM_BTU
                                                                                                          : (app.PURIM_BI | app.PURIM_BTU)));
            // censor is true for any choice other than 0, while vaanenu and doctor are true only
            // for choice 0.
            app.censor = (censorGroup.getSelectedIndex() != 0);
            app.vaanenu = (vaanenuGroup.getSelectedIndex() == 0);
            app.doctor = (doctorGroup.getSelectedIndex() == 0);
            app.doctorNames = doctorNamesField.getString();

            // Finds the city whose stored popup index matches the selection; if none matches,
            // app.city keeps its previous value.
            for (int i = 0; i < app.cities.length; i++)
            {
                if (app.cities[i].index == cityGroup.getSelectedIndex())
                {
                    app.city = app.cities[i];
                    break;
                }
            }
            // diaspora is derived from the chosen city's inIsrael flag.
            if (app.city.inIsrael)
                app.diaspora = false;
            else
                app.diaspora = true;
            app.summerTime = (summerTimeGroup.getSelectedIndex() == 0);
            // Adding 1 restores the 1-based values that loadFromSettings subtracts from.
            app.fontIndex = fontGroup.getSelectedIndex() + 1;
            app.ratio = ratioGroup.getSelectedIndex() + 1;
            app.fullScreen = (fullGroup.getSelectedIndex() != 0);
            app.nightMode = (nightGroup.getSelectedIndex() != 0);
            // Any selection outside 0 to 3 matches no case and leaves the color unchanged.
            switch (specialTextGroup.getSelectedIndex())
            {
            case 0:
                app.specialColor = app.redColor;
                break;

            case 1:
                app.specialColor = app.blueColor;
                break;

            case 2:
                app.specialColor = app.greenColor;
                break;

            case 3:
                app.specialColor = app.purpleColor;
                break;
            }
            switch (koteretTextGroup.getSelectedIndex())
            {
            case 0:
                app.koteretColor = app.redColor;
                break;

            case 1:
                app.koteretColor = app.blueColor;
                break;

            case 2:
                app.koteretColor = app.greenColor;
                break;

            case 3:
                app.koteretColor = app.purpleColor;
                break;
            }
            // Every step from here to updateDisplay shares one try block. An exception skips the
            // remaining steps silently, but the app fields set above keep their new values and
            // refreshMenu still runs.
            try
            {
                JewishCalendarScreen s = app;
                // BI with BTU is stored as "YDTU" and BI alone as "YD". Any mode without the BI
                // bit is stored as "TU".
                s.prefs.put("purim", (((s.purimMode & s.PURIM_BI) != 0) ? (((s.purimMode & s.PURIM_BTU) != 0) ? "YDTU"
                                                                                                         : "YD")
                                                                        : "TU"));
                s.prefs.put("censor", (s.censor ? "true" : "false"));
                s.prefs.put("vaanenu", (s.vaanenu ? "true" : "false"));
                s.prefs.put("doctor", (s.doctor ? "true" : "false"));
                s.prefs.put("doctorNames", s.doctorNames);
                // The city is stored by its id, not by its position in the popup.
                s.prefs.put("city", new Integer(s.city.id).toString());
                s.prefs.put("summerTime", (s.summerTime ? "true" : "false"));
                s.prefs.put("font", String.valueOf(s.fontIndex));
                s.prefs.put("ratio", String.valueOf(s.ratio));
                s.prefs.put("night", (s.nightMode ? "true" : "false"));
                s.prefs.put("full", (s.fullScreen ? "true" : "false"));
                // Colors are stored by name; a color that is none of the four shared instances is
                // written as an empty string.
                s.prefs.put("specialText", (s.specialColor == s.redColor) ? "red" : (s.specialColor == s.blueColor) ? "blue" : (s.specialColor == s.greenColor) ? "green" : (s.specialColor == s.purpleColor) ? "purple" : "");
                s.prefs.put("koteretText", (s.koteretColor == s.redColor) ? "red" : (s.koteretColor == s.blueColor) ? "blue" : (s.koteretColor == s.greenColor) ? "green" : (s.koteretColor == s.purpleColor) ? "purple" : "");
                s.prefs.save();
                // Flags for offset 0 and offset 1 are recomputed so that the display reflects the
                // new settings at once.
                s.todayFlags = s.computeFlags(0);
                s.tomorrowFlags = s.computeFlags(1);
                s.updateDisplay();
            }
            catch (Exception ex)
            {
            }
            app.refreshMenu();
        }
        else
        {
            // Resetting the controls from the app fields discards the edits before the menu is
            // shown again.
            loadFromSettings();
            app.refreshMenu();
        }
    }
}
