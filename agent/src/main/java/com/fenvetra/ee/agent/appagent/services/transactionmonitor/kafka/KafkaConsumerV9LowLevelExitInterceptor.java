/*
 * Gates low-level consumer exit handling. On method begin it defers to the parent only when
 * consumer monitoring is enabled and KafkaIntrospector reports a broker URL, which
 * KafkaConsumerV9LowLevelMethodInterceptor stores via setBrokerUrl. That interceptor therefore has
 * to run first; otherwise null is returned. Both propagation hooks are empty, so no transaction or
 * trace context is passed from this subclass.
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
public class KafkaConsumerV9LowLevelExitInterceptor extends AKafkaExitInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafkaKafkaV9LowLevelConsumerExitInterceptor");
    private static final String NAME = "com.fenvetra.KafkaV9LowLevelConsumerExitInterceptor";
    private static final String DESC = "exit.kafka.kafkaConsumerV9LowLevelAPI";
    /**
     * The value is the ordinal of this interceptor's enum constant, so it shifts if that enum is
     * reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaConsumerV9LowLevelExitInterceptor.ordinal();
    private final KafkaConfiguration configuration;

    @Inject
    public KafkaConsumerV9LowLevelExitInterceptor(KafkaConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The configuration is checked first, so a disabled consumer never touches the
        // introspector or the parent.
        if (!configuration.isConsumerEnabled()) {
            return null;
        }
        // Unlike KafkaConsumerExitInterceptor, which checks isTopicBrokerSet, this path depends
        // only on the broker URL.
        if (KafkaIntrospector.isBrokerUrlSet()) {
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
     * Left empty, so no transaction context is attached by this subclass.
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
