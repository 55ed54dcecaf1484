/*
 * Makes an AkkaHttpStreamRuleApplier from a provided BCI engine service. Each get() call asks the
 * provider again and builds a new applier, which in turn builds its own RuleSetApplier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AkkaHttpStreamRuleApplier_Factory implements Factory<AkkaHttpStreamRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;

  public AkkaHttpStreamRuleApplier_Factory(Provider<IBCIEngineService> bciEngineProvider) {
    // Checked only when assertions are enabled; otherwise a null provider surfaces as an error on
    // the first get().
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override
  public AkkaHttpStreamRuleApplier get() {
    return new AkkaHttpStreamRuleApplier(bciEngineProvider.get());
  }

  public static Factory<AkkaHttpStreamRuleApplier> create(
      Provider<IBCIEngineService> bciEngineProvider) {
    return new AkkaHttpStreamRuleApplier_Factory(bciEngineProvider);
  }
}
