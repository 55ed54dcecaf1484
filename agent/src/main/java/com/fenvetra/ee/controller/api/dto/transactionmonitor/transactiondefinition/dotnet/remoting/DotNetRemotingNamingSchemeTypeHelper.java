package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.remoting;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * Reads a {@link DotNetRemotingNamingSchemeType} from configuration text (constant name in any case, '-' or ' ' for '_').
 */
public final class DotNetRemotingNamingSchemeTypeHelper {

    /**
     * Only a static lookup lives here; the private constructor keeps the class from being
     * instantiated anywhere outside itself.
     */
    private DotNetRemotingNamingSchemeTypeHelper() {
    }

    /**
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static DotNetRemotingNamingSchemeType getEnumValue(String value) {
        return EnumValueLookup.lookup(DotNetRemotingNamingSchemeType.class, value);
    }
}
