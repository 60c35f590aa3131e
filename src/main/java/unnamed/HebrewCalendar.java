/*
 * Converts between a Hebrew date and a day count, where each year starts on the day computed by
 * roshHashanahDay from mean-month arithmetic and postponement rules. setYearLength caches a year's
 * start day and month lengths in the DateTracker. moveToDate and setDateFromDay rely on that cache
 * to sum or walk months. Months are indexed from 0, with index 6 as the year's first month. A leap
 * year has 13 entries.
 */
package unnamed;

/**
 * Hebrew date to/from number of days since beginning of creation.
 * 
 */

public final class HebrewCalendar {

	/**
	 * With atLeast, an overlarge month becomes the last month and an overlarge day becomes that
	 * month's last day. Without it, either case fails.
	 */
	public static boolean moveToDate(
		DateTracker dateState,
		DateFields dateFields, 
		boolean atLeast 
	) {
		int day;
		// Short-circuiting means setYearLength, which updates yearStart and monthLengths, runs
		// only after the month and day checks pass.
		if (
			!(
				(dateFields.month >= 0) &&
				((day = dateFields.day) > 0) &&
				setYearLength(dateState, dateFields.year)
			)
		) {
			return false;
		}
		int monthsInYear = dateState.monthLengths.length;
		int month = dateFields.month;
		if (atLeast) {
			if (month >= monthsInYear) {
				month = monthsInYear-1;
				dateFields.month = month;
			}
			day = Math.min(day, dateState.monthLengths[month]);
		} else if (month >= monthsInYear || day > dateState.monthLengths[month]) {
			return false; // no such date
		}
		
		dateFields.day = day;

		int count = dateState.yearStart + day - 1;
		int i = 6; // tishrei
		// Months 0 to 5 come after months 6 to the end within a year. For month 1 in a 12-month
		// year, count adds the lengths of months 6 through 11 and then month 0.
		if (month < 6) {
			while (i++ < monthsInYear) {
				count += dateState.monthLengths[i-1];
			}
			i = 0; // nisan
		}
		while (i++ < month) {
			count += dateState.monthLengths[i-1];
		}
		
		dateState.hebrewDate = dateFields;
		dateState.index = count;
		return true; 
		}

	public static boolean setDateFromDay(DateTracker dateState, int days) {
		if (days <= 0) { return false; }
		// Estimates the 19-year cycle from 6940 days per cycle, then adds 384 or 354 per year
		// until the estimate reaches the day.
		int year19 = (days-1)/6940;
		int year = year19*19;
		int time = year19*6940+1;
		while (time < days) {
			time += (isLeapYear(year)) ? 384 : 354;
			year++;
		}

		// unlikely: need to do a linear search to find the year
		while ((time=roshHashanahDay(year)) < days) {
			year++;
		}
		// If that year's first day falls after the target, the target belongs to the previous
		// year.
		if (time > days) {
			year--; // went one too far
		}

		if (!setYearLength(dateState, year)) { return false; }
		int maxMonth = dateState.monthLengths.length;

		// Walks forward from month 6, wrapping from the last month to 0, subtracting lengths until
		// the remainder fits. The stored day is remainder+1.
		int month = 6; // start with tishrei
		time = days - dateState.yearStart;
		while (time >= dateState.monthLengths[month]) {
			time -= dateState.monthLengths[month];
			if (++month >= maxMonth) { month = 0; }
			}
		dateState.index = days;
		dateState.hebrewDate = new DateFields(time+1, month, year);
		return true; 
		}

	/**
	 * For example, year 3 gives (21+1)%19 = 3, which is below 7, so it is a leap year. Seven
	 * residues out of 19 qualify.
	 */
	public static boolean isLeapYear(int year) { return (7*year+1)%19 < 7; }

	/**
	 * These hold the day and part count of the most recent roshHashanahDay call, taken before
	 * postponements.
	 */
	private static int daysToday;
	private static int partsToday;

	private static int roshHashanahDay(int year) {
		int prevYear = year - 1;
		int cycles = prevYear / 19;
		int yearIndex = prevYear % 19;
		// Counts months elapsed before the year: 235 per 19-year cycle, plus 12 per year and the
		// leap months so far within the current cycle.
		int months = cycles * 235 + yearIndex * 12 + (yearIndex * 7 + 1) / 19;

		// months * 13753 parts, split up to avoid overflow
		int monthsHigh = months / 25920;
		// A month is 29 days plus 13753 parts, and a day is 25920 parts. The multiplication is
		// split by quotient and remainder to stay within int range.
		int partsSum = (months % 25920) * 13753 + 5604;
		int days = months * 29 + monthsHigh * 13753 + partsSum / 25920 + 1;
		int parts = partsSum % 25920;

		daysToday = days;
		partsToday = parts;
		int weekDay = days % 7;
		// postponement rules
		if (parts >= 19440 || (weekDay == 2 && parts >= 9924 && !isLeapYear(year)) || (weekDay == 1 && parts >= 16789 && isLeapYear(year - 1))) {
			days++;
			weekDay = days % 7;
		}
	  
		// A new year falling on one of these weekday residues is moved one day later.
		if (weekDay == 0 || weekDay == 3 || weekDay == 5) {
			days++;
		}	  
		return days; 
		}

  private static boolean setYearLength(DateTracker dateState, int year) {
		if (year <= 0 || year > 5000000) { return false; }
		DateFields prevDate;
		// This is a cache hit. It assumes yearStart and monthLengths still belong to the year of
		// the tracker's current date.
		if ((prevDate = dateState.hebrewDate) != null && year == prevDate.year) {
			return true;
		}

		int index = roshHashanahDay(year);
		// The year length is the gap between consecutive new years. Anything above 356 can only be
		// a 13-month year.
		int yearLength = roshHashanahDay(year+1)-index;
		boolean leap = yearLength > 356;
		  
		int month = 0; // nisan
		int[] monthLengths = new int[leap ? 13 : 12];
		
		dateState.yearStart = index;
		dateState.monthLengths = monthLengths;
		
		while (month < 12) {
			monthLengths[month++] = 30;
			monthLengths[month++] = 29;
		}
		if (leap) {
			monthLengths[11] = 30; monthLengths[12] = 29;
			// What remains is the deviation from a regular year. For example, a 385-day leap year
			// leaves +1, which lengthens month 7 from 29 to 30. A deficit of -1 shortens month 8
			// from 30 to 29.
			yearLength -= 384;
			} else {
				yearLength -= 354;
			}

		// check correction
		if (yearLength < 0) {
			monthLengths[8]--;
		} else if (yearLength > 0) {
			monthLengths[7]++;
		}
	  	  
		return true;
		}
	}
