/*
 * Starts an entry for a server request that an Akka HTTP stream stage is handling, and skips
 * stages that serve outgoing client connections. onMethodBeginTracked checks config, reads the
 * request out of the stage by reflection and stores it in AkkaHttpStreamThreadLocalManager. Later
 * hooks such as getHttpRequest, initPayLoad and isCorrelationHeaderFound read it back from there
 * rather than from the parameters. Trace-context and correlation headers go to the transaction
 * monitor before the superclass is called, and whether this call owns the correlation is merged
 * into the returned state. onMethodEndTracked clears the stored request in a finally block,
 * whatever the state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.HttpServletRequestPropagator;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseReflector;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance; it holds only injected collaborators and constants, so per-request data
 * lives in the stored request, not in fields.
 */
@Singleton
public class AkkaHttpStreamEntryStartInterceptor extends AAsyncHttpEntryInterceptor {

    private static final String INTERCEPTOR = AkkaHttpStreamEntryStartInterceptor.class.getSimpleName();
    private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
    /**
     * The id is the ordinal of the registry enum constant, so reordering that enum changes the
     * value this interceptor reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpStreamEntryStartInterceptor.ordinal();
    private static final String DESC = "entry.scala.akka.http." + INTERCEPTOR;

    /**
     * Taken from the constructor args rather than injected separately; the same monitor receives
     * trace context, correlation setup and snapshot URI data.
     */
    private final ITransactionMonitor txMonitor;
    private final AkkaHttpResponseReflector akkaHttpResponseReflector;
    private final AkkaHttpRequestReflector akkaHttpRequestReflector;
    private final AkkaHttpStreamConfiguration akkaHttpStreamConfiguration;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public AkkaHttpStreamEntryStartInterceptor(AsyncConfiguration asyncConfiguration, IConfigManager configManager, AsyncPayloadContextMap asyncPayloadContextMap, ThreadLocalManager threadLocalManager, AsyncTransactionUtil transactionUtil, ATEPConstructorArgs args, AkkaHttpResponseReflector akkaHttpResponseReflector, AkkaHttpRequestReflector akkaHttpRequestReflector, AkkaHttpStreamConfiguration akkaHttpStreamConfiguration, TraceContextConfiguration traceContextConfiguration) {
        // The response reflector goes to the superclass as well as into a field here, because
        // initPayLoad also needs it.
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, akkaHttpResponseReflector);
        this.txMonitor = args.getTransactionMonitor();
        this.akkaHttpRequestReflector = akkaHttpRequestReflector;
        this.akkaHttpResponseReflector = akkaHttpResponseReflector;
        this.akkaHttpStreamConfiguration = akkaHttpStreamConfiguration;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Every early return below yields null state, and onMethodEndTracked then skips the
        // superclass end call but still clears the stored request.
        if (!akkaHttpStreamConfiguration.isEnabled()) {
            logger.trace("Akka Http Stream Entry is disabled");
            return null;
        }

        if (invokedObject == null) {
            logger.debug("Invoked object is null, won't start entry");
            return null;
        }

        // The request is read before the direction check, so a stage with no valid request in its
        // first connection wrapper is rejected without reflecting on originalStage.
        Object httpRequest = getRequest(invokedObject);
        if (httpRequest == null) {
            logger.trace("Unable to get request, will not create entry here");
            return null;
        }

        if (!isIncomingConnection(invokedObject)) {
            logger.debug("Not an incoming connection");
            return null;
        }

        // Must happen before the superclass call at the end, since the hooks it may invoke get the
        // request only through this stored value.
        AkkaHttpStreamThreadLocalManager.setAkkaRequest(httpRequest);

        // The tracestate header is read only when traceparent is present and non-empty; a lone
        // tracestate is ignored.
        if (traceContextConfiguration.isPropagationEnabled()) {
            String traceparentHeader = AkkaHttpReflectorUtils.getTraceparentHeader(httpRequest);
            if (StringOperations.isNotEmpty(traceparentHeader)) {
                String tracestateHeader = AkkaHttpReflectorUtils.getTracestateHeader(httpRequest);
                txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
            }
        }

        // Stays false when no correlation header exists, so the merged state then records no
        // correlation ownership.
        boolean ownsCrc = false;
        String correlationHeader = AkkaHttpReflectorUtils.getCorrelationHeader(httpRequest);
        if (StringOperations.isNotEmpty(correlationHeader)) {
            ownsCrc = txMonitor.setUpCorrelation(correlationHeader);
        }

