/*
 * Dagger factory that builds a new Http4sExitRuleApplier on each get(). It does this from one
 * bytecode engine service and one Http4sExitRules value, each taken from its provider at call
 * time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Http4sExitRuleApplier_Factory implements Factory<Http4sExitRuleApplier> {
  private final Provider<IBCIEngineService> ibciEngineServiceProvider;

  private final Provider<Http4sExitRules> http4sExitRulesProvider;

  public Http4sExitRuleApplier_Factory(
      Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<Http4sExitRules> http4sExitRulesProvider) {
    // Null checks here apply only with JVM assertions enabled. Otherwise a null provider fails at
    // the first get().
    assert ibciEngineServiceProvider != null;
    this.ibciEngineServiceProvider = ibciEngineServiceProvider;
    assert http4sExitRulesProvider != null;
    this.http4sExitRulesProvider = http4sExitRulesProvider;
  }

  @Override
  public Http4sExitRuleApplier get() {
    // The arguments follow the constructor's order: the engine service first, then the rules.
    return new Http4sExitRuleApplier(
        ibciEngineServiceProvider.get(),
        http4sExitRulesProvider.get());
  }

  public static Factory<Http4sExitRuleApplier> create(
      Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<Http4sExitRules> http4sExitRulesProvider) {
    return new Http4sExitRuleApplier_Factory(ibciEngineServiceProvider, http4sExitRulesProvider);
  }
}
