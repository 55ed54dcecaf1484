/*
 * Forwards every IADLogger call unchanged to one wrapped logger, so a subclass such as
 * RateLimitLogger overrides only the calls it filters and inherits the rest. Wrappers can stack,
 * because the wrapped logger may itself be a wrapper. ADLoggerFactory builds the configured
 * subclass by reflection through the one-argument constructor, and it falls back to the unwrapped
 * logger when that fails.
 */
package com.fenvetra.ee.agent.util.log4j;

/**
 * Base of the loggers that sit in front of another IADLogger: every call goes to baseLogger.
 * Subclasses override the calls they add behaviour to. ADLoggerFactory builds its wrapper class
 * through the constructor that takes the IADLogger to wrap.
 */
public class ADLoggerWrapper implements IADLogger
{
    /**
     * Set once and never null. Subclasses call it directly to write a message after their own
     * checks have passed.
     */
    protected final IADLogger baseLogger;

    public ADLoggerWrapper(IADLogger baseLogger)
    {
        // Rejecting null here means no forwarding method can fail later on a missing logger.
        if (baseLogger == null)
        {
            throw new IllegalArgumentException("baseLogger must not be null");
        }
        this.baseLogger = baseLogger;
    }

    public IADLogger getBaseLogger()
    {
        return baseLogger;
    }

    public String getName() { return baseLogger.getName(); }

    public void trace(String msg) { baseLogger.trace(msg); }

    public void trace(String msg, Throwable t) { baseLogger.trace(msg, t); }

    public void trace(Object message) { baseLogger.trace(message); }

    public void trace(Object message, Throwable t) { baseLogger.trace(message, t); }

    /**
     * The parameters go down unformatted, so the base logger decides whether to format them;
     * Log4J2Logger formats only when the level is enabled.
     */
    public void traceParams(String msg, Object... params) { baseLogger.traceParams(msg, params); }

    public void debug(String msg) { baseLogger.debug(msg); }

    public void debug(String msg, Throwable t) { baseLogger.debug(msg, t); }

    public void debug(Object message) { baseLogger.debug(message); }

    public void debug(Object message, Throwable t) { baseLogger.debug(message, t); }

    public void debugParams(String msg, Object... params) { baseLogger.debugParams(msg, params); }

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
     * Levels pass through as they are, and the base logger decides what OFF, ALL or null mean.
     * Log4J2Logger drops OFF and null and writes ALL at FATAL.
     */
    public void log(ADLevel level, Object message) { baseLogger.log(level, message); }

    public void log(ADLevel level, Object message, Throwable t) { baseLogger.log(level, message, t); }

    /**
     * These report the base logger's thresholds. RateLimitLogger reads them before it spends a
     * slot of its limit.
     */
    public boolean isTraceEnabled() { return baseLogger.isTraceEnabled(); }

    public boolean isDebugEnabled() { return baseLogger.isDebugEnabled(); }

    public boolean isInfoEnabled() { return baseLogger.isInfoEnabled(); }

    public boolean isWarnEnabled() { return baseLogger.isWarnEnabled(); }

    public boolean isErrorEnabled() { return baseLogger.isErrorEnabled(); }

    public boolean isFatalEnabled() { return baseLogger.isFatalEnabled(); }

    /**
     * The base logger decides what type the appender must be. Log4J2Logger needs a log4j 2
     * Appender and ignores the call when it has no log4j 2 core logger.
     */
    public void addAppender(Object appender) { baseLogger.addAppender(appender); }

    public void removeAppender(Object appender) { baseLogger.removeAppender(appender); }

    public void removeAllAppenders() { baseLogger.removeAllAppenders(); }

    /**
     * The wrapper keeps no level of its own, so getLevel reports whatever the base logger holds.
     */
    public void setLevel(ADLevel level) { baseLogger.setLevel(level); }

    public ADLevel getLevel() { return baseLogger.getLevel(); }

    public void setAdditivity(boolean additivity) { baseLogger.setAdditivity(additivity); }

    public String toString()
    {
        // Names nest along a chain of wrappers; a rate limiter over a log4j 2 logger prints as
        // RateLimitLogger[Log4J2Logger[a.b.Foo]].
        return getClass().getSimpleName() + "[" + baseLogger + "]";
    }
}
