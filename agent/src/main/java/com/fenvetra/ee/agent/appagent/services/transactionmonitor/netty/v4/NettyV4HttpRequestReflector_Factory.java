/*
 * Supplies NettyV4HttpRequestReflector instances for Dagger. Each get() pulls the transaction
 * monitoring service, utils and version from their providers and passes them to the reflector
 * constructor in that order. It then runs the members injector on the new object before returning
 * it. Every get() call on this factory builds a new object, even though the reflector class is
 * marked @Singleton.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4HttpRequestReflector_Factory implements Factory<NettyV4HttpRequestReflector> {
  private final MembersInjector<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorMembersInjector;

  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  private final Provider<NettyV4Version> nettyV4VersionProvider;

  public NettyV4HttpRequestReflector_Factory(
      MembersInjector<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4Version> nettyV4VersionProvider) {
    // These asserts run only with assertions enabled; otherwise a null provider is stored and
    // first fails at get().
    assert nettyV4HttpRequestReflectorMembersInjector != null;
    this.nettyV4HttpRequestReflectorMembersInjector = nettyV4HttpRequestReflectorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert nettyV4VersionProvider != null;
    this.nettyV4VersionProvider = nettyV4VersionProvider;
  }

  @Override
  public NettyV4HttpRequestReflector get() {
    // The constructor reads the monitor from the service immediately, so the service provider must
    // be ready by the first get().
    return MembersInjectors.injectMembers(
        nettyV4HttpRequestReflectorMembersInjector,
        new NettyV4HttpRequestReflector(
            tmsProvider.get(), nettyV4UtilsProvider.get(), nettyV4VersionProvider.get()));
  }

  public static Factory<NettyV4HttpRequestReflector> create(
      MembersInjector<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4Version> nettyV4VersionProvider) {
    return new NettyV4HttpRequestReflector_Factory(
        nettyV4HttpRequestReflectorMembersInjector,
        tmsProvider,
        nettyV4UtilsProvider,
        nettyV4VersionProvider);
  }
}
