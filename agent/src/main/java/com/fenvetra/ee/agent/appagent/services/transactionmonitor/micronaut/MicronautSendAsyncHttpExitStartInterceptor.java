/*
 * Start interceptor for asynchronous Micronaut send calls that hands
 * AMicronautAsyncHttpExitStartInterceptor its request reflector and logger. It also supplies an
 * id, a name and a description, and it locates the request object as the first argument of the
 * intercepted call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautSendAsyncHttpExitStartInterceptor extends AMicronautAsyncHttpExitStartInterceptor {
    /**
     * The ordinal of an enum constant, so this id changes if constants declared before it in
     * FastInterceptorClassRegistry.Id are added, removed or reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautSendAsyncHttpExitStartInterceptor.ordinal();
    private static final String NAME = "MicronautSendAsyncHttpExitStartInterceptor";
    private static final String DESC = "netty.micronaut.MicronautSendAsyncHttpExitStartInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautSendAsyncHttpExitStartInterceptor");

    @Inject
    protected MicronautSendAsyncHttpExitStartInterceptor(ATEPConstructorArgs args,
                                                         MicronautHttpRequestReflector requestReflector) {
        // The constructor is protected, but the Dagger factory in this package can still call it
        // because protected access includes the package.
        super(args, requestReflector, logger);
    }

    @Override
    protected Object getRequestWrapper(Object invokedObject, Object[] paramValues) {
        // Guards both null and empty arrays: new Object[0] gives null after the debug log, while
        // {req, other} gives req.
        if (paramValues != null && paramValues.length >= 1) {
            return paramValues[0];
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
