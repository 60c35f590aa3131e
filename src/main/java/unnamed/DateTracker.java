/*
 * Holds one calendar position as a day index plus Hebrew and Gregorian field sets, whose public
 * fields the static helpers in GregorianConverter and HebrewCalendar read and fill in. checkDate
 * and checkToday start from a Gregorian date, isDateAllowed starts from a Hebrew one, and
 * checkOffset starts from the current index.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class DateTracker
{
    public int index;
    public int yearStart;
    public boolean gregorian;
    public boolean julianOnly;
    public DateFields hebrewDate;
    public DateFields gregorianDate;
    public int[] monthLengths;

    /**
     * -1 marks index and yearStart as not yet computed until a check method runs the helpers.
     */
    public DateTracker()
    {
        hebrewDate = null;
        gregorianDate = null;
        index = -1;
        yearStart = -1;
        monthLengths = null;
        gregorian = false;
        julianOnly = false;
    }

    public final boolean checkToday()
    {
        // Calendar.MONTH is zero-based (January is 0) and is passed on unchanged.
        Calendar dueDate = Calendar.getInstance();
        dueDate.setTime(new Date());
        return checkDate(new DateFields(dueDate.get(Calendar.DATE),
                dueDate.get(Calendar.MONTH),
                dueDate.get(Calendar.YEAR)));
    }

    public final boolean checkDate(DateFields date)
    {
        boolean inRange = false;
        // The second helper reads index only after the first call returns, so it sees any value
        // the first call stored.
        if (GregorianConverter.computeDayNumber(this, date)
                && HebrewCalendar.setDateFromDay(this, index))
            inRange = true;
        if (inRange)
        {
            if (!julianOnly)
            {
                // dir is 1 when this index lies after the shared tracker's index, and it is
                // inverted when gregorian is false. For example, gregorian true, index 10 and
                // shared index 12 give 0, so isDayValid re-sets this tracker to day 13.
                int dir = ((index > Bootstrap.dateState.index) ? 1 : 0);
                if (!gregorian)
                    dir = ((dir == 0) ? 1 : 0);
                if (dir == 0)
                {
                    dir = Bootstrap.dateState.index;
                    if (gregorian)
                        dir++;
                    inRange = isDayValid(dir);
                }
            }
        }
        return inRange;
    }

    public final boolean isDateAllowed(DateFields date, boolean direction)
    {
        if (HebrewCalendar.moveToDate(this, date, direction) && GregorianConverter.dayToDate(this, index))
            return true;
        return false;
    }

    /**
     * The parameter shadows the field, so both helpers get the requested day rather than the
     * current index.
     */
    private boolean isDayValid(int index)
    {
        if (HebrewCalendar.setDateFromDay(this, index) && GregorianConverter.dayToDate(this, index))
            return true;
        return false;
    }

    /**
     * Moves relative to the current index; for example, index 100 with delta -1 validates day 99.
     */
    public final boolean checkOffset(int delta)
    {
        return isDayValid(index + delta);
    }
}
