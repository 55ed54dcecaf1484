/*
 * Counts writes in fixed windows. Every limited call asks tryAcquire, which opens a new window
 * when the old one has run out and then either takes a slot or counts a drop. The ok helpers and
 * isEnabled check the base logger's level first, and && stops there when it is off, so a message
 * that would not be written neither uses a slot nor counts as dropped. All threads that log
 * through one instance share the window state, which the instance's monitor guards.
 */
package com.fenvetra.ee.agent.util.log4j;

/**
 * Logger that writes at most maxMessages messages per window of intervalMs milliseconds and drops
 * the rest; a new window starts with the first message after the current one ends. Info, warn,
 * error, fatal and log(level, ...) are always limited; debug and trace only when asked to, as they
 * are meant to be verbose once enabled. Level checks and settings go straight to the base logger.
 */
public class RateLimitLogger extends ADLoggerWrapper
{
    /** Current time in milliseconds; replaced in tests. */
    interface Clock
    {
        /**
         * Returns milliseconds. Only the difference between two readings and their order matter.
         */
        long now();
    }

    /**
     * At most this many writes per window; a value of zero or less drops every limited message.
     */
    private final int maxMessages;
    private final long intervalMs;
    private final boolean limitDebug;
    private final boolean limitTrace;
    private final Clock clock;

    /**
     * Long.MIN_VALUE marks that no window has started yet, so the first message always opens one.
     */
    private long windowStart = Long.MIN_VALUE;
    private int countInWindow;
    /**
     * Grows for the whole life of the logger and is not reset when a new window opens.
     */
    private long dropped;

    public RateLimitLogger(IADLogger baseLogger, int maxMessages, long intervalMs, boolean limitDebug, boolean limitTrace)
    {
        // The default clock is the wall clock; the package-private constructor below takes another
        // clock.
        this(baseLogger, maxMessages, intervalMs, limitDebug, limitTrace, new Clock()
        {
            public long now()
            {
                return System.currentTimeMillis();
            }
        });
    }

    RateLimitLogger(IADLogger baseLogger, int maxMessages, long intervalMs, boolean limitDebug, boolean limitTrace, Clock clock)
    {
        super(baseLogger);
        this.maxMessages = maxMessages;
        this.intervalMs = intervalMs;
        this.limitDebug = limitDebug;
        this.limitTrace = limitTrace;
        this.clock = clock;
    }

    /**
     * True when one more message may be written now; counts it if so.
     */
    synchronized boolean tryAcquire()
    {
        long now = clock.now();
        // A window ends once intervalMs has passed since it started, or when the clock reads
        // earlier than the start. With maxMessages 3 and intervalMs 1000, messages at 0, 10 and 20
        // ms are written, the one at 30 ms is dropped, and one at 1000 ms opens a new window and
        // is written.
        if (windowStart == Long.MIN_VALUE || now - windowStart >= intervalMs || now < windowStart)
        {
            windowStart = now;
            countInWindow = 0;
        }
        if (countInWindow < maxMessages)
        {
            countInWindow++;
            return true;
        }
        dropped++;
        return false;
    }

    /** Messages dropped since this logger was made. */
    public synchronized long getDroppedCount()
    {
        // Synchronized so that the long is read whole and in step with tryAcquire.
        return dropped;
    }

    private boolean okTrace()
    {
        // When limitTrace is false, trace output depends only on the level and never touches the
        // window.
        return baseLogger.isTraceEnabled() && (!limitTrace || tryAcquire());
    }

    private boolean okDebug()
    {
        return baseLogger.isDebugEnabled() && (!limitDebug || tryAcquire());
    }

    private boolean okInfo()
    {
        return baseLogger.isInfoEnabled() && tryAcquire();
    }

    private boolean okWarn()
    {
        return baseLogger.isWarnEnabled() && tryAcquire();
    }

