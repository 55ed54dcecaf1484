/*
 * Base for interceptors that mark the start of an asynchronous Micronaut HTTP exit call, always
 * reporting the exit type as HTTP. Subclasses supply a request wrapper taken from the intercepted
 * call. This class unwraps the request through the shared request reflector and turns it into an
 * HTTPHost, which is returned as the context for the call. The payload comes from the fifth
 * parameter of the intercepted method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

abstract class AMicronautAsyncHttpExitStartInterceptor extends AAsyncExitPointStartInterceptor {
    private final MicronautHttpRequestReflector requestReflector;
    private final IADLogger logger;

    protected AMicronautAsyncHttpExitStartInterceptor(ATEPConstructorArgs argsBundle, MicronautHttpRequestReflector requestReflector, IADLogger logger) {
        super(argsBundle);
        this.requestReflector = requestReflector;
        this.logger = logger;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        Object payload = null;
        // Index 4 needs at least five parameters; with fewer, or a null array, null is returned
        // after a debug message.
        if (paramValues == null || paramValues.length < 5) {
            logger.debug("Failed to get payload which is the channel");
        } else {
            payload = paramValues[4];
        }
        return payload;
    }

    @Override
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
        Object request = getRequest(invokedObject, paramValues);
        // A null wrapper or request stops here with a null context, so the reflector is never
        // called with null.
        if (request == null) {
            logger.debug("Request object is null, therefore will not track channel with request across threads. This may cause issues with asynchronous exit.");
            return null;
        }
        HTTPHost httpHost = requestReflector.createHttpHost(request);
        // The debug check avoids building the message string, which concatenates the request's
        // toString, when debug is off.
        if (httpHost == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Http host created from request " + request + " is null");
            }
            return null;
        }
        return httpHost;
    }

    protected abstract Object getRequestWrapper(Object invokedObject, Object[] paramValues);

    private Object getRequest(Object invokedObject, Object[] paramValues) {
        Object requestWrapper = getRequestWrapper(invokedObject, paramValues);
        if (requestWrapper == null) {
            return null;
        }
        return requestReflector.getRequestFromWrapper(requestWrapper);
    }

    /**
     * Returns true so parameters reach the begin callback; getPayload and getContext both index
     * into them.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
}
