/*
 * Builds NettyV3EntryInterceptor instances for the Dagger injection graph. create wraps the
 * members injector and four providers in a factory. get takes one value from each provider, passes
 * them to the constructor in its parameter order, then runs member injection on the new object
 * before returning it. Each get call constructs a fresh interceptor, so any reuse of a single
 * instance depends on how the graph wraps this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyUtils;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV3EntryInterceptor_Factory implements Factory<NettyV3EntryInterceptor> {
  private final MembersInjector<NettyV3EntryInterceptor> nettyV3EntryInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<NettyConfiguration> configurationProvider;
  private final Provider<NettyV3HttpRequestReflector> nettyRequestReflectorProvider;
  private final Provider<NettyUtils> nettyUtilsProvider;

  public NettyV3EntryInterceptor_Factory(
      MembersInjector<NettyV3EntryInterceptor> nettyV3EntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<NettyConfiguration> configurationProvider,
      Provider<NettyV3HttpRequestReflector> nettyRequestReflectorProvider,
      Provider<NettyUtils> nettyUtilsProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider
    // fails later, inside get.
    assert nettyV3EntryInterceptorMembersInjector != null;
    this.nettyV3EntryInterceptorMembersInjector = nettyV3EntryInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
    assert nettyRequestReflectorProvider != null;
    this.nettyRequestReflectorProvider = nettyRequestReflectorProvider;
    assert nettyUtilsProvider != null;
    this.nettyUtilsProvider = nettyUtilsProvider;
  }

  @Override
  public NettyV3EntryInterceptor get() {
    // Member injection happens after construction, so injected fields are not yet set while the
    // constructor runs.
    return MembersInjectors.injectMembers(
        nettyV3EntryInterceptorMembersInjector,
        new NettyV3EntryInterceptor(
            argsProvider.get(),
            configurationProvider.get(),
            nettyRequestReflectorProvider.get(),
            nettyUtilsProvider.get()));
  }

  /**
   * Static entry point, equivalent to calling the constructor with the same arguments.
   */
  public static Factory<NettyV3EntryInterceptor> create(
      MembersInjector<NettyV3EntryInterceptor> nettyV3EntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<NettyConfiguration> configurationProvider,
      Provider<NettyV3HttpRequestReflector> nettyRequestReflectorProvider,
      Provider<NettyUtils> nettyUtilsProvider) {
    return new NettyV3EntryInterceptor_Factory(
        nettyV3EntryInterceptorMembersInjector,
        argsProvider,
        configurationProvider,
        nettyRequestReflectorProvider,
        nettyUtilsProvider);
  }
}
