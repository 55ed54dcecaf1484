/*
 * Builds, once at class load, a rule set that attaches JoltExitInterceptor to
 * bea.jolt.JoltRemoteService.encodeCALL(String, String). The set is wrapped in a RuleSetApplier
 * bound to the given logger and BCI engine. Only calling apply pushes the rules into the engine;
 * constructing the object applies nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

public class JoltRuleApplier
{
    /**
     * Static, so every JoltRuleApplier shares one rule set.
     */
    private static final RuleSet SET = rules();

    private final RuleSetApplier joltRules;

    public JoltRuleApplier(
            IADLogger logger
            , IBCIEngineService bciEngine)
    {
        this.joltRules = new RuleSetApplier(logger, bciEngine, SET);
    }

    /**
     * Creates the rule set that intercepts Jolt remote service calls.
     *
     * @return a RuleSet for application to bea.jolt.JoltRemoteService.encodeCALL so that the Jolt
     *         exit calls are tracked.
     */
    private static RuleSet rules()
    {

        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // Parameter types are given by fully qualified name, so only the encodeCALL overload
        // taking two Strings matches.
        String[] parms = new String[]{String.class.getName(), String.class.getName()};
        MethodInfo methodInfo = new MethodInfo("encodeCALL", parms);
        ClassMethodFilter filter =
                new MatchClassNameFilter(
                        "bea.jolt.JoltRemoteService"
                        , methodInfo);
        @SuppressWarnings("unchecked")
        Class<? extends AMethodInterceptor> interceptor = JoltExitInterceptor.class;
        // The raw Class cast passes the interceptor class without a generic check; the annotation
        // above silences the unchecked warning.
        TransformationRule r = new TransformationRule(filter, (Class) interceptor);
        rules.add(r);

        // The set holds exactly one rule, the encodeCALL interception built above.
        return new RuleSet("Jolt Exit Point Rules", rules);
    }

    public void apply()
    {
        this.joltRules.applyRules();
    }
}
