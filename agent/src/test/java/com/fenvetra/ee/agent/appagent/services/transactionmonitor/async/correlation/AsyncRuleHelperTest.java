/*
 * Parses async-config XML with AsyncRuleHelper and checks when the resulting config is enabled.
 * Both tests use the same two jobs; they differ only in whether a class pattern is present.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fenvetra.ee.util.xml.XMLParseUtility;

/**
 * Async hand-off rules come from the async-config jobs; they are applied only when the config also
 * names at least one class pattern (include or exclude).
 */
class AsyncRuleHelperTest {

    /**
     * Two jobs, each matched by exact class and method name. ThreadPoolExecutor.execute is an
     * announcement with token 0, and FutureTask.run is an execution with token this.
     */
    private static final String JOBS =
            "<job><match-class type=\"matches-class\"><name filter-type=\"EQUALS\" filter-value=\"java.util.concurrent.ThreadPoolExecutor\"/></match-class>"
            + "<match-method><name filter-type=\"EQUALS\" filter-value=\"execute\"/></match-method><action type=\"announcement\" token=\"0\"/></job>"
            + "<job><match-class type=\"matches-class\"><name filter-type=\"EQUALS\" filter-value=\"java.util.concurrent.FutureTask\"/></match-class>"
            + "<match-method><name filter-type=\"EQUALS\" filter-value=\"run\"/></match-method><action type=\"execution\" token=\"this\"/></job>";

    /**
     * Wraps the fragment in configuration and async-config elements and parses the async-config
     * section. The helper and the parse call both get false flags and a null last argument.
     */
    private static CustomActivityRulesConfig parse(String asyncConfig) throws Exception {
        return new AsyncRuleHelper(false).parseAsyncConfigXmlIntoCustomActivityRulesConfig(
                XMLParseUtility.getXmlDocumentFromString("<configuration><async-config>" + asyncConfig + "</async-config></configuration>").getDocumentElement(),
                "async-config", false, null);
    }

    @Test
    void executorJobsWithAClassPatternAreApplied() throws Exception {
        // One exclude pattern, for classes starting with com.fenvetra., is enough to enable the
        // config.
        CustomActivityRulesConfig config = parse("<exclude filter-type=\"STARTSWITH\" filter-value=\"com.fenvetra.\"/>" + JOBS);
        assertTrue(config.isEnabled());
        // At least two rules, since each job should yield one; extra rules are tolerated.
        assertTrue(config.getRulesToApply().size() >= 2, "both jobs became rules");
    }

    @Test
    void jobsWithoutAnyClassPatternAreNotApplied() throws Exception {
        // With no include or exclude element, the config stays disabled.
        assertFalse(parse(JOBS).isEnabled());
    }
}
