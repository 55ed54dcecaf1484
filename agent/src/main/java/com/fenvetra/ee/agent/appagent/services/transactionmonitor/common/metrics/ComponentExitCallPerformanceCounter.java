/*
 * Identifies one outgoing exit call metric and builds its metric path. The path is the reporting
 * component's root, then an "Exit Call" link named by the custom exit point id, subtype or exit
 * type, then a "To" link for the target. For a target that is not a foreign component, the counter
 * also yields one extra identifier under the backends prefix. equals and hashCode let instances
 * serve as aggregation keys, and get, release and recycle reuse one instance per thread through a
 * thread-local slot.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponentHelper;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.enums.EnumHelper;

/**
 * This class represents a metric which needs to be captured while forwarding a request to another component,
 * keyed by the exit type and the component being called.
 */
public class ComponentExitCallPerformanceCounter extends ComponentPerformanceCounter 
{
    /**
     * Counter for one exit call, keyed for equality by the parent key plus exit type, subtype,
     * custom exit point id and target component.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ComponentExitCallPerformanceCounter");
    /**
     * These key fields are protected and not final because get overwrites them when it hands out a
     * recycled instance.
     */
    protected TransactionExitPointType exitType;
    protected String exitPointSubtype;
    protected String toComponent;

    
    /**
     * Custom exit point id; when set it is used as the exit call name in the metric path.
     */
    protected String customExitPointId;
    protected AExitComponent exitComponent;
    
    /**
     * Construct an exit call counter without a custom exit point id.
     */
    public ComponentExitCallPerformanceCounter(long reportingComponentID, String asyncActivityAddId, 
                                                BTPerformanceCounterType type, TransactionExitPointType exitPointType, 
                                                String exitPointSubtype, String toComponent, AExitComponent exitComponent) 
    {
        // customExitPointId is left null, so the metric path is named from the exit type or
        // subtype.
        super(reportingComponentID, asyncActivityAddId, type);
        this.exitType = exitPointType;
        this.exitPointSubtype = exitPointSubtype; 
        this.toComponent = toComponent;
        this.exitComponent = exitComponent;
    }
    
    /**
     * Construct an exit call counter with a custom exit point id.
     */
    public ComponentExitCallPerformanceCounter(long reportingComponentID, String asyncActivityAddId, 
                                                BTPerformanceCounterType type, TransactionExitPointType exitPointType, 
                                                String exitPointSubtype, String toComponent, String customExitPointId,
                                                AExitComponent exitComponent) 
    {
        super(reportingComponentID, asyncActivityAddId, type);
        this.exitType = exitPointType;
        this.exitPointSubtype = exitPointSubtype; 
        this.toComponent = toComponent;
        this.customExitPointId = customExitPointId;
        this.exitComponent = exitComponent;
    }

    public TransactionExitPointType getExitType() {
        return exitType;
    }

    public String getToComponent() {
        return toComponent;
    }
    
    /**
     * A foreign component gets no extra identifier. Otherwise the extra metric sits under the
     * backends prefix with a "Component:" link, followed by this counter type's id. For
     * toComponent "12" the link is "Component:12".
     */
    public AgentRawMetricIdentifier[] generateOtherMetricIdentifiers() 
    {	
    	boolean isforeignComponent = ExitComponentHelper.isForeignComponent(this.exitComponent);
    	if( isforeignComponent ){
    		//return an empty list
    		return new AgentRawMetricIdentifier[0];
    	}else{
            CategoryNav metricPrefix = new CategoryNav(BusinessTransactionMetrics.BACKENDS_METRICS_PREFIX);
            metricPrefix.addMetricLink("Component:" + this.toComponent);
            return new AgentRawMetricIdentifier[]
                { MetricCounterUtil.generateMetricIdentifier(metricPrefix.getStringRepresentation() + BTPerformanceCounterTypeHelper.getID(type), type)};
    		
    	}
    }

    /**
     * The trace message is built only when trace logging is on, so the string concatenation is
     * skipped on other calls.
     */
    public AgentRawMetricIdentifier generateMetricIdentifier() 
    {
        CategoryNav metricPrefix = generateMetricPrefix();
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, BTPerformanceCounterTypeHelper.getID(type));
        if(logger.isTraceEnabled())
        {
            logger.trace("Component Exit Call Metric generated [" + counterString.getStringRepresentation() + "]");
        }
        
