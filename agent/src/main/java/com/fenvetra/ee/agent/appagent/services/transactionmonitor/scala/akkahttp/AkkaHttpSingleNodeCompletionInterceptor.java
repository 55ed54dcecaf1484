/*
 * Picks the payload that completes an Akka HTTP SingleNode entry. The base class
 * AAsyncContextCustomHttpCompletionInterceptor calls getPayload, which reads two requests held by
 * AkkaHttpIntrospector. It prefers the request stored at entry start and otherwise uses the
 * marshal request stored from the RequestStash. Beyond that, the class supplies only its
 * interceptor ID, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Completes the SingleNode entry, using either the request stored at entry start
 * or the request stored from the RequestStash as the payload.
 */
@Singleton
public class AkkaHttpSingleNodeCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {
    private static final String INTERCEPTOR = "AkkaHttpSingleNodeCompletionInterceptor";
    private static final String NAME = "com.fenvetra.scala.AkkaHttpSingleNodeCompletionInterceptor";
    /**
     * The ID is the ordinal of this interceptor's constant in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes the value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpSingleNodeCompletionInterceptor.ordinal();
    private static final String DESC = "entry.scala.akka.http." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.AkkaHttpSingleNodeCompletionInterceptor");

    /**
     * All four dependencies go unchanged to the base class, and this class keeps no instance state
     * of its own.
     */
    @Inject
    public AkkaHttpSingleNodeCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, AkkaHttpResponseReflector akkaHttpResponseReflector, ThreadLocalManager threadLocalManager) {
        super(asyncPayloadContextMap, transactionUtil, akkaHttpResponseReflector, threadLocalManager);
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        // Both requests are read before either is cleared, so the marshal request is still there
        // as a fallback when no entry-start request exists.
        Object request = AkkaHttpIntrospector.getAkkaRequest();
        Object marshalRequest = AkkaHttpIntrospector.getAkkaMarshalRequest();
        // The marshal request is cleared whenever it is present, even when the entry-start request
        // wins below. So a call that finds both clears both.
        if (marshalRequest != null) {
            AkkaHttpIntrospector.cleanupAkkaMarshalRequest();
        }
        if (request != null) {
            AkkaHttpIntrospector.cleanupAkkaRequest();
            logger.debugParams("Will try to complete SingleNode entry with payload = {} from Entry start ", request);
        } else {
            // invokedObject and paramValues are never read. If neither request is present, this
            // returns null.
            request = marshalRequest;
            logger.debugParams("Will try to complete SingleNode entry with payload = {} from RequestStash ", request);
        }
        return request;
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
