/*
 * Dagger factory that builds a new OkHttpRuleApplier on every get, taking the BCI engine service
 * and the OkHttpClientRules from their providers at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OkHttpRuleApplier_Factory
  implements Factory<OkHttpRuleApplier>
{
  private final Provider<IBCIEngineService> bciEngineServiceProvider;
  private final Provider<OkHttpClientRules> okHttpClientRulesProvider;

  public OkHttpRuleApplier_Factory(Provider<IBCIEngineService> bciEngineServiceProvider, Provider<OkHttpClientRules> okHttpClientRulesProvider)
  {
    // Checked only when assertions are enabled.
    assert (bciEngineServiceProvider != null);
    this.bciEngineServiceProvider = bciEngineServiceProvider;
    assert (okHttpClientRulesProvider != null);
    this.okHttpClientRulesProvider = okHttpClientRulesProvider;
  }

  public OkHttpRuleApplier get()
  {
    // Each call yields a new applier, and so a new RuleSetApplier around whatever rule set the
    // provider's OkHttpClientRules holds.
    return new OkHttpRuleApplier(this.bciEngineServiceProvider.get(), this.okHttpClientRulesProvider.get());
  }

  public static Factory<OkHttpRuleApplier> create(Provider<IBCIEngineService> bciEngineServiceProvider, Provider<OkHttpClientRules> okHttpClientRulesProvider)
  {
    return new OkHttpRuleApplier_Factory(bciEngineServiceProvider, okHttpClientRulesProvider);
  }
}
