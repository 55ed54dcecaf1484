package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * Reads a {@link PropertyMatchType} from configuration text (constant name in any case, '-' or ' ' for '_').
 */
public final class PropertyMatchTypeHelper {

    private PropertyMatchTypeHelper() {
    }

    /**
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static PropertyMatchType getEnumValue(String value) {
        // For example, "compare value" and "Compare-Value" both read as COMPARE_VALUE. Unknown
        // text throws IllegalArgumentException.
        return EnumValueLookup.lookup(PropertyMatchType.class, value);
    }
}
