/*
 * Base for info point metric counters. It holds the info point id and builds the metric path
 * prefix for subclasses to extend. Equality depends only on the concrete class and the info point
 * id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;

public abstract class InfoPointPerformanceCounter
{
    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.infopoints.InfoPointPerformanceCounter");
    private final String infoPointID;
    protected AgentRawMetricIdentifier savedMetricId;

    public InfoPointPerformanceCounter(String id)
    {
        infoPointID = id;
    }

    /**
     * Starts at the business transaction monitor name, then adds an IPs link and an IP link
     * carrying the info point id.
     */
    protected CategoryNav generateMetricRoot()
    {
        CategoryNav transactionPrefix =
                new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);

        transactionPrefix.addMetricLink("IPs");
        transactionPrefix.addMetricLink("IP", infoPointID);

        return transactionPrefix;
    }    
    
    /**
     *
     * @return the metric identifier for this counter
     */
    public abstract AgentRawMetricIdentifier generateMetricIdentifier();


    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Comparing classes keeps counters of different subclasses unequal, even when they belong
        // to the same info point.
        if (o == null || getClass() != o.getClass()) return false;

        InfoPointPerformanceCounter that = (InfoPointPerformanceCounter) o;

        // Only the id is compared, so two counters of the same class and info point are equal
        // whatever other fields subclasses hold.
        return infoPointID.equals(that.infoPointID);

    }

    @Override
    public int hashCode()
    {
        // A null id hashes to 0.
        return (infoPointID != null ? infoPointID.hashCode() : 0);
    }
}
