/*
 * Supplies the payload that marks completion of a JAX-RS entry to the async completion handling in
 * AAsyncContextCustomHttpCompletionInterceptor. getPayload reads the "requestContext" field of the
 * first intercepted argument by reflection and returns null when it cannot. The remaining methods
 * report a fixed id, name and description for this interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;

/**
 * Completion interceptor for JAX-RS entries. The payload is the
 * "requestContext" field of the first intercepted argument.
 */
public class JaxRsEntryCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.async.JaxRsEntryCompletionInterceptor");
    private static final String INTERCEPTOR = "JaxRsEntryCompletionInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    /**
     * ID is the ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes the value getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JaxRsEntryCompletionInterceptor.ordinal();
    private static final String DESC = "entry.webservice.org.glassfish.jersey.JaxRsEntryCompletionInterceptor";

    @Inject
    public JaxRsEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
                                           AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager) {
        super(asyncPayloadContextMap, transactionUtil,null, threadLocalManager);
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        Object requestContext = null;
        try {
            // A null array, an empty array or a null first argument returns null without any
            // reflection; the debug message records that the business transaction will then not be
            // ended.
            if (paramValues == null || paramValues.length < 1 ||
                    paramValues[0] == null) {
                logger.debugParams("Unable to find response, BT won't end");
                return requestContext;
            }
            requestContext = ReflectionUtility.getField(paramValues[0], "requestContext");
        } catch (ReflectionException e) {
            //don't spew if it's cached
            if (!e.isCached()) {
                // Only reflection failures that are not already cached are logged, so repeated
                // lookups of the same failing field stay quiet; in every failure case null is
                // returned.
                logger.debug("Error getting request : ", e);
            }
        }

        return requestContext;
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
