/*
 * Jersey entry-point interceptor, created as a singleton by injection, that turns an intercepted
 * call into a RestPayload for the shared REST handling in ARestServiceInterceptor. initPayLoad
 * asks getRestPayload for the payload object cached in the thread's BT context and initialises it
 * from the invoked object and method arguments. Successive calls on one context therefore reuse
 * and overwrite the same instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.RestPayload;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GlassfishJerseyInterceptor extends ARestServiceInterceptor {

    /**
     * Position of this interceptor in the registry's Id enum, used as its numeric id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.GlassfishJerseyInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.GlassfishJerseyInterceptor";
    private static final String DESCRIPTION = "entry.webservice.org.glassfish.jersey";

    private final ThreadLocalManager threadLocalManager;

    @Inject
    public GlassfishJerseyInterceptor(ATEPConstructorArgs args, JaxRsTransactionAcceptor jaxRsTransactionAcceptor, ThreadLocalManager threadLocalManager) {
        super(args, jaxRsTransactionAcceptor);
        this.threadLocalManager = threadLocalManager;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String originalClassName, String originalMethodName, Object[] methodParams, int transformationId) {
        RestPayload payload = null;
        // A payload is only built when the first method parameter is present
        if (methodParams != null && methodParams.length >= 1 && methodParams[0] != null) {
            payload = getRestPayload();
            payload.init(invokedObject, methodParams);
        }
        // Null when the first argument is missing or null, so no payload is produced for such
        // calls.
        return payload;
    }

    /**
     * Returns the payload object cached in the current BT context instead of creating a new one.
     *
     * @return the cached rest payload
     */
    @Override
    protected RestPayload getRestPayload() {
        // The context comes from the thread-local manager, which creates one if none exists, not
        // from the btContext argument given to initPayLoad.
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        return (RestPayload) btContext.getCachedPayloadInstance(RestPayload.class);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.rs.GlassfishJerseyInterceptor";
    }
}
