/*
 * Continues a correlated custom activity transaction on the consumer side, at method begin or at
 * method end as the activity context selects. Both callbacks skip excluded threads and validate
 * the instrumentation point. The selected callback then calls processContinuingTransaction, which
 * needs a current request context and extracts a correlation key. Unless downstream detection is
 * disabled for that key, it registers affinity cleanup with the TransactionMonitor and runs the
 * base entry point begin. Begin returns Boolean true as state when it continued a transaction, and
 * the end callback does its work only when that state is null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Intercepts the read/initialisation point of custom activity consumers. It looks up the correlation info and,
 * when found, sets up the correlation affinity cleanup with the TransactionMonitor and lets the non-boot
 * entry point handling continue the correlated transaction.
 */
@Singleton
public class ActivityConsumerReadInitTransactionInterceptor extends APOJOEntryPointInterceptor {

    /**
     * Lazy, so the monitoring service is resolved only when a method is first intercepted or an
     * acceptor is first needed.
     */
    private final Lazy<TransactionMonitoringService> transactionMonitoringService;

    public static final String NAME = "com.fenvetra.ActivityConsumerReadInitTransactionInterceptor";
    public static final String DESC = "activity.consumer.ReadInitInterceptor";

    /**
     * Built on the first getTransactionAcceptor call and reused afterwards.
     */
    private ITransactionAcceptor customActivityTxAcceptor = null;


    @Inject
    public ActivityConsumerReadInitTransactionInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService) {
        this.transactionMonitoringService = transactionMonitoringService;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (CustomActivityUtil.isExcludedThread()) {
            return null;
        }
        boolean debug = logger.isDebugEnabled();

        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(transactionMonitor,transformationId);

        // At begin there is no exception or return value, so both reach the validator as null.
        if (!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), invokedObject, className, methodName, paramValues, null, null)) {
            if (debug) {
                logger.debug("InstrumentationPoint validation failed. No continuous transaction will be discovered");
            }
            return null;
        }

        // In end mode begin does nothing and returns null, leaving the work to onMethodEndTracked.
        // Otherwise the state is Boolean true on success. A false result maps to null, so to the
        // end callback a failed begin looks the same as a skipped one, and in begin mode end then
        // does nothing.
        if (!activityContext.isApplyInstrumentationOnMethodEnd()) {
            return processContinuingTransaction(invokedObject, className, methodName, paramValues, null, null, transformationId, activityContext) ? true : null;
        }
        return null;
    }

    /**
     * @return boolean to indicate if a continuing transaction was found and processed
     */
    private boolean processContinuingTransaction(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable throwable, Object returnValue, int transformationId, CustomActivityContext activityContext) {
        boolean debug = logger.isDebugEnabled();
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();

        ICurrentRequestContext requestContext = transactionMonitor.getCurrentRequestContext();
        if (requestContext != null) {
            Object correlationKey = CustomActivityUtil.findCorrelationInfo(activityContext, invokedObject, className, methodName, paramValues, throwable, returnValue, transactionMonitor, logger);
            if (debug) {
                logger.debug("Found correlation info : " + correlationKey);
            }

            // If we have been notified to not trace downstream nodes, skip transaction detection.
            if (null != correlationKey) {
                if (!CustomActivityUtil.checkAndDisableDownStreamTxDetection((String) correlationKey, transactionMonitor, logger)) {
                    // Cleanup is registered for the key with this interceptor and the
                    // transformation id before the base begin runs. The base call's own return
                    // value is dropped, and only true goes back to the caller.
                    transactionMonitor.setUpCorrelationAffinityCleanup((String) correlationKey, transformationId, this);
                    super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
                    return true;
                }
            }
        } else {
            logger.error("Unable to locate CRC for continuing transaction");
        }
        return false;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // A non-null state means begin already continued the transaction, so end skips all work.
        if (null == state) {
            if (CustomActivityUtil.isExcludedThread()) {
                return;
            }
            boolean debug = logger.isDebugEnabled();
            TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
            CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(transactionMonitor, transformationId);

            // Unlike begin, the validator here receives the thrown exception and the return value,
            // so validation rules can depend on how the method finished.
            if (!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), invokedObject, className, methodName, paramValues, thrownException, returnValue)) {
                if (debug) {
                    logger.debug("InstrumentationPoint validation failed. No continuous transaction will be discovered");
                }
                return;
            }

            if (activityContext.isApplyInstrumentationOnMethodEnd()) {
                // The boolean result is ignored because the end callback has no state to return.
                processContinuingTransaction(invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId, activityContext);
            }
        }
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getActivityConsumerReadInitInterceptorId();
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.correlation.customactivity.ConsumerReadInitInterceptor";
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
