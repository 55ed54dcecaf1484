/*
 * Registers objects handed off to other threads so that work they start downstream can be
 * correlated with the business transaction running on the intercepting thread.
 * onMethodBeginTracked first runs a chain of early exits: the feature toggle, a paused monitor, a
 * null identifying object, suppressed capture, an already tracked job and an exit call in
 * progress. It then builds a downstream identification context carrying caller chain, snapshot
 * sequence, retention count and latency timestamps, and stores it through trackAsyncJob. When
 * snapshots are enabled and limits allow, begin returns a SnapshotExitCall, which comes back as
 * state to onMethodEndTracked to be timed, marked with errors and added to the snapshot. Without a
 * current transaction the object can still be tracked with a detection-disabled marker or as
 * transient.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ITransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BeanstalkWalker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RetentionBasedTransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransientTransactionIdentificationContextWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.e2elatency.E2ELatencyUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses can change which object is tracked by overriding getIdentifyingObject, and whether
 * tracking continues during an exit call by overriding shouldTrackAcrossExitCalls.
 */
public class AsyncHandOffIdentificationInterceptor
    extends AFastTrackedMethodInterceptor
    implements IAsyncHandOffInterceptor
{

    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.AsyncHandOffIdentificationInterceptor");

    private static final String NAME = "com.fenvetra.AsyncHandOffIdentificationInterceptor";
    private static final String DESC = "async.handoff.AsyncHandOffIdentificationTracker";
    /**
     * Taken from the ordinal of the registry enum, so reordering that enum changes this
     * interceptor's id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncHandOffIdentificationInterceptor.ordinal();


    /**
     * Holds the ids of BTs whose async segment limit warning was already logged, so each BT id is
     * warned about once per interceptor instance; a concurrent map because begin runs on many
     * application threads at once.
     */
    private final Map<Long, Boolean> loggedAsyncLimits = new ConcurrentHashMap<Long, Boolean>();

    private final ITransactionMonitor txMonitor;
    private final AsyncCorrelationADDRepository asyncCorrelationADDRepository;
    private final AgentSelfMonitoringManager agentSelfMonitoringManager;


    public AsyncHandOffIdentificationInterceptor()
    {
        // Uses the process-wide transaction monitor.
        this(TransactionMonitoringService.getTransactionMonitor());
    }


    /**
     * The repository and self-monitoring manager are read once here, so txMonitor must be non-null
     * and able to supply both when the interceptor is built.
     */
    protected AsyncHandOffIdentificationInterceptor(ITransactionMonitor txMonitor)
    {
        this.txMonitor = txMonitor;
        this.asyncCorrelationADDRepository = txMonitor.getAsyncCorrelationADDRepository();
        this.agentSelfMonitoringManager =  txMonitor.getAgentSelfMonitoringManager();
    }


    /**
     * Returns either null or a SnapshotExitCall; the instrumentation passes that value back as
     * state to onMethodEndTracked.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
            Object[] paramValues, int transformationId)
    {

        //check the toggle first
        if(!TransactionMonitoringService.useNewAsyncCorrelation)
        {
            // async correlation disabled
            return null;
        }

        // Looked up on every call rather than cached in a field.
        ITransactionDelegate transactionDelegate = (ITransactionDelegate) TransactionMonitoringService.getTransactionDelegate();

        if (txMonitor.isPaused())
        {
            // Downstream detection is disabled before leaving, and no job is tracked for this
            // hand-off.
            txMonitor.disableDownstreamTransactionDetection();

            if (logger.isTraceEnabled())
            {
                logger.trace("Transaction monitoring is paused. Will disable all downstream tx detection.");
            }
            return null;
        }

        // The base implementation returns the invoked object itself, so the object whose method
        // was intercepted becomes the tracking key.
        Object identifyingObject = getIdentifyingObject(invokedObject, paramValues);

        if(identifyingObject == null) {
            logger.debug("The identifying object is null");
            return null;
        }
        // The BT context is held per thread, so capture suppression applies only to work on the
        // current thread.
        IBTContext threadLocalContext = txMonitor.getBTContext();
        // if capture is suppressed, disable agent activity
        if(threadLocalContext.isCaptureSuppressed()) {
            logger.debugParams("Capture is suppressed for {} at {}.{}",new Object[]{identifyingObject, className, methodName});
            return null;
        }
        // An object that is already tracked keeps its first context; returning here avoids
        // building a second one that trackJobIfAbsent would then reject.
        if (transactionDelegate.containsJob(identifyingObject))
        {
            return null;
        }

        boolean isDefinedAsAsync2Transaction = false;
        // Get the parent transaction.
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        // flag transactions that are defined as end-to-end latency transactions; their async hand offs
        // need additional handling.
        if(ctc!=null)
        {
            // An end-to-end latency BT skips the exit-call check below, and its downstream context
            // is marked for latency handling further on.
            isDefinedAsAsync2Transaction = TransactionMonitorHelper.determineIfETELatencyDefinedTransaction(ctc);
        }

        CurrentExitCall currentExitCall = txMonitor.getCurrentExitCall();

        // Example trace: inside a JDBC-type exit call with a non-latency BT, the job is dropped
        // unless shouldTrackAcrossExitCalls is true; inside a CUSTOM exit call with
        // track-inside-custom enabled, tracking continues.
        if (null != currentExitCall && currentExitCall.getExitType() != null)
        {
            if(!isDefinedAsAsync2Transaction && ((TransactionExitPointType.CUSTOM != currentExitCall.getExitType()) ||
                    (!TransactionMonitoringService.isTrackAsyncInsideCustomExitCall()))){

                if(!shouldTrackAcrossExitCalls())
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Skipping async object " +  invokedObject.getClass().getName());
                    }
                    if (logger.isTraceEnabled())
                    {
                        // The stack walk is costly, so it runs only when trace logging is on.
                        String stackSummary = ThreadUtil.getStackSummary(Thread.currentThread());
                        logger.trace("Thread Trace for identification \n" + stackSummary);
                    }

                    return null;
                }
                else
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Since shouldTrackAcrossExitCalls() is true, continuing with async tracking even though there's a current exit call");
                    }
                }
            }
        }

        // Decides whether trackAsyncJob wraps the context as transient, and lets a job be tracked
        // with a null context when there is no transaction.
        boolean isInsideTransientBT = txMonitor.getBTContext().isInsideTransientBT();
        // If we have an active transaction context, we proceed with capturing async call
        // tracking information

        if (ctc != null)
        {
            // Assumes the transformation has at least one matching rule and that the first rule's
            // context is a CustomActivityRuleContext; the cast fails otherwise.
            TransformationInfo info = txMonitor.getBciEngine().geTransformationRuleEngine().getTransformationInfo(transformationId);
            CustomActivityRuleContext ruleContext = (CustomActivityRuleContext)
                info.getMatchingTransformationRules()[0].getTransformationRuleContext();
            String name = ruleContext.getSegmentName(invokedObject, className, methodName, paramValues);
            // Yields null until the segment name has been registered, queueing it on first sight,
            // so early hand-offs of a new name take the disabled path below.
            Long addId = asyncCorrelationADDRepository.getRegisteredIdOrQueueForRegistration(name);
            String btName = null;
            // A BT that was derived from another uses the original BT's name for self-monitoring.
            ICurrentTransactionContext originalCTC = ctc.getOriginalCTC();
            if(originalCTC!=null){
                btName = originalCTC.getTransactionName();
            }else{
                btName = ctc.getTransactionName();
            }

            // The job is still tracked, but with the shared marker context, so the downstream side
            // gets a disabled-detection context for this object instead of no context.
            if(addId == null || !ctc.getTransaction().isRegistered()) {
                // ADD not yet registered or BT not yet registered: track the job with downstream detection disabled
                if (logger.isDebugEnabled())
                {
                    if (addId == null)
                    {
                        logger.debug("Disabling downstream transaction detection since ADD not registered: " + name);
                    }
                    else
                    {
                        logger.debug("Disabling downstream transaction detection since BT not registered: ["+ctc.getTransaction()+"]");
                    }
                }
                trackAsyncJob(identifyingObject, TransactionIdentificationContext.disableDownStreamTxDetectionMarker, transactionDelegate, isInsideTransientBT, className, methodName, btName);
            } else {

                // Check if async correlation count has not been exceeded.
                if(ctc.incrementAndGetInProcessSegmentsCount() > txMonitor.getMaxInProcessCorrelation())
                {
                    // this segment will not be correlated
                    long btId = ctc.getTransaction().getId();
                    // The in-process counter is incremented on every attempt, rejected ones
                    // included; with a limit of 100 the 101st hand-off in this transaction returns
                    // here and the object is not tracked at all.
                    if(!loggedAsyncLimits.containsKey(btId)){
                        logger.warn("BT: "+ctc.getTransactionName()+" has hit the async segment limit of "+ txMonitor.getMaxInProcessCorrelation()+
                                    " which may result in reduced visibility or new BTs being discovered downstream.");
                        loggedAsyncLimits.put(btId, Boolean.TRUE);
                    }
                    
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Disabling downstream transaction, async segments more than " + txMonitor.getMaxInProcessCorrelation());
                    }

                    return null;
                }

                // A fresh context is built for each hand-off so that its caller chain and sequence
                // can be changed without touching the parent's.
                TransactionIdentificationContext downStreamTxIdCtx = getDownstreamTransactionIdentificationContext(ctc);
                downStreamTxIdCtx.setAddRegisteredName(name);

                if(isDefinedAsAsync2Transaction)
                {
                    TransactionMonitorHelper.markTIContextAsETELatencyTransaction(ctc,downStreamTxIdCtx);
                }
                //end-to-end latency timestamps
                AsyncTimestamp asyncTimestamp = E2ELatencyUtil.updateAsyncTimetamp(ctc, downStreamTxIdCtx, logger,txMonitor.getConfigChannel(),TransactionMonitoringService.shouldReportAsyncProcessingTime);
                // Both timestamp objects are kept for use after tracking, since
                // chained-constructor bookkeeping needs the retention count computed below.
                ETELatencyTimestamp ETELatencyTimestamp = E2ELatencyUtil.updateETELatencyTimestamp(isDefinedAsAsync2Transaction,ctc, downStreamTxIdCtx, logger,TransactionMonitoringService.getEteLatencyCorrelationDelegator());


                // Order matters: the snapshot sequence must be prepared before
                // createCustomActivityForAsyncHandOff reads it, and the retention count must be
                // set before trackAsyncJob checks it.
                updateCallerChainAndSnapshotSequence(ctc, addId, downStreamTxIdCtx);
                int count = updateRetentionCount(invokedObject, className, methodName, paramValues, ctc, ruleContext, addId, downStreamTxIdCtx, logger);
                // Returns null when this object was newly registered, or the context another call
                // already stored for it.
                TransactionIdentificationContext existingTxIdCtx = trackAsyncJob(identifyingObject, downStreamTxIdCtx, transactionDelegate, isInsideTransientBT,className,methodName, btName);

                // Only a new registration produces a custom activity and chained-constructor
                // updates; a duplicate from a racing thread adds nothing more.
                if(null == existingTxIdCtx) {

                    E2ELatencyUtil.updateOperationsForChainedConstructors(asyncTimestamp,ETELatencyTimestamp, count);
                	
                    if(ctc.isSnapshotEnabled())
                    {
                        // Two caps apply: the snapshot service's maximum hand-off samples per
                        // transaction and the transaction's exit call limit.
                        if (ctc.getNumOfCustomActivityHandOffs() < txMonitor.getSnapshotService().getMaxCustomActivityHandOffs()
                            && !ctc.isExitCallLimitReached())
                        {
                            SnapshotExitCall customActivity = createCustomActivityForAsyncHandOff(downStreamTxIdCtx, currentExitCall);
                            // The global exit call counter counts this hand-off toward the
                            // transaction's exit call limit.
                            ctc.incrementGlobalExitCallCounter();
                            downStreamTxIdCtx.setAsyncExitCall(customActivity);

                            // With no surrounding exit call, the hand-off is sampled on its own;
                            // otherwise it is attached to the current exit call and persisted only
                            // with it.
                            if(null == currentExitCall)
                            {
                                ctc.getSnapshot().pauseSamplingForExitCallBegin();

                                // Check if minDuration is specified as zero. If yes then take a sample for application
                                // defined custom activity without checking the actual duration.
                                
                                if (txMonitor.getSnapshotService().getMinDurationForCustomActivityHandOffCallSample() == 0)
                                {
                                    // With a zero minimum duration the end sample is taken now,
                                    // and onMethodEndTracked skips it for that setting.
                                    ctc.getSnapshot().collectSampleForCustomActivityHandOffEnd(customActivity);
                                }
                            }
                            else
                            {
                                // persist this snapshot only if we know overall exit call is to be persisted
                                currentExitCall.addNestedAsyncCallWhenSnapshotIsEnabled(customActivity);
                            }

                            E2ELatencyUtil.associateAsyncConfigWithDownstreamCall(downStreamTxIdCtx);
                            // Becomes the state passed to onMethodEndTracked, which completes and
                            // records this activity.
                            return customActivity;
                        }
                        else
                        {
                            //log once
                            if (!ctc.isCustomActivityHandOffWarnAlreadyLogged() )
                            {
                                if(logger.isDebugEnabled()){
                                    logger.debug("Reached maximum limit [" +
                                        txMonitor.getSnapshotService().getMaxCustomActivityHandOffs()
                                        + "] of async handoff call graph samples. No more samples will be taken.");
                                }
                                ctc.setCustomActivityHandOffWarnAlreadyLogged(true);
                            }
                        }
                    }

                    // Reached when snapshots are off or the sample limit is hit; the async config
                    // is still linked to the downstream context.
                    E2ELatencyUtil.associateAsyncConfigWithDownstreamCall(downStreamTxIdCtx);
                }
            }

        }
        else
        {
            // No active transaction: track the job as disabled or transient where applicable.
            logRequestStackIfEnabled();
            // When detection is not disabled and the thread is not in a transient BT, nothing is
            // tracked and the method returns null.
            if (txMonitor.isDownstreamTransactionDetectionDisabled())
            {
                logger.debug("Disabling downstream transaction detection since TransactionMonitor indicates to do so");
                trackAsyncJob(identifyingObject, TransactionIdentificationContext.disableDownStreamTxDetectionMarker, transactionDelegate, isInsideTransientBT, className, methodName, null);
            }
            else if(isInsideTransientBT)
            {
                // A null context is accepted here only because trackAsyncJob wraps it in a
                // transient wrapper.
                trackAsyncJob(identifyingObject, null, transactionDelegate, isInsideTransientBT, className, methodName, null);
            }
        }

        return null;
    }

    /**
     * Wraps the context as the flags require and stores it under the identifying object unless one
     * is already there.
     */
    private TransactionIdentificationContext trackAsyncJob(Object identifyingObject,
                                                           TransactionIdentificationContext downStreamTxIdCtx,
                                                           ITransactionDelegate transactionDelegate,
                                                           boolean isInsideTransientBT,
                                                           String className,
                                                           String methodName,
                                                           String btName)
    {
        // A null context is valid only for transient BTs; any other caller must pass a real
        // context or the marker.
        if(!isInsideTransientBT && downStreamTxIdCtx == null)
        {
            throw new IllegalArgumentException("Incompatible transient BT state passed to async tracking");
        }
        if(isInsideTransientBT )
        {
            downStreamTxIdCtx = new TransientTransactionIdentificationContextWrapper(downStreamTxIdCtx);
        }

        // Wrapping order is fixed: transient wrapper first, then the retention wrapper outermost;
        // a count of 1 or less leaves the context unwrapped.
        if(downStreamTxIdCtx.getRetentionCount() > 1)
        {
            downStreamTxIdCtx = new RetentionBasedTransactionIdentificationContext(downStreamTxIdCtx);
        }

        // Self-monitoring records the instrumentation point and BT name on every call, including
        // when the object was already tracked.
        agentSelfMonitoringManager.collectInstrumentationPointPayload(className,methodName,identifyingObject);
        agentSelfMonitoringManager.collectBTAsyncHandoffName(btName);
        // finally register the async tx to be correlated downstream
        return transactionDelegate.trackJobIfAbsent(identifyingObject, downStreamTxIdCtx);
    }

    /**
     * Removes the stored context, so a later hand-off of the same object is no longer blocked by
     * the containsJob check.
     */
    protected void cancelAsyncJob(Object identifyingObject)
    {
        ITransactionDelegate transactionDelegate = (ITransactionDelegate) TransactionMonitoringService.getTransactionDelegate();
        transactionDelegate.removeAndGetTrackedJob(identifyingObject);
    }

    private TransactionIdentificationContext getDownstreamTransactionIdentificationContext(ICurrentTransactionContext ctc)
    {
        // Get or initialize the transaction id
        TransactionIdentificationContext transactionIdentificationContext = ctc.getTransactionIdentificationContext();

        // The parent's identification context is created first when absent, because the downstream
        // context below is built from the transaction context.
        if (null == transactionIdentificationContext)
        {
            TransactionMonitoringService.getTransactionIdManager().initializeTransactionIdentificationContext(ctc);
        }

        boolean disableTxDetection = false;
        boolean cloneCallerChain = true;
        // Built with detection enabled, the cloneCallerChain flag set and the parent's request
        // GUID.
        TransactionIdentificationContext downStreamTxIdCtx =
            new TransactionIdentificationContext(ctc, disableTxDetection, cloneCallerChain, ctc.getRequestGUID());
        return downStreamTxIdCtx;
    }



    /**
     * Starts at 1; a static config number replaces it, otherwise the extracted value is parsed
     * with 1 as fallback. Example: an extracted value of 4 gives 4, which later makes
     * trackAsyncJob add a retention wrapper; a value of "abc" gives the fallback 1.
     */
    private static int updateRetentionCount(Object invokedObject, String className, String methodName, Object[] paramValues, ICurrentTransactionContext ctc, CustomActivityRuleContext ruleContext, Long addId, TransactionIdentificationContext downstreamContext, IADLogger logger) {
        AsyncObjectRetentionCountConfig retentionConfig = ruleContext.getRetentionConfiguration();
        int count = 1;
        if(retentionConfig != null){
            if (logger.isDebugEnabled())
            {
                logger.debug("Retention config: " + retentionConfig);
            }
            try
            {
                if(retentionConfig.isStaticNumber()){
                    count = retentionConfig.getStaticNumber();
                }else{
                    Object value = retentionConfig.extractValue(invokedObject, className, methodName, paramValues, null);

                    String countStr = (value == null) ? null : value.toString();
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Retention count for " + className + " " + retentionConfig + " = [" + countStr + "]");
                    }
                    count = StringOperations.safeParseInteger(countStr, 1);
                }
            }
            catch (Throwable e)
            {
                logger.error("error finding job size", e);
            }
        }
        // Stored on the downstream context because trackAsyncJob reads it from there rather than
        // from this return value.
        downstreamContext.setRetentionCount(count);
        return count;
    }

    private SnapshotExitCall createCustomActivityForAsyncHandOff(TransactionIdentificationContext downStreamTxIdCtx, CurrentExitCall currentExitCall)
    {
        SnapshotExitCall customActivity = new SnapshotExitCall();
        long currentTime = ClockUtils.getCurrentTime();
        // The base time is what onMethodEndTracked subtracts from to get the hand-off's duration.
        customActivity.setBase(currentTime);

        customActivity.setExitPointName("ASYNC ACTIVITY");
        NameValuePair nameValuePair = new NameValuePair("Start Time", Long.toString(currentTime));
        customActivity.addProperties(nameValuePair);
        if(null == currentExitCall)
        {
            customActivity.setDetailString("Asynchronous activity identified");
        }
        else
        {
            customActivity.setDetailString("Asynchronous activity identified inside exit call of type " + currentExitCall.getExitType());
        }
        customActivity.setToComponentId(TransactionMonitoringService.getComponentIDString());
        // Uses the sequence prepared in updateCallerChainAndSnapshotSequence, which must run
        // first.
        customActivity.setSnapshotSequenceCounter(downStreamTxIdCtx.getPrimarySnapshotSequenceString());
        customActivity.setCustomActivity(true);
        return customActivity;
    }

    private void updateCallerChainAndSnapshotSequence(ICurrentTransactionContext ctc,
                                                      Long addId, TransactionIdentificationContext downStreamTxIdCtx)
    {

        List<ComponentLink> callerChainForDownstreamHop = downStreamTxIdCtx.getCallerChain();
        // An empty chain gets a first link of this component and ADD id.
        if(callerChainForDownstreamHop.isEmpty()) {
            callerChainForDownstreamHop.add(new ComponentLink(TransactionMonitoringService.getComponentIDString(), String.valueOf(addId)));
        } else {
            ComponentLink lastCL = callerChainForDownstreamHop.get(callerChainForDownstreamHop.size()-1);
            // When the last link is capturing a thread fork, its latest ADD id is updated in place
            // instead of adding a link; otherwise a new link is appended, so a chain of one plain
            // link grows to two.
            if(lastCL.isCapturingThreadFork()) {
                lastCL.setLatestThreadAddId(String.valueOf(addId));
            } else {
                callerChainForDownstreamHop.add(new ComponentLink(TransactionMonitoringService.getComponentIDString(), String.valueOf(addId)));
            }
        }


        // Incrementing the transaction's exit call counter gives each hand-off its own snapshot
        // sequence.
        downStreamTxIdCtx.prepareSnapshotSequenceStringForDownstream(ctc.incrementAndGetExitCallCounter());
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className,
            String methodName, Object[] paramValues, Throwable thrownException,
            Object returnValue, int transformationId)
    {
        // Any other state, including the null that begin returns on most paths, leaves nothing to
        // do here.
        if (state instanceof SnapshotExitCall)
        {
            SnapshotExitCall customActivity =(SnapshotExitCall)state;
            // The elapsed milliseconds since the base time are cast to int for storage.
            customActivity.setTimeTakenInMillis((int)(System.currentTimeMillis() - customActivity.getBase()));

            ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();

            if( ctc == null )
            {
                // Without a current transaction the activity is not recorded anywhere.
                return;
            }

            if(ctc.isSnapshotEnabled())
            {
                ITransactionSnapshotService snapshotService = txMonitor.getSnapshotService();
                
                if( snapshotService.getMinDurationForCustomActivityHandOffCallSample() == 0){
                    // A sample is taken at the time of method entry. There is no need to take sample again for zero milliseconds value.
                }
                else
                {
                    // Pause call stack sampling if it is still running, then take the hand-off end sample.
                    if(!ctc.getSnapshot().getCallStackSampler().isPaused()){
                        // Sampling is paused first if still running, so the end sample does not
                        // overlap call stack sampling.
                        ctc.getSnapshot().pauseCallStackSampling();
                    }
                    ctc.getSnapshot().collectSampleForCustomActivityHandOffEnd(customActivity);
                }
            }
            if (null != thrownException)
            {
                String errorContext = null;
                IErrorObject errorObject = ErrorObjectFactory.getErrorObject(thrownException, errorContext);

                if (null != errorObject)
                {
                    // The error is reported to the error monitor and also counted on the hand-off
                    // activity itself.
                    txMonitor.getErrorMonitor().reportError(errorObject);

                    customActivity.setErrorCount(1);
                    customActivity.setErrorDetails(errorObject.getSummary());
                    customActivity.setDetailString("Error identifying async activity");
                }
            }
            // The activity is added to the hand-off list and the exit call summary whether or not
            // snapshots are enabled at this point.
            ctc.addCustomActivityHandOff(customActivity);
            ctc.getSnapshot().getExitCallSummary().addToExitCalls(customActivity);
        }
    }

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }


    public int getPriority()
    {
        // Fixed priority value the instrumentation engine uses to order this interceptor against
        // others on the same method.
        return 5000;
    }


    public boolean shouldPassParamsToOnMethodBegin()
    {
        // Parameters are required, since segment names and retention counts can be read from them.
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        // Must stay true, or the returned custom activity would never be timed or added to the
        // snapshot.
        return true;
    }

    @Override
    public Object getIdentifyingObject(Object invokedObject, Object[] paramValues)
    {
        return invokedObject;
    }

    /**
     * If true a job is tracked for downstream correlation regardless of an existing exit call in progress.
     *
     * @return true if job is to be tracked for downstream correlations even when in progress exit call exists
     */
    protected boolean shouldTrackAcrossExitCalls()
    {
        // The base class always drops jobs found inside a non-qualifying exit call.
        return false;
    }

    private void logRequestStackIfEnabled()
    {
        try
        {

            // Walks the request stack only when the find-entry-points toggle is on; any failure is
            // logged at debug level so it never stops the hand-off handling.
            if (this.txMonitor.getTogglePropertyHandler().isPropertyEnabled("find-entry-points"))
            {
                BeanstalkWalker.walk();
            }
        }
        catch (Throwable e)
        {
            logger.debug("Beanstalk error ", e);
        }
    }
}
