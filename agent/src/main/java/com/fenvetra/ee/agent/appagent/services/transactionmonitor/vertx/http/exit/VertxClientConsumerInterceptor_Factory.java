/*
 * Dagger factory for VertxClientConsumerInterceptor. Each get() wraps the transaction monitoring
 * service provider in a DoubleCheck lazy handle and fetches the correlation repository and
 * reflector utility right away. It then constructs the interceptor with these three and applies
 * member injection. The service is therefore not obtained when the interceptor is built, but on
 * the first get() of the Lazy, and only once per Lazy. get() itself stores nothing, so each call
 * builds a new interceptor and a new Lazy.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxClientConsumerInterceptor_Factory implements Factory<VertxClientConsumerInterceptor> {
  private final MembersInjector<VertxClientConsumerInterceptor> vertxClientConsumerInterceptorMembersInjector;

  /**
   * Held as a Provider rather than as an instance, so get() can defer it through DoubleCheck.lazy
   * instead of resolving it up front.
   */
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  private final Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider;

  public VertxClientConsumerInterceptor_Factory(
      MembersInjector<VertxClientConsumerInterceptor> vertxClientConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider) {
    // Checked only when assertions are enabled; with them off, a null is kept and surfaces as an
    // exception on the first get().
    assert vertxClientConsumerInterceptorMembersInjector != null;
    this.vertxClientConsumerInterceptorMembersInjector = vertxClientConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert vertxHttpReflectorUtilsProvider != null;
    this.vertxHttpReflectorUtilsProvider = vertxHttpReflectorUtilsProvider;
  }

  @Override
  public VertxClientConsumerInterceptor get() {
    // DoubleCheck.lazy calls the provider at most once, on the first Lazy.get(), and caches that
    // result under thread-safe double-checked locking; the other two providers are called
    // immediately on every get().
    return MembersInjectors.injectMembers(
        vertxClientConsumerInterceptorMembersInjector,
        new VertxClientConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            vertxHttpReflectorUtilsProvider.get()));
  }

  public static Factory<VertxClientConsumerInterceptor> create(
      MembersInjector<VertxClientConsumerInterceptor> vertxClientConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider) {
    return new VertxClientConsumerInterceptor_Factory(
        vertxClientConsumerInterceptorMembersInjector, transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider, vertxHttpReflectorUtilsProvider);
  }
}
