package com.fenvetra.ee.controller.api.constants;

/**
 * How a metric's values are rolled up over time: averaged, summed, or the latest value kept.
 */
public enum MetricTimeRollupType {
    /**
     * AVERAGE is declared first, so it has ordinal 0.
     */
    AVERAGE,
    SUM,
    CURRENT
}
