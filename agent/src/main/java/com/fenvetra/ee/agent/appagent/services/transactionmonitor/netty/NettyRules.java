/*
 * Builds the fixed rule set named "Netty Async Channel", with two rules: one on the flush method
 * of the Cassandra driver's Connection class, and one on write of Netty's AbstractChannel. Both
 * rules go through createRule. It matches the exact class name and method name and attaches a
 * custom activity context built from a data gatherer config. The rules differ in their interceptor
 * class, their getter chain, and whether instrumentation is applied at method end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Singleton;

@Singleton
public class NettyRules implements IRules {
    private static final String RULE_CONTEXT_NETTY_ASYNC_CHANNEL = "Netty Async Channel";

    @Override
    public RuleSet getRuleSet() {
        // A new RuleSet and rule collection are built on every call; nothing is cached between
        // calls.
        return new RuleSet("Netty Async Channel", createNettyRules());
    }

    private Set<TransformationRule> createNettyRules() {
        Set<TransformationRule> rules = new HashSet<>();
        String className = "com.datastax.driver.core.Connection";
        String methodName = "flush";
        // The flush rule uses the producer interceptor, the chain this → request, and passes false
        // for applying instrumentation at method end.
        TransformationRule rule = createRule(className, methodName, ActivityInProcessProducerInterceptor.class,
                createFlushItemMIDGConfig(), false);
        rules.add(rule);

        String writeClassName = "io.netty.channel.AbstractChannel";
        String writeMethodName = "write";
        // The write rule goes through createProducerRule, which passes true for applying at method
        // end, and it supplies the consumer interceptor class with a chain of just this.
        TransformationRule writeRule = createProducerRule(writeClassName, writeMethodName, createFirstParamMIDGConfig(),
                ActivityInProcessConsumerInterceptor.class);

        rules.add(writeRule);
        return rules;
    }

    private TransformationRule createProducerRule(String className, String methodName,
                                                  MethodInvocationDataGathererConfig dataGathererConfig, Class<? extends AMethodInterceptor> producerClass) {
        // Only fixes the method-end flag to true; the interceptor is whatever class the caller
        // passes.
        return createRule(className, methodName, producerClass, dataGathererConfig, true);
    }

    private TransformationRule createRule(String className, String methodName,
                                          Class<? extends AMethodInterceptor> interceptor,
                                          MethodInvocationDataGathererConfig dataGathererConfig,
                                          boolean applyInstrumentationOnMethodEnd) {

        // The class must match className exactly and the method name must be EQUALS to methodName,
        // so every overload of that method is matched.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(className,
                new StringMatchBoot(StringMatchBootType.EQUALS, methodName));

        // The context gets the data gatherer config, false for its second flag, the method-end
        // flag from the caller, and no validator config.
        TransformationRule rule = new TransformationRule((ClassMethodFilter) classNameFilter,
                (Class) interceptor, (ATransformationRuleContext) CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false,
                applyInstrumentationOnMethodEnd, null));
        return rule;
    }

    private static MethodInvocationDataGathererConfig createFlushItemMIDGConfig() {

        // Getter chain "this", "request" with position 0, handed to MIDCUtils to build the
        // gatherer config for the flush rule.
        return MIDCUtils.createPositionDataGathererConfig(new String[]{"this", "request"}, 0);
    }

    private MethodInvocationDataGathererConfig createFirstParamMIDGConfig() {

        // Same position as the flush config, but the chain stops at "this".
        return MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
    }

}
