package com.fenvetra.ee.util.clock;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time conversions and formatting.
 */
public final class ClockUtilsHelper
{
    /**
     * One minute in milliseconds, 60000.
     */
    private static final long MINUTE = 60L * 1000L;

    private ClockUtilsHelper()
    {
    }

    public static long convertNanoSecstoMilliSecs(long nanos)
    {
        // Integer division truncates toward zero: 1999999 ns gives 1 ms, and -1500000 ns gives -1
        // ms.
        return nanos / 1000000L;
    }

    public static Date getDateFromLong(long millis)
    {
        return new Date(millis);
    }

    /** The time with seconds and milliseconds dropped. */
    public static Date getDateRoundedToMinute(long millis)
    {
        // floorMod rounds times before the epoch down as well: -1 ms gives -60000, where % would
        // give 0.
        return new Date(millis - Math.floorMod(millis, MINUTE));
    }

    /** The minute of the hour (0-59) of the time, in the default time zone. */
    public static int getMinute(long millis)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.MINUTE);
    }

    /**
     * The time with seconds and milliseconds dropped when minuteRounded, else unchanged.
     */
    public static long getTimeInMillisMinuteRounded(long millis, boolean minuteRounded)
    {
        return minuteRounded ? millis - Math.floorMod(millis, MINUTE) : millis;
    }

    /**
     * The time with the minute of the hour set to minute and seconds and milliseconds dropped
     * (hour and day unchanged), in the default time zone.
     */
    public static long getTimeInMillisMinuteRounded(long millis, int minute)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // The default Calendar is lenient, so a minute outside 0-59 rolls into the neighbouring
        // hour: 75 gives 15 past the next hour.
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static String getTimeZoneDisplayName()
    {
        return TimeZone.getDefault().getDisplayName();
    }

    public static String getTimestampStringInCurrentTimeZone(long millis)
    {
        // Made per call because a SimpleDateFormat must not be shared between threads. Z writes
        // the offset as, for example, +0100.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        f.setTimeZone(TimeZone.getDefault());
        return f.format(new Date(millis));
    }

    public static String millisToDefaultLocaleString(long millis)
    {
        return DateFormat.getDateTimeInstance().format(new Date(millis));
    }
}
