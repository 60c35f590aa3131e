package unnamed;

import static org.junit.Assert.*;

import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tfilon's calendar rules, through the classes the day-times screen uses, on fixed dates. */
public class TfilonCalendarTest {

    @BeforeClass
    public static void init() {
        Bootstrap.init(); // the Julian/Gregorian switch day, as updateDisplay and computeFlags do first
    }

    /** The tracker on a Gregorian day (month from 0), as DateTracker.checkToday sets it. */
    static DateTracker day(int d, int m, int y) {
        // The date must be accepted, or the test stops here.
        DateTracker t = new DateTracker();
        assertTrue(t.checkDate(new DateFields(d, m, y)));
        return t;
    }

    static String text(DateFields f) {
        // Months count from 0 in this text, so "1/0/2000" is 1 January 2000.
        return f.day + "/" + f.month + "/" + f.year;
    }

    static String hebrew(int d, int m, int y) {
        return text(day(d, m, y).hebrewDate);
    }

    @Test
    public void gregorianAndHebrewDates() {
        // Hebrew months from Nisan = 0 (Tishrei 6, Adar / Adar I 11, Adar II 12)
        assertEquals("23/9/5760", hebrew(1, 0, 2000));
        assertEquals("21/11/5765", hebrew(2, 2, 2005)); // 21 Adar I, leap year
        assertEquals("20/11/5784", hebrew(29, 1, 2024));
        // 29 February 2024 lies in 5784, a leap year with 13 months; 1 November 2025 lies in 5786,
        // with 12.
        assertEquals(13, day(29, 1, 2024).monthLengths.length);
        assertEquals(12, day(1, 10, 2025).monthLengths.length);

        // the switch: Thursday 4 October 1582 (Julian) is followed by Friday 15 October
        DateTracker t = day(4, 9, 1582);
        assertEquals("18/6/5343", text(t.hebrewDate));
        assertEquals(4, t.index % 7);
        // One day on crosses the ten dropped days: the Gregorian date jumps to the 15th while the
        // Hebrew date moves by one.
        assertTrue(t.checkOffset(1));
        assertEquals("15/9/1582", text(t.gregorianDate));
        assertEquals("19/6/5343", text(t.hebrewDate));
        // The day index runs on across the switch with no gap.
        assertEquals(day(15, 9, 1582).index, t.index);

        // leap days: Julian 1500 has 29 February, Gregorian 1900 has not, 2000 has
        t = day(28, 1, 1500);
        t.checkOffset(1);
        assertEquals("29/1/1500", text(t.gregorianDate));
        assertEquals("29/11/5260", text(t.hebrewDate));
        t = day(28, 1, 1900);
        t.checkOffset(1);
        // 1900 has no 29 February, so one day after the 28th is 1 March, "1/2/1900".
        assertEquals("1/2/1900", text(t.gregorianDate));
        assertEquals("30/11/5660", text(t.hebrewDate));
        t = day(28, 1, 2000);
        t.checkOffset(1);
        assertEquals("29/1/2000", text(t.gregorianDate));

        // Hebrew to Gregorian, before and after the switch
        t = new DateTracker();
        assertTrue(t.isDateAllowed(new DateFields(1, 6, 5343), true));
        // Before the switch the Gregorian fields hold the Julian date.
        assertEquals("17/8/1582", text(t.gregorianDate));
        assertTrue(t.isDateAllowed(new DateFields(15, 0, 5784), true));
        assertEquals("23/3/2024", text(t.gregorianDate));
        assertTrue(t.isDateAllowed(new DateFields(1, 6, 5786), true));
        assertEquals("23/8/2025", text(t.gregorianDate));
        assertEquals(2, t.index % 7); // Rosh Hashanah 5786 on Tuesday
        assertFalse(t.isDateAllowed(new DateFields(30, 1, 5786), false)); // Iyar has 29 days: not moved to the 29th
    }

