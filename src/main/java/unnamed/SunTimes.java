/*
 * Computes daily sun event times as seconds in the day, using standard solar position series for
 * the equation of time and the sun's declination. computeTimes converts its inputs and stores the
 * day, latitude, longitude, equation of time and declination in static fields, then writes a
 * morning and an evening time into result. timeForZenith reuses those stored fields, so it gives
 * meaningful times only after computeTimes for the same day and place, and callers share one set
 * of state. Integer.MIN_VALUE marks an event the sun does not reach that day.
 */
package unnamed;

public final class SunTimes {
    private static boolean iterative = true;
    private static boolean debugFlag = false;

    /**
     * Shared state written by computeTimes and read by timeForZenith.
     */
    private static double julianDay;
    private static double latitude;
    private static double longitude;
    private static double equationOfTime;
    private static double declination;

    /**
     * Julian centuries since the epoch at day 2451545.0.
     */
    private static double julianCenturies(final double j) {
        return (j - 2451545.0) / 36525.0;
    }

    private static double meanLongitude(final double t) {
        return 280.46646 + t * (36000.76983 + t * 0.0003032);
    }

    private static double meanAnomaly(final double t) {
        return 357.52911 + t * (35999.05029 - t * 0.0001537);
    }

    private static double meanObliquity(final double t) {
        return 23.0 + (26.0 + (21.448 - t * (46.8150 + t * (0.00059 - t * 0.001813))) / 60.0) / 60.0 + 0.00256 * Math.cos(Math.toRadians(125.04 - 1934.136 * t));
    }

    private static double sunDeclination(final double j) {
        final double e = meanObliquity(j);
        final double l = meanLongitude(j);
        final double m = meanAnomaly(j);

        final double a = Math.toRadians(m);
        // Equation of centre, added to the mean longitude to give the true longitude.
        final double c = Math.sin(a) * (1.914602 - j * (0.004817 + j * 0.000014)) + Math.sin(2 * a) * (0.019993 - j * 0.000101) + Math.sin(a + a + a) * 0.000289;
        final double omega = l + c;
        final double lambda = omega - 0.00569 - 0.00478 * Math.sin(Math.toRadians(125.04 - 1934.136 * j));
        final double epsilon = Math.toRadians(e);
        // The declination is returned in radians, the form hourAngle expects.
        return PersistentSettings.arcsin(Math.sin(epsilon) * Math.sin(Math.toRadians(lambda)));
    }

    private static double equationOfTime(final double j) {
        final double epsilon = meanObliquity(j);
        final double l = meanLongitude(j);
        final double e = 0.016708634 - j * (0.000042037 + j * 0.0000001267);
        final double m = meanAnomaly(j);
        double y = Math.tan(Math.toRadians(epsilon) / 2.0);
        y = y * y;
        final double sin2l = Math.sin(2 * Math.toRadians(l));
        final double sinm = Math.sin(Math.toRadians(m));
        final double cos2l = Math.cos(2 * Math.toRadians(l));
        final double sin4l = Math.sin(4 * Math.toRadians(l));
        final double sin2m = Math.sin(2 * Math.toRadians(m));
        final double eTime = y * sin2l - 2.0 * e * sinm + 4.0 * e * y * sinm * cos2l - 0.5 * y * y * sin4l - 1.25 * e * e * sin2m;
        // eTime is in radians: degrees times 4 minutes per degree times 60 gives seconds.
        return Math.toDegrees(eTime) * 4.0 * 60.0;
    }

    private static double hourAngle(final double lat, final double sunDeclination, final double zenith) {
        double hourAngle = Double.NaN;
        if (!Double.isNaN(sunDeclination)) {
            final double latRad = Math.toRadians(lat);

            // When the result falls outside -1..1 the sun never reaches this zenith, and arccos
            // yields NaN.
            final double cosHourAngle = Math.cos(Math.toRadians(zenith)) / (Math.cos(latRad) * Math.cos(sunDeclination)) - Math.tan(latRad) * Math.tan(sunDeclination);

            if (!Double.isNaN(hourAngle = PersistentSettings.arccos(cosHourAngle))) {
                hourAngle = Math.toDegrees(hourAngle);
                // cos is even, so a negative zenith gives the same cosine; flipping the sign moves
                // the event to the morning side.
                if (zenith < 0.0) {
                    hourAngle = -hourAngle;
                }
            }
        }

        return hourAngle;
    }

