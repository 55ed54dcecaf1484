/*
 * Ends an async entry transaction when spray's anonymous `RequestContext` subclass runs
 * `marshalTo`. The base class `AAsyncContextCompletionInterceptor`, built with the injected
 * payload map and transaction util, calls `getPayload` to find the object that identifies the
 * entry. Here that object is the request, reached from the invoked object through the getter chain
 * `this.$outer.request`. When the chain yields nothing, null is returned and the entry is not
 * completed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Completes the entry when spray.routing.RequestContext$$anon$5.marshalTo runs;
 * the payload is the request reached from the invoked object.
 *
 */
@Singleton
public class SprayEntryCompletionInterceptor
        extends AAsyncContextCompletionInterceptor {

    private static final String INTERCEPTOR = "SprayEntryCompletionInterceptor";

    private static final String NAME = "com.fenvetra." + INTERCEPTOR;

    /**
     * Taken from the enum's ordinal, so this ID changes if entries in
     * `FastInterceptorClassRegistry.Id` are reordered.
     */
    private static final int ID
            = FastInterceptorClassRegistry.Id.SprayEntryCompletionInterceptor.ordinal();

    private static final String DESC
            = "entry.scala.spray." + INTERCEPTOR;

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.vertx.http." + INTERCEPTOR);

    @Inject
    public SprayEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
                                           AsyncTransactionUtil transactionUtil) {
        super(asyncPayloadContextMap, transactionUtil);
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        logger.debugParams("Will complete the entry with payload {}", new Object[]{invokedObject});
        //invokedObject is the object on which the method is being executed, will be RequestContext$$anon$5
        // the request is reached using getter chain 'this.$outer.request'
        Object payload
                = ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(invokedObject,
                SprayConstants.SPRAY_ENTRY_COMPLETION_REQUEST_GETTER_CHAIN);
        if (payload != null) {
            logger.debugParams("Will try to complete the entry with payload {}", new Object[]{payload});
            return payload;
        }
        logger.debug("No payload found, will not be able to complete the entry");
        return null;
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
