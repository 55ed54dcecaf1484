/*
 * Intercepts a Tibco RV message send as a JMS exit call and writes correlation data into the
 * outgoing message. onMethodBeginTracked chooses the path. When downstream detection is disabled,
 * it only stamps a disabling header. Otherwise it defers to the base exit-point interceptor,
 * configured through the flag overrides and TibcoBackendResolver. Both header writers treat the
 * first call argument as the message and add string fields by reflectively calling its add(String,
 * Object) method. The same argument supplies the send subject for snapshots.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.tibco;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.enums.EnumHelper;

public class TibcoRVMessageSendInterceptor extends ATransactionExitPointInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TibcoRVMessageSendInterceptor");
    private static final String NAME="TibcoRVMessageSendInterceptor";
    private static final String DESCRIPTION="exit.tibco.RVMessageSend";

    @Override
    public void onMethodBeginTracked(MethodExecutionEnvironment env) {
        // Passing a null context makes propagateTransactionContext write the disabling header, and
        // the base class's tracking is skipped entirely on this path.
        if(TransactionMonitoringService.getTransactionMonitor().isDownstreamTransactionDetectionDisabled()) {
            //when downstream transaction detection is disabled we propagate the disabling correlation header
            //that way correlating downstream agents know not to correlate up.
            propagateTransactionContext(env, null);
        }
        else {
            super.onMethodBeginTracked(env);
        }
    }

    @Override
    protected boolean isMetricsReporter() {
        //For tibco this is an exit call.

        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin() {
        return true;
    }

    @Override
     protected IBackendResolver getBackendResolver(MethodExecutionEnvironment env, IRequestDataStore context) {
        // A new resolver is built per call because it captures that call's send subject in its
        // constructor; the request data store is not used.
        return new TibcoBackendResolver(env);
    }

    @Override
    protected boolean isTransactionCorrelator() {
        return true;
    }

    @Override
    protected void propagateTransactionContext(MethodExecutionEnvironment env, ICurrentTransactionContext context) {
        try {
            logger.debugParams("Entering TibcoSendInterceptor : propagateTransactionContext for method - {}", new Object[]{env});
            // With no invoked object the method returns before touching the arguments, so no
            // header is added.
            if(env.getInvokedObject() == null) {
                return;
            }
            Object messageObj = env.getParamValues()[0];
            TransactionExitPointType exitType = getExitPointType();
            String transactionHeader = null;
            // A live context yields a full correlation header built from the current exit call's
            // component id, exit component and correlated call counter. A null context, as passed
            // from onMethodBeginTracked, yields the disabling header instead.
            if(context != null) {
                transactionHeader = TransactionCorrelator.getCorrelationHeader(context, exitType, EnumHelper.getName(exitType, exitType),
                context.getCurrentExitCall().getComponentID(), context.getCorrelatedExitCallCounter(), false, false,
                context.getCurrentExitCall().getExitComponent(), false,
                TransactionMonitoringService.getTransactionMonitor(),
                TransactionMonitoringService.getTransactionMonitor().getConfigChannel());
            } else {
                transactionHeader = TransactionCorrelator.getDisablingCorrelationHeader();
            }
            // The header goes under the fixed field name "singularityheader". If the message lacks
            // an add(String, Object) method or any step throws, the error is printed to the
            // console and logged, and the method returns normally without a header.
            ReflectionUtility.invokeMethod(messageObj, "add", Types.STRING_OBJECT_CLASS_ARRAY, new Object[]{"singularityheader", transactionHeader});
            logger.debugParams("Exiting TibcoSendInterceptor : propagateTransactionContext - setting transactionHeader [{}]", new Object[]{transactionHeader});
        } catch (Exception e) {
            e.printStackTrace(Console.out());
            logger.warn("Error correlating transaction", e);
        }
    }

    @Override
   protected void propagateTraceContext(MethodExecutionEnvironment env, TraceContext traceContext) {
        // Unlike propagateTransactionContext, this checks for a missing or null first argument and
        // returns quietly instead of relying on a catch block.
        Object[] paramValues = env.getParamValues();
        if (paramValues == null || paramValues.length < 1) {
            return;
        }
        Object messageObj = paramValues[0];
        if (messageObj == null) {
            return;
        }
        try {
            // traceparent is written first and tracestate only after it, so a message never
            // carries tracestate without traceparent; a null tracestate simply stops after
            // traceparent.
            String traceparentHeader = traceContext.getTraceparent();
            if (traceparentHeader == null) {
                return;
            }
            ReflectionUtility.invokeMethod(messageObj, "add", Types.STRING_OBJECT_CLASS_ARRAY, new Object[]{"traceparent", traceparentHeader});
            String tracestateHeader = traceContext.getTracestate();
            if (tracestateHeader == null) {
                return;
            }
            ReflectionUtility.invokeMethod(messageObj, "add", Types.STRING_OBJECT_CLASS_ARRAY, new Object[]{"tracestate",
                tracestateHeader});
        } catch (ReflectionException e) {
            // Only ReflectionException is caught here, so other runtime exceptions from the
            // reflective calls propagate to the caller.
            logger.warn("Error propagating headers", e);
        }
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCallDetail) {
        try {
            // Reads the subject with the same getter TibcoBackendResolver uses, so the snapshot
            // detail shows the same destination; failures are logged and leave the detail unset.
            String destinationName  = (String) ReflectionUtility.invokeSimpleGetter(env.getParamValues()[0], TibcoBackendResolver.GET_SEND_SUBJECT_METHOD);
            exitCallDetail.setDetailString(destinationName);
        } catch(Exception ex) {
            logger.warn("Error getting destination name", ex);
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
