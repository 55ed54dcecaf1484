/*
 * Dagger Factory that returns LifeCycleManager.getMemoryLimitCheck as an IMemoryLimitCheck on each
 * get, without caching.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LifeCycleManager_GetMemoryLimitCheckFactory implements Factory<IMemoryLimitCheck> {
  private final LifeCycleManager module;

  public LifeCycleManager_GetMemoryLimitCheckFactory(LifeCycleManager module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IMemoryLimitCheck get() {
    // checkNotNull guarantees a non-null result: a null from the module throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.getMemoryLimitCheck(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IMemoryLimitCheck> create(LifeCycleManager module) {  
    return new LifeCycleManager_GetMemoryLimitCheckFactory(module);
  }
}
