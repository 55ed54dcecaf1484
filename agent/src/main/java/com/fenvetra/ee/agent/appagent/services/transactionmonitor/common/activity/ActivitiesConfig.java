/*
 * Holds the custom activity settings as three optional parts: producer/consumer configurations,
 * naming rules and a rules config. The setters store the given references and the getters return
 * them. isDefault is the only logic; it combines all three parts to decide whether they add
 * anything beyond the defaults.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.CustomActivityRulesConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;

public final class ActivitiesConfig {
    private ActivityProducerConsumerConfiguration[] activityProducerConsumerConfigurations;
    private CustomActivityNamingRule[] namingRules;
    private CustomActivityRulesConfig rulesConfig;

    public ActivityProducerConsumerConfiguration[] getActivityProducerConsumerConfigurations() {
        return activityProducerConsumerConfigurations;
    }

    public void setActivityProducerConsumerConfigurations(ActivityProducerConsumerConfiguration[] activityProducerConsumerConfigurations) {
        this.activityProducerConsumerConfigurations = activityProducerConsumerConfigurations;
    }

    public CustomActivityNamingRule[] getNamingRules() {
        return namingRules;
    }

    public void setNamingRules(CustomActivityNamingRule[] namingRules) {
        this.namingRules = namingRules;
    }

    public CustomActivityRulesConfig getRulesConfig() {
        return rulesConfig;
    }

    public void setRulesConfig(CustomActivityRulesConfig rulesConfig) {
        this.rulesConfig = rulesConfig;
    }

    /**
     * True only when all three hold: there are no producer/consumer configurations; the naming
     * rules are null, empty, or a single rule that is the default rule; and the rules config is
     * null or default. For example, one naming rule whose isDefaultRule() is false fails the
     * second check and gives false. Two rules fail the length check whatever they contain. An
     * empty array passes both rule checks.
     */
    public boolean isDefault() {
        boolean bReturn = false;
        if (activityProducerConsumerConfigurations == null && (namingRules == null || namingRules.length <=1) &&
                (namingRules == null || namingRules.length != 1 || namingRules[0].isDefaultRule()) && (rulesConfig == null || rulesConfig.isDefault())) {
            bReturn = true;
        }
        return bReturn;
    }
}
