package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * Reads a {@link POJOMatchType} from configuration text ("matches-class", "implements-interface",
 * "inherits-from-class", "has-class-annotation", or the constant names).
 */
public final class POJOMatchTypeHelper {

    private POJOMatchTypeHelper() {
    }

    /**
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static POJOMatchType getEnumValue(String value) {
        // For example, "implements-interface" reads as IMPLEMENTS_INTERFACE. Unknown text throws
        // IllegalArgumentException.
        return EnumValueLookup.lookup(POJOMatchType.class, value);
    }
}
