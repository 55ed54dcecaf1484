/*
 * Builds one rule set that attaches interceptors to Reactor Netty HTTP server methods for two
 * package layouts: reactor.netty (marked v0.8x+) and the older reactor.ipc.netty (marked v0.7x). A
 * start interceptor goes on the inbound-request method. Most response-path methods get a pair of
 * rules: a completion interceptor plus either the status-code interceptor or, for sendNotFound,
 * the 404 interceptor. The constructor builds the set once and wraps it in a RuleSetApplier bound
 * to the given BCI engine, and applyRules delegates to that applier. bindInterceptors is a
 * separate step that registers interceptor instances from the Dagger injector with the fast
 * interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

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

/**
 * Both fields are final, so the rules built in the constructor are the only ones this instance can
 * ever apply.
 */
public class ReactorNettyEntryRuleApplier {

    /**
     * Handed to the RuleSetApplier for its logging. Its category name is not this class's name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ReactorNettyRuleApplier");

    /**
     * Built once in the constructor; it holds every entry rule for both package layouts.
     */
    private final RuleSet reactorNettyRules;
    /**
     * Applies reactorNettyRules through the engine passed to the constructor.
     */
    private final RuleSetApplier ruleSetApplier;

    public ReactorNettyEntryRuleApplier(IBCIEngineService bciEngine) {
        // The rules must exist before the applier is created, because the applier takes them as an
        // argument. createReactorNettyHttpRules is overridable and runs inside this constructor,
        // so an override runs before a subclass's own fields are initialised.
        reactorNettyRules = createReactorNettyHttpRules();
        ruleSetApplier = new RuleSetApplier(logger, bciEngine, reactorNettyRules);
    }

