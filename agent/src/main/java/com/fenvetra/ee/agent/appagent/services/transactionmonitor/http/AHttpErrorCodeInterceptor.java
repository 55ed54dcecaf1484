/*
 * Instruments a method that sets an HTTP status code. On entry, a subclass supplies the code from
 * the receiver and arguments. The request object, which by default is the receiver itself, is
 * passed to the shared HTTPErrorCodeReporter with the URI extractor. On exit, the reporter's error
 * context is always closed, so both hooks are switched on by the two should* flags.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;

public abstract class AHttpErrorCodeInterceptor extends AFastTrackedMethodInterceptor
{
	private final URIExtractor uriExtractor;
	private final HTTPErrorCodeReporter httpErrorCodeReporter;
	
	public AHttpErrorCodeInterceptor(URIExtractor uriExtractor, HTTPErrorCodeReporter httpErrorCodeReporter){
		this.uriExtractor = uriExtractor;
		this.httpErrorCodeReporter = httpErrorCodeReporter;
	}

    /**
     * Returns null because no state is carried to onMethodEndTracked. A null request skips
     * reporting, but the end hook still clears the context.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        int errorCode = getErrorCode(invokedObject, paramValues);
        Object request = getRequest(invokedObject, paramValues);
        if (request != null){
        	httpErrorCodeReporter.reportHTTPErrorCode(errorCode, request, uriExtractor);
        }
        return null;
    }

    protected abstract int getErrorCode(Object invokedObject, Object[] paramValues);
    protected Object getRequest(Object invokedObject, Object[] paramValues){
    	return invokedObject;
    }

    public void onMethodEndTracked(Object state, Object invokedObject,
                                  String className, String methodName, Object[] paramValues,
                                  Throwable thrownException, Object returnValue, int transformationId)
    {
    	httpErrorCodeReporter.closeErrorReport();
    }

    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }
}
