/*
 * Builds NettyHttpResponseReflector for Dagger through its no-argument constructor, then applies
 * the members injector to the new object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class NettyHttpResponseReflector_Factory implements Factory<NettyHttpResponseReflector> {
  private final MembersInjector<NettyHttpResponseReflector> nettyHttpResponseReflectorMembersInjector;

  public NettyHttpResponseReflector_Factory(
      MembersInjector<NettyHttpResponseReflector> nettyHttpResponseReflectorMembersInjector) {  
    assert nettyHttpResponseReflectorMembersInjector != null;
    this.nettyHttpResponseReflectorMembersInjector = nettyHttpResponseReflectorMembersInjector;
  }

  @SuppressWarnings("unchecked")
  @Override
  public NettyHttpResponseReflector get() {
// The constructor already sets the logger through the overridable getLogger(), so that value is in
// place before injection runs. Each call returns a new instance.
return  MembersInjectors.injectMembers(nettyHttpResponseReflectorMembersInjector, new NettyHttpResponseReflector());   
  }

  /**
   * A static wrapper that forwards the injector to the constructor.
   */
  public static Factory<NettyHttpResponseReflector> create(
      MembersInjector<NettyHttpResponseReflector> nettyHttpResponseReflectorMembersInjector) {
  return new NettyHttpResponseReflector_Factory(nettyHttpResponseReflectorMembersInjector);
  }
}
