/*
 * Writes correlation and trace headers onto an outgoing WebSphere HTTP request. It uses reflection
 * to go from the intercepted connection object to its request message, then calls setHeader on
 * that message. When downstream transaction detection is turned off, method begin skips the base
 * class and writes a disabling correlation header directly. Otherwise the base class drives the
 * call and invokes the propagation hooks overridden here. The interceptor reports itself as a
 * correlator that neither reports metrics nor resolves the host at method begin, and reflection
 * failures are caught and logged rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class WASHttpCorelationInterceptor extends ATransactionExitPointInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.WASHttpCorelationInterceptor");

    /**
     * Name of this interceptor
     */
    private static final String NAME = "com.fenvetra.WASHttpCorelationInterceptor";

    /**
     * i18n key for the description of this interceptor
     */
    private static final String DESCRIPTION = "exit.http.websphere.Correlation";

    /**
     * The detection flag is read on every intercepted call, so switching it changes behaviour from
     * the next request on. Passing a null context sends propagateTransactionContext down its
     * disabling-header branch.
     */
    @Override
    public void onMethodBeginTracked(MethodExecutionEnvironment env) {
        if (TransactionMonitoringService.getTransactionMonitor().isDownstreamTransactionDetectionDisabled()) {
            propagateTransactionContext(env, null);
        } else {
            super.onMethodBeginTracked(env);
        }
    }

    /**
     * These three flags tell the base class which roles this interceptor takes: correlation on,
     * host resolution at method begin off, metrics reporting off.
     */
    @Override
    protected boolean isTransactionCorrelator() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin() {
        return false;
    }

    @Override
    protected boolean isMetricsReporter() {
        return false;
    }

    @Override
    protected void propagateTransactionContext(MethodExecutionEnvironment env, ICurrentTransactionContext context) {
        // A null context yields the disabling header, which is the path taken from
        // onMethodBeginTracked when detection is off. A non-null context builds the header from
        // that context and its current exit call.
        String transactionHeader = (context != null) ? TransactionCorrelator.getCorrelationHeader(context,
                context.getCurrentExitCall()) : TransactionCorrelator.getDisablingCorrelationHeader();
        try {
            Object httpOutboundChannelConnection = env.getInvokedObject();

            // The chain goes connection field httpOutSC, then its getRequest result, then
            // setHeader on that message; a failure at any step lands in the catch below and the
            // header is not written.
            Object httpOutSC = ReflectionUtility.getField(httpOutboundChannelConnection, "httpOutSC", true);
            Object httprequestmessage = ReflectionUtility.invokeSimpleGetter(httpOutSC, "getRequest");
            ReflectionUtility.invokeMethod(httprequestmessage, "setHeader", Types.STRING_STRING_CLASS_ARRAY,
                new Object[] { "singularityheader", transactionHeader });

            logger.debugParams("Propagating tx context for WAS webservice, corlation id: {}",
                new Object[] { transactionHeader });
        } catch (ReflectionException e) {
            // Only errors not flagged as cached are logged. The exception is swallowed in both
            // cases, so the intercepted call continues without the correlation header.
            if (!e.isCached()) {
                logger.error("Error while writing corelation header" + transactionHeader
                    + " for websphere webservice ", e);
            }
        }
    }

    @Override
    protected void propagateTraceContext(MethodExecutionEnvironment env, TraceContext traceContext) {
        // Unlike correlation propagation, every step here is checked for null and returns quietly.
        // A missing connection, service context, request message or traceparent leaves the request
        // untouched.
        Object httpOutboundChannelConnection = env.getInvokedObject();
        if (httpOutboundChannelConnection == null){
            return;
        }
        try {
            Object httpOutSC = ReflectionUtility.getField(httpOutboundChannelConnection, "httpOutSC", true);
            if (httpOutSC == null) return;
            Object httpRequestMessage = ReflectionUtility.invokeSimpleGetter(httpOutSC, "getRequest");
            if (httpRequestMessage == null) return;
            String traceparentHeader = traceContext.getTraceparent();
            // Headers are written in order: with no traceparent neither header is sent, and a null
            // tracestate leaves traceparent alone on the request.
            if (traceparentHeader == null)  return;
            ReflectionUtility.invokeMethod(httpRequestMessage, "setHeader", Types.STRING_STRING_CLASS_ARRAY, new Object[] { "traceparent", traceparentHeader });
            String tracestateHeader = traceContext.getTracestate();
            if(tracestateHeader == null)  return;
            ReflectionUtility.invokeMethod(httpRequestMessage , "setHeader", Types.STRING_STRING_CLASS_ARRAY , new Object[] { "tracestate", tracestateHeader });
        } catch (ReflectionException e) {
            if (!e.isCached()){
                logger.error("Error while writing trace context headers for websphere webservice ", e);
            }
        }
    }

    /**
     * Exit calls recorded through this interceptor are typed as HTTP.
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCallDetail) {
        throw new UnsupportedOperationException("Operation not supported");
    }

    @Override
    protected IBackendResolver getBackendResolver(MethodExecutionEnvironment env, IRequestDataStore context) {
        throw new UnsupportedOperationException("Operation not supported");
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
};
