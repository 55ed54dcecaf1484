/*
 * Intercepts delivery of an event bus message to a handler and, when enabled, rebuilds the
 * caller's transaction context from headers on the message at argument index 1. When propagation
 * is enabled, trace context headers are applied first. A correlation header, if present, is then
 * set up, tracked entry handling runs through the POJO entry base class, and its result is merged
 * with whether this call owns the correlation. A message without a correlation header is not
 * tracked. Snapshot display names add a POJO class mapping before the base handling.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry-point interceptor for Vertx-Message messages. Also includes correlation handling for inbound messages.
 */
@Singleton
public class VertxMessageEntryInterceptor extends APOJOEntryPointInterceptor {
    private static final String INTERCEPTOR = "VertxMessageEntryInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.vertx.message." + INTERCEPTOR;
    /**
     * The numeric id is the ordinal of the registry enum constant, so reordering that enum changes
     * the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxMessageEntryInterceptor.ordinal();

    private final ITransactionMonitor transactionMonitor;
    private final VertxMessageEntryConfiguration vertxMessageEntryConfiguration;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public VertxMessageEntryInterceptor(ATEPConstructorArgs args, VertxMessageEntryConfiguration configuration) {
        transactionMonitor = args.getTransactionMonitor();
        vertxMessageEntryConfiguration = configuration;
        traceContextConfiguration = args.getTraceContextConfiguration();
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    /**
     * Returns the unique name of the interceptor.
     *
     * @return interceptor name.
     */
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.vertx.message." + INTERCEPTOR;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // With the switch off, no headers are read and no state is returned.
        if (!vertxMessageEntryConfiguration.isEnabled()) {
            return null;
        }
        // Deliveries with fewer than two arguments have no message to read, so they are only
        // logged.
        if (paramValues == null || paramValues.length < 2) {
            logger.warn("Error in retrieving the parameter values.");           
        } else {
            Object vertxRequest = paramValues[1];


            // Trace context is set up only when a traceparent header exists; a tracestate header
            // on its own is ignored.
            if (traceContextConfiguration.isPropagationEnabled()) {
                String traceparentHeader = VertxMessageReflectorUtils.getTraceparentHeader(vertxRequest);
                if (traceparentHeader != null) {
                    String tracestateHeader = VertxMessageReflectorUtils.getTracestateHeader(vertxRequest);
                    transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                }
            }


            boolean ownsCRC;
            String header = VertxMessageReflectorUtils.getCorrelationHeader(logger, vertxRequest);
            logger.debugParams("Header read = {}", new Object[]{header});
            // Base entry handling runs only when a correlation header exists; without one, null is
            // returned even if trace context was just set up.
            if (header != null) {
                ownsCRC = transactionMonitor.setUpCorrelation(header);
                // The ownership flag from setUpCorrelation is merged into the state object from
                // the base class, and the merged value is what this call returns.
                return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject,className, methodName, paramValues, transformationId), ownsCRC);
            }
        }

        return null;
    }


    /**
     * @param invokedObject the message listener handler (io.vertx.core.eventbus.impl.HandlerRegistration instance).
     * @param className Name of the intercepted class.
     * @param methodName Name of the intercepted method.
     * @param paramValues Array of the parameters. Index 1 holds the message - io.vertx.core.eventbus.impl.MessageImpl instance.
     * @return true if message has header info, else false.
     */
    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className,
            String methodName, Object[] paramValues) {

        // There is no length or null check here, so a call with fewer than two arguments throws
        // instead of returning false.
        Object vertxRequest = paramValues[1]; 

        String correlationHeader = VertxMessageReflectorUtils.getCorrelationHeader(logger, vertxRequest);
        // Both a null header and an empty header count as not found.
        return !StringOperations.isEmpty(correlationHeader);
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext,
            String className, IMatchPointPayload payload) {
        // The snapshot service comes from the static transaction monitor rather than the injected
        // one, and the class is mapped to its own name under the POJO call type before the base
        // display name is added.
        ITransactionSnapshotService snapshotService = TransactionMonitoringService.getTransactionMonitor().getSnapshotService();
        snapshotService.addClassMapping(className, CallType.POJO, className);
        super.addDisplayNameForSnapshot(btContext, className, payload);
    }

}
