/*
 * A business-transaction performance counter for one exit call, keyed by exit type, exit point
 * name, destination component, exit component and exit call info on top of the base counter's
 * fields. generateMetricIdentifier builds a path: the BT metric root, then an "Exit Call"
 * qualifier, then a "To" link for the destination, and turns it into an agent metric identifier.
 * equals and hashCode cover every one of these fields together with the superclass's. The static
 * get methods reuse at most one released instance per thread. release recycles a counter into the
 * thread-local slot, and the next get on that thread empties the slot and overwrites the counter's
 * fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponentHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.List;

public class BTExitCallPerformanceCounter extends BTPerformanceCounter
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BTExitCallPerformanceCounter");

    protected TransactionExitPointType exitType;
    protected String exitPointName;
    protected String toComponent;
    protected AExitComponent exitComponent;
    protected ExitCallInfo exitCallInfo;

    /**
     * Builds a counter that names its destination as a string; exitCallInfo stays null.
     */
    public BTExitCallPerformanceCounter(long reportingComponentID, BTPerformanceCounterType counterType, List<ComponentLink> callerChain, TransactionExitPointType exitPointType, String exitPointName, String toComponent, AExitComponent exitComponent)
    {
        super(reportingComponentID, counterType, callerChain);

        this.exitType = exitPointType;
        this.exitPointName = exitPointName;
        this.toComponent = toComponent;
        this.exitComponent = exitComponent;
    }

    /**
     * Builds a counter described by an ExitCallInfo; toComponent stays null, so
     * hasIncompleteMetricName reports true for it.
     */
    public BTExitCallPerformanceCounter(long reportingComponentID, BTPerformanceCounterType counterType, List<ComponentLink> callerChain, TransactionExitPointType exitPointType, String exitPointName, ExitCallInfo exitCallInfo, AExitComponent exitComponent)
    {
        super(reportingComponentID, counterType, callerChain);

        this.exitType = exitPointType;
        this.exitPointName = exitPointName;
        this.exitCallInfo = exitCallInfo;
        this.exitComponent = exitComponent;
    }

    public TransactionExitPointType getExitType()
    {
        return this.exitType;
    }

    public String getToComponent()
    {
        return toComponent;
    }

    @Override
    public boolean hasIncompleteMetricName()
    {
        // The name counts as incomplete when no destination string is set, which is the case for
        // counters built from ExitCallInfo.
        return toComponent == null;
    }

    public ExitCallInfo getExitCallInfo()
    {
        return exitCallInfo;
    }

    public String getExitPointName()
    {
        return exitPointName;
    }

    public AgentRawMetricIdentifier generateMetricIdentifier(long btID)
    {
        String formattedToComponent = ExitComponentHelper.constructFormattedExitComponentIdentifier(exitComponent, toComponent);

        CategoryNav metricPrefix = generateBTMetricRoot(btID);
        String exitQualifier = null;
        // For a generic exit type the configured exit point name qualifies the metric; otherwise
        // the qualifier comes from the exit type enum through EnumHelper.
        if (ExitTypeConfiguration.isGenericExitType(exitType, exitPointName))
        {
            exitQualifier = exitPointName;
        }
        else
        {
            exitQualifier = EnumHelper.getName(exitType, exitType);
        }

        // The links are added in this order, so the path reads root, then exit qualifier, then
        // destination.
        metricPrefix.addMetricLink("Exit Call", exitQualifier);
        metricPrefix.addMetricLink("To", formattedToComponent);

        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, BTPerformanceCounterTypeHelper.getID(type));

        if(logger.isTraceEnabled())
        {
            logger.trace("BT Exit Call Metric Generated [" + counterString.getStringRepresentation() + "]");
        }

        return MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), this.type);
    }

    /**
     * Mixes each field into the superclass hash with the usual multiply-by-31 step, and a null
     * field adds 0; these are the same fields equals compares.
     */
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + EnumHelper.getHashCode(exitType);
        result = 31 * result + (exitPointName != null ? exitPointName.hashCode() : 0);
        result = 31 * result + (toComponent != null ? toComponent.hashCode() : 0);
        result = 31 * result + (exitComponent != null ? exitComponent.hashCode() : 0);
        result = 31 * result + (exitCallInfo != null ? exitCallInfo.hashCode() : 0);
        return result;
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        // Exact class match, so an incoming-call subclass instance never equals a plain one, even
        // when every field matches.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        if (!super.equals(o))
        {
            return false;
        }

        final BTExitCallPerformanceCounter that = (BTExitCallPerformanceCounter) o;

        // Enum constants are singletons, so comparing references is enough here.
        if (exitType != that.exitType) return false;
        if (!EqualsUtil.safeCompareStrings(toComponent, that.toComponent))
            return false;
        if (!EqualsUtil.safeCompareStrings(exitPointName, that.exitPointName))
            return false;

        if (!EqualsUtil.safeCompareObjects(exitComponent, that.exitComponent))
        {
            return false;
        }

        return safeCompareExitCallInfo(exitCallInfo, that.getExitCallInfo());
    }

    private static boolean safeCompareExitCallInfo(ExitCallInfo ec1, ExitCallInfo ec2)
    {
        // Equal when both are null or ec1 is non-null and equals ec2; a null against a non-null
        // value gives false.
        return EqualsUtil.checkBothNull(ec1, ec2) || (ec1 != null && ec1.equals(ec2));
    }



    public String toString()
    {
        return super.toString() + "Exit To Component [" + toComponent + "] Type [" + exitType + "]";
    }

    // one released instance per thread, handed out again by get()
    private static ClearableThreadLocal<BTExitCallPerformanceCounter> cache = new ClearableThreadLocal<BTExitCallPerformanceCounter>();

    /**
     * If this thread has no released instance, a new counter is built with a null exit point name;
     * otherwise the cached one is taken and reinitialised.
     */
    public static BTExitCallPerformanceCounter get(long reportingComponentID, BTPerformanceCounterType counterType, List<ComponentLink> callerChain, TransactionExitPointType exitPointType, String toComponent, AExitComponent exitComponent)
    {
        BTExitCallPerformanceCounter cachedCounter = cache.get();

        if (cachedCounter == null)
        {
            return new BTExitCallPerformanceCounter(reportingComponentID, counterType, callerChain, exitPointType, null, toComponent, exitComponent);
        }

        // Empties the slot before handing the instance out, so a second get on this thread cannot
        // return the same object while it is still in use.
        cache.set(null); // clear thread local

        cachedCounter.reportingComponentID = reportingComponentID;
        cachedCounter.type = counterType;
        cachedCounter.callerChain = callerChain;
        cachedCounter.exitType = exitPointType;
        cachedCounter.toComponent = toComponent;
        // Clears any ExitCallInfo left from the instance's earlier use; the overload taking
        // ExitCallInfo sets it again after this returns.
        cachedCounter.exitCallInfo = null;
        cachedCounter.exitComponent = exitComponent;
        return cachedCounter;
    }

    public static BTExitCallPerformanceCounter get(long reportingComponentID, BTPerformanceCounterType counterType, List<ComponentLink> callerChain, TransactionExitPointType exitPointType, ExitCallInfo exitCallInfo, AExitComponent exitComponent)
    {
        // The null cast picks the String overload, so the counter has no destination string and is
        // described only by exitCallInfo.
        BTExitCallPerformanceCounter counter = get(reportingComponentID, counterType, callerChain, exitPointType, (String) null, exitComponent);
        counter.exitCallInfo = exitCallInfo;
        return counter;
    }

    public void release()
    {
        // Only one instance is kept per thread; if canRecycleField is false or the slot is already
        // full, the counter is simply not cached.
        if (canRecycleField && cache.get() == null)
        {
            recycle();
            cache.set(this);
        }
    }

    protected void recycle()
    {
        super.recycle();
        exitType = null;
        toComponent = null;
        exitCallInfo = null;
    }

    public AExitComponent getExitComponent()
    {
        return exitComponent;
    }

}
