/*
 * Brackets a marked consumer method. On entry it sets the custom consumer marker flag in
 * KafkaIntrospector, which the iterator and MDC interceptors check before doing their work. On
 * exit it closes the current business transaction through a queue-receive helper of type
 * KAFKA_CONSUMER, then clears the flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class KafkaMarkerMethodInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.KafkaMarkerMethodInterceptor");
    private static final String NAME = "com.fenvetra.KafkaMarkerMethodInterceptor";
    private static final String DESCRIPTION = "exit.kafka.KafkaMarkerMethodInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaMarkerMethodInterceptor.ordinal();
    /**
     * Built once in the constructor and shared by every call on this singleton; it is tagged with
     * the KAFKA_CONSUMER metadata type.
     */
    private BTHelperForQueueReceive btHelper;

    @Inject
    public KafkaMarkerMethodInterceptor(TransactionMonitoringService tms) {
        this.btHelper = new BTHelperForQueueReceive(tms, RequestDataStoreMetadataType.KAFKA_CONSUMER);
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        if(logger.isDebugEnabled()) {
            this.logger.debug("kafka consumer marker start");
        }
        // Set before the marked body runs, so iterator calls inside it start per-record
        // transactions.
        KafkaIntrospector.setCustomConsumerMarkerEnabled(true);
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        if(logger.isDebugEnabled()) {
            this.logger.debug("kafka consumer marker end");
        }
        // Closes the transaction the iterator interceptor left open for the last record; the flag
        // is cleared only afterwards, because the iterator interceptor then stops opening or
        // closing transactions.
        btHelper.closeCurrentBT();
        KafkaIntrospector.cleanupCustomConsumerMarkerEnabled();
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }
}
