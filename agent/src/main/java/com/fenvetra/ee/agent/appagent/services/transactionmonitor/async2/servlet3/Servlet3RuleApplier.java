/*
 * Builds one fixed set of bytecode transformation rules that attach the async servlet interceptors
 * to startAsync, dispatch and complete calls and to servlet service methods. It covers both the
 * javax and jakarta APIs and adds rules for named Jetty, Tomcat, WebLogic and Spring classes. The
 * rule set is built while the instance is created, then passed to a RuleSetApplier wired to the
 * bytecode engine. bindInterceptors registers the interceptor instances taken from the constructor
 * args, and applyRules hands the rule set to the applier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletRuleConstants;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Servlet3RuleApplier {

    /**
     * Passed to the RuleSetApplier in the constructor, so the applier's messages are logged under
     * this name too.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.Servlet3RuleApplier");
    /**
     * Supplies the five interceptor instances that bindInterceptors registers; the rules
     * themselves refer only to the interceptor classes.
     */
    private final Servlet3ConstructorArgs constructorArgs;
    private final RuleSetApplier ruleSetApplier;
    private final RuleSet servlet3RuleSet = createRules();

    /**
     * Method lists for the consumer rules. The javax list is used for HttpServlet subclasses and
     * also for Spring's FrameworkServlet; the jakarta list is used only for jakarta HttpServlet
     * subclasses.
     */
    private static final List<MethodInfo> SERVLET_METHODS = ServletRuleConstants.getServletMethodInfos();
    private static final List<MethodInfo> JAKARTA_SERVLET_METHODS = ServletRuleConstants.getJakartaServletMethodInfos();

    @Inject
    public Servlet3RuleApplier(IBCIEngineService bciEngine, Servlet3ConstructorArgs constructorArgs ) {
        // The applier keeps the logger, the engine and the rule set that was just built;
        // applyRules only delegates to it.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, servlet3RuleSet);
        this.constructorArgs = constructorArgs;
    }

    /**
     * Binds one instance for each of the five interceptor classes that the rules below refer to:
     * entry marker, completion, dispatch producer, dispatch consumer and Jetty handler consumer.
     */
    public void bindInterceptors() {

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(constructorArgs.getServlet3AsyncEntryMarkerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(constructorArgs.getServlet3AsyncContextCompletionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(constructorArgs.getServlet3AsyncDispatchProducerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(constructorArgs.getServlet3AsyncDispatchConsumerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(constructorArgs.getJettyHandlerDispatchConsumerInterceptor());
    }

    public void applyRules() {
        ruleSetApplier.applyRules();
    }

    /**
     * Returns the size of the collection built by createRules, which holds all the rules from the
     * five add methods.
     */
    protected int getNumberOfRules() {
        return servlet3RuleSet.getRules().size();
    }

    private RuleSet createRules() {

        // A HashSet does not keep insertion order, so the order of the add calls below does not
        // affect which rules exist.
        Set<TransformationRule> rules = new HashSet<>();

        addDefaultRules(rules);
        addJettyRules(rules);
        addTomcatRules(rules);
        addWeblogicRules(rules);
        addSpringRules(rules);

        return new RuleSet("Servlet 3.0 Rules", rules);
    }

    /**
     * These rules match by interface or superclass rather than by concrete class, so they apply to
     * any container's implementation. Each rule here passes true as the third TransformationRule
     * argument; the container-specific rules below use the two-argument constructor.
     */
    private void addDefaultRules(Set<TransformationRule> rules) {

        // ARM
        MatchInterfaceFilter asyncContextFilter = new MatchInterfaceFilter("javax.servlet.ServletRequest", new String[]{"startAsync"});
        // Calls to startAsync on any ServletRequest implementation mark the request as entering
        // async mode.
        TransformationRule startAsyncRule = new TransformationRule(asyncContextFilter, Servlet3AsyncEntryMarkerInterceptor.class, true);

        rules.add(startAsyncRule);

        //ARM JAKARTA
        asyncContextFilter = new MatchInterfaceFilter("jakarta.servlet.ServletRequest", new String[]{"startAsync"});
        startAsyncRule = new TransformationRule(asyncContextFilter, Servlet3AsyncEntryMarkerInterceptor.class, true);

        rules.add(startAsyncRule);

        // HIT
        MatchInterfaceFilter asyncContextFilter1 = new MatchInterfaceFilter("javax.servlet.http.HttpServletRequest", new String[]{"startAsync"});
        // The same startAsync marker is also applied through the HttpServletRequest interface, for
        // both javax and jakarta.
        TransformationRule  startAsyncRule1 = new TransformationRule(asyncContextFilter1, Servlet3AsyncEntryMarkerInterceptor.class, true);

        rules.add(startAsyncRule1);

        // HIT JAKARTA
        asyncContextFilter1 = new MatchInterfaceFilter("jakarta.servlet.http.HttpServletRequest", new String[]{"startAsync"});
        startAsyncRule1 = new TransformationRule(asyncContextFilter1, Servlet3AsyncEntryMarkerInterceptor.class, true);

        rules.add(startAsyncRule1);

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Producer Half of the Async Interceptor
        //
        // ARM
        MatchInterfaceFilter asyncDispatchFilter = new MatchInterfaceFilter("javax.servlet.AsyncContext", new String[]{"dispatch"});
        // Dispatch is the producer side: the request is handed off here and later picked up by the
        // consumer rules on servlet service methods.
        TransformationRule dispatchRule = new TransformationRule(asyncDispatchFilter, Servlet3AsyncDispatchProducerInterceptor.class, true);
        rules.add(dispatchRule);

        // ARM JAKARTA
        asyncDispatchFilter = new MatchInterfaceFilter("jakarta.servlet.AsyncContext", new String[]{"dispatch"});
        dispatchRule = new TransformationRule(asyncDispatchFilter, Servlet3AsyncDispatchProducerInterceptor.class, true);
        rules.add(dispatchRule);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////
        // ARM
        MatchInterfaceFilter asyncContextFilter2 = new MatchInterfaceFilter("javax.servlet.AsyncContext", new String[]{"complete"});
        // complete is sent to the completion interceptor, which ends the async part of the
        // request.
        TransformationRule completeRule = new TransformationRule(asyncContextFilter2, Servlet3AsyncContextCompletionInterceptor.class, true);

        rules.add(completeRule);

        // ARM JAKARTA
        asyncContextFilter2 = new MatchInterfaceFilter("jakarta.servlet.AsyncContext", new String[]{"complete"});
        completeRule = new TransformationRule(asyncContextFilter2, Servlet3AsyncContextCompletionInterceptor.class, true);

        rules.add(completeRule);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////

        // Consumer Half of the Async Interceptor
        MatchSuperClassNameFilter asyncDispatchFilter1 = new MatchSuperClassNameFilter("javax.servlet.http.HttpServlet", SERVLET_METHODS);
        TransformationRule dispatchRule1 = new TransformationRule(asyncDispatchFilter1, Servlet3AsyncDispatchConsumerInterceptor.class, true);

        rules.add(dispatchRule1);

        // JAKARTA Consumer Half of the Async Interceptor
        asyncDispatchFilter1 = new MatchSuperClassNameFilter("jakarta.servlet.http.HttpServlet", JAKARTA_SERVLET_METHODS);
        dispatchRule1 = new TransformationRule(asyncDispatchFilter1, Servlet3AsyncDispatchConsumerInterceptor.class, true);

        rules.add(dispatchRule1);
    }

    /**
     * Jetty rules match each class by exact name and an exact method name (EQUALS). All three send
     * control to the Jetty-specific consumer interceptor rather than the generic servlet consumer.
     */
    private void addJettyRules(Set<TransformationRule> rules) {

        // Handler Thread creation.
        MatchClassNameFilter asyncDispatchFilter =
            new MatchClassNameFilter(
                "org.eclipse.jetty.server.handler.ContextHandler",
                new StringMatchBoot(StringMatchBootType.EQUALS, "doHandle"));

        // In ContextHandler only doHandle is matched; HandlerList and ContextHandlerCollection
        // below match handle.
        TransformationRule dispatchRule = new TransformationRule(asyncDispatchFilter, JettyHandlerDispatchConsumerInterceptor.class);

        rules.add(dispatchRule);

        MatchClassNameFilter asyncDispatchFilter1 =
            new MatchClassNameFilter(
                "org.eclipse.jetty.server.handler.HandlerList",
                new StringMatchBoot(StringMatchBootType.EQUALS, "handle"));

        TransformationRule dispatchRule1 = new TransformationRule(asyncDispatchFilter1, JettyHandlerDispatchConsumerInterceptor.class);

        rules.add(dispatchRule1);

        MatchClassNameFilter asyncDispatchFilter2 =
            new MatchClassNameFilter(
                "org.eclipse.jetty.server.handler.ContextHandlerCollection",
                new StringMatchBoot(StringMatchBootType.EQUALS, "handle"));

        TransformationRule dispatchRule2 = new TransformationRule(asyncDispatchFilter2, JettyHandlerDispatchConsumerInterceptor.class);

        rules.add(dispatchRule2);
    }

    /**
     * Tomcat rules name the concrete connector and core classes, so Tomcat's own startAsync,
     * complete and dispatch implementations are instrumented by class as well as through the
     * interfaces.
     */
    private void addTomcatRules(Set<TransformationRule> rules) {
        // Start Async Interceptor Entry is the same as HIT

        MatchClassNameFilter asyncContextFilter = new MatchClassNameFilter("org.apache.catalina.connector.Request", new String[]{"startAsync"});
        TransformationRule startAsyncRule = new TransformationRule(asyncContextFilter, Servlet3AsyncEntryMarkerInterceptor.class);

        rules.add(startAsyncRule);


        // RequestFacade is the wrapper that delegates to Request, and both get the entry marker.
        MatchClassNameFilter asyncContextFilter1 = new MatchClassNameFilter("org.apache.catalina.connector.RequestFacade", new String[]{"startAsync"});
        TransformationRule startAsyncRule1 = new TransformationRule(asyncContextFilter1, Servlet3AsyncEntryMarkerInterceptor.class);

        rules.add(startAsyncRule1);

        // Completed Async Interceptor
        MatchClassNameFilter asyncContextFilter2 = new MatchClassNameFilter("org.apache.catalina.core.AsyncContextImpl", new String[]{"complete"});
        TransformationRule completeRule = new TransformationRule(asyncContextFilter2, Servlet3AsyncContextCompletionInterceptor.class);

        rules.add(completeRule);

        // Tomcat's AsyncContextImpl gets both the completion rule above and this dispatch producer
        // rule.
        MatchClassNameFilter asyncDispatchFilter = new MatchClassNameFilter("org.apache.catalina.core.AsyncContextImpl", new String[]{"dispatch"});
        TransformationRule dispatchRule = new TransformationRule(asyncDispatchFilter, Servlet3AsyncDispatchProducerInterceptor.class);

        rules.add(dispatchRule);
    }

    /**
     * All three WebLogic rules target the same AsyncContextImpl class, each with a different
     * method.
     */
    private void addWeblogicRules(Set<TransformationRule> rules) {
        MatchClassNameFilter asyncContextFilter = new MatchClassNameFilter("weblogic.servlet.internal.async.AsyncContextImpl", new String[]{"complete"});
        TransformationRule completeRule = new TransformationRule(asyncContextFilter, Servlet3AsyncContextCompletionInterceptor.class);

        rules.add(completeRule);

        // handleTimeout is sent to the completion interceptor, so an async context that times out
        // is closed the same way as one that calls complete.
        asyncContextFilter = new MatchClassNameFilter("weblogic.servlet.internal.async.AsyncContextImpl", new String[]{"handleTimeout"});
        completeRule = new TransformationRule(asyncContextFilter, Servlet3AsyncContextCompletionInterceptor.class);

        rules.add(completeRule);

        MatchClassNameFilter asyncDispatchFilter = new MatchClassNameFilter("weblogic.servlet.internal.async.AsyncContextImpl", new String[]{"dispatch"});
        TransformationRule dispatchRule = new TransformationRule(asyncDispatchFilter, Servlet3AsyncDispatchProducerInterceptor.class);

        rules.add(dispatchRule);
    }

    /**
     * Spring rules attach the generic servlet consumer interceptor to Spring's servlet classes by
     * exact class name.
     */
    private void addSpringRules(Set<TransformationRule> rules) {
        // Spring Framework specific rules
        MatchClassNameFilter     asyncDispatchFilter = new MatchClassNameFilter("org.springframework.web.servlet.FrameworkServlet", SERVLET_METHODS);
        TransformationRule       dispatchRule        = new TransformationRule(asyncDispatchFilter, Servlet3AsyncDispatchConsumerInterceptor.class);

        rules.add(dispatchRule);


        // DispatcherServlet.doService also acts as a consumer of the async dispatch
        MatchClassNameFilter     asyncDispatchFilter1 = new MatchClassNameFilter("org.springframework.web.servlet.DispatcherServlet",  ServletRuleConstants.DO_SERVICE_METHOD_INFO);
        TransformationRule       dispatchRule1        = new TransformationRule(asyncDispatchFilter1, Servlet3AsyncDispatchConsumerInterceptor.class);

        rules.add(dispatchRule1);
    }

}
