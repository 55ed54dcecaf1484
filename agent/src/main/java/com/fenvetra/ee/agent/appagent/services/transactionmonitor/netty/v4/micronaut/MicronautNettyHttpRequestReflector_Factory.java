/*
 * Builds MicronautNettyHttpRequestReflector instances for Dagger from a members injector and three
 * providers. get() takes one value from each provider, constructs the reflector, runs the members
 * injector on it and returns it. create is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MicronautNettyHttpRequestReflector_Factory implements Factory<MicronautNettyHttpRequestReflector> {
  private final MembersInjector<MicronautNettyHttpRequestReflector> micronautNettyHttpRequestReflectorMembersInjector;

  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  private final Provider<NettyV4Version> nettyV4VersionProvider;

  /**
   * The asserts reject null arguments only when assertions are enabled. Otherwise a null is stored
   * and fails with a NullPointerException at get().
   */
  public MicronautNettyHttpRequestReflector_Factory(MembersInjector<MicronautNettyHttpRequestReflector> micronautNettyHttpRequestReflectorMembersInjector, Provider<TransactionMonitoringService> tmsProvider, Provider<NettyV4Utils> nettyV4UtilsProvider, Provider<NettyV4Version> nettyV4VersionProvider) {
    assert micronautNettyHttpRequestReflectorMembersInjector != null;
    this.micronautNettyHttpRequestReflectorMembersInjector = micronautNettyHttpRequestReflectorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert nettyV4VersionProvider != null;
    this.nettyV4VersionProvider = nettyV4VersionProvider;
  }

  @Override
  public MicronautNettyHttpRequestReflector get() {
    return MembersInjectors.injectMembers(micronautNettyHttpRequestReflectorMembersInjector, new MicronautNettyHttpRequestReflector(tmsProvider.get(), nettyV4UtilsProvider.get(), nettyV4VersionProvider.get()));
  }

  public static Factory<MicronautNettyHttpRequestReflector> create(MembersInjector<MicronautNettyHttpRequestReflector> micronautNettyHttpRequestReflectorMembersInjector, Provider<TransactionMonitoringService> tmsProvider, Provider<NettyV4Utils> nettyV4UtilsProvider, Provider<NettyV4Version> nettyV4VersionProvider) {
    return new MicronautNettyHttpRequestReflector_Factory(micronautNettyHttpRequestReflectorMembersInjector, tmsProvider, nettyV4UtilsProvider, nettyV4VersionProvider);
  }
}
