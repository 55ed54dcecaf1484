/*
 * Builds one string from a message with "{}" placeholders and an argument list, for the Params
 * logging calls; appendParam renders each argument. For example, format("a {} b \\{} c {}", 1)
 * gives "a 1 b {} c {}": the escaped pair is written without its backslash, and the last pair
 * stays because no parameter is left for it.
 */
package com.fenvetra.ee.agent.util.log4j;

/**
 * Fills "{}" placeholders in a message with the parameters, in order. A placeholder preceded by a
 * backslash is written as a literal "{}". Placeholders beyond the parameters stay as "{}"; extra
 * parameters are ignored. Array parameters are written with java.util.Arrays.toString.
 */
public final class ParameterFormatter
{
    private ParameterFormatter()
    {
    }

    public static String format(String msg, Object... params)
    {
        if (msg == null)
        {
            return null;
        }
        // With no parameters the message comes back untouched, so an escaped "\{}" keeps its
        // backslash here, unlike on the path below.
        if (params == null || params.length == 0)
        {
            return msg;
        }
        // Sixteen characters per parameter is only a starting capacity; the builder grows as
        // needed.
        StringBuilder sb = new StringBuilder(msg.length() + 16 * params.length);
        int p = 0;
        int len = msg.length();
        for (int i = 0; i < len; i++)
        {
            char c = msg.charAt(i);
            // The escape test runs before the placeholder test and consumes the backslash and both
            // braces, so an escaped pair is never filled.
            if (c == '\\' && i + 2 < len && msg.charAt(i + 1) == '{' && msg.charAt(i + 2) == '}')
            {
                sb.append("{}");
                i += 2;
            }
            else if (c == '{' && i + 1 < len && msg.charAt(i + 1) == '}' && p < params.length)
            {
                // p counts the parameters used so far. Once p reaches params.length, any remaining
                // pairs go to the plain-character branch one brace at a time.
                appendParam(sb, params[p++]);
                i++;
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void appendParam(StringBuilder sb, Object o)
    {
        if (o == null)
        {
            sb.append("null");
        }
        else if (o instanceof Object[])
        {
            // Object arrays go through deepToString, so nested arrays also print their contents.
            sb.append(java.util.Arrays.deepToString((Object[]) o));
        }
        else if (o.getClass().isArray())
        {
            // A primitive array has one of eight element types, so after these seven tests the
            // only case left is double[].
            if (o instanceof int[]) sb.append(java.util.Arrays.toString((int[]) o));
            else if (o instanceof long[]) sb.append(java.util.Arrays.toString((long[]) o));
            else if (o instanceof byte[]) sb.append(java.util.Arrays.toString((byte[]) o));
            else if (o instanceof char[]) sb.append(java.util.Arrays.toString((char[]) o));
            else if (o instanceof short[]) sb.append(java.util.Arrays.toString((short[]) o));
            else if (o instanceof boolean[]) sb.append(java.util.Arrays.toString((boolean[]) o));
            else if (o instanceof float[]) sb.append(java.util.Arrays.toString((float[]) o));
            else sb.append(java.util.Arrays.toString((double[]) o));
        }
        else
        {
            try
            {
                // A toString that throws is caught, so one bad argument replaces only its own slot
                // with a note such as "[a.b.Foo.toString() failed: ...]" and the message is not
                // lost.
                sb.append(o);
            }
            catch (Throwable t)
            {
                sb.append("[").append(o.getClass().getName()).append(".toString() failed: ").append(t).append("]");
            }
        }
    }
}
