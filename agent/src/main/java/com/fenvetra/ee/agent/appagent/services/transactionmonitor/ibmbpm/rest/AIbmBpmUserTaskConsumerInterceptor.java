/*
 * Base for BPM user-task consumer interceptors that adds an on/off gate to
 * ActivityInProcessConsumerInterceptor. Both tracking callbacks consult
 * IbmBpmUserTaskBTInProcessCorrelationConfiguration and skip the parent's work while in-process
 * correlation is disabled. Subclasses supply the logger name, description, name, interceptor id
 * and payload extraction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;

import dagger.Lazy;

public abstract class AIbmBpmUserTaskConsumerInterceptor extends ActivityInProcessConsumerInterceptor
{
    /**
     * The switch is read on every callback; its flag is volatile, so a property change shows up on
     * the next call on any thread.
     */
    private final IbmBpmUserTaskBTInProcessCorrelationConfiguration ibmBpmUserTaskBTInProcessCorrelationConfiguration;

    public AIbmBpmUserTaskConsumerInterceptor(Lazy<TransactionMonitoringService> tms,
                                              AsyncCorrelationADDRepository addContext,
                                              IbmBpmUserTaskBTInProcessCorrelationConfiguration ibmBpmUserTaskBTInProcessCorrelationConfiguration
                                              )

    {
        super(tms, addContext);
        this.ibmBpmUserTaskBTInProcessCorrelationConfiguration = ibmBpmUserTaskBTInProcessCorrelationConfiguration;
    }

    public abstract String getLoggerName();
    public abstract String getDescription();
    public abstract String getName();
    public abstract int getInterceptorId();

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int methodId)
    {
        // While disabled, the parent's begin logic is skipped and null is handed back as the state
        // for the end callback.
        if (this.ibmBpmUserTaskBTInProcessCorrelationConfiguration.isDisabled()) return null;

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, methodId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnVal, int methodId)
    {
        // The flag is read again here rather than inferred from the state, so a switch flipped
        // between begin and end decides the end call on its own.
        if (this.ibmBpmUserTaskBTInProcessCorrelationConfiguration.isDisabled()) return;

        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnVal, methodId);
    }

    @Override
    protected abstract Object extractPayload(CustomActivityContext cxt, Object invokedObject, String className, String methodName, Object[] paramValues, int methodId);
}
