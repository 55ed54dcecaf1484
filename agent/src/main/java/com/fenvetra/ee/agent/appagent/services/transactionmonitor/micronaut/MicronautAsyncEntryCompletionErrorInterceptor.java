/*
 * Singleton interceptor for the point where an asynchronous Micronaut entry completes with an
 * error. It gives the parent only the payload, the third parameter of the intercepted call, which
 * locates the stored async context. The remaining members return fixed identity values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautAsyncEntryCompletionErrorInterceptor extends AAsyncContextCompletionInterceptor {
    /**
     * Ordinal of the matching registry enum entry, so it shifts if that enum is reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautAsyncEntryCompletionErrorInterceptor.ordinal();
    private static final String NAME = "MicronautAsyncEntryCompletionErrorInterceptor";
    private static final String DESC = "netty.micronaut.MicronautAsyncEntryCompletionErrorInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautAsyncEntryCompletionErrorInterceptor");

    @Inject
    public MicronautAsyncEntryCompletionErrorInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil) {
        super(asyncPayloadContextMap, transactionUtil);
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        Object payload = null;
        // Index 2 needs at least three entries; otherwise null is returned after a debug message.
        if (paramValues == null || paramValues.length < 3) {
            logger.debug("Failed to get payload which would be netty request object.");
        } else {
            payload = paramValues[2];
        }
        return payload;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}
