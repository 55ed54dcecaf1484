/*
 * Builds and holds the agent's built-in POJO entry-point rules, one LocalRuleGroup per framework,
 * keyed by the framework's POJOFramework value. initRules builds each rule in the same steps: a
 * POJOMatchRule with a class match, method match and split configs, wrapped in a
 * CustomMatchPointDefinition of entry type "POJO" for the app agent, then added to a new group
 * that is stored in the map. Until initRules runs, getGroup returns null and getAllGroups is
 * empty. Calling initRules again replaces each group with a fresh one under the same name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class LocalRuleGroupManager {

    //the groups managed by this manager
    private final Map<String, LocalRuleGroup> groups;

    public LocalRuleGroupManager() {
        groups = new HashMap<String, LocalRuleGroup>();
    }

    private void addGroup(LocalRuleGroup group) {
        // HashMap.put replaces any group already stored under this name, so each framework name
        // maps to at most one group.
        groups.put(group.getName(), group);
    }

    public LocalRuleGroup getGroup(String name) {
        // Returns null for an unknown name, or for any name before initRules has run.
        return groups.get(name);
    }

    public Collection<LocalRuleGroup> getAllGroups() {
        // HashMap.values() is a view backed by the map, so groups added later show up through it,
        // and its iteration order is not defined.
        return groups.values();
    }

    //initialize the rules for each framework
    public void initRules() {
        // These locals are reassigned by each framework block below before use, so nothing carries
        // over from one block to the next.
        String className;
        String methodName;
        POJOMatchRule matchRule;
        SplitConfig splitConfig;
        SplitConfig split;
        CustomMatchPointDefinition rule;
        LocalRuleGroup group;

        //CometD: match class and method
        className = "org.cometd.server.BayeuxServerImpl";
        methodName = "doPublish";
        matchRule = new POJOMatchRule();
        matchRule.setEnabled(true);
        matchRule.setMatchClassType(POJOMatchType.MATCHES_CLASS);
        matchRule.setClassMatch(new StringMatch(StringMatchType.EQUALS, className));
        matchRule.setDisplayName("CometD");
        matchRule.setMethodMatch(new StringMatch[]{new StringMatch(StringMatchType.EQUALS, methodName)});

        //split by channel using getChannelId()
        splitConfig = new SplitConfig();
        splitConfig.setSplitOperation("1.getChannelId()");
        splitConfig.setSplitOperationType(1);
        matchRule.setSplitConfig(new SplitConfig[]{splitConfig});

        rule = new CustomMatchPointDefinition();
        // addRule rejects the rule with IllegalArgumentException unless the entry type is exactly
        // "POJO" and the agent type is APP_AGENT, so these two setters must stay as they are.
        rule.setEntryPointTypeString("POJO");
        rule.setAgentType(AgentType.APP_AGENT);
        rule.setBusinessTransactionName("CometD");
        rule.setMatchPointRule(matchRule);

        group = new LocalRuleGroup(POJOFramework.COMETD.getValue());
        // addRule also marks the rule local to the agent, which decides which interceptor class
        // POJORuleApplier uses for it.
        group.addRule(rule);
        addGroup(group);


        //GWT: match class and method
        className = "com.google.gwt.user.server.rpc.RPC";
        methodName = "invokeAndEncodeResponse";
        matchRule = new POJOMatchRule();
        matchRule.setEnabled(true);
        matchRule.setMatchClassType(POJOMatchType.MATCHES_CLASS);
        matchRule.setClassMatch(new StringMatch(StringMatchType.EQUALS, className));
        matchRule.setDisplayName("GWT");
        matchRule.setMethodMatch(new StringMatch[]{new StringMatch(StringMatchType.EQUALS, methodName)});

        //split by method depth 2: [i.e. getClass().getSimpleName() and getName()]
        SplitConfig split1 = new SplitConfig();
        split1.setSplitOperation("0.getClass().getSimpleName()");
        split1.setSplitOperationType(1);

        SplitConfig split2 = new SplitConfig();
        split2.setSplitOperation("1.getName()");
        split2.setSplitOperationType(1);

        // Both split configs go into one array, in the order split1 then split2.
        matchRule.setSplitConfig(new SplitConfig[]{split1, split2});

        rule = new CustomMatchPointDefinition();
        rule.setEntryPointTypeString("POJO");
        rule.setAgentType(AgentType.APP_AGENT);
        rule.setBusinessTransactionName("GWT");
        rule.setMatchPointRule(matchRule);

        group = new LocalRuleGroup(POJOFramework.GWT.getValue());
        group.addRule(rule);
        addGroup(group);


        //Liferay: match class that extends javax.portlet.GenericPortlet and the doView method

        className = "javax.portlet.GenericPortlet";
        methodName = "doView";
        matchRule = new POJOMatchRule();
        matchRule.setEnabled(true);
        // INHERITS_FROM_CLASS matches subclasses of the named class, unlike the CometD and GWT
        // rules, which match only that exact class name.
        matchRule.setMatchClassType(POJOMatchType.INHERITS_FROM_CLASS);
        matchRule.setClassMatch(new StringMatch(StringMatchType.EQUALS, className));
        matchRule.setDisplayName("Portlet");
        matchRule.setMethodMatch(new StringMatch[]{new StringMatch(StringMatchType.EQUALS, methodName)});

        //split by portlet name using getPortletName()
        split = new SplitConfig();
        split.setSplitOperation("getPortletName()");
        // This rule uses split operation type 2, while the CometD and GWT splits use type 1.
        split.setSplitOperationType(2);

        matchRule.setSplitConfig(new SplitConfig[]{split});

        CustomMatchPointDefinition liferayRule = new CustomMatchPointDefinition();
        liferayRule.setEntryPointTypeString("POJO");
        liferayRule.setAgentType(AgentType.APP_AGENT);
        liferayRule.setBusinessTransactionName("Portlet");
        liferayRule.setMatchPointRule(matchRule);

        group = new LocalRuleGroup(POJOFramework.LIFERAY.getValue());
        group.addRule(liferayRule);
        addGroup(group);
    }
}
