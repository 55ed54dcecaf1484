/*
 * Interceptor for the end of Mule HTTP server handling, built on
 * AAsyncContextCustomHttpCompletionInterceptor. At each tracked method begin it first removes the
 * cross-thread correlation info that the transaction monitor holds for the invoked object, then
 * hands control to the superclass. The superclass receives the invoked object as the payload and
 * the first call argument as the HTTP response object. It is constructed with
 * MuleHttpResponseReflector as its response reflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This interceptor is used to read outbound payload at the very end, just before http server returns to client
 */
@Singleton
public class MuleV38HTTPServerEntryCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {

	/**
	 * Taken from the ordinal of this interceptor's registry enum constant, so it changes if
	 * constants before it in that enum are reordered, added or removed.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.MuleV38HTTPServerEntryCompletionInterceptor.ordinal();
	private static final String INTERCEPTOR = "MuleV38HTTPServerEntryCompletionInterceptor";
	private static final String NAME = "com.fenvetra.mule.MuleV38HTTPServerEntryCompletionInterceptor";
	private static final String DESC = "entry." + NAME;
	
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mule.http."
            + MuleV38HTTPServerEntryCompletionInterceptor.class.getSimpleName());
	
	private final TransactionMonitor txMonitor;
	
	@Inject
	public MuleV38HTTPServerEntryCompletionInterceptor(ATEPConstructorArgs args, 
			AsyncPayloadContextMap asyncPayloadContextMap, 
			AsyncTransactionUtil transactionUtil, 
			MuleHttpResponseReflector muleHttpResponseReflector,
			ThreadLocalManager threadLocalManager) 
	{
		super(asyncPayloadContextMap, transactionUtil, 
				muleHttpResponseReflector,
				threadLocalManager);
		
		// Only the transaction monitor is kept from args; the other dependencies go to the
		// superclass.
		txMonitor = args.getTransactionMonitor();
	}
	
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
			Object[] paramValues, int transformationId){
		// Runs before the superclass call, so the correlation entry keyed by this invoked object
		// is already gone when tracking begins.
		txMonitor.removeObjectAcrossThreadsCorrelationInfo(invokedObject);
		logger.debugParams("Removed Object against payload: {}", new Object[] {invokedObject});
		
		return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
	}
	
	@Override
	protected  Object getPayload(Object invokedObject, Object[] paramValues) 
	{
		
		// The invoked object itself is the payload, and paramValues are ignored.
		return invokedObject;
	}

	
	/**
	 * Return the unique ID of this agent mapper.  New agent mappings must use a new interceptor ID
	 */
	public  int getInterceptorId() 
	{
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESC;
	}


    @Override
    protected  Object getHttpResponseObject(Object invokedObject, Object[] paramValues) {
        // The first argument is taken as the response. With null paramValues or no arguments, the
        // result is null.
        if (paramValues != null && paramValues.length > 0) {
            return paramValues[0];
        }
        return null;
    }
}
