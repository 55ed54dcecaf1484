/*
 * Records the moment a running transaction hands an object off to another thread, so the hand-off
 * can be correlated later. When the instrumented method runs on an object whose runtime class is
 * exactly the instrumented class, and the current thread has a transaction with no exit call in
 * progress, it builds a CUSTOM_ASYNC correlation header. It registers a ForkCorrelationInfo for
 * that object with the transaction monitor. ForkingThreadRunTrackerInterceptor later fetches that
 * info for the same object through lookupForkedJobInstance. When snapshots are on, it also adds a
 * custom-activity exit call to the snapshot, up to a per-transaction limit. The begin hook always
 * returns null, so the end hook has nothing to finish.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.fork;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ForkCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.CustomActivityRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtils;

public class ForkingThreadInstanceTrackerInterceptor
        extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.fork.InstanceTracker");

    public static final String NAME = "com.fenvetra.ForkingThreadInstanceTrackerInterceptor";
    public static final String DESC = "entry.thread.ForkingThreadInstanceTracker";

    /**
     * The id is the ordinal of the registry enum constant, so reordering that enum changes the id
     * this interceptor reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ForkingThreadInstanceTrackerInterceptor.ordinal();

    @Override
    public Object onMethodBeginTracked(Object invokedObject
            , String className
            , String methodName
            , Object[] paramValues
            , int transformationId) {
        // A null target has no instance to register against, so nothing is tracked.
        if (invokedObject == null) return null;
        /* only track instances whose runtime class is exactly the instrumented class
        * */
        if (!invokedObject.getClass().getName().equals(className)) return null;
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if (logger.isDebugEnabled())
            logger.debug("fork at " + className + "." + methodName
                    + ", ctc=" + ctc + ", className=" + className);
        // Tracking happens only inside a transaction and outside an active exit call; a fork made
        // while another exit call is in progress is only logged.
        if (ctc != null && ctc.getCurrentExitCall() == null) {
            // The counter is bumped before the header is built, so the header and the snapshot
            // sequence both carry the new value; a counter at 2 becomes 3 and both use 3.
            ctc.incrementAndGetExitCallCounter();
            String correlationHeader = TransactionCorrelator
                    .getCorrelationHeader(ctc, TransactionExitPointType.CUSTOM_ASYNC,
                            txMonitor.getConfigChannel().getComponentIDString(),
                            ctc.getCorrelatedExitCallCounter(),
                            true,
                            false,
                            null,
                            TransactionMonitoringService.getTransactionMonitor(),
                            TransactionMonitoringService.getTransactionMonitor().getConfigChannel());
            // The parent business transaction wins when set, so a fork made in a thread that is
            // itself continuing a transaction is attributed to the original business transaction.
            ForkCorrelationInfo newInfo = new ForkCorrelationInfo(correlationHeader, ctc.getParentBusinessTransaction() == null ? ctc.getTransaction() : ctc.getParentBusinessTransaction(), null);
            // A non-null result means this object was already tracked; the earlier header and
            // snapshot exit call are copied onto the new info so the instance keeps its first
            // correlation.
            ForkCorrelationInfo oldInfo = txMonitor.trackForkedJobInstance(invokedObject, newInfo);
            if (oldInfo != null) {
                newInfo.setSnapshotExitCall(oldInfo.getSnapshotExitCall());
                newInfo.setCorrelationHeader(oldInfo.getCorrelationHeader());
            } else {
                SnapshotExitCall snapExitCall = null;
                if (ctc.isSnapshotEnabled()) {

                    TransformationInfo info = TransactionMonitoringService.getTransactionMonitor()
                            .getBciEngine()
                            .geTransformationRuleEngine()
                            .getTransformationInfo(transformationId);
                    // Only the first matching rule is used, and its context must be a
                    // CustomActivityRuleContext for the cast to succeed.
                    CustomActivityRuleContext ruleContext = ((CustomActivityRuleContext) info.getMatchingTransformationRules()[0].getTransformationRuleContext());
                    String name = ruleContext.getSegmentNameWithTier(invokedObject, className, methodName, paramValues);
                    // The sequence extends the parent's: parent sequence "1|2" with counter 3
                    // gives "1|2|3", and no parent sequence gives just "3".
                    String snapSequenceString = ctc.getCorrelatedSequenceString() != null ? ctc.getCorrelatedSequenceString() + "|"
                            + ctc.getCorrelatedExitCallCounter() : String.valueOf(ctc.getCorrelatedExitCallCounter());
                    snapExitCall = handleSnap(ctc, txMonitor.getSnapshotService(), name, snapSequenceString);
                }
                newInfo.setSnapshotExitCall(snapExitCall);
            }


            // Null is returned on every path, so no state reaches onMethodEndTracked.
            return null;
        } else if (logger.isDebugEnabled() && ctc != null && ctc.getCurrentExitCall() != null) {
            logger.info("current exit call exists in the scope of thread fork. ignored." + ctc.getCurrentExitCall());
        }
        return null;
    }

    /**
     * Builds and records a custom-activity exit call while the context's hand-off count is below
     * the service maximum, and returns it so the caller can store it in the ForkCorrelationInfo.
     * It returns null when snapshots are off or the limit is reached.
     */
    private SnapshotExitCall handleSnap(ICurrentTransactionContext ctc, ITransactionSnapshotService snapshotService, String name, String snapSequenceString) {
        if (ctc.isSnapshotEnabled()) {
            if (ctc.getNumOfCustomActivityHandOffs() < snapshotService.getMaxCustomActivityHandOffs()) {

                SnapshotExitCall customActivity = createCustomActivityForAsyncHandOff(name, snapSequenceString);

                ctc.getSnapshot().pauseSamplingForExitCallBegin();


                // A minimum duration of zero means every hand-off qualifies, so the end sample is
                // collected at once instead of waiting for a duration check.
                if (snapshotService.getMinDurationForCustomActivityHandOffCallSample() == 0) {
                    ctc.getSnapshot().collectSampleForCustomActivityHandOffEnd(customActivity);

                }

                // Adding the call to the exit call summary is what makes the hand-off appear in
                // the snapshot; the returned object is the same instance.
                ctc.getSnapshot().getExitCallSummary().addToExitCalls(customActivity);
                return customActivity;
            } else {
                //already reached the max number of async handoff samples, log a message once
                if (ctc.isCustomActivityHandOffWarnAlreadyLogged() == false){
                    logger.warn("Reached maximum limit [" + snapshotService.getMaxCustomActivityHandOffs() + "] of async handoff call graph samples. No more samples will be taken.");
                    ctc.setCustomActivityHandOffWarnAlreadyLogged(true);
                }
            }
        }

        return null;
    }

    /**
     * Builds the snapshot record for one hand-off, targeting this agent's own component id.
     */
    private SnapshotExitCall createCustomActivityForAsyncHandOff(String name, String snapSequenceString) {
        SnapshotExitCall customActivity = new SnapshotExitCall();

        // One timestamp feeds both the base and the "Start Time" property, so the two always
        // agree.
        long currentTimestamp = ClockUtils.getCurrentTime();
        customActivity.setBase(currentTimestamp);
        NameValuePair nameValuePair = new NameValuePair(
                "Start Time", Long.toString(currentTimestamp));
        customActivity.addProperties(nameValuePair);
        customActivity.setExitPointName("Thread Activity");

        customActivity.setDetailString("Thread activity identified");
        customActivity.setToComponentId(TransactionMonitoringService.getComponentIDString());
        customActivity.setSnapshotSequenceCounter(snapSequenceString);
        customActivity.setCustomActivity(true);
        return customActivity;
    }

    private CurrentExitCall createCurrentExitCallForAsyncHandOff(String snapSequenceString) {

        AFastTransactionExitPointInterceptor interceptor = null;
        CurrentExitCall customActivity = new CurrentExitCall(interceptor);
        customActivity.setDetailString("Thread activity identified");
        customActivity.setComponentID(TransactionMonitoringService.getComponentIDString());
        customActivity.setSnapshotSequenceString(snapSequenceString);
        customActivity.setCustomActivity(true);

        return customActivity;
    }

    /**
     * There is nothing to close here because onMethodBeginTracked always returns null.
     */
    @Override
    public void onMethodEndTracked(Object state
            , Object invokedObject
            , String className
            , String methodName
            , Object[] paramValues
            , Throwable thrownException
            , Object returnValue
            , int transformationId) {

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
    public int getPriority() {
        return 5000;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Parameters are needed because the segment name is built from paramValues.
        return true;
    }
};
