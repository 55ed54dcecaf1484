/*
 * Creates a new MicronautFrameworkIdentifier on each get call, passing in a NettyV4Version taken
 * from the stored provider. The static create method wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MicronautFrameworkIdentifier_Factory implements Factory<MicronautFrameworkIdentifier> {
  private final Provider<NettyV4Version> nettyV4VersionProvider;

  public MicronautFrameworkIdentifier_Factory(Provider<NettyV4Version> nettyV4VersionProvider) {
    // The assert only runs when JVM assertions are enabled; otherwise a null provider fails later,
    // in get.
    assert nettyV4VersionProvider != null;
    this.nettyV4VersionProvider = nettyV4VersionProvider;
  }

  @Override
  public MicronautFrameworkIdentifier get() {
    return new MicronautFrameworkIdentifier(nettyV4VersionProvider.get());
  }

  public static Factory<MicronautFrameworkIdentifier> create(
      Provider<NettyV4Version> nettyV4VersionProvider) {
    return new MicronautFrameworkIdentifier_Factory(nettyV4VersionProvider);
  }
}
