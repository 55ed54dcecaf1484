package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * Reads a {@link POJONamingSchemeType} from configuration text (constant name in any case, '-' for '_').
 */
public final class POJONamingSchemeTypeHelper {

    /**
     * This constructor is private because the class only holds the static lookup and cannot be
     * instantiated from outside.
     */
    private POJONamingSchemeTypeHelper() {
    }

    /**
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static POJONamingSchemeType getEnumValue(String value) {
        // The matching rules live in EnumValueLookup, which the other naming scheme types share.
        return EnumValueLookup.lookup(POJONamingSchemeType.class, value);
    }
}
