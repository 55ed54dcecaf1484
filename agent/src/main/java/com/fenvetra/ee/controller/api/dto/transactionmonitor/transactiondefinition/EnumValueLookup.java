package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import java.util.Locale;

/**
 * Finds an enum constant from the form configuration files write it in: the constant name in any
 * case, with '-' or ' ' in place of '_' ("implements-interface" and "IMPLEMENTS_INTERFACE" name the
 * same constant).
 */
public final class EnumValueLookup {

    private EnumValueLookup() {
    }

    /**
     * @throws IllegalArgumentException for null, blank or unknown values
     */
    public static <E extends Enum<E>> E lookup(Class<E> type, String value) {
        if (value == null || value.trim().length() == 0) {
            throw new IllegalArgumentException("No " + type.getSimpleName() + " for empty value");
        }
        String key = normalize(value);
        for (E constant : type.getEnumConstants()) {
            // The exact name is tried before any normalized match, so for constants "Foo" and
            // "FOO" the value "Foo" picks Foo instead of whichever comes first.
            if (constant.name().equals(value.trim())) {
                return constant;
            }
        }
        for (E constant : type.getEnumConstants()) {
            if (normalize(constant.name()).equals(key)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("No " + type.getSimpleName() + " for value [" + value + "]");
    }

    /**
     * Like {@link #lookup} but gives null instead of throwing.
     */
    public static <E extends Enum<E>> E find(Class<E> type, String value) {
        try {
            return lookup(type, value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String normalize(String value) {
        // Locale.ENGLISH keeps upper-casing the same whatever the default locale is; under
        // Turkish, 'i' would become a dotted capital I.
        return value.trim().toUpperCase(Locale.ENGLISH).replace('-', '_').replace(' ', '_');
    }
}
