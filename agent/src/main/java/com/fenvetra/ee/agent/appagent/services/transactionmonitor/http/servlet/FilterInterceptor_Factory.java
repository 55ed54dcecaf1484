/*
 * Builds FilterInterceptor instances for Dagger. Each get call takes values from the args and
 * config providers, constructs a new filter interceptor, and runs the members injector on it. Its
 * null checks are assertions, so they take effect only when the JVM enables them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class FilterInterceptor_Factory implements Factory<FilterInterceptor> {
  private final MembersInjector<FilterInterceptor> filterInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  public FilterInterceptor_Factory(
      MembersInjector<FilterInterceptor> filterInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider) {
    assert filterInterceptorMembersInjector != null;
    this.filterInterceptorMembersInjector = filterInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  /**
   * Creates a new instance on every call and queries both providers each time.
   */
  @Override
  public FilterInterceptor get() {
    return MembersInjectors.injectMembers(
        filterInterceptorMembersInjector, new FilterInterceptor(argsProvider.get(), configManagerProvider.get()));
  }

  /**
   * Static shortcut that is the same as calling the constructor with these three arguments.
   */
  public static Factory<FilterInterceptor> create(
      MembersInjector<FilterInterceptor> filterInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider) {
    return new FilterInterceptor_Factory(
        filterInterceptorMembersInjector, argsProvider, configManagerProvider);
  }
}
