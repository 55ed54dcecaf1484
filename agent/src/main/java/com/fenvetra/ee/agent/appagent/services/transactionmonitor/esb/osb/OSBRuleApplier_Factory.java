/*
 * Provides OSBRuleApplier for dependency injection; each get() resolves the BCI engine from its
 * provider and constructs a new applier, which in turn builds both of its rule set appliers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OSBRuleApplier_Factory implements Factory<OSBRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;

  public OSBRuleApplier_Factory(Provider<IBCIEngineService> bciEngineProvider) {
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override
  public OSBRuleApplier get() {
    return new OSBRuleApplier(bciEngineProvider.get());
  }

  public static Factory<OSBRuleApplier> create(
      Provider<IBCIEngineService> bciEngineProvider) {
    return new OSBRuleApplier_Factory(bciEngineProvider);
  }
}
