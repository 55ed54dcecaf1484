/*
 * Consumer side of Ribbon activity correlation, attached to the observer's onCompleted and onError
 * by the rule set. If the thread already has a current transaction, it does not resume the
 * correlated activity. Instead it extracts the payload and removes that payload's correlation
 * entry from the transaction monitor, returning null as the state. Otherwise the base consumer
 * logic runs. The remaining members only report this interceptor's fixed id, name, description and
 * logger name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RibbonConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

    private static final String INTERCEPTOR = "RibbonConsumerInterceptor";

    private static final String NAME = "com.fenvetra." + INTERCEPTOR;

    private static final String DESC = "activity.consumer." + INTERCEPTOR;

    /**
     * The id is the enum constant's ordinal, so reordering that enum changes the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.RibbonConsumerInterceptor.ordinal();

    private static final String LOGGER = "com.fenvetra.tm.correlation.customactivity." + INTERCEPTOR;

    /**
     * The monitoring service is passed as a Lazy, so it is resolved only when first used.
     */
    @Inject
    public RibbonConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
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
    public String getLoggerName() {
        return LOGGER;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        TransactionMonitor transactionMonitor = this.transactionMonitoringService.get().getTransactionMonitorInstance();
        // A non-null current transaction means the thread is already inside a transaction, so the
        // correlated activity is not continued.
        if (transactionMonitor.getCurrentTransaction() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("CTC is not null, hence, not using the Correlation Info.");
            }
            CustomActivityContext activityContext = getCustomActivityContext(transformationId);
            // The payload is extracted through the same activity context as the rule, which is the
            // observer instance.
            Object payload = this.extractPayload(activityContext, invokedObject, className, methodName, paramValues, transformationId);
            if (payload != null) {
                // The entry is dropped so the correlation info kept for this payload does not stay
                // behind after the transaction has taken over.
                transactionMonitor.removeInstanceForCorrelationInfo(payload);
            }
            return null;
        }
        // With no current transaction, the base consumer continues the correlated activity.
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

}
