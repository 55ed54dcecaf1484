/*
 * Dagger factory for POJODataGathererRuleApplier. It takes the BCI engine service and the
 * interceptor from their providers and calls the constructor directly, with no members injection
 * step.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class POJODataGathererRuleApplier_Factory
    implements Factory<POJODataGathererRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;

  private final Provider<POJODataGathererInterceptor> interceptorProvider;

  public POJODataGathererRuleApplier_Factory(
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<POJODataGathererInterceptor> interceptorProvider) {
    // These checks run only when assertions are enabled.
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert interceptorProvider != null;
    this.interceptorProvider = interceptorProvider;
  }

  @Override
  public POJODataGathererRuleApplier get() {
    // Each call builds a new applier, and its constructor registers the interceptor again and
    // resets the static engine field.
    return new POJODataGathererRuleApplier(bciEngineProvider.get(), interceptorProvider.get());
  }

  public static Factory<POJODataGathererRuleApplier> create(
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<POJODataGathererInterceptor> interceptorProvider) {
    return new POJODataGathererRuleApplier_Factory(bciEngineProvider, interceptorProvider);
  }
}
