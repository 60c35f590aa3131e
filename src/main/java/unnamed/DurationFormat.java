package unnamed;

/**
 * The Daf Yomi page: days since the start of a cycle (21 Adar I 5765) to tractate and page.
 * A cycle is 2711 days, one page a day, each tractate from page 2; Kinnim, Tamid and Middot go on
 * with the pages of Meilah (23-25, 26-33, 34-37).
 */
public final class DurationFormat
{
	private static String[] names;
	private static int[] lastPages;

	/**
	 * init must run before format, which indexes lastPages.
	 */
	public static void init()
	{
		names = new String[] {
			"ברכות", "שבת", "עירובין", "פסחים", "שקלים", "יומא", "סוכה", "ביצה", "ראש השנה", "תענית",
			"מגילה", "מועד קטן", "חגיגה", "יבמות", "כתובות", "נדרים", "נזיר", "סוטה", "גיטין", "קידושין",
			"בבא קמא", "בבא מציעא", "בבא בתרא", "סנהדרין", "מכות", "שבועות", "עבודה זרה", "הוריות",
			"זבחים", "מנחות", "חולין", "בכורות", "ערכין", "תמורה", "כריתות", "מעילה", "קינים", "תמיד",
			"מידות", "נדה" };
		lastPages = new int[] {
			64, 157, 105, 121, 22, 88, 56, 40, 35, 31, 32, 29, 27, 122, 112, 91, 66, 49, 90, 82,
			119, 119, 176, 113, 24, 49, 76, 14, 120, 110, 142, 61, 34, 34, 28, 22, 25, 33, 37, 73 };
	}

	public static String format(int days)
	{
		// days is taken as non-negative. A negative remainder would skip the loop and give a page
		// below 2.
		int day = days % 2711;
		int i = 0;
		int first = 2;
		// Tractate i takes lastPages[i] - first + 1 days. For example, the first tractate covers
		// pages 2..64, which is 63 days, so day 63 is the next tractate's page 2.
		while (day > lastPages[i] - first)
		{
			day -= lastPages[i] - first + 1;
			i++;
			// Indices 36-38 continue the page numbers of the previous tractate. For example,
			// lastPages[35] = 22, so the next one starts at page 23.
			first = (i >= 36 && i <= 38) ? lastPages[i - 1] + 1 : 2;
		}

		// the page in Hebrew letters, as the day of the month is written
		int page = first + day;
		StringBuffer letters = new StringBuffer();
		if (page >= 100)
		{
			letters.append('ק');
			page -= 100;
		}
		// 15 and 16 are written as 9+6 and 9+7.
		if (page == 15 || page == 16)
		{
			letters.append('ט');
			page -= 9;
		}
		if (page >= 10)
		{
			letters.append("יכלמנסעפצ".charAt(page / 10 - 1));
		}
		if (page % 10 > 0)
		{
			letters.append("אבגדהוזחט".charAt(page % 10 - 1));
		}
		// One letter takes a geresh; otherwise gershayim go before the last letter. For example, 2
		// → ב', 64 → ס"ד, 157 → קנ"ז, 100 → ק'.
		if (letters.length() == 1)
		{
			letters.append('\'');
		}
		else
		{
			letters.insert(letters.length() - 1, '"');
		}
		return names[i] + " " + letters;
	}
}
