/*
 * Adapts a log4j 2 API logger to IADLogger. Message calls pass straight through, the Params
 * variants format with ParameterFormatter only when their level is on, and log maps each ADLevel
 * to a log4j 2 level. Appender, level and additivity changes go through core(), which gives the
 * log4j 2 core logger or null, and they do nothing when it is null. getLevel reads the API logger
 * instead, so it answers for any implementation.
 */
package com.fenvetra.ee.agent.util.log4j;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;

/**
 * IADLogger over a log4j 2 logger. Appender, level and additivity changes need the log4j 2 core
 * logger; with another API implementation they are ignored and getLevel reports the level the API
 * logger gives.
 */
public class Log4J2Logger implements IADLogger
{
    /**
     * The logger every call goes to, set once in the constructor.
     */
    private final Logger baseLogger;

    public Log4J2Logger(Logger baseLogger)
    {
        this.baseLogger = baseLogger;
    }

    public Logger getBaseLogger()
    {
        return baseLogger;
    }

    /**
     * Gives null when another implementation backs the API logger. Each configuring method checks
     * for null before it acts.
     */
    private org.apache.logging.log4j.core.Logger core()
    {
        return baseLogger instanceof org.apache.logging.log4j.core.Logger
                ? (org.apache.logging.log4j.core.Logger) baseLogger : null;
    }

    public String getName() { return baseLogger.getName(); }

    public void trace(String msg) { baseLogger.trace(msg); }

    public void trace(String msg, Throwable t) { baseLogger.trace(msg, t); }

    public void trace(Object message) { baseLogger.trace(message); }

    public void trace(Object message, Throwable t) { baseLogger.trace(message, t); }

    /**
     * The check comes first so that formatting, array parameters included, costs nothing while
     * trace is off. The built string is then written as a plain message.
     */
    public void traceParams(String msg, Object... params)
    {
        if (baseLogger.isTraceEnabled())
        {
            baseLogger.trace(ParameterFormatter.format(msg, params));
        }
    }

    public void debug(String msg) { baseLogger.debug(msg); }

    public void debug(String msg, Throwable t) { baseLogger.debug(msg, t); }

    public void debug(Object message) { baseLogger.debug(message); }

    public void debug(Object message, Throwable t) { baseLogger.debug(message, t); }

    /**
     * Uses the same guard as traceParams, but at debug.
     */
    public void debugParams(String msg, Object... params)
    {
        if (baseLogger.isDebugEnabled())
        {
            baseLogger.debug(ParameterFormatter.format(msg, params));
        }
    }

    public void info(String msg) { baseLogger.info(msg); }

    public void info(String msg, Throwable t) { baseLogger.info(msg, t); }

    public void info(Object message) { baseLogger.info(message); }

    public void info(Object message, Throwable t) { baseLogger.info(message, t); }

    public void warn(String msg) { baseLogger.warn(msg); }

    public void warn(String msg, Throwable t) { baseLogger.warn(msg, t); }

    public void warn(Object message) { baseLogger.warn(message); }

    public void warn(Object message, Throwable t) { baseLogger.warn(message, t); }

    public void error(String msg) { baseLogger.error(msg); }

    public void error(String msg, Throwable t) { baseLogger.error(msg, t); }

    public void error(Object message) { baseLogger.error(message); }

    public void error(Object message, Throwable t) { baseLogger.error(message, t); }

    public void fatal(String msg) { baseLogger.fatal(msg); }

    public void fatal(String msg, Throwable t) { baseLogger.fatal(msg, t); }

    public void fatal(Object message) { baseLogger.fatal(message); }

    public void fatal(Object message, Throwable t) { baseLogger.fatal(message, t); }

    /**
     * OFF drops the message; ALL is written at FATAL so that every threshold but OFF keeps it,
     * as Log4JLogger does.
     */
    public void log(ADLevel level, Object message)
    {
        log(level, message, null);
    }

    public void log(ADLevel level, Object message, Throwable t)
    {
        // OFF is not a level a message can be written at, and null has no mapping, so both are
        // dropped here.
        if (level == null || level == ADLevel.OFF)
        {
            return;
        }
        // Log4j 2's ALL would pass only a logger that is itself set to ALL, so ALL is written at
        // FATAL instead. Every other level maps one to one; for example, WARN becomes Level.WARN.
        Level l = level == ADLevel.ALL ? Level.FATAL : ADLevelUtil.toLog4J2Level(level);
        baseLogger.log(l, message, t);
    }

    public boolean isTraceEnabled() { return baseLogger.isTraceEnabled(); }

    public boolean isDebugEnabled() { return baseLogger.isDebugEnabled(); }

    public boolean isInfoEnabled() { return baseLogger.isInfoEnabled(); }

    public boolean isWarnEnabled() { return baseLogger.isWarnEnabled(); }

    public boolean isErrorEnabled() { return baseLogger.isErrorEnabled(); }

    public boolean isFatalEnabled() { return baseLogger.isFatalEnabled(); }

    /**
     * Takes a log4j 2 Appender; the cast throws ClassCastException for anything else.
     */
    public void addAppender(Object appender)
    {
        org.apache.logging.log4j.core.Logger core = core();
        if (core != null)
        {
            Appender a = (Appender) appender;
            // The appender is started before it is attached, because log4j 2 does not write
            // through an appender that is not started. An appender that is already started is left
            // as it is.
            if (!a.isStarted())
            {
                a.start();
            }
            core.addAppender(a);
        }
    }

    public void removeAppender(Object appender)
    {
        org.apache.logging.log4j.core.Logger core = core();
        if (core != null)
        {
            core.removeAppender((Appender) appender);
        }
    }

    public void removeAllAppenders()
    {
        org.apache.logging.log4j.core.Logger core = core();
        if (core != null)
        {
            // Each appender the core logger reports is removed one at a time through
            // removeAppender.
            for (Appender a : core.getAppenders().values())
            {
                core.removeAppender(a);
            }
        }
    }

    public void setLevel(ADLevel level)
    {
        org.apache.logging.log4j.core.Logger core = core();
        if (core != null)
        {
            // A null ADLevel maps to a null log4j 2 level, and that null is passed on as it is.
            core.setLevel(ADLevelUtil.toLog4J2Level(level));
        }
    }

    public ADLevel getLevel()
    {
        // Reads through the API rather than through core(), so it works without the core logger. A
        // custom level comes back as the standard level that ADLevelUtil.toADLevel picks for it.
        return ADLevelUtil.toADLevel(baseLogger.getLevel());
    }

    public void setAdditivity(boolean additivity)
    {
        org.apache.logging.log4j.core.Logger core = core();
        if (core != null)
        {
            // When additive is true, events also reach the appenders of parent loggers; when
            // false, they stop at this logger's own appenders.
            core.setAdditive(additivity);
        }
    }

    public String toString()
    {
        // Shows only the name, for example Log4J2Logger[a.b.Foo].
        return "Log4J2Logger[" + getName() + "]";
    }
}
