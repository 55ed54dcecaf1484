package com.fenvetra.ee.util.reflect;

import java.lang.reflect.Modifier;

/**
 * The access of a class member.
 */
public enum AccessLevel
{
    PUBLIC, PROTECTED, PACKAGE, PRIVATE;

    /** The access given by reflection modifiers. */
    public static AccessLevel fromModifiers(int modifiers)
    {
        if (Modifier.isPublic(modifiers))
        {
            return PUBLIC;
        }
        if (Modifier.isProtected(modifiers))
        {
            return PROTECTED;
        }
        if (Modifier.isPrivate(modifiers))
        {
            return PRIVATE;
        }
        // Package access has no modifier bit of its own, so it is what remains when none of the
        // three is set.
        return PACKAGE;
    }
}
