package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Per method metrics of PHP exit calls (the ordinal indexes the per method counters).
 */
public enum PHPExitCallCustomMetricName {
    /**
     * Ordinals index the counters, so add new names only at the end.
     */
    CONNECT,
    QUERY,
    EXECUTE,
    FETCH,
    CLOSE
}
