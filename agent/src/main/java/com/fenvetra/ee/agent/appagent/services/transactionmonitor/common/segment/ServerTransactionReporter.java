/*
 * Turns a finished server transaction into metric reports: reportTransaction first has each local
 * segment report itself, then reports the async processing time for the BT and component, then
 * end-to-end latency for BTs that the ETE latency correlation delegator marks as async2, and last
 * the service endpoint's response time and error flag. All reporting goes through the injected
 * metric reporters, the threshold calculator and the BT's performance data holder. The class keeps
 * no per-transaction state, only its collaborators and one shared empty caller chain.
 * Package-private helpers let other classes in the package wrap async errors, check a segment's
 * ETE threshold and adjust timestamps for clock skew.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationDelegator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ExtraDetailThrowableErrorWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringErrorWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A component helper that knows how to report metrics to AD depending
 * upon the state of a server transaction
 *
 */
@Singleton
public class ServerTransactionReporter {
    /**
     * Logs under a fixed category string rather than the class's own name, so log configuration
     * must target that string.
     */
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.ServerTransactionReporter");

    private final ApplicationMetricReporter applicationMetricReporter;
    private final ComponentMetricReporter componentMetricReporter;
    private final TransactionMetricReporter transactionMetricReporter;
    private final BTThresholdCalculator thresholdCalculator;
    private final ETELatencyCorrelationDelegator eteLatencyCorrelationDelegator;
    private final IConfigManager configManager;
    /**
     * Shared empty caller chain given to every end-to-end counter, so those counters are keyed
     * without the transaction's callers, unlike the async processing counter, which takes
     * txn.getCallerChain().
     */
    private final List<ComponentLink> EMPTY_CALLER_CHAIN;


    @Inject
    public ServerTransactionReporter(ApplicationMetricReporter applicationMetricReporter,
            ComponentMetricReporter componentMetricReporter, TransactionMetricReporter transactionMetricReporter,
            BTThresholdCalculator thresholdCalculator, ETELatencyCorrelationDelegator eteLatencyCorrelationDelegator,
            IConfigManager configManager) {
        this.applicationMetricReporter = applicationMetricReporter;
        this.componentMetricReporter = componentMetricReporter;
        this.transactionMetricReporter = transactionMetricReporter;
        this.thresholdCalculator = thresholdCalculator;
        this.eteLatencyCorrelationDelegator = eteLatencyCorrelationDelegator;
        this.configManager = configManager;
        // Built once per reporter and reused for every ETE counter instead of allocating a new
        // empty list per report.
        EMPTY_CALLER_CHAIN = CollectionHelper.emptySerializableList();
    }


    /**
     * Wraps an error from an async segment so its reported text is prefixed with "Caused by Async
     * Segment: ". Throwable errors and string errors get different wrappers. Any other error type,
     * including null, yields null, so callers must handle a null result.
     */
    IErrorObject prepareErrorForAsyncReporting(IErrorObject error) {
        IErrorObject errorToReport = null;
        if (error instanceof IThrowableErrorObject) {
            errorToReport = new ExtraDetailThrowableErrorWrapper((IThrowableErrorObject) error, "Caused by Async Segment: ");
        } else if (error instanceof StringError) {
            errorToReport = new StringErrorWrapper(error, "Caused by Async Segment: ");
        }

        return errorToReport;
    }

    /**
     * Reports one transaction in a fixed order: segments, async processing time, ETE latency,
     * service endpoint. Only the endpoint step catches every exception, and the ETE step catches
     * its two metric exceptions, so a runtime exception from segment or async reporting propagates
     * and skips every step after it.
     */
    void reportTransaction(ServerTransaction txn, List<LocalSegmentContext> segmentsToReport) {
        reportSegments(segmentsToReport);

        reportAsyncProcessingTime(txn);

        reportETELatency(txn);

        reportServiceEndpoint(txn);
    }

    /**
     * Each segment reports itself, in list order; an empty list reports nothing.
     */
    private void reportSegments(List<LocalSegmentContext> segments) {
        for (LocalSegmentContext segment : segments) {
            segment.reportLocalSegment();
        }
    }

