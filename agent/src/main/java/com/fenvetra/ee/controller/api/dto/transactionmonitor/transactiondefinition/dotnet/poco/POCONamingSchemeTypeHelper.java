package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.poco;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * Reads a {@link POCONamingSchemeType} from configuration text (constant name in any case, '-' or ' ' for '_').
 */
public final class POCONamingSchemeTypeHelper {

    /**
     * Only a static lookup lives here; the private constructor keeps the class from being
     * instantiated elsewhere.
     */
    private POCONamingSchemeTypeHelper() {
    }

    /**
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static POCONamingSchemeType getEnumValue(String value) {
        return EnumValueLookup.lookup(POCONamingSchemeType.class, value);
    }
}
