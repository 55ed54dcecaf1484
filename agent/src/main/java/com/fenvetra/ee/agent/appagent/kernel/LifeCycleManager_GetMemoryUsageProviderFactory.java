/*
 * Dagger Factory that returns LifeCycleManager.getMemoryUsageProvider on each get; any caching or
 * sharing is left to the module method.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LifeCycleManager_GetMemoryUsageProviderFactory implements Factory<IMemoryUsageProvider> {
  private final LifeCycleManager module;

  public LifeCycleManager_GetMemoryUsageProviderFactory(LifeCycleManager module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IMemoryUsageProvider get() {
    // A null from the module is not passed on; checkNotNull throws NullPointerException with this
    // message instead.
    return Preconditions.checkNotNull(
        module.getMemoryUsageProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IMemoryUsageProvider> create(LifeCycleManager module) {  
    return new LifeCycleManager_GetMemoryUsageProviderFactory(module);
  }
}
