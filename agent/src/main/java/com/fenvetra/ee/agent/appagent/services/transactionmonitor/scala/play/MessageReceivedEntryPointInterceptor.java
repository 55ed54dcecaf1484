/*
 * Starts and ends business transactions for Play requests served by either akka-http or Netty,
 * building on the async HTTP entry flow of the parent class. Most hooks first pass the intercepted
 * call's arguments through getMessageEventFromParams, which decides whether the request is an
 * akka-http one or a Netty one and which argument holds it. The payload type, the
 * correlation-header lookup and the request accessor all follow that choice. Begin is skipped when
 * Play is disabled in PlayConfiguration. The end hook always clears HTTPInfo first and cleans the
 * Netty response reflector after the parent's end handling. OpenTelemetry propagation and span
 * attributes always read the second argument and choose by its simple class name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpMessagePayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyOrderedUpstreamMessageEventPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyDefaultFullHttpRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequest;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This entry point interceptor intercepts play requests when using akka-http or Netty servers.
 */
@Singleton
public class MessageReceivedEntryPointInterceptor extends AAsyncHttpEntryInterceptor
{
    private static final String NAME = "PlayMessageReceivedEntryPoint";
    /**
     * The id is the ordinal of PlayEntryPointInterceptor in the registry enum, so reordering that
     * enum changes what getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.PlayEntryPointInterceptor.ordinal();
    private static final String DESC = "entry.scala.play.PlayMessageReceivedEntryPoint";

    private final PlayConfiguration playConfiguration;
    private final NettyV3HttpRequestReflector nettyRequestReflector;
    private final NettyHttpResponseReflector nettyResponseReflector;
    private final ThreadLocalManager threadLocalManager;

    @Inject
    public MessageReceivedEntryPointInterceptor(ATEPConstructorArgs args,
                                                IConfigManager configManager,
                                                AsyncConfiguration asyncConfiguration,
                                                AsyncPayloadContextMap asyncPayloadContextMap,
                                                PlayConfiguration playConfiguration,
                                                NettyV3HttpRequestReflector nettyRequestReflector,
                                                NettyHttpResponseReflector nettyResponseReflector,
                                                AsyncTransactionUtil transactionUtil,
                                                ThreadLocalManager threadLocalManager) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, nettyResponseReflector);
        this.playConfiguration = playConfiguration;
        this.nettyRequestReflector = nettyRequestReflector;
        // Kept in its own field although it is also passed to the parent, because initPayLoad and
        // onMethodEndTracked use it directly.
        this.nettyResponseReflector = nettyResponseReflector;
        this.threadLocalManager = threadLocalManager;
    }

    /**
     * Returning null when Play is disabled means no state is created, so the end hook stops right
     * after the HTTPInfo cleanup.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId)
    {
        logger.debug("Begin - Play entry interceptor");

        if (!playConfiguration.isPlayEnabled()) {
            logger.debug("Play is disabled!");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId)
    {
        logger.debug("End - Play entry interceptor");
        // Always attempt to clean up.
        HTTPInfo.cleanup();

        // A null state, such as the one returned when Play is disabled, skips both the parent's
        // end handling and the response reflector cleanup.
        if (state == null) {
            return;
        }

        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues,
                                 thrownException, returnValue, transformationId);

        // Reached only for a non-null state and only after the parent's end handling returns; if
        // the parent throws, this cleanup does not run.
        nettyResponseReflector.cleanup();
    }

    /**
     * Takes a payload instance cached in the context and re-initialises it for this call, so its
     * type must match the request kind; returns null when the arguments have an unexpected shape.
     */
    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className,
                                             String methodName,
                                             Object[] paramValues, int transformationId)
    {
        PlayHttpRequest playHttpRequest = getMessageEventFromParams(paramValues);
        if (playHttpRequest == null) {
            return null;
        }

        // Check if Netty request and use the appropriate callpath handler
        ServletRequest payload =  null;
        if (playHttpRequest.isNettyRequest) {
            payload = (NettyHttpMessagePayload) btContext.getCachedPayloadInstance(NettyHttpMessagePayload.class);
            payload.init(playHttpRequest.request, invokedObject, className,nettyRequestReflector, nettyResponseReflector);
        } else {
            payload = (AkkaHttpRequest) btContext.getCachedPayloadInstance(AkkaHttpRequest.class);
            // The akka payload supplies its own request reflector, while the Netty response
            // reflector is shared by both branches.
            payload.init(playHttpRequest.request, invokedObject, className, payload.getRequestReflector(),nettyResponseReflector);
            // Marks Play as running on an akka server, and does so again on each akka-http
            // request.
            playConfiguration.markPlayWithAkkaServerEnabled();
        }

        // Publishes the payload's URI through HTTPInfo, which onMethodEndTracked always cleans up.
        HTTPInfo.setRequestURI(payload.getUri());
        return payload;
    }

    /**
     * The header is read with the reflector matching the request kind; a null or empty value from
     * either path counts as not found.
     */
    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName,
                                               Object[] paramValues) {

        PlayHttpRequest playHttpRequest = getMessageEventFromParams(paramValues);
        if (playHttpRequest == null) {
            return false;
        }

        String correlationHeader = null;

        if (playHttpRequest.isNettyRequest) {
            correlationHeader =  nettyRequestReflector.getCorrelationHeader(logger,playHttpRequest.request);
        } else {
            correlationHeader =  AkkaHttpReflectorUtils.getCorrelationHeader(playHttpRequest.request);
        }

        return ! StringOperations.isEmpty(correlationHeader);
    }

    /**
     * Pairs the request with its server kind so later steps can choose the Netty or akka-http
     * reflector without checking class names again.
     */
    protected class PlayHttpRequest {
        private final boolean isNettyRequest;
        private final Object request;

        public PlayHttpRequest(boolean isNettyRequest, Object request) {
            this.isNettyRequest = isNettyRequest;
            this.request = request;
        }
    }

    /**
     * Example: [akka HttpRequest, Boolean.TRUE] gives an akka request from index 0; any other
     * pair, such as [channel, event], gives a Netty request from index 1; null, one argument or
     * three arguments give null and a debug log.
     */
    protected PlayHttpRequest getMessageEventFromParams(Object[] paramValues) {
        //
        // For akka-http, paramValues should be
        //    [akka.http.scaladsl.model.HttpRequest, java.lang.Boolean]
        // otherwise the second element is the Netty request.
        //
        if(paramValues != null && paramValues.length == 2) {
            // Class names are compared as strings, so this check needs no direct reference to akka
            // classes.
            if ("akka.http.scaladsl.model.HttpRequest".equals(ReflectionUtility.getClassName(paramValues[0]))
                && "java.lang.Boolean".equals(ReflectionUtility.getClassName(paramValues[1]))) {
                return new PlayHttpRequest(false ,paramValues[0]);
            }
            // The Netty request is not validated here.
            return new PlayHttpRequest(true,paramValues[1]);
        }

        logger.debugParams("paramValues does not match expected signature, paramValues=[{}]", new Object[] {Arrays.toString(paramValues)});
        return null;
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className,
                                             IMatchPointPayload payload) {
        // The snapshot comes from the thread's current transaction, not from the btContext passed
        // in, and gets the payload's URL and URI through scrubAndAddUriProperty.
        Snapshot snapshot = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction().getSnapshot();
        ServletRequest playRequestPayload = (ServletRequest) payload;
        snapshot.scrubAndAddUriProperty(playRequestPayload.getUrl(),
                playRequestPayload.getUri());
    }

    /**
     * Returns the same object the payload is built from: index 0 for akka-http, index 1 otherwise,
     * or null when the argument shape is unexpected.
     */
    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        PlayHttpRequest playRequest = getMessageEventFromParams(paramValues);
        Object httpRequest = null;
        if (playRequest != null) {
            httpRequest = playRequest.request;
        }

        return httpRequest;
    }

    /**
     * Supplies no async payload, and the next method turns off stashing one at method start.
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        return null;
    }

    @Override
    protected boolean shouldStashAsyncPayloadOnMethodStart() {
        return false;
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }

    @Override
    public String getLoggerName()
    {
        return "com.fenvetra.tm.scala.MessageReceivedEntryPointInterceptor";
    }

    /**
     * Enables OpenTelemetry handling for this interceptor; the two provide methods below supply
     * the propagator and the span attributes.
     */
    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    /**
     * Unlike getMessageEventFromParams, this always reads the second argument, even for akka-http
     * calls; only the simple class names OrderedUpstreamMessageEvent and EmptyHttpRequest get a
     * propagator, and any other class or a null argument gives null.
     */
    @Override
    protected OtelPropagator provideOtelPropagator(Object obj, Object[] params, IBTContext btContext) {
        Object servletRequest = getServletRequestObjectToDecorate(params);
        if (servletRequest != null && "OrderedUpstreamMessageEvent".equals(servletRequest.getClass().getSimpleName())) {
            return new  NettyOrderedUpstreamMessageEventPropagator(servletRequest);
        } else if (servletRequest != null && "EmptyHttpRequest".equals(servletRequest.getClass().getSimpleName())) {
            return new NettyDefaultFullHttpRequestPropagator(servletRequest);
        } else {
            logger.debug("No matching request object found");
            return null;
        }
    }

    @Override
    protected List<OtelSpanAttribute> provideSpanAttributes(Object obj, Object[] params, IBTContext btContext) {
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        Object servletRequest = getServletRequestObjectToDecorate(params);
        try {
            // servletRequest may be null here; a ReflectionException from getUri is logged at
            // debug only when not cached, and the list is then returned without the uri.context
            // attribute.
            Object uriPath = ReflectionUtility.invokeMethod(servletRequest, "getUri");
            attributes.add(otelSdk.createOtelSpanAttribute("uri.context", String.valueOf(uriPath)));
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Not able to get relevant attributes : " + e );
            }
        }
        return attributes;
    }

    /**
     * Needs at least two arguments, while getMessageEventFromParams needs exactly two, so a
     * three-argument call still yields a request here.
     */
    protected Object getServletRequestObjectToDecorate(Object[] params) {
        // The request object to decorate is taken from the second parameter.
        if(params != null && params.length >= 2) {
            return params[1];
        } else {
            logger.debug("Error in extracting request object passed to MessageReceivedEntryPointInterceptor. Was the interceptor applied correctly?");
            return null;
        }
    }
}
