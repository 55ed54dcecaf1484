/*
 * Builds the request that sends one timeslice of metric values, or wraps the controller's answer
 * to it. The sending constructor stores the metrics list under its key, and addMetric then fills
 * that list. The receiving constructor adds each failed answer to a counter shared by all
 * instances, which getMetricDataRequestErrorCount reads.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IMetricDataRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Metric values of one timeslice (request path {@value #PATH}): {@code timestamp} (timeslice
 * start) and {@code metrics}. The answer is a plain status.
 */
public class MetricDataBinaryRequest extends AControllerRequest implements IMetricDataRequest {

    public static final String PATH = "metrics/data";

    /** Answers that reported a failure since the agent started. */
    private static final AtomicInteger METRIC_DATA_REQUEST_ERROR_COUNT = new AtomicInteger();

    private final List<MetricDataPoint> metrics = new ArrayList<MetricDataPoint>();

    public MetricDataBinaryRequest(String controllerHost, int port, String machineId, ILogger logger) {
        super(logger, controllerHost, port, machineId);
        put("metrics", metrics);
    }

    public MetricDataBinaryRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        super(response, logger);
        // Each wrapped answer is checked once, here, so each non-success answer adds exactly one
        // to the count.
        if (!isStatusSuccess()) {
            // AtomicInteger lets answers wrapped on different threads increment the count without
            // losing updates.
            METRIC_DATA_REQUEST_ERROR_COUNT.incrementAndGet();
        }
    }

    public static int getMetricDataRequestErrorCount() {
        return METRIC_DATA_REQUEST_ERROR_COUNT.get();
    }

    @Override
    protected String getRequestPath() {
        return PATH;
    }

    @Override
    public void setTimestamp(Date timesliceStartTimestamp) {
        // The timeslice start is sent as milliseconds since the epoch; a null Date is stored as
        // null.
        put("timestamp", timesliceStartTimestamp == null ? null : Long.valueOf(timesliceStartTimestamp.getTime()));
    }

    @Override
    public void addMetric(MetricDataPoint metricData) {
        // Null points are dropped, so getMetricCount counts only non-null points.
        if (metricData != null) {
            metrics.add(metricData);
        }
    }

    @Override
    public int getMetricCount() {
        return metrics.size();
    }
}
