package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * Reads a {@link DotNetJMSNamingSchemeType} from configuration text (constant name in any case, '-' or ' ' for '_').
 */
public final class DotNetJMSNamingSchemeTypeHelper {

    /**
     * Only a static lookup lives here; the private constructor keeps the class from being
     * instantiated elsewhere.
     */
    private DotNetJMSNamingSchemeTypeHelper() {
    }

    /**
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static DotNetJMSNamingSchemeType getEnumValue(String value) {
        return EnumValueLookup.lookup(DotNetJMSNamingSchemeType.class, value);
    }
}
