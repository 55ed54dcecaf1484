/*
 * A Dagger factory that builds an IbmBpmRuleApplier from two providers. get pulls the engine and
 * the constructor args at call time, passes them to the constructor and returns a new applier on
 * every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IbmBpmRuleApplier_Factory implements Factory<IbmBpmRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;
  private final Provider<IbmBpmConstructorArgs> argsProvider;

  public IbmBpmRuleApplier_Factory(
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<IbmBpmConstructorArgs> argsProvider) {
    // These asserts run only when assertions are enabled; without them, a null provider is stored
    // and the NullPointerException surfaces only in get.
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public IbmBpmRuleApplier get() {
    return new IbmBpmRuleApplier(
        bciEngineProvider.get(), argsProvider.get());
  }

  public static Factory<IbmBpmRuleApplier> create(
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<IbmBpmConstructorArgs> argsProvider) {
    return new IbmBpmRuleApplier_Factory(bciEngineProvider, argsProvider);
  }
}
