/*
 * Dagger factory that builds a new ESBRuleApplier on each get() call by taking one instance from
 * each of its two providers. Whether those instances are shared depends on how the providers
 * themselves are scoped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBRuleApplier;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ESBRuleApplier_Factory implements Factory<ESBRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineServiceProvider;
  private final Provider<OSBRuleApplier> osbRuleApplierProvider;

  public ESBRuleApplier_Factory(
      Provider<IBCIEngineService> bciEngineServiceProvider,
      Provider<OSBRuleApplier> osbRuleApplierProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails later with a NullPointerException in get().
    assert bciEngineServiceProvider != null;
    this.bciEngineServiceProvider = bciEngineServiceProvider;
    assert osbRuleApplierProvider != null;
    this.osbRuleApplierProvider = osbRuleApplierProvider;
  }

  @Override
  public ESBRuleApplier get() {
    return new ESBRuleApplier(bciEngineServiceProvider.get(), osbRuleApplierProvider.get());
  }

  public static Factory<ESBRuleApplier> create(
      Provider<IBCIEngineService> bciEngineServiceProvider,
      Provider<OSBRuleApplier> osbRuleApplierProvider) {
    return new ESBRuleApplier_Factory(bciEngineServiceProvider, osbRuleApplierProvider);
  }
}
