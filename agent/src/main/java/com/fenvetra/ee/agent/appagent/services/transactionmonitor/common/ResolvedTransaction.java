/*
 * Carries three separately set results: a set of matched names, a set of matching custom
 * match-point definitions, and one chosen definition. No link is kept between the set and the
 * single definition.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.Iterator;
import java.util.Set;

public class ResolvedTransaction {
    private Set<String> matchingNames;
    private Set<CustomMatchPointDefinition> matchingCustomRules;
    private CustomMatchPointDefinition customMatchPointDef;

    /**
     * Leaves all three fields null. matchingCustomRules has no setter, so only the other
     * constructor fills it.
     */
    public ResolvedTransaction() {
    }

    public ResolvedTransaction(Set<CustomMatchPointDefinition> customMatchPointDefinitions) {
        this.matchingCustomRules = customMatchPointDefinitions;
    }
    
    public Set<CustomMatchPointDefinition> getMatchingCustomRules() {
        return matchingCustomRules;
    }

    public Set<String> getMatchingNames() {
		return matchingNames;
	}

	public void setMatchingNames(Set<String> name) {
		this.matchingNames = name;
	}

	public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // Appends names in set iteration order, adding a comma after each one whenever the set has
        // more than one entry. Rules named A and B give "A,B,", and a single rule gives "A". A
        // null set yields "No Transaction resolved", while an empty set yields empty brackets.
        if(matchingCustomRules != null)
        {
            Iterator<CustomMatchPointDefinition> itr = matchingCustomRules.iterator();
            while (itr.hasNext()) {
                CustomMatchPointDefinition customDef = itr.next();
                sb.append(customDef.getName());
                if (matchingCustomRules.size() > 1)
                    sb.append(",");
            }     
        }
        else
        {
            sb.append("No Transaction resolved");
        }
        // matchingNames prints as "null" when it was never set, since %s formats a null argument
        // that way.
        return String.format("Resolved Transaction\n   matchingNames=[%s]\n   CustomMatchPointDefinition(s)=[%s]",  matchingNames, sb.toString());
    }

    public void setMatchedCustomMatchPointDefinition(CustomMatchPointDefinition cmpd)
    {
    	this.customMatchPointDef = cmpd;
    }
    
    public CustomMatchPointDefinition getMatchedCustomMatchPointDefinition()
    {
    	return this.customMatchPointDef;
    }
    
}
