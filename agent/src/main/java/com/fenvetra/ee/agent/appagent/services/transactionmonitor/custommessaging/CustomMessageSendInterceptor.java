/*
 * Intercepts custom message sends as CUSTOM_ASYNC backend calls and writes a correlation header
 * into the outgoing message through the shared IPayloadDecorator. The decorator supplies the
 * service name that names the backend, both for the resolver and for snapshot details, and it
 * stores the header. When downstream transaction detection is off, tracking is skipped and only a
 * disabling header is written, so downstream tiers turn it off too. A call with no invoked object
 * gets no resolver, header or snapshot detail.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.custommessaging;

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
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.enums.EnumHelper;

@Deprecated
public class CustomMessageSendInterceptor extends ATransactionExitPointInterceptor {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomMessageSendInterceptor");
    private static final String NAME = "com.fenvetra.CustomMessageSendInterceptor";
    private static final String DESCRIPTION = "exit.custom.MessageSend";
    /**
     * Shared by every instance; getBackendResolver, propagateTransactionContext and
     * addBackendCallDetailsForSnapshot call it directly once the invoked object is non-null.
     */
    private static IPayloadDecorator payloadDecorator;
    /**
     * Read once per instance at construction, so a later change to the logger level doesn't alter
     * debug output of an existing interceptor.
     */
    private final boolean isDebug = logger.isDebugEnabled();

    @Override
    public void onMethodBeginTracked(MethodExecutionEnvironment env) {
        // When detection is off, super is not called, so no exit call is tracked here. The null
        // context makes propagateTransactionContext write the disabling header.
        if(TransactionMonitoringService.getTransactionMonitor().isDownstreamTransactionDetectionDisabled()) {
            // we still have to add correlation header even if transaction detection is disabled to disable on all downstream tiers
            propagateTransactionContext(env, null);
        } else {
            super.onMethodBeginTracked(env);
        }
    }

    @Override
    protected IBackendResolver getBackendResolver(MethodExecutionEnvironment methodEnv,
        IRequestDataStore context) {
        // With no invoked object there is no message to name, so no resolver is returned.
        if(methodEnv.getInvokedObject() == null)
            return null;

        String serviceName = payloadDecorator.getIdentifyingServiceName(methodEnv);
        return new CustomBackendResolver(serviceName);
    }

    protected void propagateTransactionContext(MethodExecutionEnvironment env,
        ICurrentTransactionContext context) {

        if(isDebug) {
            logger.debug("Entering CustomMessageSendInterceptor : propagateTransactionContext for method - " + env);
        }

        if(env.getInvokedObject() == null)
            return;
        // With a context, the header combines this interceptor's exit point type and its name from
        // EnumHelper, the current exit call's component ID and exit component, and the correlated
        // exit-call counter. With a null context it is the disabling header.
        String transactionHeader =
            (context !=null ? TransactionCorrelator.getCorrelationHeader(context, getExitPointType(),
                EnumHelper.getName(getExitPointType(), getExitPointType()), context.getCurrentExitCall().getComponentID()
                , context.getCorrelatedExitCallCounter(), false, false, context.getCurrentExitCall().getExitComponent(),
                false, TransactionMonitoringService.getTransactionMonitor(), TransactionMonitoringService.getTransactionMonitor().getConfigChannel())
                : TransactionCorrelator.getDisablingCorrelationHeader());

        payloadDecorator.addHeaderToPayload(env, transactionHeader);
    }

    /**
     * Left empty, so nothing is added to the payload for trace context; only the correlation
     * header travels with the message.
     */
    protected void propagateTraceContext(MethodExecutionEnvironment env,
        TraceContext traceContext) {
    }

    protected boolean isBackendCallMarker() {
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env,
        SnapshotExitCall exitCallDetail) {

        if(isDebug) {
            logger.debug("In CustomMessageSendInterceptor :: addBackendCallDetailsForSnapshot - for custom message sender " + env);
        }

        if(env.getInvokedObject() == null)
            return;

        String serviceName = payloadDecorator.getIdentifyingServiceName(env);
        // The snapshot detail is the same decorator-supplied service name that getBackendResolver
        // uses to identify the backend.
        exitCallDetail.setDetailString(serviceName);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    @Override
    protected boolean isTransactionCorrelator() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin() {
        return true;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

}
