/*
 * Starts the asynchronous Jetty 9 HTTP exit call handled by the superclass, naming the intercepted
 * call's first argument as the payload. shouldPassParamsToOnMethodBegin always returns true.
 * getPayload depends on parameter values being present, and when the array is null it logs and
 * returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JettyV9AsyncHttpExitStartInterceptor extends AAsyncExitPointStartInterceptor {
    private static final String NAME = "com.fenvetra.JettyV9AsyncHttpExitStartInterceptor";
    private static final String DESCRIPTION = "exit.JettyV9AsyncHttpExitStartInterceptor";
    /**
     * Taken from the enum constant's position, so reordering FastInterceptorClassRegistry.Id
     * changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JettyV9AsyncHttpExitStartInterceptor.ordinal();

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JettyV9AsyncHttpExitStartInterceptor");

    @Inject
    public JettyV9AsyncHttpExitStartInterceptor(ATEPConstructorArgs args) {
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
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        if (paramValues == null) {
            logger.debug("paramValues is null");
            return null;
        }

        // The first argument is returned as is, with no reflection. The end interceptor, by
        // contrast, reads getRequest from the second argument.
        return paramValues[0];
    }

}
