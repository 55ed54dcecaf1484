/*
 * Filters intercepted calls down to Spring's UndertowServerHttpResponse and lets the parent
 * completion interceptor finish the async HTTP transaction tied to it. onMethodBeginTracked checks
 * the invoked object's exact runtime class name and only then delegates to the parent, which calls
 * back into getPayload and getHttpResponseObject. The payload is the exchange that
 * UndertowReflectorUtils pulls out of the response. The response handed to the parent is the
 * invoked object itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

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
public class UndertowAsyncEntryCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {
    /**
     * The ID is the enum constant's ordinal position in the registry, so reordering that enum
     * changes this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.UndertowAsyncEntryCompletionInterceptor.ordinal();
    private static final String INTERCEPTOR = "UndertowAsyncEntryCompletionInterceptor";
    private static final String NAME = "com.fenvetra.reactor.undertow." + INTERCEPTOR;
    private static final String DESCRIPTION = "entry." + NAME;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm." + INTERCEPTOR);

    private final UndertowReflectorUtils undertowReflectorUtils;

    @Inject
    public UndertowAsyncEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, UndertowHttpResponseReflector undertowHttpResponseReflector, ThreadLocalManager threadLocalManager, UndertowReflectorUtils undertowReflectorUtils) {
        super(asyncPayloadContextMap, transactionUtil, undertowHttpResponseReflector, threadLocalManager);
        this.undertowReflectorUtils = undertowReflectorUtils;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The check compares the exact class name, so a subclass or any other response type is
        // skipped. In that case null is returned without running the parent's begin logic.
        if (invokedObject == null ||
                !invokedObject.getClass().getName().equals("org.springframework.http.server.reactive.UndertowServerHttpResponse")) {
            logger.trace("Returning as either response is null or response is not an instance of UndertowServerHttpResponse.");
            return null;
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        // The payload is derived from the response object rather than from paramValues, which this
        // override ignores.
        return undertowReflectorUtils.getExchangeFromResponse(logger, invokedObject);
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
    protected Object getHttpResponseObject(Object invokedObject, Object[] paramValues) {
        // paramValues is ignored, and the intercepted response object is returned as is.
        return invokedObject;
    }
}
