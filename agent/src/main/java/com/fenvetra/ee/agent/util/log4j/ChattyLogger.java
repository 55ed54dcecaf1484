package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * An ILogger for talkative code (a request's full payloads): its info messages go out at debug, so
 * they show only when the logger is at debug; trace and debug pass as they are, warn and above
 * too.
 */
public class ChattyLogger implements ILogger
{
    private final IADLogger logger;

    public ChattyLogger(IADLogger logger)
    {
        this.logger = logger;
    }

    public void trace(String msg) { logger.trace(msg); }

    public void trace(String msg, Throwable t) { logger.trace(msg, t); }

    public void debug(String msg) { logger.debug(msg); }

    public void debug(String msg, Throwable t) { logger.debug(msg, t); }

    /**
     * These are written at debug, so the output shows them as DEBUG, not INFO.
     */
    public void info(String msg) { logger.debug(msg); }

    public void info(String msg, Throwable t) { logger.debug(msg, t); }

    /**
     * Warn and above are not lowered.
     */
    public void warn(String msg) { logger.warn(msg); }

    public void warn(String msg, Throwable t) { logger.warn(msg, t); }

    public void error(String msg) { logger.error(msg); }

    public void error(String msg, Throwable t) { logger.error(msg, t); }

    public void fatal(String msg) { logger.fatal(msg); }

    public void fatal(String msg, Throwable t) { logger.fatal(msg, t); }

    public boolean isTraceEnabled() { return logger.isTraceEnabled(); }

    public boolean isDebugEnabled() { return logger.isDebugEnabled(); }

    /** Info goes out at debug, so it is on only when debug is. */
    public boolean isInfoEnabled() { return logger.isDebugEnabled(); }
}
