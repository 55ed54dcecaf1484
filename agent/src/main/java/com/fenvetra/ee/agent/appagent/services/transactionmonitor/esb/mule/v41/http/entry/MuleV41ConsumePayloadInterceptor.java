package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Removes the CorrelationInfo held against a Mule event's correlation id when the method begins;
 * it keeps no state, so the end callback does nothing.
 */
@Singleton
public class MuleV41ConsumePayloadInterceptor extends AFastTrackedMethodInterceptor {

	private final static String INTERCEPTOR = "MuleV41ConsumePayloadInterceptor";
	private static final String NAME = "com.fenvetra.mule." + INTERCEPTOR;
	private static final String DESC = "cleanup." + INTERCEPTOR;
	/**
	 * The id is the enum ordinal, so reordering FastInterceptorClassRegistry.Id changes the value
	 * returned here.
	 */
	private final static int ID = FastInterceptorClassRegistry.Id.MuleV41ConsumePayloadInterceptor.ordinal();
	

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm."+INTERCEPTOR);
	
	private final TransactionMonitor transactionMonitor;

	@Inject
	public MuleV41ConsumePayloadInterceptor(ATEPConstructorArgs args){
		this.transactionMonitor = args.getTransactionMonitor();
	}

	/*
	 * Gets the ESB payload from the parameters. The payload object is used to
	 * remove the CorrelationInfo object held against it.
	 * 
	 * Depending on the number of parameters, the Either object is taken from
	 * the third or the fourth parameter and its RIGHT object is used.
	 */
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
			int transformationId) {
		// A null result means the Either or its event could not be read, so there is nothing to
		// remove.
		Object payload = extractPayload(paramValues);
		if (payload != null) {
			// The correlation id is the key, so the same id must be used wherever the
			// CorrelationInfo was stored.
			transactionMonitor.removeInstanceForCorrelationInfo(payload);
			logger.debugParams("CorrelationInfo removed against payload : {} ", payload);
		}else {
			logger.debug("Payload is null");
		}

	    return null;
	}
	
	/*
	 * Payload Extraction method .
	 * Based on the size of paramValues and check for non-null values, the Either object
	 * is selected. From the right object the event is read and its correlation id is returned.
	 * 
	 */
	Object extractPayload(Object[] paramValues) {
		Object eventObject = null;
		Object payload = null;
		// Needs at least three arguments. With exactly four, the Either in slot 3 must be
		// non-null, and slot 2 must be non-null for every length. For example, length 4 with slot
		// 3 null returns null without looking at slot 2.
		if (paramValues.length < 3 || (paramValues.length == 4 && paramValues[3]== null) 
				||  paramValues[2] == null) {
			logger.debug("Unable to get Either object");
			return payload;
		}
		Object either;
		// With four or more arguments the Either sits in slot 3 and its right side holds the event
		// in "value". With exactly three it sits in slot 2 and the path is "right.event".
		if (paramValues.length > 3) {
		  either = paramValues[3];
		  eventObject = ReflectionUtility.invokeSimpleGetterRecursiveWithString(either, "right.value");
		}else{
			// try to get the event from the Either object
		  either = paramValues[2];
		  eventObject = ReflectionUtility.invokeSimpleGetterRecursiveWithString(either,"right.event");
		}
		
		// A missing right side, for example a left-only Either, ends here with a null payload.
		if (eventObject == null) {
			logger.debug("Event field is null. Payload not available.");
			return payload;
		}
		payload = ReflectionUtility.invokeSimpleGetterRecursiveWithString(eventObject, //$NON-NLS-1$
				"getCorrelationId()"); //$NON-NLS-1$
		if (payload == null) {
			logger.debug("Error in fetching payload");
		} 
		return payload;
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

	}

	/**
	 * Returning true is required because extractPayload reads paramValues.
	 */
	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	@Override
	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESC;
	}


}
