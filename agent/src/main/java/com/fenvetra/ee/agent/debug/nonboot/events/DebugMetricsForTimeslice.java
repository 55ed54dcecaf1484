/*
 * Takes a one-time snapshot of a timeslice's start time and its registered metric values, keyed by
 * metric name, in a serializable form.
 */
package com.fenvetra.ee.agent.debug.nonboot.events;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.RawMetrics;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *  has the metric data for a given timeslice
 */
public class DebugMetricsForTimeslice implements Serializable
{
    private static final long serialVersionUID = -7320827353369401746L;
    private final Map<String, RawMetricValue> metrics;
    private final Date date;
    public DebugMetricsForTimeslice(MetricsForTimeslice timeslice)
    {
        date = timeslice.getTimesliceStartTimestamp();
        metrics = convert(timeslice.getMetrics());
    }
    public Map<String, RawMetricValue> getMetrics()
    {
        return metrics;
    }

    public Date getDate()
    {
        // A new Date is built on each call, so a caller that mutates the returned object doesn't
        // change the stored timestamp.
        return new Date(ClockUtils.getTime(date));
    }
    private Map<String, RawMetricValue> convert(RawMetrics metrics)
    {
        Map<String, RawMetricValue> map = new HashMap<String, RawMetricValue>();
        // Only registered metrics are copied. If two share a name, the one reached later in
        // iteration replaces the earlier, e.g. two entries named x leave only the second value
        // under x.
        for (AgentRawMetricData regMetric: metrics.getRegisteredMetrics())
        {
            map.put(regMetric.getMetricIdentifier().getName(), regMetric.getMetricValue());
        }
        return map;
    }
}
