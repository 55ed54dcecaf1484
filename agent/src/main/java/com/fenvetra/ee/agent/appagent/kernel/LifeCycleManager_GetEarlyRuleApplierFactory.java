/*
 * Dagger Factory that returns LifeCycleManager.getEarlyRuleApplier on each get, taking no inputs
 * and holding no state beyond the module.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.bciengine.IEarlyRuleApplier;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LifeCycleManager_GetEarlyRuleApplierFactory implements Factory<IEarlyRuleApplier> {
  private final LifeCycleManager module;

  public LifeCycleManager_GetEarlyRuleApplierFactory(LifeCycleManager module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IEarlyRuleApplier get() {
    // A null from the module method ends in a NullPointerException carrying this message.
    return Preconditions.checkNotNull(
        module.getEarlyRuleApplier(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IEarlyRuleApplier> create(LifeCycleManager module) {  
    return new LifeCycleManager_GetEarlyRuleApplierFactory(module);
  }
}
