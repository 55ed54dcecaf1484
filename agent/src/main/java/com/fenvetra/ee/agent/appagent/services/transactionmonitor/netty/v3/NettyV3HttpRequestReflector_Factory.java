/*
 * Dagger factory for NettyV3HttpRequestReflector. Each get() call builds a new instance with a
 * NettyUtils taken from the provider, then runs the members injector on it. Both collaborators are
 * supplied through the constructor or through the static create method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyUtils;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV3HttpRequestReflector_Factory implements Factory<NettyV3HttpRequestReflector> {
  private final MembersInjector<NettyV3HttpRequestReflector> nettyV3HttpRequestReflectorMembersInjector;
  private final Provider<NettyUtils> nettyUtilsProvider;

  public NettyV3HttpRequestReflector_Factory(
      MembersInjector<NettyV3HttpRequestReflector> nettyV3HttpRequestReflectorMembersInjector,
      Provider<NettyUtils> nettyUtilsProvider) {
    // These null checks only run when the JVM has assertions enabled.
    assert nettyV3HttpRequestReflectorMembersInjector != null;
    this.nettyV3HttpRequestReflectorMembersInjector = nettyV3HttpRequestReflectorMembersInjector;
    assert nettyUtilsProvider != null;
    this.nettyUtilsProvider = nettyUtilsProvider;
  }

  @Override
  public NettyV3HttpRequestReflector get() {
    // The constructor runs first; member injection is then applied to the finished object, and
    // that object is returned.
    return MembersInjectors.injectMembers(
        nettyV3HttpRequestReflectorMembersInjector,
        new NettyV3HttpRequestReflector(nettyUtilsProvider.get()));
  }

  /**
   * Static entry point that does the same as the constructor with the same two arguments.
   */
  public static Factory<NettyV3HttpRequestReflector> create(
      MembersInjector<NettyV3HttpRequestReflector> nettyV3HttpRequestReflectorMembersInjector,
      Provider<NettyUtils> nettyUtilsProvider) {
    return
        new NettyV3HttpRequestReflector_Factory(
            nettyV3HttpRequestReflectorMembersInjector, nettyUtilsProvider);
  }
}
