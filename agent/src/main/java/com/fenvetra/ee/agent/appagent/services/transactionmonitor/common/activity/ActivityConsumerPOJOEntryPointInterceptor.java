/*
 * Entry point interceptor for custom activity consumers that starts tracking at method begin. Each
 * call resolves the TransactionMonitor through the lazily obtained service and finds the
 * CustomActivityContext for the transformation id. It then checks the instrumentation point
 * against that context's validator config and defers to the base POJO entry point handling. If a
 * current request context exists afterwards, the interceptor marks itself as transaction owner and
 * merges a status into the returned state. Transactions are accepted through a
 * CustomActivityTransactionAcceptor that is created on first need.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A request context counts as usable here only when its affinity object is the very activity
 * context instance registered for the transformation id.
 */
@Singleton
public class ActivityConsumerPOJOEntryPointInterceptor extends APOJOEntryPointInterceptor {

    /**
     * Name of this interceptor.
     */
    private static final String NAME = "com.fenvetra.ActivityConsumerPOJOEntryPointInterceptor";
    private static final String DESCRIPTION = "entry.pojo.ActivityConsumerPOJOEntryPointInterceptor";

    /**
     * Built on the first getTransactionAcceptor call and reused afterwards, so it wraps the
     * monitor that was current at that first call.
     */
    private ITransactionAcceptor customActivityTxAcceptor = null;

    /**
     * Lazy, so the monitoring service is resolved only when a method is first intercepted or an
     * acceptor is first needed.
     */
    private final Lazy<TransactionMonitoringService> transactionMonitoringService;

    @Inject
    public ActivityConsumerPOJOEntryPointInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService) {
        this.transactionMonitoringService = transactionMonitoringService;
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getActivityConsumerPOJOEntryPointInterceptorId();
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public boolean isCRCUsable(ICurrentRequestContext crc, int transformationId) {
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(transactionMonitor, transformationId);
        // Reference identity is used: an affinity object that is an equal but distinct instance is
        // rejected.
        return crc.getAffinityObject() == activityContext;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Excluded threads get null state, so nothing is tracked for them.
        if (CustomActivityUtil.isExcludedThread()) {
            return null;
        }

        boolean debug = logger.isDebugEnabled();
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(transactionMonitor, transformationId);

        // At method begin there is no exception or return value yet, so both are passed to the
        // validator as null.
        if (!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), invokedObject, className, methodName, paramValues, null, null)) {
            if (debug) {
                logger.debug("InstrumentationPoint validation failed. No continuous transaction will be discovered");
            }
            return null;
        }

        // The base class does the entry point processing; its return value becomes the state
        // handed to the end callback.
        Object returnObject = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        // The request context is read after the base call, so it reflects any context that call
        // set up. Only then is the state merged with a true status and this interceptor made
        // transaction owner.
        ICurrentRequestContext crc = transactionMonitor.getCurrentRequestContext();
        if (crc != null) {
            returnObject = InterceptorStateUtils.mergeStatus(returnObject, true);
            crc.setTransactionOwner(this);
        }
        return returnObject;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.correlation.customactivity.ActivityConsumerPOJOEntryPointInterceptor";
    }

    @Override
    protected ITransactionAcceptor getTransactionAcceptor() {
        // Created lazily, so the transaction monitor is looked up only when the base class first
        // asks for an acceptor.
        if (customActivityTxAcceptor == null) {
            TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
            customActivityTxAcceptor = new CustomActivityTransactionAcceptor(transactionMonitor);
        }
        return customActivityTxAcceptor;
    }


}
