package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Arrays;

/**
 * Interceptor for a completion callback of an asynchronous request. We use the payload extracted from the
 * invocation to find the respective AsyncTransactionContext, mark the end of the start segment, and report
 * the first segment.
 */
public abstract class AAsyncContextCompletionInterceptor extends AFastTrackedMethodInterceptor{
    
    /**
     * Each instance holds its own logger, so subclasses share this category unless they declare
     * their own.
     */
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.AAsyncContextCompletionInterceptor");
    
    private final AsyncPayloadContextMap asyncPayloadContextMap;
    private final AsyncTransactionUtil transactionUtil;

    public AAsyncContextCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil) {
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.transactionUtil = transactionUtil;

    }
    
    /**
     * Gets the payload from the invocation.
     *
     * @param invokedObject invoked object
     * @param paramValues   argument values to extract
     * @return payload from the object if found, i.e the message object
     */
    protected abstract Object getPayload(Object invokedObject, Object[] paramValues);
    
    /**
     * Reports end segment of the originating call's start segment.
     *
     * @param invokedObject invoked object
     * @param paramValues   argument values to extract
     * @param atc The asynchronous CTC.
     */
    protected void endOriginatingTransaction(Object invokedObject, Object[] paramValues, AsyncTransactionContext atc){
        // The end segment is declared before the originating transaction is ended, because ending
        // relies on the start segment already being closed.
        transactionUtil.declareEndSegment(null, atc.getCtc());
        transactionUtil.endOriginatingTransaction(atc);
    }

    /**
     * Reports the originating transaction.
     *
     * @param atc The asynchronous CTC.
     */
    protected void reportOriginatingTransaction(AsyncTransactionContext atc){
        transactionUtil.reportOriginatingTransaction(atc);
    }

    /**
     * When onMethodEnd is not called, the work happens at method begin, so it must not be repeated
     * at method end.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) { 
        //if method end is not called, the originating transaction is ended here
        if(!shouldCallOnMethodEnd()){
            handleEndAsyncOriginatingTransaction(invokedObject, paramValues);
        }
        
        // No state is passed to method end; the context is looked up again from the payload there.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        
        handleEndAsyncOriginatingTransaction(invokedObject, paramValues);
    }
    
    /**
     * Missing payload or missing context ends the call quietly; neither end nor report happens, so
     * a payload not seen by the producer side is ignored.
     */
    private void handleEndAsyncOriginatingTransaction(Object invokedObject, Object[] paramValues){
        Object payload = getPayload(invokedObject, paramValues);
        if (payload == null){
            if(logger.isDebugEnabled()) {
                logger.debug("Payload from invoked object "+ invokedObject+ " and param values "+Arrays.toString(paramValues)+" is null");
            }
            return;
        }
        
        AsyncTransactionContext atc = getAsyncTransactionContext(payload);
        if(atc == null){
            if(logger.isDebugEnabled()) {
                logger.debug("Async transaction context from payload "+payload+" is null");
            }
            return;
        }

        // Ending must precede reporting so the reported transaction already carries its end
        // segment.
        endOriginatingTransaction(invokedObject, paramValues, atc);
        reportOriginatingTransaction(atc);
    }
    
    /**
     * Find the AsyncTransactionContext, from the AsyncPayloadContextMap, with the payload as the key.
     * @param payload  Payload with which to obtain the AsyncTransactionContext
     * @return Context associated with the payload
     */
    protected AsyncTransactionContext getAsyncTransactionContext (Object payload){
        // The mapping is removed, not read, so a second completion for the same payload finds
        // nothing and does not end or report twice.
        AsyncTransactionContext atc = asyncPayloadContextMap.remove(payload);
        
        if(logger.isTraceEnabled()) {
            logger.trace("Payload ["+ payload + "] mapped to AsyncTransactionContext ["+atc+"]");
        }
        
        return atc;
    }
    
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
    
}
