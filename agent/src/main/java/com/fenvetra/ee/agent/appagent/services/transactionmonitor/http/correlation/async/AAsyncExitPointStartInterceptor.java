/*
 * Records the start of an asynchronous exit call, so that its later completion can be matched back
 * to the transaction that started it. Subclasses supply the payload that keys the record, the exit
 * point type and, optionally, an extra context object. onMethodBeginTracked does no work, so
 * everything happens in onMethodEndTracked. That method returns early when there is no payload or
 * no current transaction. Otherwise it stores the payload in the transaction's request data store,
 * builds correlation info with the start times, reports the business transaction name for
 * self-monitoring, and hands the info to the transaction monitor under the payload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ExitCallImpl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;

public abstract class AAsyncExitPointStartInterceptor extends AFastTrackedMethodInterceptor
{
    private static final String NAME = "com.fenvetra.AAsyncExitPointStartInterceptor";
    private static final String DESC = "entry.AAsyncExitPointStartInterceptor";

    private  static final int ID = FastInterceptorClassRegistry.Id.AAsyncExitPointStartInterceptor.ordinal();
    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AAsyncExitPointStartInterceptor");

    protected final TransactionMonitor txMonitor;
    private final AgentSelfMonitoringManager agentSelfMonitoringManager;

    public AAsyncExitPointStartInterceptor(ATEPConstructorArgs args) {
        this.txMonitor = args.getTransactionMonitor();
        agentSelfMonitoringManager = txMonitor.getAgentSelfMonitoringManager();
    }

    /**
     * Returns null, so no state is carried from begin to end, and end reads everything it needs
     * from the arguments.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) { return null; }

    public void onMethodEndTracked(Object state, Object invokedObject, String className,
                                   String methodName, Object[] paramValues, Throwable thrownException,
                                   Object returnValue, int transformationId)
    {
        // A null payload means the subclass found nothing to correlate, so the method returns
        // before it touches the transaction context.
        Object payLoad = getPayload(invokedObject, returnValue, paramValues);
        if(payLoad == null) {
            return;
        }
        final IBTContext btContext = txMonitor.getBTContext();
        final ICurrentTransactionContext currentTransactionContext = btContext.getCurrentTransaction();

        if (currentTransactionContext != null) {
            // The nanosecond start time stays 0 unless nanosecond metrics are enabled for this
            // exit type, looked up by the type's ordinal; readers of the start time must treat 0
            // as "not measured".
            long nanoTime = 0;
            if(TransactionMonitoringService.isExitTypeEnabledForNsMetrics(EnumHelper.getOrdinal(getExitPointType()))) {
                nanoTime = ClockUtils.getNanoTime();
            }
            // The payload is attached to the current request as ASYNCEXIT metadata before the
            // correlation info is built.
            currentTransactionContext.getRequestDataStore()
                    .setRequestDataStoreMetadata(RequestDataStoreMetadataType.ASYNCEXIT, new AsyncExitRequestMetadata(payLoad));

            AsyncExitCorrelationInfo correlationInfo;

            // SDK exit calls get SDKAsyncExitCorrelationInfo built from the transaction context
            // itself; this branch computes no getContext value and sets no span.
            if(invokedObject!=null && invokedObject instanceof ExitCallImpl) {
                correlationInfo = new SDKAsyncExitCorrelationInfo(ClockUtils.getCurrentTime(),
                        nanoTime, currentTransactionContext);
            } else {
                // For other exits the parent is recorded only by the context's hashCode(), and the
                // context object comes from getContext, which is null unless a subclass overrides
                // it.
                correlationInfo = new AsyncExitCorrelationInfo(ClockUtils.getCurrentTime(),
                        nanoTime, currentTransactionContext.hashCode(), getContext(invokedObject,paramValues,returnValue));
                // Propagate the Otel span of the current transaction.

                if(btContext.getCurrentTransaction() != null &&
                        btContext.getCurrentTransaction().getTransactionIdentificationContext() != null ){
                    // The span is copied only when both the current transaction and its
                    // identification context are non-null; otherwise the span stays null and a
                    // debug line is logged.
                    correlationInfo.setSpan(btContext.getCurrentTransaction()
                            .getTransactionIdentificationContext().getOtelSpan());
                    logger.debug("OtelSpan in correlationInfo is : "+correlationInfo.getSpan());
                }
                else logger.debug("Not able to correctly set otelspan in correlationInfo");

            }

            // The name sent to self-monitoring is the original context's transaction name when one
            // exists, falling back to the current context's name.
            final ICurrentTransactionContext originalCTC = currentTransactionContext.getOriginalCTC();
            if (originalCTC != null) {
                agentSelfMonitoringManager.collectBTExitCallName(originalCTC.getTransactionName());
            } else {
                agentSelfMonitoringManager.collectBTExitCallName(currentTransactionContext.getTransactionName());
            }

            // Tracking happens last, so the monitor receives correlation info whose span and times
            // are already set.
            txMonitor.trackAsyncExitCorrelationInfo(payLoad, correlationInfo);
            logger.debugParams("Tracking correlation info for async start [{}] ", new Object[]{correlationInfo});
        }else{
            logger.debug("Not Tracking correlation info for async start as ctc is null");
        }
    }

    protected abstract TransactionExitPointType getExitPointType();

    protected abstract Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues);

    /**
     * Default returns null; subclasses override it to attach per-call data, which then reaches
     * AsyncExitCorrelationInfo.getContext.
     */
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) { return null; };

    /**
     * Must stay true, because all of this interceptor's work is done in onMethodEndTracked.
     */
    @Override
    public boolean shouldCallOnMethodEnd() { return true; }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}
