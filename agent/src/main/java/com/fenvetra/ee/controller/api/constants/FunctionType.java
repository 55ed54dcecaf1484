package com.fenvetra.ee.controller.api.constants;

/**
 * Which value of a metric a policy condition looks at.
 */
public enum FunctionType {
    VALUE,
    MIN,
    MAX,
    SUM,
    COUNT,
    CURRENT,
    RATE,
    /**
     * These last two are the only functions named for a baseline.
     */
    BASELINE_STANDARD_DEVIATION,
    BASELINE_PERCENTAGE
}
