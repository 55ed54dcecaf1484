/*
 * Starts the asynchronous HTTP exit point for a WebClient call. When the WebClient configuration
 * is disabled it returns null and does nothing; otherwise it hands off to the shared async start
 * interceptor. It reports the HTTP exit type and gives that interceptor the call parameter at
 * index 2 as the payload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebClientExitStartInterceptor extends AAsyncExitPointStartInterceptor {
    private static final String NAME = "com.fenvetra.WebClientExitStartInterceptor";
    private static final String DESCRIPTION = "exit.WebClientExitStartInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.WebClientExitStartInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.WebClientExitStartInterceptor");
    private final WebClientConfiguration webClientConfiguration;

    @Inject
    public WebClientExitStartInterceptor(final ATEPConstructorArgs args, WebClientConfiguration webClientConfiguration) {
        super(args);
        this.webClientConfiguration = webClientConfiguration;
    }

    /**
     * Checked before super, so with the configuration disabled none of the base start handling
     * runs and null is returned.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (!webClientConfiguration.isEnabled()) {
            logger.trace("Returning as WebClient configuration is disabled");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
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

    /**
     * Returns true. getPayload reads paramValues, so it depends on the call's parameters being
     * supplied.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * Requires at least three parameters and returns index 2. A null or shorter array is logged
     * and yields null.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        if (paramValues != null && paramValues.length >= 3) {
            return paramValues[2];
        }
        logger.debug("Error in retrieving parameter values");
        return null;
    }
}
