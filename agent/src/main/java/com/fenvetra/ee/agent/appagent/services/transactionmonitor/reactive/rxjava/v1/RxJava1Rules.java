/*
 * Builds the instrumentation rule set for RxJava 1 subscription flows, with the choice made once
 * by the async strategy injected at construction. When the strategy asks for constructor
 * instrumentation, getRuleSet returns an empty set. Otherwise it returns five rules covering
 * Observable.subscribe, Subscription.unsubscribe and the Subscriber callbacks onNext, onCompleted
 * and onError. The subscribe rule goes to RxJavaSubscriptionInterceptor and the rest to shared
 * async correlation interceptors, so together they follow a subscription from its start, through
 * each handoff, to its end or cancellation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v1;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AddClassAnnotationTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncRuleHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskInconclusiveExecutionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionCancellationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.RxJavaConstants;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A {@link IRules} for RxJava
 */

@Singleton
public class RxJava1Rules implements IRules {
    /**
     * Fixed at construction, so the mode and the chosen rules cannot change for the life of this
     * instance; true selects the empty, constructor-based set.
     */
    private final boolean usingProducerConsumer;

    @Inject
    public RxJava1Rules(AsyncInstrumentationStrategy asyncInstrumentationStrategy) {
        usingProducerConsumer = asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync();
    }

    @Override
    public RuleSet getRuleSet() {
        // A fresh set is built on every call, so callers never share one result; in constructor
        // mode it is returned empty.
        Set<AClassTransformationRule> rules = new HashSet<AClassTransformationRule>();
        if (!usingProducerConsumer) {
            // Matches only subscribe(rx.Subscriber) returning rx.Subscription on rx.Observable, so
            // the interceptor can read the subscriber as parameter zero and the subscription as
            // the return value.
            MethodInfo method = new MethodInfo("subscribe", "rx.Subscription", new String[]{"rx.Subscriber"});
            ClassMethodFilter matchFilter = new MatchClassNameFilter("rx.Observable", method);
            TransformationRule rule = new TransformationRule(matchFilter, RxJavaSubscriptionInterceptor.class);
            rule.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(4, ""));
            rules.add(rule);

            MethodInfo subscribeMethod = new MethodInfo("unsubscribe", RxJavaConstants.NO_ARGS);
            // Matched through the interface, so every implementation of rx.Subscription gets the
            // cancellation interceptor on its no-argument unsubscribe; unlike the other four
            // rules, this one gets no rule context.
            ClassMethodFilter subscribeMatchFilter = new MatchInterfaceFilter("rx.Subscription", subscribeMethod);
            TransformationRule cancellationRule = new TransformationRule(subscribeMatchFilter, AsyncFlowSubscriptionCancellationInterceptor.class);
            rules.add(cancellationRule);
            // RxJava subscriber handoff. onNext method execution is a handoff from subscriber on the consumer side to the producer side
            StringMatchBoot methodMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "onNext");
            String superclassName = "rx.Subscriber";
            MatchSuperClassNameFilter matchSuperClassNameFilter = new MatchSuperClassNameFilter(superclassName, methodMatch);
            TransformationRule rule1 = new TransformationRule(matchSuperClassNameFilter, AsyncTaskInconclusiveExecutionInterceptor.class);
            rule1.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(4, ""));
            rules.add(rule1);

            MethodInfo onSubscribeMethodMatch = new MethodInfo("onCompleted", RxJavaConstants.NO_ARGS);
            ClassMethodFilter onSubscribeComplete = new MatchSuperClassNameFilter("rx.Subscriber", onSubscribeMethodMatch);
            // Unlike its neighbours, this rule also adds AsyncRuleHelper's task-execution
            // annotation class to the matched subscriber class while attaching the end interceptor
            // to onCompleted().
            AClassTransformationRule onSubscribeCompleteRule = new AddClassAnnotationTransformationRule(onSubscribeComplete, AsyncFlowSubscriptionEndInterceptor.class, AsyncRuleHelper.TASK_EXECUTION_INTERCEPTABLE_ANNOTATION_CLASS);
            onSubscribeCompleteRule.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(4, ""));
            rules.add(onSubscribeCompleteRule);

            MethodInfo onSubscribeErrorMethodMatch = new MethodInfo("onError", new String[]{"java.lang.Throwable"});
            ClassMethodFilter onSubscriberErrorFilter = new MatchSuperClassNameFilter("rx.Subscriber", onSubscribeErrorMethodMatch);
            // onError(Throwable) ends the flow through the same end interceptor as onCompleted, so
            // a flow is closed whether it finishes normally or with an error.
            TransformationRule onSubscribeErrorRule = new TransformationRule(onSubscriberErrorFilter, AsyncFlowSubscriptionEndInterceptor.class);
            onSubscribeErrorRule.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(4, ""));
            rules.add(onSubscribeErrorRule);
        }

        // The name records the mode: true gives "RxJava rules(Constructor)", false gives "RxJava
        // rules(Executor)".
        return new RuleSet("RxJava rules(" + (usingProducerConsumer ? "Constructor)" : "Executor)"), rules );
    }
}