    /** The portion as updateDisplay shows it: names joined by "-", "none" for a festival. */
    static String portion(DateTracker t, boolean israel) {
        ZmanimCalculator z = new ZmanimCalculator();
        // calcMode 0 gives the reading in Israel, 1 the reading abroad.
        z.calcMode = (byte) (israel ? 0 : 1);
        String[] o = ParashaLookup.getParashaNames(t, z);
        int i = ParashaLookup.getParashaIndex(t, z);
        // A null list of names must come with index -1.
        if (o == null) {
            assertEquals(-1, i);
            return "none";
        }
        // The first name must be the name at the returned index, so the two lookups agree.
        assertEquals(HebrewCalendarData.parashaNames[i], o[0]);
        return o[0] + (o.length == 2 ? "-" + o[1] : "");
    }

    static void both(String expected, int d, int m, int y) {
        assertEquals(expected, portion(day(d, m, y), true));
        // Both places must give the same portion; weeks where they differ are checked one place at
        // a time.
        assertEquals(expected, portion(day(d, m, y), false));
    }

    @Test
    public void weeklyPortion() {
        // 5786: Rosh Hashanah Tuesday, so Vayelech then Haazinu; Sukkot; Bereshit after Simchat Torah
        both("וילך", 27, 8, 2025);
        both("האזינו", 4, 9, 2025);
        both("none", 11, 9, 2025);
        both("בראשית", 18, 9, 2025);
        both("לך לך", 1, 10, 2025);
        both("לך לך", 27, 9, 2025); // from a weekday: the coming Shabbat
        assertEquals(2, ParashaLookup.getParashaIndex(day(31, 9, 2025), new ZmanimCalculator()));

        // 5785 (Thursday, 355 days): Vayakhel and Pekudei apart, Tzav before Pesach,
        // Nitzavim-Vayelech together before a Thursday Rosh Hashanah (asked on the Friday)
        both("ויקהל", 22, 2, 2025);
        both("פקודי", 29, 2, 2025);
        both("צו", 12, 3, 2025);
        both("מטות-מסעי", 26, 6, 2025);
        both("דברים", 2, 7, 2025);
        both("נצבים-וילך", 27, 8, 2024);

        // leap year 5784: Metzora before Pesach, all apart after it
        both("מצורע", 20, 3, 2024);
        both("none", 27, 3, 2024);
        both("אחרי מות", 4, 4, 2024);

        // 5782: the 8th day of Pesach on Shabbat; Israel is a week ahead until Matot and Masei
        both("none", 16, 3, 2022);
        assertEquals("אחרי מות", portion(day(23, 3, 2022), true));
        assertEquals("none", portion(day(23, 3, 2022), false));
        assertEquals("קדושים", portion(day(30, 3, 2022), true));
        assertEquals("אחרי מות", portion(day(30, 3, 2022), false));
        assertEquals("מסעי", portion(day(29, 6, 2022), true));
        assertEquals("מטות-מסעי", portion(day(29, 6, 2022), false)); // Friday, as on erev Shabbat
        both("דברים", 6, 7, 2022);

        // 5778: the same, in a common year: Israel reads Behar and Bechukotai apart
        assertEquals("שמיני", portion(day(7, 3, 2018), true));
        assertEquals("none", portion(day(7, 3, 2018), false));
        assertEquals("בחקתי", portion(day(12, 4, 2018), true));
        assertEquals("בהר-בחקתי", portion(day(12, 4, 2018), false));
        both("במדבר", 19, 4, 2018);

        // 5786: Shavuot's second day on Shabbat abroad, caught up by Chukat-Balak
        both("אמר", 2, 4, 2026);
        assertEquals("נשא", portion(day(23, 4, 2026), true));
        assertEquals("none", portion(day(23, 4, 2026), false));
        assertEquals("בלק", portion(day(27, 5, 2026), true));
        assertEquals("חקת-בלק", portion(day(27, 5, 2026), false));
    }

