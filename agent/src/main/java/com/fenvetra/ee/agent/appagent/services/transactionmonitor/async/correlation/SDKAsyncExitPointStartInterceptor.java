package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Starts a custom async exit call from the SDK on the thread setting up the async task.
 */
@Singleton
public class SDKAsyncExitPointStartInterceptor extends AAsyncExitPointStartInterceptor {
	private static final String NAME = "com.fenvetra.SDKAsyncExitPointStartInterceptor";
	private static final String DESC = "entry.SDKAsyncExitPointStartInterceptor";
	/**
	 * Shared empty array so each beginExitCall does not allocate a new one.
	 */
	private static final Object[] EMPTY_PARAMS = new Object[0];

	@Inject
	public SDKAsyncExitPointStartInterceptor(ATEPConstructorArgs args) {
		super(args);
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.commonservices.instrumentation.interceptors.InstrumentationInterceptor#getName()
	 */
	@Override
	public String getName() {
		return NAME;
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.commonservices.instrumentation.interceptors.InstrumentationInterceptor#getDescription()
	 */
	@Override
	public String getDescription() {
		return DESC;
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor#getExitPointType()
	 */
	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM_ASYNC;
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor#getPayload(java.lang.Object, java.lang.Object, java.lang.Object[])
	 */
	@Override
	protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
		// Argument is the map of identifying properties
		return invokedObject;
	}


	/**
	 * Called to start an async exit call.
	 *
	 * @param asyncProperties The object used for async tracking, passed on as the invoked object.
	 */
	public void beginExitCall(Object asyncProperties) {
		// The async properties go in as the invoked object, which getPayload returns; the other
		// arguments are blanks (empty names and params, no exception, return value or
		// transformation id) that the payload does not read.
		super.onMethodEnd(null, asyncProperties, "", "", EMPTY_PARAMS, null, null, 0);
	}

}
