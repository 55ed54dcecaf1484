/*
 * Dagger factory for SDKDispatchUtil that builds a new instance from the IBCIEngineService
 * provider on every get(). Unlike the other factories here it has no members injector, so nothing
 * is injected after construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SDKDispatchUtil_Factory implements Factory<SDKDispatchUtil> {
  private final Provider<IBCIEngineService> bciEngineProvider;

  public SDKDispatchUtil_Factory(Provider<IBCIEngineService> bciEngineProvider) {
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override
  public SDKDispatchUtil get() {
    return new SDKDispatchUtil(bciEngineProvider.get());
  }

  public static Factory<SDKDispatchUtil> create(Provider<IBCIEngineService> bciEngineProvider) {
    return new SDKDispatchUtil_Factory(bciEngineProvider);
  }
}
