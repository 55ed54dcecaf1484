/*
 * Creates NettyV4ExitRules for the injector from the NettyV4Utils that the given provider returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NettyV4ExitRules_Factory implements Factory<NettyV4ExitRules> {
  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  public NettyV4ExitRules_Factory(Provider<NettyV4Utils> nettyV4UtilsProvider) {
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
  }

  @Override
  public NettyV4ExitRules get() {
    // Each call builds a new instance and asks the provider for a fresh NettyV4Utils, so any
    // single-instance scoping has to come from the caller.
    return new NettyV4ExitRules(nettyV4UtilsProvider.get());
  }

  public static Factory<NettyV4ExitRules> create(Provider<NettyV4Utils> nettyV4UtilsProvider) {
    return new NettyV4ExitRules_Factory(nettyV4UtilsProvider);
  }
}
