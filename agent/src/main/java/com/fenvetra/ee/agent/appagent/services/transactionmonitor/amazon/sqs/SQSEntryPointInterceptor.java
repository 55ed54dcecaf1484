/*
 * Starts a POJO business transaction when an SQS message is received, continuing the sender's
 * transaction. For each intercepted call it looks up the rule context for the transformation id
 * and uses its data gatherer config to pull the message out of the call. It then reads the trace
 * and correlation headers from the message attributes through MessageUtil. Trace context is set up
 * only when propagation is enabled and a traceparent exists, and without a correlation header no
 * transaction is started. The class is also its own config parser, handing the parsing to
 * SQSCustomInterceptorParser.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.ICustomInterceptorConfigParser;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomRuleConfigurationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public class SQSEntryPointInterceptor extends APOJOEntryPointInterceptor
        implements ICustomInterceptorConfigParser{
    /**
     * The id is an enum ordinal, so reordering the registry's Id constants changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SQSEntryPoint.ordinal();
    private static final String NAME = "com.fenvetra.SQSEntryPoint";
    private static final String DESC = "entry.amazon-sqs.SQSEntryPoint";
    private final ITransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;
    private final SQSCustomInterceptorParser customInterceptorParser;
    private final MessageUtil messageUtil;

    public SQSEntryPointInterceptor() {
        txMonitor = TransactionMonitoringService.getTransactionMonitor();
        customInterceptorParser = new SQSCustomInterceptorParser();
        messageUtil = new MessageUtil();
        // The injector may be absent; the trace context configuration then stays null, which
        // disables trace propagation in onMethodBeginTracked.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger == null) {
            traceContextConfiguration = null;
        } else {
            traceContextConfiguration = dagger.getTraceContextConfiguration();
        }
    }


    @Override
    public Object onMethodBeginTracked(Object invokedObject,
            String className, String methodName, Object[] paramValues,
            int transformationId) {


        SQSRuleContext ruleContext = CustomActivityUtil.getRuleContext(txMonitor, transformationId, SQSRuleContext.class);
        // The rule context is used without a null check, so each transformation id reaching this
        // method needs a registered SQSRuleContext.
        MethodInvocationDataGathererConfig payloadPointer = ruleContext.getDataGathererConfig();

        // Locate the received message via the configured data gatherer
        Object message = InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, null, payloadPointer);
        if (message == null) {
            logger.debug("Message object is null");
            return null;
        }

        if (traceContextConfiguration != null && traceContextConfiguration.isPropagationEnabled()) {
            String traceparent = messageUtil.getTraceparentHeader(logger, message);
            // tracestate is read only after a traceparent is found, and it may be null when passed
            // on.
            if (traceparent != null) {
                String tracestate = messageUtil.getTracestateHeader(logger, message);
                txMonitor.setUpTraceContext(traceparent, tracestate);
            }
        }

        String correlationHeader = messageUtil.getCorrelationHeader(logger, message);
        // Returning null here skips super.onMethodBeginTracked, so the base POJO entry-point
        // handling does not run for messages without a correlation header.
        if (correlationHeader == null) {
            logger.debug("Correlation header is null");
            return null;
        }

        // ownsCrc records the result of setting up correlation, and mergeStatus folds it into the
        // returned state together with the base class result.
        boolean ownsCrc = txMonitor.setUpCorrelation(correlationHeader);

        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName,
                                                                  paramValues, transformationId), ownsCrc);
    }

    @Override
    public String getEntryPointType() {
        // Reported as a POJO entry point, in line with the APOJOEntryPointInterceptor base.
        return "POJO";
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

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.amazon.sqsSQSEntryPoint";
    }

    @Override
    public ATransformationRuleContext parse(CustomRuleConfigurationContext configContext) {
        // Delegating means this interceptor's rules are parsed into the SQSRuleContext objects
        // that onMethodBeginTracked later looks up.
        return customInterceptorParser.parse(configContext);
    }
}