    private boolean okError()
    {
        return baseLogger.isErrorEnabled() && tryAcquire();
    }

    private boolean okFatal()
    {
        return baseLogger.isFatalEnabled() && tryAcquire();
    }

    private boolean isEnabled(ADLevel level)
    {
        // Each level maps to the base logger's matching check. ALL falls through to true, and the
        // callers turn away OFF and null before this is reached.
        if (level == ADLevel.TRACE) return baseLogger.isTraceEnabled();
        if (level == ADLevel.DEBUG) return baseLogger.isDebugEnabled();
        if (level == ADLevel.INFO) return baseLogger.isInfoEnabled();
        if (level == ADLevel.WARN) return baseLogger.isWarnEnabled();
        if (level == ADLevel.ERROR) return baseLogger.isErrorEnabled();
        if (level == ADLevel.FATAL) return baseLogger.isFatalEnabled();
        return true;
    }

    public void trace(String msg) { if (okTrace()) baseLogger.trace(msg); }

    public void trace(String msg, Throwable t) { if (okTrace()) baseLogger.trace(msg, t); }

    public void trace(Object message) { if (okTrace()) baseLogger.trace(message); }

    public void trace(Object message, Throwable t) { if (okTrace()) baseLogger.trace(message, t); }

    public void traceParams(String msg, Object... params) { if (okTrace()) baseLogger.traceParams(msg, params); }

    public void debug(String msg) { if (okDebug()) baseLogger.debug(msg); }

    public void debug(String msg, Throwable t) { if (okDebug()) baseLogger.debug(msg, t); }

    public void debug(Object message) { if (okDebug()) baseLogger.debug(message); }

    public void debug(Object message, Throwable t) { if (okDebug()) baseLogger.debug(message, t); }

    public void debugParams(String msg, Object... params) { if (okDebug()) baseLogger.debugParams(msg, params); }

    public void info(String msg) { if (okInfo()) baseLogger.info(msg); }

    public void info(String msg, Throwable t) { if (okInfo()) baseLogger.info(msg, t); }

    public void info(Object message) { if (okInfo()) baseLogger.info(message); }

    public void info(Object message, Throwable t) { if (okInfo()) baseLogger.info(message, t); }

    public void warn(String msg) { if (okWarn()) baseLogger.warn(msg); }

    public void warn(String msg, Throwable t) { if (okWarn()) baseLogger.warn(msg, t); }

    public void warn(Object message) { if (okWarn()) baseLogger.warn(message); }

    public void warn(Object message, Throwable t) { if (okWarn()) baseLogger.warn(message, t); }

    public void error(String msg) { if (okError()) baseLogger.error(msg); }

    public void error(String msg, Throwable t) { if (okError()) baseLogger.error(msg, t); }

    public void error(Object message) { if (okError()) baseLogger.error(message); }

    public void error(Object message, Throwable t) { if (okError()) baseLogger.error(message, t); }

    public void fatal(String msg) { if (okFatal()) baseLogger.fatal(msg); }

    public void fatal(String msg, Throwable t) { if (okFatal()) baseLogger.fatal(msg, t); }

    public void fatal(Object message) { if (okFatal()) baseLogger.fatal(message); }

    public void fatal(Object message, Throwable t) { if (okFatal()) baseLogger.fatal(message, t); }

    public void log(ADLevel level, Object message)
    {
        // Checks in the same order as the ok helpers, level first and then a slot, and passes the
        // level to the base logger unchanged, ALL included. Trace and debug sent through log are
        // limited even when limitTrace or limitDebug is false.
        if (level != null && level != ADLevel.OFF && isEnabled(level) && tryAcquire())
        {
            baseLogger.log(level, message);
        }
    }

    public void log(ADLevel level, Object message, Throwable t)
    {
        if (level != null && level != ADLevel.OFF && isEnabled(level) && tryAcquire())
        {
            baseLogger.log(level, message, t);
        }
    }
}
