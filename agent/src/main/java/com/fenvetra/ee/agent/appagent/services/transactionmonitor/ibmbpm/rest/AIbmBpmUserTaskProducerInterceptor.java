/*
 * Base for BPM user-task producer interceptors. It wraps ActivityInProcessProducerInterceptor with
 * the same disable switch as the consumer side and keeps the TransactionMonitor taken from
 * ATEPConstructorArgs. Begin and end callbacks pass through to the parent only while in-process
 * correlation is enabled. isContinuationInfoTracked uses the monitor to remove the correlation
 * instance for the payload and always reports false. Subclasses supply the logger, description,
 * name, interceptor id and payload extraction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.KeyComparison;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

public abstract class AIbmBpmUserTaskProducerInterceptor extends ActivityInProcessProducerInterceptor
{
    /**
     * Protected so subclasses can reach the monitor; in this class it is the target of the
     * correlation-instance removal in isContinuationInfoTracked.
     */
    protected final TransactionMonitor txMonitor;
    private final IbmBpmUserTaskBTInProcessCorrelationConfiguration ibmBpmUserTaskBTInProcessCorrelationConfiguration;

    public AIbmBpmUserTaskProducerInterceptor(Lazy<TransactionMonitoringService> tms,
                                              ATEPConstructorArgs args,
                                              IbmBpmUserTaskBTInProcessCorrelationConfiguration ibmBpmUserTaskBTInProcessCorrelationConfiguration

                                              )
    {
        super(tms);
        this.txMonitor = args.getTransactionMonitor();
        this.ibmBpmUserTaskBTInProcessCorrelationConfiguration = ibmBpmUserTaskBTInProcessCorrelationConfiguration;
    }

    public abstract IADLogger getLogger();
    public abstract String getDescription();
    public abstract String getName();
    public abstract int getInterceptorId();

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int methodId)
    {
        // While disabled, the parent's begin logic never runs and the end callback receives null
        // as its state.
        if (this.ibmBpmUserTaskBTInProcessCorrelationConfiguration.isDisabled()) return null;

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, methodId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnVal, int methodId)
    {
        // This check is independent of the begin result, so the end call follows the flag as it
        // stands at that moment.
        if (this.ibmBpmUserTaskBTInProcessCorrelationConfiguration.isDisabled()) return;

        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnVal, methodId);
    }

    @Override
    protected abstract Object extractPayload(CustomActivityContext cxt, Object invokedObject, String className, String methodName, Object[] paramValues, Object state, int methodId);

    @Override
    protected boolean isContinuationInfoTracked(Object payload, KeyComparison keyComparison)
    {
        // Removal happens on every call, whatever the key comparison. The false result is fixed,
        // so callers never see this payload's continuation as tracked.
        CustomActivityUtil.removeInstanceForCorrelation(this.txMonitor, payload, keyComparison);
        return false;
    }
}
