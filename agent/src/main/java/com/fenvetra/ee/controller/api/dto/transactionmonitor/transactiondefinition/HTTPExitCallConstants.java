package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Identifying properties of an HTTP exit call.
 */
public enum HTTPExitCallConstants {
    /**
     * Reordering these constants changes each one's ordinal() value and compareTo order.
     */
    HOST,
    PORT,
    URI,
    QUERY_STRING
}
