/*
 * Creates VertxHttpStatusCodeConsumerInterceptor for the Dagger graph. Each get() wraps the
 * service provider in DoubleCheck.lazy, so the transaction monitoring service is resolved only
 * when the interceptor first asks for it. It pulls the reflector utilities and correlation
 * repository at once, builds the instance and then runs the members injector over it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxHttpStatusCodeConsumerInterceptor_Factory implements Factory<VertxHttpStatusCodeConsumerInterceptor> {
  /**
   * Applies any member injection to the new instance after the constructor has run.
   */
  private final MembersInjector<VertxHttpStatusCodeConsumerInterceptor> vertxHttpStatusCodeConsumerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider;
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  /**
   * The asserts reject null providers only when the JVM runs with assertions enabled; otherwise a
   * null surfaces later in get().
   */
  public VertxHttpStatusCodeConsumerInterceptor_Factory(MembersInjector<VertxHttpStatusCodeConsumerInterceptor> vertxHttpStatusCodeConsumerInterceptorMembersInjector, Provider<TransactionMonitoringService> tmsProvider, Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider, Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {  
    assert vertxHttpStatusCodeConsumerInterceptorMembersInjector != null;
    this.vertxHttpStatusCodeConsumerInterceptorMembersInjector = vertxHttpStatusCodeConsumerInterceptorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert vertxHttpReflectorUtilsProvider != null;
    this.vertxHttpReflectorUtilsProvider = vertxHttpReflectorUtilsProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
  }

  @Override
  public VertxHttpStatusCodeConsumerInterceptor get() {    
    // Builds a new instance on every call. DoubleCheck.lazy makes the TransactionMonitoringService
    // lookup happen at most once per Lazy, on its first get().
    return MembersInjectors.injectMembers(vertxHttpStatusCodeConsumerInterceptorMembersInjector, new VertxHttpStatusCodeConsumerInterceptor(DoubleCheck.lazy(tmsProvider), vertxHttpReflectorUtilsProvider.get(), asyncCorrelationADDRepositoryProvider.get()));
  }

  /**
   * Static entry point that only forwards its four arguments to the constructor.
   */
  public static Factory<VertxHttpStatusCodeConsumerInterceptor> create(MembersInjector<VertxHttpStatusCodeConsumerInterceptor> vertxHttpStatusCodeConsumerInterceptorMembersInjector, Provider<TransactionMonitoringService> tmsProvider, Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider, Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {    
    return new VertxHttpStatusCodeConsumerInterceptor_Factory(vertxHttpStatusCodeConsumerInterceptorMembersInjector, tmsProvider, vertxHttpReflectorUtilsProvider, asyncCorrelationADDRepositoryProvider);
  }
}
