/*
 * Gates the shared Kafka exit handling for consumers. On method begin it defers to the parent
 * interceptor only when consumer monitoring is enabled in KafkaConfiguration and
 * KafkaIntrospector.isTopicBrokerSet returns true; otherwise it returns null as the begin state.
 * Both context propagation hooks are left empty, so this subclass passes no transaction or trace
 * context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class KafkaConsumerExitInterceptor extends AKafkaExitInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafkaKafkaConsumerExitInterceptor");
    private static final String NAME = "com.fenvetra.KafkaConsumerExitInterceptor";
    private static final String DESC = "exit.kafka.KafkaConsumerExitInterceptor";
    /**
     * The ID is the ordinal of this interceptor's constant in the registry enum, so reordering
     * that enum changes the value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaConsumerExitInterceptor.ordinal();
    private final KafkaConfiguration configuration;

    @Inject
    public KafkaConsumerExitInterceptor(KafkaConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The configuration is checked before the introspector, so a disabled consumer never
        // reaches the parent's tracking.
        if (!configuration.isConsumerEnabled()) {
            return null;
        }
        // Without a recorded topic and broker the parent is skipped entirely.
        if (KafkaIntrospector.isTopicBrokerSet()) {
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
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

    /**
     * Left empty on purpose, so this subclass adds no transaction context when the parent invokes
     * the hook.
     */
    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
        // Ignoring
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        // Ignoring
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }


}
