/*
 * Rule-set applier bound to one RuleSet for its lifetime. It creates its own BCIRuleApplier from
 * the given engine in the constructor, so applyRules and unapplyRules can be called right away.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * @see ARuleSetApplier
 */
public class RuleSetApplier extends ARuleSetApplier {

    private final RuleSet ruleSet;

    public RuleSetApplier(IADLogger logger, IBCIEngineService bciEngine, final RuleSet ruleSet) {
        super(logger);
        this.statefulRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.ruleSet = ruleSet;
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }
}
