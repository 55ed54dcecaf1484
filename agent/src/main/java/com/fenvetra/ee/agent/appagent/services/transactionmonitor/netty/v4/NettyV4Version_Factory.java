/*
 * Stateless Dagger factory held in a single enum constant; every get() returns a new
 * NettyV4Version.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import dagger.internal.Factory;

public enum NettyV4Version_Factory implements Factory<NettyV4Version> {
  INSTANCE;

  @Override
  public NettyV4Version get() {  
    return new NettyV4Version();
  }

  public static Factory<NettyV4Version> create() {    
    return INSTANCE;
  }
}
