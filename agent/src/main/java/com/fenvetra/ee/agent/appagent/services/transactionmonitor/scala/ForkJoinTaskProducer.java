/*
 * Intercepts the submitting side of Scala fork-join tasks and hands activity tracking to
 * ActivityInProcessProducerInterceptor, adding a transaction guard and debug logging around it. On
 * method begin it fetches the TransactionMonitor through the lazily injected service. It delegates
 * only when a transaction is active and no exit call is open, and otherwise returns null. On
 * method end it delegates unconditionally, whether or not begin delegated. The remaining overrides
 * supply the logger, name, description and registry id that the interceptor base type asks for.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.log.DebugLogger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Intercepts the producer side for scala fork join
 */
@Singleton
public class ForkJoinTaskProducer extends ActivityInProcessProducerInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.forkjoin.ForkJoinTaskProducer");

    /**
     * The id is the ordinal of the AkkaProducerInterceptor registry entry, so getInterceptorId
     * reports that slot rather than a fork-join-specific one.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaProducerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.ForkJoinTaskProducer";
    private static final String DESCRIPTION = "forkjoin.Producer";

    @Inject
    public ForkJoinTaskProducer(
            Lazy<TransactionMonitoringService> transactionMonitoringService) {
        super(transactionMonitoringService);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject,
                                       String className,
                                       String methodName,
                                       Object[] paramValues,
                                       int transformationId) {
        // transactionMonitoringService is the Lazy held by the superclass; the first get() on it
        // resolves the service, and later calls reuse the same instance.
        TransactionMonitor txMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        // The isDebugEnabled check keeps the debug-context dump from being built when debug
        // logging is off.
        if (logger.isDebugEnabled())
            DebugLogger.logDebugContexts(logger, "Before - onMethodBegin", txMonitor);
        // Stays null whenever the guard below rejects the call, so that invocation carries no
        // activity state.
        Object result = null;
        //Do not create activity if there is no transaction in place or an exit call is in progress
        if (txMonitor.getCurrentTransaction() != null && txMonitor.getCurrentExitCall() == null) {
            result = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        }

        if (logger.isDebugEnabled())
            DebugLogger.logDebugContexts(logger, "After - onMethodBegin", txMonitor);
        return result;
    }

    @Override
    public void onMethodEndTracked(
            Object state,
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Throwable thrownException,
            Object returnValue,
            int transformationId) {

        TransactionMonitor txMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        if (logger.isDebugEnabled())
            DebugLogger.logDebugContexts(logger, "Before - onMethodEnd", txMonitor);

        // This runs even when onMethodBeginTracked returned null, so the superclass receives a
        // null state for calls that begin skipped.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue,
                transformationId);

        if (logger.isDebugEnabled())
            DebugLogger.logDebugContexts(logger, "After - onMethodEnd", txMonitor);

    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    /**
     * Returns false, signalling that end handling does not need the intercepted method's return
     * value.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }
}
