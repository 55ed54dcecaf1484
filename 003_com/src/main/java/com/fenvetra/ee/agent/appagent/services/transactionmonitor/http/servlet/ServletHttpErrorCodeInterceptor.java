package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor to extract HTTP error codes from container.
 */
@Singleton
public class ServletHttpErrorCodeInterceptor extends AHttpErrorCodeInterceptor {
    /**
     * Name and description are fixed strings reported through getName and getDescription.
     */
    private static final String NAME = "com.fenvetra.ServletHttpErrorCodeInterceptor";
    private static final String DESCRIPTION = "diag.tx.ServletHttpErrorCode";

    @Inject
	public ServletHttpErrorCodeInterceptor(ServletURIExtractor uriExtractor, HTTPErrorCodeReporter httpErrorCodeReporter) {
		super(uriExtractor, httpErrorCodeReporter);
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	/**
	 * Expects the status code as the first argument, boxed as Integer; a null there throws
	 * NullPointerException on unboxing, and any other type throws ClassCastException.
	 */
	@Override
	protected int getErrorCode(Object invokedObject, Object[] paramValues) {
		return (Integer) paramValues[0];
	}

    /**
     * The id comes from the registry at call time rather than from a cached constant.
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getHttpErrorCodeInterceptorId();
    }
}
