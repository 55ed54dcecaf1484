package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

import java.util.HashSet;
import java.util.Set;

/**
 * binds axon exit interceptors and applies exit rules
 */
class AxonExitRules {

    /**
     * Built once when the class loads and shared by every instance, so the 3.1.x and 2.4.x rules
     * are collected a single time no matter how many appliers are created.
     */
    private static final RuleSet RULES_SET = createAxonExitRules();
    private final RuleSetApplier ruleSetApplier;

    private final Axon31xExitInterceptor axon31xExitInterceptor;
    private final Axon24xExitInterceptor axon24xExitInterceptor;

    public AxonExitRules(IBCIEngineService bciEngineService, AxonConstructorArgs axonConstructorArgs, IADLogger logger) {
        // The applier only holds the rule set; nothing is transformed until apply() is called.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, RULES_SET);

        this.axon31xExitInterceptor = axonConstructorArgs.getAxon31xExitInterceptor();
        this.axon24xExitInterceptor = axonConstructorArgs.getAxon24xExitInterceptor();
    }

    /**
     * registers exit interceptors
     */
    public void bind() {
        // register exit interceptors
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(axon31xExitInterceptor);
        // Both interceptor versions are always bound, whichever Axon version is present, since the
        // rules for both are in the same set.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(axon24xExitInterceptor);
    }

    /**
     * applies the rule set
     */
    public void apply() {
        // Expected to run after bind(), so the interceptors the rules name are already registered
        // when classes are transformed.
        ruleSetApplier.applyRules();
    }

    /**
     * main method that creates all rules
     */
    private static RuleSet createAxonExitRules() {
        // A HashSet is used, so a rule added by both version helpers that compares equal is kept
        // only once, and the order of the rules is not fixed.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        Axon31xExitRules.addRules31x(rules);
        Axon24xExitRules.addRules24x(rules);
        return new RuleSet("Axon Framework Exit Rules", rules);
    }

    ////////////////////////////////// internal helper methods ////////////////////////

    /**
     * Creates a new {@link TransformationRule} for activity interceptor class "activityClass" and uses an invoked
     * data gatherer with the getter chain. The rule is applied to class names that matches "classNameFilter"
     */
    static TransformationRule createInProcessActivityRuleUsingInvokedGatherer(String[] getterChain,
                                                                              boolean consume,
                                                                              MatchClassNameFilter classNameFilter,
                                                                              Class<? extends AMethodInterceptor> activityClass) {
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(getterChain);
        TransformationRule rule = new TransformationRule(classNameFilter,
                activityClass,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, consume, false, null));
        return rule;
    }

    /**
     * Creates a new {@link TransformationRule} for activity interceptor class "activityClass" and uses an positional
     * data gatherer with the getter chain and the position. The rule is applied to class names that matches "classNameFilter"
     */
    static TransformationRule createInProcessActivityRuleUsingPositionalGatherer(int position,
                                                                                 String[] getterChain,
                                                                                 boolean consume,
                                                                                 MatchClassNameFilter classNameFilter,
                                                                                 Class<? extends AMethodInterceptor> activityClass) {
        // Passes -1 so the context keeps its default priority.
        return createInProcessActivityRuleUsingPositionalGatherer(position, getterChain, consume, classNameFilter, activityClass, -1);
    }

    /**
     * Creates a new {@link TransformationRule} for activity interceptor class "activityClass" and uses an positional
     * data gatherer with the getter chain and the position. The rule is applied to class names that matches "classNameFilter".
     * A priority of -1 keeps the context's default priority.
     */
    static TransformationRule createInProcessActivityRuleUsingPositionalGatherer(int position,
                                                                                 String[] getterChain,
                                                                                 boolean consume,
                                                                                 MatchClassNameFilter classNameFilter,
                                                                                 Class<? extends AMethodInterceptor> activityClass,
                                                                                 int priority) {
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(getterChain, position);
        CustomActivityContext context = CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, consume, false, null);
        // -1 works as a sentinel meaning "keep the default", so a priority of -1 can never be set
        // through this method.
        if (priority != -1) {
            context.setPriority(priority);
        }
        TransformationRule rule = new TransformationRule(classNameFilter, activityClass, context);
        return rule;
    }
}
