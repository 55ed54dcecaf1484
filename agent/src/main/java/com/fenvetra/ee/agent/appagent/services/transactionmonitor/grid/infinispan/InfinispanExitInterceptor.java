/*
 * Sending-side interceptor for Infinispan remote command calls. It tracks each call as a CUSTOM
 * exit with metrics and response-time and error reporting. It also writes correlation and trace
 * headers into the outgoing command so that InfinispanEntryInterceptor can restore them on the
 * other node. Parameters are used by position: paramValues[0] is the address object given to
 * InfinispanExitCall, and paramValues[1] is the command that DistributedExecuteCommand decorates.
 * Correlation and host resolution both run at method begin, before the invoked method runs.
 * Nothing is tracked while InfinispanConfiguration is disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class InfinispanExitInterceptor extends AFastTransactionExitPointInterceptor
{

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.InfinispanExitInterceptor");


    private final static String NAME = "com.fenvetra.InfinispanExitInterceptor";
    private final static String DESC = "exit.InfinispanExitInterceptor";
    private final static int ID = FastInterceptorClassRegistry.Id.InfinispanExitInterceptor.ordinal();

    /**
     * One correlator serves every call, because this interceptor is a singleton.
     */
    private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();
    private final InfinispanConfiguration infinispanConfiguration;

    @Inject
    public InfinispanExitInterceptor(InfinispanConfiguration infinispanConfiguration)
    {
        this.infinispanConfiguration = infinispanConfiguration;
    }


    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // When disabled, super never runs, so no exit call is created and no header is written.
        if (!infinispanConfiguration.isEnabled())
        {
            return null;
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }


    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall)
    {
        // A new resolver is created for each call; it has no instance fields, only a static
        // logger.
        return new InfinispanBackendResolver();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId)
    {
        // Correlation runs at begin so the header is already in the command when the invoked
        // method sends it; it is not repeated at end.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId)
    {
        return false;
    }


    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext ctc, int transformationId)
    {
        String correlationHeader = txCorrelator.getCorrelationHeader(ctc);

        // ReplicableCommand
        Object replicableCommand = paramValues[1];
        DistributedExecuteCommand.addCorrelationHeaderToKeySet(logger, replicableCommand, correlationHeader);
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext)
    {
        // If there are fewer than two parameters or no command, the method returns quietly and no
        // trace header is written.
        if (paramValues == null || paramValues.length < 2) return;

        Object replicableCommand = paramValues[1];
        if (replicableCommand == null) return;

        String traceparentHeader = traceContext.getTraceparent();
        if (traceparentHeader == null) return;
        DistributedExecuteCommand.addTraceparentHeaderToKeySet(logger, replicableCommand, traceparentHeader);

        String tracestateHeader = traceContext.getTracestate();
        // tracestate is written only after a traceparent; a null traceparent skips both, which
        // matches the reader, since it ignores tracestate when no traceparent is present.
        if (tracestateHeader == null) return;
        DistributedExecuteCommand.addTracestateHeaderToKeySet(logger, replicableCommand, tracestateHeader);
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail)
    {
        // Nothing to do in current implementation
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        // Returns true so that paramValues is available at begin, where createCurrentExitCall and
        // the propagate methods index it by position.
        return true;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // The first argument is stored as is; converting it to an address string waits until the
        // resolver asks for it.
        return new InfinispanExitCall(this, paramValues[0]);
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }

    @Override
    protected boolean isMetricsReporter()
    {
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter()
    {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall)
    {
        // Host resolution runs at begin, so InfinispanBackendResolver reads the address before the
        // invoked method runs.
        return true;
    }
}
