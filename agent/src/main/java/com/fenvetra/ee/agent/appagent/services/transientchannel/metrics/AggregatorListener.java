/*
 * Base for the listeners that stream a single metric. The constructor registers the listener with
 * its aggregator through setMetricListener, and the aggregator then feeds it values through
 * report. Subclasses implement getData, which the streaming collector polls once per cycle to get
 * the period's RawMetricValue, or null when there is nothing to send.
 */
package com.fenvetra.ee.agent.appagent.services.transientchannel.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricListener;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.logging.ILogger;

public abstract class AggregatorListener implements IMetricListener {
    protected final IMetricAggregator metricAgg;
    protected final String path;
    protected final Long metricId;
    /**
     * This rollup type is copied into every StreamingMetricData the collector builds for this
     * metric.
     */
    private MetricTimeRollupType type;

    public AggregatorListener(String path, Long metricId, IMetricAggregator metricAggregator, MetricTimeRollupType rollupType) {
        this.path = path;
        this.metricId = metricId;
        this.metricAgg = metricAggregator;
        // From this point on, the aggregator holds a reference to this listener.
        this.metricAgg.setMetricListener(this);
        this.type = rollupType;
    }

    public String getPath() {
        return path;
    }

    public Long getMetricId() {
        return metricId;
    }

    public abstract RawMetricValue getData(ILogger logger);

    public MetricTimeRollupType getType() {
        return type;
    }

    public void setType(MetricTimeRollupType type) {
        this.type = type;
    }
}
