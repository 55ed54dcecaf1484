/*
 * Checked exception declared by IMetricSubscriber.publish, so a failed send must be handled by the
 * caller; it carries a message, a cause, or both.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

/**
 * Sending metric values to the controller failed.
 */
public class MetricSendException extends Exception {

    private static final long serialVersionUID = 1L;

    public MetricSendException(String message) {
        super(message);
    }

    public MetricSendException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetricSendException(Throwable cause) {
        super(cause);
    }
}
