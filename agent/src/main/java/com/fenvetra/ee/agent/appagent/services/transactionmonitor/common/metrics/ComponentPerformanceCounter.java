/*
 * Builds the metric path for one performance counter of a reporting component, optionally scoped
 * to an async activity id, and turns it into a raw metric identifier. generateMetricRoot lays out
 * the path prefix. generateMetricIdentifier adds the counter type's id to that prefix and converts
 * the result. equals and hashCode let instances act as map keys, and recycle resets every field to
 * its default.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.IAgentCacheable;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.enums.EnumHelper;

/**
 * The ComponentPerformanceCounter is a class that represents a unique combination of
 * reporting component, {@link BTPerformanceCounterType} and optional async activity id.
 * An instance of this class can be used to generate an AgentRawMetricIdentifier.
 */
public class ComponentPerformanceCounter implements IAgentCacheable {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ComponentPerformanceCounter");
    private static final AgentRawMetricIdentifier[] NO_METRIC_IDS = new AgentRawMetricIdentifier[0];
    /**
     * ID of the component the counter reports for
     */
    protected long reportingComponentID;
    /**
     * Counter type: its id from BTPerformanceCounterTypeHelper becomes the counter part of the
     * generated metric, and it also drives hashing and equality.
     */
    protected BTPerformanceCounterType type;
    /**
     * Tells whether this instance may be recycled; it starts false and recycle sets it back to
     * false.
     */
    protected boolean canRecycleField = false;
    /**
     * Optional async activity id, added to the metric path when present
     */
    protected String asyncActivityAddId;


    public ComponentPerformanceCounter(long reportingComponentID,
                                       String asyncActivityAddId, //may be null
                                       BTPerformanceCounterType type) {
        this.reportingComponentID = reportingComponentID;
        this.type = type;
        this.asyncActivityAddId = asyncActivityAddId;
    }

    public long getReportingComponentID() {
        return reportingComponentID;
    }

    public BTPerformanceCounterType getType() {
        return type;
    }

    /**
     * Produces Application Summary / Component <id>, plus Th <async id> only when an async
     * activity id is set. Counters of the same component with and without an async activity
     * therefore get separate metrics.
     */
    protected CategoryNav generateMetricRoot() {
        CategoryNav transactionPrefix = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
        transactionPrefix.addMetricLink("Application Summary");
        transactionPrefix.addMetricLink("Component", String.valueOf(reportingComponentID));
        if (null != asyncActivityAddId && asyncActivityAddId != null) {
            transactionPrefix.addMetricLink("Th", asyncActivityAddId);
        }
        return transactionPrefix;
    }

    /**
     * The base counter has no extra identifiers, so it returns the shared empty array instead of
     * allocating one per call.
     */
    public AgentRawMetricIdentifier[] generateOtherMetricIdentifiers() {
        return NO_METRIC_IDS;
    }

    /**
     * Takes the prefix from generateMetricRoot, so a subclass that overrides that method also
     * changes the path built here.
     */
    public AgentRawMetricIdentifier generateMetricIdentifier() {
        CategoryNav metricPrefix = generateMetricRoot();
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, BTPerformanceCounterTypeHelper.getID(type));
        if (logger.isTraceEnabled()) logger.trace("Component Performance counter generated [" + counterString + "]");

        return MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), type);
    }


    /**
     * Only the type and the async id go into the hash; with a null async id the result is the
     * type's hash alone. Counters for different components but the same type share a hash, and
     * equals tells them apart by component id.
     */
    public int hashCode() {
        int result = EnumHelper.getHashCode(type);
        if (null != asyncActivityAddId) {
            result = 37 * result + asyncActivityAddId.hashCode();
        }
        return result;
    }


    public boolean equals(Object o) {
        if (!(o instanceof ComponentPerformanceCounter)) {
            return false;
        }

        ComponentPerformanceCounter other = (ComponentPerformanceCounter) o;
        if (this.reportingComponentID != other.getReportingComponentID()) {
            return false;
        }
        if (this.type != other.getType()) {
            return false;
        }
        // Null-aware comparison, so two counters that both lack an async id match at this step.
        if (!EqualsUtil.safeCompareObjects(this.asyncActivityAddId, other.asyncActivityAddId)) {
            return false;
        }
        return true;
     }

    public String toString() {
        return "Component Counter [" + EnumHelper.getName(this.type, this.type) + "]";
    }

    public void release() {

    }

    /**
     * Puts the instance back into an empty state with a null type; getType returns null until the
     * fields are set again.
     */
    protected void recycle() {
        reportingComponentID = 0;
        type = null;
        asyncActivityAddId = null;
        canRecycleField = false;
    }

    public void setCanRecycle(boolean canRecycle) {
        this.canRecycleField = canRecycle;
    }

    public boolean canRecycle() {
        return canRecycleField;
    }


}
