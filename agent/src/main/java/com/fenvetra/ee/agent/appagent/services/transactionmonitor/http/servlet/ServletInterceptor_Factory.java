/*
 * Supplies ServletInterceptor instances to Dagger: each get() asks the two providers for fresh
 * arguments, calls the constructor with them, then runs the members injector over the new object
 * and returns it. The constructor and the static create only store the three collaborators.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Builds a ServletInterceptor from the args and config manager providers, then applies members
 * injection.
 */
public final class ServletInterceptor_Factory implements Factory<ServletInterceptor> {
  private final MembersInjector<ServletInterceptor> servletInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  public ServletInterceptor_Factory(
      MembersInjector<ServletInterceptor> servletInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider) {
    // These asserts reject null collaborators only when the JVM runs with assertions enabled;
    // otherwise a null is kept and surfaces later as a NullPointerException inside get().
    assert servletInterceptorMembersInjector != null;
    this.servletInterceptorMembersInjector = servletInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public ServletInterceptor get() {
    // Provider order follows the constructor parameters: args first, config manager second.
    return MembersInjectors.injectMembers(
        servletInterceptorMembersInjector, new ServletInterceptor(argsProvider.get(), configManagerProvider.get()));
  }

  public static Factory<ServletInterceptor> create(
      MembersInjector<ServletInterceptor> servletInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider) {
    return new ServletInterceptor_Factory(
        servletInterceptorMembersInjector, argsProvider, configManagerProvider);
  }
}
