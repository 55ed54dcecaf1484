package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.binary.remoting;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * Reads a {@link BinaryRemotingNamingSchemeType} from configuration text (constant name in any case, '-' or ' ' for '_').
 */
public final class BinaryRemotingNamingSchemeTypeHelper {

    /**
     * Only a static lookup lives here; the private constructor keeps the class from being
     * instantiated anywhere outside itself.
     */
    private BinaryRemotingNamingSchemeTypeHelper() {
    }

    /**
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static BinaryRemotingNamingSchemeType getEnumValue(String value) {
        return EnumValueLookup.lookup(BinaryRemotingNamingSchemeType.class, value);
    }
}
