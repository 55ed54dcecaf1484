/*
 * Produces MongoDBProducerInterceptor instances for a Dagger graph: each get() call constructs a
 * new interceptor from the lazily wrapped transaction monitoring service and the constructor args,
 * then runs the members injector on it. create() is the static way to build the factory from its
 * three dependencies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MongoDBProducerInterceptor_Factory implements Factory<MongoDBProducerInterceptor> {
  /**
   * Runs field and method injection on each instance once its constructor has returned.
   */
  private final MembersInjector<MongoDBProducerInterceptor> mongoDBProducerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<ATEPConstructorArgs> argsProvider;

  public MongoDBProducerInterceptor_Factory(
      MembersInjector<MongoDBProducerInterceptor> mongoDBProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<ATEPConstructorArgs> argsProvider) {  
    // Checked only with assertions enabled; without them a null provider is stored and fails on
    // the first get().
    assert mongoDBProducerInterceptorMembersInjector != null;
    this.mongoDBProducerInterceptorMembersInjector = mongoDBProducerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public MongoDBProducerInterceptor get() {
    // The service provider is not called here; DoubleCheck.lazy defers that call until the
    // interceptor first uses the Lazy and caches the result.
    return MembersInjectors.injectMembers(
        mongoDBProducerInterceptorMembersInjector, 
        new MongoDBProducerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider), 
            argsProvider.get()));
  }

  /**
   * Equivalent to calling the constructor, returned as the Factory interface.
   */
  public static Factory<MongoDBProducerInterceptor> create(
      MembersInjector<MongoDBProducerInterceptor> mongoDBProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<ATEPConstructorArgs> argsProvider) {  
    return new MongoDBProducerInterceptor_Factory(
        mongoDBProducerInterceptorMembersInjector, 
        transactionMonitoringServiceProvider, 
        argsProvider);
  }
}
