/*
 * Entry interceptor for a broker trigger's processMessage call, whose first argument is the
 * incoming message. Before handing over to the inherited entry-point logic, it reads the trace
 * headers from the message when trace propagation is enabled, reads the correlation header, and
 * registers what it finds with the transaction monitor. Whether this call took ownership of the
 * correlation is merged into the state object returned by the superclass, so the returned state
 * carries both.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BrokerEntry extends APOJOEntryPointInterceptor {

    private static final String NAME = "com.fenvetra.BrokerEntry";
    private static final String DESC = "entry." + BrokerEntry.class.getSimpleName();
    private final static int ID = FastInterceptorClassRegistry.Id.WebMethodsBrokerEntry.ordinal();

    private final ITransactionMonitor txMonitor;

    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public BrokerEntry(ATEPConstructorArgs args) {
        super(args);
        txMonitor = args.getTransactionMonitor();
        traceContextConfiguration = args.getTraceContextConfiguration();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // paramValues[0] is the IMessage argument matched by the rule in BrokerRuleApplier.
        Object iMessage = paramValues[0];
        if( traceContextConfiguration.isPropagationEnabled()) {
            String traceparentHeader = DispatcherMessageUtils.getTraceparentHeader(logger , iMessage);
            // tracestate is only read and applied when a traceparent header exists; without
            // traceparent no trace context is set up.
            if( traceparentHeader != null ) {
                String tracestateHeader = DispatcherMessageUtils.getTracestateHeader(logger, iMessage);
                txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
            }
        }

        String correlationHeader = DispatcherMessageUtils.getCorrelationHeader(logger ,iMessage);
        // Stays false when the message has no correlation header, so the merged state then records
        // no ownership; correlation setup here is not gated by BrokerConfig.
        boolean ownsCrc = false;
        if ( correlationHeader != null ) {
            ownsCrc = txMonitor.setUpCorrelation(correlationHeader);
        }
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId) , ownsCrc);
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
        return "com.fenvetra.tm.webmethods.BrokerEntry";
    }

}
