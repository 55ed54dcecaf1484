package com.fenvetra.ee.agent.util;

/**
 * The Java version the agent runs on, from java.specification.version ("1.8" counts as 8, "11"
 * as 11).
 */
public final class JavaVersionUtil
{
    /**
     * Read once at class load. It is -1 when the property is unset or unreadable; then every
     * isJavaN gives false, and isRuntimeJavaLessThan gives true for any valid version.
     */
    private static final int MAJOR = parseMajor(safeProperty("java.specification.version"));

    private JavaVersionUtil()
    {
    }

    /**
     * A security manager may deny property access; that is treated as an unknown version.
     */
    private static String safeProperty(String name)
    {
        try
        {
            return System.getProperty(name);
        }
        catch (SecurityException e)
        {
            return null;
        }
    }

    /**
     * The major version in a Java version string: "1.6" and "1.6.0_45" give 6, "9", "11.0.2" and
     * "17-ea" give 9, 11 and 17; -1 when the text holds no version.
     */
    public static int parseMajor(String version)
    {
        if (version == null)
        {
            return -1;
        }
        String v = version.trim();
        // The old scheme is mapped first: "1.8" becomes "8" before the digits are read.
        if (v.startsWith("1."))
        {
            v = v.substring(2);
        }
        // Only leading digits count, so "17-ea" stops at '-' and "11.0.2" stops at the first '.'.
        int end = 0;
        while (end < v.length() && Character.isDigit(v.charAt(end)))
        {
            end++;
        }
        if (end == 0)
        {
            return -1;
        }
        // A run of digits too long for an int gives -1.
        try
        {
            return Integer.parseInt(v.substring(0, end));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public static int getMajorVersion()
    {
        return MAJOR;
    }

    public static boolean isJava5()
    {
        return MAJOR == 5;
    }

    public static boolean isJava6()
    {
        return MAJOR == 6;
    }

    public static boolean isJava7()
    {
        return MAJOR == 7;
    }

    public static boolean isJava8()
    {
        return MAJOR == 8;
    }

    public static boolean isJava7orHigher()
    {
        return MAJOR >= 7;
    }

    public static boolean isJava8orHigher()
    {
        return MAJOR >= 8;
    }

    public static boolean isJava9orHigher()
    {
        return MAJOR >= 9;
    }

    public static boolean isJava11orHigher()
    {
        return MAJOR >= 11;
    }

    /**
     * Whether the running Java is older than the given version ("1.8", "8", "11", ...); false
     * when the given text is not a version.
     */
    public static boolean isRuntimeJavaLessThan(String minimumVersion)
    {
        int min = parseMajor(minimumVersion);
        // The min > 0 check keeps unparsable input (-1) and "0" from giving true.
        return min > 0 && MAJOR < min;
    }
}
