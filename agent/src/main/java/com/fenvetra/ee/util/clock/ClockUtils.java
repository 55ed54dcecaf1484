package com.fenvetra.ee.util.clock;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The agent's clock. All agent code reads the time here, so it can be shifted for tests with
 * setOffset.
 */
public final class ClockUtils
{
    /** A source of the current time, so time-driven code can be given another clock. */
    public interface IClock
    {
        long getCurrentTime();
    }

    /** The agent's clock as an IClock. */
    public static final IClock AGENT_CLOCK = new IClock()
    {
        public long getCurrentTime()
        {
            return ClockUtils.getCurrentTime();
        }
    };

    /**
     * volatile so a new offset is seen by other threads on their next read.
     */
    private static volatile long offsetMillis;

    private ClockUtils()
    {
    }

    public static long getCurrentTime()
    {
        return System.currentTimeMillis() + offsetMillis;
    }

    /**
     * The offset does not apply here; use this only for measuring elapsed time.
     */
    public static long getNanoTime()
    {
        return System.nanoTime();
    }

    /** Shifts getCurrentTime by the given milliseconds. */
    public static void setOffset(long millis)
    {
        offsetMillis = millis;
    }

    public static long getTime(Date date)
    {
        return date.getTime();
    }

    public static String getFormattedTime()
    {
        // A new formatter is made on each call because SimpleDateFormat is not thread safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date(getCurrentTime()));
    }

    /**
     * Milliseconds from currentTime until the next start of a period of periodMillis counted from
     * the top of the hour (so periods start at the same minutes every hour); the full period when
     * currentTime is exactly on a start. A period of 0 or less gives 0.
     */
    public static long getTimeUntilNextHourlySyncedDurationStart(long currentTime, long periodMillis)
    {
        if (periodMillis <= 0)
        {
            return 0;
        }
        long hour = 60L * 60L * 1000L;
        // With a 15-minute period at 7 minutes past the hour, intoPeriod is 7 minutes and the
        // result is 8 minutes.
        long intoHour = currentTime % hour;
        long intoPeriod = intoHour % periodMillis;
        long untilNext = periodMillis - intoPeriod;
        long untilHourEnd = hour - intoHour;
        // Capped at the top of the hour for periods that do not divide an hour. A 25-minute period
        // at minute 55 gives 5 minutes, not 20.
        return Math.min(untilNext, untilHourEnd);
    }
}
