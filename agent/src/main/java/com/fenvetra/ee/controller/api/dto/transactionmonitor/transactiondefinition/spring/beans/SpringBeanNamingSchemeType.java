package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * How discovered Spring bean transactions are named.
 */
public enum SpringBeanNamingSchemeType {
    BEAN_ID,
    BEAN_ID_AND_METHOD_NAME,
    BEAN_METHOD_NAME,
    CLASS_AND_METHOD_NAME,
    BUSINESS_INTERFACE_NAME,
    SIMPLE_CLASS_NAME,
    FULLY_QUALIFIED_CLASS_NAME;

    /**
     * The constant named by value (any case, '-' or ' ' for '_').
     *
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static SpringBeanNamingSchemeType getEnumValue(String value) {
        // It throws rather than returning null, so call contains first to test a value.
        return EnumValueLookup.lookup(SpringBeanNamingSchemeType.class, value);
    }

    /**
     * Whether value names a constant (same reading as getEnumValue).
     */
    public static boolean contains(String value) {
        // This answers false for exactly the values where getEnumValue would throw.
        return EnumValueLookup.find(SpringBeanNamingSchemeType.class, value) != null;
    }
}
