/*
 * Builds the set of bytecode transformation rules that trace Ribbon asynchronous HTTP calls. A
 * producer rule on the observer's constructor and consumer rules on its onCompleted and onError
 * carry activity correlation across threads. Start and exit interceptors go on the load-balancing
 * client's call method, an end interceptor goes on LoadBalancerCommand.recordStats, and an error
 * interceptor goes on onError. The constructor-mode flag picks which observer class is targeted,
 * either the RxJava SerializedObserver or the nested LoadBalancerCommand class, and also names the
 * resulting rule set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class RibbonAsyncHttpRules implements IRules {

    /**
     * Rule-set name used when the constructor-mode flag is true.
     */
    private static final String RULE_CONTEXT_RIBBON_ASYNC_CTOR = "Ribbon Async (Constructor)";

    /**
     * Rule-set name used when the constructor-mode flag is false.
     */
    private static final String RULE_CONTEXT_RIBBON_ASYNC_EXEC = "Ribbon Async (Executor)";

    private final boolean usingConstructorMode;

    public RibbonAsyncHttpRules(boolean usingConstructorMode) {
        this.usingConstructorMode = usingConstructorMode;
    }

    @Override
    public RuleSet getRuleSet() {
        // For example, true gives "Ribbon Async (Constructor)" and false gives "Ribbon Async
        // (Executor)".
        final String context = this.usingConstructorMode ? RULE_CONTEXT_RIBBON_ASYNC_CTOR : RULE_CONTEXT_RIBBON_ASYNC_EXEC;
        // A fresh set of rules is built on every call; nothing is cached.
        return new RuleSet(context, createRibbonRules(this.usingConstructorMode));
    }

    /**
     * Adds seven rules in all: three producer/consumer rules on the observer class, three
     * asynchronous exit rules and one error rule.
     */
    private Set<TransformationRule> createRibbonRules(boolean usingConstructorMode) {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // The two branches differ only in the observer class name; the methods and interceptors
        // are the same.
        if (usingConstructorMode) {
            TransformationRule producerRule = createProducerRule(RibbonHttpConstants.SERIALIZED_OBSERVER_CLASS, RibbonHttpConstants.INIT_METHOD, ActivityInProcessProducerInterceptor.class);
            rules.add(producerRule);
            TransformationRule onCompletedRule = createConsumerRule(RibbonHttpConstants.SERIALIZED_OBSERVER_CLASS, RibbonHttpConstants.ON_COMPLETED_METHOD, RibbonConsumerInterceptor.class);
            rules.add(onCompletedRule);
            TransformationRule onErrorRule = createConsumerRule(RibbonHttpConstants.SERIALIZED_OBSERVER_CLASS, RibbonHttpConstants.ON_ERROR_METHOD, RibbonConsumerInterceptor.class);
            rules.add(onErrorRule);
        } else {
            TransformationRule producerRule = createProducerRule(RibbonHttpConstants.RIBBON_OBSERVER_CLASS_NAME, RibbonHttpConstants.INIT_METHOD, ActivityInProcessProducerInterceptor.class);
            rules.add(producerRule);
            TransformationRule onCompletedRule = createConsumerRule(RibbonHttpConstants.RIBBON_OBSERVER_CLASS_NAME, RibbonHttpConstants.ON_COMPLETED_METHOD, RibbonConsumerInterceptor.class);
            rules.add(onCompletedRule);
            TransformationRule onErrorRule = createConsumerRule(RibbonHttpConstants.RIBBON_OBSERVER_CLASS_NAME, RibbonHttpConstants.ON_ERROR_METHOD, RibbonConsumerInterceptor.class);
            rules.add(onErrorRule);
        }
        // onError ends up with two rules, the consumer rule above and the error rule below, so
        // both RibbonConsumerInterceptor and RibbonErrorInterceptor are attached to it.
        createAsyncARTRules(rules);

        createErrorRules(usingConstructorMode, rules);
        return rules;
    }

    private TransformationRule createProducerRule(String className, String methodName, Class<? extends AMethodInterceptor> producerClass) {
        // Gathers data from the invoked object named by the THIS constant, so the producer reads
        // the observer instance itself.
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{RibbonHttpConstants.THIS});
        // Passes true for the applyInstrumentationOnMethodEnd flag, whereas consumer rules pass
        // false.
        return createRule(className, methodName, producerClass, dataGathererConfig, true);
    }

    private TransformationRule createConsumerRule(String className, String methodName, Class<? extends AMethodInterceptor> consumerClass) {
        // Uses the same THIS gatherer as the producer, so the consumer reads the same observer
        // instance.
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{RibbonHttpConstants.THIS});
        return createRule(className, methodName, consumerClass, dataGathererConfig, false);
    }

    private TransformationRule createRule(String className,
                                          String methodName,
                                          Class<? extends AMethodInterceptor> interceptor,
                                          MethodInvocationDataGathererConfig dataGathererConfig,
                                          boolean applyInstrumentationOnMethodEnd) {
        // The class name is given as a plain string, and the method name must equal methodName
        // exactly, for example "<init>" for constructors.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
        // Attaches a custom activity context built from the data gatherer and the method-end flag;
        // the true and null arguments are passed unchanged for every producer and consumer rule.
        return new TransformationRule((ClassMethodFilter) classNameFilter, (Class) interceptor, (ATransformationRuleContext) CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, applyInstrumentationOnMethodEnd, null));
    }

    private void createAsyncARTRules(Set<TransformationRule> rules) {
        // Matches a method named call that returns rx.Observable and takes a single
        // com.netflix.loadbalancer.Server parameter.
        MethodInfo exitMethodInfo = new MethodInfo(RibbonHttpConstants.CALL_METHOD, RibbonHttpConstants.OBSERVABLE_RETURN_TYPE, new String[]{RibbonHttpConstants.SERVER_PARAM_CLASS});
        // CONTAINS matching on the class name means nested classes of LoadBalancingHttpClient,
        // such as one ending in $2, match too.
        MatchClassNameFilter exitFilter = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.CONTAINS, RibbonHttpConstants.LOAD_BALANCING_HTTP_CLIENT_CLASS), exitMethodInfo);
        TransformationRule exitRule = new TransformationRule(exitFilter, RibbonHttpExitInterceptor.class);
        rules.add(exitRule);

        // Same method signature as the exit rule, so the start and exit interceptors both attach
        // to the same call methods.
        MethodInfo startMethodInfo = new MethodInfo(RibbonHttpConstants.CALL_METHOD, RibbonHttpConstants.OBSERVABLE_RETURN_TYPE, new String[]{RibbonHttpConstants.SERVER_PARAM_CLASS});
        MatchClassNameFilter startFilter = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.CONTAINS, RibbonHttpConstants.LOAD_BALANCING_HTTP_CLIENT_CLASS), startMethodInfo);
        TransformationRule startRule = new TransformationRule(startFilter, AsyncRibbonExitPointStartInterceptor.class);
        rules.add(startRule);

        // recordStats is matched by exact name only, with no parameter or return-type check.
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, RibbonHttpConstants.RECORD_STATS_METHOD);
        // Any class whose name contains LoadBalancerCommand is matched, including its nested
        // classes.
        MatchClassNameFilter endFilter = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.CONTAINS, RibbonHttpConstants.LOAD_BALANCER_COMMAND_CLASS), methodNameMatcher);
        TransformationRule endRule = new TransformationRule(endFilter, AsyncRibbonExitPointEndInterceptor.class);
        rules.add(endRule);
    }

    private void createErrorRules(boolean usingConstructorMode, Set<TransformationRule> rules) {
        // Picks the observer class by the same rule as createRibbonRules, so the error rule lands
        // on the same onError as the consumer rule.
        final String className = usingConstructorMode ? RibbonHttpConstants.SERIALIZED_OBSERVER_CLASS : RibbonHttpConstants.RIBBON_OBSERVER_CLASS_NAME;
        ClassMethodFilter classMatchFilter = new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, RibbonHttpConstants.ON_ERROR_METHOD));
        TransformationRule rule = new TransformationRule(classMatchFilter, RibbonErrorInterceptor.class);
        rules.add(rule);
    }
}
