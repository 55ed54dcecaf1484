/*
 * Adds outgoing correlation and trace context headers to WebMethods HTTP client calls and works
 * out the target host from the call's first argument. The base correlation interceptor drives the
 * calls: getHostAndPortInfo supplies the exit host, propagateTransactionContext writes the
 * correlation header, and propagateTraceContext writes traceparent and tracestate. All header
 * writes go through a reflective setRequestHeader(String, String) call on the intercepted object,
 * so no compile-time WebMethods types are needed. Reflection failures are logged and swallowed, so
 * the client call itself goes on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit interceptor for the WebMethods HTTP client that adds correlation and trace context headers to the request.
 */
@Singleton
public class WebMethodsHTTPClientInterceptor extends AHTTPCorrelationInterceptor {

    /**
     * Ordinal in the fast interceptor registry, returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WebMethodsHTTPClientInterceptor.ordinal();
    public static final String DESCRIPTION = "exit.http.WebMethodsHTTPClient";
    public static final IADLogger logger
            = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.WebMethodsHTTPInterceptor");
    /**
     * Parameter types (String, String) used to find the two-argument header setter by reflection.
     */
    private static final Class[] STRING_ARRAY_PARAM = new Class[] { String.class, String.class };
    /**
     * Name of the reflectively invoked header setter, shared by both propagation methods.
     */
    public static final String SET_REQUEST_METHOD = "setRequestHeader";

    /**
     * Builds the correlation header value from the current transaction context; one instance is
     * kept per interceptor.
     */
    private final TransactionCorrelatorInstance correlator = new TransactionCorrelatorInstance();

    @Inject
    public WebMethodsHTTPClientInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName,
                                          Object[] paramValues) {
        // Stays null when there is no invoked object, the first argument is null or it is not a
        // valid URL, so callers must handle a null host.
        HTTPHost hostInfo = null;
        if (invokedObject != null) {
            if (paramValues[0] != null) {
                try {
                    URL url = new URL(paramValues[0].toString());
                    hostInfo = HttpHostUtil.httpHostConstructor(url);
                } catch (MalformedURLException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Expected a well formed URL but received: " + paramValues[0], e);
                    }
                }
            } else {
                logger.info("URL String is null");
            }
        }
        return hostInfo;
    }

    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                               Object[] paramValues, Throwable thrownException, Object invocation,
                                               ICurrentTransactionContext transactionContext, int transformationId) {
        logger.debugParams("Web Methods HTTP correlator - Propogating transaction context {}", transactionContext);

        // The header value is written under the name singularityheader, which the server
        // interceptor reads back from the incoming header map.
        try {
            // Add a HTTP header to the request that can be understood by the server and create a BT.
            String transactionHeader = correlator.getCorrelationHeader(transactionContext);
            ReflectionUtility.invokeMethod(invokedObject, SET_REQUEST_METHOD, STRING_ARRAY_PARAM,
                    new Object[] { "singularityheader", transactionHeader });
            logger.debugParams("Web Methods HTTP correlator - Added HTTP Header for transaction name [{}]",
                    transactionHeader);
        } catch (ReflectionException e) {
            // Failures are logged at error level only when isCached() is false, which keeps
            // repeated reflection errors out of the log.
            if (!e.isCached()) {
                logger.error("Error adding HTTP header ", e);
            }
        }
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
            Object returnValue, TraceContext traceContext) {
        try {
            String traceparentHeader = traceContext.getTraceparent();
            // With no traceparent, neither trace header is written; tracestate is only sent
            // alongside a traceparent.
            if (traceparentHeader == null) {
                // there is no trace context.
                return;
            }

            // If this call throws, the catch below is reached and tracestate is not written
            // either.
            ReflectionUtility.invokeMethod(invokedObject, SET_REQUEST_METHOD, STRING_ARRAY_PARAM,
                    new Object[]{"traceparent", traceparentHeader});

            String tracestateHeader = traceContext.getTracestate();
            if (tracestateHeader == null) {
                // there is no tracestate, so it is not added to the request
                return;
            }

            ReflectionUtility.invokeMethod(invokedObject, SET_REQUEST_METHOD, STRING_ARRAY_PARAM,
                    new Object[]{"tracestate", tracestateHeader});

        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error adding http header", e);
            }
        }
    }

    /**
     * Returning true lets the base class report response time and errors for this exit call.
     */
    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

    public String getName() {
        return "com.fenvetra.WebMethodsHTTPCorrelationInterceptor";
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public int getInterceptorId() {
        return ID;
    }
}
