/*
 * Dagger factory that builds a NingAsyncHttpRuleApplier from four providers: the BCI engine and
 * the three Ning interceptors. Unlike the interceptor factories, it holds no members injector and
 * returns the constructed object directly. Each get() call creates a new applier, whose
 * constructor also builds a new rule set. create() only wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class NingAsyncHttpRuleApplier_Factory implements Factory<NingAsyncHttpRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineServiceProvider;

  private final Provider<NingAsyncHttpExitInterceptor> ningAsyncHttpExitInterceptorProvider;

  private final Provider<NingAsyncHttpExitStartInterceptor> ningAsyncHttpExitStartInterceptorProvider;

  private final Provider<NingAsyncHttpExitEndInterceptor> ningAsyncHttpExitEndInterceptorProvider;

  public NingAsyncHttpRuleApplier_Factory(
      Provider<IBCIEngineService> bciEngineServiceProvider,
      Provider<NingAsyncHttpExitInterceptor> ningAsyncHttpExitInterceptorProvider,
      Provider<NingAsyncHttpExitStartInterceptor> ningAsyncHttpExitStartInterceptorProvider,
      Provider<NingAsyncHttpExitEndInterceptor> ningAsyncHttpExitEndInterceptorProvider) {
    // Checked only when assertions are enabled; otherwise a null provider fails on the first
    // get().
    assert bciEngineServiceProvider != null;
    this.bciEngineServiceProvider = bciEngineServiceProvider;
    assert ningAsyncHttpExitInterceptorProvider != null;
    this.ningAsyncHttpExitInterceptorProvider = ningAsyncHttpExitInterceptorProvider;
    assert ningAsyncHttpExitStartInterceptorProvider != null;
    this.ningAsyncHttpExitStartInterceptorProvider = ningAsyncHttpExitStartInterceptorProvider;
    assert ningAsyncHttpExitEndInterceptorProvider != null;
    this.ningAsyncHttpExitEndInterceptorProvider = ningAsyncHttpExitEndInterceptorProvider;
  }

  @Override
  public NingAsyncHttpRuleApplier get() {
    // Providers are queried in parameter order, starting with the engine. Each interceptor
    // argument has its own type, so passing them in the wrong order does not compile.
    return new NingAsyncHttpRuleApplier(
        bciEngineServiceProvider.get(),
        ningAsyncHttpExitInterceptorProvider.get(),
        ningAsyncHttpExitStartInterceptorProvider.get(),
        ningAsyncHttpExitEndInterceptorProvider.get());
  }

  public static Factory<NingAsyncHttpRuleApplier> create(
      Provider<IBCIEngineService> bciEngineServiceProvider,
      Provider<NingAsyncHttpExitInterceptor> ningAsyncHttpExitInterceptorProvider,
      Provider<NingAsyncHttpExitStartInterceptor> ningAsyncHttpExitStartInterceptorProvider,
      Provider<NingAsyncHttpExitEndInterceptor> ningAsyncHttpExitEndInterceptorProvider) {
    return new NingAsyncHttpRuleApplier_Factory(
        bciEngineServiceProvider,
        ningAsyncHttpExitInterceptorProvider,
        ningAsyncHttpExitStartInterceptorProvider,
        ningAsyncHttpExitEndInterceptorProvider);
  }
}
