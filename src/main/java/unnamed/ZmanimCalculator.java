/*
 * Turns per-day sunrise and sunset results from SunTimes.computeTimes into local times of day in
 * seconds for a DateTracker. Location setters store values in arc-seconds and reset lastDayIndex,
 * so the next getSunrise or getSunset recomputes; otherwise results are cached per day index. Each
 * getter first runs update, which also decides daylight saving by method: 1 always on, 2 from the
 * default TimeZone, 3 from the two stored rules, anything else off. wrapToDay then adds the minute
 * correction and the daylight hour.
 */
package unnamed;

import java.util.TimeZone;

public final class ZmanimCalculator {
    public byte calcMode;
    private int correctionMinutes;
    public int method;
    /**
     * 31°47'0" in arc-seconds: 31*3600 + 47*60 = 114420.
     */
    private static final int defaultLatitude = toSeconds(31, 47, 0);
    private int latitude;
    private int longitude;
    private int elevation;
    /**
     * Two five-byte rules: type, weekday, day, month and calendar (0 Hebrew, otherwise Gregorian);
     * the first gives the day daylight saving starts, the second the day it ends.
     */
    private byte[][] rules;
    private boolean daylightSaving;
    private boolean needsRecalc;
    private int lastDayIndex;
    private int[] results;
    /**
     * Type 8 has no weekday shift, so rule 0 is day 1 of Gregorian month 3; rule 1, type 0, is the
     * first weekday 0 on or after day 1 of Hebrew month 6.
     */
    private static final byte[][] defaultRules = new byte[][]{{8, 0, 1, 3, 1}, {0, 0, 1, 6, 0}};

    public ZmanimCalculator() {
        this.correctionMinutes = 0;
        this.elevation = 0;
        this.results = null;
        this.calcMode = 0;

        try {
            this.correctionMinutes = 0;
        } catch (Exception ignored) {
            this.correctionMinutes = 0;
        }

        this.method = 2;
        this.latitude = defaultLatitude;
        // One minute of time equals 15 arc-minutes, so minutes*60*15 gives arc-seconds; with
        // correctionMinutes zero here, longitude starts at 0.
        this.longitude = this.correctionMinutes * 60 * 15;
        this.rules = new byte[2][5];
        this.loadRules(defaultRules);
        this.results = new int[3];
        this.daylightSaving = false;
        this.needsRecalc = true;
        this.lastDayIndex = -1;
    }

    private static int toSeconds(int degrees, int arcmin, int sec) {
        return degrees * 3600 + arcmin * 60 + sec;
    }

    public final boolean setLatitude(int[] fields) {
        int degrees = fields[0];
        int arcmin = fields[1];
        int sec = fields[2];
        // Accepts arc-minutes and seconds of 0-59 and degrees below 90, or exactly 90°0'0", the
        // only way the sum can equal 90 once degrees reach 90. Invalid input returns false and
        // changes nothing; a positive fourth field negates the stored value.
        boolean b = arcmin >= 0 && arcmin <= 59 && sec >= 0 && sec <= 59 && degrees >= 0 && (degrees < 90 || degrees + arcmin + sec == 90);
        if (b) {
            int seconds = toSeconds(fields[0], fields[1], fields[2]);
            if (fields[3] > 0) {
                seconds = -seconds;
            }

            this.latitude = seconds;
            this.lastDayIndex = -1;
            return true;
        } else {
            return false;
        }
    }

    public final boolean setLongitude(int[] num) {
        int degrees = num[0];
        int arcmin = num[1];
        int sec = num[2];
        boolean longitudeValid = arcmin >= 0 && arcmin <= 59 && sec >= 0 && sec <= 59 && degrees >= 0 && (degrees < 180 || degrees + arcmin + sec == 180);
        if (longitudeValid) {
            int seconds = toSeconds(num[0], num[1], num[2]);
            // 180°0'0" is never negated, so both signs of that meridian store the same positive
            // value.
            if (num[3] > 0 && num[0] < 180) {
                seconds = -seconds;
            }

            this.longitude = seconds;
            this.lastDayIndex = -1;
            return true;
        } else {
            return false;
        }
    }

    public final void setElevation(int num) {
        this.elevation = num;
        this.lastDayIndex = -1;
    }

    public final void setCorrection(int[] fields) {
        // Hours then minutes, with a positive third field making the total negative: {2, 30, 1}
        // gives -150. No cache reset is needed because wrapToDay applies the correction on every
        // call.
        int correction = fields[0] * 60 + fields[1];
        if (fields[2] > 0) {
            correction = -correction;
        }

        this.correctionMinutes = correction;
    }

