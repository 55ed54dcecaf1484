/*
 * Supplies NettyV4HttpResponseReflector instances for Dagger. Because the reflector's constructor
 * takes no arguments, get() only creates a new object and passes it through the members injector
 * before returning it. create just wraps the injector in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class NettyV4HttpResponseReflector_Factory implements Factory<NettyV4HttpResponseReflector> {
  private final MembersInjector<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorMembersInjector;

  public NettyV4HttpResponseReflector_Factory(
      MembersInjector<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorMembersInjector) {
    // Checked only when assertions are enabled; otherwise a null injector is stored and fails at
    // get().
    assert nettyV4HttpResponseReflectorMembersInjector != null;
    this.nettyV4HttpResponseReflectorMembersInjector = nettyV4HttpResponseReflectorMembersInjector;
  }

  @Override
  public NettyV4HttpResponseReflector get() {
    return MembersInjectors.injectMembers(
        nettyV4HttpResponseReflectorMembersInjector, new NettyV4HttpResponseReflector());
  }

  public static Factory<NettyV4HttpResponseReflector> create(
      MembersInjector<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorMembersInjector) {
    return new NettyV4HttpResponseReflector_Factory(nettyV4HttpResponseReflectorMembersInjector);
  }
}
