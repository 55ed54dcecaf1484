package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * No aggregator is registered for the metric asked for.
 */
public class MetricUnavailableException extends Exception {

    /**
     * A fixed serial version keeps serialized instances of this exception readable.
     */
    private static final long serialVersionUID = 1L;

    public MetricUnavailableException(String message) {
        super(message);
    }

    public MetricUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
