/*
 * Announces a future asynchronous task so the work that later runs it can be correlated with the
 * calling transaction. At method begin, announceFutureSegment runs a series of guards, resolves
 * the async interaction (ADD) name and id, builds a SegmentOriginInfo carrying the caller chain
 * and snapshot sequence, and checks the identifying object in with the segment manager. When
 * snapshotting allows it, the announcement returns a custom activity exit call as the interceptor
 * state. At method end, a thrown exception cancels the checked-in task, and that state is then
 * closed with timing, an optional sample, any error, and attachment to the transaction. Subclasses
 * supply getIdentifyingObject and may override getTransactionContext, getAddName and
 * onSuccessfulAnnouncement.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BeanstalkWalker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ISegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fundamental implementation of any interceptor which will announce future asynchronous work to associate with one or
 * more propagated transactions.
 */
public abstract class AAsyncTaskAnnouncementInterceptor extends AFastTrackedMethodInterceptor {

    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.AAsyncTaskAnnouncementInterceptor");

    private final ITransactionMonitor txMonitor;

    /**
     * Maps ADD names to registered ids; a null id means the name is not yet registered, which
     * turns off downstream detection for that announcement.
     */
    private final AsyncCorrelationADDRepository asyncCorrelationADDRepository;

    private final ISegmentManager segmentManager;

    private final AgentSelfMonitoringManager agentSelfMonitoringManager;

    /**
     * Stored only for subclasses; nothing in this class calls it.
     */
    protected final AsyncTaskAnnouncementAssistant announcementAssistant;

    /**
     * BT ids whose async-limit warning has already been logged, so the warning text appears once
     * per BT id while the debug line still appears on every rejected announcement.
     */
    private final Map<Long, Boolean> loggedAsyncLimits = new ConcurrentHashMap<Long, Boolean>();



    /**
     * Configure the announcer with access to several required services and an assistant.
     *
     * All AAsyncTaskAnnouncementInterceptors must account for the case where the {@link #getIdentifyingObject} returns null.
     *
     * @param segmentManager Handles all future task check-in
     * @param txMonitor Provides access to several required services
     * @param assistant Announcement assistant made available to subclasses
     */
    protected AAsyncTaskAnnouncementInterceptor(ISegmentManager segmentManager, ITransactionMonitor txMonitor, AsyncTaskAnnouncementAssistant assistant) {
        this.segmentManager = segmentManager;
        this.txMonitor = txMonitor;
        this.announcementAssistant = assistant;
        // Both services are read from txMonitor once here, so txMonitor must already provide them
        // when the interceptor is built.
        this.asyncCorrelationADDRepository = txMonitor.getAsyncCorrelationADDRepository();
        this.agentSelfMonitoringManager = txMonitor.getAgentSelfMonitoringManager();
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // A null return value is passed because the method has not returned yet; whatever this
        // returns arrives as the state argument of onMethodEndTracked.
        return announceFutureSegment(invokedObject, className, methodName, paramValues, null, transformationId);
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Cancellation only happens when the intercepted method threw; a normal return leaves the
        // checked-in task in place.
        if (thrownException != null) {
            unAnnounceFutureSegment(invokedObject, paramValues, returnValue, transformationId);
        }
        // Runs on every end call, but only does work when the begin call returned a
        // SnapshotExitCall.
        closeExitCall(state, invokedObject, paramValues, returnValue, thrownException);
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Must stay true, otherwise neither cancellation on exception nor exit-call closing would
        // ever run.
        return true;
    }
    /**
     * Should return the Object which is considered the ultimate representative of the future task.  For example,
     * for a runnable, it might be the runnable itself.
     *
     * @return the object fulcrum
     */
    protected abstract Object getIdentifyingObject(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId);

