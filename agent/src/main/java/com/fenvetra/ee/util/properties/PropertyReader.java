/*
 * Every getter reads the map, falls back to the default when the key is absent, and reports the
 * value it settled on through a shared debug helper. The numeric and boolean getters first trim
 * the raw value and treat an empty string as absent. Any getter accepts a null logger and then
 * only skips logging.
 */
package com.fenvetra.ee.util.properties;

import com.fenvetra.ee.util.logging.ILogger;

import java.util.Collections;
import java.util.Map;

/**
 * Typed reads of a service's configuration properties. A missing property, or one that does not
 * parse, gives the default; a value that does not parse is logged as a warning. Each value used is
 * logged at debug.
 */
public class PropertyReader
{
    private final Map<String, String> properties;

    public PropertyReader(Map<String, String> properties)
    {
        // The caller's map is kept as given, so later changes to it show in later reads; a null
        // map makes every read give the default.
        this.properties = properties == null ? Collections.<String, String>emptyMap() : properties;
    }

    private String raw(String name)
    {
        String v = properties.get(name);
        // Trimming lets a value such as " 42 " parse as 42 instead of falling back.
        return v == null ? null : v.trim();
    }

    public String getStringProperty(String name, ILogger logger)
    {
        return getStringProperty(name, null, logger);
    }

    public String getStringProperty(String name, String defaultValue, ILogger logger)
    {
        // Unlike the typed getters, this value is not trimmed, and an empty string is returned as
        // is rather than replaced by the default.
        String v = properties.get(name);
        String result = v != null ? v : defaultValue;
        debug(logger, name, result);
        return result;
    }

    public int getIntProperty(String name, int defaultValue, ILogger logger)
    {
        String v = raw(name);
        int result = defaultValue;
        if (v != null && v.length() > 0)
        {
            try
            {
                // parseInt also rejects values outside the int range, so "3000000000" falls back
                // to the default with a warning.
                result = Integer.parseInt(v);
            }
            catch (NumberFormatException e)
            {
                if (logger != null)
                {
                    logger.warn("Property [" + name + "] value [" + v + "] is not a number, using " + defaultValue);
                }
            }
        }
        // The debug line shows the final value, so after a fallback it shows the default.
        debug(logger, name, result);
        return result;
    }

    public long getLongProperty(String name, long defaultValue, ILogger logger)
    {
        String v = raw(name);
        long result = defaultValue;
        if (v != null && v.length() > 0)
        {
            try
            {
                result = Long.parseLong(v);
            }
            catch (NumberFormatException e)
            {
                if (logger != null)
                {
                    logger.warn("Property [" + name + "] value [" + v + "] is not a number, using " + defaultValue);
                }
            }
        }
        debug(logger, name, result);
        return result;
    }

    /**
     * The int property, but never less than the default (which is then also the minimum).
     */
    public int getMaxIntProperty(String name, int defaultValue, ILogger logger)
    {
        // With a default of 10, "5" gives 10, "25" gives 25, and "abc" gives 10 after a warning.
        return Math.max(getIntProperty(name, defaultValue, logger), defaultValue);
    }

    /**
     * "true" or "false" in any case; anything else (logged) gives the default.
     */
    public boolean getBooleanProperty(String name, boolean defaultValue, ILogger logger)
    {
        String v = raw(name);
        boolean result = defaultValue;
        // Only the two words count; "yes" or "1" give the default with a warning.
        if (v != null && v.length() > 0)
        {
            if ("true".equalsIgnoreCase(v))
            {
                result = true;
            }
            else if ("false".equalsIgnoreCase(v))
            {
                result = false;
            }
            else if (logger != null)
            {
                logger.warn("Property [" + name + "] value [" + v + "] is not true or false, using " + defaultValue);
            }
        }
        debug(logger, name, result);
        return result;
    }

    private static void debug(ILogger logger, String name, Object value)
    {
        // Checking isDebugEnabled first skips building the message string when debug is off.
        if (logger != null && logger.isDebugEnabled())
        {
            logger.debug("Property [" + name + "] = [" + value + "]");
        }
    }
}
