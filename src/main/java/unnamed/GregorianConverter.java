/*
 * Converts between a calendar date and a day index, using Julian rules up to a switch date and
 * Gregorian rules after it, unless the tracker is Julian-only. computeDayNumber maps a date to an
 * index, and dayToDate maps an index back to a date. Both store the result in the given
 * DateTracker. Both read the shared static monthLengths, whose February entry daysInYear rewrites
 * for the year it last checked, so that call must come before months are summed or scanned.
 */
package unnamed;

 /** Gregorian (or Julian, up to the switch point) date to/from day number. */
public final class GregorianConverter {

	/**
	 * February's entry changes with every daysInYear call. It is only valid for the year most
	 * recently passed to that method.
	 */
	private static int[] monthLengths = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}; // set up for use in dayToDate and elsewhere; January is first month

	static boolean computeDayNumber(
		DateTracker dateState,
		DateFields dateFields
	) {
		boolean gregorian = false;
		
		// Gregorian rules apply to dates after the switch point
		if (!dateState.julianOnly) {
			// The switch point comes from Bootstrap's tracker, not the one passed in. Only dates
			// strictly after it count as Gregorian, so the switch date itself is Julian.
			DateFields switchDate = Bootstrap.dateState.gregorianDate;
			int diff = dateFields.year - switchDate.year;
			if (diff == 0) { diff = dateFields.month - switchDate.month; }
			if (diff == 0) { diff = dateFields.day - switchDate.day; }
			gregorian = diff > 0;
		} else {
			gregorian = false;
		}
		
		int year = dateFields.year, day;
		
		if (year > 4999999 || year < -3762 ||
				(day = dateFields.day) <= 0 || 
				dateFields.month < 0) {
			return false; // no such date
		}
	
		int month = dateFields.month;
		// Shifting by 4000 keeps years positive for the divisions in yearStartDay. Since 4000 is a
		// multiple of 400, leap-year tests are unchanged.
		year += 4000;
		daysInYear(year, gregorian); // initialize monthLengths
		// An overlong day is clamped and written back, so February 30 in a common year becomes 28.
		day = Math.min(day, monthLengths[month]);
		dateFields.day = day;
		
		int count = yearStartDay(year, gregorian) + day - 1;
		while (month-- > 0) {
			count += monthLengths[month];
		}

		// Rebases the index by 87573. A result below 0 or at least 1826234106 is rejected.
		if ((count -= 87573) < 0 || count >= 1826234106) {
			return false;
		}
					
		dateState.gregorianDate = dateFields;
		dateState.index = count;
		dateState.gregorian = gregorian;
		return true;
	}

	static boolean dayToDate(DateTracker dateState, int days) {
		boolean gregorian = !dateState.julianOnly && days > Bootstrap.dateState.index;
		int target = days + 87573;
		int count = target;
	
		int year = 0;
		if (gregorian) {
			// Removes the Gregorian offset of 32 added in yearStartDay, then peels off 400-year
			// cycles of 146097 days and centuries of 36524.
			count -= 32;
			year += count / 146097 * 400; // 400-year cycles
			count = count % 146097;
			year += count / 36524 * 100; // centuries
			count = count % 36524;
		}
		
		// first estimate of the year, corrected by the loops below
		year += (count / 1461 << 2) + count % 1461 / 365 * 365;
		
		int yearStart;
		// The estimate can overshoot, so step back while the year starts after the target.
		for (yearStart = yearStartDay(year, gregorian); yearStart > target; yearStart -= daysInYear(year, gregorian)) {
			year--;
		}
		
		int dayOfYear;
		// Advances until the target falls inside the year. The last daysInYear call here sets
		// February for the month scan below.
		while (true) {
			int yearLength = daysInYear(year, gregorian);
			if ((dayOfYear = target - yearStart) < yearLength) {
				break;
			}
			year++;
			yearStart += yearLength;
		}
	  
		if ((year -= 4000) > 4999999 || year < -3762) {
			return false; // no such date
		}
	
		int month = 0;
		while (dayOfYear >= monthLengths[month]) {
			dayOfYear -= monthLengths[month++];
		}
			
		dateState.index = target - 87573;
		dateState.gregorianDate = new DateFields(dayOfYear + 1, month, year);
		dateState.gregorian = gregorian;
		return true;
	}
	
	/**
	 * Returns the days before January 1 of the year: 365 per earlier year plus every fourth year,
	 * with Gregorian century corrections and 32. For example, year 1 gives 0 (Julian) or 32
	 * (Gregorian).
	 */
	private static int yearStartDay(int year, boolean gregorian) {
		--year;
		int year4 = 365 * year + year/4;
		return gregorian ? year4 + year/400 - year/100 + 32 : year4;
	}
	
	private static int daysInYear(int year, boolean gregorian) {
	  boolean leap = year % 4 == 0 && !(gregorian && year % 100 == 0 && year % 400 != 0);
	  if (leap) {
	    monthLengths[1] = 29;
	    return 366;
	  } else {
	    monthLengths[1] = 28;
	    return 365;
	  }
	} 
	
	/**
	 * February always reports 29 here, whatever the year.
	 */
	public static int daysInMonth(int m) {
		if (m == 1) { return 29; }
		return monthLengths[m];
		}
	}
