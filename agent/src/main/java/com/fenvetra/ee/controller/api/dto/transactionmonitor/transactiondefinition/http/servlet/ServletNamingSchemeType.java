package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

/**
 * How discovered servlet transactions are named.
 */
public enum ServletNamingSchemeType {
    /**
     * ServletNamingSchemeTypeHelper reads these by name. Renaming a constant changes which
     * configuration text is accepted.
     */
    URI,
    FULLY_QUALIFIED_CLASS_NAME,
    SIMPLE_CLASS_NAME,
    SERVLET_NAME,
    PARAMETER_VALUE,
    COOKIE_VALUE
}
