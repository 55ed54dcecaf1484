package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * How discovered Struts action transactions are named.
 */
public enum StrutsActionNamingSchemeType {
    ACTION_NAME,
    ACTION_NAME_AND_METHOD_NAME,
    ACTION_CLASS_NAME,
    ACTION_CLASS_NAME_AND_METHOD_NAME,
    ACTION_SIMPLE_CLASS_NAME,
    ACTION_SIMPLE_CLASS_AND_METHOD_NAME;

    /**
     * The constant named by value (any case, '-' or ' ' for '_').
     *
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static StrutsActionNamingSchemeType getEnumValue(String value) {
        // It throws rather than returning null, so call contains first to test a value.
        return EnumValueLookup.lookup(StrutsActionNamingSchemeType.class, value);
    }

    /**
     * Whether value names a constant (same reading as getEnumValue).
     */
    public static boolean contains(String value) {
        // This answers false for exactly the values where getEnumValue would throw.
        return EnumValueLookup.find(StrutsActionNamingSchemeType.class, value) != null;
    }
}
