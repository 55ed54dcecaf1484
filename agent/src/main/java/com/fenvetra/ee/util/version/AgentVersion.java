package com.fenvetra.ee.util.version;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dotted version number read from an agent version text. The text may carry more than the number
 * ("Agent v23.1.0.34455 GA compatible with 4.4.1.0"): the first dotted number ("23.1.0.34455")
 * is the version, and the number after "compatible with", if any, is the oldest controller the
 * agent works with. toString gives the dotted number.
 */
public class AgentVersion implements Comparable<AgentVersion>
{
    /**
     * At least one dot is needed, so a lone number is never taken as the version; COMPATIBLE
     * accepts a single number.
     */
    private static final Pattern DOTTED = Pattern.compile("(\\d+(?:\\.\\d+)+)");
    private static final Pattern COMPATIBLE = Pattern.compile("compatible with\\s+(\\d+(?:\\.\\d+)*)", Pattern.CASE_INSENSITIVE);

    private final String text;
    private final int[] parts;
    private final int[] minimumControllerParts;

    public AgentVersion(String text)
    {
        this.text = text;
        String body = text == null ? "" : text;
        Matcher compat = COMPATIBLE.matcher(body);
        String beforeCompat = body;
        if (compat.find())
        {
            minimumControllerParts = parse(compat.group(1));
            beforeCompat = body.substring(0, compat.start());
        }
        else
        {
            minimumControllerParts = null;
        }
        Matcher m = DOTTED.matcher(beforeCompat);
        // Without a dotted number parts stays empty and isKnown is false; such a version compares
        // equal to "0.0".
        parts = m.find() ? parse(m.group(1)) : new int[0];
    }

    static int[] parse(String dotted)
    {
        List<Integer> out = new ArrayList<Integer>();
        for (String p : dotted.split("\\."))
        {
            try
            {
                // Parsing stops at the first part that is not an int and keeps what came before:
                // "1.2.99999999999" gives 1.2.
                out.add(Integer.valueOf(p.trim()));
            }
            catch (NumberFormatException e)
            {
                break;
            }
        }
        int[] a = new int[out.size()];
        for (int i = 0; i < a.length; i++)
        {
            a[i] = out.get(i);
        }
        return a;
    }

    /** Compares part by part, missing parts counting as 0. */
    static int compare(int[] a, int[] b)
    {
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++)
        {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y)
            {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    public int[] getParts()
    {
        // A copy, so callers cannot change this version.
        return parts.clone();
    }

    /** The oldest controller version this agent works with, or null when the text names none. */
    public int[] getMinimumControllerParts()
    {
        return minimumControllerParts == null ? null : minimumControllerParts.clone();
    }

    public String getText()
    {
        return text;
    }

    public boolean isKnown()
    {
        return parts.length > 0;
    }

    public int compareTo(AgentVersion o)
    {
        return compare(parts, o.parts);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof AgentVersion && compare(parts, ((AgentVersion) o).parts) == 0;
    }

    @Override
    public int hashCode()
    {
        int h = 0;
        int last = parts.length;
        // Trailing zeros are dropped so that "1.2" and "1.2.0", equal under compare, hash alike
        // (both 33).
        while (last > 0 && parts[last - 1] == 0)
        {
            last--;
        }
        for (int i = 0; i < last; i++)
        {
            h = 31 * h + parts[i];
        }
        return h;
    }

    @Override
    public String toString()
    {
        if (parts.length == 0)
        {
            return text == null ? "" : text;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
            {
                sb.append('.');
            }
            // Leading zeros are not kept: "1.02" prints as "1.2".
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
