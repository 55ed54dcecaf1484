package com.fenvetra.ee.controller.api.dto;

/**
 * How an asynchronous transaction's end is found: a method that marks it, or the last thread on the tier.
 */
public enum AsyncTransactionConfigType {
    /**
     * Stored in AsyncTransactionConfig.configType, which may also be null.
     */
    CLASS_METHOD_DEMARCATION,
    LAST_THREAD_ON_TIER
}
