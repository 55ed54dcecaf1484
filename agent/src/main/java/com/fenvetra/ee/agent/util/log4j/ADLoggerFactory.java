package com.fenvetra.ee.agent.util.log4j;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;

/**
 * Hands out the agent's loggers by name. Each logger is made once, over log4j 2 (the default) or
 * over the relocated log4j 1.2 when setIsLog4J2(false) was called, and wrapped in the class given
 * to setWrapper if any. setWrapper and setIsLog4J2 drop the loggers made so far, so later lookups
 * get loggers of the new kind; loggers already held by callers keep working on their old backend.
 */
public final class ADLoggerFactory
{
    public static final String ROOT_LOGGER_NAME = "";

    private static volatile boolean isLog4J2 = true;
    private static volatile Class<? extends ADLoggerWrapper> wrapperClass;
    /**
     * Keyed by logger name; the root logger is stored under the empty name.
     */
    private static final ConcurrentMap<String, IADLogger> loggers = new ConcurrentHashMap<String, IADLogger>();

    private ADLoggerFactory()
    {
    }

    public static IADLogger getLogger(Class<?> clazz)
    {
        return getLogger(clazz.getName());
    }

    public static IADLogger getLogger(String name)
    {
        if (name == null)
        {
            // A null name means the root logger.
            name = ROOT_LOGGER_NAME;
        }
        IADLogger logger = loggers.get(name);
        if (logger == null)
        {
            IADLogger created = wrap(createBaseLogger(name));
            // Two threads may build a logger for the same name at once; putIfAbsent keeps the
            // first one stored and drops the other, so every caller gets the same instance.
            logger = loggers.putIfAbsent(name, created);
            if (logger == null)
            {
                logger = created;
            }
        }
        return logger;
    }

    public static IADLogger getRootLogger()
    {
        return getLogger(ROOT_LOGGER_NAME);
    }

    /**
     * The logger already made under this name, or null if none was asked for yet.
     */
    public static IADLogger exists(String name)
    {
        // Checked here because a ConcurrentHashMap lookup with a null key throws
        // NullPointerException; exists(null) does not map to the root the way getLogger(null)
        // does.
        return name == null ? null : loggers.get(name);
    }

    /**
     * A logger that writes at most maxMessages messages of info and above per intervalMs through
     * the given logger; debug and trace are not limited.
     */
    public static IADLogger getRateLimitLogger(IADLogger logger, int maxMessages, long intervalMs)
    {
        return new RateLimitLogger(logger, maxMessages, intervalMs, false, false);
    }

    /**
     * As above; limitDebug and limitTrace also count debug and trace messages against the limit.
     */
    public static IADLogger getRateLimitLogger(IADLogger logger, int maxMessages, long intervalMs,
                                               boolean limitDebug, boolean limitTrace)
    {
        return new RateLimitLogger(logger, maxMessages, intervalMs, limitDebug, limitTrace);
    }

    /**
     * Wrapper class for loggers made from now on; it needs a public constructor taking the
     * IADLogger to wrap. Null removes the wrapping.
     */
    public static void setWrapper(Class<? extends ADLoggerWrapper> wrapper)
    {
        wrapperClass = wrapper;
        // Cleared even when the wrapper class is unchanged.
        loggers.clear();
    }

    public static Class<? extends ADLoggerWrapper> getWrapper()
    {
        return wrapperClass;
    }

    public static boolean isIsLog4J2()
    {
        return isLog4J2;
    }

    public static void setIsLog4J2(boolean log4J2)
    {
        // Setting the current backend again keeps the cached loggers.
        if (isLog4J2 != log4J2)
        {
            isLog4J2 = log4J2;
            loggers.clear();
        }
    }

    private static IADLogger createBaseLogger(String name)
    {
        if (isLog4J2)
        {
            // The root is fetched through its own call rather than looked up by the empty name.
            return new Log4J2Logger(ROOT_LOGGER_NAME.equals(name) ? LogManager.getRootLogger() : LogManager.getLogger(name));
        }
        return new Log4JLogger(ROOT_LOGGER_NAME.equals(name)
                ? com.fenvetra.util.org.apache.log4j.Logger.getRootLogger()
                : com.fenvetra.util.org.apache.log4j.Logger.getLogger(name));
    }

    private static IADLogger wrap(IADLogger base)
    {
        // Read once into a local, so the null check and the construction use the same class even
        // if setWrapper runs meanwhile.
        Class<? extends ADLoggerWrapper> w = wrapperClass;
        if (w == null)
        {
            return base;
        }
        try
        {
            Constructor<? extends ADLoggerWrapper> c = w.getConstructor(IADLogger.class);
            return c.newInstance(base);
        }
        catch (Throwable t)
        {
            // A wrapper that cannot be built must not cost the caller its logger.
            return base;
        }
    }
}
