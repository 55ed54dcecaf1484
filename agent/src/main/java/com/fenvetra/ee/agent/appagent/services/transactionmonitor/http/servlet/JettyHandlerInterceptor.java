/*
 * Starts tracking an intercepted Jetty handle(target, baseRequest, request, response) call through
 * ServletInterceptor, but skips it when the request is in an error dispatch. The request and
 * response are taken by position from the call's argument array. The dispatcher type is read by
 * reflection. Whenever the request or its type cannot be found, tracking goes ahead.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class JettyHandlerInterceptor extends ServletInterceptor {
    /**
     * The id is the enum constant's ordinal, so reordering the registry enum changes the value
     * returned here.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JettyHandlerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.JettyHandlerInterceptor";
    private static final String DESCRIPTION = "entry.Servlet.Jetty";
    /**
     * baseRequest at index 1 is never read; index 2 is the servlet request and index 3 the servlet
     * response.
     */
    private static final int JETTY_REQUEST_INDEX = 2;
    private static final int JETTY_RESPONSE_INDEX = 3;
    /**
     * Matched against String.valueOf of the dispatcher type, so an enum constant named ERROR
     * matches through its toString.
     */
    private static final String ERROR_DISPATCHER_TYPE = "ERROR";

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        if (shouldInvokeOnMethodBeginTracked(invokedObject, className, methodName, paramValues)) {
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        }
        // A null return means the superclass begin-tracking never runs for this call.
        return null;
    }

    protected boolean shouldInvokeOnMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object request = getHttpRequest(paramValues, invokedObject);
        if (request == null) {
            logger.debugParams("Request object is null for invoked object [{}], className [{}], methodName [{}]", invokedObject, className, methodName);
            // With no request the dispatcher type cannot be checked, so the call is tracked as
            // usual.
            return true;
        }

        try {
            Object dispatcherType = ReflectionUtility.invokeMethod(request, "getDispatcherType");
            // A null dispatcher type becomes the string "null", which does not match, so the call
            // is still tracked.
            if (ERROR_DISPATCHER_TYPE.equals(String.valueOf(dispatcherType))) {
                logger.debugParams("Dispatcher type is ERROR for invoked object [{}], className [{}], methodName [{}] - will not invoke onMethodBeginTracked.",
                        invokedObject, className, methodName);
                return false;
            } else {
                return true;
            }
        } catch (ReflectionException e) {
            // This covers a request class without getDispatcherType as well as a failing call;
            // either way tracking goes ahead.
            logger.debugParams("Could not find dispatcher type from the request object [{}], will invoke onMethodBeginTracked.", request);
            return true;
        }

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
        return DESCRIPTION;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.JettyHandlerInterceptor";
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
        return paramValues[JETTY_REQUEST_INDEX];
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        // Like the request lookup, this needs at least four arguments; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        return paramValues[JETTY_RESPONSE_INDEX];
    }
}
