/*
 * HTTP exit interceptor for Micronaut send calls built on AMicronautHttpExitInterceptor. Its
 * constructor forwards the async exit registry, the registrar, the request reflector, the
 * sensitive-data scrubber and its own logger to that base class. It overrides only the lookup of
 * the request object, which is the first argument of the intercepted call, and its id, name and
 * description.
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
public class MicronautSendHttpExitInterceptor extends AMicronautHttpExitInterceptor {
    /**
     * Derived from the enum constant's ordinal, so declaration order in
     * FastInterceptorClassRegistry.Id fixes this number; inserting a constant earlier in that enum
     * shifts it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautSendHttpExitInterceptor.ordinal();
    private static final String NAME = "MicronautSendHttpExitInterceptor";
    private static final String DESC = "netty.micronaut.MicronautSendHttpExitInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautSendHttpExitInterceptor");

    @Inject
    public MicronautSendHttpExitInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry exitADDRegInfoRegistry,
                                            AsyncExitADDRegistrar exitADDRegistrar, MicronautHttpRequestReflector requestReflector,
                                            SensitiveDataScrubber sensitiveDataScrubber) {
        // The base constructor receives the dependencies in the same order as this constructor
        // takes them, with this class's static logger appended last.
        super(args, exitADDRegInfoRegistry, exitADDRegistrar, requestReflector, sensitiveDataScrubber, logger);
    }

    @Override
    protected Object getRequestWrapper(Object invokedObject, Object[] paramValues) {
        // The length check also shields against a null array: both null and an empty array return
        // null after a debug log, and {req} returns req.
        if (paramValues != null && paramValues.length >= 1) {
            return paramValues[0];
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
