/*
 * Identifies one custom info point metric by adding an aggregation type and a counter name to the
 * inherited info point counter. generateMetricIdentifier builds the metric path from the inherited
 * root plus the counter name. It turns that path into a raw identifier tagged with the type and
 * caches the result in the inherited savedMetricId. equals and hashCode compare instances by
 * value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.enums.EnumHelper;

public class CustomInfoPointMetricPerformanceCounter extends InfoPointPerformanceCounter
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.infopoints.CustomInfoPointMetricPerformanceCounter");
    /**
     * Aggregation applied to the metric, either sum or average; used in both equals and hashCode.
     */
    private final CustomInfoPointPerformanceCounterType type;
    /**
     * Last segment of the metric path; it is compared in equals but not mixed into hashCode.
     */
    private String counterName;

    public CustomInfoPointMetricPerformanceCounter(String id,
                                                   CustomInfoPointPerformanceCounterType type,
                                                   String counterName)
    {
        super(id);
        this.type = type;
        this.counterName = counterName;
    }

    @Override
    public AgentRawMetricIdentifier generateMetricIdentifier()
    {
        // The identifier is built only once, and later calls return the cached value, so a root
        // that changes after the first call is not reflected.
        if(savedMetricId == null)
        {
            final CategoryNav metricPrefix = generateMetricRoot();
            PerformanceCounter counterString = new PerformanceCounter(metricPrefix, counterName);

            if(logger.isTraceEnabled())
            {
                logger.trace("Application Counter Generated [" + counterString + "]");
            }

            savedMetricId = MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), type);
        }

        return savedMetricId;
    }

    public int hashCode()
    {
        int result = super.hashCode();
        // A null type hashes as 17; otherwise EnumHelper supplies the enum's hash, which is folded
        // in with the multiply-by-31 step.
        result = 31 * result + (type == null ? 17 : EnumHelper.getHashCode(type));
        return result;
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Requires an exact class match, so an instance never equals a parent-class instance or
        // another subclass even when the parent fields agree.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        if (!super.equals(o))
        {
            return false;
        }

        CustomInfoPointMetricPerformanceCounter that = (CustomInfoPointMetricPerformanceCounter) o;

        // Equality adds counterName and type to the parent's fields, matching the fields used by
        // hashCode.
        return counterName.equals(that.counterName) && type == that.type;
    }
}
