/*
 * Dagger factory that builds NetVizSocketRuleApplier from a provider of the instrumentation engine
 * service; each get call constructs a new instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetVizSocketRuleApplier_Factory implements Factory<NetVizSocketRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;

  public NetVizSocketRuleApplier_Factory(Provider<IBCIEngineService> bciEngineProvider) {  
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override
  public NetVizSocketRuleApplier get() {  
    // DoubleCheck.lazy defers the provider call to the first Lazy.get, then returns that same
    // engine on every later call.
    return new NetVizSocketRuleApplier(DoubleCheck.lazy(bciEngineProvider));
  }

  public static Factory<NetVizSocketRuleApplier> create(Provider<IBCIEngineService> bciEngineProvider) {  
    return new NetVizSocketRuleApplier_Factory(bciEngineProvider);  
  }
}
