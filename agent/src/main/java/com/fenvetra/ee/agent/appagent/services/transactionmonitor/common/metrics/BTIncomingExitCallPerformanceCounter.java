/*
 * An exit-call counter for calls coming into the reporting component, with the same key fields and
 * pooling as its superclass. Its metric path uses a "From" link in place of "To", so toComponent
 * names the calling side. Because of the exact-class check in equals, it never matches a plain
 * exit-call counter, and toString labels the reporting component as the target and toComponent as
 * the source.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponentHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.List;

public class BTIncomingExitCallPerformanceCounter extends BTExitCallPerformanceCounter
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BTIncomingExitCallPerformanceCounter");    

    public BTIncomingExitCallPerformanceCounter(long reportingComponentID, BTPerformanceCounterType counterType, List<ComponentLink> callerChain, TransactionExitPointType exitPointType, String exitPointName, String toComponent, AExitComponent exitComponent)
    {
        // The superclass constructor already stores all of these values; exitCallInfo stays null.
        super(reportingComponentID, counterType, callerChain, exitPointType, exitPointName, toComponent, exitComponent);

        this.exitType = exitPointType;
        this.exitPointName = exitPointName;
        this.toComponent = toComponent;
        this.exitComponent = exitComponent;
    }


    /**
     * Builds the same root and "Exit Call" qualifier as the superclass, with the exit point name
     * for generic exit types and the enum name otherwise.
     */
    public AgentRawMetricIdentifier generateMetricIdentifier(long btID)
    {
        String formattedToComponent = ExitComponentHelper.constructFormattedExitComponentIdentifier(exitComponent, toComponent);

        CategoryNav metricPrefix = generateBTMetricRoot(btID);
        String exitQualifier = null;
        if (ExitTypeConfiguration.isGenericExitType(exitType, exitPointName))
        {
            exitQualifier = exitPointName;
        }
        else
        {
            exitQualifier = EnumHelper.getName(exitType, exitType);
        }

        metricPrefix.addMetricLink("Exit Call", exitQualifier);
        // toComponent holds the other side of an incoming call, so it is placed under "From".
        metricPrefix.addMetricLink("From", formattedToComponent);

        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, BTPerformanceCounterTypeHelper.getID(type));

        if(logger.isTraceEnabled())
        {
           logger.trace("BT In comming Exit Call Metric Generated [" + counterString.getStringRepresentation() + "]");
        }

        return MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), this.type);
    }

    public int hashCode()
    {
        // Starts from the superclass hash, which already covers exitComponent. Equal counters
        // still hash alike, because equals compares every field mixed in here.
        int result = super.hashCode();
        result = 31 * result + EnumHelper.getHashCode(exitType);
        result = 31 * result + (exitPointName != null ? exitPointName.hashCode() : 0);
        result = 31 * result + (toComponent != null ? toComponent.hashCode() : 0);        
        result = 31 * result + (exitCallInfo != null ? exitCallInfo.hashCode() : 0);
        return result;
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        // Requires the exact same class, matching the superclass rule.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        // super.equals already compares these fields and exitComponent, so the checks below repeat
        // them for this class.
        if (!super.equals(o))
        {
            return false;
        }

        final BTIncomingExitCallPerformanceCounter that = (BTIncomingExitCallPerformanceCounter) o;

        if (exitType != that.exitType) return false;
        if (!EqualsUtil.safeCompareStrings(toComponent, that.toComponent))
            return false;
        if (!EqualsUtil.safeCompareStrings(exitPointName, that.exitPointName))
            return false;

        // Two null infos match, and so do a non-null info and one it equals.
        return safeCompareExitCallInfo(exitCallInfo, that.getExitCallInfo());
    }

    private static boolean safeCompareExitCallInfo(ExitCallInfo ec1, ExitCallInfo ec2)
    {
        return EqualsUtil.checkBothNull(ec1, ec2) || (ec1 != null && ec1.equals(ec2));
    }



    public String toString()
    {
        // The superclass text is followed by the reporting component as the exit target and
        // toComponent as the source, matching the incoming direction.
        return super.toString() + "Exit To Component [" + reportingComponentID + "] Exit From Component [" + toComponent + "] Type [" + exitType + "]";
    }

}
