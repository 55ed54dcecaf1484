/*
 * Marks the outermost JMS receive entry on the current thread and ends the transaction when that
 * outermost call returns. A flag in the business-transaction context blocks nested calls from
 * claiming the marker. The begin hook returns non-null state only for the owning call, and the end
 * hook acts only on that state. It either ends the current transaction through the demarcator
 * delegate or cleans up the monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class JMSEntryMarkerInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.entry.MarkerInterceptor");

    /**
     * Returns Boolean.TRUE only when this call sets the flag, so only the outermost of nested
     * receive calls owns the marker.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (TransactionMonitoringService.getTransactionMonitor().getBTContext().isInJMSEntryMarker()) {
            return null;
        }

        TransactionMonitoringService.getTransactionMonitor().getBTContext().setJMSEntryMarker(true);
        return Boolean.TRUE;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Null state means a nested call that did not set the marker, so the outer call is left to
        // finish the work.
        if (state == null) {
            return;
        }

        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();

        IBTContext btContext = txMonitor.getBTContext();

        // The flag is cleared before any early return below, so a missing delegate still leaves
        // the thread free for the next entry.
        btContext.setJMSEntryMarker(false);

        // With a transaction, the delegate ends it according to whether it continues an upstream
        // transaction or started here; without one, only monitor cleanup runs.
        if (btContext.getCurrentTransaction() != null) {
            ITransactionDemarcator delegate = TransactionMonitoringService.getTransactionDelegate();
            if (delegate == null) {
                logger.debug("Delegate is null! Is the Agent initialized?");
                return;
            }
            boolean isTransactionContinuing = btContext.getCurrentTransaction().isContinuingTransaction();
            if (isTransactionContinuing) {
                delegate.endContinuingTransactionAndRemoveCurrentThread();
            } else {
                delegate.endOriginatingTransactionAndRemoveCurrentThread();
            }
        } else {
            txMonitor.cleanupFromInterceptor(logger, ADLevel.DEBUG);
        }
    }

    /**
     * Always true, so the end hook runs even for nested calls, which then return at the null-state
     * check.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.Id.JMSEntryMarkerInterceptor.ordinal();
    }

    public String getName() {
        return "com.fenvetra.JMSEntryMarkerInterceptor";
    }

    public String getDescription() {
        return "jms.receive.entry.Marker";
    }
}
