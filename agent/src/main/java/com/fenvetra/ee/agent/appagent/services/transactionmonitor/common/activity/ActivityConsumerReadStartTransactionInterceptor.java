/*
 * Runs around an instrumented consumer method: it reads correlation info from the call, registers
 * it with the transaction monitor for affinity cleanup, sets up affinity, and may start a
 * continuing transaction through the superclass. Each activity context chooses whether this work
 * runs when the method begins or when it ends. On the begin path, the superclass transaction state
 * and the affinity ownership flag are merged into the returned state. That state comes back into
 * the end callback, where a non-null value is handed to the superclass end handling. The
 * transaction monitor is fetched again from the lazily resolved service on each call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per injector; the transaction acceptor is built on first use and then reused.
 */
@Singleton
public class ActivityConsumerReadStartTransactionInterceptor extends APOJOEntryPointInterceptor {
    /** name of the instrumentation point */
    public static final String NAME = "com.fenvetra.ActivityConsumerReadStartTransactionInterceptor";
    /**
     * Returned by getDescription.
     */
    public static final String DESC = "activity.consumer.CorrelationReadStart";

    /**
     * Resolved only on the first get(), so building the interceptor does not force the service to
     * exist.
     */
    private final Lazy<TransactionMonitoringService> transactionMonitoringService;
    /**
     * Null until getTransactionAcceptor first runs.
     */
    private ITransactionAcceptor customActivityTxAcceptor;

    @Inject
    public ActivityConsumerReadStartTransactionInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService) {
        this.transactionMonitoringService = transactionMonitoringService;
    }

    /**
     * Returns null when the thread is excluded, when validation fails, or when the context defers
     * its work to method end; otherwise it returns the merged state.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        if(CustomActivityUtil.isExcludedThread()) {
            return null;
        }

        boolean debug = logger.isDebugEnabled();
        TransactionMonitor txMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(txMonitor, transformationId);

        // The exception and return value are passed as null because the method has not run yet.
        if(!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), invokedObject, className, methodName, paramValues, null, null)) {
            if(debug) {
                logger.debug("InstrumentationPoint validation failed. No continuous transaction will be discovered");
            }
            return null;
        }
        // For a given context, only one of the begin and end paths reads correlation; this flag
        // decides which.
        if(!activityContext.isApplyInstrumentationOnMethodEnd()) {
            boolean isCorrelationHeaderSetUpOnBTContext = readAndSetUpCorrelationHeaderOnBTContext(activityContext, invokedObject, className, methodName, paramValues, null, null, transformationId);
            CustomActivityContext pojoTranContext = activityContext.getLinkedContext();
            Object state = null;

            // Affinity is set up before any transaction is started, and the ownership flag is kept
            // in the returned state.
            boolean ownsCRC = Affinities.setUpAffinity(isCorrelationHeaderSetUpOnBTContext, activityContext, pojoTranContext, txMonitor);

            // A transaction is started only when the context asks for one and a correlation header
            // was registered.
            if(activityContext.isIdentifyTransaction() && isCorrelationHeaderSetUpOnBTContext) {
                state = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId); // started with transaction
                if(logger.isDebugEnabled()) {
                    ICurrentTransactionContext current = txMonitor.getCurrentTransaction();
                    if(current != null && current.isContinuingTransaction()) {
                        logger.debug("Started continuing transaction : " + current);
                    }
                }
            }

            // Combines the superclass state, which stays null when no transaction was started,
            // with the affinity ownership flag.
            return InterceptorStateUtils.mergeStatus(state, ownsCRC);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {

        if(CustomActivityUtil.isExcludedThread()) {
            return;
        }

        boolean debug = logger.isDebugEnabled();
        TransactionMonitor txMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(txMonitor, transformationId);

        // Validation is skipped when state is non-null, because the begin path only returns
        // non-null after its own validation passed.
        if(null == state && !CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), invokedObject, className, methodName, paramValues, thrownException, returnValue)) {
            if(debug) {
                logger.debug("InstrumentationPoint validation failed. No continuous transaction will be discovered");
            }
            return;
        }
        if(null != state) {
            // started transaction
            ICurrentTransactionContext current = txMonitor.getCurrentTransaction();
            if(current != null && current.isContinuingTransaction() && logger.isDebugEnabled()) {
                logger.debug("Ending continuing transaction : " + current);
            }
            super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
            return;
        }

        // This is the deferred path: correlation is read now, using the thrown exception and
        // return value. The ownership result is dropped because no state follows this call.
        if(activityContext.isApplyInstrumentationOnMethodEnd()) {
            boolean isCorrelationHeaderSetUpOnBTContext = readAndSetUpCorrelationHeaderOnBTContext(activityContext, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
            CustomActivityContext pojoTranContext = activityContext.getLinkedContext();
            Affinities.setUpAffinity(isCorrelationHeaderSetUpOnBTContext, activityContext, pojoTranContext, txMonitor);
        }
    }

    /**
     * Finds correlation info from the interception point and if found cleans up a BT with correlation id.
     *
     * @return was the correlation header set up successfully on BT context
     */
    private boolean readAndSetUpCorrelationHeaderOnBTContext(CustomActivityContext activityContext,
                                                             Object invokedObject, String className,
                                                             String methodName, Object[] paramValues,
                                                             Throwable thrownException, Object returnValue,
                                                             int transformationId) {

        // Returns true only when correlation info is found and
        // checkAndDisableDownStreamTxDetection returns false. The value is cast to String, so any
        // non-null result must be a String.
        TransactionMonitor txMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        Object readData = CustomActivityUtil.findCorrelationInfo(activityContext, invokedObject, className, methodName, paramValues, thrownException, returnValue, txMonitor, logger);

        if(logger.isDebugEnabled()) {
            logger.debug("Found correlation info : " + readData);
        }

        // When downstream detection has been disabled for this value, nothing is registered and
        // the method returns false.
        if(null != readData && !CustomActivityUtil.checkAndDisableDownStreamTxDetection((String)readData, txMonitor, logger)) {
            //marks that we need to detect continuous transaction on downstream 
            //and associates correlation header to the BT context
            txMonitor.setUpCorrelationAffinityCleanup((String)readData, transformationId, this);
            return true;
        }
        return false;
    }

    @Override
    protected ITransactionAcceptor getTransactionAcceptor() {
        // Built once from the monitor instance current at the first call, then reused.
        if(customActivityTxAcceptor == null) {
            TransactionMonitor txMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
            customActivityTxAcceptor = new CustomActivityTransactionAcceptor(txMonitor);
        }
        return customActivityTxAcceptor;
    }

    /**
     * The id comes from the shared registry rather than from a field of this class.
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getActivityConsumerReadStartInterceptorId();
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
        // Different from NAME; this is the category used for this interceptor's log output.
        return "com.fenvetra.tm.correlation.customactivity.CorrelationReadStartInterceptor";
    }
}
