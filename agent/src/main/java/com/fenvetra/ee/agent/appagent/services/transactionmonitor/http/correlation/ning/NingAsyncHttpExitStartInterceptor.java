/*
 * Start-side interceptor for Ning async HTTP exit calls. It reuses the async exit-point start
 * logic of its base class and supplies only its identity, HTTP as the exit type, and which call
 * argument serves as the payload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NingAsyncHttpExitStartInterceptor extends AAsyncExitPointStartInterceptor {
    private static final String NAME = "com.fenvetra.NingAsyncHttpExitStartInterceptor";
    private static final String DESCRIPTION = "exit.NingAsyncHttpExitStartInterceptor";
    /**
     * Derived from the entry's position in the registry enum, so reordering that enum changes this
     * id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NingAsyncHttpExitStartInterceptor.ordinal();

    @Inject
    public NingAsyncHttpExitStartInterceptor(ATEPConstructorArgs args) {
        super(args);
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
    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // The rules bind this interceptor to execute(Request, AsyncHandler), so index 1 is the
        // handler. With two arguments it returns the handler; with a null array, zero arguments or
        // one argument it logs at debug level and returns null.
        if (paramValues != null && paramValues.length >= 2) {
            return paramValues[1];
        }
        logger.debug("Error in retrieving the parameter values.");
        return null;
    }

    /**
     * Always true; getPayload reads paramValues, so it relies on the parameters being passed at
     * method begin.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }
}
