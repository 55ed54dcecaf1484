/*
 * Identifies a metric by a numeric id plus its name, aggregator type and three rollup and
 * hole-handling enums. Both constructors leave the id at 0, and it is set only through setId. All
 * six fields take part in equality, hashing and toString.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * Identity of a metric as registered with the controller: id (0 until registered), name, aggregator type and how the metric rolls up over time, over a tier, and fills holes.
 */
public class RawMetricIdentifier implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * 0 until setId is called, since neither constructor assigns it.
     */
    private long id;
    private String name;
    private String aggregatorType;
    private MetricTimeRollupType timeRollupType;
    private MetricClusterRollupType clusterRollupType;
    private MetricHoleHandlingType holeType;

    public RawMetricIdentifier() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAggregatorType() {
        return aggregatorType;
    }

    public void setAggregatorType(String aggregatorType) {
        this.aggregatorType = aggregatorType;
    }

    public MetricTimeRollupType getTimeRollupType() {
        return timeRollupType;
    }

    public void setTimeRollupType(MetricTimeRollupType timeRollupType) {
        this.timeRollupType = timeRollupType;
    }

    public MetricClusterRollupType getClusterRollupType() {
        return clusterRollupType;
    }

    public void setClusterRollupType(MetricClusterRollupType clusterRollupType) {
        this.clusterRollupType = clusterRollupType;
    }

    public MetricHoleHandlingType getHoleType() {
        return holeType;
    }

    public void setHoleType(MetricHoleHandlingType holeType) {
        this.holeType = holeType;
    }

    /**
     * Sets everything except id, which stays 0.
     */
    public RawMetricIdentifier(String name, String aggregatorType, MetricTimeRollupType timeRollupType,
            MetricClusterRollupType clusterRollupType, MetricHoleHandlingType holeType) {
        this.name = name;
        this.aggregatorType = aggregatorType;
        this.timeRollupType = timeRollupType;
        this.clusterRollupType = clusterRollupType;
        this.holeType = holeType;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        RawMetricIdentifier that = (RawMetricIdentifier) o;
        // Because id is compared, an identifier with id 0 and one with an assigned id are unequal
        // even when every other field matches.
        return id == that.id
                && java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(aggregatorType, that.aggregatorType)
                && java.util.Objects.equals(timeRollupType, that.timeRollupType)
                && java.util.Objects.equals(clusterRollupType, that.clusterRollupType)
                && java.util.Objects.equals(holeType, that.holeType);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // The long id boxes to Long.hashCode, so setting the id changes the hash. An identifier
        // used as a map key before setId can no longer be found under its new hash afterwards.
        result = 31 * result + java.util.Objects.hashCode(id);
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(aggregatorType);
        result = 31 * result + java.util.Objects.hashCode(timeRollupType);
        result = 31 * result + java.util.Objects.hashCode(clusterRollupType);
        result = 31 * result + java.util.Objects.hashCode(holeType);
        return result;
    }

    @Override
    public String toString() {
        // Enum fields print their constant names, or "null" when unset.
        return "RawMetricIdentifier{" + "id=" + id + ", name=" + name + ", aggregatorType=" + aggregatorType + ", timeRollupType=" + timeRollupType + ", clusterRollupType=" + clusterRollupType + ", holeType=" + holeType + "}";
    }
}
