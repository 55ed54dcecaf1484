/*
 * Installs and removes the WebClient instrumentation for both connector signature families as one
 * unit. The constructor builds one RuleSetApplier per rule set, both sharing the injected engine
 * service and this class's logger. apply and unapply drive both appliers in the same order and
 * record the outcome in rulesApplied. bindInterceptors registers the interceptor implementations
 * the rules name, and addOrRemoveWebClientRules uses rulesApplied so it acts only when the
 * requested state differs from the recorded one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebClientSpringRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.spring.WebClientSpringRuleApplier");

    private final RuleSetApplier webClientSpring50RuleApplier;
    private final RuleSetApplier webClientSpring51RuleApplier;

    /**
     * Starts true, so addOrRemoveWebClientRules(true) before any unapply does nothing; volatile
     * makes the latest write visible to threads calling the toggle.
     */
    private volatile boolean rulesApplied = true;

    @Inject
    public WebClientSpringRuleApplier(IBCIEngineService bciEngineService) {
        // Both rule sets are built once here; later apply and unapply calls reuse these two
        // appliers.
        this.webClientSpring50RuleApplier = new RuleSetApplier(logger, bciEngineService, new WebClientSpring50Rules().getRuleSet());
        this.webClientSpring51RuleApplier = new RuleSetApplier(logger, bciEngineService, new WebClientSpring51Rules().getRuleSet());
    }

    @Override
    public void bindInterceptors() {
        // Bind the injected interceptor instances as fast interceptors; without an injector, bind the classes by name.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.webClientExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.webClientExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.webClientExitEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.webClientConsumerInterceptor());
        } else {
            InterceptorClassRegistryBoot.bindClass(WebClientExitInterceptor.class.getName(), WebClientExitInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(WebClientExitStartInterceptor.class.getName(), WebClientExitStartInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(WebClientExitEndInterceptor.class.getName(), WebClientExitEndInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(WebClientConsumerInterceptor.class.getName(), WebClientConsumerInterceptor.class);
        }
    }

    @Override
    public void apply() {
        webClientSpring50RuleApplier.applyRules();
        webClientSpring51RuleApplier.applyRules();
        // Set only after both applyRules calls return; if either throws, the flag keeps its
        // previous value.
        rulesApplied = true;
    }

    @Override
    public void unapply() {
        webClientSpring50RuleApplier.unapplyRules();
        webClientSpring51RuleApplier.unapplyRules();
        // Likewise cleared only after both unapplyRules calls complete.
        rulesApplied = false;
    }

    /**
     * Example: with rulesApplied false, enabled true calls apply and sets the flag to true; a
     * second call with true finds the flag set and does nothing.
     */
    protected void addOrRemoveWebClientRules(boolean enabled) {
        if (!rulesApplied && enabled) {
            apply();
        } else if (rulesApplied && !enabled) {
            unapply();
        }
    }
}
