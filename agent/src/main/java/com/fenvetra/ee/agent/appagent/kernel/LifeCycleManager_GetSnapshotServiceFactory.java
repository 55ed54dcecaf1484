/*
 * Dagger Factory that returns the ITransactionSnapshotService from
 * LifeCycleManager.getSnapshotService on each get, adding no caching.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LifeCycleManager_GetSnapshotServiceFactory implements Factory<ITransactionSnapshotService> {
  private final LifeCycleManager module;

  public LifeCycleManager_GetSnapshotServiceFactory(LifeCycleManager module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public ITransactionSnapshotService get() {
    // If the module method returns null, checkNotNull throws NullPointerException with this
    // message, so callers never see null.
    return Preconditions.checkNotNull(
        module.getSnapshotService(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ITransactionSnapshotService> create(LifeCycleManager module) {  
    return new LifeCycleManager_GetSnapshotServiceFactory(module);
  }
}
