/*
 * Extends the Netty 4 HTTP entry interceptor for Micronaut servers. It uses a Micronaut-specific
 * request reflector, passed to the parent constructor in place of the generic one. The
 * onMethodBeginTracked method first asks the shared MicronautFrameworkIdentifier. It returns null
 * when Micronaut is absent; otherwise the parent's entry handling runs. OpenTelemetry support is
 * switched on, and this class supplies two pieces for it. One is a propagator built around the
 * incoming request. The other is a list of span attributes read from that request by reflection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautNettyHttpEntryInterceptor extends NettyV4EntryInterceptor {

    private static final String INTERCEPTOR = "MicronautNettyHttpEntryInterceptor";
    private static final String NAME = "com.fenvetra.MicronautNettyHttpEntryInterceptor";
    private static final String DESC = "entry.micronaut.http.MicronautNettyHttpEntryInterceptor";
    /**
     * The value is the constant's ordinal in FastInterceptorClassRegistry.Id, so it depends on
     * that enum's declaration order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautNettyHttpEntryInterceptor.ordinal();
    private static final String LOGGER_NAME = "com.fenvetra.tm.micronaut.MicronautNettyHttpEntryInterceptor";

    private final MicronautFrameworkIdentifier micronautFrameworkIdentifier;


    @Inject
    public MicronautNettyHttpEntryInterceptor(ATEPConstructorArgs atepConstructorArgs, IConfigManager configManager, AsyncConfiguration asyncConfiguration,
                            AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil asyncTransactionUtil, ThreadLocalManager threadLocalManager,
                            NettyConfiguration nettyConfiguration, MicronautNettyHttpRequestReflector nettyV4HttpRequestReflector,
                            NettyV4HttpResponseReflector nettyV4HttpResponseReflector, NettyV4Utils nettyV4Utils, NettyV4Version nettyV4Version,
                            TraceContextConfiguration traceContextConfiguration, MicronautFrameworkIdentifier micronautFrameworkIdentifier) {
        super(atepConstructorArgs, configManager, asyncConfiguration, asyncPayloadContextMap, asyncTransactionUtil, threadLocalManager, nettyConfiguration,
                nettyV4HttpRequestReflector, nettyV4HttpResponseReflector, nettyV4Utils, nettyV4Version, traceContextConfiguration);
        this.micronautFrameworkIdentifier = micronautFrameworkIdentifier;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Calling the identifier here, before any entry work, is what makes it probe the class
        // loader on the first intercepted call. The same cached answer then serves the exit
        // interceptors too.
        if (!micronautFrameworkIdentifier.isMicronautFrameworkBeingUsed()) {
            logger.debug("Returning as micronaut framework not being used.");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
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

    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        // The request is taken from the call's parameters or invoked object by the inherited
        // getHttpRequest, and then wrapped so the propagator can work against it.
        Object nettyHttpRequest = getHttpRequest(paramValues, invokedObject);
        return new MicronautNettyHttpRequestPropagator(nettyHttpRequest);
    }

    @Override
    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        // A new list is built on each call. If reflection fails, the caller gets this list empty
        // rather than null.
        List<OtelSpanAttribute> attributes = new ArrayList<>();

        Object nettyHttpRequest = getHttpRequest(paramValues, invokedObject);
        try {
            // Both reflective calls run before anything is added to the list. So if getUri
            // succeeds but getPath throws, the method still returns an empty list, not one with a
            // single attribute.
            Object uriPath = ReflectionUtility.invokeMethod(nettyHttpRequest, "getUri");
            Object pathInfo = ReflectionUtility.invokeMethod(nettyHttpRequest, "getPath");

            // String.valueOf turns a null result into the text "null", so a reflective call that
            // returns null still yields an attribute instead of throwing.
            attributes.add(otelSdk.createOtelSpanAttribute("uri.context", String.valueOf(uriPath)));
            attributes.add(otelSdk.createOtelSpanAttribute("servlet.path", String.valueOf(pathInfo)));
        } catch (ReflectionException e) {
            // The exception is logged only when isCached reports false; when it reports true, the
            // failure is dropped without any message.
            if (!e.isCached()) {
                logger.debug("Not able to get relevant attributes : " + e);
            }
        }
        return attributes;
    }
}
