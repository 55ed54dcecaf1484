/*
 * Checks that replacing the exclude rules with an empty array clears the excluded-class set. The
 * constructor built that set from an earlier servlet rule matching a class name exactly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import org.junit.jupiter.api.Test;

/**
 * New exclude rules replace the excluded-class set built from earlier rules.
 */
class AgentMatchPointDiscoveryConfigTest {

    @Test
    void rulesWithoutAServletClassNameMatchDropTheEarlierExcludedClasses() {
        ServletMatchRule rule = new ServletMatchRule();
        rule.setClassName(new StringMatch(StringMatchType.EQUALS, "a.B"));
        // The single old rule names class a.B with an EQUALS match, the kind of rule that
        // contributes an excluded class before the replacement.
        AgentMatchPointDiscoveryConfig config = new AgentMatchPointDiscoveryConfig(true, null,
                new ExcludeRule[] { new ExcludeRule("old", rule) }, null);

        config.setExcludes(new ExcludeRule[0]);

        // Null, not an empty set, is the expected result once no rule names a servlet class.
        assertNull(config.getExcludedClasses());
    }
}
