package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.enums.EnumHelper;

/**
 * This class represents a metric which needs to be captured while an incoming component has accepted
 * an invocation from another component. This metric should contain the following metrics:
 * 
 * <BR>Average Response Time, Errors Per Minute, Calls Per Minute 
 * <BR>from one component to another.
 * <BR>for an exit point of a particular subtype(e.g. web for HTTP/Socket)
 * 
 */
public class ComponentIncomingExitCallPerformanceCounter extends ComponentPerformanceCounter {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ComponentIncomingExitCallPerformanceCounter");
	
    private final String fromComponent;
    private final TransactionExitPointType exitType;
    private final String exitSubtype;
    
    /**
     * Construct a counter for calls coming in from the given component.
     */
    public ComponentIncomingExitCallPerformanceCounter(long reportingComponentID, String asyncActivityAddId, 
                                                BTPerformanceCounterType type, String fromComponent, 
                                                TransactionExitPointType exitType, String exitSubtype) 
    {
        super(reportingComponentID, asyncActivityAddId, type);
        this.exitType = exitType;
        this.exitSubtype = exitSubtype;
        this.fromComponent = fromComponent;
    }
    /**
     * @return the fromComponent
     */
    public String getFromComponent() {
        return fromComponent;
    }

    /**
     * @return the toComponent
     */
    public String getToComponentWithAsyncActivityIds() {
        // The async activity id is appended directly with no separator; for example, component 12
        // with id "a7" gives "12a7".
        StringBuilder sb = new StringBuilder();
        sb.append(reportingComponentID);
        if (null != asyncActivityAddId) {
            sb.append(asyncActivityAddId);
        }
        return sb.toString();
    }

    /**
     * Path is root, then "Exit Call" (subtype for generic types, otherwise the type name), then
     * "From".
     */
    @Override
    public AgentRawMetricIdentifier generateMetricIdentifier() {
    	CategoryNav metricPrefix =  generateMetricRoot();
        //Generic exit types use exitSubtype as the display name; otherwise the exit type name is used.
        String exitCallCategoryValue;
    	if(ExitTypeConfiguration.isGenericExitType(exitType, exitSubtype)){
    		exitCallCategoryValue = exitSubtype;
    	}else{
    		exitCallCategoryValue = EnumHelper.getName(exitType, exitType);
    	}
    	metricPrefix.addMetricLink("Exit Call", exitCallCategoryValue);
       
    	metricPrefix.addMetricLink("From", fromComponent);
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, BTPerformanceCounterTypeHelper.getID(type));
        if(logger.isDebugEnabled()) {
            logger.debug("Component " + this.exitType +  "In comming Exit call counter created [" + counterString.getStringRepresentation() + "]");
        }
        return MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), type);
    }
    
    /**
     * Hashes only the parent key and fromComponent, while equals also compares exitType, exitSubtype
     * and the async id; equal objects still hash equally.
     */
    @Override
    public int hashCode() 
    {
        int superCode = super.hashCode();
        int result = 17;
        result = 37 * result + superCode;
        if (fromComponent != null) 
        {
            result = 37 * result + fromComponent.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object object) 
    {
        if (!(object instanceof ComponentIncomingExitCallPerformanceCounter)) 
        {
            return false;
        }
        ComponentIncomingExitCallPerformanceCounter other = (ComponentIncomingExitCallPerformanceCounter) object;
        if (super.equals(other)) 
        {
            // fromComponent may be null here, as hashCode allows.
            if (!EqualsUtil.safeCompareObjects(this.fromComponent, other.getFromComponent())) 
            {
                return false;
            }
            if (this.exitType != other.exitType) {
                return false;
            }
            if (!(EqualsUtil.safeCompareObjects(this.asyncActivityAddId, other.asyncActivityAddId))) {
                return false;
            }
            if (!EqualsUtil.safeCompareObjects(this.exitSubtype, other.exitSubtype)) {
                return false;
            }
        } 
        else 
        {
            return false;
        }
        return true;
    }

    public String toString() 
    {
        return super.toString() + "Exit Call From[" + this.getFromComponent() + "] to [" + this.getToComponentWithAsyncActivityIds() + "]";
    } 
}
