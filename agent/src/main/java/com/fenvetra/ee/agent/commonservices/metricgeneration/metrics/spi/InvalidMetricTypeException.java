package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * A metric was asked for with an aggregation kind that cannot be tracked this way.
 */
public class InvalidMetricTypeException extends RuntimeException {

    /**
     * Unchecked, unlike the other metric exceptions, so callers need not declare it.
     */
    private static final long serialVersionUID = 1L;

    public InvalidMetricTypeException(String message) {
        super(message);
    }
}
