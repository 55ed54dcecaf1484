/*
 * Consumer-side interceptor that joins work handed off within the process to the transaction that
 * dispatched it, and ends that originating transaction when the consumer finishes. At method begin
 * it extracts the payload and withdraws correlation info for it from the transaction monitor. It
 * sets up in-process correlation only for dispatch hand-off info that has a registered ADD id and
 * passes the loop check; only then does it begin tracking through the parent and return an
 * ownership state byte. At method end, that byte and the thread's current context decide whether
 * the payload's AsyncTransactionContext is looked up in the shared map and its transaction ended
 * and reported. Rejected info that is a SegmentOriginInfo has its segment task disposed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;

import java.util.Arrays;

/**
 * Consumer interceptor for in-process dispatch correlation. The correlation info withdrawn for the payload is used
 * to set up in-process correlation when it comes from a dispatch hand-off. On method end, the originating
 * transaction mapped to the payload is ended and reported.
 */
public abstract class AAsyncDispatchConsumerInterceptor extends AInProcessConsumerInterceptor{
    
    private final TransactionMonitor txMonitor;
    private final AsyncCorrelationADDRepository asyncCorrelationADDRepository;
    private final ThreadLocalManager threadLocalManager;
    private final AsyncTransactionUtil transactionUtil;
    /**
     * getAsyncTransactionContext looks up contexts in this shared map by payload, using remove.
     */
    private final AsyncPayloadContextMap asyncPayloadContextMap;
    
