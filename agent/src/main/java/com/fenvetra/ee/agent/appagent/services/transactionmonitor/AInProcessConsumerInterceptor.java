/*
 * Abstract POJO entry point interceptor for the consuming side of in-process correlation.
 * Subclasses define how a payload is extracted from an intercepted call and how correlation info
 * is found from that payload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

public abstract class AInProcessConsumerInterceptor extends APOJOEntryPointInterceptor {

	protected AInProcessConsumerInterceptor() {
	}

	protected AInProcessConsumerInterceptor(ATEPConstructorArgs constructorArgs) {
		super(constructorArgs);
	}
	
	/**
	 * Receives the call's exception and return value alongside the payload, so a lookup can use
	 * the outcome of the call.
	 */
	protected abstract Object findCorrelationInfoUsingPayload(CustomActivityContext cac, Object invokedObject, Object payload, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue);
	
	protected abstract Object extractPayload(CustomActivityContext cac, Object invokedObject, String className, String methodName, Object[] paramValues, int signatureId);

}
