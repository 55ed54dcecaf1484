/*
 * Dagger Factory that returns the TranformationInfoCache from
 * LifeCycleManager.getTranformationInfoCache on each get, holding only the module reference.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.bciengine.TranformationInfoCache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LifeCycleManager_GetTranformationInfoCacheFactory implements Factory<TranformationInfoCache> {
  private final LifeCycleManager module;

  public LifeCycleManager_GetTranformationInfoCacheFactory(LifeCycleManager module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public TranformationInfoCache get() {
    // checkNotNull rejects a null from the module with a NullPointerException carrying this
    // message.
    return Preconditions.checkNotNull(
        module.getTranformationInfoCache(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TranformationInfoCache> create(LifeCycleManager module) {  
    return new LifeCycleManager_GetTranformationInfoCacheFactory(module);
  }
}
