package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.InterceptorHealthMediator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.StallRequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ISegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentWeakKeyIdentityHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.ConcurrentIdentitySet;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.util.Iterator;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is responsible for keeping track of async tasks and mapping them to the transactions that created them.
 *
 */
@Singleton
public class SegmentManager implements ISegmentManager, AsyncInstrumentationStrategy.Listener, AdaptableConcurrentHashMap.StaleEntryListener<SegmentOriginInfo> {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.SegmentManager");
    /**
     * Rate-limited wrapper around the main logger: at most 5 messages per 30 * 1000 ms, so a burst
     * of lost entries from removedValue cannot flood the log.
     */
    private static final IADLogger rateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, 5, 30 * 1000);

    private static final int DEFAULT_MAP_SIZE = 2000;

    /**
     * Map of known future tasks, which express "closure" of a transaction segment on some Thread other than the one that created it.
     * Tasks are mapped to the SegmentOriginInfo that announced them. The map is bounded; entries dropped by it are
     * reported through removedValue().
     */
    private final BoundedConcurrentWeakKeyIdentityHashMap<Object, SegmentOriginInfo> futureTaskMap;

    /**
     * Component responsible for raising/resetting alarms around misbehaving interceptors.
     */
    private final InterceptorHealthMediator interceptorHealthMediator;

    /**
     * Set of all transactions that have started, but have not yet completed
     */
    private final ConcurrentIdentitySet<ServerTransaction> activeTransactionsRoll;

    /**
     * Reporter for ServerTransactions
     */
    private final ServerTransactionReporter reporter;

    /**
     * Injectable stalls monitor
     */
    private StallRequestMonitor stallMonitor;

    private boolean legacyMode;

    private volatile int minStallThreshold = DEFAULT_MIN_STALL_THRESHOLD_IN_SECONDS * 1000; // 60 seconds default
    private static final int DEFAULT_MIN_STALL_THRESHOLD_IN_SECONDS = 60;

    @Inject
    public SegmentManager(AsyncInstrumentationStrategy strategy,
                          IAgentSchedulerManager schedulerManager,
                          InterceptorHealthMediator healthMediator,
                          ServerTransactionReporter serverTransactionReporter,
                          IConfigManager configManager) {

        this.interceptorHealthMediator = healthMediator;
        this.reporter = serverTransactionReporter;
        this.futureTaskMap = new BoundedConcurrentWeakKeyIdentityHashMap(schedulerManager, DEFAULT_MAP_SIZE, "TransactionMonitoringService", "SegmentManager-futureTaskMap-limit", this, logger);
        this.activeTransactionsRoll = new ConcurrentIdentitySet<ServerTransaction>();

        // Constructor-based async instrumentation selects legacy mode, where contexts are plain
        // CurrentTransactionContext objects and no ServerTransaction is tracked.
        determineMode(strategy.shouldUseConstructorInstrumentationForAsync());
        strategy.registerListener(this);
        // Timeout monitor starts 60 seconds after construction and then runs every 10 seconds,
        // regardless of mode.
        schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(createTimeoutMonitor(), 60, 10, AgentTimeUnit.SECONDS);
        configManager.registerConfigPropertyChangeListener(this);
    }

    @Override
    @Deprecated
    public void setStallRequestMonitor(StallRequestMonitor mon) {
        this.stallMonitor = mon;
    }

    @Override
    public ICurrentTransactionContext createAndStartNewTransaction(AgentBusinessTransaction abt, ITransactionMonitor txMonitor) {
        ICurrentTransactionContext result;
        // In legacy mode no ServerTransaction exists, so the transaction never enters
        // activeTransactionsRoll and is invisible to the timeout monitor.
        if (legacyMode) {
            result = new CurrentTransactionContext(abt);
            return result;
        }

        ServerTransaction txn = new ServerTransaction(reporter, abt, new SegmentCountTracker(logger, txMonitor.getMaxInProcessCorrelation()));
        result = new LocalSegmentContext(txn);
        // Registering here is what lets abortAllTransactions and the timeout monitor reach this
        // transaction; it leaves the set only through checkCompleteness.
        activeTransactionsRoll.add(txn);

        logger.traceParams("Starting continuing ServerTransaction {}", txn);

        return result;
    }


    /**
     * This method creates the correct type of context based on the version of the instrumentation strategy in use.
     */
    @Override
    public ICurrentTransactionContext createContextForThread(AgentBusinessTransaction abt,
                                                             Thread thread,
                                                             ITransactionMonitor txMonitor,
                                                             IAgentProperties agentProperties) {

        ICurrentTransactionContext result;
        if (legacyMode) {
            Thread targetThread = thread == null ? Thread.currentThread() : thread;
            result = new CurrentTransactionContext(abt, targetThread, txMonitor, agentProperties);
            return result;
        }

        // Non-legacy contexts are always bound to the calling thread; any explicit thread, even
        // the current one, is rejected.
        if (thread != null)
            throw new IllegalStateException("Cross-thread LocalSegmentContext is not supported");

        ServerTransaction txn = new ServerTransaction(reporter, abt,
                new SegmentCountTracker(logger, txMonitor.getMaxInProcessCorrelation()));
        result = new LocalSegmentContext(txn, Thread.currentThread(), txMonitor, agentProperties);

        activeTransactionsRoll.add(txn);

        logger.traceParams("Starting top-level ServerTransaction {}", txn);

        return result;
    }

    @Override
    public boolean checkInFutureTask(Object fulcrum, SegmentOriginInfo soi) {

        ServerTransaction transaction = soi.txn();
        // Rejected announcements leave the map and the task count untouched, and the caller gets
        // false.
        if (transaction.isAborted() || !transaction.hasRoomForFutureSegmentAnnouncements())
        {
            logger.debugParams("Rejecting check-in request for {}", transaction);
            return false;
        }

        // putIfAbsent makes a duplicate announcement of the same object (compared by identity) a
        // no-op that returns false, so the task count is incremented once per key.
        final Object previousEntry = futureTaskMap.putIfAbsent(fulcrum, soi);
        final boolean success = previousEntry == null;
        if (success) {
            try {
                incrementTaskCountForTransaction(soi);
                if (logger.isTraceEnabled())
                    logger.trace("ServerTransaction@" + transaction.hashCode() + " - Checked-in " + descriptionOf(fulcrum) + ", map size is now " +
                            futureTaskMap.fastApproximateSize());

                transaction.track(TxnTracer.Action.CHECK_IN, soi, null);
            }
            catch (IllegalStateException ise) {
                // Roll back the map entry so a failed increment leaves no entry that a later
                // removal would decrement.
                futureTaskMap.remove(fulcrum);
                logger.warn("Attempted to announce a future task " + AgentReflectionUtility.getClassName(fulcrum.getClass()) + " for an inactive transaction");
                throw ise;
            }
        }
        else
            if (logger.isTraceEnabled())
                logger.trace("Multiple attempts to register async task for " + descriptionOf(fulcrum));

        return success;
    }

    @Override
    public void cancelFutureTask(Object fulcrum) {
        // killTask both removes the entry and decrements the count, so a second cancel of the same
        // object finds nothing and does not decrement again.
        SegmentOriginInfo info = killTask(fulcrum);
        if (info != null) {
            ServerTransaction txn = info.txn();
            if (logger.isTraceEnabled())
                logger.trace("ServerTransaction@" + txn.hashCode() + " - Canceled future task " + descriptionOf(fulcrum) + ", map size is now " +
                        futureTaskMap.fastApproximateSize());

            txn.track(TxnTracer.Action.CANCEL, info, null);
        }
        else if (logger.isTraceEnabled())
            logger.trace("Failed to cancel future task " + descriptionOf(fulcrum) + ", map size is now " + futureTaskMap.fastApproximateSize());
    }


    /**
     * Removes the entry and decrements its transaction's count; returns null both when nothing was
     * mapped and when the decrement failed, so callers cannot tell these apart.
     */
    private SegmentOriginInfo killTask(Object fulcrum) {
        SegmentOriginInfo info = futureTaskMap.remove(fulcrum);
        if (info != null) {
            try {
                decrementTaskCountForTransaction(info);
            } catch (IllegalStateException e) {
                ServerTransaction txn = info.txn();
                logger.error("ServerTransaction@" + txn.hashCode() + " - Error cancelling future task " + descriptionOf(fulcrum) + ", map size is now " +
                        futureTaskMap.fastApproximateSize(), e);
                return null;
            }
        }
        return info;
    }

    @Override
    public SegmentOriginInfo checkOutClonedTask(Object fulcrum) {
        // A cloned task leaves the entry in the map, so the same announcement can start any number
        // of segments; each one adds its own task count.
        SegmentOriginInfo info = futureTaskMap.get(fulcrum);
        if (info != null) {

            if (logger.isTraceEnabled())
                logger.trace("ServerTransaction@" + info.txn().hashCode() + " - Checking-out cloned future task " + descriptionOf(fulcrum) + ", map size remains " +
                        futureTaskMap.fastApproximateSize());

            // Look for zombies - tasks of aborted transactions, and transactions that have
            // exceeded their segment limit
            if (info.txn().isAborted()) {
                if (logger.isDebugEnabled())
                    logger.debug("Transaction aborted, eliminating future task for " + info.txn());
                // The entry is removed here, so later clones of an aborted transaction's task find
                // nothing.
                killTask(fulcrum);
                return null;
            }

            // A permit is consumed here on success; the IllegalStateException path below returns
            // null without giving it back.
            if (!newSegmentPermissionGranted(info)) {
                if (logger.isDebugEnabled())
                    logger.debugParams("Number of segments over the limit, forcefully cancelling task {} for {}", descriptionOf(fulcrum), info.txn());
                SegmentOriginInfo removedToken = killTask(fulcrum);
                if (removedToken != null)
                    removedToken.txn().track(TxnTracer.Action.CANCEL, removedToken, null);
                return null;
            }

            try {
                incrementTaskCountForTransaction(info);
                info.txn().track(TxnTracer.Action.CLONE_OUT, info, null);

                if (logger.isTraceEnabled())
                    logger.trace("ServerTransaction@" + info.txn().hashCode() + " - Checked-out cloned " + descriptionOf(fulcrum) + ", map size is now " +
                            futureTaskMap.fastApproximateSize());
            }
            catch (IllegalStateException ise) {
                logger.info("Failure to clone future task " + AgentReflectionUtility.getClassName(fulcrum.getClass()));
                return null;
            }
            // Flags the info only after the count was incremented; failed or rejected clones never
            // reach this.
            info.markForMultipleUse();
        }
        return info;
    }


    @Override
    public SegmentOriginInfo checkOutFutureTask(Object fulcrum) {
        // Single-use checkout: removing the entry means the task count is still held and must be
        // released later through disposeTask or segment termination.
        SegmentOriginInfo info =  futureTaskMap.remove(fulcrum);
        if (info != null) {
            if (logger.isTraceEnabled())
                logger.trace("ServerTransaction@" + info.txn().hashCode() + " - Checked-out future task " + descriptionOf(fulcrum) + ", map size is now " +
                        futureTaskMap.fastApproximateSize());

            info.txn().track(TxnTracer.Action.CHECK_OUT, info, null);

            // Look for zombies - tasks of aborted transactions, and transactions that have
            // exceeded their segment limit
            if (info.txn().isAborted()) {
                logger.debugParams("Transaction aborted, eliminating future task for {}", info.txn());
                // Decremented directly because the entry was already removed above; killTask would
                // find nothing.
                decrementTaskCountForTransaction(info);
                return null;
            }

            if (!newSegmentPermissionGranted(info)) {
                logger.debugParams("Number of segments over the limit, forcefully disposing task for {}", info.txn());
                // No permit was obtained, so doDispose is used instead of disposeTask to avoid
                // returning a permit that was never taken.
                doDispose(info);
                return null;
            }
        }

        return info;
    }

    /**
     * Get permission to start a new segment under a previously announced token.
     *
     * @param soi Object containing the token reference
     * @return  true, if limit is not yet reached
     */
    private boolean newSegmentPermissionGranted(SegmentOriginInfo soi) {
        return soi.txn().obtainPermitForNewSegment();
    }

    /**
     * If a permit was previously obtained for a potentially started segment, but then the call decides to abort,
     * the permit should be returned back to the token segment count.
     *
     * @param soi Object containing the token reference
     */
    private void returnUnusedPermit(SegmentOriginInfo soi) {
        soi.txn().returnPermitForNewSegment();
    }


    @Override
    public SegmentOriginInfo locateFutureTask(Object fulcrum) {
        SegmentOriginInfo result = futureTaskMap.get(fulcrum);
        if (logger.isTraceEnabled()) {
            if (result != null)
                logger.trace("Located a task for " + result.txn());
            else
                logger.trace("Failed to locate task for key " + descriptionOf(fulcrum));
        }
        return result;
    }


    @Override
    public void disposeTask(SegmentOriginInfo soi) {
        logger.traceParams("Disposing task for {}", soi.txn());
        // Callers must hold a permit from a successful checkout; disposing without one would
        // inflate the segment allowance.
        returnUnusedPermit(soi);
        doDispose(soi);
    }

    // Debug-level logging is performed upstream
    private void doDispose(SegmentOriginInfo soi) {
        soi.txn().track(TxnTracer.Action.DISPOSE, soi, null);
        decrementTaskCountForTransaction(soi);
    }

    /**
     * Creates a subsequent segment of the transaction, linked to the context that was used
     * to announce the segment boundary.
     *
     * @param parent TransactionIdentificationContext originally used to announce a segment
     * @param abt         AgentBusinessTransaction of the GBT
     */
    @Override
    public ICurrentTransactionContext beginSegment(TransactionIdentificationContext parent,
                                                   AgentBusinessTransaction abt) {
        ICurrentTransactionContext result;
        if (parent instanceof SegmentOriginInfo) {
            SegmentOriginInfo soi = (SegmentOriginInfo)parent;
            // A SegmentOriginInfo parent yields a segment of the announcing transaction; any other
            // parent type falls back to an unrelated legacy context.
            LocalSegmentContext lsc = new LocalSegmentContext(soi.parent(), abt);
            logger.traceParams("Created new segment {} for {}", lsc, soi.txn());
            soi.txn().track(TxnTracer.Action.SEGMENT_START, soi, lsc);
            result = lsc;
        }
        else               // Legacy logic
            result = new CurrentTransactionContext(abt);

        return result;
    }

    @Override
    public void endSegment(ICurrentTransactionContext segment) {
        // Legacy contexts are ignored; only LocalSegmentContext segments count toward transaction
        // completion.
        if (segment instanceof LocalSegmentContext) {
            LocalSegmentContext lsc = (LocalSegmentContext)segment;
            logger.traceParams("Ending segment {}", segment);
            ((LocalSegmentContext)segment).txn().track(TxnTracer.Action.SEGMENT_END, null, lsc);
            terminateSegment(lsc);
        }
    }


    /**
     * Terminates a segment forcefully, aborting its transaction. The segment termination then goes
     * through the normal closure logic of its parent transaction.
     *
     * @param lsc       LocalSegmentContext to abort
     * @param reason    Message to accompany the abort of the containing transaction
     */
    @Override
    public void abortSegment(LocalSegmentContext lsc, String reason) {
        logger.info("Aborting segment " + lsc + " reason: " + reason);
        ServerTransaction txn = lsc.txn();
        lsc.txn().track(TxnTracer.Action.SEGMENT_ABORT, null, lsc);
        // Aborting first means onSegmentComplete in terminateSegment sees the transaction already
        // aborted.
        txn.abort(reason);
        terminateSegment(lsc);
    }

    /**
     * Methods ensuring common behavior upon segment termination, regardless of the origin
     *
     * @param segment segment to close
     */
    private void terminateSegment(LocalSegmentContext segment) {
        // Permission is granted at most once per segment by LocalSegmentContext, keeping end and
        // abort from completing the same segment twice.
        boolean permissionGranted = segment.obtainPermissionToTerminate();
        if (permissionGranted) {
            ServerTransaction txn = segment.txn();
            txn.onSegmentComplete(segment);
            checkCompleteness(txn);
        }
        else
            logger.warn("Failed to get permission to terminate segment " + segment);
    }

    @Override
    public void switchInstrumentationStrategy(boolean isConstructorStrategy) {
        determineMode(isConstructorStrategy);
    }

    private void determineMode(boolean isConstructorStrategy) {
        this.legacyMode = isConstructorStrategy;
    }

    /**
     * Callback from the bounded future task map when an entry is dropped before being checked out.
     * The task count of the owning transaction is decremented, the loss is tracked, and the announcing
     * interceptor is reported as unhealthy.
     *
     * @param lostEntry The eliminated SegmentOriginInfo
     */
    @Override
    public void removedValue(SegmentOriginInfo lostEntry) {

        rateLimitLogger.warn("Detected lost future segment for " + lostEntry.txn() + "; reporting unhealthy location " + lostEntry.getAnnouncingId());
        try {
            // The entry is already gone from the map, so only the count is fixed up; an inactive
            // transaction's exception is swallowed so the health report still happens.
            decrementTaskCountForTransaction(lostEntry);
        } catch (IllegalStateException e) {} // nothing to do - already logged

        lostEntry.txn().track(TxnTracer.Action.LOST_ENTRY, lostEntry, null);

        interceptorHealthMediator.recordUnhealthyInterceptor(lostEntry.getAnnouncingId());
    }

    /**
     * Increment count of tasks in the transaction spawning the current task.
     *
     * @param soi object encapsulating communication between segment origins and potential segment closures
     */
    private void incrementTaskCountForTransaction(SegmentOriginInfo soi) {
        ServerTransaction transaction = soi.txn();
        try {
            transaction.incrementAsyncTasksCount();
        } catch (IllegalStateException ise) {
            logger.warn("Attempted to increment task count for an inactive transaction " + transaction);
            throw ise;
        }
    }

    /**
     * Decrement count of tasks in the transaction owning the task, then check whether the transaction is complete.
     *
     * @param soi object encapsulating communication between segment origins and potential segment closures
     */
    private void decrementTaskCountForTransaction(SegmentOriginInfo soi) {
        ServerTransaction transaction = soi.txn();
        try {
            transaction.decrementAsyncTasksCount();
            checkCompleteness(transaction);
        } catch (IllegalStateException ise) {
            logger.warn("Attempted to decrement task count for an inactive transaction " + transaction);
            throw ise;
        }
    }

    /**
     * This method should be called after any activities that are potentially leading to transaction closure.
     *
     * @param txn transaction to check for its "doneness"
     */
    private void checkCompleteness(ServerTransaction txn) {
        // Every path that can finish a transaction must call this, or the transaction stays in
        // activeTransactionsRoll and is rescanned by the timeout monitor indefinitely.
        if (txn.isCompleted()) {
            // We can safely remove the transaction from our tracking set
            // because it is completely dead
            activeTransactionsRoll.remove(txn);
        }
    }

    @Override
    public void onTransactionMonitorHotDisable() {
        // Abort, remove, and decrement everything...
        abortAllTransactions("Terminated by Transaction Monitoring disablement");
        purgeStaleTaskMapEntries();
        logger.info("Disabled monitoring, task map size is now " + futureTaskMap.fastApproximateSize());
        interceptorHealthMediator.onTransactionMonitorHotDisable();
    }

    @Override public void onTransactionMonitorHotEnable() {
        SegmentManagerHelper.onTransactionMonitorHotEnable();
        interceptorHealthMediator.onTransactionMonitorHotEnable();
    }

    private void abortAllTransactions(String message) {
        final Iterator<ServerTransaction> txnIterator = activeTransactionsRoll.getSet().iterator();
        while (txnIterator.hasNext()) {
            ServerTransaction txn = txnIterator.next();
            txn.abort(message);
        }
    }

    /**
     * Removes elements from the task queue if they belong to an aborted transaction.
     */
    private void purgeStaleTaskMapEntries() {
        final Iterator<Object> taskEntryIterator = futureTaskMap.keySet().iterator();
        while (taskEntryIterator.hasNext()) {
            Object taskKey = taskEntryIterator.next();
            // Re-reads the value because the entry may have been removed between iteration and
            // lookup.
            SegmentOriginInfo soi = futureTaskMap.get(taskKey);
            if (soi == null) // concurrent removal
                continue;
            ServerTransaction txn = soi.txn();
            if (txn.isAborted()) {
                logger.debugParams("Removing stale task map entry with transformationId={} for {}", soi.getAnnouncingId(), txn);
                // Remove before decrementing so a concurrent checkout cannot also decrement the
                // same entry's count.
                if (futureTaskMap.remove(taskKey) != null)
                    decrementTaskCountForTransaction(soi);
            }
        }
    }


    @NodeProperty(key = "min-transaction-stall-threshold-in-seconds",
            description = "Minimum threshold for stalling/abandoning asynchronous transactions, in seconds",
            defaultValue = "" + DEFAULT_MIN_STALL_THRESHOLD_IN_SECONDS)
    public void setNewMinStallThreshold(int newMinStallThresholdInSeconds) {
        // Stored in milliseconds to compare directly with elapsed time; e.g. 90 seconds becomes
        // 90000. No bounds are checked.
        minStallThreshold = newMinStallThresholdInSeconds * 1000;
    }

    private static class TimeoutMonitor implements IAgentRunnable {
        private SegmentManager parent;

        public TimeoutMonitor(SegmentManager parent) {
            this.parent = parent;
        }


        @Override
        public void run() {
            try {
                boolean isPurgeNeeded = false;
                // Without an injected stalls monitor nothing is timed out, and the purge runs only
                // when this scan finds an aborted transaction.
                if (parent.stallMonitor != null) {
                    isPurgeNeeded = lookForAbortedTransactions();
                }
                if (isPurgeNeeded)
                    parent.purgeStaleTaskMapEntries();

                // Always inspect the size of the maps after processing
                inspectMaps();
            } catch (Exception e) {
                logger.error("TimeoutMonitor exception", e);
            }
        }

        private boolean lookForAbortedTransactions() {
            boolean anythingUnhealthy = false;
            long now = ClockUtils.getCurrentTime();
            final Iterator<ServerTransaction> txnIterator = parent.activeTransactionsRoll.getSet().iterator();

            while (txnIterator.hasNext()) {
                ServerTransaction txn = txnIterator.next();
                AgentBusinessTransaction agentBT = txn.getBusinessTransaction();
                long timeElapsed = txn.timeElapsedUntil(now);

                // -4242 is the sentinel value returned by timeElapsedUntil
                if (!txn.isAborted() && agentBT != null && timeElapsed != -4242L) {
                    // Do a fast check on whether we don't have to consult the stalls monitor.
                    if (timeElapsed < parent.minStallThreshold)
                        continue;

                    // The cast truncates elapsed times above Integer.MAX_VALUE milliseconds.
                    ThresholdCompareResult tcr = parent.stallMonitor.isStalled(agentBT, (int)timeElapsed);

                    if (tcr == null) continue;

                    if (tcr.getResult() == ThresholdCompareResult.Result.ABANDONED) {
                        logger.info("After "+timeElapsed+"ms, timing out "+txn);
                        txn.abort(tcr.getMessage());
                    }
                }

                // Counts transactions aborted by any path, not just this pass, so their orphaned
                // task entries get purged.
                if (txn.isAborted())
                    anythingUnhealthy = true;
            }
            return anythingUnhealthy;
        }

        private void inspectMaps() {
            SegmentManagerHelper.inspectMaps(parent.futureTaskMap, parent.activeTransactionsRoll, logger);
        }
    }

    IAgentRunnable createTimeoutMonitor() {
        return new TimeoutMonitor(this);
    }

    private String descriptionOf(Object fulcrum) {
        if (fulcrum == null) return "NULL";
        return AgentReflectionUtility.getClassName(fulcrum.getClass()) + "@" + System.identityHashCode(fulcrum);
    }

}
