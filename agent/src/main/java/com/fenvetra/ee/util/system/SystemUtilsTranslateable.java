/*
 * Each getter reads through SystemUtils.getProperty, so a property that a SecurityException hides
 * also yields the default, and the text is trimmed before it is parsed.
 */
package com.fenvetra.ee.util.system;

/**
 * Typed system properties with defaults: a property that is missing or does not parse gives the
 * default.
 */
public final class SystemUtilsTranslateable
{
    private SystemUtilsTranslateable()
    {
    }

    public static boolean getBooleanProperty(String name, boolean defaultValue)
    {
        String v = SystemUtils.getProperty(name);
        if (v == null)
        {
            return defaultValue;
        }
        // Trimming first lets " TRUE " match, since equalsIgnoreCase does not skip spaces.
        v = v.trim();
        if ("true".equalsIgnoreCase(v))
        {
            return true;
        }
        if ("false".equalsIgnoreCase(v))
        {
            return false;
        }
        // Any other text, such as "yes" or "1", gives the default rather than false.
        return defaultValue;
    }

    public static int getIntProperty(String name, int defaultValue)
    {
        String v = SystemUtils.getProperty(name);
        if (v == null)
        {
            return defaultValue;
        }
        try
        {
            // A value out of int range, such as "3000000000", throws NumberFormatException and so
            // also gives the default.
            return Integer.parseInt(v.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static long getLongProperty(String name, long defaultValue)
    {
        String v = SystemUtils.getProperty(name);
        if (v == null)
        {
            return defaultValue;
        }
        try
        {
            return Long.parseLong(v.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }
}
