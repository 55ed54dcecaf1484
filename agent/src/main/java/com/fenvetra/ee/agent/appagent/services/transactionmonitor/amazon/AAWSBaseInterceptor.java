package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Base class for all Interceptors around AWS clients
 */
public abstract class AAWSBaseInterceptor extends AFastTransactionExitPointInterceptor {

    private final AGenericExitTypeBackendResolver backendResolver;

    public AAWSBaseInterceptor(){

        // Looks up the generic delegate registered under "Amazon Web Services", the same name
        // getExitPointName returns. The constructor fails if that delegate is absent or is not an
        // AGenericExitPointDelegate.
        IExitPointDelegate iExitPointDelegate = TransactionMonitoringService
                .getGenericExitPointDelegates()
                .get("Amazon Web Services");

        // One resolver is cached per interceptor instance and returned for every call.
        backendResolver  = ((AGenericExitPointDelegate)iExitPointDelegate).getBackendResolver();
    }

    /**
     * As part of creating a CurrentExitCall we populate call specific data here.
     * This is only up-stream/client side data, none of the downstream/service side
     * data is available yet
     *
     * @param btContext                            - Context data available for this BT
     * @param aFastTransactionExitPointInterceptor - Interceptor of this call
     * @param invokedObject                        - Object on which this call is made
     * @param className                            - ClassNAme of Object
     * @param methodName                           - Method which was invoked
     * @param paramValues                          - Method Params passed to this method
     * @return Relevant details about this backend call
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Only the client object is stored here. Endpoint and service name are read from it lazily
        // by reflection when first asked for.
        AWSCurrentExitCall awsCurrentExitCall = new AWSCurrentExitCall(this);
        awsCurrentExitCall.setClient(invokedObject);

        return awsCurrentExitCall;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    /**
     * The backend is resolved on method begin.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
         // The backend is resolved when the method begins, so identity comes from the client only,
         // never from the result or exception.
         return true;
    }

    /**
     *
     * @param invokedObject           - Object on which this call in being made
     * @param methodName              - Method which was invoked
     * @param paramValues             - Method Params passed to this method
     * @param thrownException         - Any exception/errors encountered during this call
     * @param returnValue             - Any return value received by the caller
     * @param context                 - Access to Environment Data
     * @param exitCall                - All static call related information about this exit call
     * @return the shared AWS backend resolver
     */
    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        return backendResolver;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // AWS calls carry no correlation, so propagateTransactionContext is expected never to be
        // reached. It throws if called.
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        // Correlation is off at method end as well, matching the begin side.
        return false;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
        throw new UnsupportedOperationException("Does not support correlation");
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        // Trace context is not propagated for AWS calls; this throws if invoked.
        throw new UnsupportedOperationException("Does not trace context propagation");
    }

    @Override
    protected abstract void addBackendCallDetailsForSnapshot(CurrentExitCall exitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall snapshotExitCall);

    @Override
    protected String getExitPointName() {
        return "Amazon Web Services";
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Reported as a CUSTOM exit type, named "Amazon Web Services".
        return TransactionExitPointType.CUSTOM;
    }
}
