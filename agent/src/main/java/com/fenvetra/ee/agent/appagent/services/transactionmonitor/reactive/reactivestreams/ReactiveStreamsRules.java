/*
 * Builds the bytecode transformation rule sets that hook Reactive Streams publishers and
 * subscribers, and registers the interceptor instances those rules point at. The constructor flag
 * picks between two modes. In producer/consumer mode, subscribe, onSubscribe, onNext, onComplete
 * and onError on the configured interface lists are routed to the producer or consumer interceptor
 * with a custom activity context. Otherwise the main set hooks the standard org.reactivestreams
 * Subscriber and Subscription methods with async flow interceptors, and the additional set stays
 * empty. Both sets are built once in the constructor and only read afterwards through the getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AddClassAnnotationTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncRuleHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskInconclusiveExecutionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionBeginInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionCancellationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class ReactiveStreamsRules{

    /**
     * Main rule set; its content depends on the mode chosen in the constructor.
     */
    private final RuleSet reactiveRules;
    /**
     * Extra rule set; it holds rules only in producer/consumer mode, otherwise it is a RuleSet
     * with no rules.
     */
    private final RuleSet additionalReactiveRules;

    /**
     * Both rule sets are built before any interceptor is bound, so building rules never depends on
     * an injector being present.
     */
    public ReactiveStreamsRules(boolean usingProducerConsumer) {
        this.reactiveRules = createReactiveRules(usingProducerConsumer);
        this.additionalReactiveRules = createAdditionalReactiveRules(usingProducerConsumer);

        // With no injector yet, the six interceptor instances are not bound, but both rule sets
        // are still built and returned by the getters.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.reactiveStreamsProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.reactiveStreamsConsumerInterceptor());

            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncTaskInconclusiveExecutionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncFlowSubscriptionBeginInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncFlowSubscriptionCancellationInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncFlowSubscriptionEndInterceptor());
        }

    }

    public RuleSet getReactiveRules(){
        return reactiveRules;
    }

    public RuleSet getAdditionalReactiveRules() {
        return additionalReactiveRules;
    }

    /**
     * In producer/consumer mode, each publisher interface gets one subscribe rule and each
     * subscriber interface gets one onSubscribe rule and one onNext rule. With two publisher and
     * three subscriber names that is 2 + 3 + 3 = 8 rules.
     */
    private RuleSet createAdditionalReactiveRules(boolean usingProducerConsumer) {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // When the flag is false nothing is added and the returned set is empty.
        if (usingProducerConsumer) {
            // all the subscribe methods

            for (String publisherClassName : ReactiveStreamsConstants.PUBLISHER_INTERFACES) {
                String className = publisherClassName;
                String methodName = "subscribe";

                // Unlike the subscriber rules below, this gatherer is built by position with index
                // 0 rather than from the invoked object.
                MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
                ClassMethodFilter classMatchFilter =  new MatchInterfaceFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                // The producer interceptor is paired with a true third argument to
                // createCustomActivityContext, and the consumer interceptor with false, throughout
                // this class.
                TransformationRule rule = new TransformationRule(classMatchFilter, ReactiveStreamsProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, true, null));
                rules.add(rule);
            }

            // Here onSubscribe goes to the consumer interceptor, while the main set built by
            // createReactiveRules sends onSubscribe to the producer interceptor.
            for (String subscriberClassName : ReactiveStreamsConstants.SUBSCRIBER_INTERFACES) {
                String className = subscriberClassName;
                String methodName = "onSubscribe";

                MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
                ClassMethodFilter classMatchFilter =  new MatchInterfaceFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                TransformationRule rule = new TransformationRule(classMatchFilter, ReactiveStreamsConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null));
                rules.add(rule);
            }

            // Here onNext goes to the producer interceptor, while the main set sends onNext to the
            // consumer interceptor.
            for (String subscriberClassName : ReactiveStreamsConstants.SUBSCRIBER_INTERFACES) {
                String className = subscriberClassName;
                String methodName = "onNext";

                MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
                ClassMethodFilter classMatchFilter =  new MatchInterfaceFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                TransformationRule rule = new TransformationRule(classMatchFilter, ReactiveStreamsProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, true, null));
                rules.add(rule);
            }

        }

        return new RuleSet("Additional Reactive Streams Rules", rules);
    }

    /**
     * Fills the main rule set. In producer/consumer mode each subscriber interface gets four
     * name-matched rules. In the other mode there is a fixed set of five signature-matched rules
     * on the standard Reactive Streams interfaces.
     */
    private RuleSet createReactiveRules(boolean usingProducerConsumer){
        Set<AClassTransformationRule> rules = new HashSet<AClassTransformationRule>();

            if(usingProducerConsumer){
                // Methods are matched by name only (EQUALS), so every overload named onSubscribe
                // on a matching interface is hooked.
                for (String subscriberClassName : ReactiveStreamsConstants.SUBSCRIBER_INTERFACES) {
                    String className = subscriberClassName;
                    String methodName = "onSubscribe";

                    MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
                    ClassMethodFilter classMatchFilter =
                            new MatchInterfaceFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                    TransformationRule rule = new TransformationRule(classMatchFilter, ReactiveStreamsProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, true, null));
                    rules.add(rule);
                }

                // onNext, onComplete and onError below all use the consumer interceptor with the
                // same invoked-object gatherer on "this".
                for (String subscriberClassName : ReactiveStreamsConstants.SUBSCRIBER_INTERFACES) {
                    String className = subscriberClassName;
                    String methodName = "onNext";

                    MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
                    ClassMethodFilter classMatchFilter =  new MatchInterfaceFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                    TransformationRule rule = new TransformationRule(classMatchFilter, ReactiveStreamsConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null));
                    rules.add(rule);
                }
                for (String subscriberClassName : ReactiveStreamsConstants.SUBSCRIBER_INTERFACES) {
                    String className = subscriberClassName;
                    String methodName = "onComplete";

                    MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
                    ClassMethodFilter classMatchFilter =  new MatchInterfaceFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                    TransformationRule rule = new TransformationRule(classMatchFilter, ReactiveStreamsConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null));
                    rules.add(rule);
                }
                for (String subscriberClassName : ReactiveStreamsConstants.SUBSCRIBER_INTERFACES) {
                    String className = subscriberClassName;
                    String methodName = "onError";

                    MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
                    ClassMethodFilter classMatchFilter =  new MatchInterfaceFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                    TransformationRule rule = new TransformationRule(classMatchFilter, ReactiveStreamsConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null));
                    rules.add(rule);
                }

            } else{

                // This mode matches an exact signature through MethodInfo, here
                // onSubscribe(Subscription), so only that overload of the method is hooked.
                MethodInfo method = new MethodInfo("onSubscribe", new String[] {"org.reactivestreams.Subscription"});
                ClassMethodFilter matchFilter = new MatchInterfaceFilter("org.reactivestreams.Subscriber", method);
                TransformationRule rule = new TransformationRule(matchFilter, AsyncFlowSubscriptionBeginInterceptor.class);
                // The same rule context from AsyncRuleHelper is attached to onSubscribe, onNext,
                // onComplete and onError, but not to cancel.
                rule.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(4, ""));

                rules.add(rule);

                // cancel takes no arguments and lives on Subscription, not Subscriber; it is the
                // only rule here with no rule context set.
                method = new MethodInfo("cancel", new String[] {});
                matchFilter = new MatchInterfaceFilter("org.reactivestreams.Subscription", method);
                rule = new TransformationRule(matchFilter, AsyncFlowSubscriptionCancellationInterceptor.class);
                rules.add(rule);

                // The parameter type is java.lang.Object because the generic onNext(T) erases to
                // onNext(Object) in bytecode.
                method = new MethodInfo("onNext", new String[] {"java.lang.Object"});
                matchFilter = new MatchInterfaceFilter("org.reactivestreams.Subscriber", method);
                rule = new TransformationRule(matchFilter, AsyncTaskInconclusiveExecutionInterceptor.class);
                rule.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(4, ""));
                rules.add(rule);

                method = new MethodInfo("onComplete", new String[] {});
                matchFilter = new MatchInterfaceFilter("org.reactivestreams.Subscriber", method);
                // onComplete alone uses an AddClassAnnotationTransformationRule, which also adds
                // the task-execution annotation class from AsyncRuleHelper to the matched class.
                // onError below uses the same end interceptor as a plain rule.
                AClassTransformationRule classRule =
                        new AddClassAnnotationTransformationRule(matchFilter, AsyncFlowSubscriptionEndInterceptor.class, AsyncRuleHelper.TASK_EXECUTION_INTERCEPTABLE_ANNOTATION_CLASS);
                classRule.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(4, ""));
                rules.add(classRule);

                method = new MethodInfo("onError", new String[] {"java.lang.Throwable"});
                matchFilter = new MatchInterfaceFilter("org.reactivestreams.Subscriber", method);
                rule = new TransformationRule(matchFilter, AsyncFlowSubscriptionEndInterceptor.class);
                rule.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(4, ""));
                rules.add(rule);

            }

        // The same rule set name is used in both modes.
        return new RuleSet("Reactive Streams rules", rules);
    }
}
