/*
 * Creates NettyV3RuleApplier objects from three providers for dependency injection. Each get()
 * call takes a value from every provider and constructs a new applier, which builds its rule set
 * again. This class keeps no cached instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NettyV3RuleApplier_Factory implements Factory<NettyV3RuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;
  private final Provider<NettyUtils> nettyUtilsProvider;
  private final Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider;

  public NettyV3RuleApplier_Factory(
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<NettyUtils> nettyUtilsProvider,
      Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider) {  
    // These null checks run only when Java assertions are enabled. Otherwise a null provider fails
    // later, with a NullPointerException at get().
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert nettyUtilsProvider != null;
    this.nettyUtilsProvider = nettyUtilsProvider;
    assert asyncInstrumentationStrategyProvider != null;
    this.asyncInstrumentationStrategyProvider = asyncInstrumentationStrategyProvider;
  }

  @Override
  public NettyV3RuleApplier get() {  
    return new NettyV3RuleApplier(
        bciEngineProvider.get(), nettyUtilsProvider.get(), asyncInstrumentationStrategyProvider.get());
  }

  /**
   * A static entry that does the same as the constructor but returns the factory typed as its
   * interface.
   */
  public static Factory<NettyV3RuleApplier> create(
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<NettyUtils> nettyUtilsProvider,
      Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider) {  
    return new NettyV3RuleApplier_Factory(bciEngineProvider, nettyUtilsProvider, asyncInstrumentationStrategyProvider);
  }
}
