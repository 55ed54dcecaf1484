/*
 * Maps each BT, info point and custom info point counter type to an AgentRawMetricIdentifier that
 * carries a metric name, an aggregator type, a time rollup, a cluster rollup and a hole-handling
 * mode. Each generateMetricIdentifier overload first asks the matching getMetricAggregatorType
 * overload for the aggregator, then picks the three rollup settings from its own switch. A type
 * must therefore appear in both switches of its overload, or IllegalArgumentException is thrown. A
 * null type fails at the aggregator lookup with a NullPointerException, since Java cannot switch
 * on a null enum.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

public class MetricCounterUtil
{
  /**
   * Types are grouped by rollup behaviour, but the aggregator is looked up per type, so members of
   * one group can get different aggregators. For example, ADVANCED_AVERAGE_RESPONSE_TIME shares
   * the average response time rollups but gets ADVANCED_AVERAGE, and PERCENTILE_RESPONSE_TIME gets
   * PERCENTILE.
   */
  public static AgentRawMetricIdentifier generateMetricIdentifier(String metricName, BTPerformanceCounterType counterType)
  {
    // Runs before the switch below, so a type missing from the aggregator switch throws from there
    // with the "Cannot get aggregator type" message.
    MetricAggregatorType aggregatorType = getMetricAggregatorType(counterType);

    switch (counterType)
    {
    // Time rollup AVERAGE with INDIVIDUAL cluster rollup, so each node keeps its own value and
    // values are averaged over time.
    case NORMAL_ART:
    case AVERAGE_RESPONSE_TIME:
    case AVERAGE_RESPONSE_TIME_IN_NANOS:
    case ADVANCED_AVERAGE_RESPONSE_TIME:
    case PERCENTILE_RESPONSE_TIME:
    case AVERAGE_CPU_USED:
    case AVERAGE_BLOCK_TIME:
    case AVERAGE_WAIT_TIME:
    case CONTENT_LENGTH:
    case AVERAGE_END_TO_END_LATENCY:
    case AVERAGE_END_TO_END_LATENCY_TIME:
    case AVERAGE_ASYNC_PROCESSING_TIME:
    case CUSTOM_AVERAGE:
    case HOTSPOT_CALLCOUNT:
    case HEAP_ALLOCATIONS:
    case PHP_MAX_REQUEST_MEMORY_SIZE:
    case EUM_RENDERTIME:
    case EUM_DOWNLOAD_TIME:
    case EUM_DOWNLOAD_SIZE:
    case EUM_EUART:
    case EUM_NETWORK_ART:
    case TIME_SPENT_OWNING_RESOURCE:
    case TIME_SPENT_WAITING_FOR_RESOURCE:
    case TIME_SPENT_WAITING_FOR_THREAD_POOL:
    case TIME_SPENT_RUNNING_ON_THREAD_POOL:
    case TIME_SPENT_CAPTURING_ANALYTICS_STACK_TRACE:
    case TIME_SPENT_EVALUATING_ANALYTICS_METHODS:
    case TIME_SPENT_COLLECTING_ANALYTICS_AUTO_DATA:
      // same characteristics as average response time
      return new AgentRawMetricIdentifier(metricName, aggregatorType, MetricTimeRollupType.AVERAGE,
          MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);

    // Rate metrics use COLLECTIVE cluster rollup and RATE_COUNTER hole handling. For example,
    // CALLS_PER_MIN gets the SUM aggregator from getMetricAggregatorType, yet its time rollup is
    // AVERAGE.
    case CALLS_PER_MIN:
    case NUM_END_TO_END_COUNT:
    case END_TO_END_MESSAGES_RATE:
    case ERROR_PAGE_REDIRECTS_PER_MIN:
    case ERRORS_PER_MIN:
    case EXCEPTIONS_PER_MIN:
    case HTTP_ERRORS_PER_MIN:
    case INFRASTRUCTURE_ERRORS_PER_MIN:
      // same characteristics as calls per minute
      return new AgentRawMetricIdentifier(metricName, aggregatorType, MetricTimeRollupType.AVERAGE,
          MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.RATE_COUNTER);

    // Counts and byte totals that are summed over time and combined across nodes.
    case NUMBER_OF_SLOW_END_TO_END_MESSAGES:
    case NUMBER_OF_STALLS:
    case SLOW_END_TO_END_LATENCY_COUNT:
    case SOCKET_READ_BYTES:
    case SOCKET_READ_COUNT:
    case SOCKET_READ_TIME:
    case SOCKET_WRITE_BYTES:
    case SOCKET_WRITE_COUNT:
    case SOCKET_WRITE_TIME:
    case STALL_END_TO_END_LATENCY_COUNT:
    case TRANSACTIONS_VIOLATING_CRITICAL_SLA:
    case TRANSACTIONS_VIOLATING_WARNING_SLA:
    case VERY_SLOW_END_TO_END_LATENCY_COUNT:
    case EUM_SLOW:
    case EUM_VSLOW:
      // same characteristics as end to end latency count
      return new AgentRawMetricIdentifier(metricName, aggregatorType, MetricTimeRollupType.SUM,
          MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.REGULAR_COUNTER);

    // Summed over time like the group above, but kept per node through INDIVIDUAL cluster rollup.
    case CUSTOM_SUM:
    case DISK_BYTES_READ:
    case DISK_BYTES_WRITTEN:
    case HOTSPOT_SNAP_COUNT:
    case HOTSPOT_SNAP_DROP_COUNT:
    case HOTSPOT_SNAP_SENT_COUNT:
    case NETWORK_BYTES_READ:
    case NETWORK_BYTES_WRITTEN:
      // same characteristics as disk bytes read
      return new AgentRawMetricIdentifier(metricName, aggregatorType, MetricTimeRollupType.SUM,
          MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);

    // CURRENT time rollup keeps the latest value instead of combining values over time.
    // GROWTH_FACTOR pairs this with the OBSERVATION aggregator, while the other four types here
    // use AVERAGE.
    case INSTANCE_COUNT:
    case GROWTH_FACTOR:
    case DEEP_SIZE:
    case COLLECTION_SIZE:
    case SHALLOW_SIZE:
      return new AgentRawMetricIdentifier(metricName, aggregatorType, MetricTimeRollupType.CURRENT,
          MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);

    // Reached for any type that has an aggregator but no rollup settings in this switch.
    default:
      throw new IllegalArgumentException("Cannot generate Metric Identifier for unknown type [" + counterType + "]");
    }
  }

  /**
   * Public, unlike the two overloads below, so callers can get the BT aggregator type without
   * building an identifier.
   */
  public static MetricAggregatorType getMetricAggregatorType(BTPerformanceCounterType counterType)
  {
    switch (counterType)
    {
    case NORMAL_ART:
    case AVERAGE_RESPONSE_TIME:
    case AVERAGE_RESPONSE_TIME_IN_NANOS:
    case AVERAGE_CPU_USED:
    case AVERAGE_BLOCK_TIME:
    case AVERAGE_WAIT_TIME:
    case CONTENT_LENGTH:
    case AVERAGE_END_TO_END_LATENCY:
    case AVERAGE_ASYNC_PROCESSING_TIME:
    case CUSTOM_AVERAGE:
    case HOTSPOT_CALLCOUNT:
    case HEAP_ALLOCATIONS:
    case PHP_MAX_REQUEST_MEMORY_SIZE:
    case EUM_RENDERTIME:
    case EUM_DOWNLOAD_TIME:
    case EUM_DOWNLOAD_SIZE:
    case EUM_NETWORK_ART:
    case TIME_SPENT_OWNING_RESOURCE:
    case TIME_SPENT_WAITING_FOR_RESOURCE:
    case TIME_SPENT_WAITING_FOR_THREAD_POOL:
    case TIME_SPENT_RUNNING_ON_THREAD_POOL:
    case TIME_SPENT_CAPTURING_ANALYTICS_STACK_TRACE:
    case TIME_SPENT_EVALUATING_ANALYTICS_METHODS:
    case TIME_SPENT_COLLECTING_ANALYTICS_AUTO_DATA:
    case COLLECTION_SIZE:
    case DEEP_SIZE:
    case INSTANCE_COUNT:
    case SHALLOW_SIZE:
      return MetricAggregatorType.AVERAGE;

    // These three types use ADVANCED_AVERAGE, although the identifier switch puts them in the
    // plain average group.
    case ADVANCED_AVERAGE_RESPONSE_TIME:
    case AVERAGE_END_TO_END_LATENCY_TIME:
    case EUM_EUART:
      return MetricAggregatorType.ADVANCED_AVERAGE;

    // Only the percentile type maps to PERCENTILE.
    case PERCENTILE_RESPONSE_TIME:
      return MetricAggregatorType.PERCENTILE;

    // These include per-minute rates, counts, byte totals and socket timings. All of them are
    // summed when aggregated, whatever their time rollup.
    case CALLS_PER_MIN:
    case NUM_END_TO_END_COUNT:
    case NUMBER_OF_STALLS:
    case NUMBER_OF_SLOW_END_TO_END_MESSAGES:
    case ERROR_PAGE_REDIRECTS_PER_MIN:
    case ERRORS_PER_MIN:
    case EXCEPTIONS_PER_MIN:
    case HTTP_ERRORS_PER_MIN:
    case INFRASTRUCTURE_ERRORS_PER_MIN:
    case CUSTOM_SUM:
    case DISK_BYTES_READ:
    case DISK_BYTES_WRITTEN:
    case NETWORK_BYTES_WRITTEN:
    case TRANSACTIONS_VIOLATING_CRITICAL_SLA:
    case TRANSACTIONS_VIOLATING_WARNING_SLA:
    case END_TO_END_MESSAGES_RATE:
    case NETWORK_BYTES_READ:
    case HOTSPOT_SNAP_COUNT:
    case HOTSPOT_SNAP_DROP_COUNT:
    case HOTSPOT_SNAP_SENT_COUNT:
    case SOCKET_READ_BYTES:
    case SOCKET_READ_COUNT:
    case SOCKET_READ_TIME:
    case SOCKET_WRITE_BYTES:
    case SOCKET_WRITE_COUNT:
    case SOCKET_WRITE_TIME:
    case SLOW_END_TO_END_LATENCY_COUNT:
    case VERY_SLOW_END_TO_END_LATENCY_COUNT:
    case STALL_END_TO_END_LATENCY_COUNT:
    case EUM_SLOW:
    case EUM_VSLOW:
      return MetricAggregatorType.SUM;
    // Only type that maps to OBSERVATION.
    case GROWTH_FACTOR:
      return MetricAggregatorType.OBSERVATION;
    // Also reached by any enum constant that is not listed above.
    default:
      throw new IllegalArgumentException("Cannot get aggregator type for unknown type [" + counterType + "]");
    }
  }

  /**
   * Info point variant. Each case is written out on its own even where settings match, as
   * CALLS_PER_MIN and ERRORS_PER_MIN do.
   */
  public static AgentRawMetricIdentifier generateMetricIdentifier(String metricName, InfoPointPerformanceCounterType counterType)
  {
    // The protected overload for InfoPointPerformanceCounterType is chosen here by the parameter's
    // static type.
    MetricAggregatorType aggregatorType = getMetricAggregatorType(counterType);

    switch (counterType)
    {
    // Kept per node (INDIVIDUAL), while every other info point type below uses COLLECTIVE.
    case AVERAGE_RESPONSE_TIME:
      return new AgentRawMetricIdentifier(metricName, aggregatorType,
           MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);

    case CALLS_PER_MIN:
      return new AgentRawMetricIdentifier(metricName, aggregatorType,
                  MetricTimeRollupType.AVERAGE, MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.RATE_COUNTER);

    case ERRORS_PER_MIN:
      return new AgentRawMetricIdentifier(metricName, aggregatorType,
                      MetricTimeRollupType.AVERAGE, MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.RATE_COUNTER);

    case NUMBER_OF_CALLS:
      return new AgentRawMetricIdentifier(metricName, aggregatorType,
          MetricTimeRollupType.SUM, MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.REGULAR_COUNTER);
      
    case NUMBER_OF_ERRORS:
        return new AgentRawMetricIdentifier(metricName, aggregatorType,
            MetricTimeRollupType.SUM, MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.REGULAR_COUNTER);

      // Averaged over time like AVERAGE_RESPONSE_TIME, but combined across nodes through
      // COLLECTIVE cluster rollup.
      case AVERAGE_CPU_USED:
        return new AgentRawMetricIdentifier(metricName, aggregatorType,
            MetricTimeRollupType.AVERAGE, MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.REGULAR_COUNTER);

    default:
      throw new IllegalArgumentException("Cannot generate Metric Identifier for unknown type [" + counterType + "]");
    }
  }

  /**
   * Custom info points support only the AVERAGE and SUM kinds, and the aggregator type matches the
   * kind's name.
   */
  public static AgentRawMetricIdentifier generateMetricIdentifier(String metricName, CustomInfoPointPerformanceCounterType counterType)
  {
    MetricAggregatorType aggregatorType = getMetricAggregatorType(counterType);

    switch (counterType)
    {
    case AVERAGE:
      // same characteristics as average response time
      return new AgentRawMetricIdentifier(metricName, aggregatorType,
           MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);

    case SUM:
      // same characteristics as disk bytes read
      return new AgentRawMetricIdentifier(metricName, aggregatorType,
          MetricTimeRollupType.SUM, MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.REGULAR_COUNTER);

    default:
      throw new IllegalArgumentException("Cannot generate Metric Identifier for unknown type [" + counterType + "]");
    }
  }

  /**
   * Maps the two averaged info point types to AVERAGE and the four rate and count types to SUM.
   */
  protected static MetricAggregatorType getMetricAggregatorType(InfoPointPerformanceCounterType counterType)
  {
    switch (counterType)
    {
    case AVERAGE_RESPONSE_TIME:
    case AVERAGE_CPU_USED:
      return MetricAggregatorType.AVERAGE;

    case CALLS_PER_MIN:
    case ERRORS_PER_MIN:
    case NUMBER_OF_CALLS:
    case NUMBER_OF_ERRORS:
      return MetricAggregatorType.SUM;

    default:
      throw new IllegalArgumentException("Cannot get aggregator type for unknown type [" + counterType + "]");
    }
  }

  /**
   * Any other constant throws IllegalArgumentException.
   */
  protected static MetricAggregatorType getMetricAggregatorType(CustomInfoPointPerformanceCounterType counterType)
  {
    switch (counterType)
    {
    case AVERAGE:
      return MetricAggregatorType.AVERAGE;

    case SUM:
      return MetricAggregatorType.SUM;

    default:
      throw new IllegalArgumentException("Cannot get aggregator type for unknown type [" + counterType + "]");
    }
  }
}
