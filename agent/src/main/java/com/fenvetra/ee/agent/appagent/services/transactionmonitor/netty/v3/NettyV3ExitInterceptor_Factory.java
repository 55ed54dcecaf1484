/*
 * Builds NettyV3ExitInterceptor instances for the Dagger injection graph. create stores the
 * members injector and four providers. get takes one value from each provider, passes them to the
 * constructor in its order (configuration, reflector, utils, scrubber), then applies member
 * injection to the result. Each get call yields a new interceptor, so sharing one instance depends
 * on how the graph scopes this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyUtils;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV3ExitInterceptor_Factory implements Factory<NettyV3ExitInterceptor> {
  private final MembersInjector<NettyV3ExitInterceptor> nettyV3ExitInterceptorMembersInjector;
  private final Provider<NettyConfiguration> configurationProvider;
  private final Provider<NettyV3HttpRequestReflector> nettyRequestReflectorProvider;
  private final Provider<NettyUtils> nettyUtilsProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public NettyV3ExitInterceptor_Factory(
      MembersInjector<NettyV3ExitInterceptor> nettyV3ExitInterceptorMembersInjector,
      Provider<NettyConfiguration> configurationProvider,
      Provider<NettyV3HttpRequestReflector> nettyRequestReflectorProvider,
      Provider<NettyUtils> nettyUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These checks catch null providers only when assertions are enabled in the JVM; with them
    // off, a null provider surfaces as an exception in get.
    assert nettyV3ExitInterceptorMembersInjector != null;
    this.nettyV3ExitInterceptorMembersInjector = nettyV3ExitInterceptorMembersInjector;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
    assert nettyRequestReflectorProvider != null;
    this.nettyRequestReflectorProvider = nettyRequestReflectorProvider;
    assert nettyUtilsProvider != null;
    this.nettyUtilsProvider = nettyUtilsProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public NettyV3ExitInterceptor get() {
    return MembersInjectors.injectMembers(
        nettyV3ExitInterceptorMembersInjector,
        new NettyV3ExitInterceptor(
            configurationProvider.get(),
            nettyRequestReflectorProvider.get(),
            nettyUtilsProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static shortcut for the constructor, taking the same arguments in the same order.
   */
  public static Factory<NettyV3ExitInterceptor> create(
      MembersInjector<NettyV3ExitInterceptor> nettyV3ExitInterceptorMembersInjector,
      Provider<NettyConfiguration> configurationProvider,
      Provider<NettyV3HttpRequestReflector> nettyRequestReflectorProvider,
      Provider<NettyUtils> nettyUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new NettyV3ExitInterceptor_Factory(
        nettyV3ExitInterceptorMembersInjector,
        configurationProvider,
        nettyRequestReflectorProvider,
        nettyUtilsProvider,
        sensitiveDataScrubberProvider);
  }
}
