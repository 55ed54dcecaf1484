/*
 * Supplies CustomExitPointDefinitionManager to the injection graph. On each get() it takes the BCI
 * engine service from its provider and passes it to the manager's constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CustomExitPointDefinitionManager_Factory
    implements Factory<CustomExitPointDefinitionManager> {
  private final Provider<IBCIEngineService> bciEngineProvider;

  public CustomExitPointDefinitionManager_Factory(Provider<IBCIEngineService> bciEngineProvider) {
    // Checked only when assertions are enabled.
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override
  public CustomExitPointDefinitionManager get() {
    return new CustomExitPointDefinitionManager(bciEngineProvider.get());
  }

  public static Factory<CustomExitPointDefinitionManager> create(
      Provider<IBCIEngineService> bciEngineProvider) {
    return new CustomExitPointDefinitionManager_Factory(bciEngineProvider);
  }
}
