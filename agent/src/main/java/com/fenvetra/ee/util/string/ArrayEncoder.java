package com.fenvetra.ee.util.string;

import java.util.List;

/**
 * Joins strings into one header value.
 */
public final class ArrayEncoder
{
    private ArrayEncoder()
    {
    }

    public static String stringArrayToString(List<String> values, char separator)
    {
        // An empty list gives end -1, so the result is "".
        return stringArrayToString(values, 0, values.size() - 1, separator);
    }

    /**
     * The elements from index start to index end, both included, joined by the separator; empty
     * when end &lt; start.
     */
    public static String stringArrayToString(List<String> values, int start, int end, char separator)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, start); i <= end && i < values.size(); i++)
        {
            // The index check still adds the separator after an empty first element: ["", "b"]
            // with ',' gives ",b".
            if (sb.length() > 0 || i > Math.max(0, start))
            {
                sb.append(separator);
            }
            sb.append(values.get(i));
        }
        return sb.toString();
    }
}
