/*
 * Marks the start of an asynchronous HTTP exit on the Jersey client. It reports the HTTP exit type
 * and supplies, as the payload that links start and end, the ClientRequest found among the
 * intercepted method's arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Starts the asynchronous HTTP exit call when the Jersey client submits a request (reactive /
 * async invocations): the client request is the payload that ties this start to the end
 * interceptor that sees the response.
 */
@Singleton
public class AsyncJerseyClientExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private static final String NAME = "com.fenvetra.jerseyclient.AsyncJerseyClientExitStartInterceptor";
    private static final String DESC = "exit.http.AsyncJerseyClientExitStartInterceptor";
    /**
     * The id is the position of this constant in FastInterceptorClassRegistry.Id, so reordering
     * that enum changes what getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncJerseyClientExitStartInterceptor.ordinal();

    private final JerseyClientReflector reflector = new JerseyClientReflector();

    @Inject
    public AsyncJerseyClientExitStartInterceptor(ATEPConstructorArgs args) {
        super(args);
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

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // For submit(ClientRequest, ResponseCallback) the first argument is the ClientRequest and
        // is returned as is; with null arguments, or no request among them, the payload is null.
        return reflector.getRequestContext(paramValues);
    }

    /**
     * getPayload reads paramValues, so this reports that the parameters are to be passed to method
     * begin.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
}
