package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * A metric is already tracked under the same name with another aggregation kind.
 */
public class MetricReporterTypeMismatchException extends Exception {

    /**
     * A fixed serial version keeps serialized instances readable while the fields of the class
     * stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public MetricReporterTypeMismatchException(String message) {
        super(message);
    }

    public MetricReporterTypeMismatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