    /**
     * Adds 21 rules: 12 on reactor.netty classes and 9 on reactor.ipc.netty. Each rule pairs an
     * exact class-name filter with one interceptor class. The v0.8x rules pin method signatures
     * through MethodInfo. The v0.7x start and preSendHeadersAndStatus rules match by method name
     * alone, so they cover every overload of that name.
     */
    private void addHttpEntryRules(Set<TransformationRule> rules) {
        //v0.8x+
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.netty.http.server.HttpServerOperations");
        // Matches only the overload taking (ChannelHandlerContext, Object); an overload with other
        // parameter types is not instrumented.
        MethodInfo methodInfo = new MethodInfo("onInboundNext", new String[]{"io.netty.channel.ChannelHandlerContext", "java.lang.Object"});
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        // This is the only start rule for v0.8x; every later v0.8x rule attaches a completion,
        // status-code or 404 interceptor.
        TransformationRule rule = new TransformationRule(classNameFilter, ReactorNettyAsyncEntryStartInterceptorV08x.class);
        rules.add(rule);

        // Two rules target preSendHeadersAndStatus: this one with the completion interceptor and
        // the next with the status-code interceptor. The set is a HashSet, so the order of these
        // add calls says nothing about the order the rules are held in.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("preSendHeadersAndStatus", new String[0]);
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyAsyncEntryCompletionInterceptor.class);
        rules.add(rule);
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("preSendHeadersAndStatus", new String[0]);
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyHttpErrorCodeInterceptor.class);
        rules.add(rule);

        // afterMarkSentHeaders gets the same completion plus status-code pair as
        // preSendHeadersAndStatus.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("afterMarkSentHeaders", new String[0]);
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyAsyncEntryCompletionInterceptor.class);
        rules.add(rule);
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("afterMarkSentHeaders", new String[0]);
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyHttpErrorCodeInterceptor.class);
        rules.add(rule);

        // The error path, onOutboundError(Throwable), gets the same pair of interceptors as the
        // other response methods.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("onOutboundError", new String[]{"java.lang.Throwable"});
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyAsyncEntryCompletionInterceptor.class);
        rules.add(rule);
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("onOutboundError", new String[]{"java.lang.Throwable"});
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyHttpErrorCodeInterceptor.class);
        rules.add(rule);

        // sendNotFound pairs the completion interceptor with the dedicated 404 interceptor instead
        // of the general status-code interceptor.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("sendNotFound", new String[0]);
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyAsyncEntryCompletionInterceptor.class);
        rules.add(rule);
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("sendNotFound", new String[0]);
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyHttp404ErrorCodeInterceptor.class);
        rules.add(rule);

        // onOutboundComplete also gets the completion plus status-code pair.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("onOutboundComplete", new String[0]);
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyAsyncEntryCompletionInterceptor.class);
        rules.add(rule);
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("onOutboundComplete", new String[0]);
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyHttpErrorCodeInterceptor.class);
        rules.add(rule);

        // This is the only rule on the generic reactor.netty.channel.ChannelOperations class. It
        // is also the only completion rule with no status-code partner, and it matches the
        // no-argument onInboundClose.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.netty.channel.ChannelOperations");
        methodInfo = new MethodInfo("onInboundClose", new String[0]);
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyAsyncEntryCompletionInterceptor.class);

        rules.add(rule);
        // v0.7x
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.ipc.netty.http.server.HttpServerOperations");
        // Matches onHandlerStart by name alone, so every overload of it gets the v0.7x start
        // interceptor.
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "onHandlerStart");
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        rule = new TransformationRule(classNameFilter, ReactorNettyAsyncEntryStartInterceptorV07x.class);
        rules.add(rule);

        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.ipc.netty.http.server.HttpServerOperations");
        methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "preSendHeadersAndStatus");
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        rule = new TransformationRule(classNameFilter, ReactorNettyAsyncEntryCompletionInterceptor.class);
        rules.add(rule);
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.ipc.netty.http.server.HttpServerOperations");
        methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "preSendHeadersAndStatus");
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        rule = new TransformationRule(classNameFilter, ReactorNettyHttpErrorCodeInterceptor.class);
        rules.add(rule);

        // From here the v0.7x rules go back to MethodInfo signatures, with the same parameter
        // lists as the matching v0.8x rules.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.ipc.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("onOutboundError", new String[]{"java.lang.Throwable"});
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyAsyncEntryCompletionInterceptor.class);
        rules.add(rule);
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.ipc.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("onOutboundError", new String[]{"java.lang.Throwable"});
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyHttpErrorCodeInterceptor.class);
        rules.add(rule);


        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.ipc.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("sendNotFound", new String[0]);
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyAsyncEntryCompletionInterceptor.class);
        rules.add(rule);
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.ipc.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("sendNotFound", new String[0]);
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyHttp404ErrorCodeInterceptor.class);
        rules.add(rule);

        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.ipc.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("onOutboundComplete", new String[0]);
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyAsyncEntryCompletionInterceptor.class);
        rules.add(rule);
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "reactor.ipc.netty.http.server.HttpServerOperations");
        methodInfo = new MethodInfo("onOutboundComplete", new String[0]);
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, ReactorNettyHttpErrorCodeInterceptor.class);
        rules.add(rule);
    }

    /**
     * Overridable hook called from the constructor; it returns a new RuleSet named "Reactor Netty
     * Rules" on each call.
     */
    protected RuleSet createReactorNettyHttpRules() {
        Set<TransformationRule> rules = new HashSet<>();
        addHttpEntryRules(rules);
        return new RuleSet("Reactor Netty Rules", rules);
    }

    /**
     * Applies the set built in the constructor; changing the rules needs a new instance.
     */
    public void applyRules() {
        this.ruleSetApplier.applyRules();
    }

    /**
     * Registers one instance of each of the five interceptor classes named in the rules, taken
     * from the Dagger component. If LifeCycleManager has no injector, the method returns without
     * binding anything and without any signal, so a later call would be needed to bind them.
     */
    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.reactorNettyAsyncEntryStartInterceptorV08x());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.reactorNettyAsyncEntryCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.reactorNettyAsyncEntryStartInterceptorV07x());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.reactorNettyHttpErrorCodeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.reactorNettyHttp404ErrorCodeInterceptor());
        }
    }
}
