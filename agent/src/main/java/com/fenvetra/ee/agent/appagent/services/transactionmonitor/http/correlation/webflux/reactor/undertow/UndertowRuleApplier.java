/*
 * Builds the class transformation rules that hook the Undertow adapter of Spring's reactive HTTP
 * server support, and hands them to a RuleSetApplier. The rule set is built by a field
 * initializer, which runs before the constructor body, so the RuleSetApplier receives a complete
 * set. applyRules only delegates to that applier. bindInterceptors separately takes each
 * interceptor instance from the lifecycle injector and registers it with the fast interceptor
 * registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class UndertowRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.UndertowRuleApplier");
    private final RuleSetApplier ruleSetApplier;
    /**
     * Filled by the overridable createUndertowHttpRules during field initialization; a subclass
     * override runs before the subclass's own fields are assigned.
     */
    private final RuleSet undertowRules = createUndertowHttpRules();

    public UndertowRuleApplier(IBCIEngineService bciEngine) {
        ruleSetApplier = new RuleSetApplier(logger, bciEngine, undertowRules);
    }

    /**
     * Entry start on UndertowHttpHandlerAdapter.handleRequest; completion and error code on
     * AbstractServerHttpResponse.doCommit.
     */
    private void addHttpEntryRules(Set<TransformationRule> rules) {

        // Matches the class by exact name with EQUALS and the method by name plus parameter type
        // list, so overloads of handleRequest with other signatures are not hooked.
        String className = "org.springframework.http.server.reactive.UndertowHttpHandlerAdapter";
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, className);
        MethodInfo methodInfo = new MethodInfo("handleRequest",
                new String[]{"io.undertow.server.HttpServerExchange"});

        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(
                classNameMatcher,
                methodInfo);
        TransformationRule rule = new TransformationRule(classNameFilter, UndertowAsyncEntryStartInterceptor.class);
        rules.add(rule);

        // This and the next block build rules with identical filters on doCommit(Supplier), one
        // attaching the completion interceptor and one the error-code interceptor.
        className = "org.springframework.http.server.reactive.AbstractServerHttpResponse";
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, className);
        methodInfo = new MethodInfo("doCommit",
                new String[] { "java.util.function.Supplier" });

        classNameFilter = new MatchClassNameFilter(
                classNameMatcher,
                methodInfo);
        rule = new TransformationRule(classNameFilter, UndertowAsyncEntryCompletionInterceptor.class);
        rules.add(rule);

        className = "org.springframework.http.server.reactive.AbstractServerHttpResponse";
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, className);
        methodInfo = new MethodInfo("doCommit",
                new String[] { "java.util.function.Supplier" });

        classNameFilter = new MatchClassNameFilter(
                classNameMatcher,
                methodInfo);
        rule = new TransformationRule(classNameFilter, UndertowHttpErrorCodeInterceptor.class);
        rules.add(rule);

    }

    /**
     * Collects the rules into a HashSet and wraps them in a RuleSet named Undertow Rules.
     */
    protected RuleSet createUndertowHttpRules() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        addHttpEntryRules(rules);
        return new RuleSet("Undertow Rules", rules);
    }

    @SuppressWarnings("unused")
    public void applyRules() {
        ruleSetApplier.applyRules();
    }

    /**
     * Does nothing when LifeCycleManager has no injector. Otherwise it registers one instance of
     * each of the three interceptor classes the rules reference.
     */
    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.undertowAsyncEntryStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.undertowAsyncEntryCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.undertowHttpErrorCodeInterceptor());
        }
    }

}
