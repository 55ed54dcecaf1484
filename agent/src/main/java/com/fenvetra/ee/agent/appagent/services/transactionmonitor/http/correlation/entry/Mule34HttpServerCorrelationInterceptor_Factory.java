/*
 * Supplies Mule34HttpServerCorrelationInterceptor instances for dependency injection. Each get()
 * builds a new interceptor from the current values of the args and config manager providers, then
 * runs the members injector on it before returning it. The static create method is the same as
 * calling the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Mule34HttpServerCorrelationInterceptor_Factory
    implements
      Factory<Mule34HttpServerCorrelationInterceptor> {
  private final MembersInjector<Mule34HttpServerCorrelationInterceptor>
      mule34HttpServerCorrelationInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<IConfigManager> configManagerProvider;

  public Mule34HttpServerCorrelationInterceptor_Factory(
      MembersInjector<Mule34HttpServerCorrelationInterceptor>
          mule34HttpServerCorrelationInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider) {
    // These null checks run only when assertions are enabled; otherwise a null provider fails
    // later, inside get().
    assert mule34HttpServerCorrelationInterceptorMembersInjector != null;
    this.mule34HttpServerCorrelationInterceptorMembersInjector =
        mule34HttpServerCorrelationInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  /**
   * The interceptor is constructed first, then member injection is applied, so injected members
   * are not yet set while the constructor runs.
   */
  @Override public Mule34HttpServerCorrelationInterceptor get() {
    return MembersInjectors.injectMembers(
        mule34HttpServerCorrelationInterceptorMembersInjector,
        new Mule34HttpServerCorrelationInterceptor(argsProvider.get(), configManagerProvider.get())
    );
  }

  public static Factory<Mule34HttpServerCorrelationInterceptor> create(
      MembersInjector<Mule34HttpServerCorrelationInterceptor>
          mule34HttpServerCorrelationInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider) {
    return new Mule34HttpServerCorrelationInterceptor_Factory(
        mule34HttpServerCorrelationInterceptorMembersInjector, argsProvider, configManagerProvider);
  }
}
