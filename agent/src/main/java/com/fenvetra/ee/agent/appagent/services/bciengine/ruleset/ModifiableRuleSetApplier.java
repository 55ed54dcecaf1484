/*
 * Rule-set applier whose RuleSet can be replaced after construction. It builds its own
 * BCIRuleApplier from the given engine, so applyRules and unapplyRules work right away.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * A RuleSetApplier that allows setting the rule set to apply.
 * @see ARuleSetApplier
 */
public class ModifiableRuleSetApplier extends ARuleSetApplier {

    private RuleSet ruleSet;

    public ModifiableRuleSetApplier(IADLogger logger, IBCIEngineService bciEngine, RuleSet ruleSet) {
        super(logger);
        this.statefulRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.ruleSet = ruleSet;
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    /**
     * Both applyRules and unapplyRules fetch the set again on each call, so the new set is used
     * from the next call.
     */
    public void setRuleSet(RuleSet ruleSet) {
        this.ruleSet = ruleSet;
    }
}
