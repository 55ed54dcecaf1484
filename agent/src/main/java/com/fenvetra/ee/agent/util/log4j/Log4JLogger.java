/*
 * Adapts a log4j Logger to IADLogger, so agent code can log, set levels and manage appenders
 * without naming log4j types. Most methods forward straight to the wrapped logger. The others
 * translate ADLevel values, through ADLevelUtil for setLevel and getLevel and through a switch for
 * log, or check enablement before building parameterized messages. It holds no state beyond the
 * wrapped logger.
 */
package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.util.org.apache.log4j.Appender;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.util.org.apache.log4j.spi.LoggingEvent;

public class Log4JLogger implements IADLogger
{
    /**
     * Set only by the constructor and never checked for null, so a null logger fails with
     * NullPointerException on first use rather than at construction.
     */
    Logger baseLogger;

    public Log4JLogger(Logger baseLogger)
    {
        this.baseLogger = baseLogger;
    }

    public void debug(String msg)
    {
        baseLogger.debug(msg);
    }

    public void debug(String msg, Throwable t)
    {
        baseLogger.debug(msg, t);
    }

    public void error(String msg)
    {
        baseLogger.error(msg);
    }

    public void error(String msg, Throwable t)
    {
        baseLogger.error(msg, t);
    }

    public void fatal(String msg)
    {
        baseLogger.fatal(msg);

    }

    public void fatal(String msg, Throwable t)
    {
        baseLogger.fatal(msg, t);
    }

    public void info(String msg)
    {
        baseLogger.info(msg);

    }

    public void info(String msg, Throwable t)
    {
        baseLogger.info(msg, t);

    }

    public void trace(String msg)
    {
        baseLogger.trace(msg);
    }

    public void trace(String msg, Throwable t)
    {
        baseLogger.trace(msg, t);
    }

    public void warn(String msg)
    {
        baseLogger.warn(msg);
    }

    public void warn(String msg, Throwable t)
    {
        baseLogger.warn(msg, t);
    }

    public boolean isDebugEnabled()
    {
        return baseLogger.isDebugEnabled();
    }

    public boolean isInfoEnabled()
    {
        return baseLogger.isInfoEnabled();
    }

    public boolean isTraceEnabled()
    {
        return baseLogger.isTraceEnabled();
    }

    /**
     * Hands a prebuilt event straight to the appenders of this logger and, while additive, its
     * ancestors, so the logger's own level is not consulted.
     */
    public void log(LoggingEvent loggingEvent)
    {
        baseLogger.callAppenders(loggingEvent);

    }

    public String getName()
    {
        return baseLogger.getName();
    }

    public void trace(Object message)
    {
        baseLogger.trace(message);
    }

    public void trace(Object message, Throwable t)
    {
        baseLogger.trace(message, t);
    }

    /**
     * The enablement check comes first so ParameterFormatter runs only when the message will be
     * logged; with trace off the params are never formatted.
     */
    public void traceParams(String msg, Object ... params) {
        if (isTraceEnabled()) {
            baseLogger.trace(ParameterFormatter.format(msg, params));
        }
    }

    public void debug(Object message)
    {
        baseLogger.debug(message);
    }

    public void debug(Object message, Throwable t)
    {
        baseLogger.debug(message, t);
    }

    /**
     * Same as traceParams, at debug level.
     */
    public void debugParams(String msg, Object ... params) {
        if (isDebugEnabled()) {
            baseLogger.debug(ParameterFormatter.format(msg, params));
        }
    }

    public void info(Object message)
    {
        baseLogger.info(message);
    }

    public void info(Object message, Throwable t)
    {
        baseLogger.info(message, t);
    }

    public void warn(Object message)
    {
        baseLogger.warn(message);
    }

    public void warn(Object message, Throwable t)
    {
        baseLogger.warn(message, t);
    }

    public void error(Object message)
    {
        baseLogger.error(message);
    }

    public void error(Object message, Throwable t)
    {
        baseLogger.error(message, t);
    }

    public void fatal(Object message)
    {
        baseLogger.fatal(message);
    }

    public void fatal(Object message, Throwable t)
    {
        baseLogger.fatal(message, t);
    }

    /**
     * Maps each ADLevel to the matching log4j method. OFF writes nothing, ALL logs at fatal so the
     * message passes every threshold except OFF, and any value without a case writes nothing. A
     * null level throws NullPointerException from the switch.
     */
    public void log(ADLevel level, Object message)
    {
        switch (level)
        {
            case OFF:
                break;
            case ALL:
                baseLogger.fatal(message);
                break;
            case TRACE:
                baseLogger.trace(message);
                break;
            case FATAL:
                baseLogger.fatal(message);
                break;
            case ERROR:
                baseLogger.error(message);
                break;
            case DEBUG:
                baseLogger.debug(message);
                break;
            case WARN:
                baseLogger.warn(message);
                break;
            case INFO:
                baseLogger.info(message);
                break;
        }
    }

    /**
     * Same mapping as log(ADLevel, Object), with the Throwable passed along.
     */
    public void log(ADLevel level, Object message, Throwable t)
    {
        switch (level)
        {
            case OFF:
                break;
            case ALL:
                baseLogger.fatal(message, t);
                break;
            case TRACE:
                baseLogger.trace(message, t);
                break;
            case FATAL:
                baseLogger.fatal(message, t);
                break;
            case ERROR:
                baseLogger.error(message, t);
                break;
            case DEBUG:
                baseLogger.debug(message, t);
                break;
            case WARN:
                baseLogger.warn(message, t);
                break;
            case INFO:
                baseLogger.info(message, t);
                break;
        }
    }

    /**
     * The log4j Logger has no isErrorEnabled, so this asks isEnabledFor with Level.ERROR; the
     * fatal and warn checks below work the same way.
     */
    public boolean isErrorEnabled()
    {
        return baseLogger.isEnabledFor(Level.ERROR);
    }

    public boolean isFatalEnabled()
    {
        return baseLogger.isEnabledFor(Level.FATAL);
    }

    public boolean isWarnEnabled()
    {
        return baseLogger.isEnabledFor(Level.WARN);
    }

    /**
     * Appenders are typed Object in IADLogger, so anything that is not a log4j Appender throws
     * ClassCastException here.
     */
    public void addAppender(Object appender)
    {
        baseLogger.addAppender((Appender) appender);
    }

    public void removeAppender(Object appender)
    {
        baseLogger.removeAppender((Appender) appender);
    }

    public void removeAllAppenders()
    {
        baseLogger.removeAllAppenders();
    }

    /**
     * Sets the logger's own level, while getLevel below reports the effective level, which may be
     * inherited.
     */
    public void setLevel(ADLevel level)
    {
        baseLogger.setLevel(ADLevelUtil.toLog4JLevel(level));
    }

    public ADLevel getLevel()
    {
        // Uses the effective level, so a logger with no level of its own reports its nearest
        // ancestor's level instead of null; with only the root set to DEBUG, every child reports
        // DEBUG.
        Level level = baseLogger.getEffectiveLevel();

        return ADLevelUtil.toADLevel1(level);
    }

    /**
     * With additivity off, events logged here no longer reach the appenders of ancestor loggers.
     */
    public void setAdditivity(boolean additivity)
    {
        baseLogger.setAdditivity(additivity);
    }
}
