/*
 * Consumer-side activity interceptor for WSO2 that keeps a thread from being tracked twice. When
 * the thread already has a current transaction, it extracts the activity payload, removes the
 * correlation instance stored for that payload, and returns null without running the inherited
 * begin logic. With no current transaction it hands the call to
 * ActivityInProcessConsumerInterceptor unchanged. The TransactionMonitor comes from
 * ATEPConstructorArgs when the interceptor is built, and is used only for the current-transaction
 * check and the removal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WSO2ConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

    private static final String INTERCEPTOR = "WSO2ConsumerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "activity.consumer." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.Wso2ConsumerInterceptor.ordinal();
    private static final String LOGGER = "com.fenvetra.tm.wso2." + INTERCEPTOR;

    /**
     * Taken from ATEPConstructorArgs once in the constructor; the superclass does not receive it.
     */
    private final TransactionMonitor transactionMonitor;

    @Inject
    public WSO2ConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                   AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                   ATEPConstructorArgs args) {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
        transactionMonitor = args.getTransactionMonitor();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {

        // Checking for a current transaction decides between the two paths: a non-null transaction
        // means the consumer runs inside an already tracked transaction.
        if (transactionMonitor.getCurrentTransaction() != null) {
            CustomActivityContext customActivityContext = getCustomActivityContext(transformationId);
            Object payload = extractPayload(customActivityContext, invokedObject, className,
                    methodName, paramValues, transformationId);
            // extractPayload may return null; the removal is skipped then, but the debug line
            // below still runs and logs null.
            if (payload != null) {
                transactionMonitor.removeInstanceForCorrelationInfo(payload);
            }

            logger.debugParams("Removed payload {} since CTC was already present", payload);

            // Returning null here instead of the superclass result means the inherited begin logic
            // never runs for this call.
            return null;
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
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
}
