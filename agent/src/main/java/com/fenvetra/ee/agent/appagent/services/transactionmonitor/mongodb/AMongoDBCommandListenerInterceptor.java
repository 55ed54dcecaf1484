/*
 * Provides the shared base for interceptors placed on MongoDB command listener callbacks. It turns
 * off transaction correlation at method begin and end for every transformation id, and it leaves
 * transaction and trace context propagation empty. It reports each exit call as a CUSTOM exit
 * point named "Mongo DB". Every exit call gets the same backend resolver, which the constructor
 * reads once from the generic exit-point delegate registered under that name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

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

public abstract class AMongoDBCommandListenerInterceptor extends AFastTransactionExitPointInterceptor implements MongoDBConstants
{

    /**
     * Read once in the constructor and shared by every call on this instance; getBackendResolver
     * returns it without looking at any of its arguments.
     */
    private final AGenericExitTypeBackendResolver backendResolver;

    protected AMongoDBCommandListenerInterceptor()
    {
        // The registry must already hold a delegate under the "Mongo DB" key when a subclass is
        // built. A missing entry fails on the getBackendResolver call below, and a delegate that
        // is not an AGenericExitPointDelegate fails the cast.
        IExitPointDelegate exitPointDelegate = (IExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates().get("Mongo DB");
        this.backendResolver = ((AGenericExitPointDelegate) exitPointDelegate).getBackendResolver();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId)
    {
        // Correlation is off for every transformation id, here and at method end alike.
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId)
    {
        return false;
    }

    /**
     * The body is empty for any arguments, so listener callbacks propagate no transaction context.
     */
    @Override
    protected void propagateTransactionContext(Object invokedObject,
                                               String className,
                                               String methodName,
                                               Object[] paramValues,
                                               Throwable thrownException,
                                               Object returnValue,
                                               ICurrentTransactionContext context,
                                               int transformationId)
    {

    }

    /**
     * Trace context is likewise never propagated from these callbacks.
     */
    @Override
    protected void propagateTraceContext(Object invokedObject,
                                         Object[] paramValues,
                                         Throwable thrownException,
                                         Object returnValue,
                                         TraceContext traceContext)
    {

    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        // CUSTOM type paired with the "Mongo DB" name, the same key the constructor uses to find
        // the delegate.
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName()
    {
        return "Mongo DB";
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject,
                                                      String className,
                                                      String methodName,
                                                      Object[] paramValues,
                                                      Throwable thrownException,
                                                      Object returnValue,
                                                      IRequestDataStore context,
                                                      CurrentExitCall exitCall)
    {
        return this.backendResolver;
    }
}
