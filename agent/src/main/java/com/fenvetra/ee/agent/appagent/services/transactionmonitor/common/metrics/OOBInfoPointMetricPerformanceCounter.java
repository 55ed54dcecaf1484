/*
 * Builds the metric identifier for a counter that is bound to one InfoPointPerformanceCounterType.
 * The first call forms the name from the inherited metric root plus the type's ID and hands it to
 * MetricCounterUtil. The result is cached in the inherited savedMetricId, and later calls return
 * it. Equality and hashing add the type on top of the superclass's state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.enums.EnumHelper;

public class OOBInfoPointMetricPerformanceCounter extends InfoPointPerformanceCounter
{
  private final InfoPointPerformanceCounterType type;

  /**
   * The type is stored as given; a null type makes generateMetricIdentifier fail inside
   * MetricCounterUtil.
   */
  public OOBInfoPointMetricPerformanceCounter(String id, InfoPointPerformanceCounterType type)
  {
    super(id);
    this.type = type;
  }

  @Override
  public AgentRawMetricIdentifier generateMetricIdentifier()
  {
    // Built only once; later calls skip name building and trace logging.
    if (savedMetricId == null)
    {
      CategoryNav metricPrefix = generateMetricRoot();
      // The counter name is the metric root followed by the type's ID.
      PerformanceCounter counterString = new PerformanceCounter(metricPrefix, InfoPointPerformanceCounterTypeHelper.getID(type));
      if (logger.isTraceEnabled())
      {
        logger.trace("Application Counter Generated [" + counterString + "]");
      }
      // The rollup settings come from MetricCounterUtil's info point overload, keyed by this
      // counter's type.
      savedMetricId = MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), type);
    }
    return savedMetricId;
  }

  @Override
  public String toString()
  {
    return "Application Counter [" + EnumHelper.getName(this.type, this.type) + "]";
  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    // Standard 31-multiplier combination with the superclass hash; a null type contributes the
    // constant 17.
    result = 31 * result + (this.type == null ? 17 : EnumHelper.getHashCode(this.type));
    return result;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    else if ((o != null) && (this.getClass() == o.getClass()))
    {
      // The exact class match above means a subclass instance is never equal to this one.
      if (!super.equals(o))
      {
        return false;
      }
      else
      {
        OOBInfoPointMetricPerformanceCounter that = (OOBInfoPointMetricPerformanceCounter) o;
        // Enum constants are singletons, so comparing references is enough.
        return this.type == that.type;
      }
    }
    else
    {
      return false;
    }
  }
}