    @Test
    public void dafYomi() {
        // updateDisplay: days since 21 Adar I 5765
        DateTracker start = new DateTracker();
        start.isDateAllowed(new DateFields(21, 11, 5765), true);
        assertEquals("2/2/2005", text(start.gregorianDate));
        DurationFormat.init();
        String[][] pages = {
            { "4/0/2020", "נדה ע\"ג" },
            { "5/0/2020", "ברכות ב'" }, // the 13th cycle
            { "7/2/2020", "ברכות ס\"ד" },
            { "8/2/2020", "שבת ב'" },
            { "14/5/2020", "שבת ק'" },
            { "29/5/2020", "שבת קט\"ו" },
            { "30/5/2020", "שבת קט\"ז" },
            { "10/7/2020", "שבת קנ\"ז" },
            { "11/7/2020", "עירובין ב'" },
            { "8/5/2027", "ברכות ב'" } }; // the 14th
        for (int i = 0; i < pages.length; i++) {
            String[] d = pages[i][0].split("/");
            DateTracker t = day(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
            // The date is the assertion's message, so a failure names the day.
            assertEquals(pages[i][0], pages[i][1], DurationFormat.format(t.index - start.index));
        }
        // the pages of Meilah go on in Kinnim, Tamid and Middot
        assertEquals("מעילה כ\"ב", DurationFormat.format(2623));
        // Pages number on across the short tractates: 2624 is Kinnim 23, 2627 Tamid 26, and the
        // day after Middot 37 (2638) Niddah starts at page 2.
        assertEquals("קינים כ\"ג", DurationFormat.format(2624));
        assertEquals("תמיד כ\"ו", DurationFormat.format(2627));
        assertEquals("מידות ל\"ז", DurationFormat.format(2638));
        assertEquals("נדה ב'", DurationFormat.format(2639));
    }

    /** Day times for a city set as updateDisplay sets it (values of JewishCalendarScreen's table). */
    static String sun(int[] lat, int[] lon, double utcOffset, int d, int m, int y, int method) {
        ZmanimCalculator z = new ZmanimCalculator();
        z.setLatitude(lat);
        z.setLongitude(lon);
        z.setElevation(0);
        // {hours, 0, 1 if west of UTC}: -5.0 gives {5, 0, 1}; the cast drops any fraction of an
        // hour.
        z.setCorrection(new int[] { (int) Math.abs(utcOffset), 0, utcOffset < 0 ? 1 : 0 });
        z.method = method;
        DateTracker t = day(d, m, y);
        // Sunrise and sunset come back in seconds from midnight; dividing by 60 gives the minutes
        // near() compares, 6:38 being 398.
        return z.getSunrise(t) / 60 + " " + z.getSunset(t) / 60;
    }

    static void near(int riseMinutes, int setMinutes, String times) {
        String[] s = times.split(" ");
        // A margin of 3 minutes either way.
        assertEquals(times, riseMinutes, Integer.parseInt(s[0]), 3);
        assertEquals(times, setMinutes, Integer.parseInt(s[1]), 3);
    }

    @Test
    public void sunriseAndSunset() {
        // Degrees, minutes, seconds, then a side flag: 0 for north and east, 1 for west as in New
        // York's longitude.
        int[] jerusalemLat = { 31, 46, 42, 0 }, jerusalemLon = { 35, 14, 9, 0 };
        // Jerusalem, winter time (UTC+2): 1 January 6:38 / 16:46, 21 June 4:33 / 18:47
        near(6 * 60 + 38, 16 * 60 + 46, sun(jerusalemLat, jerusalemLon, 2.0, 1, 0, 2025, 0));
        near(4 * 60 + 33, 18 * 60 + 47, sun(jerusalemLat, jerusalemLon, 2.0, 21, 5, 2025, 0));
        // the summer-time setting moves them by an hour
        near(5 * 60 + 33, 19 * 60 + 47, sun(jerusalemLat, jerusalemLon, 2.0, 21, 5, 2025, 1));
        // the device's zone (method 2, the default) follows each day's summer time, Sundays too
        TimeZone zone = TimeZone.getDefault();
        // The default zone is put back in finally, so the other tests run in the machine's own
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jerusalem"));
        try {
            ZmanimCalculator z = new ZmanimCalculator();
            z.setLatitude(jerusalemLat);
            z.setLongitude(jerusalemLon);
            z.setCorrection(new int[] { 2, 0, 0 });
            assertEquals(6 * 60 + 38, z.getSunrise(day(1, 0, 2025)) / 60, 3);
            assertEquals(5 * 60 + 33, z.getSunrise(day(22, 5, 2025)) / 60, 3); // a Sunday
        } finally {
            TimeZone.setDefault(zone);
        }
        // New York (west, UTC-5): 21 December 7:16 / 16:32
        near(7 * 60 + 16, 16 * 60 + 32, sun(new int[] { 40, 40, 12, 0 }, new int[] { 73, 56, 24, 1 }, -5.0, 21, 11, 2025, 0));
    }
}
