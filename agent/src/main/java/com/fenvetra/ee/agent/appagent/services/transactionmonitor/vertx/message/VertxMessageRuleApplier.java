/*
 * Sets up the bytecode instrumentation that lets the agent follow Vert.x event bus messages. A
 * single static rule set is built once at class load and holds three rules:
 * HandlerRegistration.deliver maps to the entry interceptor, and EventBusImpl.sendOrPubInternal
 * and MessageImpl.sendReply map to the exit interceptor. Each instance wraps that shared set in a
 * RuleSetApplier tied to the given BCI engine. bindInterceptors registers interceptor instances
 * with the fast interceptor registry, and applyRules hands the rules to the engine.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class VertxMessageRuleApplier implements VertxMessageConstants {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.message.VertxMessageRuleApplier"); //$NON-NLS-1$

    /**
     * Created by a static initializer call, so every applier instance shares this one RuleSet
     * object.
     */
    private static final RuleSet VERTX_MESSAGE_RULES_SET = createVertxRules();

    private final RuleSetApplier ruleSetApplier;

    public VertxMessageRuleApplier(IBCIEngineService bciEngine) {
        // The applier stays bound to this engine for the object's lifetime, and applyRules
        // delegates to it with no further arguments.
        ruleSetApplier = new RuleSetApplier(logger, bciEngine, VERTX_MESSAGE_RULES_SET);
    }

    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // When the injector is absent, no entry interceptor is bound at all, while the exit
        // interceptor below is bound in every case.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxMessageEntryInterceptor());
        }
        // The exit interceptor is constructed directly rather than obtained from the injector, so
        // each call binds a fresh instance.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new VertxMessageExitInterceptor());
    }

    public void applyRules() {
        ruleSetApplier.applyRules();
    }

    private static RuleSet createVertxRules() {

        // Rules are collected in a HashSet, so the RuleSet receives the set's iteration order, not
        // the order of the add calls.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        addMessageEntryRules(rules);
        addMessageExitRules(rules);
        return new RuleSet("Vert.x Message Rules", rules); //$NON-NLS-1$

    }

    private static void addMessageEntryRules(Set<TransformationRule> rules) {
        // Both matchers use EQUALS, so the filter needs the exact fully qualified class name and
        // the exact method name deliver.
        final StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.eventbus.impl.HandlerRegistration"); //$NON-NLS-1$
        final StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "deliver"); //$NON-NLS-1$
        final MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        final TransformationRule rule = new TransformationRule(classNameFilter, VertxMessageEntryInterceptor.class);
        rules.add(rule);
    }

    private static void addMessageExitRules(Set<TransformationRule> rules) {
        // Message Send Class
        {

            // Outgoing messages are matched at two points, this event bus method and the reply
            // method below, and both rules use the same exit interceptor class.
            final StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.eventbus.impl.EventBusImpl"); //$NON-NLS-1$
            final StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "sendOrPubInternal"); //$NON-NLS-1$
            final MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
            final TransformationRule rule = new TransformationRule(classNameFilter, VertxMessageExitInterceptor.class);
            rules.add(rule);

        }

        // Message Reply Class
        {
            final StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.eventbus.impl.MessageImpl"); //$NON-NLS-1$
            final StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "sendReply"); //$NON-NLS-1$
            final MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
            final TransformationRule rule1 = new TransformationRule(classNameFilter1, VertxMessageExitInterceptor.class);
            rules.add(rule1);
        }
    }
}
