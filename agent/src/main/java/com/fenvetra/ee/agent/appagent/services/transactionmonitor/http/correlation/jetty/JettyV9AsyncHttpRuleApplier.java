/*
 * Applies and removes the Jetty 9 asynchronous HTTP instrumentation rules and registers the three
 * Jetty 9 HTTP exit interceptors. The rule set is read from JettyV9AsyncHttpRules once, in the
 * constructor, and apply and unapply both go through the same RuleSetApplier. bindInterceptors
 * prefers instances built by the Dagger injector. When no injector is available, it falls back to
 * binding the classes by name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class JettyV9AsyncHttpRuleApplier implements IRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.JettyV8AsyncHttpRuleApplier");

    /**
     * Built once per applier, so applyRules and unapplyRules always act on the same rule set.
     */
    private RuleSetApplier jettyV9RuleApplier;

    public JettyV9AsyncHttpRuleApplier(IBCIEngineService bciEngineService) {
        this.jettyV9RuleApplier = new RuleSetApplier(logger, bciEngineService, new JettyV9AsyncHttpRules().getRuleSet());
    }

    @Override
    public void bindInterceptors() {
        // The injector may be null, and a null injector selects the class-binding branch below.
        final ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jettyV9HttpExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jettyV9AsyncHttpExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jettyV9AsyncHttpExitEndInterceptor());
        } else {
            // Only classes are bound here, each keyed by its fully qualified class name, so no
            // instances are created at this point.
            InterceptorClassRegistryBoot.bindClass(JettyV9HttpExitInterceptor.class.getName(), JettyV9HttpExitInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(JettyV9AsyncHttpExitStartInterceptor.class.getName(), JettyV9AsyncHttpExitStartInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(JettyV9AsyncHttpExitEndInterceptor.class.getName(), JettyV9AsyncHttpExitEndInterceptor.class);
        }
    }

    @Override
    public void unapply() {
        jettyV9RuleApplier.unapplyRules();
    }

    @Override
    public void apply() {
        jettyV9RuleApplier.applyRules();
    }
}
