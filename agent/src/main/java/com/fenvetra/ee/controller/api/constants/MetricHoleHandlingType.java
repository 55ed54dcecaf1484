package com.fenvetra.ee.controller.api.constants;

/**
 * How an interval without a reported value is treated: a regular or rate counter is filled with zero; a no-zero-fill counter stays empty.
 */
public enum MetricHoleHandlingType {
    REGULAR_COUNTER,
    RATE_COUNTER,
    NO_ZEROFILL_COUNTER
}
