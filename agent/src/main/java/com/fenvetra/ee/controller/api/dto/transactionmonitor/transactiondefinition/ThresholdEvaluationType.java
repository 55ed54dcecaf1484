package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * How a slow request threshold is evaluated: a fixed time, standard deviations above the moving average, or a percentage above it.
 */
public enum ThresholdEvaluationType {
    STATIC,
    STANDARD_DEVIATION,
    PERCENTAGE_DEVIATION
}
