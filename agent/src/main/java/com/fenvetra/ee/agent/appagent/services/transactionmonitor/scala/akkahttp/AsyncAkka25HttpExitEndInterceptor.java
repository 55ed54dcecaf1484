/*
 * The Akka HTTP 2.5 variant of the async exit end interceptor. All exit handling comes from
 * AsyncAkkaHttpExitEndInterceptor, which receives the four injected dependencies unchanged. This
 * subclass supplies its own interceptor ID, name and description. Its getPayload pulls the HTTP
 * request out of the invoked object through
 * AkkaHttpReflectorUtils.extractHttpRequestFromHostConnection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class handles exit calls for akka http 2.5.x versions.
 */
@Singleton
public class AsyncAkka25HttpExitEndInterceptor extends AsyncAkkaHttpExitEndInterceptor {

    /**
     * The ID is the ordinal of this class's constant in FastInterceptorClassRegistry.Id, so it
     * depends on that enum's order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncAkka25HttpExitEndInterceptor.ordinal();
    private static final String INTERCEPTOR = "AsyncAkka25HttpExitEndInterceptor";
    private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
    private static final String DESC = "exit.scala.akka.http." + INTERCEPTOR;
    /**
     * The logger name is built from INTERCEPTOR, so renaming that constant also changes the logger
     * category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);

    @Inject
    public AsyncAkka25HttpExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                             AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, asyncExitADDRegInfoRegistry, exitADDRegistrar, sensitiveDataScrubber);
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

    /**
     * Only invokedObject is used. paramValues, returnValue and transformationId are ignored, and
     * the result is whatever the helper extracts from the host connection.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        return AkkaHttpReflectorUtils.extractHttpRequestFromHostConnection(logger, invokedObject);
    }
}
