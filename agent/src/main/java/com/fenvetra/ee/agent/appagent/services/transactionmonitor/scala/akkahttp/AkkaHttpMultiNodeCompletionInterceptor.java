/*
 * Finds the request needed to complete a multi-node Akka HTTP entry when an asynchronous response
 * finishes, building on AAsyncContextCustomHttpCompletionInterceptor. getPayload prefers the
 * request stored in AkkaHttpIntrospector's per-thread slot and clears that slot once read;
 * otherwise it walks a reflective getter chain on the invoked object. When the first argument is
 * an already fulfilled FastFuture, it also removes the cross-thread correlation entry keyed by the
 * response from the transaction monitor and uses that entry as a last fallback.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaHttpMultiNodeCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {

    private static final String INTERCEPTOR = "AkkaHttpMultiNodeCompletionInterceptor";
    private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpMultiNodeCompletionInterceptor.ordinal();
    private static final String DESC = "entry.scala.akka.http." + INTERCEPTOR ;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);

    /**
     * Used only in getPayload, to remove the cross-thread correlation entry for a response.
     */
    private final TransactionMonitor txMonitor;

    @Inject
    public AkkaHttpMultiNodeCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
                                                  AsyncTransactionUtil transactionUtil,
                                                  AkkaHttpResponseReflector akkaHttpResponseReflector,
                                                  ThreadLocalManager threadLocalManager,
                                                  ATEPConstructorArgs args) {
        // The response reflector and the other collaborators go only to the base class; just the
        // transaction monitor is kept here.
        super(asyncPayloadContextMap, transactionUtil, akkaHttpResponseReflector, threadLocalManager);
        txMonitor = args.getTransactionMonitor();
    }

    @Override
    protected Object getPayload(Object object, Object[] paramValues) {
        // The per-thread request wins whenever it is set.
        Object result = AkkaHttpIntrospector.getAkkaRequest();
        if (result == null) {
            // The fallback walks the named field/getter path on the invoked object and yields null
            // if the path cannot be followed.
            result = ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(object, "value.head.onComplete.f$4.pf$2.k.ctx$1.request");
        } else {
            // The slot is cleared after use so a later completion on the same thread cannot pick
            // up this request.
            AkkaHttpIntrospector.cleanupAkkaRequest();
        }

        // A fulfilled future holds the response in its field "a"
        if (paramValues[0] != null && ReflectionUtility.getClassName(paramValues[0]).endsWith("FastFuture$FulfilledFuture")) {
            logger.trace("Using paramValues[0] with className = " + paramValues[0].getClass().getName() + " to get response object");
            try {
                Object response = ReflectionUtility.getField(paramValues[0], "a");
                if (response != null) {
                    // The entry is removed even when a request was already found. For example,
                    // with the thread-local set, the correlation entry for the response is still
                    // dropped but not used.
                    Object threadCorrelationMapRequest = txMonitor.removeObjectAcrossThreadsCorrelationInfo(response);
                    // The correlation entry serves only as the third choice, after the
                    // thread-local and the getter chain.
                    if (result == null) {
                        result = threadCorrelationMapRequest;
                    }
                }
            } catch (ReflectionException e) {
                // Failures are logged only when isCached() is false; otherwise they are passed
                // over silently.
                if (!e.isCached()) {
                    logger.debug("Unable to get response", e);
                }
            }
        }
        // The result can still be null when all three sources come up empty.
        logger.debugParams("Will try to complete MultiNode entry with payload = {}", result);
        return result;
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
