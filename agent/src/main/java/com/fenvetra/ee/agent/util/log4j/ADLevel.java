package com.fenvetra.ee.agent.util.log4j;

/**
 * Log levels the agent code uses without naming a log4j type, ordered from the most verbose (ALL)
 * to none (OFF). A message at level m is written by a logger at level l when m.isGreaterOrEqual(l).
 */
public enum ADLevel
{
    /**
     * Declaration order is the severity order that isGreaterOrEqual compares by ordinal; adding or
     * moving a constant changes every comparison.
     */
    ALL,
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL,
    OFF;

    /**
     * True when this level is at least as severe as the given one.
     */
    public boolean isGreaterOrEqual(ADLevel other)
    {
        // A null level gives false. Example: ERROR.isGreaterOrEqual(WARN) is true,
        // DEBUG.isGreaterOrEqual(INFO) is false.
        return other != null && this.ordinal() >= other.ordinal();
    }

    /**
     * The level named by s (case-insensitive, surrounding blanks ignored), or defaultLevel when s
     * names none.
     */
    public static ADLevel toLevel(String s, ADLevel defaultLevel)
    {
        if (s == null)
        {
            return defaultLevel;
        }
        // Example: " warn " gives WARN.
        String upper = s.trim().toUpperCase();
        for (ADLevel level : values())
        {
            if (level.name().equals(upper))
            {
                return level;
            }
        }
        return defaultLevel;
    }
}
