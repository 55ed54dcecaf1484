/*
 * Produces MongoDBStorePayloadInterceptor instances for a Dagger graph: each get() call builds a
 * new interceptor from the constructor args, then runs the members injector on it. Unlike the
 * other two factories, it takes no transaction monitoring service.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MongoDBStorePayloadInterceptor_Factory implements Factory<MongoDBStorePayloadInterceptor> {
  /**
   * Runs field and method injection on each new instance after construction.
   */
  private final MembersInjector<MongoDBStorePayloadInterceptor> mongoDBStorePayloadInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  public MongoDBStorePayloadInterceptor_Factory(
      MembersInjector<MongoDBStorePayloadInterceptor> mongoDBStorePayloadInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {  
    assert mongoDBStorePayloadInterceptorMembersInjector != null;
    this.mongoDBStorePayloadInterceptorMembersInjector = mongoDBStorePayloadInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public MongoDBStorePayloadInterceptor get() {
    // argsProvider.get() is called on every get(), once per instance built.
    return MembersInjectors.injectMembers(
        mongoDBStorePayloadInterceptorMembersInjector, 
        new MongoDBStorePayloadInterceptor(
            argsProvider.get()));
  }

  /**
   * Equivalent to the constructor, returned as the Factory interface.
   */
  public static Factory<MongoDBStorePayloadInterceptor> create(
      MembersInjector<MongoDBStorePayloadInterceptor> mongoDBStorePayloadInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {  
    return new MongoDBStorePayloadInterceptor_Factory(
        mongoDBStorePayloadInterceptorMembersInjector, 
        argsProvider);
  }
}
