package com.fenvetra.ee.util.system;

import com.fenvetra.ee.util.logging.ILogger;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Properties;

/**
 * System properties, environment and process facts, read in one place. A SecurityException while
 * reading counts as "not set".
 */
public final class SystemUtils
{
    private SystemUtils()
    {
    }

    public static String getProperty(String name)
    {
        try
        {
            // Only SecurityException is caught; a null or empty name still throws.
            return System.getProperty(name);
        }
        catch (SecurityException e)
        {
            return null;
        }
    }

    public static String getProperty(String name, String defaultValue)
    {
        String value = getProperty(name);
        return value != null ? value : defaultValue;
    }

    /**
     * The system property propertyName if set, else the environment variable envName, else
     * defaultValue; the source used is logged at debug.
     */
    public static String getProperty(String envName, String propertyName, String defaultValue, ILogger logger)
    {
        // The system property wins over the environment variable; the source text is set with each
        // lookup so it names the one that supplied the value.
        String value = getProperty(propertyName);
        String source = "system property " + propertyName;
        if (value == null)
        {
            value = getenv(envName);
            source = "environment variable " + envName;
        }
        if (value == null)
        {
            value = defaultValue;
            source = "default";
        }
        if (logger != null && logger.isDebugEnabled())
        {
            // The value itself goes into the log, at debug only.
            logger.debug("Using [" + value + "] from " + source);
        }
        return value;
    }

    public static String getenv(String name)
    {
        try
        {
            return System.getenv(name);
        }
        catch (SecurityException e)
        {
            return null;
        }
    }

    public static Properties getSystemProperties()
    {
        try
        {
            return System.getProperties();
        }
        catch (SecurityException e)
        {
            // An empty set, so callers can iterate without a null check.
            return new Properties();
        }
    }

    /**
     * The host name of this machine, or null when it cannot be resolved.
     */
    public static String getLocalHostName()
    {
        try
        {
            // Any failure, an unknown host or a refused lookup, gives null.
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The process id of this JVM (from the runtime bean's "pid@host" name), or null when it
     * cannot be found; failures are logged at debug.
     */
    public static String getVMPID(ILogger logger)
    {
        try
        {
            String name = ManagementFactory.getRuntimeMXBean().getName();
            // at > 0 needs text before '@'; a name without '@' gives null.
            int at = name == null ? -1 : name.indexOf('@');
            if (at > 0)
            {
                String pid = name.substring(0, at);
                // Parsed only as a check: a non-numeric prefix throws, is caught below and gives
                // null.
                Long.parseLong(pid);
                return pid;
            }
        }
        catch (Throwable t)
        {
            if (logger != null && logger.isDebugEnabled())
            {
                logger.debug("Could not determine the JVM process id", t);
            }
        }
        return null;
    }
}
