/*
 * Registers the bytecode rules and interceptors that trace asynchronous Jersey client calls.
 * createRules builds three rules. Two place the exit point and start interceptors on
 * ClientRuntime.submit with the exact (ClientRequest, ResponseCallback) parameter types. The third
 * places the end interceptor on completed of any ResponseCallback implementation. The constructor
 * wraps them in one RuleSet handed to a RuleSetApplier, which apply and unapply drive.
 * bindInterceptors registers the interceptors either as injector-built instances or by class,
 * depending on whether the injector exists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

/**
 * Instruments the asynchronous Jersey 2 client (JAX-RS async and reactive invocations):
 * ClientRuntime.submit(ClientRequest, ResponseCallback) is the exit call (correlation header and
 * trace context written into the request) and starts it as an async exit; the callback's
 * completed(ClientResponse, RequestScope) ends it.
 */
public class AsyncJerseyClientRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jerseyclient.AsyncJerseyClientRuleApplier");

    /**
     * Names are matched as exact strings, so a renamed or relocated Jersey class is not
     * instrumented.
     */
    static final String CLIENT_RUNTIME_CLASS = "org.glassfish.jersey.client.ClientRuntime";
    static final String RESPONSE_CALLBACK_INTERFACE = "org.glassfish.jersey.client.ResponseCallback";
    static final String CLIENT_REQUEST_CLASS = "org.glassfish.jersey.client.ClientRequest";

    private final RuleSetApplier ruleSetApplier;

    public AsyncJerseyClientRuleApplier(IBCIEngineService bciEngine) {
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, new RuleSet("Async Jersey client rules", createRules()));
    }

    static Set<TransformationRule> createRules() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // The parameter types narrow the match to the two-argument submit; other submit overloads
        // are left alone.
        MethodInfo submit = new MethodInfo("submit", new String[]{CLIENT_REQUEST_CLASS, RESPONSE_CALLBACK_INTERFACE});
        StringMatchBoot clientRuntime = new StringMatchBoot(StringMatchBootType.EQUALS, CLIENT_RUNTIME_CLASS);
        rules.add(new TransformationRule(new MatchClassNameFilter(clientRuntime, submit), AsyncJerseyClientExitPointInterceptor.class));
        // A second rule with the same filter attaches a second interceptor to the same method, so
        // submit carries both the exit point and the start interceptors.
        rules.add(new TransformationRule(new MatchClassNameFilter(clientRuntime, submit), AsyncJerseyClientExitStartInterceptor.class));

        // This rule matches by interface: every class implementing ResponseCallback has its
        // completed method instrumented, whatever the class is named.
        rules.add(new TransformationRule(new MatchInterfaceFilter(RESPONSE_CALLBACK_INTERFACE,
                new StringMatchBoot(StringMatchBootType.EQUALS, "completed")), AsyncJerseyClientExitEndInterceptor.class));
        return rules;
    }

    @Override
    public void bindInterceptors() {
        // With an injector, its ready instances are bound and no class binding is done; without
        // one, the three classes are bound by name instead.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getJaxRsRxExitPointInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getJaxRsRxExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getJaxRsRxExitEndInterceptor());
        } else {
            InterceptorClassRegistryBoot.bindClass(AsyncJerseyClientExitPointInterceptor.class.getName(),
                    AsyncJerseyClientExitPointInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(AsyncJerseyClientExitStartInterceptor.class.getName(),
                    AsyncJerseyClientExitStartInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(AsyncJerseyClientExitEndInterceptor.class.getName(),
                    AsyncJerseyClientExitEndInterceptor.class);
        }
    }

    @Override
    public void apply() {
        // Delegates to the rule set built in the constructor; the rules are created once per
        // applier, not on each call.
        ruleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        ruleSetApplier.unapplyRules();
    }
}
