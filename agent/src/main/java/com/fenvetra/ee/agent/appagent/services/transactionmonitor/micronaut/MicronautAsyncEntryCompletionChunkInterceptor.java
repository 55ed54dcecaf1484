/*
 * Handles the step in Micronaut's netty layer that completes an asynchronous HTTP entry. It takes
 * the request object from the second parameter as the payload that keys the stored async context.
 * It takes the response object from the third parameter, which the parent reads through the
 * injected response reflector. Each getter returns null with a debug message when the parameter
 * array is null or too short. ID, name and description give the interceptor a fixed identity for
 * the registry and for logs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;

public class MicronautAsyncEntryCompletionChunkInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {
    /**
     * ID is the ordinal of this interceptor's entry in the fast interceptor registry enum, so
     * reordering that enum changes the value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautHttpEntryCompletionChunkInterceptor.ordinal();
    private static final String NAME = "MicronautHttpEntryCompletionChunkInterceptor";
    private static final String DESC = "netty.micronaut.MicronautHttpEntryCompletionChunkInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautHttpEntryCompletionChunkInterceptor");
    private static final int REQUEST_INDEX = 1;
    private static final int RESPONSE_INDEX = 2;

    @Inject
    public MicronautAsyncEntryCompletionChunkInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil,
                                                         MicronautHttpResponseReflector responseReflector, ThreadLocalManager threadLocalManager) {
        super(asyncPayloadContextMap, transactionUtil, responseReflector, threadLocalManager);
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        Object payload = null;
        // REQUEST_INDEX + 1 is the minimum length: reading index 1 needs at least two entries.
        if (paramValues == null || paramValues.length < REQUEST_INDEX + 1) {
            logger.debug("Failed to get payload which would be netty request object.");
        } else {
            payload = paramValues[REQUEST_INDEX];
        }
        return payload;
    }

    @Override
    protected Object getHttpResponseObject(Object invokedObject, Object[] paramValues) {
        Object payload = null;
        // Index 2 needs at least three entries; with exactly two, the payload is found but the
        // response is null.
        if (paramValues == null || paramValues.length < RESPONSE_INDEX + 1) {
            logger.debug("Failed to get response which would be micronaut netty response object.");
        } else {
            payload = paramValues[RESPONSE_INDEX];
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
