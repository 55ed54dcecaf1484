/*
 * Ends the asynchronous tracking of a Reactor Netty server exchange. It narrows the shared
 * completion logic of AAsyncContextCustomHttpCompletionInterceptor to objects whose simple class
 * name is HttpServerOperations. That same object serves as the payload, and the response is
 * reached through ReactorNettyReflectorUtils. The superclass receives the payload map, transaction
 * util, response reflector and thread-local manager, while the reflector utility is kept here only
 * for the response lookup.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReactorNettyAsyncEntryCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {

    /**
     * The identifier is the position of this interceptor's constant in the registry enum, so
     * reordering that enum changes the value returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ReactorNettyAsyncEntryCompletionInterceptor
            .ordinal();
    private static final String INTERCEPTOR = "ReactorNettyAsyncEntryCompletionInterceptor";
    /**
     * NAME is the package-style prefix joined to INTERCEPTOR, and DESC is that same NAME with
     * "entry." in front; both are fixed when the class loads.
     */
    private static final String NAME = "com.fenvetra.reactor.netty." + INTERCEPTOR;
    private static final String DESC = "entry." + NAME;

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ReactorNettyAsyncEntryCompletionInterceptor");

    private final ReactorNettyReflectorUtils reactorNettyReflectorUtils;


    @Inject
    public ReactorNettyAsyncEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
                                                       AsyncTransactionUtil transactionUtil,
                                                       ReactorNettyHttpResponseReflector reactorNettyHttpResponseReflector,
                                                       ThreadLocalManager threadLocalManager,
                                                       ReactorNettyReflectorUtils reactorNettyReflectorUtils) {
        super(asyncPayloadContextMap, transactionUtil, reactorNettyHttpResponseReflector, threadLocalManager);
        this.reactorNettyReflectorUtils = reactorNettyReflectorUtils;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Only the simple name is compared, so a class named HttpServerOperations in any package
        // passes. When the check rejects the object, this returns null and the superclass begin
        // logic is skipped entirely.
        if(!StringOperations.eqOrNull("HttpServerOperations", invokedObject.getClass().getSimpleName())) {
            logger.trace("Invoked object not of HttpServerOperations type");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    /**
     * The invoked exchange object itself is the payload; a null is only logged and then returned
     * unchanged, so the caller receives null.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        if(invokedObject == null) {
            logger.debug("Error getting payload, invokedObject is null");
        }
        return invokedObject;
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

    @Override
    protected Object getHttpResponseObject(Object invokedObject, Object[] paramValues) {
        if(invokedObject == null) {
            logger.debug("Unable to retrieve HttpServerOperations object. Invoked object is null");
            return null;
        }
        // Null is handled just above, so the reflective response lookup always receives a non-null
        // exchange object together with this class's logger.
        return reactorNettyReflectorUtils.getResponse(logger,invokedObject);
    }
}
