/*
 * Builds NettyV4ExitInterceptor instances for Dagger. The factory holds one members injector and
 * eight providers. Each get call pulls a fresh value from every provider, passes the eight values
 * to the interceptor's constructor in a fixed order, and then runs the members injector on the new
 * object before returning it. The factory keeps no built instance, so every get call yields a new
 * interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4ExitInterceptor_Factory implements Factory<NettyV4ExitInterceptor> {
  /**
   * Runs field and method injection on each constructed interceptor after its constructor has
   * returned, so injected members are not yet set while the constructor runs.
   */
  private final MembersInjector<NettyV4ExitInterceptor> nettyV4ExitInterceptorMembersInjector;

  /**
   * Each Provider field supplies one constructor argument. All of them are read on every get call,
   * so a provider that creates new objects gives each interceptor its own instance.
   */
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  private final Provider<NettyV4Version> nettyV4VersionProvider;

  private final Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public NettyV4ExitInterceptor_Factory(
      MembersInjector<NettyV4ExitInterceptor> nettyV4ExitInterceptorMembersInjector,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<NettyV4Version> nettyV4VersionProvider,
      Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts run only when the JVM enables assertions. Otherwise a null argument is stored
    // as is and surfaces as a NullPointerException when get calls it.
    assert nettyV4ExitInterceptorMembersInjector != null;
    this.nettyV4ExitInterceptorMembersInjector = nettyV4ExitInterceptorMembersInjector;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert asyncExitADDRegistrarProvider != null;
    this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
    assert nettyV4VersionProvider != null;
    this.nettyV4VersionProvider = nettyV4VersionProvider;
    assert nettyV4HttpRequestReflectorProvider != null;
    this.nettyV4HttpRequestReflectorProvider = nettyV4HttpRequestReflectorProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public NettyV4ExitInterceptor get() {
    // The constructor arguments must follow the NettyV4ExitInterceptor constructor's order. All
    // eight have distinct types, so a reordering would not compile. injectMembers injects into the
    // new object and returns that same object.
    return MembersInjectors.injectMembers(
        nettyV4ExitInterceptorMembersInjector,
        new NettyV4ExitInterceptor(
            asyncExitADDRegInfoRegistryProvider.get(),
            txCorrelatorProvider.get(),
            asyncExitADDRegistrarProvider.get(),
            nettyConfigurationProvider.get(),
            nettyV4VersionProvider.get(),
            nettyV4HttpRequestReflectorProvider.get(),
            nettyV4UtilsProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static entry point equivalent to the constructor. It returns the factory typed as Factory, so
   * callers depend only on get.
   */
  public static Factory<NettyV4ExitInterceptor> create(
      MembersInjector<NettyV4ExitInterceptor> nettyV4ExitInterceptorMembersInjector,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<NettyV4Version> nettyV4VersionProvider,
      Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new NettyV4ExitInterceptor_Factory(
        nettyV4ExitInterceptorMembersInjector,
        asyncExitADDRegInfoRegistryProvider,
        txCorrelatorProvider,
        asyncExitADDRegistrarProvider,
        nettyConfigurationProvider,
        nettyV4VersionProvider,
        nettyV4HttpRequestReflectorProvider,
        nettyV4UtilsProvider,
        sensitiveDataScrubberProvider);
  }
}
