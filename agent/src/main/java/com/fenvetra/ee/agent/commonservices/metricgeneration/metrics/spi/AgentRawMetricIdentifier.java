package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;

import java.io.Serializable;

/**
 * A metric as the agent knows it: its full name (e.g. {@code Agent|Agent Channels|App Config Poll}),
 * how its values are combined within a timeslice, across time and across nodes, how missing
 * timeslices count, and the id the controller gave it (0 until registered). Two identifiers are
 * equal when their names are equal.
 */
public class AgentRawMetricIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final MetricAggregatorType aggregatorType;
    private final MetricTimeRollupType timeRollupType;
    private final MetricClusterRollupType clusterRollupType;
    private final MetricHoleHandlingType holeHandlingType;
    /**
     * Volatile, so a setId on one thread is seen by readers on others. It keeps the default 0
     * until registration.
     */
    private volatile long id;

    public AgentRawMetricIdentifier(String name, MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollupType,
                                    MetricClusterRollupType clusterRollupType, MetricHoleHandlingType holeHandlingType) {
        // The name is the only required field because equals and hashCode rest on it. The kinds
        // may be null.
        if (name == null) {
            throw new IllegalArgumentException("metric name must not be null");
        }
        this.name = name;
        this.aggregatorType = aggregatorType;
        this.timeRollupType = timeRollupType;
        this.clusterRollupType = clusterRollupType;
        this.holeHandlingType = holeHandlingType;
    }

    public String getName() {
        return name;
    }

    public MetricAggregatorType getAggregatorType() {
        return aggregatorType;
    }

    public MetricTimeRollupType getTimeRollupType() {
        return timeRollupType;
    }

    public MetricClusterRollupType getClusterRollupType() {
        return clusterRollupType;
    }

    public MetricHoleHandlingType getHoleHandlingType() {
        return holeHandlingType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isRegistered() {
        // Only positive ids count as registered; both 0 and negative values mean not registered.
        return id > 0;
    }

    /**
     * The form sent to the controller to register the metric.
     */
    public RawMetricIdentifier toDTO() {
        // A null aggregator kind is sent as null rather than as an enum name.
        RawMetricIdentifier dto = new RawMetricIdentifier(name, aggregatorType == null ? null : aggregatorType.name(),
                timeRollupType, clusterRollupType, holeHandlingType);
        // The current id goes along, which is 0 when the metric is not registered yet.
        dto.setId(id);
        return dto;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only the name is compared. Identifiers that differ in kinds or id are still equal and
        // hash alike.
        return o instanceof AgentRawMetricIdentifier && name.equals(((AgentRawMetricIdentifier) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + " [" + aggregatorType + ", " + timeRollupType + ", " + clusterRollupType + ", "
                + holeHandlingType + (id > 0 ? ", id=" + id : "") + "]";
    }
}
