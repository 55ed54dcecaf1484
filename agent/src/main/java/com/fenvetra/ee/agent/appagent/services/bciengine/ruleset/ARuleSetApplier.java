/*
 * Base for classes that push a RuleSet through a BCIRuleApplier. Subclasses supply the set through
 * getRuleSet and must assign statefulRuleApplier before applyRules or unapplyRules runs. Both
 * methods follow the same bracket: startApplyingNewSet, one call per rule in iteration order, then
 * finishApplyingNewSet. A retransform failure is reported against the set's context instead of
 * being thrown.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public abstract class ARuleSetApplier {
    protected final IADLogger logger;
    protected BCIRuleApplier statefulRuleApplier;

    public ARuleSetApplier(IADLogger logger) {
        this.logger = logger;
    }

    protected abstract RuleSet getRuleSet();

    public void applyRules() {
        final RuleSet ruleSet = getRuleSet();

        logger.info("Applying rules: "+ruleSet.getContext());

        statefulRuleApplier.startApplyingNewSet();

        // apply the fixed rule set.
        for (AClassTransformationRule rule : ruleSet) {
            statefulRuleApplier.applyInterceptor(rule);
        }

        // finish the applying
        try {
            statefulRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            // The exception is not rethrown, so the caller sees no failure beyond what sendError
            // logs.
            e.sendError(logger, ruleSet.getContext());
        }
    }

    public void unapplyRules() {
        final RuleSet ruleSet = getRuleSet();

        logger.info("Un-applying rules: "+ruleSet.getContext());

        statefulRuleApplier.startApplyingNewSet();

        for (AClassTransformationRule rule : ruleSet) {
            statefulRuleApplier.removeTransformationRule(rule);
        }

        // finish the applying
        try {
            statefulRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, ruleSet.getContext());
        }
    }
}
