package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.webservices;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * Reads a {@link ASPDotNetWebServiceNamingSchemeType} from configuration text (constant name in any case, '-' or ' ' for '_').
 */
public final class ASPDotNetWebServiceNamingSchemeTypeHelper {

    /**
     * Only a static lookup lives here; the private constructor keeps the class from being
     * instantiated by any caller outside it.
     */
    private ASPDotNetWebServiceNamingSchemeTypeHelper() {
    }

    /**
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static ASPDotNetWebServiceNamingSchemeType getEnumValue(String value) {
        return EnumValueLookup.lookup(ASPDotNetWebServiceNamingSchemeType.class, value);
    }
}
