/*
 * Separates the transaction that starts a new async transaction from the work that follows it.
 * processCurrentTransactionAsStartOfAsync runs on the starting thread: it flags the current
 * transaction context and gives the BT context a fresh analytics collector and EUM context. The
 * rest work on an AsyncTransactionContext that holds the originating transaction's request,
 * transaction, analytics, EUM, span and pool state. endOriginatingTransaction closes that
 * transaction and notifies the transaction monitor, reportOriginatingTransaction reports its
 * segment and returns its payloads to the pool, and declareEndSegment flags the snapshot of the
 * segment that ends a chain.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.appdynamics.opentelemetry.api.OtelSpan;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsCollectorFactory;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentDataProcessorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.SlowAndStallRequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.pool.IObjectPool;
import com.fenvetra.ee.util.clock.ClockUtils;

import dagger.Lazy;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncTransactionUtil {

    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.AsyncTransactionUtil");
    /**
     * Lazy wrapper: the transaction monitoring service is looked up only when
     * endOriginatingTransaction first calls get(), not when this singleton is built.
     */
    private final Lazy<TransactionMonitoringService> tms;
    private final ThreadLocalManager threadLocalManager;
    private final CurrentSegmentDataProcessorHelper csdProcessorHelper;

    @Inject
    public AsyncTransactionUtil(Lazy<TransactionMonitoringService> tms,
                                ThreadLocalManager threadLocalManager,
                                CurrentSegmentDataProcessorHelper csdProcessorHelper) {
        this.tms = tms;
        this.threadLocalManager = threadLocalManager;
        this.csdProcessorHelper = csdProcessorHelper;
    }

    /**
     * Demarcates the current transaction that is being executed on a thread which initiated a 'brand new' async
     * transaction instead of continuing an existing one. It marks the transaction as the start of an async
     * transaction and partially resets the BT context.
     *
     * @param mappedContext an already stashed async transaction context, or null
     * @param ctc the current transaction context
     * @param btContext the current BT context
     */
    public void processCurrentTransactionAsStartOfAsync(AsyncTransactionContext mappedContext, ICurrentTransactionContext ctc, IBTContext btContext) {
        // A non-null mapped context means the transaction was already stashed for async, so the
        // flag and the BT context are left as they are rather than reset a second time.
        if (mappedContext != null) {
            logger.debugParams("Already stashed async transaction context with transaction/requestGUID [{}], will not mark current ctc as start of async."
                    , new Object[]{ctc.getTransactionIdentifier()});
            return;
        }

        ctc.setStartOfAsync(true);
        logger.debugParams("Current ctc with transaction/requestGUID [{}] is set to start of async transaction"
                , new Object[]{ctc.getTransactionIdentifier()});
        // Only LocalSegmentContext exposes txn(); other context types receive just the
        // start-of-async flag.
        if (ctc instanceof LocalSegmentContext){
            ((LocalSegmentContext)ctc).txn().declareAsyncResponse();
        }

        logger.trace("Async transaction started, partially resetting BTContext");

        // The release comes before getAnalyticsCollector, so the collector notified on the next
        // line is not the one just handed to the caller.
        btContext.releaseAnalyticsCollectorToCaller();
        // set a new analytics collector for transaction start
        btContext.getAnalyticsCollector().notifyTransactionStart(ctc);
        // Replacing the EUM context completes the partial reset; the current transaction and other
        // BT context state are kept.
        btContext.setEUMContext(new EUMContext());
    }

    /**
     * Ends the originating transaction of an async transaction context: ends its server span and segment,
     * gathers analytics data, marks its snapshot as async and notifies the transaction monitor.
     *
     * @param atc the async transaction context
     */
    public void endOriginatingTransaction(AsyncTransactionContext atc) {
        logger.debugParams("Ending original ctc for atc [{}]", new Object[]{atc});
        ICurrentRequestContext originatingCRC = atc.getCrc();
        ICurrentTransactionContext originatingCTC = atc.getCtc();
        IAnalyticsCollector analyticsCollector = atc.getAnalytics();
        IEndUserDataContext eumContext = atc.getEUMCtx();
        OtelSpan span = atc.getSpan();

        // A context may hold no server span, so endSpan is called only when one is present.
        if (span != null) {
            logger.debug("Ending server span");
            span.endSpan();
        } else {
            logger.trace("No server span to end");
        }
        // The segment is ended before getTotalTime, so timeTaken is read from the closed segment
        // and the same value goes to EUM and to analytics below.
        originatingCTC.endSegment(originatingCRC);

        int timeTaken = originatingCTC.getTotalTime();
        // EUM data is attached to the collector and notified only when EUM is enabled in the agent
        // configuration.
        if (AgentEUMConfiguration.getInstance().isEnabled()) {
            analyticsCollector.addEumContext(eumContext);
            eumContext.notifyBTEnd(timeTaken);
        }
        // If the service or its transaction monitor is null, the rest of the method is skipped,
        // including the collector release at the end.
        TransactionMonitoringService transactionMonitoringService = tms.get();
        if (transactionMonitoringService != null) {
            TransactionMonitor txMonitor = transactionMonitoringService.getTransactionMonitorInstance();
            if (txMonitor != null) {
                // Data gatherers run only when the collector is enabled and the monitor accepts
                // this context for analytics; they are stored on the context before the snapshot
                // is filled and the monitor is told the transaction ended.
                if (analyticsCollector.isEnabled() && txMonitor.shouldReportToAnalytics(originatingCTC)) {
                    List<IRequestDataGatherer> dataGatherers = csdProcessorHelper.createAndRunDataGatherers(originatingCTC, originatingCRC, analyticsCollector, originatingCTC.getTransaction());
                    originatingCTC.setDataGatherers(dataGatherers);
                }
                // Order matters: the snapshot is filled with segment data and marked async before
                // onTransactionEnd sees the context.
                txMonitor.fillSnapshotWithCSD(originatingCTC, originatingCRC);
                markSnapshotAsync(originatingCTC);
                txMonitor.onTransactionEnd(originatingCTC);

                // The same condition is checked again after onTransactionEnd rather than reused
                // from the first check.
                if (analyticsCollector.isEnabled() && txMonitor.shouldReportToAnalytics(originatingCTC)) {
                    analyticsCollector.notifyTransactionEnd(true, timeTaken, originatingCTC.isErrorInTransaction(), originatingCTC.getErrors());
                }

                // Removes the ended context from the slow and stall monitor's in-flight
                // transactions, when that monitor exists.
                SlowAndStallRequestMonitor requestMonitor = txMonitor.getSlowAndStallRequestMonitor();
                if (requestMonitor != null) {
                    requestMonitor.removeInflightTransaction(originatingCTC);
                }

                logger.debugParams("Ended originating ctc with transaction/requestGUID [{}]", new Object[]{originatingCTC.getTransactionIdentifier()});

                // The collector goes back to the factory last, after every use above.
                AnalyticsCollectorFactory.getInstance().releaseAnalyticsCollector(analyticsCollector);
            }
        }
    }

    /**
     * Reports the data for the originating transaction and releases its payloads back to the payload pool.
     *
     * @param atc the async transaction context
     */
    public void reportOriginatingTransaction(AsyncTransactionContext atc) {
        logger.debugParams("Reporting original ctc for atc [{}]", new Object[]{atc});
        ICurrentTransactionContext originatingCTC = atc.getCtc();
        IObjectPool payloadPool = atc.getPayloadPool();
        // The finally block returns the payloads to the pool even when reporting the segment
        // throws.
        try {
            originatingCTC.reportSegmentUnlessInExecutorMode();
        } finally {
            IMatchPointPayload payload = originatingCTC.getPayload();
            IMatchPointPayload ownerMatchPointPayload = originatingCTC.getOwnerMatchPointPayload();
            // With no pool on the async context, neither payload is released.
            if (payloadPool != null) {
                if (payload != null) {
                    payloadPool.releasePooledObject(payload);
                }
                // an owner match point payload is not expected without the original payload,
                // so it is released independently of it
                if (ownerMatchPointPayload != null) {
                    payloadPool.releasePooledObject(ownerMatchPointPayload);
                }
            }
        }
    }

    /**
     * Marks current snapshot with end segment flag, if the original ctc is first in chain.
     *
     * @param segmentCTC can be null
     * @param originatingCTC the originating transaction context
     */
    public void declareEndSegment(ICurrentTransactionContext segmentCTC, ICurrentTransactionContext originatingCTC) {
        // A non-empty caller component list means the originating transaction was called from
        // upstream, so it is not first in the chain and no end-segment flag is set.
        if (!originatingCTC.getCallerComponentList().isEmpty()) {
            logger.debugParams("The originating CTC with transaction/requestGUID [{}] is not first in chain, so will not mark snapshot as end segment."
                , new Object[]{originatingCTC.getTransactionIdentifier()});
            return;
        }

        // When the caller passes null, the segment context is taken from the current thread's BT
        // context, which is extracted or created if needed.
        if (segmentCTC == null) {
            IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
            segmentCTC = btContext.getCurrentTransaction();
            if (segmentCTC == null){
                logger.debug("Current ctc is null for current bt context. Will not mark snapshot as end segment.");
                return;
            }
        }
        
        // For a LocalSegmentContext, the response time is recorded with the current clock time
        // before the snapshot is flagged.
        if (segmentCTC instanceof LocalSegmentContext){
        	LocalSegmentContext lsc = (LocalSegmentContext) segmentCTC;
        	long currentTime = ClockUtils.getCurrentTime();
        	lsc.txn().recordResponseTime(lsc,  currentTime);
        }


        // A segment context without a snapshot gets only the response time recorded and no
        // end-segment flag.
        Snapshot snapshot = segmentCTC.getSnapshot();
        if (snapshot != null) {
            snapshot.setEndSegment(true);
            logger.debugParams("Marking snapshot for ctc with transaction/requestGUID [{}] as end segment, because original ctc with transaction/requestGUID [{}] has has startOfAsync [true]."
                , new Object[]{segmentCTC.getTransactionIdentifier(), originatingCTC.getTransactionIdentifier()});

        }
    }

    /**
     * Called by endOriginatingTransaction after fillSnapshotWithCSD; a context without a snapshot
     * is left unchanged.
     */
    private void markSnapshotAsync(ICurrentTransactionContext originatingCTC) {
        Snapshot snapshot = originatingCTC.getSnapshot();
        if (snapshot != null) {
            snapshot.markSnapshotAsync(true);
        }
    }
}
