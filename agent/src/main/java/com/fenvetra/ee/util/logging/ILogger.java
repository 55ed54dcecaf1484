package com.fenvetra.ee.util.logging;

/**
 * The smallest logging contract the shared code needs: String messages at six levels and the
 * three level checks callers use to skip building messages.
 */
public interface ILogger
{
    public void trace(String msg);

    public void trace(String msg, Throwable t);

    public void debug(String msg);

    public void debug(String msg, Throwable t);

    public void info(String msg);

    public void info(String msg, Throwable t);

    public void warn(String msg);

    public void warn(String msg, Throwable t);

    public void error(String msg);

    public void error(String msg, Throwable t);

    public void fatal(String msg);

    public void fatal(String msg, Throwable t);

    /**
     * Checks exist only up to info; callers test these before building costly trace, debug or info
     * messages.
     */
    public boolean isTraceEnabled();

    public boolean isDebugEnabled();

    public boolean isInfoEnabled();
}
