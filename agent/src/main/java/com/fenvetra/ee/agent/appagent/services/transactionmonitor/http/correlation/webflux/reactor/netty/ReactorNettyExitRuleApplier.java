/*
 * Applies and removes the Reactor Netty HTTP exit rules as an IRuleApplier. The injected
 * ReactorNettyExitRules supplies a fixed rule set, and apply and unapply pass through to a
 * RuleSetApplier built over that set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * With singleton scope, the injector shares one applier, and so one RuleSetApplier, across
 * everyone who asks for it.
 */
@Singleton
public class ReactorNettyExitRuleApplier implements IRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ReactorNettyExitRuleApplier");

    private final RuleSetApplier ruleSetApplier;

    @Inject
    public ReactorNettyExitRuleApplier(IBCIEngineService ibciEngineService, ReactorNettyExitRules reactorNettyExitRules) {
        // The rule set is read once here and kept by the RuleSetApplier.
        ruleSetApplier = new RuleSetApplier(logger, ibciEngineService, reactorNettyExitRules.getRuleSet());
    }

    @Override
    public void bindInterceptors() {}

    @Override
    public void apply() {
        ruleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        // Reverses apply through the same RuleSetApplier and rule set.
        ruleSetApplier.unapplyRules();
    }
}
