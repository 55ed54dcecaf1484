/*
 * Describes which Spray classes and methods get bytecode interceptors: each rule pairs a
 * class/method name filter with an interceptor class. Six rules are built. Entry start is on
 * HttpServiceBase$class.runSealedRoute$1 and completion on RequestContext$$anon$5.marshalTo. Two
 * exit-start rules share the same match on dispatchToServer. Async exit end is on
 * dispatchToCommander, and the error code is read on RequestContext.complete. The result is
 * wrapped in a named RuleSet.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * Provides a representation of the classes and methods that will be
 * augmented during bytecode instrumentation for the spray.io instances.
 *
 *
 */
public class SprayRules implements IRules {

    public RuleSet getRuleSet() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        //-------------------------------------------------------------
        // Intercepts incoming requests, mapping them to a TX context
        //-------------------------------------------------------------
        TransformationRule rule = null;

        // EQUALS requires the method name to match runSealedRoute$1 exactly.
        StringMatchBoot methodNameMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "runSealedRoute$1");
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter("spray.routing.HttpServiceBase$class", methodNameMatch);
        rule = new TransformationRule(classNameFilter, SprayEntryStartInterceptor.class);
        rules.add(rule);


        //-------------------------------------------------------------
        // Intercepts marshalling this is the last place to get the error code
        //-------------------------------------------------------------

        methodNameMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "marshalTo");
        // The target is a numbered anonymous class, so the filter depends on this exact name; a
        // class renumbered to $$anon$6 would not be intercepted.
        classNameFilter = new MatchClassNameFilter("spray.routing.RequestContext$$anon$5", methodNameMatch);
        rule = new TransformationRule(classNameFilter, SprayEntryCompletionInterceptor.class);
        rules.add(rule);

        //-------------------------------------------------------------
        // Intercepts outgoing requests
        //-------------------------------------------------------------
        final StringMatchBoot exitClassMatch = new StringMatchBoot(StringMatchBootType.CONTAINS, "spray.can.client.HttpHostConnectionSlot");
        final StringMatchBoot exitMethodMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "dispatchToServer");

        classNameFilter = new MatchClassNameFilter(exitClassMatch, exitMethodMatch);
        rule = new TransformationRule(classNameFilter, SprayExitInterceptor.class);
        rules.add(rule);

        // A second filter with the same matchers puts both SprayExitInterceptor and
        // AsyncSprayExitStartInterceptor on dispatchToServer.
        classNameFilter = new MatchClassNameFilter(exitClassMatch, exitMethodMatch);
        rule = new TransformationRule(classNameFilter, AsyncSprayExitStartInterceptor.class);
        rules.add(rule);

        // Same class substring as the exit rules, but the method is dispatchToCommander, where the
        // async exit end is recorded.
        final StringMatchBoot asyncExitEndClassMatch = new StringMatchBoot(StringMatchBootType.CONTAINS, "spray.can.client.HttpHostConnectionSlot");
        final StringMatchBoot asyncExitEndMethodMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "dispatchToCommander");

        classNameFilter = new MatchClassNameFilter(asyncExitEndClassMatch, asyncExitEndMethodMatch);
        rule = new TransformationRule(classNameFilter, AsyncSprayExitEndInterceptor.class);
        rules.add(rule);

        //-------------------------------------------------------------
        // Intercepts complete calls to get their error code
        //-------------------------------------------------------------

        methodNameMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "complete");
        classNameFilter = new MatchClassNameFilter("spray.routing.RequestContext", methodNameMatch);
        // SprayErrorCodeInterceptor reads the status passed to complete, separately from the
        // marshalTo completion rule.
        rule = new TransformationRule(classNameFilter, SprayErrorCodeInterceptor.class);
        rules.add(rule);

        return new RuleSet("Spray.io rules", rules);
    }
}
