/*
 * Builds the "Jetty v9" rule set, which instruments the Jetty 9 HTTP client at two points. The
 * first is HttpRequest.send(HttpRequest, Response$CompleteListener), where an async request
 * leaves; the second is ResponseNotifier.notifyComplete(Response$CompleteListener, Result), where
 * its completion is reported. send gets a producer activity rule plus header-propagation and
 * exit-start rules, and notifyComplete gets a consumer activity rule plus an exit-end rule. The
 * producer and consumer rules go through createRule, which turns a match type into a class/method
 * filter and wraps it with a custom activity context holding a data gatherer. The exit rules are
 * built inline with exact class-name filters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class JettyV9AsyncHttpRules implements IRules {
    public static final String V9_RULE_SET_CONTEXT = "Jetty v9";

    @Override
    public RuleSet getRuleSet() {
        // Each call builds a new HashSet of rules and a new RuleSet, and nothing is cached between
        // calls.
        return new RuleSet(V9_RULE_SET_CONTEXT, createJettyV9Rules());
    }

    private Set<TransformationRule> createJettyV9Rules() {
        // The set itself keeps no insertion order; five rules are added to it below.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        //Jetty 9 send asynchronous HTTP call
        String className = "org.eclipse.jetty.client.HttpRequest";
        String methodName = "send";
        // Parameter types must match the target signature exactly: send here takes the request and
        // a CompleteListener.
        String[] paramTypes =
                {"org.eclipse.jetty.client.HttpRequest", "org.eclipse.jetty.client.api.Response$CompleteListener"};
        // Producer rule on send: its data gatherer is configured for parameter 0, and it is
        // applied with the method-end flag set to true.
        TransformationRule producerRule = createProducerRuleforV9(className, methodName, paramTypes,
                ActivityInProcessProducerInterceptor.class);
        rules.add(producerRule);

        //Jetty 9 notifying completion of the response
        String consumerClassName = "org.eclipse.jetty.client.ResponseNotifier";
        String consumerMethodName = "notifyComplete";
        String[] consumerParamTypes =
                {"org.eclipse.jetty.client.api.Response$CompleteListener", "org.eclipse.jetty.client.api.Result"};
        // Consumer rule on notifyComplete: it gathers via getRequest() on parameter 1, the Result,
        // and is applied with the method-end flag set to false.
        TransformationRule consumerRule = createConsumerRuleForV9(consumerClassName, consumerMethodName, consumerParamTypes,
                ActivityInProcessConsumerInterceptor.class);
        rules.add(consumerRule);

        /* Rules capturing async exit call time */
        String targetClassName = "org.eclipse.jetty.client.HttpRequest";
        String targetMethodToIntercept = "send";
        String[] targetParameterTypes =
                {"org.eclipse.jetty.client.HttpRequest", "org.eclipse.jetty.client.api.Response$CompleteListener"};

        /* Transformation rule for exit call start */
        MethodInfo exitEntryMethodInfo = new MethodInfo(targetMethodToIntercept, targetParameterTypes);
        StringMatchBoot exitEntryMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, targetClassName);
        // This one filter object is shared by the next two rules, each of which binds a different
        // interceptor to the same method.
        MatchClassNameFilter exitCallEntryClassName = new MatchClassNameFilter(exitEntryMatcher, exitEntryMethodInfo);

        /* Interceptor propagating correlation and trace headers */
        TransformationRule exitEntryRule1 = new TransformationRule(exitCallEntryClassName,
                JettyV9HttpExitInterceptor.class);
        rules.add(exitEntryRule1);

        // Adds the exit-start interceptor on the same send method as the header-propagating rule
        // above.
        TransformationRule exitEntryRule2 = new TransformationRule(exitCallEntryClassName,
                JettyV9AsyncHttpExitStartInterceptor.class);
        rules.add(exitEntryRule2);

        /* Transformation rule responsible for capturing async exit call end time */
        String targetClassNameOnExit = "org.eclipse.jetty.client.ResponseNotifier";
        String targetMethodToInterceptOnExit = "notifyComplete";
        String[] targetParameterTypesOnExit = new String[]{"org.eclipse.jetty.client.api.Response$CompleteListener",
                "org.eclipse.jetty.client.api.Result"};

        MethodInfo exitEndMethodInfo = new MethodInfo(targetMethodToInterceptOnExit, targetParameterTypesOnExit);
        StringMatchBoot exitEndMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, targetClassNameOnExit);
        // Typed as ClassMethodFilter but built like the entry filter: an exact class-name match
        // plus the method name and both parameter types.
        ClassMethodFilter exitCallEndClassName = new MatchClassNameFilter(exitEndMatcher, exitEndMethodInfo);

        // notifyComplete thus carries both the consumer activity rule and this exit-end rule.
        TransformationRule exitProducerRule = new TransformationRule(exitCallEndClassName,
                JettyV9AsyncHttpExitEndInterceptor.class);
        rules.add(exitProducerRule);

        return rules;
    }

    /**
     * Wraps the producer target in a MATCHES_CLASS rule whose gatherer uses the getter chain
     * {"this"} at parameter 0, with instrumentation applied at method end.
     */
    private TransformationRule createProducerRuleforV9(String className, String methodName, String[] paramTypes,
            Class<? extends AMethodInterceptor> producerClass) {

        //position 0 is expected to be a HttpRequest instance
        MethodInvocationDataGathererConfig dataGathererConfig =
                MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);

        return createRule(className, methodName, paramTypes, POJOMatchType.MATCHES_CLASS, producerClass, dataGathererConfig, true);
    }

    /**
     * Counterpart of the producer builder: the gatherer uses getter chain {"getRequest()"} at
     * parameter 1, and the method-end flag is false.
     */
    private TransformationRule createConsumerRuleForV9(String className, String methodName, String[] paramTypes,
            Class<? extends AMethodInterceptor> consumerClass) {

        //position 1 is expected to be a Result instance, which have getRequest() method
        MethodInvocationDataGathererConfig dataGathererConfig =
                MIDCUtils.createPositionDataGathererConfig(new String[]{"getRequest()"}, 1);

        return createRule(className, methodName, paramTypes, POJOMatchType.MATCHES_CLASS, consumerClass, dataGathererConfig, false);
    }

    /**
     * Combines a filter from createClassMethodFilter with the interceptor and a context from
     * CustomActivityContextHelper. Between callers only the gatherer and
     * applyInstrumentationOnMethodEnd vary; the second helper argument is always true and the last
     * is null. The cast throws ClassCastException if the helper returns another type.
     */
    private TransformationRule createRule(String className, String methodName, String[] paramTypes,
            POJOMatchType matchType, Class<? extends AMethodInterceptor> interceptor,
            MethodInvocationDataGathererConfig dataGathererConfig, boolean applyInstrumentationOnMethodEnd) {
        ClassMethodFilter classNameFilter = createClassMethodFilter(matchType, className, methodName, paramTypes);

        TransformationRule rule = new TransformationRule(classNameFilter, interceptor,
                (ATransformationRuleContext) CustomActivityContextHelper.createCustomActivityContext(
                dataGathererConfig, true, applyInstrumentationOnMethodEnd, null));
        return rule;
    }

    /**
     * MATCHES_CLASS gives an exact class-name filter with method and parameter types.
     * INHERITS_FROM_CLASS gives a superclass-name filter on method name only and ignores
     * paramTypes. Any other match type yields null.
     */
    private ClassMethodFilter createClassMethodFilter(POJOMatchType matchType, String className, String methodName,
            String[] paramTypes) {
        ClassMethodFilter classMatchFilter = null;
        switch (matchType) {
            case MATCHES_CLASS:
                classMatchFilter = createMatchClassMethodFilter(className, methodName, paramTypes);
                break;

            case INHERITS_FROM_CLASS:
                classMatchFilter = createMatchSuperClassNameFilter(className, methodName);
                break;

            default:
                classMatchFilter = null;
                break;
        }
        return classMatchFilter;
    }

    /**
     * Superclass variant: the class name is passed as a plain string and the method name is
     * compared with EQUALS; parameter types are not part of this filter.
     */
    private ClassMethodFilter createMatchSuperClassNameFilter(String className, String methodName) {
        ClassMethodFilter classMatchFilter =
                new MatchSuperClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
        return classMatchFilter;
    }

    private ClassMethodFilter createMatchClassMethodFilter(String className, String methodName, String[] paramTypes) {
        ClassMethodFilter classMatchFilter;
        // With parameter types, the filter pins one method by name and signature. With null, it
        // uses the constructor that takes the class name as a string and matches only the method
        // name with EQUALS.
        if (paramTypes != null) {
            MethodInfo methodInfo = new MethodInfo(methodName, paramTypes);
            classMatchFilter = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS, className),
                    methodInfo);
        } else {
            classMatchFilter =
                    new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
        }
        return classMatchFilter;
    }
}
