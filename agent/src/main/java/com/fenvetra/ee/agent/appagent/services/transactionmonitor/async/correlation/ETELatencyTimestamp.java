/*
 * Measures an end-to-end latency span for an async business transaction and reports it as metrics.
 * onSegmentEnd stamps the end time and turns the span into a skew-adjusted duration in timeTaken.
 * It also classifies that duration against the ETE latency threshold, or as a stall, and stores
 * the result on the current transaction context and its snapshot. reportProcessingTime must run
 * afterwards, since it throws if no end time was set. It reports the duration and a count to the
 * business transaction's aggregators and to the application and component reporters, then bumps a
 * slow, very slow or stall counter chosen from the stored threshold result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.List;

public class ETELatencyTimestamp extends AAsyncTimestampBase {

    final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.ETELatencyTimestamp");
    /**
     * Computed once per class load; getType returns this simple class name.
     */
    private static final String TYPE = ReflectionUtility.getClassSimpleName(ETELatencyTimestamp.class);

    public ETELatencyTimestamp(long beginTimestamp,
                               String skewAdjustedBeginTimestamp,
                               IConfigurationChannel configChannel){
        super(beginTimestamp, skewAdjustedBeginTimestamp, configChannel);
    }

    /**
     * Returns false without changing any state when the base class no longer allows ending, so a
     * late or repeated call cannot overwrite the end time or threshold result. Returns true
     * otherwise, even when there is no current transaction to evaluate.
     */
    @Override
    public boolean onSegmentEnd(ITransactionMonitor txMonitor){

        //This is to avoid calling onEnd late.
        if(!isOkToEnd()) {
            logger.debugParams("onSegmentEnd already called for ETELatencyTimestamp {}", new Object[]{this});
            return false;
        }

        setEndTimestamp(ClockUtils.getCurrentTime());

        // timeTaken is -1 when the skew-adjusted begin string is missing, unparseable or negative,
        // and that -1 is passed on unchanged to the threshold check and the snapshot.
        timeTaken = getSkewAdjustedTimeTaken(endTimestamp.get());

        //Threshold check go here
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if (ctc != null) {
            ThresholdCompareResult compareResult;
            // A stalled request skips the threshold calculator and is classed STALL with the
            // context's stall message; otherwise the long duration is cast to int for the
            // evaluator.
            if (ctc.isStalledRequest()) {
                compareResult = new ThresholdCompareResult(ThresholdCompareResult.Result.STALL, ctc.getStallEventMsg(), null);
            } else {
                compareResult = txMonitor.getThresholdCalculator().evaluateETELatencyThreshold(ctc.getTransaction(), (int)timeTaken);
            }
            // reportProcessingTime later reads this stored result to pick the slow, very slow or
            // stall counter.
            ctc.setThresholdCompareResult(compareResult);

            Snapshot snapshot = ctc.getSnapshot();
            if (snapshot != null) {
                snapshot.setETELatencyTimeAndUserExperience((int) timeTaken, compareResult, ctc);
            }
        }

        return true;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Only the end timestamp passes through the skew handler; the begin string is used as parsed.
     * Example: begin "1000" with an end that the handler adjusts to 1250 gives 250. A null,
     * non-numeric or negative begin gives -1.
     */
    public long getSkewAdjustedTimeTaken(long timestamp) {
        long skewAdjustedTimestamp = getSkewAdjustedBeginTimestampAsLong();
        if(skewAdjustedTimestamp >= 0) {
            long currentTimeSkewAdjusted = configChannel.getSkewHandler().adjustWithSkew(timestamp);
            return currentTimeSkewAdjusted - skewAdjustedTimestamp;
        }
        return -1;
    }

    /**
     * Returns -1 for null or non-numeric input, logging the NumberFormatException. A parsed
     * negative value is returned as is and then rejected by the caller's >= 0 check.
     */
    private long getSkewAdjustedBeginTimestampAsLong() {
        long returnTimestamp = -1;
        if(skewAdjustedBeginTimestamp != null) {
            try {
                returnTimestamp = Long.parseLong(skewAdjustedBeginTimestamp);
            } catch(NumberFormatException e) {
               logger.error(String.format("%s caught attempting to convert skewAdjustedBeginTimestamp %s to long", e, skewAdjustedBeginTimestamp), e);
            }
        }
        return returnTimestamp;
    }

    /**
     * Reports processing time based on transaction
     *
     */
    @Override
    public void reportProcessingTime(TransactionMetricReporter transactionMetricReporter,
                                     ComponentMetricReporter componentMetricReporter,
                                     ITransactionMonitor txMonitor,
                                     TransactionIdentificationContext context) {
        if(!isOkToReport())
            return;

        // An end timestamp of -1 means onSegmentEnd has not stamped one yet, so calling this
        // method before it is treated as a state error and throws.
        if (endTimestamp.get() == -1) {
            throw new IllegalStateException("endSegment should not be -1. It means the segment has not ended when" +
                    "reportProcessingTime is invoked.");
        }

        AgentBusinessTransaction bt = context.getBusinessTransaction();
        if(bt != null){
            if (logger.isDebugEnabled()){
                logger.debug("Reporting " + timeTaken + " ms for end to end latency time for BT [" + bt.getId() + "]");
            }
            List<ComponentLink> callerChain = context.getCallerChain();
            // Nothing is reported without a business transaction and a non-empty caller chain,
            // because the reporting component id comes from the first link's from-component id.
            if (callerChain != null && callerChain.size() > 0) {
                ComponentLink firstLink = callerChain.get(0);
                long reportingComponentID;
                reportingComponentID = Long.parseLong(firstLink.getFromComponentID());
                // The id is read before the chain is replaced with an empty serializable list. As
                // a result, every counter built below is keyed by component id and counter type
                // only, not by the caller path.
                callerChain = CollectionHelper.emptySerializableList();
                try {
                    ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
                    if (ctc != null) {
                        BTPerformanceDataHolder btPerformanceDataHolder = ctc.getTransaction().getPerformanceDataHolder();
                        //individual bt's end to end latency
                        IMetricAggregator eteLatencyMetricAggregator = btPerformanceDataHolder.getETELatencyTimeAggregator();

                        // The holder may already cache this aggregator; if not,
                        // safeGetMetricAggregator supplies one for an
                        // AVERAGE_END_TO_END_LATENCY_TIME counter.
                        if (eteLatencyMetricAggregator == null) {
                            BTPerformanceCounter messageLatencyCounter = new BTPerformanceCounter(
                                    reportingComponentID,
                                    BTPerformanceCounterType.AVERAGE_END_TO_END_LATENCY_TIME,
                                    callerChain);
                            eteLatencyMetricAggregator = btPerformanceDataHolder.safeGetMetricAggregator(messageLatencyCounter);
                        }
                        eteLatencyMetricAggregator.report(timeTaken);

                        IMetricAggregator eteCountMetricAggregator = btPerformanceDataHolder.getNumETETransactionsAggregator();
                        if (eteCountMetricAggregator == null) {
                            BTPerformanceCounter numETECounter = new BTPerformanceCounter(
                                    reportingComponentID,
                                    BTPerformanceCounterType.NUM_END_TO_END_COUNT,
                                    callerChain);
                            eteCountMetricAggregator = btPerformanceDataHolder.safeGetMetricAggregator(numETECounter);
                        }
                        // Adds one per reported transaction to the end-to-end count, next to the
                        // latency reported above.
                        eteCountMetricAggregator.report(1);

                        txMonitor.getApplicationMetricReporter().reportEndToEndMessageTime(timeTaken);
                        componentMetricReporter.reportEndToEndMessageTime(timeTaken);

                        // Only SLOW, EXTREMELY_SLOW and STALL map to a counter; any other result,
                        // or none stored, adds nothing. Example: a STALL set in onSegmentEnd
                        // raises STALL_END_TO_END_LATENCY_COUNT by 1.
                        ThresholdCompareResult compareResult = ctc.getThresholdCompareResult();
                        if (compareResult != null) {
                            BTPerformanceCounterType counterType = null;
                            if (compareResult.getResult() == ThresholdCompareResult.Result.SLOW) {
                                counterType = BTPerformanceCounterType.SLOW_END_TO_END_LATENCY_COUNT;
                            } else if (compareResult.getResult() == ThresholdCompareResult.Result.EXTREMELY_SLOW) {
                                counterType = BTPerformanceCounterType.VERY_SLOW_END_TO_END_LATENCY_COUNT;
                            } else if (compareResult.getResult() == ThresholdCompareResult.Result.STALL) {
                                counterType = BTPerformanceCounterType.STALL_END_TO_END_LATENCY_COUNT;
                            }

                            if (counterType != null) {
                                BTPerformanceCounter counter = new BTPerformanceCounter(reportingComponentID, (counterType), callerChain);
                                IMetricAggregator eteCountAggregator = btPerformanceDataHolder.safeGetMetricAggregator(counter);
                                eteCountAggregator.report(1);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(String.format("%s caught trying to convert component id %s", e, firstLink.getFromComponentID()), e);

                }
            }
        }
    }

    @Override
    public IADLogger getLogger() {
        return logger;
    }

    @Override
    public String toString() {
        return String.format("ETELatencyTimestamp  %s", super.toString());
    }
}
