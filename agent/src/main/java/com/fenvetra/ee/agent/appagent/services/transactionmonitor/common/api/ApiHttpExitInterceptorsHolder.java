/*
 * Keeps the three HTTP API exit interceptors, for a synchronous external call, an asynchronous
 * external call and an asynchronous exit point end. It hands each out through a getter. The fields
 * are final and set only by the injecting constructor, so the references never change after
 * construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ApiAsyncHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiAsyncHttpExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiHttpExternalCallExitInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApiHttpExitInterceptorsHolder {

	private final ApiHttpExternalCallExitInterceptor apiHttpExternalCallInterceptor;
	private final ApiAsyncHttpExternalCallExitInterceptor apiAsyncHttpExitCallInterceptor;
	private final ApiAsyncHttpExitPointEndInterceptor apiAsyncHttpExitPointEndInterceptor;
	
	/**
	 * The arguments are stored without null checks, so a null passes straight through to its
	 * getter.
	 */
	@Inject
	public ApiHttpExitInterceptorsHolder(ApiHttpExternalCallExitInterceptor apiHttpExternalCallInterceptor,
			ApiAsyncHttpExternalCallExitInterceptor apiAsyncHttpExitCallInterceptor,
			ApiAsyncHttpExitPointEndInterceptor apiAsyncHttpExitPointEndInterceptor) {
		// The explicit super call to Object changes nothing.
		super();
		this.apiHttpExternalCallInterceptor = apiHttpExternalCallInterceptor;
		this.apiAsyncHttpExitCallInterceptor = apiAsyncHttpExitCallInterceptor;
		this.apiAsyncHttpExitPointEndInterceptor = apiAsyncHttpExitPointEndInterceptor;
	}

	public ApiHttpExternalCallExitInterceptor getApiHttpExternalCallInterceptor() {
		return apiHttpExternalCallInterceptor;
	}

	/**
	 * The asynchronous exit call interceptor and the exit point end interceptor are separate
	 * objects, and this holder does not tie them together.
	 */
	public ApiAsyncHttpExternalCallExitInterceptor getApiAsyncHttpExitCallInterceptor() {
		return apiAsyncHttpExitCallInterceptor;
	}

	/**
	 * Each getter returns the stored reference itself, the same one on every call.
	 */
	public ApiAsyncHttpExitPointEndInterceptor getApiAsyncHttpExitPointEndInterceptor() {
		return apiAsyncHttpExitPointEndInterceptor;
	}


}
