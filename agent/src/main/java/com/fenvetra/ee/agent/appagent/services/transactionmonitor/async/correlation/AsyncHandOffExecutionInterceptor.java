/*
 * Runs when an asynchronously handed-off job starts and ends on a worker thread, so the work joins
 * the business transaction that handed it off. On method begin, it takes the transaction
 * identification context tracked for the invoked object. It unwraps a transient wrapper, continues
 * the transaction on the current thread, and records any thread-pool waiting time. The value
 * returned from onMethodBeginTracked comes back as the state of onMethodEndTracked, which uses it
 * to pick between ending the continued transaction, only removing the thread, or only resetting
 * the transient-BT flag. The insideTransientBT flag on the shared BT context is set during begin
 * and cleared in the finally block of end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ITransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RetentionBasedTransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransientTransactionIdentificationContextWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.e2elatency.E2ELatencyUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDetector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;

import java.util.List;

public class AsyncHandOffExecutionInterceptor extends AFastTrackedMethodInterceptor implements IAsyncHandOffInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.AsyncHandOffExecutionInterceptor");


    public static final String NAME = "com.fenvetra.AsyncHandOffExecutionInterceptor";
    public static final String DESC = "async.handoff.AsyncHandOffExecutionTracker";
    /**
     * The id is the ordinal of this interceptor's entry in the registry enum, so it follows the
     * enum's declaration order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncHandOffExecutionInterceptor.ordinal();

    /**
     * Sentinel compared by reference in onMethodEndTracked: it means a transient BT flag was set
     * but no transaction was continued, so end only clears the flag.
     */
    private static final Object TRANSIENT_MARKER = new Object();
    private final AgentSelfMonitoringManager agentSelfMonitoringManager;
    private final ITransactionMonitor txMonitor;
    private final AsyncCorrelationADDRepository asyncCorrelationADDRepository;

    /**
     * Not final because the constructor replaces the given detector with the injector's delegate
     * whenever an injector exists; the default constructor passes null here.
     */
    private IServiceEndpointDetector serviceEndpointDelegate;

    public AsyncHandOffExecutionInterceptor()
    {
        // Uses the transaction monitor held by the monitoring service; the protected constructor
        // lets a monitor and detector be supplied directly.
        this(TransactionMonitoringService.getTransactionMonitor(), null);
    }

    protected AsyncHandOffExecutionInterceptor(ITransactionMonitor txMonitor, ServiceEndpointDetector serviceEndpointDetector){
        this.txMonitor = txMonitor;
        // The correlation ADD repository and the self-monitoring manager are read from the monitor
        // once and kept for the interceptor's lifetime.
        this.asyncCorrelationADDRepository = txMonitor.getAsyncCorrelationADDRepository();
        this.serviceEndpointDelegate = serviceEndpointDetector;
        // the injector's service endpoint delegate takes precedence when an injector is available
        if (LifeCycleManager.getInjector() != null){
            this.serviceEndpointDelegate = LifeCycleManager.getInjector().getServiceEndpointDelegate();
        }
        this.agentSelfMonitoringManager = txMonitor.getAgentSelfMonitoringManager();
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // Resolves the global transaction delegate and casts it to ITransactionDelegate before
        // delegating to the overload.
        return onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId, (ITransactionDelegate) TransactionMonitoringService.getTransactionDelegate());
    }


    /**
     * Returns the state later handed to onMethodEndTracked: the continuing-transaction result,
     * TRANSIENT_MARKER, or null, in that order of preference.
     */
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                          int transformationId, ITransactionDelegate txDelegate)
    {

        Object result = null;

        // With the new async correlation turned off nothing is tracked, and the null result makes
        // onMethodEndTracked a no-op.
        if(!TransactionMonitoringService.useNewAsyncCorrelation) return null;
        if (txMonitor.isPaused())
        {
            // While monitoring is paused, downstream detection is switched off and null is
            // returned, so no transaction is continued or ended for this call.
            txMonitor.disableDownstreamTransactionDetection();
            if (logger.isTraceEnabled())
            {
                logger.trace("Transaction monitoring is paused. Will disable all downstream tx detection.");
            }
            return null;
        }

        Object identifyingObject = getIdentifyingObject(invokedObject, paramValues);

        Boolean setupTransientBT = false;
        // The tracked job is keyed by getIdentifyingObject, which is the invoked object; tic is
        // null when nothing was tracked for it.
        TransactionIdentificationContext tic = txDelegate.removeAndGetTrackedJob(identifyingObject);
        // Self-monitoring is updated with the context exactly as tracked, before any transient
        // wrapper is unwrapped below.
        removePayloadInSelfMonitoring(tic, identifyingObject);

        TransactionIdentificationContext cachedTxIdCtxForCurrentHop;
        // A transient wrapper marks the BT context as inside a transient BT and hands back its
        // inner context as the one to continue.
        if (tic instanceof TransientTransactionIdentificationContextWrapper)
        {
            txMonitor.getBTContext().setInsideTransientBT(true);
            setupTransientBT = true;
            cachedTxIdCtxForCurrentHop =
                    ((TransientTransactionIdentificationContextWrapper) tic).getInnerTransactionIdentificationContext();
        } else
        {
            cachedTxIdCtxForCurrentHop = tic;
        }
        final ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
        // The thread already runs a transaction, so nothing is continued; the async exit call
        // recorded for this hop is marked invalid and the hand-off count decremented, since the
        // work ran inside an existing transaction.
        if (context != null)
        {
            if (cachedTxIdCtxForCurrentHop != null){
                SnapshotExitCall asyncExitCall = cachedTxIdCtxForCurrentHop.getAsyncExitCall();
                if (null != asyncExitCall){
                    asyncExitCall.setValid(false);
                    context.decrementNumOfCustomActivityHandOffs();
                    if (logger.isDebugEnabled()) logger.debug("Invalidating async call at [" + asyncExitCall.getCallElement() + "]. BT Context already exists [" + context + "]");
                }
            }
            // Returning the marker when a transient BT was flagged makes onMethodEndTracked clear
            // the flag again.
            return setupTransientBT ? TRANSIENT_MARKER : null;
        }

        if (cachedTxIdCtxForCurrentHop != null)
        {
            if (logger.isDebugEnabled())
            {
                int keepCount = cachedTxIdCtxForCurrentHop.getRetentionCount();
                logger.debug("retention count: "+ keepCount);
            }
            // The rule context is looked up only on this path, where a tracked context will
            // actually be continued.
            CustomActivityRuleContext ruleContext = getRuleContext(transformationId);
            updateContextWithNewName(invokedObject, className, methodName, paramValues, ruleContext, cachedTxIdCtxForCurrentHop);

            result = txDelegate.beginContinuingTransactionAndAddCurrentThread(cachedTxIdCtxForCurrentHop);
            if (logger.isDebugEnabled())
            {
                logger.debug("Returned TIC from AsyncHandOffExecutionInterceptor.onMethodBegin(): " + result);
            }
            // Service endpoint detection and thread-pool delay reporting run only when the
            // transaction was actually continued.
            if(result != null){
                ServiceEndPointADD serviceEndpointADD = serviceEndpointDelegate.identifyAsyncServiceEndpoint(invokedObject, className, methodName, paramValues, transformationId, cachedTxIdCtxForCurrentHop, txDelegate, txMonitor);
                if(serviceEndpointADD!=null){
                    txMonitor.getBTContext().pushServiceEndPoint(serviceEndpointADD);
                }
                // The current transaction is read again because the continuation above is what
                // attaches it to this thread.
                final ICurrentTransactionContext context2 = txMonitor.getCurrentTransaction();
                if (context2 != null)
                {
                    final long timeWaitingForThreadPool = context2.getTimeWaitingForThreadPool();
					// Only a positive waiting time is recorded; zero or negative values leave the
					// snapshot and metrics untouched.
					if (timeWaitingForThreadPool > 0) 
					{
						//Update Snapshot with the time spent waiting for the ThreadPool to run it
						final Snapshot snapshot = context2.getSnapshot();
						if (snapshot != null)
						{
							updateSnapshotWithThreadPoolDelay(snapshot, timeWaitingForThreadPool, context2.getAssociatedThreadPool());
						}
						//Update Agent metrics with the time spent waiting for the ThreadPool to run it
						updateThreadPoolDelayMetrics(context2, timeWaitingForThreadPool);
                    }
                }
            }
        }
        // Example: with no tracked context and a transient wrapper absent, result stays null and
        // setupTransientBT false, so null is returned.
        return result != null ? result : setupTransientBT ? TRANSIENT_MARKER : null;
    }

    /**
     * A retention-based context with a retention count above zero will be handed off again, so its
     * payload stays registered; for example, count 2 returns early, while count 0 removes the
     * payload.
     */
    private void removePayloadInSelfMonitoring(TransactionIdentificationContext tic, Object payload){
        if (tic instanceof RetentionBasedTransactionIdentificationContext && tic.getRetentionCount() > 0) {
            return;
        }
        // only mark payload as removed if it is not retained for further hand-offs
        agentSelfMonitoringManager.removePayload(payload);
    }

    /**
     * Attaches the waiting time and the thread pool to the snapshot.
     */
    private void updateSnapshotWithThreadPoolDelay(Snapshot snapshot, long timeWaitingForThreadPool, IResource threadPoolResource) 
    {
		if (logger.isTraceEnabled()) {
			logger.trace(String.format("Time waiting for thread pool is %d", timeWaitingForThreadPool));
		}
		snapshot.setTimeWaitingForThreadPoolDispatch(timeWaitingForThreadPool, threadPoolResource);
	}
    
    /**
     * Adds the waiting time to three sinks, the BT's performance data, the application reporter
     * and the component reporter; nothing is recorded when the context has no associated thread
     * pool.
     */
    private void updateThreadPoolDelayMetrics(ICurrentTransactionContext ctc, long timeWaitingForThreadPool)
    {
		if (logger.isTraceEnabled()) {
			logger.trace(String.format("updateThreadPoolDelayMetrics() called for ctc=\"%s\" time=%d", ctc.toString(), Long.valueOf(timeWaitingForThreadPool)));
		}
		
		//Get the thread pool used for the current CTC
		IThreadPoolResource threadPoolResource = ctc.getAssociatedThreadPool();
		if (threadPoolResource != null)
		{
			// The local component id is the key under which the BT and application metrics are
			// counted.
			String componentId = TransactionMonitoringService.getComponentIDString();
	
			//Add metrics to the BT
	        AgentBusinessTransaction transaction =ctc.getTransaction();
	        if(transaction != null)
	        {
				transaction.getPerformanceDataHolder().incrementTimeWaitingForThreadPool(componentId, threadPoolResource, ctc.getCallerComponentList(), timeWaitingForThreadPool, ctc);
	        }
	        
			//Add metrics to ApplicationMetricReporter
			ApplicationMetricReporter applicationMetricReporter = txMonitor.getApplicationMetricReporter();
			if (applicationMetricReporter != null)
			{
		        applicationMetricReporter.incrementTimeWaitingForThreadPool(threadPoolResource, componentId, timeWaitingForThreadPool);
			}
			
	        //Add metrics to ComponentMetricReporter
			ComponentMetricReporter componentMetricReporter = txMonitor.getComponentMetricReporter();
			componentMetricReporter.incrementTimeWaitingForThreadPool(timeWaitingForThreadPool);
	
		}
    }

    /**
     * Requires the transformation to have at least one matching rule whose context is a
     * CustomActivityRuleContext; only the first matching rule is used.
     */
    private CustomActivityRuleContext getRuleContext(int transformationId){
        TransformationInfo info = txMonitor.getBciEngine().geTransformationRuleEngine().getTransformationInfo(transformationId);
        return (CustomActivityRuleContext)info.getMatchingTransformationRules()[0].getTransformationRuleContext();
    }

    /**
     * Renames the segment when its name is computed from the running thread and differs from the
     * name registered at hand-off. For example, cached name A with ADD id 12 and new name B: if
     * the last caller link holds "12", B is registered, say as 15, and the link gets "15". In any
     * case the context then records B.
     */
    protected void updateContextWithNewName(Object invokedObject, String className, String methodName, Object[] paramValues, CustomActivityRuleContext ruleContext, TransactionIdentificationContext cachedTxIdCtxForCurrentHop) {
        final boolean isDebugEnabled = logger.isDebugEnabled();
        // Nothing happens unless renaming on run is enabled and the rule's segment name depends on
        // the current thread.
        if (!txMonitor.shouldRenameAsyncSegmentsOnRun()) return;
        if (ruleContext.segmentNameDoesNotDependOnCurrentThread()) return;

        // if calculated name doesn't match name we had previously there's a little more work to do
        String name = ruleContext.getSegmentName(invokedObject, className, methodName, paramValues);
        if (isDebugEnabled) logger.debug("Discovered name ["+name+"] for current segment. Comparing to existing component links.");
        String cachedName = cachedTxIdCtxForCurrentHop.getAddRegisteredName();
        if (cachedName != null && !cachedName.equals(name)) {
            // get the ADD ID for the name we registered earlier
            Long cachedAddId = asyncCorrelationADDRepository.getRegisteredIdOrQueueForRegistration(cachedName);
            // String.valueOf on a null Long gives "null", but the null check right after returns
            // before the string is used.
            String cachedAddIdStr = String.valueOf(cachedAddId);
            if (cachedAddId == null) {
                logger.debug("Unexpected null ADD ID");
                return;
            }

            // make sure that the caller chain HAS a saved ID (which it should)
            List<ComponentLink> callerChain = cachedTxIdCtxForCurrentHop.getCallerChain();
            if (callerChain.isEmpty()) {
                logger.debug("Unexpected empty caller chain. Was this interceptor applied correctly?");
                return;
            }

            // Look at component link for the current hop and see if it matches
            // If it does, then create ADD ID for new link, and then it replace latest thread ADD ID
            // with new name.
            ComponentLink lastLink = callerChain.get(callerChain.size() - 1);
            if (lastLink == null) {
                logger.debug("Unexpected null link in caller chain");
                return;
            }

            String threadAddId = lastLink.getLatestThreadAddId();
            // Links store ADD ids as strings, so the cached numeric id is compared via its string
            // form; a link holding another id is left unchanged.
            if (threadAddId.equals(cachedAddIdStr)) {
                Long addId = asyncCorrelationADDRepository.getRegisteredIdOrQueueForRegistration(name);
                if (addId == null) {
                    if (isDebugEnabled) logger.debug("Failed to register ADD name ["+name+"], cannot update caller chain.");
                    return;
                }
                // Update last link with new name replacing old ADD ID.
                lastLink.setLatestThreadAddId(String.valueOf(addId));
                if (isDebugEnabled) {
                    logger.debug("Replacing component ID with newly discovered ADD ID: " + addId);
                }
            }

            // If we figured out a new name, and made caller chain updates to replace old name, update context
            // with name for subsequent calls.
            cachedTxIdCtxForCurrentHop.setAddRegisteredName(name);
            return;

        }
        // Also reached when no name was cached at hand-off.
        logger.debug("Discovered name NULL or same as cached name, not changing");
    }
    
    /**
     * A null state does nothing; for any non-null state the finally block clears
     * insideTransientBT, including the early return when async correlation is off.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("AsyncHandOffExecutionInterceptor.onMethodEndTracked( " + state + " )");
        }
        if (state != null)
        {
            try{
                if(!TransactionMonitoringService.useNewAsyncCorrelation) return;
                ITransactionDelegate transactionDelegate = (ITransactionDelegate) TransactionMonitoringService.getTransactionDelegate();
                if(state instanceof Boolean){
                    // A Boolean state only detaches the current thread from the transaction,
                    // without ending segments or service endpoints.
                    transactionDelegate.removeCurrentThreadFromTransaction(thrownException);
                }else if(state!= TRANSIENT_MARKER){
                    // Any other non-marker state is the context returned by the continuation in
                    // onMethodBeginTracked.
                    TransactionIdentificationContext context = (TransactionIdentificationContext) state;
                    ICurrentTransactionContext currentTransactionContext = txMonitor.getCurrentTransaction();
                    AsyncMetricReporter asyncMetricReporter = txMonitor.getAsyncMetricReporter();
                    // The E2E and async segment metrics are computed while the thread is still
                    // part of the continued transaction, before
                    // endContinuingTransactionAndRemoveCurrentThread detaches it.
                    boolean eteSegmentEnded = E2ELatencyUtil.endSegment(logger, context, currentTransactionContext, asyncMetricReporter);
                    E2ELatencyUtil.reportSegmentMetrics(context, asyncMetricReporter, eteSegmentEnded);
                    boolean asyncSegmentEnded = asyncMetricReporter.endAsyncSegment(context);
                    asyncMetricReporter.reportAsyncSegmentMetrics(context, asyncSegmentEnded);
                    transactionDelegate.endContinuingTransactionAndRemoveCurrentThread(thrownException);

                    boolean errorOccurred = null != thrownException;
                    // The service endpoint pushed during begin is closed with an error flag
                    // derived from whether the method threw.
                    serviceEndpointDelegate.endServiceEndpoint(errorOccurred);
                }
            }finally {
                txMonitor.getBTContext().setInsideTransientBT(false);
            }
        }
    }

    public int getInterceptorId()
    {
        return ID;
    }

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }


    public Object getIdentifyingObject(Object invokedObject, Object[] paramValues)
    {
        // The invoked object itself is the key that removeAndGetTrackedJob uses to find the job's
        // tracked context.
        return invokedObject;
    }

    public boolean shouldPassParamsToOnMethodBegin()
    {
        // Parameters are needed because segment naming and service endpoint detection both receive
        // paramValues.
        return true;
    }

   

    public boolean shouldCallOnMethodEnd()
    {
        // Always true, so every begin is matched by a call to onMethodEndTracked, which releases
        // the thread and clears the transient-BT flag.
        return true;
    }

    public int getPriority()
    {
        return 9700;
    }



}
