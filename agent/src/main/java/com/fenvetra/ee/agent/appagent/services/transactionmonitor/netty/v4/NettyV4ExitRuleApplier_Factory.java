/*
 * Dagger factory that builds a new NettyV4ExitRuleApplier on every get call from the current BCI
 * engine service and exit rule set. The applier has no injected members, so no members injector is
 * involved.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NettyV4ExitRuleApplier_Factory implements Factory<NettyV4ExitRuleApplier> {
  private final Provider<IBCIEngineService> ibciEngineServiceProvider;

  private final Provider<NettyV4ExitRules> nettyV4ExitRulesProvider;

  public NettyV4ExitRuleApplier_Factory(
      Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<NettyV4ExitRules> nettyV4ExitRulesProvider) {
    assert ibciEngineServiceProvider != null;
    this.ibciEngineServiceProvider = ibciEngineServiceProvider;
    assert nettyV4ExitRulesProvider != null;
    this.nettyV4ExitRulesProvider = nettyV4ExitRulesProvider;
  }

  @Override
  public NettyV4ExitRuleApplier get() {
    // Both providers are read on every call, and the applier's constructor immediately pulls the
    // rule set from the rules object.
    return new NettyV4ExitRuleApplier(
        ibciEngineServiceProvider.get(), nettyV4ExitRulesProvider.get());
  }

  public static Factory<NettyV4ExitRuleApplier> create(
      Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<NettyV4ExitRules> nettyV4ExitRulesProvider) {
    return new NettyV4ExitRuleApplier_Factory(ibciEngineServiceProvider, nettyV4ExitRulesProvider);
  }
}
