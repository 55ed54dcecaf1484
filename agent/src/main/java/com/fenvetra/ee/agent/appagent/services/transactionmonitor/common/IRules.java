package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;

/**
 * A container for interceptor rules.
 * Implemented by the boot and non boot rule classes
 */
public interface IRules {
    /**
     * Gives access to the rule set held by this container.
     */
    public RuleSet getRuleSet();
}
