/*
 * Counts JMS exit calls made by a component, keyed also by the component the call comes from. The
 * identifier path starts from the inherited metric root, adds an exit-call link naming the JMS
 * type and a from link holding fromComponent, and is then turned into a raw metric identifier for
 * this counter's type. Equality and hashing extend the parent's with fromComponent, so counters
 * differing only in source stay apart in hashed collections.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.enums.EnumHelper;

public class ComponentJMSExitCallPerformanceCounter extends ComponentPerformanceCounter
{
	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.ComponentJMSExitCallPerformanceCounter");
	/**
	 * Source component label; it may be null, and equals and hashCode treat null as a value of its
	 * own.
	 */
	private final String fromComponent;

	public ComponentJMSExitCallPerformanceCounter(long reportingComponentID,
			String asyncActivityAddId,BTPerformanceCounterType type, String fromComponent)
	{
		super(reportingComponentID,asyncActivityAddId,type);
		this.fromComponent = fromComponent;		
	}

	public String getFromComponent()
	{
		return fromComponent;
	}	
		
	@Override
	public AgentRawMetricIdentifier generateMetricIdentifier()
	{		
		// Links are appended in order, so the exit-call segment always comes before the from
		// segment in the path.
		CategoryNav metricPrefix = generateMetricRoot();		
		metricPrefix.addMetricLink("Exit Call", EnumHelper.getNameForEnumConstant(TransactionExitPointType.JMS, TransactionExitPointType.JMS));
		metricPrefix.addMetricLink("From", this.fromComponent);
		
		PerformanceCounter counter = new PerformanceCounter(metricPrefix, BTPerformanceCounterTypeHelper.getID(this.type));

		if( logger.isDebugEnabled() )
		{
			logger.debug("Component JMS Exit call counter created ["+counter+"]");
		}
		
		// The counter's string form, not the CategoryNav itself, is what feeds the returned
		// identifier.
		return MetricCounterUtil.generateMetricIdentifier(counter.getStringRepresentation(),this.type);
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode()
	{
		final int superCode = super.hashCode();
		// Use prime number 37
		int result = 17;
		// With a null fromComponent the result is 17*37 + superCode = 629 + superCode; otherwise
		// it is multiplied by 37 again and the source hash is added.
		result = 37 * result + (superCode);

		if (this.fromComponent != null)
		{
			result = 37 * result + this.fromComponent.hashCode();
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof ComponentJMSExitCallPerformanceCounter))
		{
			return false;
		}

		ComponentJMSExitCallPerformanceCounter other = (ComponentJMSExitCallPerformanceCounter) o;

		if(super.equals(other))
		{
			// Null-safe comparison: two nulls match, but null against a value does not.
			if (this.fromComponent == null ? other.getFromComponent() != null
					: !this.fromComponent.equals(other.getFromComponent()))	{	return false;	}
		}
		else
		{
			return false;
		}
		return true;
	}	
	
	public String getToComponentWithAsyncActivityIds()
	{
		// The id and async activity id are joined with no separator, so 42 and "a7" give "42a7",
		// and a null activity id gives just "42".
		StringBuilder sb = new StringBuilder();
		sb.append(reportingComponentID);
		if( null!=this.asyncActivityAddId )
		{
			sb.append(this.asyncActivityAddId);
		}
		return sb.toString();
	}
	
	@Override
	public String toString()
	{
		return super.toString()+"Exit Call From["+this.getFromComponent()+"] to ["+this.getToComponentWithAsyncActivityIds()+"]";
	}	
}
