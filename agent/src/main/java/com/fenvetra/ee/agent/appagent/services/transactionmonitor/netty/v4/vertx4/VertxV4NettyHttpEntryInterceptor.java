/*
 * Provides the entry interceptor for Vert.x 4 HTTP traffic over Netty 4, reusing the inherited
 * Netty v4 entry logic and changing only the payload it builds and the identity it reports. The
 * constructor passes every dependency to the superclass and keeps its own references to the
 * request and response reflectors. For each intercepted call, initPayLoad takes a payload from the
 * business-transaction context, loads it with the call's arguments, target object, class name and
 * both reflectors, and returns it. The remaining methods return fixed constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.vertx4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxV4NettyHttpEntryInterceptor extends NettyV4EntryInterceptor {
    /**
     * Base for NAME, DESC and LOGGER_NAME, so changing it renames all three; for example, NAME
     * becomes "com.fenvetra.VertxV4NettyHttpEntryInterceptor".
     */
    private static final String INTERCEPTOR = "VertxV4NettyHttpEntryInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.vertx.http." + INTERCEPTOR;
    /**
     * Taken from the position of the matching constant in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes the value getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxV4NettyHttpEntryInterceptor.ordinal();

    private static final String LOGGER_NAME = "com.fenvetra.tm.vertx.http." + INTERCEPTOR;
    /**
     * Stored here even though the superclass also receives them, because initPayLoad passes these
     * same instances to every payload it initializes.
     */
    private final NettyV4HttpRequestReflector nettyV4HttpRequestReflector;
    private final NettyV4HttpResponseReflector nettyV4HttpResponseReflector;

    @Inject
    public VertxV4NettyHttpEntryInterceptor(ATEPConstructorArgs atepConstructorArgs, IConfigManager configManager, AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil asyncTransactionUtil, ThreadLocalManager threadLocalManager, NettyConfiguration nettyConfiguration, NettyV4HttpRequestReflector nettyV4HttpRequestReflector, NettyV4HttpResponseReflector nettyV4HttpResponseReflector, NettyV4Utils nettyV4Utils, NettyV4Version nettyV4Version, TraceContextConfiguration traceContextConfiguration) {
        super(atepConstructorArgs, configManager, asyncConfiguration, asyncPayloadContextMap, asyncTransactionUtil, threadLocalManager, nettyConfiguration, nettyV4HttpRequestReflector, nettyV4HttpResponseReflector, nettyV4Utils, nettyV4Version, traceContextConfiguration);
        this.nettyV4HttpRequestReflector = nettyV4HttpRequestReflector;
        this.nettyV4HttpResponseReflector = nettyV4HttpResponseReflector;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext context, Object invokedObject, String className, String methodName, Object[] args, int interceptorId){
        // The payload comes from the context, keyed by class, rather than being created with new;
        // the cast requires the context to return a VertxV4NettyHttpPayload for that key,
        // otherwise a ClassCastException is thrown.
        VertxV4NettyHttpPayload vertxV4NettyHttpPayload = (VertxV4NettyHttpPayload) context.getCachedPayloadInstance(VertxV4NettyHttpPayload.class);
        // The payload's cookie and session lookups later read through the request reflector and
        // request object it holds, so it must be initialized here before any of them are called.
        vertxV4NettyHttpPayload.init(args, invokedObject, className, nettyV4HttpRequestReflector, nettyV4HttpResponseReflector);
        return vertxV4NettyHttpPayload;
    }

    @Override
    public int getInterceptorId() {
        // Fixed for the lifetime of the class because ID is computed once, when the class is
        // initialized.
        return ID;
    }

    @Override
    public String getName() {
        // NAME and DESC share the INTERCEPTOR suffix but use different prefixes, "com.fenvetra."
        // and "entry.vertx.http.".
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
    }
}
