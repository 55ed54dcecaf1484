/*
 * Registers eight agent metrics under the Agent then Analytics category path and gives each one
 * its own report method. The constructor gets every aggregator from the handler's reporter factory
 * in one pass. Each aggregator takes one of three shapes: summed counters, averaged values or
 * current-value observations. If creation fails part way, the exception is logged and the
 * aggregators not yet created stay null. Each report method checks its own field, so values for a
 * missing metric are dropped quietly while the others keep working.
 */
package com.fenvetra.ee.service.analytics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

public class AnalyticsMetricsHolder {
  /**
   * Second path segment, appended after the Agent root, so every metric here sits under Agent then
   * this name.
   */
  protected static final String ANALYTICS_CATEGORY = "Analytics";

  /**
   * Display names of the metrics; each one becomes the last segment of a PerformanceCounter path
   * built from the shared prefix.
   */
  protected static final String MSG_SENT = "Messages Sent";
  protected static final String MSG_LATENCY = "Message Latency (ms)";
  protected static final String MSG_SEND_ERROR = "Message Send Errors";
  protected static final String MSG_DROPPED_QUEUE_FULL = "Messages Dropped Since Input Queue Full";
  protected static final String MSG_DROPPED_SIZE_EXCEEDED = "Messages Dropped Since Size Exceeded";
  protected static final String MSG_PENDING_IN_QUEUE = "Pending Messages In Queue";
  protected static final String NUM_SINK_WRITERS = "Sink Writers Count";
  protected static final String NUM_COLLECTORS_IN_USE = "Collector Objects Count";

  private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.AnalyticsMetricsHolder");
  /**
   * Supplies the reporter factory and is read only during construction.
   */
  private final IMetricHandler metricHandler;

  /**
   * Assigned only during construction; a field stays null when its own create call, or any create
   * call before it, threw.
   */
  private volatile IMetricAggregator msgSentAggregator;
  private volatile IMetricAggregator msgLatencyAggregator;
  private volatile IMetricAggregator msgSendErrorAggregator;
  private volatile IMetricAggregator msgQueueFullAggregator;
  private volatile IMetricAggregator msgSizeExceededAggregator;
  private volatile IMetricAggregator pendingMsgInQueueAggregator;
  private volatile IMetricAggregator sinkWriterCountAggregator;
  private volatile IMetricAggregator analyticsCollectorsInUseAggregator;

  public AnalyticsMetricsHolder(IMetricHandler metricHandler) {
    this.metricHandler = metricHandler;
    // Runs inside the constructor, so reporting works as soon as the object exists; failures are
    // caught there and never reach the caller.
    initAnalyticsMetricAggregators();
  }

  private void initAnalyticsMetricAggregators() {
    try {
      // The shared path prefix is built once, and every counter below reuses this same CategoryNav
      // object.
      final CategoryNav metricPrefix = new CategoryNav("Agent");
      metricPrefix.addMetricLink(ANALYTICS_CATEGORY);

      final IMetricReporterFactory reporterFactory = metricHandler.getAggregatorFactory();
      // Order matters on failure: an exception on the fourth create leaves sent, latency and
      // send-error live, and the last five aggregators stay null.
      msgSentAggregator = createSumMetricAggregator(MSG_SENT, metricPrefix, reporterFactory);
      msgLatencyAggregator = createAvgMetricAggregator(MSG_LATENCY, metricPrefix, reporterFactory);
      msgSendErrorAggregator = createSumMetricAggregator(MSG_SEND_ERROR, metricPrefix, reporterFactory);
      msgQueueFullAggregator = createSumMetricAggregator(MSG_DROPPED_QUEUE_FULL, metricPrefix, reporterFactory);
      msgSizeExceededAggregator = createSumMetricAggregator(MSG_DROPPED_SIZE_EXCEEDED, metricPrefix, reporterFactory);
      pendingMsgInQueueAggregator = createObsMetricAggregator(MSG_PENDING_IN_QUEUE, metricPrefix, reporterFactory);
      sinkWriterCountAggregator = createObsMetricAggregator(NUM_SINK_WRITERS, metricPrefix, reporterFactory);
      analyticsCollectorsInUseAggregator = createObsMetricAggregator(NUM_COLLECTORS_IN_USE, metricPrefix,
          reporterFactory);

      logger.info("Created Analytics metric aggregators");
    } catch (MetricReporterTypeMismatchException e) {
      logger.warn("Error creating Analytics metric aggregators", e);
    } catch (MetricOverflowException e) {
      logger.warn("Metric overflow, error creating Analytics metric aggregators", e);
    }
  }