    /**
     * Check in any relevant future segments to be correlated with the current business transaction.
     *
     * 1) Safe guards against paused monitoring, suppressed capture and the async segment limit
     * 2) Registration of the async interaction name
     * 3) Building up a caller chain
     * 4) Creating a custom activity exit call, if snapshotting is enabled
     */
    protected Object announceFutureSegment(Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue, int transformationId) {
        // With the new async correlation turned off, nothing is announced and the end hook
        // receives null state.
        if (!TransactionMonitoringService.useNewAsyncCorrelation) {
            return null;
        }

        if (txMonitor.isPaused()) {
           /* transaction tracking has been paused, thus disabling downstream tracking*/
            txMonitor.disableDownstreamTransactionDetection();
            logger.trace("Transaction monitoring is paused. Will disable all downstream tx detection.");
            return null;
        }

        IBTContext threadLocalContext = txMonitor.getBTContext();
        if (threadLocalContext.isCaptureSuppressed()) {
            logger.traceParams("Capture is suppressed at {}.{}", new Object[]{className, methodName});
            return null;
        }

        // Only a LocalSegmentContext can announce; a missing context triggers the entry-point
        // stack walk, while any other context type is only logged.
        ICurrentTransactionContext ctc = getTransactionContext(invokedObject, paramValues, returnValue);
        if (!(ctc instanceof LocalSegmentContext)) {
            if (ctc == null) { // logging it only when ctc is not there
                logRequestStackIfEnabled();
            } else {
                logger.debug("Executor async instrumentation strategy must be enabled to use this interceptor");
            }

            return null;
        }

        LocalSegmentContext lsc = (LocalSegmentContext) ctc;

        // Subclasses may return null here, and then nothing is checked in.
        Object identifyingObject = getIdentifyingObject(invokedObject, paramValues, returnValue, transformationId);
        if (identifyingObject == null) {
            logger.trace("The identifying object is null");

            return null;
        }

        /* make sure the transaction has room for more future segment announcements */
        if (!lsc.txn().hasRoomForFutureSegmentAnnouncements()) {
            // The warning is keyed by BT id, so repeated limit hits on the same BT produce one
            // warning.
            long btId = lsc.getTransaction().getId();
            if (!this.loggedAsyncLimits.containsKey(btId)) {
                this.logger.warn("BT: " + lsc.getTransactionName() + " has hit the async segment limit which may result in reduced visibility or new BTs being discovered downstream.");
                this.loggedAsyncLimits.put(btId, Boolean.TRUE);
            }
            logger.debugParams("Disabling downstream transaction BT id={}, new async segments not accepted", new Object[]{btId});
            return null;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Announcement for " +identifyingObject.getClass().getName()+" at " + className + "." + methodName);
        }

        String name = getAddName(invokedObject, className, methodName, paramValues, transformationId);
        Long addId = asyncCorrelationADDRepository.getRegisteredIdOrQueueForRegistration(name);
        boolean disableDownstreamTxDetection = false;
        // Either an unregistered ADD name or an unregistered BT still lets the announcement
        // proceed, but with downstream transaction detection disabled in the origin info.
        if ((addId == null) || !ctc.getTransaction().isRegistered()) {
            if (logger.isDebugEnabled()) {
                if (addId == null) {
                    logger.debug("Disabling downstream transaction detection since ADD not registered: " + name);
                } else {
                    logger.debug("Disabling downstream transaction detection since BT not registered: [" + ctc.getTransaction() + "]");
                }
            }
            disableDownstreamTxDetection = true;
        }
        // Ensures the transaction identification context exists before the origin info is derived
        // from the segment context.
        SegmentOriginInfo downStreamTxIdCtx = getDownstreamTransactionIdentificationContext(lsc, transformationId, disableDownstreamTxDetection);
        downStreamTxIdCtx.setAddRegisteredName(name);

        // Must run before check-in and before creating the custom activity, because both rely on
        // the caller chain and the prepared snapshot sequence string; it bumps the exit-call
        // counter even if check-in later fails.
        updateCallerChainAndSnapshotSequence(ctc, addId, downStreamTxIdCtx);

        // Collected before the check-in result is known, so self-monitoring sees every attempted
        // announcement point.
        agentSelfMonitoringManager.collectInstrumentationPointPayload(className, methodName, identifyingObject);
        boolean success = trackAsyncJob(identifyingObject, downStreamTxIdCtx);
        if (success) {
            // The handoff is attributed to the original transaction when there is one, otherwise
            // to the current one.
            ICurrentTransactionContext originalCTC = ctc.getOriginalCTC();
            if (originalCTC != null) {
                agentSelfMonitoringManager.collectBTAsyncHandoffName(originalCTC.getTransactionName());
            } else {
                agentSelfMonitoringManager.collectBTAsyncHandoffName(ctc.getTransactionName());
            }
            onSuccessfulAnnouncement(identifyingObject, paramValues, returnValue, className, methodName);
            CurrentExitCall currentExitCall = txMonitor.getCurrentExitCall();
            if (ctc.isSnapshotEnabled())   {
                // For example, with a maximum of 5 handoffs and 5 already recorded, no activity is
                // created and the debug message is logged once per transaction context.
                if (ctc.getNumOfCustomActivityHandOffs() < txMonitor.getSnapshotService().getMaxCustomActivityHandOffs() && !ctc.isExitCallLimitReached()) {
                    SnapshotExitCall customActivity = createCustomActivityForAsyncHandOff(downStreamTxIdCtx, currentExitCall);
                    ctc.incrementGlobalExitCallCounter();
                    downStreamTxIdCtx.setAsyncExitCall(customActivity);
                    // With no enclosing exit call, call-stack sampling is paused for the handoff,
                    // and with a zero minimum duration the end sample is taken right away instead
                    // of in closeExitCall.
                    if (null == currentExitCall) {
                        ctc.getSnapshot().pauseSamplingForExitCallBegin();
                        if (txMonitor.getSnapshotService().getMinDurationForCustomActivityHandOffCallSample() == 0)   {
                            ctc.getSnapshot().collectSampleForCustomActivityHandOffEnd(customActivity);
                        }
                    } else {
                        // Inside an existing exit call, the activity is nested under it rather
                        // than sampled here.
                        currentExitCall.addNestedAsyncCallWhenSnapshotIsEnabled(customActivity);
                    }
                    // Returning the activity makes it the state that closeExitCall finishes at
                    // method end.
                    return customActivity;
                } else {
                    if (!ctc.isCustomActivityHandOffWarnAlreadyLogged()) {
                        if (logger.isDebugEnabled())   {
                            logger.debug("Reached maximum limit ["+txMonitor.getSnapshotService().getMaxCustomActivityHandOffs()+"] of async handoff call graph samples. No more samples will be taken.");
                        }
                        ctc.setCustomActivityHandOffWarnAlreadyLogged(true);
                    }
                }
            }
        }
        // Null state is returned whenever no custom activity was created, including after a
        // successful check-in without snapshotting.
        return null;
    }

