package com.fenvetra.ee.util.javaspecific.mutable;

import java.io.Serializable;

/**
 * A mutable boolean (volatile). Equal when the current values are equal.
 */
public final class ADBoolean implements Serializable
{
    private static final long serialVersionUID = 1L;

    private volatile boolean value;

    public ADBoolean(boolean value)
    {
        this.value = value;
    }

    /**
     * "true" or "false" (any case, blanks around ignored) as an ADBoolean; null for anything else,
     * null included, so callers can tell "not set" from false.
     */
    public static ADBoolean parse(String text)
    {
        if (text == null)
        {
            return null;
        }
        // Examples: " TRUE " gives true, while "yes" or "" give null.
        String t = text.trim();
        if ("true".equalsIgnoreCase(t))
        {
            return new ADBoolean(true);
        }
        if ("false".equalsIgnoreCase(t))
        {
            return new ADBoolean(false);
        }
        return null;
    }

    public static String toString(ADBoolean b)
    {
        // A null ADBoolean gives null, the reverse of parse.
        return b == null ? null : b.toString();
    }

    public boolean get()
    {
        return value;
    }

    public void set(boolean value)
    {
        this.value = value;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality follows the current value, so don't change it while the object is a key in a
        // hash-based collection.
        return o instanceof ADBoolean && ((ADBoolean) o).value == value;
    }

    @Override
    public int hashCode()
    {
        // These are the same codes Boolean.hashCode uses.
        return value ? 1231 : 1237;
    }

    @Override
    public String toString()
    {
        return Boolean.toString(value);
    }
}
