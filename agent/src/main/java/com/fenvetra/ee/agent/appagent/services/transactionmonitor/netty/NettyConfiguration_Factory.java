/*
 * Supplies NettyConfiguration to Dagger by pulling one rule applier from each of three providers
 * and passing them to its constructor. No members injector is involved, so construction alone
 * prepares the object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3RuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitRuleApplier;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NettyConfiguration_Factory implements Factory<NettyConfiguration> {
  private final Provider<NettyV3RuleApplier> nettyV3RuleApplierProvider;

  private final Provider<NettyV4EntryRuleApplier> nettyV4EntryRuleApplierProvider;

  private final Provider<NettyV4ExitRuleApplier> nettyV4ExitRuleApplierProvider;

  public NettyConfiguration_Factory(
      Provider<NettyV3RuleApplier> nettyV3RuleApplierProvider, Provider<NettyV4EntryRuleApplier> nettyV4EntryRuleApplierProvider, Provider<NettyV4ExitRuleApplier> nettyV4ExitRuleApplierProvider) {  
    // Null checks here only take effect when assertions are enabled at runtime.
    assert nettyV3RuleApplierProvider != null;
    this.nettyV3RuleApplierProvider = nettyV3RuleApplierProvider;
    assert nettyV4EntryRuleApplierProvider != null;
    this.nettyV4EntryRuleApplierProvider = nettyV4EntryRuleApplierProvider;
    assert nettyV4ExitRuleApplierProvider != null;
    this.nettyV4ExitRuleApplierProvider = nettyV4ExitRuleApplierProvider;
  }

  @Override
  public NettyConfiguration get() {
    // Each call builds a new NettyConfiguration. The provider calls follow the constructor's
    // parameter order: v3 rules, then v4 entry rules, then v4 exit rules.
    return new NettyConfiguration(nettyV3RuleApplierProvider.get(), nettyV4EntryRuleApplierProvider.get(), nettyV4ExitRuleApplierProvider.get());  }

  /**
   * A static entry point that just forwards the three providers to the constructor.
   */
  public static Factory<NettyConfiguration> create(
      Provider<NettyV3RuleApplier> nettyV3RuleApplierProvider, Provider<NettyV4EntryRuleApplier> nettyV4EntryRuleApplierProvider, Provider<NettyV4ExitRuleApplier> nettyV4ExitRuleApplierProvider) {  
      return new NettyConfiguration_Factory(nettyV3RuleApplierProvider, nettyV4EntryRuleApplierProvider, nettyV4ExitRuleApplierProvider);
  }
}
