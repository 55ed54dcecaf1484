/*
 * Builds NettyV4ExitStartInterceptor objects for Dagger. The providers and the members injector
 * are kept from construction. Each get() pulls a fresh value from each of the five providers,
 * calls the interceptor constructor with them, then runs the members injector on the new object
 * before handing it back. The static create method only wraps its six arguments in a new factory,
 * so no provider is consulted until the first get().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4ExitStartInterceptor_Factory implements Factory<NettyV4ExitStartInterceptor> {
  private final MembersInjector<NettyV4ExitStartInterceptor> nettyV4ExitStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<NettyConfiguration> nettyV4ExitConfigurationProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  private final Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public NettyV4ExitStartInterceptor_Factory(
      MembersInjector<NettyV4ExitStartInterceptor> nettyV4ExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<NettyConfiguration> nettyV4ExitConfigurationProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // These asserts only run when the JVM has assertions enabled; without them a null argument is
    // stored as is and surfaces at the first get() instead of here.
    assert nettyV4ExitStartInterceptorMembersInjector != null;
    this.nettyV4ExitStartInterceptorMembersInjector = nettyV4ExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert nettyV4ExitConfigurationProvider != null;
    this.nettyV4ExitConfigurationProvider = nettyV4ExitConfigurationProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert nettyV4HttpRequestReflectorProvider != null;
    this.nettyV4HttpRequestReflectorProvider = nettyV4HttpRequestReflectorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public NettyV4ExitStartInterceptor get() {
    // Order matters: the constructor receives its five values first, and only then does the
    // members injector fill any injected fields or methods on that same instance, which is what
    // get() returns.
    return MembersInjectors.injectMembers(
        nettyV4ExitStartInterceptorMembersInjector,
        new NettyV4ExitStartInterceptor(
            argsProvider.get(),
            nettyV4ExitConfigurationProvider.get(),
            nettyV4UtilsProvider.get(),
            nettyV4HttpRequestReflectorProvider.get(),
            threadLocalManagerProvider.get()));
  }

  public static Factory<NettyV4ExitStartInterceptor> create(
      MembersInjector<NettyV4ExitStartInterceptor> nettyV4ExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<NettyConfiguration> nettyV4ExitConfigurationProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    return new NettyV4ExitStartInterceptor_Factory(
        nettyV4ExitStartInterceptorMembersInjector,
        argsProvider,
        nettyV4ExitConfigurationProvider,
        nettyV4UtilsProvider,
        nettyV4HttpRequestReflectorProvider,
        threadLocalManagerProvider);
  }
}
