/*
 * Dagger factory for WSO2HttpRuleApplier. It holds providers for the BCI engine and the config
 * manager, and on each get it pulls one value from each and constructs a new applier. That
 * constructor builds the rule set and registers a config listener, and get does no caching, so
 * each call repeats that work.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WSO2HttpRuleApplier_Factory implements Factory<WSO2HttpRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;
  private final Provider<IConfigManager> configManagerProvider;

  public WSO2HttpRuleApplier_Factory(
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<IConfigManager> configManagerProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider
    // fails later, in get.
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public WSO2HttpRuleApplier get() {
    return new WSO2HttpRuleApplier(bciEngineProvider.get(), configManagerProvider.get());
  }

  public static Factory<WSO2HttpRuleApplier> create(
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<IConfigManager> configManagerProvider) {
    return new WSO2HttpRuleApplier_Factory(bciEngineProvider, configManagerProvider);
  }
}