  /**
   * Averaged metric, used for latency: values are averaged within an interval and in time rollup,
   * and each node stays individual rather than combined across the cluster.
   */
  private IMetricAggregator createAvgMetricAggregator(String metricName, CategoryNav metricPrefix,
      IMetricReporterFactory reporterFactory)
      throws MetricOverflowException, MetricReporterTypeMismatchException {
    PerformanceCounter counter = new PerformanceCounter(metricPrefix, metricName);
    AgentRawMetricIdentifier metricIdentifier = new AgentRawMetricIdentifier(counter.getStringRepresentation(),
        MetricAggregatorType.AVERAGE,
        MetricTimeRollupType.AVERAGE,
        MetricClusterRollupType.INDIVIDUAL,
        MetricHoleHandlingType.REGULAR_COUNTER);

    return reporterFactory.safeGetAggregator(metricIdentifier);
  }

  /**
   * Counter metric: reports add up within an interval, time rollup sums them, and cluster rollup
   * combines nodes collectively, which suits counts of messages and errors.
   */
  private IMetricAggregator createSumMetricAggregator(String metricName, CategoryNav metricPrefix,
      IMetricReporterFactory reporterFactory)
      throws MetricOverflowException, MetricReporterTypeMismatchException {
    PerformanceCounter counter = new PerformanceCounter(metricPrefix, metricName);
    AgentRawMetricIdentifier metricIdentifier = new AgentRawMetricIdentifier(counter.getStringRepresentation(),
        MetricAggregatorType.SUM,
        MetricTimeRollupType.SUM,
        MetricClusterRollupType.COLLECTIVE,
        MetricHoleHandlingType.REGULAR_COUNTER);

    return reporterFactory.safeGetAggregator(metricIdentifier);
  }

  /**
   * Pairs the observation aggregator with current-value time rollup, kept per node, for queue
   * depth and object counts.
   */
  private IMetricAggregator createObsMetricAggregator(String metricName, CategoryNav metricPrefix,
      IMetricReporterFactory reporterFactory)
      throws MetricOverflowException, MetricReporterTypeMismatchException {
    PerformanceCounter counter = new PerformanceCounter(metricPrefix, metricName);
    AgentRawMetricIdentifier metricIdentifier = new AgentRawMetricIdentifier(counter.getStringRepresentation(),
        MetricAggregatorType.OBSERVATION,
        MetricTimeRollupType.CURRENT,
        MetricClusterRollupType.INDIVIDUAL,
        MetricHoleHandlingType.REGULAR_COUNTER);

    return reporterFactory.safeGetAggregator(metricIdentifier);
  }

  /**
   * Adds count to the summed sent total; with a null aggregator the call does nothing.
   */
  public void reportMsgSent(long count) {
    if (msgSentAggregator != null) {
      msgSentAggregator.report(count);
    }
  }

  /**
   * Feeds the averaged latency metric, whose name gives milliseconds as the unit.
   */
  public void reportMsgLatency(long latency) {
    if (msgLatencyAggregator != null) {
      msgLatencyAggregator.report(latency);
    }
  }

  public void reportMsgSendError(long count) {
    if (msgSendErrorAggregator != null) {
      msgSendErrorAggregator.report(count);
    }
  }

  public void reportMsgDroppedQueueFull(long count) {
    if (msgQueueFullAggregator != null) {
      msgQueueFullAggregator.report(count);
    }
  }

  public void reportMsgDroppedSizeExceeded(long count) {
    if (msgSizeExceededAggregator != null) {
      msgSizeExceededAggregator.report(count);
    }
  }

  /**
   * Backed by an observation aggregator, so pass a snapshot of the current queue depth rather than
   * an increment.
   */
  public void reportMsgPendingInQueue(int count) {
    if (pendingMsgInQueueAggregator != null) {
      pendingMsgInQueueAggregator.report(count);
    }
  }

  public void reportSinkWritersCount(int count) {
    if (sinkWriterCountAggregator != null) {
      sinkWriterCountAggregator.report(count);
    }
  }

  /**
   * Also an observation metric, so pass the current number in use, not a delta.
   */
  public void reportAnalyticsCollectorsCount(int count) {
    if (analyticsCollectorsInUseAggregator != null) {
      analyticsCollectorsInUseAggregator.report(count);
    }
  }
}
