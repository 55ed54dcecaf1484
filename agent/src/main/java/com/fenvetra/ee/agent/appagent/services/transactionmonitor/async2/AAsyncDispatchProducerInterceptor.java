/*
 * Correlates an in-process async hand-off with the transaction that dispatches it. On method
 * entry, extractPayload supplies the payload and a downstream identification context is built from
 * the current transaction. An async exit call is then added to the call graph, and txMonitor
 * stores the context keyed by that payload. A per-transaction dispatched flag keeps nested or
 * repeated dispatch calls from tracking the same transaction twice: entry returns MARKER only when
 * it set the flag, and exit clears the flag only for that state. With no current transaction, any
 * async context stashed under the payload is removed, and its originating transaction is ended and
 * reported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public abstract class AAsyncDispatchProducerInterceptor extends AInProcessProducerInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.AAsyncDispatchProducerInterceptor");
    private static final String DEFAULT_DETAIL_STRING = "Async dispatch identified";
    private static final String DEFAULT_ACTIVITY = "Async.Dispatch";
    /**
     * Identity token returned by onMethodBeginTracked when that call set the dispatched flag.
     * onMethodEndTracked compares by reference, so only the invocation that set the flag clears
     * it.
     */
    private static final Object MARKER = new Object();
    private final TransactionMonitor txMonitor;
    private final ThreadLocalManager threadLocalManager;
    private final AsyncPayloadContextMap asyncPayloadContextMap;
    private final AsyncTransactionUtil transactionUtil;

    public AAsyncDispatchProducerInterceptor(ATEPConstructorArgs args,
                                             ThreadLocalManager threadLocalManager,
                                             AsyncPayloadContextMap asyncPayloadContextMap,
                                             AsyncTransactionUtil transactionUtil) {
        this.txMonitor = args.getTransactionMonitor();
        this.threadLocalManager = threadLocalManager;
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.transactionUtil = transactionUtil;
    }

    /**
     * Sets up in-process correlation for the dispatched payload.
     *
     * @return the marker object if correlation was set up, otherwise null
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // The throwable and return value are passed as null and onMethodEnd as false, because
        // correlation is set up before the dispatched method runs.
        boolean setUp = setUpInProcessCorrelationInfo(getCustomActivityContext(transformationId), invokedObject, className,
                methodName, paramValues,
                null, null, false, transformationId);
        if (setUp == true) {
            return MARKER;
        }
        // A null state tells onMethodEndTracked to leave the flag alone. An example is an inner
        // dispatch nested inside an outer one that already set the flag.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        if (state == MARKER) {
            // The BT context is fetched again rather than kept from begin. If it or its current
            // transaction is gone by now, the flag stays set and only a debug line is written.
            IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
            if (btContext == null) {
                logger.debugParams("BT Context is null, will not clear dispatched flag for invokedObject [{}]",
                        new Object[]{invokedObject});
                return;
            }
            ICurrentTransactionContext currentTransactionContext = btContext.getCurrentTransaction();
            if (currentTransactionContext == null) {
                logger.debugParams("Current transaction context is null, will not clear dispatched " +
                                " flag for invokedObject [{}]",
                        new Object[]{invokedObject});
                return;
            }
            // Lets a later dispatch in the same transaction be tracked again.
            currentTransactionContext.setDispatched(false);
        }
    }

    /**
     * Detail text and activity label for the async exit call added in
     * trackCorrelationInfoUsingPayload. Subclasses can override this pair to label their own
     * dispatch kind.
     */
    protected String getDetailString() {
        return DEFAULT_DETAIL_STRING;
    }

    protected String getActivity() {
        return DEFAULT_ACTIVITY;
    }

    /**
     * Returns true only when this call went through tracking and set the dispatched flag. The flag
     * is set even when createDownstreamContext yields null, so a transaction makes at most one
     * tracking attempt until onMethodEndTracked clears it.
     */
    protected boolean setUpInProcessCorrelationInfo(CustomActivityContext activityContext, Object invokedObject,
                                                    String className,
                                                    String methodName, Object[] paramValues, Throwable throwable,
                                                    Object returnValue, boolean onMethodEnd, int transformationId) {
        Object payload = extractPayload(null, invokedObject, className, methodName, paramValues, returnValue,
                transformationId);
        if (payload == null) {
            logger.debugParams("Payload for invokedObject [{}], className [{}], and methodName [{}] is null. Will " +
                            "not set up in process correlation.",
                    new Object[]{invokedObject, className, methodName});
            return false;
        }
        ICurrentTransactionContext currentTransactionContext =
                threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction();
        if (currentTransactionContext == null) {
            logger.debugParams("Current transaction context is null, will not set up in process correlation for " +
                    "payload [{}]", new Object[]{payload});
            // With no current transaction to correlate against, the async context stashed under
            // this payload is dropped from the map, and its originating transaction is closed out
            // rather than left there.
            prematurelyEndAndReportOriginatingTransaction(payload);
            return false;
        }
        // Stops a nested dispatch on the same transaction: the outer call already tracked
        // correlation, so the inner one returns false and gets no MARKER.
        if (currentTransactionContext.isDispatched()) {
            logger.debugParams("Correlation info is already stashed for payload [{}]", new Object[]{payload});
            return false;
        }
        trackCorrelationInfoUsingPayload(payload, currentTransactionContext, transformationId);
        currentTransactionContext.setDispatched(true);
        return true;
    }

    /**
     * Removal comes first, so only a context actually taken out of the map is ended and reported.
     * Ending and reporting sit inside a catch of Throwable, so a failure here is only logged and
     * never propagates into the instrumented dispatch call.
     */
    private void prematurelyEndAndReportOriginatingTransaction(Object payload) {
        if (payload == null) {
            logger.debugParams("Payload is null, so cannot remove the entry prematurely from the async payload " +
                    "context map", new Object[0]);
            return;
        }
        AsyncTransactionContext atc = asyncPayloadContextMap.remove(payload);
        if (atc == null) {
            logger.traceParams("Cannot find async context for payload {} prematurely", new Object[]{payload});
            return;
        }
        logger.debugParams("Removed async context {} prematurely using payload {}", new Object[]{atc, payload});
        try {
            transactionUtil.endOriginatingTransaction(atc);
            transactionUtil.reportOriginatingTransaction(atc);
        } catch (Throwable e) {
            logger.error("Failed to prematurely end or report first segment for invoked object");
        }
    }

    private void trackCorrelationInfoUsingPayload(Object payload, ICurrentTransactionContext currentContext,
                                                  int transformationId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Tracking correlation info using payload [" + payload + "] for ctc with " +
                    "transaction/requestGUID [" + currentContext.getTransactionIdentifier() + "]");
        }
        // The downstream context carries the current transaction's request GUID, caller chain and
        // primary snapshot sequence string. When it is null, no exit call is added and nothing is
        // tracked.
        TransactionIdentificationContext downstreamContext =
                CustomActivityUtil.createDownstreamContext(currentContext, payload, transformationId);
        if (downstreamContext != null) {
            // The exit call is recorded with the downstream context's primary snapshot sequence
            // string, which ties the async exit in the call graph to the tracked context.
            CustomActivityUtil.addSnapshotExitCallForAsyncToCallGraph(
                    currentContext,
                    downstreamContext.getPrimarySnapshotSequenceString(),
                    getDetailString(),
                    getActivity(),
                    logger);
            // The hand-off flag is set before the context is stored, so anything that reads it
            // back from txMonitor sees it.
            downstreamContext.setFromDispatchHandOff(true);
            // Correlation is keyed by the payload object itself, so a lookup needs that same
            // payload instance.
            txMonitor.trackCorrelationInfo(payload, downstreamContext);
            if (logger.isDebugEnabled()) {
                logger.debug("Tracked correlation info for payload [" + payload + "] with TIC with requestGUID [" + downstreamContext.getRequestGuid() +
                        "], callerChain [" + downstreamContext.getCallerChain() + "], originalCTC [" + downstreamContext.getOriginalCTC() +
                        "], snapshotSequenceString" + downstreamContext.getPrimarySnapshotSequenceString() +
                        "]");
            }
        }
    }

}
