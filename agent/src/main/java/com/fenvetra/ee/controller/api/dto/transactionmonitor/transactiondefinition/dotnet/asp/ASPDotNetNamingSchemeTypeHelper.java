package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * Reads a {@link ASPDotNetNamingSchemeType} from configuration text (constant name in any case, '-' or ' ' for '_').
 */
public final class ASPDotNetNamingSchemeTypeHelper {

    /**
     * Only a static lookup lives here; the private constructor keeps the class from being
     * instantiated elsewhere.
     */
    private ASPDotNetNamingSchemeTypeHelper() {
    }

    /**
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static ASPDotNetNamingSchemeType getEnumValue(String value) {
        return EnumValueLookup.lookup(ASPDotNetNamingSchemeType.class, value);
    }
}