    private void reportAsyncProcessingTime(ServerTransaction txn) {
        // A static switch on the monitoring service turns this whole step off for every
        // transaction.
        if (!TransactionMonitoringService.shouldReportAsyncProcessingTime) {
            return;
        }

        // The transaction's plain latency counts as async processing time, not its BT latency,
        // which the ETE step uses.
        long timeTaken = txn.getLatency();

        AgentBusinessTransaction bt = txn.getBusinessTransaction();
        if (bt != null) {
            if (logger.isTraceEnabled()) {
                logger.trace("Reporting " + timeTaken + "ms for async processing time for BT [" + bt.getId() + "]");
            }

            // Async time is attributed to this agent's own component, whereas ETE latency below
            // uses the originating component taken from the caller chain.
            long reportingComponentID = configManager.getIConfigChannel().getComponentID();
            BTPerformanceCounter asyncCounter = new BTPerformanceCounter(reportingComponentID,
                    BTPerformanceCounterType.AVERAGE_ASYNC_PROCESSING_TIME,
                    txn.getCallerChain());

            //add the BT Async Processing timer
            transactionMetricReporter.reportTimeTaken(bt, asyncCounter, timeTaken);

            //report overall async processing time for the component
            componentMetricReporter.reportAsyncProcessingTime(timeTaken);
        }

    }


    /**
     * A BT gets ETE latency reporting only when the correlation delegator defines it as an async2
     * transaction.
     */
    private boolean shouldReportBTLatencyFor(long btId) {
        return eteLatencyCorrelationDelegator.isDefinedAsAsync2Transaction(btId);
    }

    private void reportETELatency(ServerTransaction txn) {
        AgentBusinessTransaction bt = txn.getBusinessTransaction();
        // Skips transactions without a BT, and BTs not marked async2, before any ETE metric is
        // touched.
        if (bt == null || !shouldReportBTLatencyFor(bt.getId())) {
            return;
        }

        long timeTaken = txn.getBTLatency();
        if (logger.isDebugEnabled()) {
            logger.debug("Reporting " + timeTaken + "ms for end to end latency time for BT [" + bt.getId() + "]");
        }

        // The originating component, not this agent, owns every ETE counter built below.
        long reportingComponentID = originatingComponentIdForBT(txn);
        BTPerformanceDataHolder btPerformanceDataHolder = bt.getPerformanceDataHolder();

        try {

            //report end to end latency
            IMetricAggregator eteLatencyMetricAggregator = btPerformanceDataHolder.getETELatencyTimeAggregator();
            // If the holder has no dedicated ETE latency aggregator yet, one is fetched through
            // safeGetMetricAggregator for a counter of the originating component with the empty
            // caller chain.
            if (eteLatencyMetricAggregator == null) {
                BTPerformanceCounter messageLatencyCounter = new BTPerformanceCounter(reportingComponentID,
                        BTPerformanceCounterType.AVERAGE_END_TO_END_LATENCY_TIME,
                        EMPTY_CALLER_CHAIN);
                eteLatencyMetricAggregator = btPerformanceDataHolder.safeGetMetricAggregator(messageLatencyCounter);
            }
            eteLatencyMetricAggregator.report(timeTaken);

            //report end to end count
            IMetricAggregator eteCountMetricAggregator = btPerformanceDataHolder.getNumETETransactionsAggregator();
            // Same fallback as for latency, here for the end-to-end transaction count, which grows
            // by one for each reported transaction.
            if (eteCountMetricAggregator == null) {
                BTPerformanceCounter numETECounter = new BTPerformanceCounter(reportingComponentID,
                        BTPerformanceCounterType.NUM_END_TO_END_COUNT,
                        EMPTY_CALLER_CHAIN);
                eteCountMetricAggregator = btPerformanceDataHolder.safeGetMetricAggregator(numETECounter);
            }
            eteCountMetricAggregator.report(1L);

            // Report all the EndToEnd_MessageTime Counters now.
            applicationMetricReporter.reportEndToEndMessageTime(timeTaken);
            // The same time also goes to the application-wide and the component-wide end-to-end
            // message time.
            componentMetricReporter.reportEndToEndMessageTime(timeTaken);

            // Slow, very slow and stall counts come last, after the average and the count are
            // already reported.
            reportEndToEndUserExperience(btPerformanceDataHolder, reportingComponentID, txn, timeTaken);

        } catch (MetricReporterTypeMismatchException e) {
            // A type mismatch is logged as an error and an overflow as a warning; either way the
            // ETE metrics after the failing call are skipped, but the service endpoint is still
            // reported.
            logger.error("Failure in reporting ETE Latency", e);
        } catch (MetricOverflowException e) {
            logger.warn("Overflow while reporting ETE Latency", e);
        }
    }

