/*
 * Intercepts method calls whose names are compared with adaptRequest and adaptResponse, and does
 * nothing while the WebClient configuration is off. On a thread that has a current transaction, it
 * takes the request or response object from the arguments and removes any correlation entry the
 * transaction monitor keeps for that object. On a thread without a transaction, it hands the call
 * to the ActivityInProcessConsumerInterceptor base class. The registry ordinal, name, description
 * and logger name identify this interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebClientConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

    private static final String INTERCEPTOR = "WebClientConsumerInterceptor";
    private static final String LOGGER_NAME = "com.fenvetra.tm.correlation.customactivity." + INTERCEPTOR;
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "activity." + INTERCEPTOR;
    /**
     * This is the ordinal of the enum constant, so reordering the entries in
     * FastInterceptorClassRegistry.Id changes this ID.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WebClientConsumerInterceptor.ordinal();

    private final WebClientConfiguration webClientConfiguration;

    @Inject
    public WebClientConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
            AsyncCorrelationADDRepository asyncCorrelationADDRepository, WebClientConfiguration webClientConfiguration) {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
        this.webClientConfiguration = webClientConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        // The flag is checked first, so a disabled configuration skips even the transaction
        // lookup.
        if (!webClientConfiguration.isEnabled()) {
            logger.trace("Returning as WebClient configuration is disabled");
            return null;
        }

        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        // The current transaction decides between local cleanup and the base-class path.
        if (transactionMonitor.getCurrentTransaction() != null) {
            Object payload = getPayload(methodName, paramValues);
            if (payload == null) {
                logger.debug("Payload is null at Consumer. Returning");
                return null;
            }
            // The value removed is discarded; null is returned whether or not an entry existed.
            transactionMonitor.removeInstanceForCorrelationInfo(payload);
            return null;
        } else {
            // Only calls made without a current transaction reach the base-class consumer logic.
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        }
    }

    /**
     * Picks the payload by method name. For example, adaptRequest(a, req) gives req (index 1) and
     * adaptResponse(resp) gives resp (index 0). Any other name gives null, which the caller treats
     * as nothing to remove. No length check is made, so an array shorter than the chosen index
     * throws ArrayIndexOutOfBoundsException.
     */
    Object getPayload(String methodName, Object[] paramValues) {
        if (WebClientConstants.ADAPT_REQUEST_METHOD.equals(methodName)) {
            return paramValues[1];
        } else if (WebClientConstants.ADAPT_RESPONSE_METHOD.equals(methodName)) {
            return paramValues[0];
        }
        return null;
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
        return LOGGER_NAME;
    }
}
