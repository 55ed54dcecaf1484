/*
 * Identifies one metric reported for a business transaction by the reporting component's ID and a
 * counter type, and turns that pair into a metric identifier. generateMetricIdentifier builds the
 * metric-tree path under the BT and component through generateBTMetricRoot, adds the counter type
 * through createPerformanceCounter, and passes the resulting string and the type to
 * MetricCounterUtil. Instances can be reused per thread: the static get methods take the thread's
 * cached instance when one exists, and release returns an instance to the cache only after
 * setCanRecycle(true).
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLinkHelper;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.IAgentCacheable;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.List;

/**
 * This base class represents a performance counter that can be reported for a BT.
 *
 */
public class BTPerformanceCounter implements IAgentCacheable {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BTPerformanceCounter");
    protected long reportingComponentID;
    protected BTPerformanceCounterType type;
    protected boolean incompleteMetricName;
    /**
     * Optional chain of component links placed in the metric path between the BT and the
     * component; it is null when the two-argument constructor or get is used.
     */
    protected List<ComponentLink> callerChain;


    public BTPerformanceCounter(long reportingComponentID, BTPerformanceCounterType type) {
        this.reportingComponentID = reportingComponentID;
        this.type = type;
    }


    public BTPerformanceCounter(long reportingComponentID, BTPerformanceCounterType type, List<ComponentLink> callerChain) {
        this(reportingComponentID, type);
        this.callerChain = callerChain;
    }


    public long getReportingComponentID() {
        return reportingComponentID;
    }


    public BTPerformanceCounterType getType() {
        return type;
    }


    public List<ComponentLink> getCallerChain() {
        return callerChain;
    }

    public boolean hasIncompleteMetricName() {
        return incompleteMetricName;
    }

    /**
     * Equality and hash use only the component ID and type, so counters that differ only in caller
     * chain are equal; because get and recycle overwrite these fields, a released instance must
     * not stay as a key in a hash collection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BTPerformanceCounter that = (BTPerformanceCounter) o;

        if (reportingComponentID != that.reportingComponentID) return false;
        if (type != that.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit ID into 32 bits by XORing its two halves before mixing in the type.
        int result = (int) (reportingComponentID ^ (reportingComponentID >>> 32));
        result = 31 * result + EnumHelper.getHashCode(type);
        return result;
    }

    @Override
    public String toString() {
        return EnumHelper.getName(type, type);
    }

    /**
     * Generates the BT Metric Category Nav Prefix.  All metrics generated for the BT will share this prefix.
     *
     * @param btID The id of the BT.
     * @return The prefix location for the BT metrics.
     */
    protected CategoryNav generateBTMetricRoot(long btID) {
        // The path runs monitor name, then BTs, then BT with the ID; for example, BT 42 with no
        // chain ends in BT 42 followed by Component and the component ID.
        CategoryNav transactionPrefix = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
        transactionPrefix.addMetricLink("BTs");
        transactionPrefix.addMetricLink("BT", String.valueOf(btID));

        boolean isThreadLinkAlreadyAdded = false;
        if (callerChain != null) {
            ComponentLinkHelper.addToMetricString(transactionPrefix, callerChain);

            if (!callerChain.isEmpty()) {
                // the component link is skipped if the last link already captures a thread fork
                ComponentLink lastCL = callerChain.get(callerChain.size() - 1);
                isThreadLinkAlreadyAdded = lastCL.isCapturingThreadFork();
            }
        }

        // With a null or empty chain, the component link is always added.
        if (!isThreadLinkAlreadyAdded)
            transactionPrefix.addMetricLink("Component", String.valueOf(reportingComponentID));

        return transactionPrefix;
    }

    public AgentRawMetricIdentifier generateMetricIdentifier(long btID) {
        CategoryNav metricPrefix = generateBTMetricRoot(btID);
        PerformanceCounter counterString = createPerformanceCounter(metricPrefix);
        if (logger.isTraceEnabled())
            logger.trace("BT Metric Generated [" + counterString.getStringRepresentation() + "]");
        return MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), type);
    }

    /**
     * Creates the PerformanceCounter object for this BTPerformanceCounter.
     *
     * @param metricPrefix The Prefix that represents the location of the BT in the metric tree.
     * @return The PerformanceCounter that represents this BTPerformanceCounter.
     */
    protected PerformanceCounter createPerformanceCounter(CategoryNav metricPrefix) {
        return new PerformanceCounter(metricPrefix, BTPerformanceCounterTypeHelper.getID(type));
    }

    public MetricAggregatorType getAggregatorType() {
        return MetricCounterUtil.getMetricAggregatorType(type);
    }


    // reuses the instance cached for this thread, if any
    public static BTPerformanceCounter get(long reportingComponentID, BTPerformanceCounterType type, List<ComponentLink> callerChain) {
        BTPerformanceCounter cachedCounter = cache.get();
        if (cachedCounter == null) return new BTPerformanceCounter(reportingComponentID, type, callerChain);

        // The slot is cleared before reuse, so two get calls on one thread with no release in
        // between return distinct instances.
        cache.set(null);

        cachedCounter.reportingComponentID = reportingComponentID;
        cachedCounter.type = type;
        cachedCounter.callerChain = callerChain;
        return cachedCounter;
    }

    public static BTPerformanceCounter get(long reportingComponentID, BTPerformanceCounterType type) {
        return get(reportingComponentID, type, null);
    }

    /**
     * canRecycleField is false on new instances and is cleared by recycle, so an owner must call
     * setCanRecycle(true) after each get for release to keep the instance; otherwise, or if the
     * slot is already taken, the instance is not cached.
     */
    public void release()
    {
        // hand this instance back to the thread's cache if that slot is free
        if (canRecycleField && cache.get() == null)
        {
            recycle();
            cache.set(this);
        }
        
    }

    /**
     * Resets the instance to a neutral state with ID -1, type NO_OP, no chain and both flags
     * false; subclasses that add state can override this.
     */
    protected void recycle() {
        callerChain = null;
        canRecycleField = false;
        incompleteMetricName = false;
        reportingComponentID = -1;
        type = BTPerformanceCounterType.NO_OP;
    }
    
    protected boolean canRecycleField = false;

    public void setCanRecycle(boolean canRecycle)
    {
        canRecycleField = canRecycle;
    }

    public boolean canRecycle()
    {
        return canRecycleField;
    }

    /**
     * Holds at most one spare instance per thread.
     */
    private static ClearableThreadLocal<BTPerformanceCounter> cache = new ClearableThreadLocal();


}
