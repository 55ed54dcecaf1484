package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * Reads a {@link JMSNamingSchemeType} from configuration text (constant name in any case, '-' or ' ' for '_').
 */
public final class JMSNamingSchemeTypeHelper {

    private JMSNamingSchemeTypeHelper() {
    }

    /**
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static JMSNamingSchemeType getEnumValue(String value) {
        // For example, "correlation id" and "CORRELATION-ID" both read as CORRELATION_ID. Any
        // other spelling throws.
        return EnumValueLookup.lookup(JMSNamingSchemeType.class, value);
    }
}
