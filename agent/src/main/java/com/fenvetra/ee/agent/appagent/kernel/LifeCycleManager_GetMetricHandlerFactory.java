/*
 * Dagger Factory that returns LifeCycleManager.getMetricHandler as an IMetricHandler on each get,
 * with no inputs.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LifeCycleManager_GetMetricHandlerFactory implements Factory<IMetricHandler> {
  private final LifeCycleManager module;

  public LifeCycleManager_GetMetricHandlerFactory(LifeCycleManager module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IMetricHandler get() {
    // A null result is turned into a NullPointerException carrying this message.
    return Preconditions.checkNotNull(
        module.getMetricHandler(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IMetricHandler> create(LifeCycleManager module) {  
    return new LifeCycleManager_GetMetricHandlerFactory(module);
  }
}
