package com.fenvetra.ee.util.string;

import java.util.Locale;

/**
 * The JDK string calls behind StringOperations, kept in one place.
 */
public final class StringOperationsHelper
{
    private StringOperationsHelper()
    {
    }

    public static boolean eqIgnoreCase(String a, String b)
    {
        // Two nulls count as equal; a null against a non-null string is unequal.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static int compareToIgnoreCase(String a, String b)
    {
        // Neither argument may be null; String.compareToIgnoreCase throws on both.
        return a.compareToIgnoreCase(b);
    }

    public static StringBuilder reverse(StringBuilder sb)
    {
        return sb.reverse();
    }

    /** "true" / "false" in any case, blanks around ignored; anything else gives the default. */
    public static boolean safeParseBoolean(String str, boolean defaultBool)
    {
        if (str == null)
        {
            return defaultBool;
        }
        String t = str.trim();
        if ("true".equalsIgnoreCase(t))
        {
            return true;
        }
        if ("false".equalsIgnoreCase(t))
        {
            return false;
        }
        return defaultBool;
    }

    public static int safeParseInteger(String str, int defaultInt)
    {
        if (str == null)
        {
            return defaultInt;
        }
        try
        {
            // Surrounding blanks are trimmed first; text outside the int range, such as
            // "2147483648", gives the default.
            return Integer.parseInt(str.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultInt;
        }
    }

    public static long safeParseLong(String str, long defaultLong)
    {
        if (str == null)
        {
            return defaultLong;
        }
        try
        {
            // Same rules as safeParseInteger, over the long range.
            return Long.parseLong(str.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultLong;
        }
    }

    /** Boolean.parseBoolean: true only for "true" in any case. */
    public static boolean parseBoolean(String str)
    {
        return Boolean.parseBoolean(str);
    }

    /** Whether the system property of this name is "true" (Boolean.getBoolean). */
    public static boolean getBoolean(String propertyName)
    {
        try
        {
            // A security manager refusing the property read counts as false.
            return Boolean.getBoolean(propertyName);
        }
        catch (SecurityException e)
        {
            return false;
        }
    }

    public static boolean isNullOrWhiteSpace(String s)
    {
        // trim drops only characters up to U+0020, so other Unicode spaces leave the string
        // non-blank.
        return s == null || s.trim().length() == 0;
    }

    public static String toUppercaseEnglishLocale(String s)
    {
        // A fixed locale keeps the result the same under any default locale.
        return s == null ? null : s.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Integers as Long.toString, other numbers as their toString (which does not depend on the
     * locale), anything else as String.valueOf.
     */
    public static String numberToInvariantString(Object o)
    {
        return String.valueOf(o);
    }

    public static String builderSubstr(StringBuilder sb, int length)
    {
        // A length past the end is clamped to the builder's length; a negative length throws.
        return sb.substring(0, Math.min(length, sb.length()));
    }

    public static int builderIndexOf(StringBuilder sb, String str)
    {
        return sb.indexOf(str);
    }

    public static int capacity(StringBuilder sb)
    {
        return sb.capacity();
    }

    public static void setLength(StringBuilder sb, int len)
    {
        sb.setLength(len);
    }

    public static void trimToSize(StringBuilder sb)
    {
        sb.trimToSize();
    }

    public static void resetLengthHelper(StringBuilder sb)
    {
        // Empties the builder; its capacity stays.
        sb.setLength(0);
    }

    /** The elements joined with ','. */
    public static String stringArrayToString(String[] arr)
    {
        StringBuilder sb = new StringBuilder();
        // An empty array gives ""; a null element appears as "null".
        for (int i = 0; i < arr.length; i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    /** String.split with a limit; a null string gives an empty array. */
    public static String[] split(String str, String regex, int numberOfSplits)
    {
        // A limit of 0 drops trailing empty strings, a negative limit keeps them.
        return str == null ? new String[0] : str.split(regex, numberOfSplits);
    }
}
