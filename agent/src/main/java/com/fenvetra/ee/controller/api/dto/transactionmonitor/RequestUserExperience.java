package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * How a request went for its user, from best to worst.
 */
public enum RequestUserExperience {
    /**
     * Declared from best to worst, so compareTo ranks them in that order; a new constant must go
     * where it fits in that order.
     */
    NORMAL,
    SLOW,
    VERY_SLOW,
    STALL,
    ERROR
}
