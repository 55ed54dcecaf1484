/*
 * Serves as the cache key and the metric path source for one cross-app counter, identified by exit
 * component, exit type, subtype and counter type. The hash is computed once from all four, and
 * equals compares the same four after the cached hash. generateMetricIdentifier builds a path
 * under the BT monitor with Application Summary, Cross App, an Exit Call qualifier and a To
 * component. It then combines that path with the counter type's id into an
 * AgentRawMetricIdentifier. The recycle flag is set by the holder when an equal counter is already
 * cached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponentHelper;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.IAgentCacheable;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.enums.EnumHelper;

/**
 * Cache key and metric identifier source for cross app exit call metrics
 */
public class CrossAppPerformanceCounter implements IAgentCacheable {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CrossAppPerformanceCounter");
    private final TransactionExitPointType exitType;
    private final String exitPointSubtype;
    
    protected final BTPerformanceCounterType type;
    
    /**
     * Plain, non-volatile field, set through setCanRecycle when the holder finds an equal key
     * already cached.
     */
    protected boolean canRecycleField = false;
    
    private final int hashValue;
    
    private final AExitComponent exitComponent;
    
    
    CrossAppPerformanceCounter( AExitComponent exitComponent, TransactionExitPointType exitType, String exitPointSubtype, BTPerformanceCounterType type) {
        this.exitComponent = exitComponent;
        this.exitType = exitType;
        this.type = type;
        this.exitPointSubtype = exitPointSubtype;
        // The subtype must be non-null or this constructor throws NullPointerException. The exit
        // component's hash must not change afterward, because the cached value is never
        // recomputed.
        hashValue = exitComponent.hashCode() ^ EnumHelper.getHashCode(exitType) ^ exitPointSubtype.hashCode() ^ EnumHelper.getHashCode(type);
    }
    
    public BTPerformanceCounterType getType() {
		return type;
	}
    
    protected CategoryNav generateMetricRoot(){
        
        CategoryNav metricPrefix = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
        
        metricPrefix.addMetricLink("Application Summary");
        metricPrefix.addMetricLink("Cross App");
        
        final String exitQualifier;
        // Generic exit types are named by their subtype in the path; all others use the enum name
        // of the exit type.
        if(ExitTypeConfiguration.isGenericExitType(exitType, exitPointSubtype)){
        	exitQualifier = exitPointSubtype;
        } else {
        	exitQualifier = EnumHelper.getName(exitType, exitType);
        }
        
        // The To segment is formatted from the component together with its id string, so different
        // backends of the same app get separate paths.
        String formattedToComponent = ExitComponentHelper.constructFormattedExitComponentIdentifier(exitComponent, exitComponent.getComponentIdString());
        
        metricPrefix.addMetricLink("Exit Call", exitQualifier);
        metricPrefix.addMetricLink("To", formattedToComponent);
        
        return metricPrefix;
    }

    public AgentRawMetricIdentifier generateMetricIdentifier() {

        CategoryNav metricPrefix = generateMetricRoot();
        
        PerformanceCounter performanceCounter = new PerformanceCounter(metricPrefix, BTPerformanceCounterTypeHelper.getID(type));

        // The guard avoids building the trace string when trace logging is off.
        if(logger.isTraceEnabled())
            logger.trace("CrossApp Metric Generated ["+performanceCounter.getStringRepresentation()+"]");
        
        // The counter type is passed again, alongside the path string, to build the final
        // identifier.
        return MetricCounterUtil.generateMetricIdentifier(performanceCounter.getStringRepresentation(), type);
        
    }
    
    @Override
    public int hashCode() {
        return hashValue;
    }

    @Override
    public boolean equals(Object o) {
        boolean bReturn = this == o;

        if (!bReturn && o instanceof CrossAppPerformanceCounter) {
        	final CrossAppPerformanceCounter other = (CrossAppPerformanceCounter) o;
            // The cached hash is compared first as a cheap rejection. Enums are compared by
            // identity, and the subtype and component by equals.
            bReturn = hashValue == other.hashValue && this.exitType == other.exitType
            		&& this.exitPointSubtype.equals(other.exitPointSubtype)
            		&& this.type == other.type    
            		&& this.exitComponent.equals(other.exitComponent);
        }

        return bReturn;
    }

    /**
     * Nothing is held that needs releasing.
     */
    public void release() {

    }

    /**
     * Only records the flag; acting on it is left to whoever reads canRecycle.
     */
    public void setCanRecycle(boolean canRecycle) {
        this.canRecycleField = canRecycle;
    }

    public boolean canRecycle() {
        return canRecycleField;
    }
}