    /**
     * Segment-level version of the classification in reportEndToEndUserExperience: a stalled
     * segment yields STALL with its stall message, otherwise its transaction's BT is judged
     * against the ETE thresholds.
     */
    ThresholdCompareResult checkETELatencyThreshold(LocalSegmentContext segment, int timeTaken) {
        if (segment.isStalledRequest()) {
            return new ThresholdCompareResult(ThresholdCompareResult.Result.STALL, segment.getStallEventMsg(), null);
        } else {
            return thresholdCalculator.evaluateETELatencyThreshold(segment.txn().getBusinessTransaction(), timeTaken);
        }
    }

    /**
     * Shifts a raw timestamp by the skew handler of the config channel, so it lines up with the
     * controller's clock.
     */
    long timestampAdjustedForSkew(long unadjustedTimestamp) {
        return configManager.getIConfigChannel().getSkewHandler().adjustWithSkew(unadjustedTimestamp);
    }

    /**
     * Takes the from-component of the first caller link as the originating component. For example,
     * a first link from "42" yields 42. A non-numeric ID such as "abc" fails to parse and is
     * logged; it then falls back to this agent's component ID, the same as a null or empty chain.
     */
    private long originatingComponentIdForBT(ServerTransaction txn) {
        List<ComponentLink> callerChain = txn.getCallerChain();
        if ((callerChain != null) && (callerChain.size() > 0)) {
            ComponentLink firstLink = callerChain.get(0);
            try {
                return Long.parseLong(firstLink.getFromComponentID());
            } catch (Exception e) {
                logger.error(String.format("%s caught trying to convert component id %s",
                        e, firstLink.getFromComponentID()), e);
                return configManager.getIConfigChannel().getComponentID();
            }
        }
        return configManager.getIConfigChannel().getComponentID();
    }

    private void reportEndToEndUserExperience(BTPerformanceDataHolder btPerformanceDataHolder,
            long reportingComponentID, ServerTransaction txn, long timeTaken) throws MetricReporterTypeMismatchException, MetricOverflowException {
        ThresholdCompareResult compareResult;

        //check for stall
        if (txn.isStalled()) {
            // A stall takes precedence over the latency thresholds, whatever the latency.
            compareResult = new ThresholdCompareResult(ThresholdCompareResult.Result.STALL, txn.getStallEventMsg(), null);
        } else {
            //we use e2e latency for slow and very slow.
            compareResult = thresholdCalculator.evaluateETELatencyThreshold(txn.getBusinessTransaction(), (int) timeTaken);
        }

        // Maps the result to a count counter. Any result other than SLOW, EXTREMELY_SLOW or STALL
        // leaves it null, and nothing is counted.
        BTPerformanceCounterType counterType = null;
        if (compareResult.getResult() == ThresholdCompareResult.Result.SLOW) {
            counterType = BTPerformanceCounterType.SLOW_END_TO_END_LATENCY_COUNT;
        } else if (compareResult.getResult() == ThresholdCompareResult.Result.EXTREMELY_SLOW) {
            counterType = BTPerformanceCounterType.VERY_SLOW_END_TO_END_LATENCY_COUNT;
        } else if (compareResult.getResult() == ThresholdCompareResult.Result.STALL) {
            counterType = BTPerformanceCounterType.STALL_END_TO_END_LATENCY_COUNT;
        }
        if (counterType != null) {

            // The count is keyed on the originating component and the empty caller chain. Metric
            // exceptions from here propagate to the handlers in reportETELatency.
            BTPerformanceCounter counter = new BTPerformanceCounter(reportingComponentID, counterType, EMPTY_CALLER_CHAIN);
            IMetricAggregator eteCountAggregator = btPerformanceDataHolder.safeGetMetricAggregator(counter);
            eteCountAggregator.report(1L);
        }
    }

    /**
     * Only runs when the transaction has an endpoint. It passes the response time and whether an
     * error is attached, and logs any exception so it cannot escape reportTransaction.
     */
    private void reportServiceEndpoint(ServerTransaction txn) {
        ServiceEndPointADD serviceEndpoint = txn.getServiceEndpoint();
        if (serviceEndpoint != null) {
            try {
                serviceEndpoint.reportServiceEndpoint(txn.getResponseTime(), txn.getError() != null);
            } catch (Exception e) {
                logger.error("Exception while reporting Service Endpoint", e);
            }
        }
    }
}
