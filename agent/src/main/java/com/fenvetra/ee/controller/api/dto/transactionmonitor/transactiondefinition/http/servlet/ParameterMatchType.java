package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

/**
 * How an HTTP parameter, header or cookie condition is checked.
 */
public enum ParameterMatchType {
    /**
     * These names appear as they are in the toString output of CookieMatchData and
     * HTTPParameterMatchData.
     */
    CHECK_FOR_EXISTENCE,
    CHECK_FOR_NON_EXISTENCE,
    COMPARE_VALUE
}