    public final static void computeTimes(final int jd, final int lat, final int lon, final int alt, final int[] result) {
        julianDay = jd + 347997.0;
        // Latitude and longitude arrive in arc seconds; the longitude sign is inverted.
        latitude = lat / 3600.0;
        longitude = lon / -3600.0;

        final double jc = julianCenturies(julianDay + 0.5 + longitude / 360.0);
        equationOfTime = equationOfTime(jc);
        declination = sunDeclination(jc);

        final double zenith = geometricZenith(alt);

        final double h = hourAngle(latitude, declination, zenith);

        if (Double.isNaN(h)) {
            result[0] = Integer.MIN_VALUE;
            result[1] = Integer.MIN_VALUE;
            return;
        }

        double tmp;
        if (iterative) {
            double val;
            // Pass 0 uses longitude minus the hour angle, the earlier event; pass 1 adds it, the
            // later event.
            for (int i = 0; i < 2; ++i) {
                if (0 == i) {
                    val = (longitude - h) + 180.0;
                } else {
                    val = (longitude + h) + 180.0;
                }

                // 240 seconds per degree of rotation: with longitude 0, h 90 and no equation of
                // time, pass 0 gives 90*240 = 21600 (06:00) and pass 1 gives 64800 (18:00).
                tmp = 240.0 * val;
                tmp -= equationOfTime;

                // The first estimate becomes a day fraction, and the equation of time and
                // declination are recomputed at that moment for a refinement.
                final double jd2 = julianDay + tmp / 86400.0;
                final double jc2 = julianCenturies(jd2);

                final double eot2 = equationOfTime(jc2);
                final double sd2 = sunDeclination(jc2);
                final double h2 = hourAngle(latitude, sd2, zenith);
                // Only this entry is marked missing; the other pass may still succeed.
                if (Double.isNaN(h2)) {
                    result[i] = Integer.MIN_VALUE;
                    continue;
                }

                if (0 == i) {
                    val = (longitude - h2) + 180.0;
                } else {
                    val = (longitude + h2) + 180.0;
                }

                tmp = 240.0 * val;
                tmp -= eot2;

                // The cast truncates the fractional seconds.
                result[i] = (int)tmp;
            }
        } else {
            tmp = 180.0 + longitude - h;
            tmp *= 240.0;
            tmp -= equationOfTime;

            result[0] = (int)tmp;

            // The later event is 2h degrees after the earlier one, so 2 * 240 = 480 seconds per
            // degree of h are added.
            tmp += h * 480.0;

            result[1] = (int)tmp;
        }
    }

    public final static int timeForZenith(final int alt) {
        // alt is in arc seconds: 345600 gives a zenith of 96 degrees; a negative value selects the
        // morning event through hourAngle.
        double zenith = alt;
        zenith /= 3600;

        final double h = hourAngle(latitude, declination, zenith);

        if (Double.isNaN(h)) {
            return Integer.MIN_VALUE;
        }

        double tmp = longitude + h;
        tmp += 180.0;
        tmp *= 240;
        tmp -= equationOfTime;

        // One refinement only, at the first estimate's moment, like computeTimes.
        if (iterative) {
            final double jd2 = julianDay + tmp / 86400;
            final double jc2 = julianCenturies(jd2);

            final double eot2 = equationOfTime(jc2);
            final double sd2 = sunDeclination(jc2);
            final double h2 = hourAngle(latitude, sd2, zenith);

            if (Double.isNaN(h2)) {
                return Integer.MIN_VALUE;
            }

            tmp = longitude + h2 + 180.0;
            tmp *= 240.0;
            tmp -= eot2;
        }

        return (int)tmp;
    }

    /**
     * alt is in metres, divided by 1000 to match the radius in kilometres; at alt 0 the cosine is
     * 1 and the zenith is exactly 90.8333.
     */
    private static double geometricZenith(final double alt) {
        final double radiusOfEarth = 6356.9;
        final double iHorizon = radiusOfEarth / (radiusOfEarth + (alt / 1000.0));
        // horizon dip for the observer's altitude plus 90 degrees 50 minutes
        return Math.toDegrees(PersistentSettings.arccos(iHorizon)) + 90.83333333333333;
    }
}
