/*
 * Supplies the bytecode-instrumentation rule set for OSB web service entry points. It targets
 * dispatchToBPEL on RequestResponseFlowDispatcher, with parameters given by
 * OSBConstants.OSB_WEBSERVICE_ENTRY_PARAMS, and attaches two interceptors to that one method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;

import java.util.HashSet;
import java.util.Set;

/*
 * Defines the BCI rules for Oracle Service Bus (OSB)
 */
public class OSBWebServiceRules implements IRules {

    private static final String RULE_CONTEXT_OSB = "Weblogic OSB Web Service rules";

    @Override
    public RuleSet getRuleSet() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        addWebServiceRulesToSet(rules);
        // The context string labels the set; a new HashSet is built on each call, so callers never
        // share rule collections.
        return new RuleSet(RULE_CONTEXT_OSB, rules);
    }

    private void addWebServiceRulesToSet(Set<TransformationRule> rules) {
        MethodInfo methodInfo = new MethodInfo("dispatchToBPEL",
                OSBConstants.OSB_WEBSERVICE_ENTRY_PARAMS);
        // Only a class with exactly this name matches, paired with the method name and parameter
        // list above.
        MatchClassNameFilter filter = new MatchClassNameFilter(
                "com.bea.alsb.flow.messaging.dispatcher.inbound.RequestResponseFlowDispatcher", methodInfo);
        // Both rules share one filter, so every matched dispatchToBPEL call gets both
        // interceptors; the HashSet keeps no insertion order between them.
        rules.add(new TransformationRule(filter, OSBWebServiceEntryInterceptor.class));
        rules.add(new TransformationRule(filter, OSBWebServiceEntryMarkerInterceptor.class));
    }
}
