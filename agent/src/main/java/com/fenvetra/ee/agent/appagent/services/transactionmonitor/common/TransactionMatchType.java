package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Represents the type of match that was achieved when the TXIdentificationContext is compared to TxDiscoveryConfig
 *
 */
public enum TransactionMatchType {
    /**
     * Existing per-constant comments describe each value; callers that only need a yes/no treat
     * MATCH and DEFERRED alike.
     */
    NO_MATCH, // Is returned when there is no match between TXIDContext and all of the matching criteria in the TX Discovery config
    MATCH, // Is returned when there is a match between TXIDContext and all of the matching criteria in the TX discovery config
    DEFERRED // Is returned when a deferred rule is identified with only a partial match
}
