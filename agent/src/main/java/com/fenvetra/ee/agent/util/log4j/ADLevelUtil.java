/*
 * Maps levels both ways between ADLevel and the two log4j generations, each method on its own with
 * no shared state. Going from log4j, a method walks the standard levels from most to least severe
 * and returns the first bucket the level's number falls into, so custom levels also land on a
 * standard one. Going toward log4j, each ADLevel constant picks its matching standard level. Null
 * in gives null out in every direction.
 */
package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.util.org.apache.log4j.Level;

/**
 * Converts between ADLevel and the levels of log4j 1.2 (relocated) and log4j 2.
 */
public final class ADLevelUtil
{
    private ADLevelUtil()
    {
    }

    /**
     * log4j 2 level to ADLevel; a null level gives null. Custom log4j 2 levels are mapped by their
     * intLevel to the nearest standard level at or below their severity.
     */
    public static ADLevel toADLevel(org.apache.logging.log4j.Level level)
    {
        if (level == null)
        {
            return null;
        }
        // In log4j 2 a smaller intLevel is more severe: OFF is 0, FATAL 100, ERROR 200, WARN 300,
        // INFO 400, DEBUG 500 and TRACE 600, so each test below is "at most" the bound. A custom
        // level of 350 fails the WARN test, passes the INFO one and gives INFO.
        int l = level.intLevel();
        // OFF is tested first because its intLevel of 0 would also pass the FATAL test below.
        if (l == org.apache.logging.log4j.Level.OFF.intLevel())
        {
            return ADLevel.OFF;
        }
        if (l <= org.apache.logging.log4j.Level.FATAL.intLevel())
        {
            return ADLevel.FATAL;
        }
        if (l <= org.apache.logging.log4j.Level.ERROR.intLevel())
        {
            return ADLevel.ERROR;
        }
        if (l <= org.apache.logging.log4j.Level.WARN.intLevel())
        {
            return ADLevel.WARN;
        }
        if (l <= org.apache.logging.log4j.Level.INFO.intLevel())
        {
            return ADLevel.INFO;
        }
        if (l <= org.apache.logging.log4j.Level.DEBUG.intLevel())
        {
            return ADLevel.DEBUG;
        }
        if (l <= org.apache.logging.log4j.Level.TRACE.intLevel())
        {
            return ADLevel.TRACE;
        }
        // Only levels numbered above TRACE get here, such as log4j 2's own ALL.
        return ADLevel.ALL;
    }

    /**
     * log4j 1.2 level to ADLevel; a null level gives null.
     */
    public static ADLevel toADLevel1(Level level)
    {
        if (level == null)
        {
            return null;
        }
        // In log4j 1.2 a larger int is more severe, the reverse of log4j 2, so the tests use "at
        // least" and start from OFF_INT. A custom level between WARN_INT and ERROR_INT fails the
        // ERROR test and stops at WARN.
        int l = level.toInt();
        if (l >= Level.OFF_INT)
        {
            return ADLevel.OFF;
        }
        if (l >= Level.FATAL_INT)
        {
            return ADLevel.FATAL;
        }
        if (l >= Level.ERROR_INT)
        {
            return ADLevel.ERROR;
        }
        if (l >= Level.WARN_INT)
        {
            return ADLevel.WARN;
        }
        if (l >= Level.INFO_INT)
        {
            return ADLevel.INFO;
        }
        if (l >= Level.DEBUG_INT)
        {
            return ADLevel.DEBUG;
        }
        if (l >= Level.TRACE_INT)
        {
            return ADLevel.TRACE;
        }
        // Reached by levels below TRACE_INT, such as ALL.
        return ADLevel.ALL;
    }

    /**
     * ADLevel to log4j 1.2 level; null gives null, which log4j reads as "inherit from the parent".
     */
    public static Level toLog4JLevel(ADLevel level)
    {
        if (level == null)
        {
            return null;
        }
        switch (level)
        {
            case ALL:
                return Level.ALL;
            case TRACE:
                return Level.TRACE;
            case DEBUG:
                return Level.DEBUG;
            case INFO:
                return Level.INFO;
            case WARN:
                return Level.WARN;
            case ERROR:
                return Level.ERROR;
            case FATAL:
                return Level.FATAL;
            // Only OFF gets here, because every other constant has its own case.
            default:
                return Level.OFF;
        }
    }

    /**
     * ADLevel to log4j 2 level; null gives null.
     */
    public static org.apache.logging.log4j.Level toLog4J2Level(ADLevel level)
    {
        if (level == null)
        {
            return null;
        }
        switch (level)
        {
            case ALL:
                return org.apache.logging.log4j.Level.ALL;
            case TRACE:
                return org.apache.logging.log4j.Level.TRACE;
            case DEBUG:
                return org.apache.logging.log4j.Level.DEBUG;
            case INFO:
                return org.apache.logging.log4j.Level.INFO;
            case WARN:
                return org.apache.logging.log4j.Level.WARN;
            case ERROR:
                return org.apache.logging.log4j.Level.ERROR;
            case FATAL:
                return org.apache.logging.log4j.Level.FATAL;
            // As above, only OFF reaches this default.
            default:
                return org.apache.logging.log4j.Level.OFF;
        }
    }
}
