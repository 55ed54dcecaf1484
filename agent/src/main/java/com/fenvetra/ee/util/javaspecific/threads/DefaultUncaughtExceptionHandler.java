package com.fenvetra.ee.util.javaspecific.threads;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * Logs what escapes an agent thread, so it ends in the agent log rather than on the
 * application's console; with no logger it goes to System.err.
 */
public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private final ILogger logger;

    public DefaultUncaughtExceptionHandler(ILogger logger)
    {
        this.logger = logger;
    }

    public void uncaughtException(Thread t, Throwable e)
    {
        // A null thread gives "<unknown>" as its name.
        String msg = "Uncaught exception in agent thread " + (t != null ? t.getName() : "<unknown>");
        // A logger that throws is caught, so the trace still reaches System.err; the return is
        // reached only when logging succeeded.
        try
        {
            if (logger != null)
            {
                logger.error(msg, e);
                return;
            }
        }
        catch (Throwable ignored)
        {
            // fall through to System.err
        }
        System.err.println(msg);
        if (e != null)
        {
            e.printStackTrace(System.err);
        }
    }
}
