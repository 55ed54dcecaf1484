package com.fenvetra.ee.util.serialize;

import java.util.Arrays;
import java.util.Collection;

/**
 * Decides which classes the agent may deserialize: those whose name starts with an entry of the
 * whitelist (entries are package or class name prefixes), arrays of such classes, and primitive
 * types. Subclasses change the whitelist by overriding whitelist().
 */
public class DefaultObjectStreamClassValidator
{
    /** The whitelist used unless a subclass gives another. */
    protected Collection<String> whitelist()
    {
        // Each entry is a plain text prefix, so "java.util" also admits its subpackages.
        return Arrays.asList("com.fenvetra.ee", "java.lang", "java.util", "java.math");
    }

    public boolean isAllowed(String className)
    {
        if (className == null)
        {
            return false;
        }
        String name = className;
        // array descriptors: "[Lcom.x.Y;", "[[I"
        while (name.startsWith("["))
        {
            // Every leading '[' is dropped, so "[[Lcom.x.Y;" is checked as "Lcom.x.Y;".
            name = name.substring(1);
        }
        // A single letter left after the brackets is a primitive element type, such as "I" in
        // "[[I".
        if (name.length() == 1 && "ZBCSIJFD".indexOf(name.charAt(0)) >= 0)
        {
            return true;
        }
        if (name.startsWith("L") && name.endsWith(";"))
        {
            name = name.substring(1, name.length() - 1);
        }
        for (String prefix : whitelist())
        {
            // Plain startsWith match: an entry admits every name beginning with it.
            if (name.startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }
}
