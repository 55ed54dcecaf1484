/*
 * Dagger Factory that hands out the BootStrapClassLoaderProxy returned by
 * LifeCycleManager.getBootStrapClassLoaderProxy, with no inputs and no caching of its own.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.classloader.BootStrapClassLoaderProxy;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LifeCycleManager_GetBootStrapClassLoaderProxyFactory implements Factory<BootStrapClassLoaderProxy> {
  private final LifeCycleManager module;

  public LifeCycleManager_GetBootStrapClassLoaderProxyFactory(LifeCycleManager module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public BootStrapClassLoaderProxy get() {
    // checkNotNull turns a null from the module into a NullPointerException with this message, so
    // get never returns null.
    return Preconditions.checkNotNull(
        module.getBootStrapClassLoaderProxy(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BootStrapClassLoaderProxy> create(LifeCycleManager module) {  
    return new LifeCycleManager_GetBootStrapClassLoaderProxyFactory(module);
  }
}
