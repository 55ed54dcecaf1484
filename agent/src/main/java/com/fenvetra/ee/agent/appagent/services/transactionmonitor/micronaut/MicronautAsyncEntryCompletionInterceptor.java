/*
 * Supplies the Micronaut-specific request and response lookups that the async HTTP completion
 * logic in AAsyncContextCustomHttpCompletionInterceptor needs. The constructor passes the payload
 * map, transaction utility, response reflector and thread-local manager to the superclass and
 * keeps only the request reflector here. getPayload reads the intercepted call's second argument
 * and unwraps it through the request reflector. getHttpResponseObject returns the first argument
 * unchanged. When either argument is missing, the lookup logs at debug level and returns null.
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
import javax.inject.Singleton;

@Singleton
public class MicronautAsyncEntryCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {

    /**
     * Position of this interceptor's entry in the FastInterceptorClassRegistry.Id enum, so
     * reordering that enum changes the id returned below.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautHttpEntryCompletionInterceptor.ordinal();
    private static final String NAME = "MicronautAsyncEntryCompletionInterceptor";
    /**
     * Resolves to "netty.MicronautAsyncEntryCompletionInterceptor".
     */
    private static final String DESC = "netty." + NAME;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautAsyncEntryCompletionInterceptor");

    /**
     * Only the request side is held here; the response reflector belongs to the superclass.
     */
    private final MicronautHttpRequestReflector requestReflector;

    @Inject
    public MicronautAsyncEntryCompletionInterceptor(
            final AsyncPayloadContextMap asyncPayloadContextMap,
            final AsyncTransactionUtil transactionUtil,
            final MicronautHttpRequestReflector requestReflector,
            final MicronautHttpResponseReflector responseReflector,
            final ThreadLocalManager threadLocalManager) {
        super(asyncPayloadContextMap, transactionUtil, responseReflector, threadLocalManager);
        this.requestReflector = requestReflector;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        // Index 1 is read, so at least two arguments are required; a single-argument call falls
        // through to the null branch.
        if (paramValues != null && paramValues.length >= 2) {
            return requestReflector.getRequestFromWrapper(paramValues[1]);
        } else {
            logger.debug("Failed to get payload which would be netty request object.");
            return null;
        }
    }

    @Override
    protected Object getHttpResponseObject(Object invokedObject, Object[] paramValues) {
        // Only index 0 is needed, so this lookup succeeds on calls where getPayload returns null
        // because there is only one argument.
        if (paramValues != null && paramValues.length >= 1) {
            return paramValues[0];
        } else {
            logger.debug("Failed to get response which would be micronaut netty response object.");
            return null;
        }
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
