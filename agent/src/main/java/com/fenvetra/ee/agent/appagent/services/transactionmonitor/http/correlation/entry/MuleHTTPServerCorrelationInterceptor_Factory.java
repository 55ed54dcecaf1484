/*
 * Supplies MuleHTTPServerCorrelationInterceptor instances for dependency injection. Each get()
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

public final class MuleHTTPServerCorrelationInterceptor_Factory
    implements
      Factory<MuleHTTPServerCorrelationInterceptor> {
  private final MembersInjector<MuleHTTPServerCorrelationInterceptor>
      muleHTTPServerCorrelationInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<IConfigManager> configManagerProvider;

  public MuleHTTPServerCorrelationInterceptor_Factory(
      MembersInjector<MuleHTTPServerCorrelationInterceptor>
          muleHTTPServerCorrelationInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider) {
    // These null checks run only when assertions are enabled; otherwise a null provider fails
    // later, inside get().
    assert muleHTTPServerCorrelationInterceptorMembersInjector != null;
    this.muleHTTPServerCorrelationInterceptorMembersInjector =
        muleHTTPServerCorrelationInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  /**
   * The constructor runs before member injection, so injected members are not yet set inside the
   * constructor.
   */
  @Override public MuleHTTPServerCorrelationInterceptor get() {
    return MembersInjectors.injectMembers(
        muleHTTPServerCorrelationInterceptorMembersInjector,
        new MuleHTTPServerCorrelationInterceptor(argsProvider.get(), configManagerProvider.get())
    );
  }

  public static Factory<MuleHTTPServerCorrelationInterceptor> create(
      MembersInjector<MuleHTTPServerCorrelationInterceptor>
          muleHTTPServerCorrelationInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider) {
    return new MuleHTTPServerCorrelationInterceptor_Factory(
        muleHTTPServerCorrelationInterceptorMembersInjector, argsProvider, configManagerProvider);
  }
}
