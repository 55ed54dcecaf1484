package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.JDKHttpRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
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

@Singleton
public class JDKHTTPTransactionDecorator extends AHTTPCorrelationInterceptor {
    
    private static final int ID = FastInterceptorClassRegistry.Id.JDKHTTPTransactionDecorator.ordinal();

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.JDKHTTPTransactionDecorator");
    private static final String NAME = "com.fenvetra.JDKHTTPTransactionDecorator";
    private static final String DESCRIPTION = "exit.http.JDKHttpCorrelation";
    /**
     * This is the name of the header-holder field in the JDK's internal connection class, which
     * both propagation methods read by reflection.
     */
    private static final String MESSAGE_HEADER_FIELD = "requests";
    /**
     * This method is called by name on that header holder, and CLASS_ARRAY_PARAM supplies its
     * (String, String) signature for the reflective lookup.
     */
    private static final String ADD_HEADER_METHOD = "setIfNotSet";
    private static final Class[] CLASS_ARRAY_PARAM = new Class[] {String.class, String.class};


    @Inject
    public JDKHTTPTransactionDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
            ICurrentTransactionContext context, int transformationId) {
        logger.debugParams("JDK HTTP correlator - Propogating transaction context {}", new Object[] {context});
        Object httpURLConnection = invokedObject;
        try {
            // The field is resolved against the named JDK class, not the runtime class of the
            // connection, so this lookup depends on that class's internal field layout.
            Object headersObj = ReflectionUtility.getFieldFromSpecifiedClass(Class.forName("sun.net.www.protocol.http.HttpURLConnection"), httpURLConnection, MESSAGE_HEADER_FIELD);
            // With a null context, a disabling correlation header is still sent instead of no
            // header at all.
            String transactionHeader = context != null ? TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall()) : TransactionCorrelator.getDisablingCorrelationHeader();

            ReflectionUtility.invokeMethod(headersObj, ADD_HEADER_METHOD, CLASS_ARRAY_PARAM, new Object[] {"singularityheader", transactionHeader});
            logger.debugParams("JDK HTTP correlator - Added HTTP Header for transaction name [{}]", new Object[] {transactionHeader});
        } catch (Throwable e) {
            logger.warn("Error adding servlet header" + invokedObject, e);
        }
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        Object httpURLConnection = invokedObject;
        try {
            Object headersObj = ReflectionUtility.getFieldFromSpecifiedClass(Class.forName("sun.net.www.protocol.http.HttpURLConnection"), httpURLConnection, MESSAGE_HEADER_FIELD);
            // Without a header holder there is nowhere to write the headers, so nothing is added.
            if (headersObj == null) {
                return;
            }
            String traceparentHeader = traceContext.getTraceparent();
            // tracestate is written only after traceparent; if traceparent is null, neither header
            // is added, and if only tracestate is null, just traceparent is added.
            if (traceparentHeader == null) {
                return;
            }
            ReflectionUtility.invokeMethod(headersObj, ADD_HEADER_METHOD, CLASS_ARRAY_PARAM, new Object[] {
                    "traceparent", traceparentHeader});
            String tracestateHeader = traceContext.getTracestate();
            if (tracestateHeader == null) {
                return;
            }
            ReflectionUtility.invokeMethod(headersObj, ADD_HEADER_METHOD, CLASS_ARRAY_PARAM, new Object[] {
                    "tracestate", tracestateHeader});

        } catch (ClassNotFoundException e) {
            logger.warn("Failed to get connection class", e);
        } catch (ReflectionException e) {
            // A failure while writing tracestate leaves the traceparent header that was already
            // written on the request.
            logger.warn("Failed to add servlet header", e);
        }
    }

    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue) {
        // A new propagator that wraps the invoked connection is built on each call.
        return new JDKHttpRequestPropagator(invokedObject);
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected String provideCorrelationHeader() {
        // This reads the current transaction from the inherited txMonitor and builds the same
        // singularityheader value that propagateTransactionContext uses for a non-null context.
        final ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
        return TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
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
        return DESCRIPTION;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Like the propagation methods, this cast assumes the intercepted object is an
        // HttpURLConnection.
        HttpURLConnection urlConnection = (HttpURLConnection) invokedObject;
        URL url = urlConnection.getURL();
        return HttpHostUtil.httpHostConstructor(url);
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected boolean isMetricsReporter() {
        return false;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }
}
