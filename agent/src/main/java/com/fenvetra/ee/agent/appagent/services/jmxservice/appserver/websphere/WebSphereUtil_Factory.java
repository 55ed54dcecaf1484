/*
 * Dagger factory that builds a new WebSphereUtil on each get call, asking both providers for their
 * current values at that moment. create is the static entry point that wraps the providers, and
 * the constructor asserts reject null providers only when Java assertions are enabled.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoaderProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WebSphereUtil_Factory implements Factory<WebSphereUtil> {
  private final Provider<IClassLoaderProvider> classLoaderProvider;
  private final Provider<WebSphereMBeanServerChecker> websphereMBeanServerCheckerProvider;
  
  public WebSphereUtil_Factory(Provider<IClassLoaderProvider> classLoaderProvider, Provider<WebSphereMBeanServerChecker> websphereMBeanServerCheckerProvider) {  
    assert classLoaderProvider != null;
    this.classLoaderProvider = classLoaderProvider;
    assert websphereMBeanServerCheckerProvider != null;
    this.websphereMBeanServerCheckerProvider = websphereMBeanServerCheckerProvider;
  }

  @Override
  public WebSphereUtil get() {  
    // Each call constructs a fresh instance, so any reuse depends on how the factory is wrapped.
    return new WebSphereUtil(classLoaderProvider.get(), websphereMBeanServerCheckerProvider.get());  }

  public static Factory<WebSphereUtil> create(Provider<IClassLoaderProvider> classLoaderProvider, Provider<WebSphereMBeanServerChecker> websphereMBeanServerCheckerProvider) {  
    return new WebSphereUtil_Factory(classLoaderProvider, websphereMBeanServerCheckerProvider);
  }
}
