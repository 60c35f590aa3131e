package unnamed;

 /** Gregorian (or Julian, up to the switch point) date to/from day number. */
public final class GregorianConverter {

	private static int[] monthLengths = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}; // set up for use in dayToDate and elsewhere; January is first month

	static boolean computeDayNumber(
		DateTracker dateState,
		DateFields dateFields
	) {
		boolean ascending = false;
		
		// Gregorian rules apply to dates after the switch point
		if (!dateState.finished) {
			DateFields switchDate = Bootstrap.dateState.gregorianDate;
			int diff = dateFields.year - switchDate.year;
			if (diff == 0) { diff = dateFields.month - switchDate.month; }
			if (diff == 0) { diff = dateFields.day - switchDate.day; }
			ascending = diff > 0;
		} else {
			ascending = false;
		}
		
		boolean isUp = ascending;
	
		int year = dateFields.year, day;
		
		if (year > 4999999 || year < -3762 ||
				(day = dateFields.day) <= 0 || 
				dateFields.month < 0) {
			return false; // no such date
		}
	
		int month = dateFields.month;
		year += 4000;
		daysInYear(year, isUp); // initialize monthLengths
		day = Math.min(day, monthLengths[month]);
		dateFields.day = day;
		
		int count = yearStartDay(year, isUp) + day - 1;
		while (month-- > 0) {
			count += monthLengths[month];
		}

		if ((count -= 87573) < 0 || count >= 1826234106) {
			return false;
		}
					
		dateState.gregorianDate = dateFields;
		dateState.index = count;
		dateState.ascending = ascending;
		return true;
	}

	static boolean dayToDate(DateTracker dateState, int days) {
		boolean ascending = !dateState.finished && days > Bootstrap.dateState.index;
		int target = days + 87573;
		int count = target;
	
		int year = 0;
		if (ascending) {
			count -= 32;
			year += count / 146097 * 400; // 400-year cycles
			count = count % 146097;
			year += count / 36524 * 100; // centuries
			count = count % 36524;
		}
		
		// first estimate of the year, corrected by the loops below
		year += (count / 1461 << 2) + count % 1461 / 365 * 365;
		
		int yearStart;
		for (yearStart = yearStartDay(year, ascending); yearStart > target; yearStart -= daysInYear(year, ascending)) {
			year--;
		}
		
		int dayOfYear;
		while (true) {
			int yearLength = daysInYear(year, ascending);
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
		dateState.ascending = ascending;
		return true;
	}
	
	private static int yearStartDay(int year, boolean ascending) {
		--year;
		int year4 = 365 * year + year/4;
		return ascending ? year4 + year/400 - year/100 + 32 : year4;
	}
	
	private static int daysInYear(int year, boolean ascending) {
	  boolean leap = year % 4 == 0 && !(ascending && year % 100 == 0 && year % 400 != 0);
	  if (leap) {
	    monthLengths[1] = 29;
	    return 366;
	  } else {
	    monthLengths[1] = 28;
	    return 365;
	  }
	} 
	
	public static int daysInMonth(int m) {
		if (m == 1) { return 29; }
		return monthLengths[m];
		}
	}
