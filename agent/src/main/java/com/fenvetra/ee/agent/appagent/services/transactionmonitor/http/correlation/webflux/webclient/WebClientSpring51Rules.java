/*
 * Builds the WebClient rule set for ReactorClientHttpConnector signatures that take reactor.netty
 * types, created under the context name "WebClient Spring 5.1". It mirrors the 5.0 set rule for
 * rule, except that adaptRequest takes a fourth NettyOutbound parameter, adaptResponse takes
 * HttpClientResponse, NettyInbound and ByteBufAllocator, and there is no connect rule, leaving six
 * rules. The parameter type lists are what tell these filters apart from the 5.0 ones, and
 * WebClientSpringRuleApplier applies both sets together.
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

public class WebClientSpring51Rules implements IRules {

    /**
     * Context name kept distinct from the 5.0 set's, since the applier builds and applies both.
     */
    private static final String RULE_CONTEXT_WEBCLIENT_SPRING51 = "WebClient Spring 5.1";

    /**
     * Same indexes as the 5.0 set: with the longer signatures here, position 2 of adaptRequest is
     * still the HttpClientRequest and position 0 of adaptResponse is still the HttpClientResponse,
     * so only the type lists changed.
     */
    private static final int POSITION_0 = 0;
    private static final int POSITION_1 = 1;
    private static final int POSITION_2 = 2;

    @Override
    public RuleSet getRuleSet() {
        // A fresh rule set is built on each call.
        return new RuleSet(RULE_CONTEXT_WEBCLIENT_SPRING51, createSpring51WebClientRules());
    }

    /**
     * Rules go into a HashSet; each filter combines the connector class name, the method name and
     * the full parameter type list.
     */
    private Set<TransformationRule> createSpring51WebClientRules() {

        Set<TransformationRule> rules = new HashSet<>();

        // Create custom activity rule for org.springframework.http.client.reactive.ReactorClientHttpConnector.adaptRequest()
        String className = "org.springframework.http.client.reactive.ReactorClientHttpConnector";
        String methodName = "adaptRequest";
        // Four parameters here, with NettyOutbound appended after HttpClientRequest; this list is
        // repeated in the exit, exit start and consumer rules below and has to stay identical in
        // all four.
        String[] paramTypes = new String[] {"org.springframework.http.HttpMethod", "java.net.URI", "reactor.netty.http.client.HttpClientRequest", "reactor.netty.NettyOutbound"};
        MethodInfo methodInfo = new MethodInfo(methodName, paramTypes);
        // Producer gatherer: "this" at POSITION_2, the HttpClientRequest.
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, POSITION_2);
        ClassMethodFilter classMatchFilter = new MatchClassNameFilter(className, methodInfo);

        // Create custom activity rule for this.
        TransformationRule rule = new TransformationRule(classMatchFilter, ActivityInProcessProducerInterceptor.class,
            CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, true, null));
        rules.add(rule);

        // Create custom activity rule for org.springframework.http.client.reactive.ReactorClientHttpConnector.adaptResponse()
        String responseClassName = "org.springframework.http.client.reactive.ReactorClientHttpConnector";
        String responseMethodName = "adaptResponse";
        // adaptResponse has three parameters in this signature; the response activity rule and the
        // exit end rule both use this list.
        String[] responseParamTypes = new String[] {"reactor.netty.http.client.HttpClientResponse", "reactor.netty.NettyInbound", "io.netty.buffer.ByteBufAllocator"};
        MethodInfo responseMethodInfo = new MethodInfo(responseMethodName, responseParamTypes);
        // POSITION_0 selects the HttpClientResponse, the first of the three parameters.
        MethodInvocationDataGathererConfig responseDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, POSITION_0);
        ClassMethodFilter responseClassMatchFilter = new MatchClassNameFilter(responseClassName, responseMethodInfo);

        // Create custom activity rule for this.
        TransformationRule responseRule = new TransformationRule(responseClassMatchFilter, WebClientConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(responseDataGathererConfig, true, false, null));
        rules.add(responseRule);

        // Create exit call rule for org.springframework.http.client.reactive.ReactorClientHttpConnector.adaptRequest()
        String exitClassName = "org.springframework.http.client.reactive.ReactorClientHttpConnector";
        String exitMethodName = "adaptRequest";
        String[] exitParamTypes = new String[] {"org.springframework.http.HttpMethod", "java.net.URI", "reactor.netty.http.client.HttpClientRequest", "reactor.netty.NettyOutbound"};
        MethodInfo exitMethodInfo = new MethodInfo(exitMethodName, exitParamTypes);
        // The exit rule carries no activity context; its interceptor is reached through the
        // binding done in WebClientSpringRuleApplier.bindInterceptors.
        ClassMethodFilter exitFilter = new MatchClassNameFilter(exitClassName, exitMethodInfo);
        
        // The exit interceptor is bound as a fast interceptor, so only the interceptor class is passed.
        TransformationRule exitRule = new TransformationRule(exitFilter, WebClientExitInterceptor.class);
        rules.add(exitRule);

        // Create exit start rule
        String exitStartClassName = "org.springframework.http.client.reactive.ReactorClientHttpConnector";
        String exitStartMethodName = "adaptRequest";
        String[] exitStartParamTypes = new String[] {"org.springframework.http.HttpMethod", "java.net.URI", "reactor.netty.http.client.HttpClientRequest", "reactor.netty.NettyOutbound"};
        MethodInfo exitStartMethodInfo = new MethodInfo(exitStartMethodName, exitStartParamTypes);
        ClassMethodFilter exitStartFilter = new MatchClassNameFilter(exitStartClassName, exitStartMethodInfo);
        // Start and end rules, like the exit rule, pass only an interceptor class.
        TransformationRule exitStartRule = new TransformationRule(exitStartFilter, WebClientExitStartInterceptor.class);
        rules.add(exitStartRule);

        // Create exit end rule
        String exitEndClassName = "org.springframework.http.client.reactive.ReactorClientHttpConnector";
        String exitEndMethodName = "adaptResponse";
        String[] exitEndParamTypes = new String[] {"reactor.netty.http.client.HttpClientResponse", "reactor.netty.NettyInbound", "io.netty.buffer.ByteBufAllocator"};
        MethodInfo exitEndMethodInfo = new MethodInfo(exitEndMethodName, exitEndParamTypes);
        ClassMethodFilter exitEndFilter = new MatchClassNameFilter(exitEndClassName, exitEndMethodInfo);
        TransformationRule exitEndRule = new TransformationRule(exitEndFilter, WebClientExitEndInterceptor.class);
        rules.add(exitEndRule);

        // Create consumer custom activity rule for adaptRequest() - request section
        String consumerClassName = "org.springframework.http.client.reactive.ReactorClientHttpConnector";
        String consumerMethodName = "adaptRequest";
        String[] consumerParamTypes = new String[] {"org.springframework.http.HttpMethod", "java.net.URI", "reactor.netty.http.client.HttpClientRequest", "reactor.netty.NettyOutbound"};
        MethodInfo consumerMethodInfo = new MethodInfo(consumerMethodName, consumerParamTypes);
        // The consumer gatherer on adaptRequest reads POSITION_1, the URI, while the producer rule
        // on the same method reads POSITION_2.
        MethodInvocationDataGathererConfig consumerDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, POSITION_1);
        ClassMethodFilter consumerClassMatchFilter = new MatchClassNameFilter(consumerClassName, consumerMethodInfo);

        // Create custom activity rule for the consumer.
        TransformationRule consumerRule = new TransformationRule(consumerClassMatchFilter, WebClientConsumerInterceptor.class,
            CustomActivityContextHelper.createCustomActivityContext(consumerDataGathererConfig, true, true, null));
        rules.add(consumerRule);

        // Six rules: four on adaptRequest and two on adaptResponse; no connect rule is built for
        // these signatures.
        return rules;
    }
}
