/*
 * Entry interceptor for WebMethods HTTP requests that reads the incoming header map from the
 * call's first argument and sets up trace context and cross-tier correlation before the servlet
 * base class starts the transaction. It returns the base status merged with whether this call took
 * ownership of correlation. initPayLoad fills a context-cached WebMethodsHTTPPayload with the
 * request reflector, response reflector and the request object from WebMethodsUtils, and
 * getHttpResponse reads the response from the same state object. Snapshots get the payload's URI
 * as their display property.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry interceptor for WebMethods HTTP requests that picks up correlation and trace context headers
 * and builds the HTTP payload used for business transaction detection.
 */
@Singleton
public class WebMethodsHTTPServerInterceptor extends ServletInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.WebMethodsHTTPServerInterceptor.ordinal();
    /**
     * Static, so shared by all instances: after the first reflection failure on the header map,
     * header reading is switched off for every later request while the class stays loaded.
     */
    private static boolean toSkipHeader = false;

    private final ITransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;
    private final WebMethodsHttpRequestReflector requestReflector;
    private final WebMethodsHttpResponseReflector responseReflector;
    private final WebMethodsUtils reflectorUtils;

    @Inject
    public WebMethodsHTTPServerInterceptor(ATEPConstructorArgs constructorArgs, IConfigManager configManager,
                                           TraceContextConfiguration traceContextConfiguration,
                                           WebMethodsHttpRequestReflector requestReflector,
                                           WebMethodsHttpResponseReflector responseReflector,
                                           WebMethodsUtils webMethodsUtils) {
        super(constructorArgs, configManager);
        this.txMonitor = constructorArgs.getTransactionMonitor();
        this.traceContextConfiguration = traceContextConfiguration;
        this.requestReflector = requestReflector;
        this.responseReflector = responseReflector;
        this.reflectorUtils = webMethodsUtils;
    }

    /**
     * Header setup must run before the super call so the transaction monitor holds correlation and
     * trace context when the base class begins; the ownsCrc flag is merged into the returned
     * status afterward.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className,
                                       String methodName, Object[] paramValues, int transformationId) {

        boolean ownsCrc = false;
        if (!toSkipHeader) {
            try {
                Map<String, String> map = WebMethodsUtils.getMapFromServlet(paramValues[0], logger);
                if (map != null) {

                    // tracecontext propagation
                    if (traceContextConfiguration.isPropagationEnabled()) {
                        String traceparentHeader = map.get("traceparent");
                        // Trace context is set up only when a traceparent is present; tracestate
                        // may be null and is passed as is.
                        if (traceparentHeader != null) {
                            String tracestateHeader = map.get("tracestate");
                            txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                        }
                    }

                    // correlation
                    String headerValue = map.get("singularityheader");
                    if (headerValue != null) {
                        // True when this call set up correlation, so that the merged status can
                        // record ownership for the end of the call.
                        ownsCrc = txMonitor.setUpCorrelation(headerValue);
                    }
                    logger.debugParams("Picked up correlation header {}", headerValue);
                }
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.error("Reflection Error trying to retrieve WebMethods HTTP Header", e);
                }
                // Set even when the exception was cached and not logged, which stops all further
                // header reads.
                toSkipHeader = true;
            }
        }

        Object superStatus = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        return InterceptorStateUtils.mergeStatus(superStatus, ownsCrc);
    }

    protected IMatchPointPayload initPayLoad(IBTContext accessor, Object invokedObject,
                                             String className, String methodName, Object[] paramValues,
                                             int transformationId) {
        // A null invoked object yields no payload.
        if (invokedObject == null) {
            return null;
        }

        // The instance comes from the context's cache, so initPayload must fully reinitialize it;
        // its reset clears old state.
        WebMethodsHTTPPayload httpRequestPayload = accessor.getCachedPayloadInstance(WebMethodsHTTPPayload.class);
        httpRequestPayload.initPayload(paramValues, invokedObject, className, requestReflector, responseReflector,
                getHttpRequest(paramValues, invokedObject));
        return httpRequestPayload;
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // WebMethodsUtils extracts the request object from the parameters; the invoked object is
        // not used.
        return reflectorUtils.getHttpRequest(logger, paramValues);
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        try {
            // The HTTP state in the first argument also carries the response; any reflection
            // failure yields null.
            return ReflectionUtility.invokeSimpleGetter(paramValues[0], "getResponse");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Could not fetch http response from http state", e);
            }
            return null;
        }
    }

    protected void addDisplayNameForSnapshot(IBTContext localContext, String invokedClassName,
                                             IMatchPointPayload payload) {
        // The cast relies on initPayLoad always producing a WebMethodsHTTPPayload.
        WebMethodsHTTPPayload servletRequest = (WebMethodsHTTPPayload) payload;
        Snapshot snap = txMonitor.getCurrentTransaction().getSnapshot();
        // getUrl and getUri return the same string, so both URI arguments carry one value.
        snap.scrubAndAddUriProperty(servletRequest.getUrl(), servletRequest.getUri());
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return "com.fenvetra.WebMethodsHTTPServerInterceptor";
    }

    public String getDescription() {
        return "entry.WebMethods HTTP";
    }

    /**
     * Name of the logger the base class uses for this interceptor.
     */
    public String getLoggerName() {
        return "com.fenvetra.tm.WebMethodsHTTPServerInterceptor";
    }
}
