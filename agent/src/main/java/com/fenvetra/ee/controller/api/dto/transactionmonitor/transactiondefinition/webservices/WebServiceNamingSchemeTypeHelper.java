package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.webservices;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * Reads a {@link WebServiceNamingSchemeType} from configuration text (constant name in any case, '-' or ' ' for '_').
 */
public final class WebServiceNamingSchemeTypeHelper {

    /**
     * This constructor is private because the class only holds the static lookup and cannot be
     * instantiated from outside.
     */
    private WebServiceNamingSchemeTypeHelper() {
    }

    /**
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static WebServiceNamingSchemeType getEnumValue(String value) {
        // The matching rules live in EnumValueLookup, which the other naming scheme types share.
        return EnumValueLookup.lookup(WebServiceNamingSchemeType.class, value);
    }
}
