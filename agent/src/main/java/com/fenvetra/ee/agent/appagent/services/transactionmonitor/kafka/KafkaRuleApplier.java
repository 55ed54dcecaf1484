package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

/**
 * The Apache Kafka instrumentation rules, applied by the Kafka generic exit point delegate:
 * - KafkaProducer.send(ProducerRecord, Callback): exit call, correlation header into the record;
 * - KafkaConsumer.poll: topic/broker bookkeeping for the poll and the consumer's socket events;
 * - the consumer record iterators (new and old consumer API): a business transaction per record,
 *   continuing the producer's transaction, while a consumer marker method runs;
 * - the 0.9 low-level SimpleConsumer.fetch: broker capture and exit call.
 * bind must run before apply, so every rule finds its interceptor.
 */
public class KafkaRuleApplier implements KafkaConstants {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka.KafkaRuleApplier");

    private final RuleSetApplier ruleSetApplier;

    public KafkaRuleApplier(IBCIEngineService bciEngine) {
        // Rules are built once here; apply and unapply act on the same rule set.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, new RuleSet("Apache Kafka rules", createRules()));
    }

    static Set<TransformationRule> createRules() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // Matched by name and parameter types, so only the two-argument send is instrumented.
        rules.add(new TransformationRule(new MatchClassNameFilter(KAFKA_PRODUCER,
                new MethodInfo(SEND, new String[]{PRODUCER_RECORD, PRODUCER_CALLBACK})), KafkaProducerExitInterceptor.class));

        // Two rules on the same poll method, each with its own interceptor; equalsMatch matches
        // every overload named poll.
        rules.add(new TransformationRule(new MatchClassNameFilter(KAFKA_CONSUMER, equalsMatch(POLL)), KafkaMDCInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter(KAFKA_CONSUMER, equalsMatch(POLL)), KafkaConsumerSocketEventInterceptor.class));

        // next and hasNext are instrumented on both iterator families, so a record is handled
        // whichever consumer API yields it.
        rules.add(new TransformationRule(new MatchClassNameFilter(ABSTRACT_ITERATOR_IMPL, equalsMatch(NEXT)), KafkaIteratorInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter(ABSTRACT_ITERATOR, equalsMatch(HAS_NEXT)), KafkaIteratorHasNextInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter(CONSUMER_ITERATOR, equalsMatch(NEXT)), KafkaIteratorInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter(ITERATOR_TEMPLATE, equalsMatch(HAS_NEXT)), KafkaIteratorHasNextInterceptor.class));

        // As with poll, fetch gets two interceptors: a method interceptor and an exit interceptor.
        rules.add(new TransformationRule(new MatchClassNameFilter(SIMPLE_CONSUMER, equalsMatch(FETCH)), KafkaConsumerV9LowLevelMethodInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter(SIMPLE_CONSUMER, equalsMatch(FETCH)), KafkaConsumerV9LowLevelExitInterceptor.class));
        return rules;
    }

    /**
     * EQUALS compares the method name exactly and carries no parameter types, so every overload
     * with that name matches.
     */
    private static StringMatchBoot equalsMatch(String methodName) {
        return new StringMatchBoot(StringMatchBootType.EQUALS, methodName);
    }

    /**
     * Binds injected interceptor instances when the injector is up; the producer interceptor,
     * which the injector does not build, is bound by class.
     */
    public void bind() {
        // getInjector can return null; then no consumer interceptor instance is bound and only the
        // producer binding below happens.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaMDCInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaConsumerSocketEventInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaIteratorInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaIteratorHasNextInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaMarkerMethodInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaConsumerExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaConsumerV9LowLevelMethodInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaConsumerV9LowLevelExitInterceptor());
        }
        // Bound by class outside the null check, so the producer rule has its interceptor even
        // without the injector.
        InterceptorClassRegistryBoot.bindClass(KafkaProducerExitInterceptor.class.getName(), KafkaProducerExitInterceptor.class);
    }

    public void apply() {
        ruleSetApplier.applyRules();
    }

    public void unapply() {
        ruleSetApplier.unapplyRules();
    }
}