    private void update(DateTracker date) {
        int dayIndex;
        // Sun times are recomputed only when the day index changes; methods 2 and above depend on
        // the date, so a new day also forces the daylight check.
        if ((dayIndex = date.index) != this.lastDayIndex) {
            SunTimes.computeTimes(dayIndex, this.latitude, this.longitude, this.elevation, this.results);
            this.lastDayIndex = dayIndex;
            if (this.method >= 2) {
                this.needsRecalc = true;
            }
        }

        if (this.needsRecalc) {
            this.daylightSaving = false;
            switch (this.method) {
                case 1:
                    this.daylightSaving = true;
                    break;
                case 2:
                    this.daylightSaving = isDaylightTime(date);
                    break;
                case 3: {
                    // Resolve both switch-over rules to day indexes and check whether today lies between them
                    DateTracker ruleDate = new DateTracker();
                    DateFields fields = new DateFields();
                    int start = 0;
                    int end = 0;
                    int k = 0;
                    boolean inRange;
                    while (true) {
                        if (k >= 2) {
                            int today = date.index;
                            // Start and end are day indexes; when start <= end the range is
                            // [start, end), otherwise it wraps past year end. With start 300 and
                            // end 100, today 350 is in range and 150 is not.
                            inRange = start <= end ? today >= start && today < end : today >= start || today < end;
                            break;
                        }

                        byte[] rule = this.rules[k];
                        int day = rule[2];
                        byte weekday = rule[1];
                        byte month = rule[3];
                        byte calendar = rule[4];
                        int year = calendar == 0 ? date.hebrewDate.year : date.gregorianDate.year;
                        int weeks = 0;
                        byte ruleType = rule[0];
                        int direction;
                        // Types 0-3 give the (type+1)th matching weekday from day 1; types 4 and 5
                        // count back from the month's last day, giving the second-last and last; 6
                        // and 7 take the nearest match on or after, or on or before, the stored
                        // day; other types use the stored day as is.
                        switch (ruleType) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                direction = 1;
                                day = 1;
                                weeks = ruleType;
                                break;
                            case 4:
                            case 5: {
                                direction = -1;
                                int lastDay;
                                // Hebrew lengths: months 7 and 11 have 30 days, 12 has 29, other
                                // odd months 29 and even months 30.
                                if (calendar == 0) {
                                    switch (month) {
                                        case 7:
                                        case 11:
                                            lastDay = 30;
                                            break;
                                        case 12:
                                            lastDay = 29;
                                            break;
                                        default:
                                            lastDay = 30 - (month & 1);
                                            break;
                                    }
                                } else {
                                    lastDay = GregorianConverter.daysInMonth(month);
                                }
                                day = lastDay;
                                weeks = 5 - ruleType;
                                break;
                            }
                            case 6:
                                direction = 1;
                                break;
                            case 7:
                                direction = -1;
                                break;
                            default:
                                direction = 0;
                                break;
                        }

                        fields.set(day, month, year);
                        // A rule date that fails validation turns daylight saving off for this
                        // day.
                        if (calendar == 0 ? !ruleDate.isDateAllowed(fields, true) : !ruleDate.checkDate(fields)) {
                            inRange = false;
                            break;
                        }

                        int switchDay = ruleDate.index;
                        if (direction != 0) {
                            // Moves to the target weekday within the same 7-day block, then adds a
                            // week if that step went against the direction. With switchDay%7 = 4,
                            // weekday 0 and direction 1, the step is -4, so the extra week lands 3
                            // days later.
                            int numDaysToSkip = weekday - switchDay % 7;
                            int shifted = switchDay + numDaysToSkip;
                            int weekCount = weeks;
                            if (numDaysToSkip * direction < 0) {
                                weekCount++;
                            }
                            switchDay = shifted + direction * 7 * weekCount;
                        }

                        end = switchDay;
                        if (k == 0) {
                            start = end;
                        }
                        k++;
                    }

                    this.daylightSaving = inRange;
                    break;
                }
                default:
                    break;
            }

            this.needsRecalc = false;
        }
    }

    public final int wrapToDay(int seconds) {
        // Integer.MIN_VALUE is returned as is, without correction or wrapping.
        if (seconds == Integer.MIN_VALUE) {
            return seconds;
        } else {
            int seconds0 = seconds + this.correctionMinutes * 60;
            if (this.daylightSaving) {
                seconds0 += 3600;
            }

            // Folds the shifted value into one day: -600 becomes 85800 and 90000 becomes 3600.
            return seconds0 < 0 ? 86400 - -seconds0 % 86400 : seconds0 % 86400;
        }
    }

    public final int getSunrise(DateTracker date) {
        this.update(date);
        return this.wrapToDay(this.results[0]);
    }

    public final int getSunset(DateTracker date) {
        this.update(date);
        return this.wrapToDay(this.results[1]);
    }

    private void loadRules(byte[][] rules) {
        for (int i = 0; i < 2; ++i) {
            // Rows are copied into this object's own arrays rather than shared.
            System.arraycopy(rules[i], 0, this.rules[i], 0, 5);
        }

        // Only method 3 reads the rules, so only then is the daylight state marked stale.
        if (this.method == 3) {
            this.needsRecalc = true;
        }

    }

    private static boolean isDaylightTime(DateTracker date) {
        int day = date.gregorianDate.day;
        int month = date.gregorianDate.month;
        int year = date.gregorianDate.year;
        // TimeZone.getOffset numbers weekdays from 1 for Sunday, so index % 7 of 0 is passed as 1.
        int dayOfWeek = date.index % 7 + 1;
        int era = 1;
        if (year < 0) {
            year = -year;
            era = 0;
        }

        try {
            TimeZone defaultTz = TimeZone.getDefault();
            // The offset is taken at noon (43200000 ms); daylight time means it exceeds the raw
            // offset by at least one hour. Any exception, such as an out-of-range field, yields
            // false.
            return defaultTz.getOffset(era, year, month, day, dayOfWeek, 43200000) - defaultTz.getRawOffset() >= 3600000;
        } catch (Exception ex) {
            return false;
        }
    }
}
