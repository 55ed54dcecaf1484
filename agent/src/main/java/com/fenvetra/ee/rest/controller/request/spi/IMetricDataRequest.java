package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.rest.controller.request.MetricDataPoint;

import java.util.Date;

/**
 * One timeslice of metric values for registered metrics.
 */
public interface IMetricDataRequest extends IAppAgentRequest {

    /**
     * The start of the timeslice, not its end.
     */
    void setTimestamp(Date timesliceStartTimestamp);

    void addMetric(MetricDataPoint metricData);

    int getMetricCount();
}
