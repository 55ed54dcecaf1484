/*
 * Builds a single rule set that marks Spring Batch methods for bytecode instrumentation, and hands
 * it to the instrumentation engine on demand. The set is assembled once, during field
 * initialization, from three groups. The first is one rule that sends Step.execute to the batch
 * entry interceptor. The other two are producer/consumer pairs that link activities across
 * partition tasks and across chunk iterations. bindInterceptors registers the entry interceptor
 * instance, and apply triggers instrumentation; both work from state fixed when the applier is
 * created.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringBatchRuleApplier implements SpringBatchConstants {

    /**
     * The logger uses a fixed category name rather than this class's package, so logging
     * configuration must target that name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.springbatch.SpringBatchRuleApplier");

    // The rule set is built once, when the applier is created
    private final RuleSet RULES_SET = applyRules();
    /**
     * Wraps the engine service together with the prebuilt rule set; apply only delegates to it.
     */
    private final RuleSetApplier ruleSetApplier;
    private final SpringBatchConstructorArgs springBatchConstructorArgs;

    @Inject
    SpringBatchRuleApplier(final IBCIEngineService bciEngineService, final SpringBatchConstructorArgs springBatchConstructorArgs) {
        // Java runs field initializers before the constructor body, so RULES_SET is already built
        // when it is passed here; assigning it later in the constructor would hand the applier a
        // null set.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, RULES_SET);
        this.springBatchConstructorArgs = springBatchConstructorArgs;
    }

    public void bindInterceptors() {
        // Registers the entry interceptor instance taken from the constructor args with the fast
        // interceptor registry; this step is separate from applying the rules.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(springBatchConstructorArgs.getSpringBatchEntryInterceptor());
    }

    public void apply() {
        // Works on the rule set fixed at creation, so repeated calls reuse the same rules.
        ruleSetApplier.applyRules();
    }

    /**
     * @return ruleset containing rules for instrumenting Spring Batch.
     */
    public RuleSet applyRules() {
        // Only builds and returns the set, with nothing passed to the engine; because the field
        // initializer calls it, this message is logged whenever an applier is created.
        logger.info("Applying Spring Batch Rules");
        // As a HashSet the collection keeps no insertion order, so the order of the three add
        // calls below has no meaning.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        addSpringBatchRules(rules);

        return new RuleSet("Spring Batch Rules", rules);
    }

    private void addSpringBatchRules(Set<TransformationRule> rules) {
        addStepRule(rules);
        addPartitionRules(rules);
        addChunkingRules(rules);
    }

    private void addStepRule(Set<TransformationRule> rules) {

        final TransformationRule rule = getStepRule();
        rules.add(rule);
    }

    private TransformationRule getStepRule() {
        // Matches any class implementing the Step interface, and within it methods named exactly
        // execute.
        MatchInterfaceFilter filter = new MatchInterfaceFilter("org.springframework.batch.core.Step", new StringMatchBoot(StringMatchBootType.EQUALS,
                "execute"));
        // No context is passed, unlike the activity rules, so this rule names only the interceptor
        // class.
        return new TransformationRule(filter, SpringBatchEntryInterceptor.class);
    }


    /**
     * Pairs a producer on the partition handler's task creation with a consumer on Step.execute,
     * so that method carries both this consumer rule and the entry rule from addStepRule.
     */
    private void addPartitionRules(final Set<TransformationRule> rules) {
        final Class<? extends AMethodInterceptor> producerClass = ActivityInProcessProducerInterceptor.class;
        final TransformationRule rule = createProducerActivityRuleForPartition("org.springframework.batch.core.partition.support.TaskExecutorPartitionHandler", "createTask", producerClass);
        rules.add(rule);

        final Class<? extends AMethodInterceptor> consumerClass = ActivityInProcessConsumerInterceptor.class;
        final TransformationRule consumerRule = createConsumerActivityRuleForPartition("org.springframework.batch.core.Step", "execute", consumerClass);
        rules.add(consumerRule);
    }

    private TransformationRule createProducerActivityRuleForPartition(String className, String methodName,
                                                                      Class<? extends AMethodInterceptor> consumerClass) {
        // Selects the class by its name, with methods whose name equals methodName exactly.
        MatchClassNameFilter filter = new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
        // Gathers from "this" at position 1, whereas the other three activity rules use position
        // 0.
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 1);
        // The parameter named consumerClass receives the producer interceptor here; the context's
        // second argument is false, as in the chunking producer, while both consumer rules pass
        // true.
        return new TransformationRule((ClassMethodFilter) filter, (Class) consumerClass,
                (ATransformationRuleContext) CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, false, null));
    }

    private TransformationRule createConsumerActivityRuleForPartition(String className, String methodName,
                                                                      Class<? extends AMethodInterceptor> consumerClass) {
        // Matching by interface means every Step implementation's execute method receives this
        // consumer rule.
        MatchInterfaceFilter interfaceFilter = new MatchInterfaceFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        // The true flag in the second position is what separates this consumer context from the
        // producer contexts.
        return new TransformationRule((ClassMethodFilter) interfaceFilter, (Class) consumerClass,
                (ATransformationRuleContext) CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null));
    }

    /**
     * Static like its helpers, since it reads no instance state; pairs a producer on
     * RepeatTemplate.getNextResult with a consumer on RepeatCallback.doInIteration.
     */
    private static void addChunkingRules(Set<TransformationRule> rules) {

        final Class<? extends AMethodInterceptor> producerClass = ActivityInProcessProducerInterceptor.class;
        final TransformationRule rule = createProducerActivityRuleForChunking("org.springframework.batch.repeat.support.RepeatTemplate", "getNextResult", producerClass);
        rules.add(rule);

        final Class<? extends AMethodInterceptor> consumerClass = ActivityInProcessConsumerInterceptor.class;
        final TransformationRule consumerRule = createConsumerActivityRuleForChunking("org.springframework.batch.repeat.RepeatCallback", "doInIteration", consumerClass);
        rules.add(consumerRule);
    }

    private static TransformationRule createProducerActivityRuleForChunking(String className, String methodName,
                                                                            Class<? extends AMethodInterceptor> consumerClass) {
        // Matches by superclass name, so classes extending RepeatTemplate are selected, with
        // methods named exactly getNextResult.
        MatchSuperClassNameFilter matchSuperClassNameFilter = new MatchSuperClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        return new TransformationRule((ClassMethodFilter) matchSuperClassNameFilter, (Class) consumerClass,
                (ATransformationRuleContext) CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, false, null));
    }

    private static TransformationRule createConsumerActivityRuleForChunking(String className, String methodName,
                                                                            Class<? extends AMethodInterceptor> consumerClass) {
        // Matches classes implementing the RepeatCallback interface, with methods named exactly
        // doInIteration.
        MatchInterfaceFilter matchInterfaceFilter = new MatchInterfaceFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);

        // Same context shape as the partition consumer: position 0 of "this" and the flag set to
        // true.
        return new TransformationRule((ClassMethodFilter) matchInterfaceFilter, (Class) consumerClass,
                (ATransformationRuleContext) CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null));
    }
}
