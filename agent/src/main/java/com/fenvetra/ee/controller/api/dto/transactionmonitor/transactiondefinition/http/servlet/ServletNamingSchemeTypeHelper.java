package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;

/**
 * Reads a {@link ServletNamingSchemeType} from configuration text (constant name in any case, '-' for '_').
 */
public final class ServletNamingSchemeTypeHelper {

    private ServletNamingSchemeTypeHelper() {
    }

    /**
     * @throws IllegalArgumentException for an unknown or empty value
     */
    public static ServletNamingSchemeType getEnumValue(String value) {
        // For example, "servlet-name" and "Servlet_Name" both read as SERVLET_NAME. Unknown text
        // throws IllegalArgumentException.
        return EnumValueLookup.lookup(ServletNamingSchemeType.class, value);
    }
}
