/*
 * Continues a transaction in the thread that runs an object registered by
 * ForkingThreadInstanceTrackerInterceptor. The begin hook looks up the ForkCorrelationInfo stored
 * for the invoked object. If the thread already has a transaction, it invalidates the hand-off's
 * snapshot exit call and clears any current exit call. Otherwise it begins a continuing
 * transaction from the stored correlation header, links it to the parent business transaction and
 * reports the incoming call and the registered exit call. Whatever begin returns reaches
 * onMethodEndTracked as its state, and that hook uses it to remove the thread or end the
 * continuing transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.fork;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ForkCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * This interceptor intercepts the run method of an object that has been forked
 * from within a transaction and continues that transaction in the running
 * thread.
 *
 */
@Deprecated
public class ForkingThreadRunTrackerInterceptor
        extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.fork.RunTracker");

    public static final String NAME = "com.fenvetra.ForkingThreadRunTrackerInterceptor";
    public static final String DESC = "entry.thread.ForkingThreadRunTracker";

    private static final int ID = FastInterceptorClassRegistry.Id.ForkingThreadRunTrackerInterceptor.ordinal();

    @Override
    public Object onMethodBeginTracked(Object invokedObject
            , String className
            , String methodName
            , Object[] paramValues
            , int transformationId) {
        // lookup forking transaction
        // if transaction found, begin continuing transaction and register
        // the incoming call and exit call data with the parent transaction
        // if transaction not found, ignore


        ForkCorrelationInfo trackingObject = TransactionMonitoringService.getTransactionMonitor()
                .lookupForkedJobInstance(invokedObject);
        // An object never registered by the instance tracker is not a forked job, and the null
        // result makes the end hook do nothing.
        if (trackingObject == null) return null;

        // The result stays null when the thread is already inside a transaction, so the end hook
        // leaves that transaction alone.
        Object result = null;

        ICurrentTransactionContext context = TransactionMonitoringService.getTransactionMonitor()
                .getCurrentTransaction();
        if (logger.isDebugEnabled())
            logger.debug("run at " + className + "." + methodName
                    + ", context=" + context
                    + ", header=" + trackingObject.getCorrelationHeader());
        if (context != null) {
            // Already running in the scope of a transaction: invalidate the
            // handoff exit call and clean up the current exit call of the
            // running transaction.
            if (logger.isDebugEnabled())
                logger.debug("Forking object run in context of a transaction: ignoring :"
                        + invokedObject.getClass().getName());
            // The hand-off is not continued in a new transaction here, so its snapshot exit call
            // is marked invalid.
            if (trackingObject.getSnapshotExitCall() != null)
                trackingObject.getSnapshotExitCall().setValid(false);
            popExitCallIfExists(context);
        } else {
            if (logger.isDebugEnabled())
                logger.debug("continuing a thread transaction: " + trackingObject);
            // This return value becomes the end hook's state; a null here means no transaction was
            // started and nothing is undone later.
            result = TransactionMonitoringService.getTransactionDelegate()
                    .beginContinuingTransactionAndAddCurrentThread(trackingObject.getCorrelationHeader(), null);
            if (result != null) {
                // transaction started from parent, register data
                ICurrentTransactionContext threadContext = TransactionMonitoringService.getTransactionMonitor()
                        .getCurrentTransaction();
                if (threadContext != null){
                    // Setting the parent business transaction lets forks made from this thread be
                    // attributed to the same originating transaction by the instance tracker.
                    threadContext.setParentBusinessTransaction(trackingObject.getBusinessTransaction());

                    List<ComponentLink> callerComponentList = threadContext.getCallerComponentList();
                    // The last caller link's from-component is taken as the caller, so the caller
                    // component list must be non-empty here.
                    String fromComponent = callerComponentList.get(callerComponentList.size() -1).getFromComponentID();
                    TransactionExitPointType exitType = TransactionExitPointType.CUSTOM_ASYNC;
                    TransactionMonitoringService.getTransactionMonitor()
                            .getComponentMetricReporter()
                            .addToIncomingCallOccurrence(fromComponent,
                                                         callerComponentList,
                                                         exitType);
                    // The exit call data is reported on the forking business transaction, not on
                    // the continuing one, with CUSTOM_ASYNC as both type and name.
                    trackingObject.getBusinessTransaction()
                            .getPerformanceDataHolder()
                            .reportRegisteredExitCallData(threadContext,
                                                          fromComponent,
                                                          exitType,
                                                          exitType.name(),
                                                          trackingObject.getBusinessTransaction().getCallerChain(),
                                                          true,
                                                          0,
                                                          false,
                                                          false,
                                                          null,
                                                          null,
                                                          0L);
                }
            }
        }
        return result;
    }

    /**
     * Clears a leftover exit call and resumes snapshot sampling, but only when an exit call was
     * actually set and a snapshot exists.
     */
    private void popExitCallIfExists(ICurrentTransactionContext context) {
        CurrentExitCall currentExitCall = context.getCurrentExitCall();
        if (currentExitCall != null) {
            context.setCurrentExitCall(null);
            if (context.isSnapshotEnabled()) {
                Snapshot snapshot = context.getSnapshot();
                if (snapshot != null)
                    snapshot.resumeSampling();
            }
        }
    }

    @Override
    public void onMethodEndTracked(Object syncBooleanOrTxId
            , Object invokedObject
            , String className
            , String methodName
            , Object[] paramValues
            , Throwable thrownException
            , Object returnValue
            , int transformationId) {
        // Null state means begin started nothing, so there is nothing to remove or end.
        if (syncBooleanOrTxId != null) {
            // A Boolean state leads to removeCurrentThreadFromTransaction with its string form,
            // and any other non-null state ends the continuing transaction.
            if (syncBooleanOrTxId instanceof Boolean) {
                if(logger.isDebugEnabled()) logger.debug("ending continuing transaction:"
                        + syncBooleanOrTxId);
                TransactionMonitoringService.getTransactionDelegate()
                        .removeCurrentThreadFromTransaction(syncBooleanOrTxId.toString(), thrownException);
                logger.debug("onMethodEndTracked: current thread removed from transaction.");
            }else {
                TransactionMonitoringService.getTransactionDelegate()
                        .endContinuingTransactionAndRemoveCurrentThread();
                logger.debug("onMethodEndTracked: endContinuingTransactionAndRemoveCurrentThread");
            }
        }
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // This must stay true, or the continuing transaction started in begin would never be
        // ended.
        return true;
    }

    @Override
    public int getPriority() {
        return 9700;
    }
}
