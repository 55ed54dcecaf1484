/*
 * Base for interceptors that track outgoing RMI calls as transaction exit points. Subclasses
 * supply how to find the remote server and which bean and method is invoked. On method begin, a
 * correlating interceptor with downstream detection disabled only propagates the transaction
 * context; otherwise the parent's full exit-point tracking runs. Backend resolution and snapshot
 * details both read one RMIServerInfo, which is resolved on first use and then kept in the
 * instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class ARMIExitPointInterceptor extends ATransactionExitPointInterceptor
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi." + ARMIExitPointInterceptor.class.getSimpleName());

    private RMIServerInfo info = null;
    /**
     * Taken from the monitoring service by the no-argument constructor, or from the constructor
     * arguments otherwise.
     */
    protected final ITransactionMonitor txMonitor;

    public ARMIExitPointInterceptor()
    {
        txMonitor = TransactionMonitoringService.getTransactionMonitor();
    }

    public ARMIExitPointInterceptor(AFTEPConstructorArgs constructorArgs)
    {
        super(constructorArgs);
        txMonitor = constructorArgs.getTransactionMonitor();
    }

    protected boolean isHostResolverOnMethodBegin()
    {
        return true;
    }

    public void onMethodBeginTracked(MethodExecutionEnvironment env)
    {
        // In this case the parent's exit-call tracking is skipped entirely, and only the
        // transaction context is passed along, with null as the second argument.
        if (isTransactionCorrelator() && txMonitor.isDownstreamTransactionDetectionDisabled())
        {
            propagateTransactionContext(env, null);
        }
        else
        {
            super.onMethodBeginTracked(env);
        }
    }

    protected IBackendResolver getBackendResolver(MethodExecutionEnvironment env, IRequestDataStore context)
    {
        // Each call builds a new resolver, and constructing it also sets the server URL as the
        // current exit call's context when an exit call exists.
        return new RMIBackendResolver(env, getRMIServerInfo(env), txMonitor.getCurrentExitCall());
    }

    protected boolean isMetricsReporter()
    {
        return true;
    }

    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.RMI;
    }

    protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCallDetail)
    {
        // Resolving here as well means the snapshot works even if getBackendResolver has not run
        // first for this instance.
        RMIServerInfo info = getRMIServerInfo(env);

        String invokedBeanAndMethod = getInvokedBeanAndMethod(env);
        // The bean and method go under TARGET and the server URL under URL, while the bean and
        // method alone become the detail string.
        NameValuePair[] pairs = new NameValuePair[] {
          new NameValuePair(RMIExitCallConstants.TARGET.name(), invokedBeanAndMethod),
          new NameValuePair(RMIExitCallConstants.URL.name(), info.getServerURL())
        };

        exitCallDetail.setProperties(pairs);
        exitCallDetail.setDetailString(invokedBeanAndMethod);
        // The guard avoids building the message string when debug output is off.
        if (logger.isDebugEnabled()) {
            String detail = invokedBeanAndMethod + " at " + info.getServerURL();
            logger.debug("In " +  getClass().getSimpleName() +  " - Remote call exit call detail :" + detail);
        }
    }
    
    /**
     * Text naming the remote bean and method, used for the TARGET property and the snapshot detail
     * string.
     */
    protected abstract String getInvokedBeanAndMethod(MethodExecutionEnvironment env);

    private RMIServerInfo getRMIServerInfo(MethodExecutionEnvironment env)
    {
        // Only the first call resolves, so later calls return the cached value even with a
        // different env. A null result is replaced by DEFAULT, so resolution is never retried.
        if (info == null) {
            info = resolveServer(env);
            if (info == null) {
                info = RMIServerInfo.DEFAULT;
            }
        }
        return info;
    }

    /**
     * May return null, in which case getRMIServerInfo falls back to RMIServerInfo.DEFAULT.
     */
    protected abstract RMIServerInfo resolveServer(MethodExecutionEnvironment env);
}
