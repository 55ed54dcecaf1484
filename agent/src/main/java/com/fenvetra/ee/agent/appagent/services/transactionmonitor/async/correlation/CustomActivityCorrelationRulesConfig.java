/*
 * Class filter for custom activity correlation whose one-argument matchClass admits every class
 * unless an exclude list matches it, and then only if an include list also matches. It passes
 * false as the new async metrics flag, so calls routed through the parent's two-argument
 * matchClass use include-first rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

public class CustomActivityCorrelationRulesConfig extends CustomActivityRulesConfig
{
	public CustomActivityCorrelationRulesConfig(List<StringMatch> includes, List<StringMatch> excludes)
	{
		super(false, includes, excludes);
	}

	@Override
	public boolean matchClass(BasicClassInfo basicClassInfo)
	{
        // if a class is excluded, return true only if an INCLUDE rule has matched.
        if (matches(customActivityRulesClassFilter.getExcludes(), basicClassInfo) || 
                matches(customActivityRulesClassFilter.getAcnpExcludes(), basicClassInfo)) {

            // Example: a class hit by an exclude pattern and by no include pattern is rejected.
            return matches(customActivityRulesClassFilter.getIncludes(), basicClassInfo) || 
                    matches(customActivityRulesClassFilter.getAcnpIncludes(), basicClassInfo);
        }

        return true; // included unless an exclude rule matched
    }
}
