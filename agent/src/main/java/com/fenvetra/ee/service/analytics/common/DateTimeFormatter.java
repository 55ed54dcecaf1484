/*
 * Formats epoch milliseconds as text with a fixed pattern and time zone, by default UTC with
 * milliseconds and a zone offset. SimpleDateFormat is not thread safe, so each thread lazily gets
 * its own formatter, Date and StringBuffer through a ThreadLocal. Both format and formatTimeInto
 * go through formatInternal, which reuses those objects on every call instead of allocating new
 * ones.
 */
package com.fenvetra.ee.service.analytics.common;

import java.io.IOException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Handles timezone and concurrency.  Uses SimpleDateFormat internally.
 *
 */
public class DateTimeFormatter
{
    public static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";
    public static final String DEFAULT_TIME_ZONE = "UTC";

    final String dateFormat;
    final String timeZone;

    /**
     * initialValue runs only on the first get call of each thread, after the constructor has set
     * dateFormat and timeZone, so every thread's copy uses this instance's pattern and zone.
     */
    final ThreadLocal<ThreadSafeData> threadSafeData = new ThreadLocal<ThreadSafeData>()
    {
        @Override
        protected ThreadSafeData initialValue()
        {
            return new ThreadSafeData(dateFormat, timeZone);
        }
    };

    public DateTimeFormatter()
    {
        this(DEFAULT_DATE_TIME_FORMAT, DEFAULT_TIME_ZONE);
    }

    public DateTimeFormatter(String dateFormat, String timeZone)
    {
        // builds a throwaway formatter so an invalid pattern fails here
        SimpleDateFormat temp = new SimpleDateFormat(dateFormat);
        // An unknown zone ID does not fail here, because TimeZone.getTimeZone falls back to GMT.
        temp.setTimeZone(TimeZone.getTimeZone(timeZone));

        this.dateFormat = dateFormat;
        this.timeZone = timeZone;
    }

    public String format(long timeInMillis)
    {
        return formatInternal(timeInMillis).toString();
    }

    public void formatTimeInto(long timeInMillis, Appendable destination) throws IOException
    {
        // The returned buffer is this thread's reusable one and the next format call on the same
        // thread overwrites it, so it is copied into destination right away.
        StringBuffer sb = formatInternal(timeInMillis);
        destination.append(sb, 0, sb.length());
    }

    StringBuffer formatInternal(long timeInMillis)
    {
        ThreadSafeData tsd = threadSafeData.get();

        tsd.reusableDate.setTime(timeInMillis);
        StringBuffer sb = tsd.reusableStringBuffer;
        // Clearing is required because SimpleDateFormat.format appends to the buffer, which still
        // holds the previous call's text.
        sb.setLength(0);
        // The field position is only needed by the format signature; the indexes it records are
        // never read.
        tsd.dateFormat.format(tsd.reusableDate, sb, StartingFieldPosition.SINGLETON);
        return sb;
    }

    static class ThreadSafeData
    {
        final SimpleDateFormat dateFormat;
        final StringBuffer reusableStringBuffer;

        final Date reusableDate = new Date();

        ThreadSafeData(String dateFormatString, String timeZoneString)
        {
            dateFormat = new SimpleDateFormat(dateFormatString);
            dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneString));
            // The pattern length is only a starting capacity; the buffer grows as needed and keeps
            // its size for later calls.
            reusableStringBuffer = new StringBuffer(dateFormatString.length());
        }
    }

    static class StartingFieldPosition extends FieldPosition
    {
        final static FieldPosition SINGLETON = new StartingFieldPosition();

        private StartingFieldPosition()
        {
            super(0);
        }
    }
}
