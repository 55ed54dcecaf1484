/*
 * Forms the base for interceptors that record Cassandra CQL calls as custom exit calls named
 * "Cassandra CQL". The constructor looks up the generic exit-point delegate registered under that
 * same name and keeps its backend resolver, and getBackendResolver returns that resolver whatever
 * its arguments are. Transaction correlation is off at both method begin and method end, and both
 * propagation hooks are empty, so no transaction or trace context is written into outgoing CQL
 * requests. The final overrides fix this behaviour for all subclasses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class ACQLExitPointInterceptor extends AFastTransactionExitPointInterceptor {

    private final AGenericExitTypeBackendResolver backendResolver;

    public ACQLExitPointInterceptor() {
        // The registry entry for "Cassandra CQL" has to exist and be an AGenericExitPointDelegate.
        // Otherwise the cast or the getBackendResolver call throws, and the interceptor cannot be
        // constructed.
        IExitPointDelegate iExitPointDelegate = (IExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates().get("Cassandra CQL");
        AGenericExitPointDelegate exitPointDelegate = (AGenericExitPointDelegate) iExitPointDelegate;
        backendResolver = exitPointDelegate.getBackendResolver();
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Returning false keeps host resolution from happening at method begin.
        return false;
    }

    @Override
    protected final IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // The same resolver captured at construction is returned for every call; none of the call
        // arguments are consulted.
        return backendResolver;
    }

    @Override
    protected final boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    @Override
    protected final boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected final void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
    }

    /**
     * Unlike propagateTransactionContext, this hook is not final, so a subclass may add trace
     * propagation.
     */
    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
    }

    @Override
    protected final TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected final String getExitPointName() {
        // This name must stay equal to the registry key used in the constructor so that the
        // interceptor and its delegate describe the same exit point.
        return "Cassandra CQL";
    }

}
