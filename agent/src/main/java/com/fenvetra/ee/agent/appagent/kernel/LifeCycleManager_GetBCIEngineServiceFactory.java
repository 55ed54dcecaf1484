/*
 * Dagger Factory that returns LifeCycleManager.getBCIEngineService on each get, with no arguments
 * and no caching of its own.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LifeCycleManager_GetBCIEngineServiceFactory implements Factory<IBCIEngineService> {
  private final LifeCycleManager module;

  public LifeCycleManager_GetBCIEngineServiceFactory(LifeCycleManager module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IBCIEngineService get() {
    // A null from the module method is rejected here with a NullPointerException carrying this
    // message.
    return Preconditions.checkNotNull(
        module.getBCIEngineService(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IBCIEngineService> create(LifeCycleManager module) {  
    return new LifeCycleManager_GetBCIEngineServiceFactory(module);
  }
}
