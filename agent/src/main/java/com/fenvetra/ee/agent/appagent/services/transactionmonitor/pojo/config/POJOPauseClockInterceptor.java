/*
 * Pauses the in-flight clock of the current transaction for the duration of an intercepted method.
 * onMethodBeginTracked looks up the current transaction and its InflightTransactionInfo and
 * returns the result of pauseClock as the tracked state. onMethodEndTracked receives that state
 * and passes it, cast to Long, to endPauseClock. shouldCallOnMethodEnd returns true so the end
 * hook is called; with no transaction or info, begin returns null and end does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.InflightTransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

public class POJOPauseClockInterceptor extends AFastTrackedMethodInterceptor {

    private static final String DESCRIPTION = "data.PauseClockInterceptor";

    private static final String NAME = "com.fenvetra.PauseClockInterceptor";

    private static final int ID = FastInterceptorClassRegistry.Id.PauseClockInterceptor.ordinal();

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        ICurrentTransactionContext context = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
        if (context != null) {
            InflightTransactionInfo info = TransactionMonitoringService.getTransactionMonitor().getInflightTransactionInfo(context);
            if (info != null) {
                return info.pauseClock();
            }
        }
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // A null state means begin did not pause, so there is no pause to end; the transaction and
        // its info are looked up again here, and if either is now missing the pause is not ended.
        if (state != null) {
            ICurrentTransactionContext context = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
            if (context != null) {
                InflightTransactionInfo info = TransactionMonitoringService.getTransactionMonitor().getInflightTransactionInfo(context);
                if (info != null) {
                    // The state must be the Long returned by pauseClock; any other type throws
                    // ClassCastException.
                    info.endPauseClock((Long) state);
                }
            }
        }
    }

    public int getInterceptorId() {
        return ID;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
