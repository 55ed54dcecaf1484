/*
 * Correlates the run of a handed-off task with the transaction that handed it off. On entry, the
 * invoked object is used as a key to check out a SegmentOriginInfo from the segment manager. If
 * one is found, and new async correlation is on, monitoring is not paused and the thread is not
 * already in the same transaction, a continuing transaction is begun on the current thread. The
 * entry call returns a SegmentState with the thread's previous context, the new segment and the
 * earlier transient-BT flag. onMethodEndTracked takes that state back, ends the continuing
 * transaction and restores the thread's context in a finally block, so each begin must be paired
 * with its end on the same thread. Along the way the segment may be renamed through its rule
 * context, and any time spent waiting for a thread pool goes into the snapshot and the metric
 * reporters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ITransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ISegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.CustomImpl;
import dagger.Lazy;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Starts a continuing segment when a previously handed-off task begins to run, and ends it
 * when the intercepted method returns.
 */

@Singleton
@CustomImpl
public class AsyncTaskExecutionInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.AsyncTaskExecutionInterceptor");

    public static final String NAME = "com.fenvetra.AsyncExecutionInterceptor";
    public static final String DESC = "async.handoff.AsyncTaskExecutionTracker";
    /**
     * Ordinal of this interceptor's entry in the fast interceptor registry, returned by
     * getInterceptorId; the subclass uses its own entry.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncTaskExecutionInterceptor.ordinal();
    
    /**
     * Transformation ID that marks an SDK-sourced execution; getRuleContext answers it with
     * SDK_RULE_CONTEXT instead of looking up an instrumentation rule.
     */
    public static final int SDK_DUMMY_EXECUTION_ID = -10001;

    /**
     * Built once and shared by every execution that carries SDK_DUMMY_EXECUTION_ID.
     */
    private static final CustomActivityRuleContext SDK_RULE_CONTEXT = AsyncRuleHelper.createRuleContext(0, "");

    /**
     * Null after the injected constructor until getTransactionMonitor first resolves it; the test
     * constructor sets it directly.
     */
    private ITransactionMonitor txMonitor;
    private Lazy<TransactionMonitoringService> transactionMonitoringServiceLazy;
    /**
     * Resolved lazily from the transaction monitor by getAsyncCorrelationADDRepository and then
     * cached.
     */
    private AsyncCorrelationADDRepository asyncCorrelationADDRepository;

    /**
     * Protected so the subclass can check out cloned tasks instead of future tasks.
     */
    protected final ISegmentManager segmentManager; 

    /**
     * Only stores its arguments, so building the interceptor does not force the
     * TransactionMonitoringService to be created; the monitor is fetched on first use.
     */
    @Inject
    public AsyncTaskExecutionInterceptor(SegmentManager segmentManager, Lazy<TransactionMonitoringService> service) {
        this.segmentManager = segmentManager;
        this.transactionMonitoringServiceLazy = service;

    }

    // For tests
    @VisibleForTesting
    protected AsyncTaskExecutionInterceptor(ISegmentManager segmentManager, ITransactionMonitor txMonitor) {
        this.segmentManager = segmentManager;
        this.txMonitor = txMonitor;
        this.asyncCorrelationADDRepository = txMonitor.getAsyncCorrelationADDRepository();        
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
            Object[] paramValues, int transformationId) {

        // The static delegate is cast to ITransactionDelegate and passed on, so tests can call the
        // overload below with their own delegate.
        return onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId,
                (ITransactionDelegate) TransactionMonitoringService.getTransactionDelegate());
    }

    /**
     * Returns null whenever there is nothing to undo, and onMethodEndTracked does nothing for a
     * null state.
     */
    protected SegmentState onMethodBeginTracked(Object invokedObject, String className, String methodName,
            Object[] paramValues, int transformationId, ITransactionDelegate txDelegate) {
        if (!TransactionMonitoringService.useNewAsyncCorrelation) {
            return null;
        }
        
        Object identifyingObject = getIdentifyingObject(invokedObject, paramValues);
        if (identifyingObject == null) {
            return null;
        }

        // A null result means no handed-off task is waiting for this key, so the run is not
        // correlated.
        SegmentOriginInfo soi = retrieveFutureTask(identifyingObject);
        if (soi == null) {
            return null;
        }

        // While paused, the checked-out task is disposed rather than continued, and downstream
        // transaction detection is turned off.
        if (getTransactionMonitor().isPaused()) {
            segmentManager.disposeTask(soi);
            getTransactionMonitor().disableDownstreamTransactionDetection();
            logger.trace("Transaction monitoring is paused. Will disable all downstream tx detection.");            
            return null;
        }

        IBTContext threadContext = getTransactionMonitor().getBTContext();

        return stateBeforeNewSegment(threadContext, soi, invokedObject, className, methodName, paramValues,
                transformationId, txDelegate);
    }

    /**
     * Overridden by the subclass to choose which kind of pending task is checked out for the key.
     */
    protected SegmentOriginInfo retrieveFutureTask(Object fulcrum) {
        return segmentManager.checkOutFutureTask(fulcrum); 
    }

    private ITransactionMonitor getTransactionMonitor() {
        // Resolved at most once through the Lazy service, then reused for every later call.
        if (txMonitor == null) {
            txMonitor = transactionMonitoringServiceLazy.get().getTransactionMonitorInstance();
        }
        return txMonitor;
    }
    
    private AsyncCorrelationADDRepository getAsyncCorrelationADDRepository() {
        if (asyncCorrelationADDRepository == null) {
            asyncCorrelationADDRepository = getTransactionMonitor().getAsyncCorrelationADDRepository();
        }
        return asyncCorrelationADDRepository;
    }

    /**
     * Saves the thread's current context and transient-BT flag, then clears the context before
     * trying to enter the new segment. On failure the old context is put back at once. Null is
     * returned only if no segment was entered and the transient-BT flag is unchanged. If the flag
     * changed, a state is still returned so that the end call restores it.
     */
    private SegmentState stateBeforeNewSegment(IBTContext threadContext, SegmentOriginInfo soi,
            Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId,
            ITransactionDelegate txDelegate) {
        ICurrentTransactionContext previousSegment = threadContext.getCurrentTransaction();
        // Compares transaction objects by identity. If the thread already runs this transaction,
        // the task is disposed and no second segment is started.
        if (previousSegment instanceof LocalSegmentContext && ((LocalSegmentContext) previousSegment).txn() == soi
                .txn()) {
            // we are already running as part of the same transaction
            segmentManager.disposeTask(soi);
            return null;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Attempting to track new segment at " + className + "." + methodName);
        }
        // Saved before the begin call because beginning a transaction may change this flag, and
        // onMethodEndTracked puts the saved value back.
        boolean previouslyInsideTransientBT = threadContext.isInsideTransientBT();

        // Clears the current transaction so the continuing transaction begins on a thread that has
        // none.
        threadContext.setCTC(null);
        ICurrentTransactionContext newSegment = tryEnterNewSegment(soi, invokedObject, className, methodName,
                paramValues, transformationId, txDelegate);
        if (newSegment == null) {
            threadContext.setCTC(previousSegment);
        }
        // Example: no segment was created but the flag went from false to true; a state with a
        // null segment is returned, and the end call restores the flag without ending anything.
        if (newSegment == null && previouslyInsideTransientBT == threadContext.isInsideTransientBT()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to create new segment at " + className + "." + methodName);
            }
            return null;
        }
        return new SegmentState(previousSegment, newSegment, soi, previouslyInsideTransientBT);
    }

    private ICurrentTransactionContext tryEnterNewSegment(SegmentOriginInfo soi, Object invokedObject,
            String className, String methodName, Object[] paramValues, int transformationId,
            ITransactionDelegate txDelegate) {

        // Resolved before the begin call so that renaming happens against the origin info the new
        // segment is created from.
        CustomActivityRuleContext ruleContext = getRuleContext(transformationId);

        updateContextWithNewName(invokedObject, className, methodName, paramValues, ruleContext, soi);
        
        // If the origin disabled downstream detection, the shared marker is passed on instead of
        // the origin info, so the continuing segment keeps that setting.
        TransactionIdentificationContext txIdCtxForNewSegment = soi.isDisableDownStreamTxDetection() ? TransactionIdentificationContext.disableDownStreamTxDetectionMarker : soi; 
        
        // A non-null result means the continuing transaction was begun; null means the task is
        // disposed below.
        Object success = txDelegate.beginContinuingTransactionAndAddCurrentThread(txIdCtxForNewSegment);
        if (logger.isTraceEnabled()) {
            logger.trace("Returned TIC from AsyncTaskExecutionInterceptor.onMethodBegin(): " + success);
        }
        if (success != null) {
            ICurrentTransactionContext context = getTransactionMonitor().getBTContext().getCurrentTransaction();
            if (context != null) {
                long timeWaitingForThreadPool = context.getTimeWaitingForThreadPool();
                // Only a positive wait is recorded. The snapshot update is skipped when there is
                // no snapshot, but the metrics are still updated.
                if (timeWaitingForThreadPool > 0) {
                    Snapshot snapshot = context.getSnapshot();
                    if (snapshot != null) {
                        updateSnapshotWithThreadPoolDelay(snapshot, timeWaitingForThreadPool, context.getAssociatedThreadPool());
                    }
                    updateThreadPoolDelayMetrics(context, timeWaitingForThreadPool);

                }
            }
        } else {
            // Failure to create new segment, dispose task
            segmentManager.disposeTask(soi);
        }
        // The caller judges success from the context now current on the thread, not from the begin
        // call's return value.
        return getTransactionMonitor().getBTContext().getCurrentTransaction();
    }

    private void updateSnapshotWithThreadPoolDelay(Snapshot snapshot, long timeWaitingForThreadPool, IResource threadPoolResource){
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Time waiting for thread pool is %d", timeWaitingForThreadPool));
        }
        snapshot.setTimeWaitingForThreadPoolDispatch(timeWaitingForThreadPool, threadPoolResource);
    }

    /**
     * Adds the wait to the transaction's performance data, keyed by component ID, thread pool and
     * caller component list. It also adds the wait to the application reporter when one exists,
     * and to the component reporter. Nothing is recorded when the context has no associated thread
     * pool.
     */
    private void updateThreadPoolDelayMetrics(ICurrentTransactionContext ctc, long timeWaitingForThreadPool){
        if(logger.isTraceEnabled()) {
            logger.trace(String.format("updateThreadPoolDelayMetrics() called for ctc=\"%s\" time=%d", ctc.toString(), timeWaitingForThreadPool));
        }

        IThreadPoolResource threadPoolResource = ctc.getAssociatedThreadPool();
        if (threadPoolResource != null) {
            String componentId = TransactionMonitoringService.getComponentIDString();
            AgentBusinessTransaction transaction = ctc.getTransaction();
            if (transaction != null){
                transaction.getPerformanceDataHolder()
                        .incrementTimeWaitingForThreadPool(componentId, threadPoolResource, ctc.getCallerComponentList(), timeWaitingForThreadPool, ctc);
            }

            ApplicationMetricReporter applicationMetricReporter = getTransactionMonitor().getApplicationMetricReporter();
            if (applicationMetricReporter != null) {
                // the application reporter may be absent
                applicationMetricReporter.incrementTimeWaitingForThreadPool(threadPoolResource, componentId, timeWaitingForThreadPool);
            }

            ComponentMetricReporter componentMetricReporter = getTransactionMonitor().getComponentMetricReporter();
            componentMetricReporter.incrementTimeWaitingForThreadPool(timeWaitingForThreadPool);
        }
    }
    
    /**
     * Example: SDK_DUMMY_EXECUTION_ID (-10001) returns the shared SDK context. Any other ID looks
     * up its TransformationInfo and casts the context of its first matching rule.
     */
    private CustomActivityRuleContext getRuleContext(int transformationId) {
        if (transformationId == SDK_DUMMY_EXECUTION_ID) {
            // SDK-sourced execution, which doesn't have an instrumentation rule.
            return SDK_RULE_CONTEXT;
            
        } else {
            // Retrieve instrumentation rule that is relevant for this execution, 
            // so that invocation of possible dynamic segment-naming logic will be possible.
            TransformationInfo info = getTransactionMonitor().getBciEngine().geTransformationRuleEngine().getTransformationInfo(transformationId);
            // only the first matching rule is used
            return (CustomActivityRuleContext) info.getMatchingTransformationRules()[0].getTransformationRuleContext();
        }
    }

    /**
     * Renames the segment when the task runs. Example: the registered name is "A" with cached ADD
     * ID 12, and the rule now yields "B". If the last caller link still holds "12", that link gets
     * B's ADD ID. In either case "B" becomes the registered name. If B cannot be registered yet,
     * the method returns early and the link and the name stay unchanged.
     */
    protected void updateContextWithNewName(Object invokedObject, String className, String methodName,
            Object[] paramValues, CustomActivityRuleContext ruleContext,
            TransactionIdentificationContext txIdCtxForCurrentHop) {
        boolean isDebugEnabled = logger.isDebugEnabled();
        
        if ( ! getTransactionMonitor().shouldRenameAsyncSegmentsOnRun() ) {
            // configuration requested to not rename segments when the task runs
            return;
        }
        
        if (ruleContext.segmentNameDoesNotDependOnCurrentThread()) {
            // We know in advance we shouldn't calculate a new name
            return;
        }

        // Evaluate the current segment name
        String name = ruleContext.getSegmentName(invokedObject, className, methodName, paramValues);
        if (isDebugEnabled) {
            logger.debug("Discovered name [" + name + "] for current segment. Comparing to existing component links.");
        }

        // The name registered for this hop is compared with the freshly computed one. A null or
        // equal registered name falls through to the else branch.
        String registeredName = txIdCtxForCurrentHop.getAddRegisteredName();
        if (registeredName != null && !registeredName.equals(name)) {
            // Replace current component ID with the new name's ADD ID, but ONLY in the last link of callerChain
            Long cachedAddId = getAsyncCorrelationADDRepository().getRegisteredIdOrQueueForRegistration(registeredName);
            String cachedAddIdStr = String.valueOf(cachedAddId);
            if (cachedAddId == null) {
                logger.debug("Unexpected null ADD ID");
                return;
            }

            List<ComponentLink> callerChain = txIdCtxForCurrentHop.getCallerChain();
            if (callerChain.isEmpty()) {
                logger.debug("Unexpected empty caller chain. Was this interceptor applied correctly?");
                return;
            }

            // Only the last link, which belongs to the current hop, is changed; earlier links in
            // the caller chain keep their IDs.
            ComponentLink lastLink = callerChain.get(callerChain.size() - 1);
            if (lastLink == null) {
                logger.debug("Unexpected null link in caller chain");
                return;
            }

            String threadAddId = lastLink.getLatestThreadAddId();
            // A link that holds some other ID is left alone, but the new name is still recorded
            // below.
            if (threadAddId.equals(cachedAddIdStr)) {
                // The last link still carries the ID of the cached name
                Long addId = getAsyncCorrelationADDRepository().getRegisteredIdOrQueueForRegistration(name);
                if (addId == null) {
                    // Couldn't register yet, there's nothing we can do
                    if(isDebugEnabled) {
                        logger.debug("Failed to register ADD name [" + name + "], cannot update caller chain.");
                    }
                    return;
                }
                lastLink.setLatestThreadAddId(String.valueOf(addId));
                if (isDebugEnabled) {
                    logger.debug("Replacing component ID with newly discovered ADD ID: " + addId);
                }
            }
            // Remember the newly discovered name as the registered one
            txIdCtxForCurrentHop.setAddRegisteredName(name);

        } else {
            logger.debug("Discovered name NULL or same as cached name, not changing");
        }
    }

    /**
     * Ends the continuing transaction only if the entry call created a segment. The finally block
     * always restores the saved context and transient-BT flag, even if ending the transaction
     * throws.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

        if (state == null) {
            return;
        }    

        if (logger.isTraceEnabled()) {
            logger.trace("onMethodEndTracked( " + state + " )");
        }
        SegmentState segmentState = (SegmentState) state;

        try {
            ITransactionDelegate transactionDelegate = (ITransactionDelegate) TransactionMonitoringService
                    .getTransactionDelegate();
            if (segmentState.segmentToTerminate != null) {
                transactionDelegate.endContinuingTransactionAndRemoveCurrentThread(thrownException);
            }
        } finally {
            // Puts back the context that was current before the task ran, which may be null.
            getTransactionMonitor().getBTContext().setCTC(segmentState.contextToRestore);
            getTransactionMonitor().getBTContext().setInsideTransientBT(segmentState.isInsideTransientBT);
        }
    }

    /**
     *
     *  Gets the object which is used in onMethodBegin as the key for checking out the handed-off task.
     *
     * @return the object which will be used as a key for further analysis
     */
    public Object getIdentifyingObject(Object invokedObject, Object[] paramValues) {
        // The running instance itself is the key, so a task is found only if it was registered
        // under the same object; paramValues are not used here.
        return invokedObject;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        // Parameters are needed at entry because the segment name may be computed from them.
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Must stay true: the end call is what ends the segment and restores the thread context
        // that the entry call replaced.
        return true;
    }

    public int getPriority() {
        return 10040;
    }

    /**
     * Immutable record passed from onMethodBeginTracked to onMethodEndTracked as the interceptor
     * state.
     */
    private static class SegmentState {
        public final ICurrentTransactionContext contextToRestore;
        /**
         * Null when the transient-BT flag changed but no segment was entered; the end call then
         * only restores state.
         */
        public final ICurrentTransactionContext segmentToTerminate;
        public final TransactionIdentificationContext transactionIdentificationContext;
        /**
         * The flag's value before the entry call, restored at the end.
         */
        public final boolean isInsideTransientBT;

        public SegmentState(ICurrentTransactionContext contextToRestore, ICurrentTransactionContext segmentToTerminate,
                TransactionIdentificationContext transactionIdentificationContext, boolean insideTransientBT) {
            this.contextToRestore = contextToRestore;
            this.segmentToTerminate = segmentToTerminate;
            this.transactionIdentificationContext = transactionIdentificationContext;
            this.isInsideTransientBT = insideTransientBT;
        }
    }

}
