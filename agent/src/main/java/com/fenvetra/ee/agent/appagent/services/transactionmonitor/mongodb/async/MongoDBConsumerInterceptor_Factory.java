/*
 * Produces MongoDBConsumerInterceptor instances for a Dagger graph: each get() call builds a new
 * interceptor from three dependency providers, then runs the members injector on it before
 * returning it. The transaction monitoring service is handed over as a lazy handle that is
 * resolved on first use, while the correlation repository and the constructor args are fetched
 * immediately. create() is the static way to wire the four dependencies into a factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MongoDBConsumerInterceptor_Factory implements Factory<MongoDBConsumerInterceptor> {
  /**
   * Applies field and method injection to each instance after its constructor has run.
   */
  private final MembersInjector<MongoDBConsumerInterceptor> mongoDBConsumerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  private final Provider<ATEPConstructorArgs> argsProvider;

  public MongoDBConsumerInterceptor_Factory(
      MembersInjector<MongoDBConsumerInterceptor> mongoDBConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ATEPConstructorArgs> argsProvider) {  
    // These asserts only run when JVM assertions are enabled, so a null argument is otherwise
    // accepted here and fails later inside get().
    assert mongoDBConsumerInterceptorMembersInjector != null;
    this.mongoDBConsumerInterceptorMembersInjector = mongoDBConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public MongoDBConsumerInterceptor get() {
    // DoubleCheck.lazy wraps the provider in a Lazy that calls it once, on first use, and then
    // returns the cached result; the other two providers are called on every get().
    return MembersInjectors.injectMembers(
        mongoDBConsumerInterceptorMembersInjector, 
        new MongoDBConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider), 
            asyncCorrelationADDRepositoryProvider.get(), 
            argsProvider.get()));
  }

  /**
   * Equivalent to calling the constructor directly; it returns the result typed as the Factory
   * interface.
   */
  public static Factory<MongoDBConsumerInterceptor> create(
      MembersInjector<MongoDBConsumerInterceptor> mongoDBConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ATEPConstructorArgs> argsProvider) {  
    return new MongoDBConsumerInterceptor_Factory(
        mongoDBConsumerInterceptorMembersInjector, 
        transactionMonitoringServiceProvider, 
        asyncCorrelationADDRepositoryProvider, 
        argsProvider);
  }
}
