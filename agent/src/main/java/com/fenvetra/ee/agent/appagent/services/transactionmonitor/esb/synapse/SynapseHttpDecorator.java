/*
 * Decorates the request object that the intercepted method returns. Header values come from the
 * transaction monitor's current transaction when there is one. Otherwise they are read as
 * properties of the msgContext field of the invoked object. A header is set only when its value is
 * non-null, and trace headers are set only while propagation is enabled. Reflection failures are
 * logged unless isCached() reports true, and they never leave this method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * <p>
 * Sets the correlation header and, if trace context propagation is enabled,
 * the traceparent and tracestate headers on the HTTP request returned by
 * Axis2HttpRequest.getRequest().
 * </p>
 */
@Singleton
public class SynapseHttpDecorator extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.SynapseHttpDecorator.ordinal();

    private static final String NAME = "com.fenvetra.SynapseHttpDecorator";
    private static final String DESC = "entry.custom.SynapseHttpDecorator";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.synapse.SynapseHttpDecorator");

    /**
     * Fetched once, when the instance is built, and used for every call after that.
     */
    private final ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
    /**
     * Builds the correlation header from the current transaction context.
     */
    private final ITransactionCorrelator txCorrelator = new TransactionCorrelatorInstance();

    /**
     * Checked twice: once when the trace header values are gathered, and again before they are
     * written.
     */
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public SynapseHttpDecorator(TraceContextConfiguration traceContextConfiguration) {
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        // The request to decorate is the return value, so it has to reach onMethodEndTracked.
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // No work at entry; decoration waits until the method has returned the request.
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable throwable,
            Object returnValue, int transformationId) {
        Object a2hr;
        // if null is returned, we've got a problem
        if ((a2hr = returnValue) == null) {
            logger.warn("Unexpected null return value from Axis2HttpRequest.getRequest()");
            return;
        }

        // the headers are taken
        // 1 - from the current transaction context, if there is one
        // 2 - otherwise from the properties of the message context
        // (msgContext.getProperty), i.e. the ones received on the synapse side
        // for the incoming request
        String correlationHeader = null;
        String traceparentHeader = null;
        String tracestateHeader = null;

        // get the current ctc from the tm
        ICurrentTransactionContext ctc = null;

        // A current transaction takes priority; the message-context properties are read only when
        // there is none.
        if ((ctc = txMonitor.getCurrentTransaction()) != null) {
            correlationHeader = txCorrelator.getCorrelationHeader(ctc);
            logger.debugParams("Using correlation header {} from CTC", new Object[] {correlationHeader});
            if (traceContextConfiguration.isPropagationEnabled()) {
                TraceContext traceContext = ctc.getTraceContext();
                // A transaction without a trace context leaves both trace values null, so only the
                // correlation header can be set.
                if (traceContext != null) {
                    traceparentHeader = traceContext.getTraceparent();
                    tracestateHeader = traceContext.getTracestate();
                    logger.debugParams("Using traceparent {} and tracestate {} from CTC", new Object[] {traceparentHeader, tracestateHeader});
                }
            }
        } else {
            Object msgContext;
            try {
                // Reads the field named msgContext of the invoked object by reflection, so a
                // change to that field's name lands in the catch below.
                msgContext = ReflectionUtility.getField(invokedObject, "msgContext");

                if (msgContext == null) {
                    logger.warn("Unexpected null msgContext field on Axis2HttpRequest object");
                } else {
                    correlationHeader = (String) ReflectionUtility.invokeMethod(msgContext, "getProperty", Types.STRING_CLASS_ARRAY,
                            CorrelationHeader.getCorrelationHeaderObjectArray());
                    if (logger.isDebugEnabled()) {
                        logger.debugParams("Found correlation header {} on message context {}", new Object[] {correlationHeader, msgContext.hashCode()});
                    }
                    if (traceContextConfiguration.isPropagationEnabled()) {
                        traceparentHeader = (String) ReflectionUtility.invokeMethod(msgContext, "getProperty", Types.STRING_CLASS_ARRAY,
                                TraceContext.TRACEPARENT_HEADER_OBJECT_ARRAY);
                        // tracestate is looked up only when a traceparent was found, which matches
                        // the rule used when writing below.
                        if (traceparentHeader != null) {
                            tracestateHeader = (String) ReflectionUtility.invokeMethod(msgContext, "getProperty", Types.STRING_CLASS_ARRAY,
                                    TraceContext.TRACESTATE_HEADER_OBJECT_ARRAY);
                            if (logger.isDebugEnabled()) {
                                logger.debugParams("Found traceparent {} and tracestate {} on message context {}",
                                        new Object[] {traceparentHeader, tracestateHeader, msgContext.hashCode()});
                            }
                        }
                    }
                }
            } catch (ReflectionException re) {
                if (!re.isCached()) {
                    logger.warn("Unexpected ReflectionException when trying access Axis2HttpRequest.msgContext and get headers", re);
                }
            }
        }

        // Example: with a transaction, the correlator's header is set as singularityheader; with
        // no transaction and no such property on the context, nothing is added.
        if (correlationHeader != null) {
            try {
                ReflectionUtility.invokeMethod(a2hr, "setHeader", Types.STRING_STRING_CLASS_ARRAY,
                        new String[] {"singularityheader", correlationHeader});
                logger.debugParams("Set correlation header {} on downstream Synapse HTTP request", new Object[] {correlationHeader});
            } catch (ReflectionException re) {
                if (!re.isCached()) {
                    logger.warn("Unexpected ReflectionException from HttpRequest.setHeader()", re);
                }
            }
        } else {
            logger.debug("Correlation header is null; not decorating HTTP request");
        }
        // Both conditions are needed, because in the transaction branch traceparent can be read
        // even when the message-context branch would leave it null.
        if (traceContextConfiguration.isPropagationEnabled() && traceparentHeader != null) {
            try {
                ReflectionUtility.invokeMethod(a2hr, "setHeader", Types.STRING_STRING_CLASS_ARRAY, 
                    new String[] {"traceparent", traceparentHeader});
                // If setting traceparent throws, the jump to catch also skips tracestate, so
                // tracestate is never sent alone.
                if (tracestateHeader != null) {
                    ReflectionUtility.invokeMethod(a2hr, "setHeader", Types.STRING_STRING_CLASS_ARRAY,
                        new String[] {"tracestate", tracestateHeader});
                }
            } catch (ReflectionException re) {
                if (!re.isCached()) {
                    logger.warn("Unexpected reflection exception from HttpRequest.setHeader()", re);
                }
            }
        }
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

}
