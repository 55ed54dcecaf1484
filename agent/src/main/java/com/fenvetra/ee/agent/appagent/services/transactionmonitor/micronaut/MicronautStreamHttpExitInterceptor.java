/*
 * HTTP exit interceptor for Micronaut stream calls built on AMicronautHttpExitInterceptor. Its
 * constructor passes the async exit registry, the registrar, the request reflector, the
 * sensitive-data scrubber and its own logger to the base class. Only the position of the request
 * object differs from the send variant: it is the third argument of the intercepted call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautStreamHttpExitInterceptor extends AMicronautHttpExitInterceptor {
    /**
     * Ordinal of an enum constant, so this id is tied to where MicronautStreamHttpExitInterceptor
     * sits in FastInterceptorClassRegistry.Id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautStreamHttpExitInterceptor.ordinal();
    private static final String NAME = "MicronautStreamHttpExitInterceptor";
    private static final String DESC = "netty.micronaut.MicronautStreamHttpExitInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautStreamHttpExitInterceptor");

    @Inject
    public MicronautStreamHttpExitInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry exitADDRegInfoRegistry,
                                              AsyncExitADDRegistrar exitADDRegistrar, MicronautHttpRequestReflector requestReflector,
                                              SensitiveDataScrubber sensitiveDataScrubber) {
        // Forwards the dependencies unchanged and in constructor order, adding this class's static
        // logger as the last argument.
        super(args, exitADDRegInfoRegistry, exitADDRegistrar, requestReflector, sensitiveDataScrubber, logger);
    }

    @Override
    protected Object getRequestWrapper(Object invokedObject, Object[] paramValues) {
        // Requires at least three arguments before reading index 2; for {a, b} or a null array it
        // logs at debug level and returns null, and for {a, b, req} it returns req.
        if (paramValues != null && paramValues.length >= 3) {
            return paramValues[2];
        }
        logger.debug("Request wrapper is null");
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
