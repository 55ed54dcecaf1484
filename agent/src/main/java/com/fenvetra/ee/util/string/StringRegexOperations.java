package com.fenvetra.ee.util.string;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Regular expression operations, kept in one place.
 */
public final class StringRegexOperations
{
    /** Characters kept by removeAllSpecialCharacters. */
    private static final Pattern SPECIAL_CHARACTERS = Pattern.compile("[^A-Za-z0-9]");

    /** JRuby compiled method classes: "ruby.jit.&lt;script&gt;$$&lt;method&gt;_&lt;hash&gt;". */
    private static final Pattern JRUBY_SPLIT = Pattern.compile("\\$\\$");

    /**
     * Used only when compilePattern is asked to include primitives.
     */
    private static final String[] PRIMITIVE_NAMES = {"boolean", "byte", "char", "short", "int", "long", "float", "double", "void"};

    private StringRegexOperations()
    {
    }

    public static String[] split(String str, String regex)
    {
        return str.split(regex);
    }

    public static String[] split(String str, String regex, int limit)
    {
        return str.split(regex, limit);
    }

    /**
     * Splits at the first separator only: "a:b:c" with ':' gives "a" and "b:c"; without a
     * separator the whole string is the only element.
     */
    public static String[] splitKeyValue(String str, char separator)
    {
        // A null string throws; "a:" gives "a" and "".
        int i = str.indexOf(separator);
        if (i < 0)
        {
            return new String[]{str};
        }
        return new String[]{str.substring(0, i), str.substring(i + 1)};
    }

    public static String replaceAll(String str, String regex, String replacement)
    {
        return str.replaceAll(regex, replacement);
    }

    /** Whether the pattern is found anywhere in the input. */
    public static boolean regexFind(Pattern pattern, String input)
    {
        return pattern.matcher(input).find();
    }

    /**
     * Removes every character that is not an ASCII letter or digit.
     */
    public static String removeAllSpecialCharacters(String str)
    {
        // "a-b_1" becomes "ab1"; letters outside ASCII are removed as well.
        return str == null ? null : SPECIAL_CHARACTERS.matcher(str).replaceAll("");
    }

    /** Splits a JRuby compiled class name at "$$". */
    public static String[] jRubyRegexSplit(String className)
    {
        // Pattern.split drops trailing empty strings, so a name ending in "$$" gives no empty last
        // element.
        return JRUBY_SPLIT.split(className);
    }

    /**
     * startsWith, ignoring case when ignoreCase (as .NET URIs are compared).
     */
    public static boolean startsWith(String str, String prefix, boolean ignoreCase)
    {
        if (str == null || prefix == null)
        {
            return false;
        }
        // A prefix longer than the string gives false in both branches.
        return ignoreCase ? str.regionMatches(true, 0, prefix, 0, prefix.length()) : str.startsWith(prefix);
    }

    public static boolean endsWith(String str, String suffix, boolean ignoreCase)
    {
        if (str == null || suffix == null)
        {
            return false;
        }
        // Negative when the suffix is longer than the string; the check below then gives false.
        int start = str.length() - suffix.length();
        return ignoreCase ? start >= 0 && str.regionMatches(true, start, suffix, 0, suffix.length()) : str.endsWith(suffix);
    }

    /**
     * A pattern matching every class name that starts with one of the package prefixes (and,
     * when includePrimitives, the primitive type names too).
     */
    public static Pattern compilePattern(Collection<String> packagePrefixes, boolean includePrimitives)
    {
        StringBuilder sb = new StringBuilder();
        if (packagePrefixes != null)
        {
            for (String prefix : packagePrefixes)
            {
                // An empty prefix would match every class name, so it is skipped like null.
                if (prefix == null || prefix.length() == 0)
                {
                    continue;
                }
                if (sb.length() > 0)
                {
                    sb.append('|');
                }
                // Quoting keeps the dots in a prefix literal, and ".*" lets any name follow:
                // "java." and "javax." give "\Qjava.\E.*|\Qjavax.\E.*".
                sb.append(Pattern.quote(prefix)).append(".*");
            }
        }
        if (includePrimitives)
        {
            for (String p : PRIMITIVE_NAMES)
            {
                if (sb.length() > 0)
                {
                    sb.append('|');
                }
                sb.append(Pattern.quote(p));
            }
        }
        // An empty pattern would match the empty string, so a never-matching lookahead is used
        // instead.
        if (sb.length() == 0)
        {
            // matches nothing
            return Pattern.compile("(?!)");
        }
        return Pattern.compile(sb.toString());
    }
}
