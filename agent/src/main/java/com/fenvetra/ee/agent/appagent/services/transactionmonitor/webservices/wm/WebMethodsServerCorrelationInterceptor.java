/*
 * Intercepts webMethods inbound request handling to read incoming correlation headers. On method
 * begin it takes the first parameter as the protocol state. When propagation is enabled, it reads
 * the W3C traceparent and, only if that is present, tracestate. It then reads the cross-tier
 * correlation header and passes it to the current TransactionMonitor. A byte marker is returned
 * only when setUpCorrelation succeeds. On method end, that non-null state makes it remove the
 * request context, so clean-up happens only for requests this interceptor set up.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebMethodsServerCorrelationInterceptor extends AFastTrackedMethodInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.WebMethodsServerCorrelationInterceptor.ordinal();
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.WebMethodsCorrelationInterceptor");
    private static final String DESCRIPTION = "exit.webmethods.Correlation";
    private static final String GET_REQUEST_FIELD_VALUE = "getRequestFieldValue";
    private static final String GET_REQUEST_HEADER = "getReqHdr";
    private static final String GET_FIELD_VALUE = "getFieldValue";

    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public WebMethodsServerCorrelationInterceptor(TraceContextConfiguration traceContextConfiguration) {
        this.traceContextConfiguration = traceContextConfiguration;
    }

    public int getInterceptorId() {
        return ID;
    }

    /**
     * Must stay true: onMethodBeginTracked reads paramValues[0] as the protocol state.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }


    /**
     * A null protocol state ends processing early with a null result, so neither trace context nor
     * correlation is set up and the end hook does nothing. The trace-context lookup runs before
     * the correlation lookup, and both use the same reflective header reader.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        Object protocolState = paramValues[0];
        if (protocolState == null) {
            logger.info("Input parameter: protocol state is null ");
            return null;
        }
        TransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
        if (traceContextConfiguration.isPropagationEnabled()) {
            //W3C trace context
            Object traceparentHeader = getHeader(protocolState, invokedObject, className, methodName, paramValues, TraceContext.TRACEPARENT_HEADER_OBJECT_ARRAY);
            if (traceparentHeader != null) {
                Object tracestateHeader = getHeader(protocolState, invokedObject, className, methodName, paramValues, TraceContext.TRACESTATE_HEADER_OBJECT_ARRAY);
                // Both values are converted with String.valueOf before being handed to the
                // monitor.
                transactionMonitor.setUpTraceContext(String.valueOf(traceparentHeader), String.valueOf(tracestateHeader));
            }
        }
        // Cross-tier correlation header
        Object singularityHeader = getHeader(protocolState, invokedObject, className, methodName, paramValues, CorrelationHeader.getCorrelationHeaderObjectArray());
        logger.debugParams("Received correlation header {}", new Object[]{singularityHeader});

        // A missing header, or a setUpCorrelation call that returns false, both fall through to a
        // null result.
        if (singularityHeader != null) {
            if (transactionMonitor.setUpCorrelation(singularityHeader.toString())) {
                // The value itself is never read; only its being non-null matters, as the signal
                // to onMethodEndTracked.
                return (byte) 1;
            }
        }
        return null;
    }


    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {

        // A null state means begin did not establish correlation, so there is no request context
        // to remove.
        if (state == null) {
            return;
        }

        TransactionMonitoringService.getTransactionMonitor().removeRequestContext();
    }

    @Override
    public String getName() {
        return "com.fenvetra.WebMethodsCorrelationInterceptor";
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public int getPriority() {
        return 9901;
    }

    /**
     * First calls getRequestFieldValue(String) on the protocol state with the given header-name
     * arguments. If that throws anything, it logs and falls back to getReqHdr(), then calls
     * getFieldValue(String) on the result. It returns null when the header is absent or both
     * lookups fail.
     */
    private Object getHeader(Object protocolState, Object invokedObject, String className, String methodName, Object[] paramValues, Object[] fieldValueParams) {
        Object header = null;
        try {
            header = ReflectionUtility.invokeMethod(protocolState, GET_REQUEST_FIELD_VALUE, Types.STRING_CLASS_ARRAY, fieldValueParams);
        } catch (Exception e) {
            logger.error("Request header not found in class " + protocolState.getClass() + " for " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues) + " ..... Error : " + e);

            // try getting the header from HTTPHeader class
            try {
                Object httpHeader = ReflectionUtility.invokeSimpleGetter(protocolState, GET_REQUEST_HEADER);
                if (httpHeader != null) {
                    header = ReflectionUtility.invokeMethod(httpHeader, GET_FIELD_VALUE, Types.STRING_CLASS_ARRAY, fieldValueParams);
                } else {
                    logger.debug("HTTP Header object is null ");
                }
            } catch (ReflectionException reflectionError) {
                // A ReflectionException from the fallback is logged only when isCached() is false;
                // either way the method returns null.
                if (!reflectionError.isCached()) {
                    logger.error("Error in getting header from HTTP Header class" + reflectionError);
                }
            }
        }
        return header;
    }

}
