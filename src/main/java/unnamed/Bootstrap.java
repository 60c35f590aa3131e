/*
 * Holds the shared date tracker and the per-holiday code and flag tables used by the rest of the
 * program. init must run before dateState is used. It sizes codes and flags to the holiday name
 * list and copies in the defaults. It then creates the tracker and positions it on startDate with
 * julianOnly set.
 */
package unnamed;

import java.util.Vector;

/**
 * Application bootstrap — initializes the calendar state and default holiday data.
 */
public final class Bootstrap
{
    /**
     * Shared tracker that DateTracker.checkDate compares other trackers against; it is null until
     * init runs.
     */
    public static DateTracker dateState;
    /**
     * Start position for the tracker, given in the same day, month, year argument order that
     * DateTracker.checkToday uses.
     */
    private static DateFields startDate = new DateFields(4, 9, 1582);
    /**
     * Defaults copied into codes by init. The array has 25 entries, so a holiday name list longer
     * than that makes System.arraycopy throw IndexOutOfBoundsException.
     */
    private static final byte[] defaultCodes = new byte[]
            { 2, 11, 79, 3, 3, 79, 11, 3, 79, 3, 11, 2, 79, 11, 79, 79, 7, 7, 7,
              75, 3, 7, 11, 95, 2 };
    /**
     * Defaults for flags, copied the same way and with the same 25-entry limit as defaultCodes.
     */
    private static final byte[] defaultFlags = new byte[]
            { 0, 0, 5, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 2, 0, 0,
              0, 0, 0 };
    private static byte[] codes;
    private static byte[] flags;
    static
    {
        byte[][] rules =
        {
        { 0, 1, 14 },
        { 1, 14, 0, 1, 0, 3 }, { 2, 15, 0, 8, 2 },
        { 3, 27, 0 }, { 4, 4, 1, 1, 0, 4 },
        { 5, 5, 1, 1, 0, 3 },
        { 6, 18, 1 },
        { 7, 28, 1 },
        { 8, 6, 2, 2 },
        { 9, 17, 3, 1, 0, 1 },
        { 10, 9, 4, 1, 0, 1 },
        { 11, 15, 4 },
        { 12, 1, 6, 2 },
        { 13, 3, 6, 1, 0, 1 },
        { 14, 10, 6 },
        { 15, 15, 6, 6, 2 },
        { 16, 21, 6 },
        { 17, 22, 6, 1, 2 },
        { 18, 23, 6 },
        { 19, 25, 8, 8 },
        { 20, 10, 9, 1, 0, 3 },
        { 21, 15, 10 },
        { 22, 13, 12, 1, 0, 3 },
        { 23, 14, 12 },
        { 24, 15, 12, 1, 0, 1 } };

        byte[][] altRules =
        {
        { 0, 1, 14 },
        { 1, 14, 0, 1, 0, 3 }, { 2, 15, 0, 7, 1 },
        { 3, 27, 0 }, { 4, 4, 1, 1, 0, 4 },
        { 5, 5, 1, 1, 0, 3 },
        { 6, 18, 1 },
        { 7, 28, 1 },
        { 8, 6, 2 },
        { 9, 17, 3, 1, 0, 1 },
        { 10, 9, 4, 1, 0, 1 },
        { 11, 15, 4 },
        { 12, 1, 6, 2 },
        { 13, 3, 6, 1, 0, 1 },
        { 14, 10, 6 },
        { 15, 15, 6, 6, 1 },
        { 16, 21, 6 },
        { 17, 22, 6 },
        { 18, 22, 6 },
        { 19, 25, 8, 8 },
        { 20, 10, 9, 1, 0, 3 },
        { 21, 15, 10 },
        { 22, 13, 12, 1, 0, 3 },
        { 23, 14, 12 },
        { 24, 15, 12, 1, 1 } };

        int[] tananiterCodes =
        { -43, -30, -21, -14, -1 };
        int[] rishonimCodes = new int[]
        { 0, 7 };
        int[] auchronimCodes = new int[]
        { 7 };
    }
    public static void init()
    {
        // Both arrays take their length from the holiday name list, so only that many leading
        // defaults are copied.
        codes = new byte[HebrewCalendarData.holidayNames.length];
        flags = new byte[HebrewCalendarData.holidayNames.length];
        System.arraycopy(defaultCodes, 0, codes,
                         0, HebrewCalendarData.holidayNames.length);
        System.arraycopy(defaultFlags, 0, flags,
                         0, HebrewCalendarData.holidayNames.length);
        new Vector();
        new Vector();
        dateState = new DateTracker();
        // julianOnly must be set before checkDate because dateState now refers to this same new
        // tracker. With it set, checkDate skips the comparison against Bootstrap.dateState.index.
        dateState.julianOnly = true;
        dateState.checkDate(startDate);
    }

}
