/*
 * Adds correlation and trace headers to outgoing HttpURLConnection calls on WebLogic. The shared
 * begin and end flow lives in AHTTPCorrelationInterceptor. This subclass takes host and port from
 * the connection URL and writes headers by reflection into the connection's "requests" field
 * through a setIfNotSet(String, String) method. It returns false for host resolution at begin and
 * for both reporting hooks. A per-thread flag in WeblogicIntrospector makes begin return null, and
 * end then skips as well, so a whole call can be left untouched.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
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

import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Weblogic HTTP correlation interceptor for outgoing url
 */

@Singleton
public class WLSHTTPCorrelationInterceptor extends AHTTPCorrelationInterceptor {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.WLSHTTPCorrelationInterceptor");
    /**
     * Taken from the entry's position in the registry's Id enum, so reordering that enum changes
     * this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WLSHTTPCorrelationInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.WLSHTTPCorrelationInterceptor";
    private static final String DESCRIPTION = "exit.http.WLSHTTPCorrelation";
    public static final String MESSAGE_HEADER_FIELD = "requests";
    public static final String ADD_HEADER_METHOD = "setIfNotSet";
    /**
     * Parameter types that select the two-String setIfNotSet method on the headers object.
     */
    private static final Class[] STRING_STRING_CLASS_ARRAY = new Class[] {
            String.class,
            String.class
    };
    private WeblogicIntrospector weblogicIntrospector;

    @Inject
    public WLSHTTPCorrelationInterceptor(WeblogicIntrospector weblogicIntrospector, SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.weblogicIntrospector = weblogicIntrospector;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Precondition: invokedObject must be an HttpURLConnection, or this cast throws
        // ClassCastException.
        final HttpURLConnection urlConnection = (HttpURLConnection) invokedObject;
        final URL url = urlConnection.getURL();

        return HttpHostUtil.httpHostConstructor(url);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // When the flag is true for the current thread, returns null so no tracking is started for
        // this call.
        if (weblogicIntrospector.ignoreWeblogicUrlConnectionRules()) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // A null state means begin did not track, either because of the flag or because the base
        // class returned null, so the end-side handling is skipped too.
        if (state == null) return;
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object invocation, ICurrentTransactionContext context, int transformationId) {
        logger.debugParams("Weblogic HTTP correlator - Propogating transaction context {}", new Object[]{context});
        try {
            // The headers object is read from the "requests" field of the connection's runtime
            // class.
            Object headersObj = ReflectionUtility.getFieldFromSpecifiedClass(invokedObject.getClass(), invokedObject, MESSAGE_HEADER_FIELD, true);
            // Without a transaction context, the disabling header is sent instead, so the outgoing
            // request still carries a header value.
            String transactionHeader = context != null ? TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall()) : TransactionCorrelator.getDisablingCorrelationHeader();
            // If the field holds null, no header is added and nothing is logged.
            if (headersObj != null) {
                ReflectionUtility.invokeMethod(headersObj, ADD_HEADER_METHOD, STRING_STRING_CLASS_ARRAY, new Object[]{"singularityheader", transactionHeader});
                logger.debugParams("Weblogic HTTP correlator - Added HTTP Header for transaction name [{}]", new Object[]{transactionHeader});
            }
        } catch (Throwable e) {
            logger.warn("error adding http header in weblogic server :" + e.getMessage(), e);
        }
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        try {
            Object headersObj = ReflectionUtility.getFieldFromSpecifiedClass(invokedObject.getClass(), invokedObject, MESSAGE_HEADER_FIELD, true);
            if (headersObj == null) return;

            String traceparentHeader = traceContext.getTraceparent();
            // Stopping here means tracestate is never written without a traceparent.
            if (traceparentHeader == null) return;
            ReflectionUtility.invokeMethod(headersObj, ADD_HEADER_METHOD, STRING_STRING_CLASS_ARRAY, new Object[] {"traceparent", traceparentHeader});

            String tracestateHeader = traceContext.getTracestate();
            if (tracestateHeader == null) return;
            ReflectionUtility.invokeMethod(headersObj, ADD_HEADER_METHOD, STRING_STRING_CLASS_ARRAY, new Object[] {"tracestate", tracestateHeader});
        } catch (ReflectionException e) {
            logger.warn("Error adding http header in weblogic server: " + e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * These three hooks return false, opting this interceptor out of host resolution at begin and
     * out of metric, response-time and error reporting in the base class.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return false;
    }

    @Override
    protected boolean isMetricsReporter() {
        return false;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    @Override
	public int getInterceptorId() {
		return ID;
	}
}
