/*
 * Provides an in-process consumer interceptor for async SDK exit calls. It replaces the base
 * consumer's lookups with fixed answers: one activity context built at construction, the standard
 * root node, and the invoked object itself as payload. Every transformation id therefore sees
 * identical settings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;

import dagger.IncludeDependency;
import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * In-process consumer interceptor for async SDK exit calls, using a fixed activity context
 */
@Singleton
public class AsyncSdkExitInProcessConsumerInterceptor extends ActivityInProcessConsumerInterceptor
{
    /**
     * Built once per instance and returned for every transformation id, so all instrumented
     * methods share its settings.
     */
    private CustomActivityContext customActivityContext = CustomActivityContextHelper.createCustomActivityContext(
            null, true, false, null);

    @Inject
    public AsyncSdkExitInProcessConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                               @IncludeDependency AsyncCorrelationADDRepository asyncCorrelationADDRepository)
    {
        // Both dependencies go straight to the superclass; this class keeps no reference of its
        // own.
        super(transactionMonitoringService, asyncCorrelationADDRepository);
    }

    @Override
    protected CustomActivityContext getCustomActivityContext(int transformationId)
    {
        return customActivityContext;
    }

    @Override
    protected RootNode getRootNodeDefinition()
    {
        return RootNode.ROOT_NODE;
    }


    @Override
    protected Object extractPayload(CustomActivityContext activityContext,
                                    Object invokedObject,
                                    String className,
                                    String methodName,
                                    Object[] paramValues,
                                    int transformationId)
    {
        // The invoked object itself is the payload; parameters, class name and method name are
        // ignored.
        return invokedObject;
    }


}
