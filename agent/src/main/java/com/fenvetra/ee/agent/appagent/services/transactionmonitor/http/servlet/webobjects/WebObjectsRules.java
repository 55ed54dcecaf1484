/*
 * Builds the rule set that attaches WebObjectsEntryInterceptor to dispatchRequest taking a single
 * WORequest. The method is matched through two filters, one on the WOApplication class name and
 * one on WOApplication as a superclass name. Both rules share one MethodInfo and are collected in
 * a HashSet under the WebObjects rule context name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.webobjects;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;

import java.util.HashSet;
import java.util.Set;

public class WebObjectsRules implements IRules {

    public static final String RULE_CONTEXT_WEB_OBJECTS = "Web Objects Rule Context";
    public static final String REQUEST_CLASS = "com.webobjects.appserver.WORequest";
    public static final String APPLICATION_CLASS = "com.webobjects.appserver.WOApplication";

    public static final String DISPATCH_REQUEST_METHOD = "dispatchRequest";

    public RuleSet getRuleSet() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // The parameter list contains exactly the WORequest class, which is why the interceptor
        // can read the request from argument index 0.
        MethodInfo methodInfo = new MethodInfo(DISPATCH_REQUEST_METHOD, new String[]{REQUEST_CLASS});
        MatchClassNameFilter classFilter = new MatchClassNameFilter(APPLICATION_CLASS, methodInfo);
        TransformationRule rule = new TransformationRule(classFilter, WebObjectsEntryInterceptor.class);
        rules.add(rule);

        // The same method is matched a second time through a superclass-name filter on
        // WOApplication, so two rules point at the one interceptor.
        rule = new TransformationRule(
                new MatchSuperClassNameFilter(APPLICATION_CLASS, methodInfo),
                WebObjectsEntryInterceptor.class);
        rules.add(rule);

        return new RuleSet(RULE_CONTEXT_WEB_OBJECTS, rules);
    }
}
