/*
 * Defines Reactor Netty HTTP client exit rules, built once in the constructor and returned
 * unchanged by getRuleSet. Two helpers fill one shared set: one for the reactor.ipc.netty client
 * (v0.7x) and one for the reactor.netty client (v0.8x+). Each adds three rules on its
 * HttpClientHandler inner class. These are a producer interceptor on the constructor, then a
 * consumer interceptor and a second producer interceptor on the request method, which differ in
 * how their data gatherers read values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitProducerInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReactorNettyExitRules implements IRules {
    /**
     * Final and built in the constructor, so every caller of getRuleSet gets this same instance.
     */
    private final RuleSet ruleSet;

    @Inject
    public ReactorNettyExitRules() {
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        // The helpers only add to this set, so their call order does not change its contents;
        // together they add six rules.
        Set<TransformationRule> rules = new HashSet<>();

        addCorrelationRulesForVer07x(rules);
        addCorrelationRulesForVer08xPlus(rules);

        return new RuleSet("Reactor Netty HTTP Exit Rules", rules);
    }

    // Exit correlation for the reactor.ipc.netty HTTP client
    private void addCorrelationRulesForVer07x(Set<TransformationRule> rules) {
        // "<init>" is the JVM name for a constructor, so this matches every constructor of the
        // handler. Its gatherer reads the handler object itself ("this"), and its third flag is
        // true, unlike the two rules on apply.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter("reactor.ipc.netty.http.client.MonoHttpClientResponse$HttpClientHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "<init>"));
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
        rules.add(new TransformationRule(classNameFilter, NettyV4ExitProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, true, null)));

        // apply(NettyInbound, NettyOutbound) gets two rules: the consumer below reads "this", and
        // the producer after it uses a position-based gatherer.
        MethodInfo methodInfo = new MethodInfo("apply", new String[]{"reactor.ipc.netty.NettyInbound", "reactor.ipc.netty.NettyOutbound"});
        classNameFilter = new MatchClassNameFilter("reactor.ipc.netty.http.client.MonoHttpClientResponse$HttpClientHandler", methodInfo);
        dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
        rules.add(new TransformationRule(classNameFilter, NettyV4ExitConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null)));

        methodInfo = new MethodInfo("apply", new String[]{"reactor.ipc.netty.NettyInbound", "reactor.ipc.netty.NettyOutbound"});
        classNameFilter = new MatchClassNameFilter("reactor.ipc.netty.http.client.MonoHttpClientResponse$HttpClientHandler", methodInfo);
        // A position-based gatherer at index 0 with "channel", unlike the "this" gatherer used by
        // the other two rules.
        dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"channel"}, 0);
        rules.add(new TransformationRule(classNameFilter, NettyV4ExitProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null)));
    }

    // Exit correlation for the reactor.netty HTTP client
    private void addCorrelationRulesForVer08xPlus(Set<TransformationRule> rules) {
        // Same three-rule pattern as the v0.7x helper, on the newer
        // HttpClientConnect$HttpClientHandler; only the class name and the request method differ.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter("reactor.netty.http.client.HttpClientConnect$HttpClientHandler",
                                                                        new StringMatchBoot(StringMatchBootType.EQUALS, "<init>"));
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
        rules.add(new TransformationRule(classNameFilter, NettyV4ExitProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, true, null)));

        // The rule is pinned to this exact one-parameter signature of requestWithBody.
        MethodInfo methodInfo = new MethodInfo("requestWithBody", new String[]{"reactor.netty.http.client.HttpClientOperations"});
        classNameFilter = new MatchClassNameFilter("reactor.netty.http.client.HttpClientConnect$HttpClientHandler", methodInfo);
        dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
        rules.add(new TransformationRule(classNameFilter, NettyV4ExitConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null)));

        methodInfo = new MethodInfo("requestWithBody", new String[]{"reactor.netty.http.client.HttpClientOperations"});
        classNameFilter = new MatchClassNameFilter("reactor.netty.http.client.HttpClientConnect$HttpClientHandler", methodInfo);
        dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"channel"}, 0);
        // Mirrors the v0.7x position-based producer rule, so the set ends up with two such rules,
        // one for each client class.
        rules.add(new TransformationRule(classNameFilter, NettyV4ExitProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null)));
    }
}
