/*
 * Supplies an in-process producer interceptor for async SDK exit calls with fixed choices instead
 * of per-transformation configuration. Correlation is always set up at method begin and never at
 * method end. A single activity context serves all transformation ids, and the payload is the
 * invoked object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncSdkExitInProcessProducerInterceptor extends ActivityInProcessProducerInterceptor
{
    private CustomActivityContext customActivityContext = CustomActivityContextHelper.createCustomActivityContext(
            null, true, false, null);

    @Inject
    public AsyncSdkExitInProcessProducerInterceptor(
            Lazy<TransactionMonitoringService> transactionMonitoringService)
    {
        super(transactionMonitoringService);
    }

    @Override
    protected boolean setupCorrelationOnMethodBegin(int transformationId)
    {
    	// Hard-wired to true and paired with false at method end, so correlation happens once,
    	// before the method body runs.
    	return true;
    }

    @Override
    protected boolean setupCorrelationOnMethodEnd(int transformationId)
    {
        return false;
    }

    /**
     * Returns the fixed activity context shared by all transformations.
     */
    @Override
    protected CustomActivityContext getCustomActivityContext(int transformationId)
    {
    	return customActivityContext;
    }

    @Override
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className, String methodName,
                                    Object[] paramValues, Object returnValue, int transformationId)
    {
        // The return value is ignored, which matches correlation at method begin, when no return
        // value exists yet.
        return invokedObject;
    }
}
