/*
 * Start interceptor for asynchronous Micronaut stream calls that hands
 * AMicronautAsyncHttpExitStartInterceptor its request reflector and logger. It also supplies an
 * id, a name and a description, and it finds the request object as the third argument of the
 * intercepted call rather than the first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautStreamAsyncHttpExitStartInterceptor extends AMicronautAsyncHttpExitStartInterceptor {
    /**
     * Taken from the enum constant's ordinal, so reordering or inserting earlier constants in
     * FastInterceptorClassRegistry.Id changes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautStreamAsyncHttpExitStartInterceptor.ordinal();
    private static final String NAME = "MicronautStreamAsyncHttpExitStartInterceptor";
    private static final String DESC = "netty.micronaut.MicronautStreamAsyncHttpExitStartInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautStreamAsyncHttpExitStartInterceptor");

    @Inject
    public MicronautStreamAsyncHttpExitStartInterceptor(ATEPConstructorArgs args,
                                                        MicronautHttpRequestReflector requestReflector) {
        super(args, requestReflector, logger);
    }

    @Override
    protected Object getRequestWrapper(Object invokedObject, Object[] paramValues) {
        // Index 2 needs at least three arguments: {a, b} yields null after the debug log, while
        // {a, b, req} yields req; a null array also yields null.
        if (paramValues != null && paramValues.length >= 3) {
            return paramValues[2];
        }
        logger.debug("Request wrapper is not available");
        return null;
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
}
