package com.fenvetra.ee.util.spi;

import java.util.concurrent.TimeUnit;

/**
 * Time units the agent's schedulers accept, with conversions in the manner of TimeUnit.
 */
public enum AgentTimeUnit
{
    MILLISECONDS(TimeUnit.MILLISECONDS),
    SECONDS(TimeUnit.SECONDS);

    private final TimeUnit timeUnit;

    AgentTimeUnit(TimeUnit timeUnit)
    {
        this.timeUnit = timeUnit;
    }

    public TimeUnit toTimeUnit()
    {
        return timeUnit;
    }

    public long toMillis(long duration)
    {
        // Conversions saturate as TimeUnit does: overflow gives Long.MAX_VALUE or Long.MIN_VALUE.
        return timeUnit.toMillis(duration);
    }

    public long toSeconds(long duration)
    {
        return timeUnit.toSeconds(duration);
    }

    public long toNanos(long duration)
    {
        return timeUnit.toNanos(duration);
    }

    public long convert(long sourceDuration, AgentTimeUnit sourceUnit)
    {
        // Converting to a coarser unit truncates: 1500 milliseconds to SECONDS gives 1.
        return timeUnit.convert(sourceDuration, sourceUnit.timeUnit);
    }

    /**
     * The AgentTimeUnit for a TimeUnit; units other than milliseconds and seconds are refused.
     */
    public static AgentTimeUnit fromTimeUnit(TimeUnit unit)
    {
        for (AgentTimeUnit u : values())
        {
            if (u.timeUnit == unit)
            {
                return u;
            }
        }
        // A null unit also ends here, with the message "null".
        throw new IllegalArgumentException(String.valueOf(unit));
    }
}
