/*
 * Exposes the Netty rule set as an IRuleApplier by handing it to a RuleSetApplier together with
 * the BCI engine. apply and unapply only delegate to that applier, and bindInterceptors does
 * nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class NettyRuleApplier implements IRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.NettyRuleApplier");
    private final IBCIEngineService bciEngine;
    private final RuleSetApplier nettyRuleApplier;

    public NettyRuleApplier(final IBCIEngineService bciEngineService) {
        this.bciEngine = bciEngineService;
        // The rule set is built once, here, so later apply and unapply calls both work on the same
        // rules.
        this.nettyRuleApplier = new RuleSetApplier(logger, this.bciEngine, new NettyRules().getRuleSet());
    }

    public void bindInterceptors() {
    }

    public void apply() {
        this.nettyRuleApplier.applyRules();
    }

    public void unapply() {
        this.nettyRuleApplier.unapplyRules();
    }
}