    private boolean trackAsyncJob(Object identifyingObject, SegmentOriginInfo downStreamTxIdCtx) {
        return this.segmentManager.checkInFutureTask(identifyingObject, downStreamTxIdCtx);
    }

    protected void cancelAsyncJob(Object identifyingObject) {
    	segmentManager.cancelFutureTask(identifyingObject);
    }

    /**
     * Hook invoked once the future task has been checked in successfully.
     */
    protected void onSuccessfulAnnouncement(Object fulcrum, Object[] paramValues, Object returnValue, String className, String methodName) {

    }

    private SegmentOriginInfo getDownstreamTransactionIdentificationContext(LocalSegmentContext lsc, int transformationId, boolean disableTxDetection) {
        TransactionIdentificationContext transactionIdentificationContext = lsc.getTransactionIdentificationContext();
        // Initializes the context on the segment context itself when missing, and the
        // SegmentOriginInfo is then built from that segment context.
        if (null == transactionIdentificationContext) {
            TransactionMonitoringService.getTransactionIdManager().initializeTransactionIdentificationContext(lsc);
        }
        return new SegmentOriginInfo(lsc, transformationId, disableTxDetection);
    }

    private SnapshotExitCall createCustomActivityForAsyncHandOff(TransactionIdentificationContext downStreamTxIdCtx, CurrentExitCall currentExitCall) {
        SnapshotExitCall customActivity = new SnapshotExitCall();
        // The same timestamp is the activity base, later used by closeExitCall to compute time
        // taken, and the Start Time property value.
        long currentTime = ClockUtils.getCurrentTime();
        customActivity.setBase(currentTime);
        customActivity.setExitPointName("ASYNC ACTIVITY");
        
        NameValuePair nameValuePair = new NameValuePair("Start Time", Long.toString(currentTime));
        customActivity.addProperties(nameValuePair);
        
        if (null == currentExitCall) {
            customActivity.setDetailString("Asynchronous activity identified");
        } else {
            customActivity.setDetailString("Asynchronous activity identified inside exit call of type " + currentExitCall.getExitType());
        }
        customActivity.setToComponentId(TransactionMonitoringService.getComponentIDString());
        // Reads the sequence string prepared in updateCallerChainAndSnapshotSequence, so that step
        // must come first.
        customActivity.setSnapshotSequenceCounter(downStreamTxIdCtx.getPrimarySnapshotSequenceString());
        customActivity.setCustomActivity(true);
        return customActivity;
    }

    protected CustomActivityRuleContext getRuleContext(int transformationId){
        TransformationInfo info = txMonitor.getBciEngine().geTransformationRuleEngine().getTransformationInfo(transformationId);
        // Uses only the first matching rule and casts its context; the transformation id must
        // resolve to at least one rule with a CustomActivityRuleContext.
        return (CustomActivityRuleContext) info.getMatchingTransformationRules()[0].getTransformationRuleContext();
    }

    /**
     * Assembles the name for the async interaction so it can get registered as an ADD and fetch its id.
     */
    protected String getAddName(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId){
        CustomActivityRuleContext ruleContext = getRuleContext(transformationId);
        // The rule context builds the segment name from the intercepted call; this name is the ADD
        // key used for registration.
        return ruleContext.getSegmentName(invokedObject, className, methodName, paramValues);
    }

    /**
     * Abstraction hook to account for variation in how the calling transaction is retrieved.
     *
     * By default, the transaction is the current one of the BT context.
     */
    protected ICurrentTransactionContext getTransactionContext(Object invokedObject, Object[] paramValues, Object returnValue){
        return txMonitor.getBTContext().getCurrentTransaction();
    }

