package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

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
	 * A status set to the code the response already has is the error already reported: the
	 * container sets it again when it writes the error page, after sendError or a thrown exception
	 * set it. No request is given for it, so it is not reported a second time.
	 */
	@Override
	protected Object getRequest(Object invokedObject, Object[] paramValues) {
		try {
			if (paramValues[0].equals(ReflectionUtility.invokeSimpleGetter(invokedObject, "getStatus"))) {
				return null;
			}
		} catch (ReflectionException e) {
			// a response without getStatus (before servlet 3.0) is reported on every call
		}
		return invokedObject;
	}

    /**
     * The id comes from the registry at call time rather than from a cached constant.
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getHttpErrorCodeInterceptorId();
    }
}
