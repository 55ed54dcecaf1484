/*
 * Marks the start of a POJO method as a POJO request for custom correlation. At method begin it
 * sets the current request context to type POJO named "POJO" on the shared transaction monitor,
 * then reads that context back. It stamps the start time on it and records this interceptor as its
 * transaction owner. Method end is not overridden, so the returned ownership state is handled by
 * the inherited APOJOEntryPointInterceptor end logic.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.customcorrelation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.util.clock.ClockUtils;

/**
 * A marker for custom correlation to plug the correlation into a pojo
 */
public class CustomCorrelationMarkerInterceptor extends APOJOEntryPointInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.CustomCorrelationMarkerInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.CustomCorrelationMarkerInterceptor";

    private static final String DESC = "custom.exitCustomCorrelationMarkerInterceptor";

    public int getInterceptorId() {
        return ID;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {

        if (logger.isDebugEnabled()) {
            logger.debug("onMethodBegin, crc=" + TransactionMonitoringService.getTransactionMonitor().getCurrentRequestContext() + ", btc=" + TransactionMonitoringService.getTransactionMonitor().getBTContext());
        }

        // Mark the current request context as a POJO request.
        TransactionMonitoringService.getTransactionMonitor().setCurrentRequestContext("POJO", BusinessTransactionType.POJO, null, null);

        // Stamp the start time and take ownership of the request context.
        ICurrentRequestContext postMatchRequestContext = TransactionMonitoringService.getTransactionMonitor().getCurrentRequestContext();
        // The context is read back after it is set. A null result skips the stamping.
        if (postMatchRequestContext != null) {
            postMatchRequestContext.setStartTimeStamp(ClockUtils.getCurrentTime());
            postMatchRequestContext.setTransactionOwner(this);
        }
        // The ownership state is returned even when no request context was available, so end
        // handling still runs through the superclass.
        return getContextOwnershipState((byte) 1);

    }

    /**
     * Get this interceptor's name
     */
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    public String getLoggerName() {
        return "com.fenvetra.tm.correlation.customcorrelation.CustomCorrelationMarkerInterceptor";
    }

}
