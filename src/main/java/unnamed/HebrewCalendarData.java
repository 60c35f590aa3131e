/*
 * Holds display text for a Hebrew calendar: the weekly Torah portion names and holiday names in
 * long and short forms. The static initializer also builds local arrays of month, weekday, special
 * Shabbat and zmanim labels.
 */
package unnamed;

public final class HebrewCalendarData {
    /**
     * Fifty-three Hebrew portion names in Torah order, from Bereshit at index 0 to Ha'azinu at
     * index 52.
     */
    static final String[] parashaNames = new String[] {
            "בראשית", "נח", "לך לך", "וירא", "חיי שרה", "תולדות", "ויצא", "וישלח", "וישב", "מקץ", "ויגש",
            "ויחי", "שמות", "וארא", "בא", "בשלח", "יתרו", "משפטים", "תרומה", "תצוה", "כי תשא", "ויקהל",
            "פקודי", "ויקרא", "צו", "שמיני", "תזריע", "מצורע", "אחרי מות", "קדושים", "אמר", "בהר", "בחקתי",
            "במדבר", "נשא", "בהעלתך", "שלח", "קרח", "חקת", "בלק", "פינחס", "מטות", "מסעי", "דברים",
            "ואתחנן", "עקב", "ראה", "שפטים", "כי תצא", "כי תבא", "נצבים", "וילך", "האזינו"
    };

    /**
     * Twenty-five pairs with Rosh Chodesh first, then the holidays through the year from Nissan to
     * Adar; index 0 is the full name, index 1 a shortened form of at most 12 characters, e.g.
     * Hoshanah Rabah and Hshnah Rbah.
     */
    static final String[][] holidayNames = new String[][] {
            { "Rosh Chod.", "Rosh" },
            { "Ta'annit Bechorot", "T'nit Bechrt" },
            { "Pesach", "Pesach" },
            { "Yom HaShoah", "Y.HaShoah" },
            { "Yom HaZikaron", "Y.Zikaron" },
            { "Yom HaAtzmaut", "Y.Atzmaut" },
            { "L\"G BaOmer", "L\"G BaOmer" },
            { "Yom Yerushalaim", "Y.Yerush'm" },
            { "Shavuot", "Shavuot" },
            { "Shiva Asar B'Tammuz", "17 b'Tammuz" },
            { "Tisha b'Av", "Tisha b'Av" },
            { "T\"U b'Av", "T\"U b'Av" },
            { "Rosh HaShanah", "Rsh Shanah" },
            { "Tzom Gedaliah", "Tzm Gdliah" },
            { "Yom Kippur", "Yom Kippur" },
            { "Sukkot", "Sukkot" },
            { "Hoshanah Rabah", "Hshnah Rbah" },
            { "Shmini Atzeret", "Shmini Atz't" },
            { "Simchat Torah", "Smch'Torah" },
            { "Chanukah", "Chanukah" },
            { "Asarah b'Tevet", "10 b'Tevet" },
            { "T\"U b'Shevat", "T\"U b'Shevat" },
            { "Ta'annit Esther", "T'nit Esther" },
            { "Purim", "Purim" },
            { "Shushah Purim", "Shshah Purim" }
    };

    static {
        // Fourteen month names starting at Nissan, with the two Adar forms of a leap year placed
        // last, after Adar.
        String[] months = {
                "Nissan", "Iyar", "Sivan", "Tammuz", "Av", "Elul", "Tishri", "Cheshvan",
                "Kislev", "Tevet", "Shevat", "Adar", "AdarB", "AdarA"
        };
        // One code per month name, in the same order, so both arrays have fourteen elements.
        byte[] monthCodes = {3, 0, 3, 3, 0, 0, 4, 4, 3, 3, 4, 0, 18, 18};
        String[] gregorianMonths = {
                "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"
        };
        // Twelve codes, one for each Gregorian month name above.
        byte[] gregorianMonthCodes = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
        String[] weekdayNames = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        // Same Sunday-first order as weekdayNames, with Shabbat in place of a seventh numbered
        // day.
        String[] yomNames = {"Yom 1", "Yom 2", "Yom 3", "Yom 4", "Yom 5", "Yom 6", "Shabbat"};
        String[] specialShabbatNames = { "Shekalim", "Zahor", "Parah", "HaChodesh", "HaGadol" };
        String[] hazonNachamuNames = { "Hazon", "Nachamu" };
        String[] shuvaName = { "Shuva" };
        // Full and short suffix, matching the long and short columns of holidayNames.
        String[] katanSuffixes = { " Katan", " Ktn" };
        // Twenty-two zmanim labels in order through the day, from dawn to midnight.
        String[] zmanimLabels = { "Alot(Dawn)", "Early Talit", "Sunrise", "SZ Shma M A", "SZ Shma G\"H", "SZ Tfila M A",
                "SZ Tfila G\"H", "Midday", "Mincha Gdola", "MinGdola M A", "Mincha Ktana", "MinKtana M A", "Plag Mincha", "Plag Min.M A",
                "Candle Light", "Shkia(Sunset)", "Dusk Gro", "Dusk Gaonim", "Chazon Ish", "Havdalah", "Dusk R\"Taam", "Midnight" };
    }
}
