/*
 * Shared base for interceptors of custom backend exit points. It reports metrics but does not act
 * as a transaction correlator or resolve the host at method begin, and it adds nothing to snapshot
 * exit-call details. Context propagation, trace propagation and backend-resolver lookup all throw
 * UnsupportedOperationException, so these interceptors support none of them. Subclasses only have
 * to supply the exit point type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class ACustomBackendInterceptor extends ATransactionExitPointInterceptor {
    
    @Override
    protected boolean isTransactionCorrelator() {
        return false;
    }
    
    @Override
    protected boolean isHostResolverOnMethodBegin() {
        return false;
    }

    @Override
    protected abstract TransactionExitPointType getExitPointType();
    
    @Override
    protected void propagateTransactionContext(MethodExecutionEnvironment env, ICurrentTransactionContext context) {
        // Throws on any call; no correlation header is written for these exit calls.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Intentionally empty: snapshot exit-call details are left unchanged.
     */
    @Override
    protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCallDetail) {
    }
    
    @Override
    protected IBackendResolver getBackendResolver(MethodExecutionEnvironment env, IRequestDataStore context) {
        // Throws on any call; a resolver for these custom backends is never provided here.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }


    @Override
    protected void propagateTraceContext(MethodExecutionEnvironment env, TraceContext traceContext) {
        // Throws on any call; trace context is never propagated from these exit points.
        throw new UnsupportedOperationException();
    }
}
