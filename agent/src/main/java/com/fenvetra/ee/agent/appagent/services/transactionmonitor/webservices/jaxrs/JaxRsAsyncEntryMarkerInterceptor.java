/*
 * Marks the entry of an asynchronous Jersey request for the shared async-tracking logic in
 * AAsyncEntryMarkerInterceptor. It passes its four injected collaborators straight to that base
 * class. It adds only fixed identity values and the rule for finding the payload object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JaxRsAsyncEntryMarkerInterceptor extends AAsyncEntryMarkerInterceptor {
    private static final String INTERCEPTOR = "JaxRsAsyncEntryMarkerInterceptor";
    /**
     * Taken from the enum constant's position in the registry, so reordering that enum changes
     * this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JaxRsAsyncEntryMarkerInterceptor.ordinal();
    /**
     * Resolves to "com.fenvetra.JaxRsAsyncEntryMarkerInterceptor". DESCRIPTION below puts its own
     * fixed prefix before the same interceptor name.
     */
    private static final String NAME = "com.fenvetra."+INTERCEPTOR;
    private static final String DESCRIPTION = "entry.webservice.org.glassfish.jersey." + INTERCEPTOR;

    @Inject
    public JaxRsAsyncEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager) {
        super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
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

    /**
     * The payload is the request held by the responder's processing context.
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        // Walks the getter chain responder, processingContext, request starting at the invoked
        // object. paramValues are not used.
        return ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(invokedObject, "responder.processingContext.request");
    }
}
