/*
 * Identifies one application-level metric by its BTPerformanceCounterType and builds its metric
 * path under the monitor name and "Application Summary". generateMetricIdentifier builds the path
 * from generateMetricRoot, so a subclass can change the prefix. The component variant builds its
 * own prefix instead. Equality and hashing use only the type, so counters with the same type act
 * as the same map key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.enums.EnumHelper;

public class ApplicationPerformanceCounter {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ApplicationPerformanceCounter");

    protected final BTPerformanceCounterType type;

	public ApplicationPerformanceCounter(BTPerformanceCounterType type)
	{
		this.type = type;
	}

    public BTPerformanceCounterType getType() {
        return type;
    }

    /**
     * Overridable root of the metric path, used only by generateMetricIdentifier.
     */
    protected CategoryNav generateMetricRoot() {
        CategoryNav transactionPrefix = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
        transactionPrefix.addMetricLink("Application Summary");
        return transactionPrefix;
    }

	public AgentRawMetricIdentifier generateMetricIdentifier()
	{
        CategoryNav metricPrefix = generateMetricRoot();
        // The counter type's id becomes the last element of the path.
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, BTPerformanceCounterTypeHelper.getID(type));
        if (logger.isTraceEnabled()) {
            logger.trace("Application Counter Generated [" + counterString + "]");
        }
		return MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), this.type);
	}

    /**
     * Adds a "Component" link with the given id, and appends the type id to the string form
     * directly rather than calling generateMetricRoot. The result is always a one-element array.
     */
    public AgentRawMetricIdentifier[] generateComponenetMetricIdentifier(long componenetID) {
        CategoryNav metricPrefix =  new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
        metricPrefix.addMetricLink("Application Summary");
        metricPrefix.addMetricLink("Component", String.valueOf(componenetID));
        return new AgentRawMetricIdentifier[]{MetricCounterUtil.generateMetricIdentifier(metricPrefix.getStringRepresentation()  + BTPerformanceCounterTypeHelper.getID(type), this.type)};
    }

    @Override
    public int hashCode() {
        // A null type hashes to the constant 17, consistent with equals, since two null-type
        // counters compare equal.
        if (this.type == null) {
            return 17;
        }
        return EnumHelper.getHashCode(this.type);
    }

    @Override
    public boolean equals(Object obj) {
        // Any instance of this class or of a subclass passes this check, so a subclass with the
        // same type compares equal to a base counter.
        if(!(obj instanceof ApplicationPerformanceCounter)) {
            return false;
        }

        ApplicationPerformanceCounter otherCounter = (ApplicationPerformanceCounter) obj;
        if(this.type != otherCounter.getType()) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Application Counter [" + EnumHelper.getName(this.type, this.type) + "]";
	}
}
