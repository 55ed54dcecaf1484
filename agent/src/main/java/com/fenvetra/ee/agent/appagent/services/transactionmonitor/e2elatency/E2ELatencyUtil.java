/*
 * Static helpers that carry async and end-to-end latency timing from the current transaction to an
 * outgoing call's context, and that end and report latency segments. Both update methods reuse a
 * timestamp already on the current transaction's identification context. They create a timestamp
 * only when none exists and the caller asks for one, store the new timestamp back on that context,
 * and copy it to the downstream context, so later outgoing calls in the same transaction share it.
 * endSegment and reportSegmentMetrics act only when the context carries last-thread-on-tier
 * configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.e2elatency;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ETELatencyTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationDelegator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;

import java.util.Set;

public class E2ELatencyUtil {

    /**
     * Returns the timestamp that was set on the downstream context. This is null when none existed
     * and shouldReportAsyncProcessingTime is false.
     */
    public static AsyncTimestamp updateAsyncTimetamp(final ICurrentTransactionContext ctc, final TransactionIdentificationContext downstreamContext, final IADLogger logger, final IConfigurationChannel configChannel, boolean shouldReportAsyncProcessingTime) {
        
        AsyncTimestamp asyncTimestamp = ctc.getTransactionIdentificationContext().getAsyncTimestamp();
        if (asyncTimestamp == null) {
            if (shouldReportAsyncProcessingTime) {
                asyncTimestamp = new AsyncTimestamp(ctc.getNodeBeginTimestamp(), ctc.getSkewAdjustedBeginTimestamp(), configChannel);
                if (logger.isDebugEnabled())
                    logger.debug("No async timestamp present, created new async timestamp with time " + asyncTimestamp.getBeginOnNodeTimestamp());
                // Storing the timestamp on the current context lets later downstream calls in this
                // transaction reuse the same begin time instead of each creating its own.
                ctc.getTransactionIdentificationContext().setAsyncTimestamp(asyncTimestamp);
            }
        } else {
            if (logger.isDebugEnabled())
                logger.debug("Re-assigning existing async timestamp with time " + asyncTimestamp.getBeginOnNodeTimestamp());
        }

        // This runs in every branch, so a null timestamp is also written to the downstream
        // context.
        downstreamContext.setAsyncTimestamp(asyncTimestamp);

        return asyncTimestamp;
    }

    public static void associateAsyncConfigWithDownstreamCall(final TransactionIdentificationContext downstreamContext) {
        ETELatencyCorrelationDelegator asyncCorrelationDelegator = TransactionMonitoringService.getEteLatencyCorrelationDelegator();
        // When there is no delegator, the downstream context keeps whatever async configs it
        // already had.
        if (asyncCorrelationDelegator == null) {
            return;
        }

        // Configs are looked up by the downstream context's business transaction id, so that id
        // must already be on the context for the right configs to be found.
        long btid = downstreamContext.getBtID();
        Set<AsyncTransactionConfig> setOfAsyncConfigs = asyncCorrelationDelegator.getAsyncTransactionConfigsForBT(btid);
        downstreamContext.setAsyncTransactionConfigs(setOfAsyncConfigs);
    }

    /**
     * Adds the given operation count to whichever of the timestamps are present.
     */
    public static void updateOperationsForChainedConstructors(AsyncTimestamp asyncTimestamp, ETELatencyTimestamp eteLatencyTimestamp, int count) {
        // Either timestamp may be null, and each one present gets the same count; for example, a
        // count of 2 adds 2 operations to both.
        if (asyncTimestamp != null) {
            asyncTimestamp.addOperations(count);
        }

        if (eteLatencyTimestamp != null) {
            eteLatencyTimestamp.addOperations(count);
        }
    }
    
    /**
     * When the transaction is not defined as async2, nothing is read or written and null is
     * returned. The delegator is dereferenced only when no timestamp exists yet.
     */
    public static ETELatencyTimestamp updateETELatencyTimestamp(final boolean isDefinedAsAsync2Transaction, final ICurrentTransactionContext ctc, final TransactionIdentificationContext downstreamContext, final IADLogger logger, final ETELatencyCorrelationDelegator eteLatencyCorrelationDelegator) {
        ETELatencyTimestamp eteLatencyTimestamp = null;
        if (isDefinedAsAsync2Transaction) {
            eteLatencyTimestamp = ctc.getTransactionIdentificationContext().getETELatencyTimestamp();
            if (eteLatencyTimestamp == null) {
                eteLatencyTimestamp = eteLatencyCorrelationDelegator.createETELatencyTimestamp(ctc);
                if (logger.isDebugEnabled())
                    logger.debug("No ETELatency timestamp present, created new ETELatency timestamp with time "
                            + eteLatencyTimestamp.getBeginOnNodeTimestamp());
                ctc.getTransactionIdentificationContext().setETELatencyTimestamp(eteLatencyTimestamp);
            }

            downstreamContext.setETELatencyTimestamp(eteLatencyTimestamp);
        }
        return eteLatencyTimestamp;
    }
    
    /**
     * Returns true only when the context has last-thread-on-tier configuration and the reporter
     * says the segment ended. A null context returns false.
     */
    public static boolean endSegment(final IADLogger logger, final TransactionIdentificationContext context, final ICurrentTransactionContext ctc, final AsyncMetricReporter asyncMetricReporter) {
        if (context == null) {
            return false;
        }

        if (context.isETELatencyLastThreadOnTierConfigPresent()) {
            boolean endedSegment = asyncMetricReporter.endE2eLatencySegment(context);
            AsyncTransactionConfig config = context.getAsyncTransactionConfigForEndOnThisTier();
            // The log message needs ctc for the transaction name, so a null ctc or config skips
            // the message but does not change the returned result.
            if (endedSegment && ctc != null && config != null) {
                logger.debugParams("End-to-end latency metric updated for transaction: {} config used: {}", new Object[]{ctc.getTransaction().getDisplayName(), config});
            }
            return endedSegment;
        }
        return false;
    }
    
    /**
     * Does nothing for a null context or for one without last-thread-on-tier configuration.
     * segmentEnded is passed to the reporter unchanged.
     */
    public static void reportSegmentMetrics(final TransactionIdentificationContext context, final AsyncMetricReporter asyncMetricReporter, boolean segmentEnded) {
        if (context == null) {
            return;
        }
        
        if (context.isETELatencyLastThreadOnTierConfigPresent()) {
            asyncMetricReporter.reportEteLatencySegmentMetrics(context, segmentEnded);
        }
    }
}
