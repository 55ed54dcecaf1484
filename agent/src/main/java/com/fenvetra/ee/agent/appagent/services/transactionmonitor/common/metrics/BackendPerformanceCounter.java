/*
 * A cacheable counter for one backend exit point that turns an exit type, an optional subtype and
 * a counter type into a raw metric identifier. The path starts at the business-transaction monitor
 * root, then "Application Summary" and "Backends". It then takes the backend name and, last, the
 * counter's name from BTPerformanceCounterTypeHelper. release and the recycle flag let a cache
 * clear instances and reuse them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.IAgentCacheable;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

public class BackendPerformanceCounter implements IAgentCacheable {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BackendPerformanceCounter");
    protected BTPerformanceCounterType counterType;
    protected TransactionExitPointType exitType;

    protected String exitSubtype;
    /**
     * Starts false and is reset to false by release; only setCanRecycle turns it on.
     */
    protected boolean canRecycleField = false;

    public BackendPerformanceCounter(TransactionExitPointType exitType, String exitSubtype, BTPerformanceCounterType counterType) {
        this.exitType = exitType;
        this.exitSubtype = exitSubtype;
        this.counterType = counterType;
        this.canRecycleField = false;
    }

    public BTPerformanceCounterType getType() {
        return this.counterType;
    }

    public TransactionExitPointType getExitType(){
        return exitType;
    }

    public AgentRawMetricIdentifier generateMetricIdentifier() {
        CategoryNav metricPrefix = generateMetricRoot();
        // The counter name can be null when the type has no entry in the helper's table.
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, BTPerformanceCounterTypeHelper.getID(counterType));
        if (logger.isTraceEnabled()) {
            logger.trace("Backend Performance counter generated [" + counterString + "]");
        }
        return MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), counterType);
    }

    /**
     * The backend segment is the subtype when ExitTypeConfiguration treats the pair as generic,
     * and the exit type's string form otherwise. For example, a non-generic type T with counter
     * CALLS_PER_MIN yields the monitor root, "Application Summary", "Backends", T's string, then
     * "Calls per Minute".
     */
    protected CategoryNav generateMetricRoot() {
        CategoryNav transactionPrefix = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
        transactionPrefix.addMetricLink("Application Summary");
        transactionPrefix.addMetricLink("Backends");
        if (ExitTypeConfiguration.isGenericExitType(exitType, exitSubtype)) {
            transactionPrefix.addMetricLink(exitSubtype);
        } else {
           transactionPrefix.addMetricLink(exitType.toString());
        }

        return transactionPrefix;
    }

    /**
     * Clears all three identity fields and the recycle flag; nothing in this class sets the
     * identity fields again.
     */
    public void release() {
        this.exitSubtype = null;
        this.exitType = null;
        this.counterType = null;
        this.canRecycleField = false;
    }

    public void setCanRecycle(boolean canRecycle) {
        this.canRecycleField = canRecycle;
    }

    public boolean canRecycle() {
        return canRecycleField;
    }
}
