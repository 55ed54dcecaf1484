/*
 * Builds the class transformation rules that instrument RxJava 2 SingleObserver and MaybeObserver.
 * The mode is read once from AsyncInstrumentationStrategy when the object is created. In
 * producer/consumer mode, onSubscribe goes to RxJava2ProducerInterceptor and the terminal
 * callbacks go to RxJava2ConsumerInterceptor; both sides gather the invoked observer itself. In
 * the other mode, the same callbacks get subscription begin and end interceptors, and
 * Disposable.dispose gets a cancellation interceptor. The rule set's name records which mode
 * produced it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AddClassAnnotationTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncRuleHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionBeginInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionCancellationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RxJava2Rules implements IRules {

    /**
     * Fixed when the object is created; each getRuleSet call uses this stored value and does not
     * ask the strategy again.
     */
    private final boolean usingProducerConsumer;

    @Inject
    public RxJava2Rules(AsyncInstrumentationStrategy asyncInstrumentationStrategy) {
        this.usingProducerConsumer = asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync();
    }

    @Override
    public RuleSet getRuleSet() {
        // A set, so the order in which rules are added here is not kept.
        Set<AClassTransformationRule> rules = new HashSet<AClassTransformationRule>();

        if (usingProducerConsumer) {
            // onSubscribe marks the producer side, the terminal callbacks the consumer side.
            rules.add(createProducerRule("io.reactivex.SingleObserver", new String[]{"onSubscribe"}));
            rules.add(createConsumerRule("io.reactivex.SingleObserver", new String[]{"onSuccess", "onError"}));

            rules.add(createProducerRule("io.reactivex.MaybeObserver", new String[]{"onSubscribe"}));
            rules.add(createConsumerRule("io.reactivex.MaybeObserver", new String[]{"onSuccess", "onComplete", "onError"}));
        } else {
            MatchInterfaceFilter matchFilter = new MatchInterfaceFilter("io.reactivex.SingleObserver", new String[]{"onSubscribe"});
            TransformationRule rule = new TransformationRule(matchFilter, AsyncFlowSubscriptionBeginInterceptor.class);
            rule.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(4, ""));
            rules.add(rule);

            matchFilter = new MatchInterfaceFilter("io.reactivex.SingleObserver", new String[]{"onSuccess"});
            // Only the success callback uses the rule that also adds the class annotation; the
            // onError rule below adds the end interceptor alone.
            rule = new AddClassAnnotationTransformationRule(matchFilter, AsyncFlowSubscriptionEndInterceptor.class, AsyncRuleHelper.TASK_EXECUTION_INTERCEPTABLE_ANNOTATION_CLASS);
            rule.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(4, ""));
            rules.add(rule);

            matchFilter = new MatchInterfaceFilter("io.reactivex.SingleObserver", new String[]{"onError"});
            rule = new TransformationRule(matchFilter, AsyncFlowSubscriptionEndInterceptor.class);
            rule.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(4, ""));
            rules.add(rule);

            matchFilter = new MatchInterfaceFilter("io.reactivex.MaybeObserver", new String[]{"onSubscribe"});
            rule = new TransformationRule(matchFilter, AsyncFlowSubscriptionBeginInterceptor.class);
            rule.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(4, ""));
            rules.add(rule);

            // Both onComplete and onSuccess end the subscription, because a Maybe may finish with
            // or without a value.
            matchFilter = new MatchInterfaceFilter("io.reactivex.MaybeObserver", new String[]{"onComplete", "onSuccess"});
            rule = new AddClassAnnotationTransformationRule(matchFilter, AsyncFlowSubscriptionEndInterceptor.class, AsyncRuleHelper.TASK_EXECUTION_INTERCEPTABLE_ANNOTATION_CLASS);
            rule.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(4, ""));
            rules.add(rule);

            matchFilter = new MatchInterfaceFilter("io.reactivex.MaybeObserver", new String[]{"onError"});
            rule = new TransformationRule(matchFilter, AsyncFlowSubscriptionEndInterceptor.class);
            rule.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(4, ""));
            rules.add(rule);

            // This rule is the only one in this branch that gets no rule context.
            matchFilter = new MatchInterfaceFilter("io.reactivex.disposables.Disposable", new String[]{"dispose"});
            rule = new TransformationRule(matchFilter, AsyncFlowSubscriptionCancellationInterceptor.class);
            rules.add(rule);
        }

        // The name ends in "(Constructor)" in producer/consumer mode, for example "RxJava 2
        // rules(Constructor)", and in "(Executor)" otherwise.
        return new RuleSet("RxJava 2 rules(" + (usingProducerConsumer ? "Constructor)" : "Executor)"), rules);
    }

    /**
     * Gathers "this", the observer whose onSubscribe is called; createConsumerRule gathers the
     * same value, so both sides of one observer work on the same object.
     */
    private AClassTransformationRule createProducerRule(String className, String[] methods) {
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});

        ClassMethodFilter classMatchFilter = new MatchInterfaceFilter(className, methods);

        return new TransformationRule(classMatchFilter, RxJava2ProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null));
    }

    /**
     * Same gatherer and context flags as createProducerRule, but it uses the consumer interceptor
     * for the terminal callbacks.
     */
    private AClassTransformationRule createConsumerRule(String className, String[] methods) {
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});

        ClassMethodFilter classMatchFilter = new MatchInterfaceFilter(className, methods);

        return new TransformationRule(classMatchFilter, RxJava2ConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null));
    }
}
