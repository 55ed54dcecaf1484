/*
 * Dagger factory for ReactorNettyExitRuleApplier. It keeps providers for the BCI engine service
 * and the exit rules; each get() takes one value from each provider and passes both to the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReactorNettyExitRuleApplier_Factory implements Factory<ReactorNettyExitRuleApplier> {
  private final Provider<IBCIEngineService> ibciEngineServiceProvider;

  private final Provider<ReactorNettyExitRules> reactorNettyExitRulesProvider;

  public ReactorNettyExitRuleApplier_Factory(
      Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<ReactorNettyExitRules> reactorNettyExitRulesProvider) {
    // These null checks run only when assertions are enabled; otherwise a null provider shows up
    // as a NullPointerException at the first get().
    assert ibciEngineServiceProvider != null;
    this.ibciEngineServiceProvider = ibciEngineServiceProvider;
    assert reactorNettyExitRulesProvider != null;
    this.reactorNettyExitRulesProvider = reactorNettyExitRulesProvider;
  }

  @Override
  public ReactorNettyExitRuleApplier get() {
    // Builds a new applier on every call; this factory keeps no cached result.
    return new ReactorNettyExitRuleApplier(
        ibciEngineServiceProvider.get(), reactorNettyExitRulesProvider.get());
  }

  /**
   * Static entry point that wraps the two providers in a new factory.
   */
  public static Factory<ReactorNettyExitRuleApplier> create(
      Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<ReactorNettyExitRules> reactorNettyExitRulesProvider) {
    return new ReactorNettyExitRuleApplier_Factory(
        ibciEngineServiceProvider, reactorNettyExitRulesProvider);
  }
}
