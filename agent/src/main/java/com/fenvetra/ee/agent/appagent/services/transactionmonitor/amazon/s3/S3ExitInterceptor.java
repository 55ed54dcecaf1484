/*
 * Specializes the fast exit-point interceptor for Amazon S3: each intercepted call gets an
 * S3CurrentExitCall built from its arguments, and backend resolution always goes to the shared
 * S3BackendResolver. The interceptor reports metrics and resolves the host at method begin, but
 * does no transaction correlation and propagates neither transaction nor trace context, so nothing
 * is added to the outgoing request. Snapshots get the bucket name as their detail string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.s3;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * <p>Exit point interceptor for Amazon S3 calls.</p>
 */
public class S3ExitInterceptor extends AFastTransactionExitPointInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.s3S3ExitInterceptor");


    private static final String NAME = "com.fenvetra.S3ExitInterceptor";
    private static final String DESC = "exit.amazon-s3";
    /**
     * The id is the ordinal of the registry enum constant, so reordering that enum changes the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.S3ExitInterceptor.ordinal();

    @Override
    protected CurrentExitCall createCurrentExitCall(final IBTContext btContext, final AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final int transformationId)
    {
        // Only the argument values are used; context, class, method and transformation id are
        // ignored.
        return new S3CurrentExitCall(paramValues, this);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Throwable thrownException, final Object returnValue, final IRequestDataStore context, final CurrentExitCall exitCall) {
        // The same resolver is returned for every call, whatever the arguments or outcome.
        return S3BackendResolver.getInstance();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(final int transformationId)
    {
        // Correlation is off at both method begin and end, which fits the empty propagation
        // methods below.
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(final int transformationId)
    {
        return false;
    }

    /**
     * Left empty: no transaction context is attached to S3 requests.
     */
    @Override
    protected void propagateTransactionContext(final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Throwable thrownException, final Object returnValue, final ICurrentTransactionContext context, final int transformationId)
    {

    }

    /**
     * Left empty: no trace context is attached to S3 requests either.
     */
    @Override
    protected void propagateTraceContext(final Object invokedObject, final Object[] paramValues, final Throwable thrownException, final Object returnValue, final TraceContext traceContext)
    {

    }

    @Override
    protected boolean isMetricsReporter()
    {
        // Exit calls from this interceptor feed metrics.
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall)
    {
        // Tied to isMetricsReporter, so switching metrics off also stops host resolution at method
        // begin.
        return isMetricsReporter();
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(final CurrentExitCall currentExitCall, final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Throwable thrownException, final Object returnValue, final SnapshotExitCall exitCallDetail)
    {
        // The type check leaves the snapshot detail unset for any other exit call type.
        if(currentExitCall instanceof S3CurrentExitCall) {
            exitCallDetail.setDetailString(currentExitCall.getDetailString());
        }
    }

    protected TransactionExitPointType getExitPointType()
    {
        // Matches the exit point type and "Amazon S3" subtype the backend resolver reports.
        return TransactionExitPointType.CUSTOM;
    }

    protected String getExitPointName()
    {
        return "Amazon S3";
    }


    protected IADLogger getLogger()
    {
        return logger;
    }


    public int getInterceptorId()
    {
        return ID;
    }

    public String getName()
    {
        return NAME;
    }


    public String getDescription()
    {
        return DESC;
    }

}
