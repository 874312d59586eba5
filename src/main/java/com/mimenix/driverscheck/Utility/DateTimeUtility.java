package com.mimenix.driverscheck.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeUtility {
    private DateTimeUtility() {
    }

    /**
     * The current time as ISO 8601 in UTC, for example "2024-05-01T08:15:30.123Z" (the "dt" field
     * of the log events).
     */
    public static String getCurrentDateTimeInUTC() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * True when the day given as yyyy-MM-dd lies before the day of other (null means today). The
     * comparison is by whole days. A missing or unreadable date gives false.
     */
    public static boolean isBefore(final String date, final Date other) {
        if (date == null || date.isEmpty()) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            Date day = format.parse(date);
            Date otherDay = format.parse(format.format(other != null ? other : new Date()));
            return day.before(otherDay);
        } catch (ParseException e) {
            return false;
        }
    }
}
