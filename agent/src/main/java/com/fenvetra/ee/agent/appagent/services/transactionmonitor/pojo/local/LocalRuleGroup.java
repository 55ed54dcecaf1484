package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A collective set of multiple local rules set for a specific framework (e.g. CometD, GWT, Liferay).
 */
public final class LocalRuleGroup {

    //the rules in the group
    private final List<CustomMatchPointDefinition> rules;

    //the name of the group
    private final String name;

    public LocalRuleGroup(String name) {
        this.name = name;
        rules = new ArrayList<CustomMatchPointDefinition>();
    }

    /**
     * Add a rule to the group.
     *
     * @param rule must be from the Agent and type POJO, otherwise an IllegalArgumentException is thrown
     */
    void addRule(CustomMatchPointDefinition rule) {
        // Both checks run before setLocalToAgent, so a rejected rule is neither marked local nor
        // added to the group.
        if (rule.getAgentType() != AgentType.APP_AGENT) {
            throw new IllegalArgumentException("invalid agent type for local POJO rule: " + rule.getAgentType());
        } else if (!rule.getEntryPointTypeString().equals("POJO")) {
            throw new IllegalArgumentException("invalid entry point type for local POJO rule (must be POJO): " + rule.getEntryPointTypeString());
        }

        rule.setLocalToAgent();
        rules.add(rule);
    }

    /**
     * Returns the live list, so changes made by callers change the group itself.
     */
    public List<CustomMatchPointDefinition> getRules() {
        return rules;
    }

    public String getName() {
        return name;
    }
}
