/*
 * Builds the bytecode transformation rules that instrument Spring's ReactorClientHttpConnector for
 * WebClient calls whose request and response methods take reactor.ipc.netty types. getRuleSet
 * wraps a freshly built set under the context name "WebClient Spring 5.0", so every call produces
 * new rule objects. Four rules target the same adaptRequest overload, two target adaptResponse and
 * one targets connect. Each rule pairs a MatchClassNameFilter (class name, method name and
 * parameter type list) with an interceptor class, and the custom-activity rules also carry a
 * context built from a position-based data gatherer config.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

import java.util.HashSet;
import java.util.Set;

public class WebClientSpring50Rules implements IRules {

    /**
     * Context name this rule set is created under; it differs from the 5.1 set's name, and
     * WebClientSpringRuleApplier builds and applies both sets.
     */
    private static final String RULE_CONTEXT_WEBCLIENT_SPRING50 = "WebClient Spring 5.0";

    /**
     * Parameter indexes handed to createPositionDataGathererConfig along with the "this" path; the
     * index is chosen per method, e.g. 2 for adaptRequest's third parameter (the
     * HttpClientRequest) and 0 for adaptResponse's only parameter.
     */
    private static final int POSITION_0 = 0;
    private static final int POSITION_1 = 1;
    private static final int POSITION_2 = 2;

    @Override
    public RuleSet getRuleSet() {
        // The rule set is rebuilt on each call; nothing is cached on the instance.
        return new RuleSet(RULE_CONTEXT_WEBCLIENT_SPRING50, createSpring50WebClientRules());
    }

    /**
     * Collects the rules in a HashSet, so the order of the add calls below carries no meaning in
     * the returned set.
     */
    private Set<TransformationRule> createSpring50WebClientRules() {

        Set<TransformationRule> rules = new HashSet<>();

        // Create custom activity rule for org.springframework.http.client.reactive.ReactorClientHttpConnector.adaptRequest()
        String className = "org.springframework.http.client.reactive.ReactorClientHttpConnector";
        String methodName = "adaptRequest";
        // These three names select the adaptRequest overload; the same list is repeated verbatim
        // in the exit, exit start and consumer rules below, so a signature change has to be made
        // in all four places.
        String[] paramTypes = new String[] {"org.springframework.http.HttpMethod", "java.net.URI", "reactor.ipc.netty.http.client.HttpClientRequest"};
        MethodInfo methodInfo = new MethodInfo(methodName, paramTypes);
        // Producer gatherer: path "this" at POSITION_2, which in this overload is the
        // HttpClientRequest.
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, POSITION_2);
        ClassMethodFilter classMatchFilter = new MatchClassNameFilter(className, methodInfo);

        // Create custom activity rule for this.
        TransformationRule rule = new TransformationRule(classMatchFilter, ActivityInProcessProducerInterceptor.class,
            CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, true, null));
        rules.add(rule);

        // Create custom activity rule for org.springframework.http.client.reactive.ReactorClientHttpConnector.adaptResponse()
        String responseClassName = "org.springframework.http.client.reactive.ReactorClientHttpConnector";
        String responseMethodName = "adaptResponse";
        // In this signature adaptResponse takes a single HttpClientResponse, which is why the
        // response gatherer uses POSITION_0; the exit end rule below repeats the same list.
        String[] responseParamTypes = new String[] {"reactor.ipc.netty.http.client.HttpClientResponse"};
        MethodInfo responseMethodInfo = new MethodInfo(responseMethodName, responseParamTypes);
        MethodInvocationDataGathererConfig responseDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, POSITION_0);
        ClassMethodFilter responseClassMatchFilter = new MatchClassNameFilter(responseClassName, responseMethodInfo);

        // Create custom activity rule for this.
        TransformationRule responseRule = new TransformationRule(responseClassMatchFilter, WebClientConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(responseDataGathererConfig, true, false, null));
        rules.add(responseRule);

        // Create exit call rule for org.springframework.http.client.reactive.ReactorClientHttpConnector.adaptRequest()
        String exitClassName = "org.springframework.http.client.reactive.ReactorClientHttpConnector";
        String exitMethodName = "adaptRequest";
        String[] exitParamTypes = new String[] {"org.springframework.http.HttpMethod", "java.net.URI", "reactor.ipc.netty.http.client.HttpClientRequest"};
        MethodInfo exitMethodInfo = new MethodInfo(exitMethodName, exitParamTypes);
        // This filter matches exactly the same method as the producer rule above, so adaptRequest
        // ends up with several rules attached.
        ClassMethodFilter exitFilter = new MatchClassNameFilter(exitClassName, exitMethodInfo);
        
        // The exit interceptor is bound as a fast interceptor, so only the interceptor class is passed.
        TransformationRule exitRule = new TransformationRule(exitFilter, WebClientExitInterceptor.class);
        rules.add(exitRule);

        // Create exit start rule
        String exitStartClassName = "org.springframework.http.client.reactive.ReactorClientHttpConnector";
        String exitStartMethodName = "adaptRequest";
        String[] exitStartParamTypes = new String[] {"org.springframework.http.HttpMethod", "java.net.URI", "reactor.ipc.netty.http.client.HttpClientRequest"};
        MethodInfo exitStartMethodInfo = new MethodInfo(exitStartMethodName, exitStartParamTypes);
        ClassMethodFilter exitStartFilter = new MatchClassNameFilter(exitStartClassName, exitStartMethodInfo);
        // Like the exit rule, the start rule carries only an interceptor class and no activity
        // context; WebClientSpringRuleApplier binds this class either as an injected instance or
        // by name.
        TransformationRule exitStartRule = new TransformationRule(exitStartFilter, WebClientExitStartInterceptor.class);
        rules.add(exitStartRule);

        // Create exit end rule
        String exitEndClassName = "org.springframework.http.client.reactive.ReactorClientHttpConnector";
        String exitEndMethodName = "adaptResponse";
        String[] exitEndParamTypes = new String[] {"reactor.ipc.netty.http.client.HttpClientResponse"};
        MethodInfo exitEndMethodInfo = new MethodInfo(exitEndMethodName, exitEndParamTypes);
        ClassMethodFilter exitEndFilter = new MatchClassNameFilter(exitEndClassName, exitEndMethodInfo);
        // The end rule hooks the same one-parameter adaptResponse as the response activity rule,
        // so that method carries two rules.
        TransformationRule exitEndRule = new TransformationRule(exitEndFilter, WebClientExitEndInterceptor.class);
        rules.add(exitEndRule);

        // Create custom activity rule for org.springframework.http.client.reactive.ReactorClientHttpConnector.connect()
        String connectClassName = "org.springframework.http.client.reactive.ReactorClientHttpConnector";
        String connectMethodName = "connect";
        // connect takes a java.util.function.Function as its third parameter; its gatherer uses
        // POSITION_1, which here is the URI.
        String[] connectParamTypes = new String[] {"org.springframework.http.HttpMethod", "java.net.URI", "java.util.function.Function"};
        MethodInfo connectMethodInfo = new MethodInfo(connectMethodName, connectParamTypes);
        MethodInvocationDataGathererConfig connectDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, POSITION_1);
        ClassMethodFilter connectClassMatchFilter = new MatchClassNameFilter(connectClassName, connectMethodInfo);

        // Create custom activity rule for this.
        TransformationRule connectRule = new TransformationRule(connectClassMatchFilter, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(connectDataGathererConfig, true, false, null));
        // Only this set instruments connect; the 5.1 set builds no connect rule.
        rules.add(connectRule);

        // Create consumer custom activity rule for adaptRequest() - request section
        String consumerClassName = "org.springframework.http.client.reactive.ReactorClientHttpConnector";
        String consumerMethodName = "adaptRequest";
        String[] consumerParamTypes = new String[] {"org.springframework.http.HttpMethod", "java.net.URI", "reactor.ipc.netty.http.client.HttpClientRequest"};
        MethodInfo consumerMethodInfo = new MethodInfo(consumerMethodName, consumerParamTypes);
        // Unlike the producer rule on the same overload, the consumer gatherer reads POSITION_1,
        // the URI, and the rule uses WebClientConsumerInterceptor, the interceptor the
        // adaptResponse activity rule also uses.
        MethodInvocationDataGathererConfig consumerDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, POSITION_1);
        ClassMethodFilter consumerClassMatchFilter = new MatchClassNameFilter(consumerClassName, consumerMethodInfo);

        // Create custom activity rule for the consumer.
        TransformationRule consumerRule = new TransformationRule(consumerClassMatchFilter, WebClientConsumerInterceptor.class,
            CustomActivityContextHelper.createCustomActivityContext(consumerDataGathererConfig, true, true, null));
        rules.add(consumerRule);

        // Seven rules in total: four on adaptRequest, two on adaptResponse and one on connect.
        return rules;
    }
}
