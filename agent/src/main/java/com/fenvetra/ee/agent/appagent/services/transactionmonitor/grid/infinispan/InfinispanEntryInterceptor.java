/*
 * Receiving-side interceptor that treats the invoked object as the Infinispan command and restores
 * the context that InfinispanExitInterceptor wrote into its keys. If tracking is enabled and trace
 * propagation is on, traceparent and tracestate set up the trace context. The correlation header
 * then sets up correlation, and the inherited entry-point tracking starts. Whether correlation is
 * owned is folded into the returned state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class InfinispanEntryInterceptor extends APOJOEntryPointInterceptor
{

    private final static String NAME = "com.fenvetra.InfinispanEntryInterceptor";
    private final static String DESC = "entry.InfinispanEntryInterceptor";
    private final static int ID = FastInterceptorClassRegistry.Id.InfinispanEntryInterceptor.ordinal();

    private final TransactionMonitor transactionMonitor;
    private final InfinispanConfiguration infinispanConfiguration;

    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public InfinispanEntryInterceptor(ATEPConstructorArgs args, InfinispanConfiguration infinispanConfiguration)
    {
        super(args);
        // The transaction monitor and trace settings come from the shared constructor arguments;
        // only the Infinispan switch is injected separately.
        this.transactionMonitor = args.getTransactionMonitor();
        this.traceContextConfiguration = args.getTraceContextConfiguration();
        this.infinispanConfiguration = infinispanConfiguration;
    }


    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // When disabled, the method returns null before any header is read and before super runs.
        if (!infinispanConfiguration.isEnabled())
        {
            return null;
        }

        if (traceContextConfiguration.isPropagationEnabled()) {
            // tracestate is read only when a traceparent is present, so a tracestate on its own is
            // ignored; setUpTraceContext may still receive a null tracestate.
            String traceparentHeader = DistributedExecuteCommand.getTraceparentHeaderFromKeySet(logger, invokedObject);
            if (traceparentHeader != null)
            {
                String tracestateHeader = DistributedExecuteCommand.getTracestateHeaderFromKeySet(logger, invokedObject);
                transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
            }
        }

        String correlationHeader = DistributedExecuteCommand.getCorrelationHeaderFromKeySet(logger, invokedObject);
        // Without a correlation header the method returns before super.onMethodBeginTracked, so no
        // entry point starts, and a trace context set just above is not undone here.
        if (correlationHeader == null)
        {
            return null;
        }

        boolean ownsCrc = transactionMonitor.setUpCorrelation(correlationHeader);

        // The ownsCrc flag from setUpCorrelation is merged into the state object that super
        // returns, and that merged object is what this method returns.
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }


    public int getInterceptorId()
    {
        return ID;
    }


    @Override
    public String getName()
    {
        return NAME;
    }


    public String getDescription()
    {
        return DESC;
    }


    @Override
    public String getLoggerName()
    {
        return "com.fenvetra.InfinispanEntryInterceptor";
    }

}
