/*
 * Wires Ribbon asynchronous HTTP instrumentation into the bytecode engine. The constructor builds
 * the rule set for the chosen mode once and hands it to a RuleSetApplier. bindInterceptors
 * registers the five interceptor types that those rules name, separately from apply and unapply,
 * which install or remove the rules through the RuleSetApplier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class RibbonAsyncHttpRuleApplier implements IRuleApplier {

    /**
     * Static and shared by every instance; it is also the logger handed to the RuleSetApplier.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ribbon.RibbonAsyncHttpRules");

    private final RuleSetApplier ruleSetApplier;

    /**
     * The mode flag decides which observer class the rules target, and the rule set is built only
     * here, so changing the mode needs a new applier.
     */
    public RibbonAsyncHttpRuleApplier(IBCIEngineService bciEngine, boolean usingConstructorMode) {
        RibbonAsyncHttpRules rules = new RibbonAsyncHttpRules(usingConstructorMode);
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, rules.getRuleSet());
    }

    @Override
    public void bindInterceptors() {
        ServiceComponent component = LifeCycleManager.getInjector();
        // With an injector, ready-built instances from the component are bound. Without one, the
        // classes are bound by name. Both branches bind the same five interceptors, so any
        // interceptor added to the rules must be added to both.
        if (component != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.asyncRibbonExitPointStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.asyncRibbonExitPointEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.getRibbonHttpExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.getRibbonErrorInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.ribbonConsumerInterceptor());
        } else {
            InterceptorClassRegistryBoot.bindClass(AsyncRibbonExitPointStartInterceptor.class.getName(), AsyncRibbonExitPointStartInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(AsyncRibbonExitPointEndInterceptor.class.getName(), AsyncRibbonExitPointEndInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(RibbonHttpExitInterceptor.class.getName(), RibbonHttpExitInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(RibbonErrorInterceptor.class.getName(), RibbonErrorInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(RibbonConsumerInterceptor.class.getName(), RibbonConsumerInterceptor.class);
        }
    }

    @Override
    public void apply() {
        // Delegates to the RuleSetApplier, which applies the rule set captured in the constructor.
        ruleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        // Removes the same rule set that apply installed.
        ruleSetApplier.unapplyRules();
    }
}
