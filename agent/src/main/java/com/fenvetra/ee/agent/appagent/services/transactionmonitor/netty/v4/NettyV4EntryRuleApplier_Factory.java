/*
 * Dagger factory that builds a NettyV4EntryRuleApplier from two providers. Each get call pulls one
 * value from each provider and constructs a new applier. The factory keeps no instance of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NettyV4EntryRuleApplier_Factory implements Factory<NettyV4EntryRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;
  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  public NettyV4EntryRuleApplier_Factory(Provider<IBCIEngineService> bciEngineProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider) {
    // Java assertions run only when enabled, so otherwise a null provider goes unnoticed until get
    // dereferences it.
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
  }

  @Override
  public NettyV4EntryRuleApplier get() {
    // A new applier per call, so its constructor rebuilds the full rule set each time.
    return new NettyV4EntryRuleApplier(bciEngineProvider.get(), nettyV4UtilsProvider.get());
  }

  /**
   * Static entry point equivalent to calling the constructor, with the same two providers.
   */
  public static Factory<NettyV4EntryRuleApplier> create(Provider<IBCIEngineService> bciEngineProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider) {
    return new NettyV4EntryRuleApplier_Factory(bciEngineProvider, nettyV4UtilsProvider);
  }
}