        // The superclass result and ownsCrc are merged into the single state object that
        // onMethodEndTracked later receives.
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }
    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        // The stage itself acts as the response object for the response reflector.
        return invokedObject;
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        try {
            // The stage's "_interpreter" field serves as the async payload; on any reflection
            // failure the method falls through and returns null.
            return ReflectionUtility.getField(invokedObject, "_interpreter", true);
        } catch (ReflectionException e) {
            // Cached reflection failures are not logged again, so each distinct failure reaches
            // the debug log only once.
            if (!e.isCached()) {
                logger.debug("Unable to get payload", e);
            }
        }
        return null;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The payload object comes from the BT context's per-type cache and is re-initialised for
        // this request instead of being newly built.
        final AkkaHttpRequest payload = (AkkaHttpRequest) btContext.getCachedPayloadInstance(AkkaHttpRequest.class);
        Object httpRequest = getHttpRequest(paramValues, invokedObject);
        payload.init(httpRequest, invokedObject, className, akkaHttpRequestReflector, akkaHttpResponseReflector);
        return payload;
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // The parameters and stage are ignored; the result is whatever onMethodBeginTracked
        // stored, or null outside a begin/end pair.
        return AkkaHttpStreamThreadLocalManager.getAkkaRequest();
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Uses the same correlation header that onMethodBeginTracked read, so both agree on
        // whether correlation applies.
        Object httpRequest = getHttpRequest(paramValues, invokedObject);
        if (httpRequest != null) {
            String correlationHeader = AkkaHttpReflectorUtils.getCorrelationHeader(httpRequest);
            return StringOperations.isNotEmpty(correlationHeader);
        } else {
            logger.trace("No http request, won't be able to correlate");
        }
        return false;
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        AkkaHttpRequest akkaHttpRequest = (AkkaHttpRequest) payload;
        // The URL and URI come from the payload initialised in initPayLoad and are added to the
        // current transaction's snapshot.
        Snapshot snapshot = txMonitor.getCurrentTransaction().getSnapshot();
        snapshot.scrubAndAddUriProperty(akkaHttpRequest.getUrl(), akkaHttpRequest.getUri());
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        // Re-reads the request from the stage by reflection instead of using the stored value, and
        // wraps it in the servlet-style propagator.
        return new HttpServletRequestPropagator(this.getRequest(invokedObject));
    }

    @Override
    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        // Four attributes are built: URL, path, host and port. The port is turned into text, so
        // 8080 becomes "8080".
        List<OtelSpanAttribute> attributes = new ArrayList<>();

        Object httpRequest = this.getRequest(invokedObject);

        attributes.add(otelSdk.createOtelSpanAttribute("http.url", akkaHttpRequestReflector.getURL(httpRequest)));
        attributes.add(otelSdk.createOtelSpanAttribute("path", akkaHttpRequestReflector.getURI(httpRequest)));
        attributes.add(otelSdk.createOtelSpanAttribute("net.peer.name", akkaHttpRequestReflector.getHost(httpRequest)));
        attributes.add(otelSdk.createOtelSpanAttribute("net.peer.port", String.valueOf(akkaHttpRequestReflector.getPort(httpRequest))));

        return attributes;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        try {
            // A null state means onMethodBeginTracked returned early, so there is no entry for the
            // superclass to end.
            if (state != null) {
                super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
            }
        } finally {
            // Runs even if the superclass end throws, so a stored request is never left behind for
            // the next call on this thread.
            AkkaHttpStreamThreadLocalManager.cleanupAkkaRequest();
        }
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
        // Uses the "tm.scala" prefix, unlike NAME, which uses "scala".
        return "com.fenvetra.tm.scala." + INTERCEPTOR;
    }

    @VisibleForTesting
    protected boolean isValidRequest(Object request) {
        // An exact class-name match: only the scaladsl HttpRequest passes, and any subclass or
        // other request type is rejected.
        return request != null && request.getClass().getName().equals("akka.http.scaladsl.model.HttpRequest");
    }

    // Treats the stage as incoming unless its function belongs to an outgoing (client) connection
    @VisibleForTesting
    protected boolean isIncomingConnection(Object invokedObject) {
        // Stays null if either reflective call throws. The final check then treats the stage as
        // incoming, whereas a null originalStage returns false.
        Object invokedFunction = null;
        try {
            Object originalStage = ReflectionUtility.invokeMethod(invokedObject, "originalStage");
            if (originalStage == null) {
                logger.trace("originalStage not found, it is not incoming connection");
                return false;
            }

            invokedFunction = ReflectionUtility.invokeMethod(originalStage, "f");
            if (invokedFunction == null) {
                logger.trace("invokedFunction not found, it is not incoming connection");
            } else {
                logger.traceParams("invokedFunction's class is {}", invokedFunction.getClass().getName());
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to get invokedFunction", e);
            }
        }
        // Example: null function gives true; a function class named like
        // "...OutgoingConnection$$anonfun" gives false; any other class gives true.
        return invokedFunction == null || !invokedFunction.getClass().getName().contains("OutgoingConnection");
    }

    // The request sits in the slot of the first connection wrapper of the stage
    @VisibleForTesting
    protected Object getRequest(Object invokedObject) {
        try {
            // Only the first element of "portToConn" is examined; a null, empty or null-headed
            // array yields null.
            Object[] wrapperArray = (Object[]) ReflectionUtility.invokeSimpleGetter(invokedObject, "portToConn");
            if (wrapperArray == null || wrapperArray.length <= 0 || wrapperArray[0] == null) {
                logger.trace("Invalid request wrapper");
            } else {
                return getRequestFromWrapper(wrapperArray[0]);
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to get request", e);
            }
        }
        return null;
    }

    private Object getRequestFromWrapper(Object wrapper) throws ReflectionException {
        // The connection wrapper keeps the request in its "slot" field; anything not passing
        // isValidRequest is discarded as null.
        Object request = ReflectionUtility.getField(wrapper, "slot", true);
        if (isValidRequest(request)) {
            return request;
        } else {
            logger.trace("Request is not valid");
        }
        return null;
    }
}
