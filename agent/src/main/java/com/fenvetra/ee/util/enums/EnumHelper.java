package com.fenvetra.ee.util.enums;

/**
 * Enum access kept in one place. The two-argument name methods take the constant twice (the
 * second is what is named when the first is null), which keeps call sites free of null checks.
 */
public final class EnumHelper
{
    private EnumHelper()
    {
    }

    /**
     * The constant of this name; IllegalArgumentException when there is none, NullPointerException
     * for a null name.
     */
    public static <E extends Enum<E>> E getEnum(Class<E> enumClass, String name)
    {
        // The name must match a constant exactly, case included.
        return Enum.valueOf(enumClass, name);
    }

    /**
     * The name of value, else of fallback; null when both are null.
     */
    public static String getName(Enum<?> value, Enum<?> fallback)
    {
        Enum<?> e = value != null ? value : fallback;
        return e == null ? null : e.name();
    }

    public static String getNameForEnumConstant(Enum<?> value, Enum<?> fallback)
    {
        // Same result as getName.
        return getName(value, fallback);
    }

    public static int getOrdinal(Enum<?> value)
    {
        // A null value throws NullPointerException.
        return value.ordinal();
    }

    /**
     * A hash code that stays the same from one JVM to the next (the name's), unlike the identity
     * hash an enum has; 0 for null.
     */
    public static int getHashCode(Enum<?> value)
    {
        return value == null ? 0 : value.name().hashCode();
    }

    public static <E extends Enum<E>> E[] getValues(Class<E> enumClass)
    {
        // Each call returns a new array, so changing it leaves the enum untouched.
        return enumClass.getEnumConstants();
    }

    public static int getValuesCount(Class<? extends Enum<?>> enumClass)
    {
        // Builds a whole constants array just to count it.
        return enumClass.getEnumConstants().length;
    }
}
