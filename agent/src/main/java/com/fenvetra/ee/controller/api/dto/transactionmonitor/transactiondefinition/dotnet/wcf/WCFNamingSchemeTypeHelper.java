package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.wcf;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * Reads a {@link WCFNamingSchemeType} from configuration text (constant name in any case, '-' or ' ' for '_').
 */
public final class WCFNamingSchemeTypeHelper {

    /**
     * Only a static lookup lives here; the private constructor keeps the class from being
     * instantiated elsewhere.
     */
    private WCFNamingSchemeTypeHelper() {
    }

    /**
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static WCFNamingSchemeType getEnumValue(String value) {
        return EnumValueLookup.lookup(WCFNamingSchemeType.class, value);
    }
}