    public AAsyncDispatchConsumerInterceptor(ATEPConstructorArgs args, AsyncCorrelationADDRepository asyncCorrelationADDRepository, ThreadLocalManager threadLocalManager, AsyncTransactionUtil transactionUtil, AsyncPayloadContextMap asyncPayloadContextMap) {
        super();
        this.txMonitor = args.getTransactionMonitor();
        this.asyncCorrelationADDRepository = asyncCorrelationADDRepository;
        this.threadLocalManager = threadLocalManager;
        this.transactionUtil = transactionUtil;
        this.asyncPayloadContextMap = asyncPayloadContextMap;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        try {
            // The same payload is the key for the correlation lookup here and for the context
            // lookup at method end.
            Object payload = extractPayload(null, invokedObject, className, methodName, paramValues, transformationId);
            boolean contextOwnershipSet = false;

            if (payload != null) {
                contextOwnershipSet = processCorrelationInfoUsingPayload(invokedObject, payload, className, methodName, paramValues);
            }
            else{
                if(logger.isDebugEnabled()) {
                    logger.debug("The request object is null for invoked object ["+invokedObject+"] class name ["+className+"] method name ["+methodName+"] param values ["+ Arrays.toString(paramValues) +"]");
                }
            }
            // Returning null without correlation makes onMethodEndTracked a no-op, since it acts
            // only on a non-null state.
            if (!contextOwnershipSet) {
                return null;
            } else {
                return callOnMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
            }
        } catch (Throwable e) {
            logger.error("Failed to find and set in process correlation for invoked object ["+invokedObject+"] class ["+className+"] method [" +methodName+"] param values ["+Arrays.toString(paramValues)+"]", e);
            return null;
        }
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if(state != null){  
            // The state is the Byte built in callOnMethodBeginTracked.
            byte contextOwnership = ((Byte)state).byteValue();
            //Search for the ATC if we owned the context at the start of this method.
            IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
            ICurrentTransactionContext ctc = btContext == null ? null : btContext.getCurrentTransaction();
            AsyncTransactionContext atc = null;
            
            // Requires the bit with value 2 and a current context that is not async. For example,
            // a state of 3 passes the bit test (3 & 2 = 2), while a state of 1 does not (1 & 2 =
            // 0).
            if (ctc != null && !ctc.isAsyncTransaction() && (contextOwnership & 2) > 0){
                atc = retrieveAsyncTransactionContext(invokedObject, className, methodName, paramValues, transformationId);
            }

            if(atc != null){
                // The end segment is declared against the originating context before the parent
                // finishes its own end handling; ending and reporting come only after that.
                transactionUtil.declareEndSegment(ctc, atc.getCtc());
                super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);

                // Failures here are logged and not thrown, so the intercepted method's end is
                // unaffected.
                try {
                    transactionUtil.endOriginatingTransaction(atc);
                    transactionUtil.reportOriginatingTransaction(atc);
                } catch (Throwable e) {
                    logger.error("Failed to end or report first segment for invoked object ["+invokedObject+"]", e);
                }
            }
            else {
                // With no context found, only the parent's end handling runs.
                super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
            }
        }
    }

    @Override
    protected Object findCorrelationInfoUsingPayload(CustomActivityContext activityContext, Object invokedObject,
            Object payload, String className, String methodName, Object[] paramValues, Throwable thrownException,
            Object returnValue) {
        // onMethodBeginTracked casts this result to ITransactionContinuationInfo.
        return txMonitor.withdrawInstanceForCorrelationInfo(payload, true);
    }

    /**
     * Combines the parent's begin state with bit 1, so a parent state of 2 becomes 3 and a null
     * parent state becomes 1; a non-null byte is passed to getContextOwnershipState in every case.
     */
    protected Byte callOnMethodBeginTracked(Object invokedObject, String className, String methodName,
            Object[] paramValues, int transformationId) {
        Byte state = (Byte) super.onMethodBeginTracked(invokedObject, className, methodName, paramValues,
                transformationId);
        // mark the context as owned in addition to whatever the parent reported
        return getContextOwnershipState((byte) ((state != null ? state.byteValue() : (byte) 0) | 1));
    }
    
    /**
     * Attempt to obtain the event ADD created by the originating Producer
     * instrumentation and use it to register the current consumer.
     * 
     * @return true if in-process correlation was set up
     */
    private boolean processCorrelationInfoUsingPayload(Object invokedObject, Object payload, String className,
                        String methodName, Object[] paramValues) {
        
        final boolean isDebugEnabled = logger.isDebugEnabled();
        // Get correlation info, if any, based upon the
        // payload (message) with which this invocation was called.
        ITransactionContinuationInfo correlationInfo = 
                (ITransactionContinuationInfo) findCorrelationInfoUsingPayload(null, invokedObject, payload,
                                                            className, methodName, paramValues, null, null);
        
        if(isDebugEnabled) {
            if(correlationInfo == null) {
                logger.debug("Fetched null correlation info for payload ["+payload+"]");
            } else {
                logger.debug("Fetched correlation info with requestGUID [" + correlationInfo.getRequestGuid() +
                        "], fromDispatchHandoff [" + correlationInfo.isFromDispatchHandOff() +    
                        "], callerChain [" + correlationInfo.getCallerChain() + "] for payload ["+payload+"]");
            }
        }
        
        //only handle dispatch hand-off, do not correlate for any other type of correlation info
        if (correlationInfo == null || !correlationInfo.isFromDispatchHandOff()) {
            // dispose of the segment task, if any
            if(correlationInfo instanceof SegmentOriginInfo) {
                SegmentOriginInfo soi = (SegmentOriginInfo) correlationInfo;
                txMonitor.getSegmentManager().disposeTask(soi);
            }
            return false;
        }
        
        // The name built from the invocation is the key for the ADD id. A null id skips
        // correlation, and the info's segment task, if any, is disposed below.
        String name = CustomActivityUtil.getName(invokedObject, className, methodName, paramValues, null);
        Long addId = asyncCorrelationADDRepository.getRegisteredIdOrQueueForRegistration(name);
        logger.debugParams("Using name [{}] to register and received add ID of: {}", new Object[]{name, addId});
       
		//Correlate only if an ADD is available.
		if (addId != null) {

            //Check for loops/duplicates.
            if (CustomActivityUtil.checkAndDisableDownStreamTxDetection(correlationInfo, logger, txMonitor) == false) {

                // Reached only when the loop/duplicate check returns false. The info is stamped
                // with the ADD id and this component's ID string before in-process correlation is
                // set up from it.
                CustomActivityUtil.updateCorrelationInfoWithAddId(addId, correlationInfo,
                        txMonitor.getConfigChannel().getComponentIDString());

                // setup in process correlation as specified by the correlation info.
                txMonitor.setUpInProcessCorrelation(correlationInfo);

                logger.debugParams("Setting up in-process correlation for dispatch for " +
                        "correlation info with requestGUID [{}]", new Object[]{correlationInfo.getRequestGuid()});
                return true;
            }
		}
		
        // dispose of the segment task, if any
        if(correlationInfo instanceof SegmentOriginInfo) {
            SegmentOriginInfo soi = (SegmentOriginInfo) correlationInfo;
            txMonitor.getSegmentManager().disposeTask(soi);
        }
        return false;
	}
	
    /**
     * Re-extracts the payload at method end and looks up its context. Any exception is logged and
     * gives null, which sends onMethodEndTracked down the plain parent path.
     */
    private AsyncTransactionContext retrieveAsyncTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId){

        AsyncTransactionContext result = null;

        try {
            Object payload = extractPayload(null, invokedObject, className, methodName, paramValues, transformationId);
            if (payload != null) {
                result = getAsyncTransactionContext(payload);
                if(result == null){
                    logger.debugParams("Payload [{}] has no associated AsyncCTC.", new Object[]{payload});
                }
            }
        } catch (Throwable th) {
            logger.error("Failed to retrieve ATC for invoked object ["+invokedObject+"]", th);
        }

        return result;
    }

    /**
     * Find the AsyncTransactionContext, from the AsyncPayloadContextMap, with the payload as the key.
     * @param payload  Payload with which to obtain the AsyncTransactionContext
     * @return Context associated with the payload
     */
    protected AsyncTransactionContext getAsyncTransactionContext(Object payload) {
        // Uses remove on the shared map, as AAsyncContextCompletionInterceptor does, rather than a
        // plain read.
        return asyncPayloadContextMap.remove(payload);
    }
    
    @Override
    public int getPriority() {
        return 10000;
    }

    /**
     * Since this is a consumer interceptor, we always get the parameter values
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // extractPayload in onMethodBeginTracked reads the parameter values, so begin cannot work
        // without them.
        return true;
    }
    
    @Override
    public String getLoggerName() {
        return "com.fenvetra.async.AAsyncDispatchConsumerInterceptor";
    }

}
