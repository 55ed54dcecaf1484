/*
 * Builds ApacheHttpNioInterceptor instances for Dagger. Each get call takes values from the args
 * and config providers, constructs a new interceptor, and runs the members injector on it before
 * returning it. The constructor only stores its three collaborators. Its null checks are
 * assertions, so they take effect only when the JVM runs with assertions enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApacheHttpNioInterceptor_Factory implements Factory<ApacheHttpNioInterceptor> {
  private final MembersInjector<ApacheHttpNioInterceptor> apacheHttpNioInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  public ApacheHttpNioInterceptor_Factory(
      MembersInjector<ApacheHttpNioInterceptor> apacheHttpNioInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider) {
    assert apacheHttpNioInterceptorMembersInjector != null;
    this.apacheHttpNioInterceptorMembersInjector = apacheHttpNioInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  /**
   * Creates a new instance on every call and queries both providers each time.
   */
  @Override
  public ApacheHttpNioInterceptor get() {
    return MembersInjectors.injectMembers(
        apacheHttpNioInterceptorMembersInjector,
        new ApacheHttpNioInterceptor(argsProvider.get(), configManagerProvider.get()));
  }

  /**
   * Static shortcut that is the same as calling the constructor with these three arguments.
   */
  public static Factory<ApacheHttpNioInterceptor> create(
      MembersInjector<ApacheHttpNioInterceptor> apacheHttpNioInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider) {
    return new ApacheHttpNioInterceptor_Factory(
        apacheHttpNioInterceptorMembersInjector, argsProvider, configManagerProvider);
  }
}