    private void updateCallerChainAndSnapshotSequence(ICurrentTransactionContext ctc, Long addId, TransactionIdentificationContext downStreamTxIdCtx) {
        List<ComponentLink> callerChainForDownstreamHop = downStreamTxIdCtx.getCallerChain();
        // An empty chain gets a first link of this component and the ADD id; a null id becomes the
        // string "null" through String.valueOf.
        if (callerChainForDownstreamHop.isEmpty()) {
            callerChainForDownstreamHop.add(new ComponentLink(TransactionMonitoringService.getComponentIDString(), String.valueOf(addId)));
        } else {
            ComponentLink lastCL = callerChainForDownstreamHop.get(callerChainForDownstreamHop.size()-1);
            // If the last link records a thread fork, its latest thread ADD id is overwritten
            // instead of adding a link; for example, a fork link with id 7 becomes 42 for ADD id
            // 42, and the chain length stays the same.
            if (lastCL.isCapturingThreadFork()) {
                lastCL.setLatestThreadAddId(String.valueOf(addId));
            } else {
                callerChainForDownstreamHop.add(new ComponentLink(TransactionMonitoringService.getComponentIDString(), String.valueOf(addId)));
            }
        }
        // Each announcement consumes one value of the transaction's exit-call counter for the
        // downstream snapshot sequence.
        downStreamTxIdCtx.prepareSnapshotSequenceStringForDownstream(ctc.incrementAndGetExitCallCounter());
    }

    /**
     * Cancels the announced future task when the announcing method threw an exception.
     */
    protected void unAnnounceFutureSegment(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // Recomputed at method end with the actual return value, which the begin call did not
        // have.
        Object fulcrum = getIdentifyingObject(invokedObject, paramValues, returnValue, transformationId);
        if (logger.isDebugEnabled()) {
            logger.debug("Exception during async task announcement, cancelling " + (fulcrum == null ? "NULL" : fulcrum.getClass().getName()));
        }
        // A null identifying object cannot be cancelled, so only the debug line is emitted.
        if (fulcrum != null) {
            cancelAsyncJob(fulcrum);
        }
    }

    /**
     * Completes the custom activity exit call created by the announcement and records any thrown error on it.
     */
    protected void closeExitCall(Object state, Object invokedObject, Object[] paramValues, Object returnValue, Throwable thrownException) {
        if (state instanceof SnapshotExitCall) {
            SnapshotExitCall customActivity = (SnapshotExitCall) state;
            // For example, a base of 1000 and a current time of 1250 gives 250 ms; the difference
            // is cast to int.
            customActivity.setTimeTakenInMillis((int) (System.currentTimeMillis() - customActivity.getBase()));
            ICurrentTransactionContext ctc = getTransactionContext(invokedObject, paramValues, returnValue);
            // Without a transaction context, the activity is timed but never attached.
            if (ctc == null) {
                return;
            }
            if (ctc.isSnapshotEnabled()) {
                ITransactionSnapshotService snapshotService = txMonitor.getSnapshotService();
                /* the hand-off end sample is taken here only when it was not already taken at announcement */
                if (snapshotService.getMinDurationForCustomActivityHandOffCallSample() != 0) {
                    if (!ctc.getSnapshot().getCallStackSampler().isPaused()) {
                        ctc.getSnapshot().pauseCallStackSampling();
                    }
                    ctc.getSnapshot().collectSampleForCustomActivityHandOffEnd(customActivity);
                }
            }
            if (null != thrownException) {
                String errorContext = null;
                // A factory result of null means nothing is reported and the activity keeps its
                // original detail string.
                IErrorObject errorObject = ErrorObjectFactory.getErrorObject(thrownException, errorContext);
                if (null != errorObject) {
                    txMonitor.getErrorMonitor().reportError(errorObject);
                    // A single thrown exception counts as one error on the activity, and the
                    // detail string is replaced to mark the failure.
                    customActivity.setErrorCount(1);
                    customActivity.setErrorDetails(errorObject.getSummary());
                    customActivity.setDetailString("Error identifying async activity");

                }
            }
            // Attached even when sampling was skipped or an error was recorded.
            ctc.addCustomActivityHandOff(customActivity);
        }
    }

    public int getPriority() {
        return 8040;
    }

    private void logRequestStackIfEnabled() {
        // Any failure of the stack walk is caught and logged at debug level, so the announcement
        // still just returns null.
        try {
            if (txMonitor.getTogglePropertyHandler().isPropertyEnabled("find-entry-points")) {
                    BeanstalkWalker.walk();
            }
        } catch (Throwable e) {
            logger.debug("Beanstalk error ", e);
        }
    }
}