        return MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), type);
    }
    
    /**
     * Starts from the parent's metric root and appends two links. For example, with no custom id
     * and a non-generic exit type, the first link is named by the exit type. The target follows as
     * the "To" link, formatted together with exitComponent.
     */
    protected CategoryNav generateMetricPrefix()
    {
    	CategoryNav metricPrefix =  generateMetricRoot();
        //A custom exit point ID wins if set; otherwise generic exit types use exitPointSubtype
        //and known exit types use the exit type name.
        if(null == customExitPointId){
        	if(ExitTypeConfiguration.isGenericExitType(exitType, exitPointSubtype)){
        		metricPrefix.addMetricLink("Exit Call", exitPointSubtype);
        	}else{
        		metricPrefix.addMetricLink("Exit Call", EnumHelper.getName(exitType, exitType));
        	}
        }else{
    		metricPrefix.addMetricLink("Exit Call", String.valueOf(customExitPointId));
        }
       
        //Format the component id for the metric path.
        String formattedToComponent = ExitComponentHelper.constructFormattedExitComponentIdentifier(exitComponent, toComponent);
        
        metricPrefix.addMetricLink("To", formattedToComponent);
        	
        return metricPrefix;
    }
    
    /**
     * exitComponent is left out of both hashCode and equals, so counters differing only in it
     * compare equal.
     */
    @Override
    public int hashCode()
    {
        // Each non-null field is folded in as 37 times the running result plus its hash, and null
        // string fields are skipped. For example, with a parent hash of 0 and all three strings
        // null, the result is 37 × 629 plus the exit type hash, that is 23273 plus that hash.
        int superCode = super.hashCode();
        int result = 17;
        result = 37 * result + superCode;
        result = 37 * result + EnumHelper.getHashCode(exitType);
        if (toComponent != null)
        {
            result = 37 * result + toComponent.hashCode();
        }
        if (exitPointSubtype != null)
        {
            result = 37 * result + exitPointSubtype.hashCode();
        }
        if (customExitPointId != null)
        {
            result = 37 * result + customExitPointId.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object object)
    {
        // Anything that is not this class or a subclass is unequal. Once the parent key matches,
        // the exit type is compared by identity, then the target, subtype and custom id; the last
        // two treat null on both sides as equal.
        if (!(object instanceof ComponentExitCallPerformanceCounter))
        {
            return false;
        }
        ComponentExitCallPerformanceCounter other = (ComponentExitCallPerformanceCounter) object;
        if (super.equals(other))
        {
            if (this.exitType != other.getExitType())
            {
                return false;
            }
            if (!this.toComponent.equals(other.getToComponent()))
            {
                return false;
            }
            if (this.exitPointSubtype == null ? other.exitPointSubtype != null : !this.exitPointSubtype.equals(other.exitPointSubtype))
            {
                return false;
            }
            if (this.customExitPointId == null ? other.customExitPointId != null : !this.customExitPointId.equals(other.customExitPointId))
            {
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
        return super.toString() + 
            "Exit Call From[" + this.reportingComponentID + "] to [" + this.getToComponent() + "]";
    }

    /**
     * Per-thread slot holding at most one released counter, for reuse by get.
     */
    static final ClearableThreadLocal<ComponentExitCallPerformanceCounter> cache = new ClearableThreadLocal<ComponentExitCallPerformanceCounter>();

    /**
     * Takes the thread's cached counter when present and clears the slot first, so one instance is
     * not handed out twice on a thread without a release in between. Every constructor field is
     * then overwritten, and customExitPointId stays null from recycle, matching the constructor
     * without it. With no cached counter, a new one is built.
     */
    public static ComponentExitCallPerformanceCounter get(long reportingComponentID, String asyncActivityAddId, 
            BTPerformanceCounterType btType, TransactionExitPointType exitPointType, 
            String exitPointSubtype, String toComponent, AExitComponent exitComponent) {
        ComponentExitCallPerformanceCounter cachedCounter = cache
                .get();
        if (cachedCounter == null) {
        	return new ComponentExitCallPerformanceCounter(reportingComponentID, asyncActivityAddId, 
                    btType, exitPointType, exitPointSubtype, toComponent, exitComponent);
        }
        cache.set(null);           
        cachedCounter.reportingComponentID    = reportingComponentID;
        cachedCounter.asyncActivityAddId      = asyncActivityAddId;
        cachedCounter.type                    = btType;
        cachedCounter.exitType                = exitPointType;
        cachedCounter.exitPointSubtype        = exitPointSubtype;
        cachedCounter.toComponent             = toComponent;
    	cachedCounter.exitComponent           = exitComponent;
        return cachedCounter;
    }

    /**
     * Returns this counter to the thread's slot only when the parent allows recycling and the slot
     * is empty; otherwise the instance is simply dropped. The caller must not use it afterwards,
     * since the next get on this thread may reuse it.
     */
    public void release() {
        if (canRecycleField && (cache.get() == null)) {
            recycle();
            cache.set(this);
        }
    }

    /**
     * Clears the parent's state first, then this class's custom id, exit type and target.
     */
    @Override
    protected void recycle() {
        super.recycle();
        customExitPointId = null;
        exitType = null;
        toComponent = null;
    }
}
