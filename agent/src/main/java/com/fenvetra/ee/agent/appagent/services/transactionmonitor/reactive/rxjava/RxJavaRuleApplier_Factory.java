/*
 * Dagger factory that builds RxJavaRuleApplier from providers for the BCI engine service and the
 * RxJava 1 and RxJava 2 rule holders. Each get() resolves all three providers and calls the
 * constructor, which wraps both rule sets in new RuleSetApplier objects. Repeated calls therefore
 * give separate appliers unless scoping is added by the code that calls this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava;

import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v1.RxJava1Rules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2Rules;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RxJavaRuleApplier_Factory
  implements Factory<RxJavaRuleApplier>
{
  private final Provider<BCIEngineService> bciEngineServiceProvider;
  private final Provider<RxJava1Rules> rxJava1RulesProvider;
  private final Provider<RxJava2Rules> rxJava2RulesProvider;

  public RxJavaRuleApplier_Factory(Provider<BCIEngineService> bciEngineServiceProvider, Provider<RxJava1Rules> rxJava1RulesProvider, Provider<RxJava2Rules> rxJava2RulesProvider)
  {
    // These null checks apply only with assertions enabled. Otherwise a null provider surfaces as
    // a NullPointerException on the first get().
    assert (bciEngineServiceProvider != null);
    this.bciEngineServiceProvider = bciEngineServiceProvider;
    assert (rxJava1RulesProvider != null);
    this.rxJava1RulesProvider = rxJava1RulesProvider;
    assert (rxJava2RulesProvider != null);
    this.rxJava2RulesProvider = rxJava2RulesProvider;
  }

  @Override
  public RxJavaRuleApplier get()
  {
    // The providers are resolved in constructor argument order: engine service, then RxJava 1
    // rules, then RxJava 2 rules.
    return new RxJavaRuleApplier(this.bciEngineServiceProvider.get(), this.rxJava1RulesProvider.get(), this.rxJava2RulesProvider.get());
  }

  /**
   * Just builds the factory; no provider is called until get().
   */
  public static Factory<RxJavaRuleApplier> create(Provider<BCIEngineService> bciEngineServiceProvider, Provider<RxJava1Rules> rxJava1RulesProvider, Provider<RxJava2Rules> rxJava2RulesProvider)
  {
    return new RxJavaRuleApplier_Factory(bciEngineServiceProvider, rxJava1RulesProvider, rxJava2RulesProvider);
  }
}
