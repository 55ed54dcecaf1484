/*
 * Checked, so callers of registerMetrics, which declares it, must catch it or pass it on; it
 * carries a message, a cause, or both.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

/**
 * Registering metrics with the controller failed.
 */
public class MetricRegistrationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MetricRegistrationException(String message) {
        super(message);
    }

    public MetricRegistrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetricRegistrationException(Throwable cause) {
        super(cause);
    }
}
