/*
 * Decides whether a business transaction counts as a background task;
 * AgentBusinessTransaction.toDTO uses the result. Only a POJO or POCO entry point with a custom
 * match point rule qualifies, and only when that rule, cast to POJOMatchRule, is non-null and
 * reports itself as a background task.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;

public class AgentBusinessTransactionUtil
{
    public static boolean isMarkedBackgroundByRule(AgentBusinessTransaction agentBusinessTransaction)
    {
        String entryPointType = agentBusinessTransaction.getEntryPointType();
        if (entryPointType != null &&
                (entryPointType.equals("POJO")||
                        entryPointType.equals("POCO"))
                && agentBusinessTransaction.getCustomMatchPointRule() != null){
            POJOMatchRule rule = (POJOMatchRule) agentBusinessTransaction.getCustomMatchPointRule().getMatchPointRule();
            if (rule != null && rule.isBackgroundTask())
            {
                return true;
            }
        } return false;
    }
}
