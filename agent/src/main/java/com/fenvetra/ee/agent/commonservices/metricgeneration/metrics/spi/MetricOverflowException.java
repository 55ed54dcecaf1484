package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * No more metrics can be registered: the agent's metric limit is reached.
 */
public class MetricOverflowException extends Exception {

    /**
     * A fixed serial version keeps serialized instances readable across builds with unchanged
     * fields.
     */
    private static final long serialVersionUID = 1L;

    public MetricOverflowException(String message) {
        super(message);
    }

    public MetricOverflowException(String message, Throwable cause) {
        super(message, cause);
    }
}
