/*
 * Per-attribute settings for turning one MBean attribute into a performance counter: the source
 * attribute, the counter name, an optional field name, and the aggregation, time rollup, cluster
 * rollup and hole-handling types. It also carries runtime state for that attribute: an ignore
 * flag, an exception flag and a count of null reads.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

public class AttributeCounterMapping {

    private String attributeName;

    private String counterName;

    private String fieldName;

    /**
     * Defaults apply until a non-null value is set; the enum setters below ignore null, so passing
     * null keeps the current value rather than clearing it.
     */
    private MetricAggregatorType counterType = MetricAggregatorType.AVERAGE;
    private MetricTimeRollupType timeRollupType = MetricTimeRollupType.AVERAGE;
    private MetricClusterRollupType clusterRollupType = MetricClusterRollupType.INDIVIDUAL;
    private MetricHoleHandlingType holeHandlingType = MetricHoleHandlingType.REGULAR_COUNTER;

    private boolean ignore = false;
    private boolean exceptionOccurred = false;
    /**
     * Only grows; there is no reset, and it is an unsynchronized int, so after Integer.MAX_VALUE
     * increments it wraps to a negative value.
     */
    private int numberOfTimesNULLValueWasReturned = 0;

    public int getNumberOfTimesNULLValueWasReturned() {
        return numberOfTimesNULLValueWasReturned;
    }

    public void incrementNumberOfTimesNULLValueWasReturned() {
        this.numberOfTimesNULLValueWasReturned ++;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getCounterName() {
        return counterName;
    }

    public void setCounterName(String counterName) {
        this.counterName = counterName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public MetricAggregatorType getCounterType() {
        return counterType;
    }

    public void setCounterType(MetricAggregatorType counterType) {
        // The null guard keeps the field non-null, so getCounterType never returns null.
        if (counterType != null) {
            this.counterType = counterType;
        }
    }

    public MetricTimeRollupType getTimeRollupType() {
        return timeRollupType;
    }

    public void setTimeRollupType(MetricTimeRollupType timeRollupType) {
        if (timeRollupType != null) {
            this.timeRollupType = timeRollupType;
        }
    }

    public MetricClusterRollupType getClusterRollupType() {
        return clusterRollupType;
    }

    public void setClusterRollupType(MetricClusterRollupType clusterRollupType) {
        if (clusterRollupType != null) {
            this.clusterRollupType = clusterRollupType;
        }
    }

    /**
     * The hole-handling accessors are named setHoleFillType and getHoleFillType but read and write
     * holeHandlingType; like the other enum setters, this one ignores null.
     */
    public void setHoleFillType(MetricHoleHandlingType holeHandlingType) {
        if (holeHandlingType != null) {
            this.holeHandlingType = holeHandlingType;
        }
    }

    public MetricHoleHandlingType getHoleFillType() {
        return holeHandlingType;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public boolean isExceptionOccurred() {
        return exceptionOccurred;
    }

    public void setExceptionOccurred(boolean exceptionOccurred) {
        this.exceptionOccurred = exceptionOccurred;
    }

    @Override
    public String toString() {
        // Prints only the attribute and field names; the counter name and all rollup settings are
        // left out.
        StringBuilder sb = new StringBuilder();
        sb.append("attribute-name=").append(this.attributeName);
        sb.append(", field-name=").append(this.fieldName);
        return sb.toString();
    }

}
