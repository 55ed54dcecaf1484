package com.fenvetra.ee.controller.api.constants;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

/**
 * Match type names a string match accepts beyond {@link StringMatchType}: numeric comparisons of the
 * value (RANGE, LT, LE, GT, GE) and REGEX_VALUE. Names are compared exactly (upper case).
 */
public final class ExtendedStringMatchTypes {

    public static final String RANGE = "RANGE";
    public static final String LT = "LT";
    public static final String LE = "LE";
    public static final String GT = "GT";
    public static final String GE = "GE";
    public static final String REGEX_VALUE = "REGEX_VALUE";

    /**
     * This is the only list isExtendedStringMatchType checks, so a new extended name must be added
     * here too or it is not recognized.
     */
    private static final String[] EXTENDED_TYPES = {RANGE, LT, LE, GT, GE, REGEX_VALUE};

    private ExtendedStringMatchTypes() {
    }

    /**
     * True only for the extended names above; null and the plain {@link StringMatchType} names are
     * not extended.
     */
    public static boolean isExtendedStringMatchType(String type) {
        if (type == null) {
            return false;
        }
        for (String extended : EXTENDED_TYPES) {
            // String.equals is case sensitive, so "range" or " RANGE" is not extended.
            if (extended.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when type is the name of a {@link StringMatchType} constant; false for null, extended
     * names and anything else.
     */
    public static boolean isStringMatchType(String type) {
        if (type == null) {
            return false;
        }
        // The check is against constant names, so renaming a StringMatchType constant changes
        // which strings pass.
        for (StringMatchType matchType : StringMatchType.values()) {
            if (matchType.name().equals(type)) {
                return true;
            }
        }
        return false;
    }
}
