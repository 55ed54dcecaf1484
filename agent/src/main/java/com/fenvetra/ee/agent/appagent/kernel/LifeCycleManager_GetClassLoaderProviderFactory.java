/*
 * Dagger Factory for IClassLoaderProvider. On each get it pulls a WebSphereMBeanServerChecker and
 * a NoopClassLoaderProvider from their Providers, passes both to
 * LifeCycleManager.getClassLoaderProvider and returns the result.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoaderProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.NoopClassLoaderProvider;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereMBeanServerChecker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LifeCycleManager_GetClassLoaderProviderFactory implements Factory<IClassLoaderProvider> {
  private final LifeCycleManager module;

  /**
   * Supplies the WebSphere checker that goes to the module method as its first argument.
   */
  private final Provider<WebSphereMBeanServerChecker> webSphereMBeanServerCheckerProvider;

  /**
   * Supplies the no-op class loader provider that goes in as the second argument. Both Providers
   * are called on every get, even if the module method ends up using only one.
   */
  private final Provider<NoopClassLoaderProvider> noopClassLoaderProvider;

  public LifeCycleManager_GetClassLoaderProviderFactory(
      LifeCycleManager module,
      Provider<WebSphereMBeanServerChecker> webSphereMBeanServerCheckerProvider,
      Provider<NoopClassLoaderProvider> noopClassLoaderProvider) {  
    assert module != null;
    this.module = module;
    assert webSphereMBeanServerCheckerProvider != null;
    this.webSphereMBeanServerCheckerProvider = webSphereMBeanServerCheckerProvider;
    assert noopClassLoaderProvider != null;
    this.noopClassLoaderProvider = noopClassLoaderProvider;
  }

  @Override
  public IClassLoaderProvider get() {
    // Argument order matters here: the checker comes first, then the no-op provider. A null result
    // throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.getClassLoaderProvider(webSphereMBeanServerCheckerProvider.get(), noopClassLoaderProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IClassLoaderProvider> create(
      LifeCycleManager module,
      Provider<WebSphereMBeanServerChecker> webSphereMBeanServerCheckerProvider,
      Provider<NoopClassLoaderProvider> noopClassLoaderProvider) {  
    return new LifeCycleManager_GetClassLoaderProviderFactory(module, webSphereMBeanServerCheckerProvider, noopClassLoaderProvider);
  }
}
