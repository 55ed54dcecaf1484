package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * How discovered EJB transactions are named.
 */
public enum EJBNamingSchemeType {
    /**
     * Constant names are the accepted configuration text, so renaming one changes which values are
     * read.
     */
    EJB_NAME,
    EJB_NAME_AND_METHOD_NAME,
    EJB_METHOD_NAME,
    BUSINESS_INTERFACE_NAME,
    SIMPLE_CLASS_NAME,
    FULLY_QUALIFIED_CLASS_NAME;

    /**
     * The constant named by value (any case, '-' or ' ' for '_').
     *
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static EJBNamingSchemeType getEnumValue(String value) {
        return EnumValueLookup.lookup(EJBNamingSchemeType.class, value);
    }

    /**
     * Whether value names a constant (same reading as getEnumValue).
     */
    public static boolean contains(String value) {
        // Goes through find, not lookup, so an unknown value yields false here where getEnumValue
        // throws.
        return EnumValueLookup.find(EJBNamingSchemeType.class, value) != null;
    }
}
