/*
 * Dagger factory that creates a new NettyV4Utils on each get() and runs the members injector on it
 * before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class NettyV4Utils_Factory implements Factory<NettyV4Utils> {
  private final MembersInjector<NettyV4Utils> nettyV4UtilsMembersInjector;  
  
  public NettyV4Utils_Factory(MembersInjector<NettyV4Utils> nettyV4UtilsMembersInjector) {  
    assert nettyV4UtilsMembersInjector != null;
    this.nettyV4UtilsMembersInjector = nettyV4UtilsMembersInjector;
  }
  
  @Override
  public NettyV4Utils get() {
    return MembersInjectors.injectMembers(nettyV4UtilsMembersInjector, new NettyV4Utils());
  }

  public static Factory<NettyV4Utils> create(MembersInjector<NettyV4Utils> nettyV4UtilsMembersInjector) {    
    return new NettyV4Utils_Factory(nettyV4UtilsMembersInjector);
  }
}
