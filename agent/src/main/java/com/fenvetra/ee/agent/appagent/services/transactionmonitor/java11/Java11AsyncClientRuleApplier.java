/*
 * Controls the Java 11 async HTTP client instrumentation. The constructor builds a RuleSetApplier
 * from Java11AsyncClientRules only on Java 11 or later; on older runtimes the field stays null.
 * apply and unapply check for that null, so on older runtimes they do nothing. bindInterceptors
 * registers the exit interceptor and the start and end interceptors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class Java11AsyncClientRuleApplier implements IRuleApplier {
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.async.java11.client.Java11AsyncClientRuleApplier");

  private final RuleSetApplier ruleSetApplier;

  public Java11AsyncClientRuleApplier(IBCIEngineService bciEngine) {

    // The version check happens once, at construction, so the runtime version decides for the
    // object's whole lifetime whether rules exist.
    if (JavaVersionUtil.isJava11orHigher()) {
      this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, new Java11AsyncClientRules().getRuleSet());
    }
    else {
      logger.debug("Not applying Java11 Async Client Rules, Java Version is lower than 11");
      this.ruleSetApplier = null;
    }
  }

  @Override
  public void bindInterceptors() {
    // With an injector, ready-built interceptor instances from the component are bound. Without
    // one, each class is bound under its own fully qualified name, and its instances are created
    // elsewhere.
    ServiceComponent dagger = LifeCycleManager.getInjector();
    if (dagger != null) {
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.java11ExitInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncJava11ExitStartInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncJava11ExitEndInterceptor());
    }
    else {
      InterceptorClassRegistryBoot.bindClass(Java11AsyncClientExitInterceptor.class.getName(),
          Java11AsyncClientExitInterceptor.class);
      InterceptorClassRegistryBoot.bindClass(Java11AsyncClientExitStartInterceptor.class.getName(),
          Java11AsyncClientExitStartInterceptor.class);
      InterceptorClassRegistryBoot.bindClass(Java11AsyncClientExitEndInterceptor.class.getName(),
          Java11AsyncClientExitEndInterceptor.class);
    }
  }

  @Override
  public void unapply() {

    // The field is null below Java 11, which makes unapply and apply no-ops there.
    if (this.ruleSetApplier != null) {
      this.ruleSetApplier.unapplyRules();
    }
  }

  @Override
  public void apply() {

    if (this.ruleSetApplier != null) {
      this.ruleSetApplier.applyRules();
    }
  }
}
