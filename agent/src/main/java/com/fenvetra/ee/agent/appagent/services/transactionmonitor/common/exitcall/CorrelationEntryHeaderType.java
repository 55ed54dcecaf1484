package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * Specifies the type of correlation header to generate.
 */
public enum CorrelationEntryHeaderType {
    /**
     * Generate both types of headers
     */
    BOTH,
    /**
     * Generate header as enums
     */
    ENUM,
    /**
     * Generate header as String
     */
    STRING
}
