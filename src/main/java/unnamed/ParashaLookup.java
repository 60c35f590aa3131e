package unnamed;

/**
 * The weekly Torah portion of the Shabbat on or after a day, by the fixed calendar.
 * Between Rosh Hashanah and Sukkot: Vayelech and Haazinu (Haazinu alone when there is one Shabbat).
 * From the Shabbat after Simchat Torah the portions follow in order, and pairs are read together
 * where needed so that Tzav (Metzora in a leap year) is read before Pesach, Bemidbar before Shavuot,
 * Devarim before Tisha b'Av and Nitzavim before Rosh Hashanah (with Vayelech when the next year
 * has no Shabbat for it); where a stretch has a Shabbat to spare the next portion is read early.
 * A festival Shabbat has no portion; calcMode 1 (diaspora) keeps the second festival days, so its
 * schedule can lag Israel's (calcMode 0) by a week until a pair catches up.
 */
public final class ParashaLookup
{
	/**
	 * Set by getParashaIndex and read by getParashaNames right after the call, so the two calls
	 * must stay together.
	 */
	private static boolean doubled;

	public static int getParashaIndex(DateTracker date, ZmanimCalculator zmanim)
	{
		doubled = false;
		int diaspora = (zmanim.calcMode == 0) ? 0 : 1;
		// Moves forward to the first day with index % 7 == 6. For example, index 700 gives 706,
		// and 706 stays 706.
		int shabbat = date.index + 6 - date.index % 7;
		DateTracker t = new DateTracker();
		HebrewCalendar.setDateFromDay(t, shabbat);
		// dayOf moves t, so the Shabbat's date, yearStart and monthLengths are read before any
		// dayOf call.
		int day = t.hebrewDate.day;
		int month = t.hebrewDate.month;
		int year = t.hebrewDate.year;
		int roshHashanah = t.yearStart;

		// Festival days fall on no portion. For calcMode 1, the range in month 0 and the day in
		// month 2 each grow by one day.
		if (month == 6 && (day <= 2 || day == 10 || (day >= 15 && day <= 22))
			|| month == 0 && day >= 15 && day <= 21 + diaspora
			|| month == 2 && day >= 6 && day <= 6 + diaspora)
		{
			return -1;
		}
		// Before Sukkot only portion 51 or 52 is read.
		if (month == 6 && day < 15)
		{
			// two Shabbatot before Sukkot when Rosh Hashanah is on Monday or Tuesday
			return ((roshHashanah % 7 == 1 || roshHashanah % 7 == 2) && day < 8) ? 51 : 52;
		}

		int nextYear = roshHashanah;
		// Rosh Hashanah plus the lengths of all months gives the first day of the next year.
		for (int i = 0; i < t.monthLengths.length; i++)
		{
			nextYear += t.monthLengths[i];
		}
		// stretches without festivals: [start, end), the portion due by the end, the pairs joined (in this order) if short
		int[] ends = { dayOf(t, 15, 0, year), dayOf(t, 6, 2, year), dayOf(t, 10, 4, year), nextYear };
		int[] starts = { roshHashanah + 22, dayOf(t, 22 + diaspora, 0, year), dayOf(t, 7 + diaspora, 2, year), ends[2] };
		// The first target depends on leap years (13 months), and the last on the weekday of the
		// next Rosh Hashanah.
		int[] due = { (t.monthLengths.length == 13) ? 27 : 24, 33, 43, (nextYear % 7 > 3) ? 51 : 50 };
		int[][] pairs = { { 21 }, { 26, 28, 31 }, { 41, 38 }, { 50 } };

		int portion = 0;
		for (int k = 0; k < 4; k++)
		{
			// The first Shabbat on or after the stretch start.
			int s = starts[k] + 6 - starts[k] % 7;
			// Joins = portions left to cover minus the Shabbatot in [s, end). For example, 10
			// portions over 8 Shabbatot need 2 joins. At zero or below nothing is joined and later
			// portions move earlier.
			int joins = due[k] - portion + 1 - (ends[k] - s + 6) / 7;
			int first = portion;
			for (; s < ends[k]; s += 7)
			{
				boolean join = false;
				// Only the first `joins` pairs that do not come before the stretch's first portion
				// apply. The current Shabbat is doubled when its portion opens one of them.
				for (int j = 0, n = 0; j < pairs[k].length && n < joins; j++)
				{
					if (pairs[k][j] >= first)
					{
						n++;
						join |= pairs[k][j] == portion;
					}
				}
				if (s == shabbat)
				{
					doubled = join;
					return portion;
				}
				portion += join ? 2 : 1;
			}
		}
		// Reached when the Shabbat falls in no stretch.
		return -1;
	}

	public static String[] getParashaNames(DateTracker date, ZmanimCalculator zmanim)
	{
		int index = getParashaIndex(date, zmanim);
		if (index == -1)
		{
			return null;
		}
		if (doubled)
		{
			return new String[] { HebrewCalendarData.parashaNames[index], HebrewCalendarData.parashaNames[index + 1] };
		}
		return new String[] { HebrewCalendarData.parashaNames[index] };
	}

	private static int dayOf(DateTracker t, int day, int month, int year)
	{
		HebrewCalendar.moveToDate(t, new DateFields(day, month, year), false);
		return t.index;
	}
}
