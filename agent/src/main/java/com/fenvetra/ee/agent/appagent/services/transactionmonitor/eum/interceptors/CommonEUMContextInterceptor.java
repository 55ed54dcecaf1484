/*
 * Concrete servlet-entry interceptor, created as a singleton by injection with the shared async
 * map. It reads the intercepted arguments directly as the request and response, so the first
 * argument must be the request and the second the response.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Logic for end-user monitoring a wrapping around the entry-point into a servlet or servlet filter.
 */
@Singleton
public class CommonEUMContextInterceptor extends AEUMContextInterceptor
{
	@Inject
	public CommonEUMContextInterceptor(AsyncPayloadContextMap async2ContextMap) {
		super(async2ContextMap);
	}

	@Override
	protected Object[] getRequestAndResponse(Object[] interceptedMethodParams) {
		// Returns the same array, so slots 0 and 1 of the intercepted arguments are read as
		// request and response.
		return interceptedMethodParams;
	}

	@Override
	public int getInterceptorId() {
		return FastInterceptorClassRegistry.Id.ServletEUMContextInitInterceptor.ordinal();
	}

	@Override
	public String getName() {
		return "com.fenvetra.CommonEUMContextInterceptor";
	}

	@Override
	public String getDescription() {
		return "data.eum.CommonInitContext";
	}
}
