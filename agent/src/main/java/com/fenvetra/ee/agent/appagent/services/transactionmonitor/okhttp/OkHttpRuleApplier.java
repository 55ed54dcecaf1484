/*
 * Connects the OkHttp rule set to the bytecode instrumentation engine and registers the
 * interceptors that the rules name. The constructor wraps the rule set in a RuleSetApplier, which
 * apply and unapply then drive. bindInterceptors registers six OkHttp interceptors as instances
 * from the injector or, when there is no injector, as classes keyed by class name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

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
public class OkHttpRuleApplier implements IRuleApplier {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.okhttp.client.OkHttpRuleApplier");

    private final RuleSetApplier ruleSetApplier;

    @Inject
    public OkHttpRuleApplier(IBCIEngineService bciEngineService, OkHttpClientRules okHttpClientRules) {
        // The rule set is fetched once here; OkHttpClientRules builds it in its own constructor,
        // so apply and unapply act on the same RuleSet object.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, okHttpClientRules.getRuleSet());
    }

    public void bindInterceptors() {
        // Without an injector there are no instances to hand over, so the else branch binds the
        // same six classes by name instead.
        ServiceComponent injector = LifeCycleManager.getInjector();
        if (injector != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.okHttpTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.okHttpResponseTimeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.okHttpV3And4ExitPointInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.okHttpV3And4AsyncExitPointInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.okHttpV3AndV4AsyncExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.okHttpV3AndV4AsyncExitEndInterceptor());

        } else {
            // Keys are fully qualified names from getName, so renaming or moving an interceptor
            // class changes its key.
            InterceptorClassRegistryBoot.bindClass(OkHttpTransactionDecorator.class.getName(), OkHttpTransactionDecorator.class);
            InterceptorClassRegistryBoot.bindClass(OkHttpResponseTimeInterceptor.class.getName(), OkHttpResponseTimeInterceptor.class);

            InterceptorClassRegistryBoot.bindClass(OkHttpV3And4ExitPointInterceptor.class.getName(), OkHttpV3And4ExitPointInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(OkHttpV3And4AsyncExitPointInterceptor.class.getName(), OkHttpV3And4AsyncExitPointInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(OkHttpV3AndV4AsyncExitStartInterceptor.class.getName(), OkHttpV3AndV4AsyncExitStartInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(OkHttpV3AndV4AsyncExitEndInterceptor.class.getName(), OkHttpV3AndV4AsyncExitEndInterceptor.class);
        }
    }

    @Override
    public void apply() {
        // Delegates to RuleSetApplier; unapply below reverses the rules through the same applier.
        ruleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        ruleSetApplier.unapplyRules();
    }
}
