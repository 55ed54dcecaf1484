/*
 * Dagger Factory for IGlassfishLifecycleEventsRuleApplier. Each get takes an IBCIEngineService
 * from its Provider, passes it to LifeCycleManager.getGlassfishLifecycleEventsRuleApplier and
 * returns that result.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.custom.interceptors.IGlassfishLifecycleEventsRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LifeCycleManager_GetGlassfishLifecycleEventsRuleApplierFactory implements Factory<IGlassfishLifecycleEventsRuleApplier> {
  private final LifeCycleManager module;

  /**
   * Called once per get; whether the same engine comes back each time depends on how this Provider
   * is bound.
   */
  private final Provider<IBCIEngineService> bciEngineProvider;

  public LifeCycleManager_GetGlassfishLifecycleEventsRuleApplierFactory(
      LifeCycleManager module,
      Provider<IBCIEngineService> bciEngineProvider) {  
    assert module != null;
    this.module = module;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override
  public IGlassfishLifecycleEventsRuleApplier get() {
    // The engine is fetched before the module method runs. A null result throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.getGlassfishLifecycleEventsRuleApplier(bciEngineProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IGlassfishLifecycleEventsRuleApplier> create(
      LifeCycleManager module,
      Provider<IBCIEngineService> bciEngineProvider) {  
    return new LifeCycleManager_GetGlassfishLifecycleEventsRuleApplierFactory(module, bciEngineProvider);
  }
}
