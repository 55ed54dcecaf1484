/*
 * Dagger factory for MongoDBCommandSucceededListenerInterceptor, which has no constructor
 * dependencies. get() builds a new instance with the no-argument constructor, passes it to the
 * members injector and returns the injected object. create wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class MongoDBCommandSucceededListenerInterceptor_Factory
    implements Factory<MongoDBCommandSucceededListenerInterceptor> {
  private final MembersInjector<MongoDBCommandSucceededListenerInterceptor>
      mongoDBCommandSucceededListenerInterceptorMembersInjector;

  public MongoDBCommandSucceededListenerInterceptor_Factory(
      MembersInjector<MongoDBCommandSucceededListenerInterceptor>
          mongoDBCommandSucceededListenerInterceptorMembersInjector) {
    // The injector is null-checked only by assert, which runs only when assertions are enabled.
    assert mongoDBCommandSucceededListenerInterceptorMembersInjector != null;
    this.mongoDBCommandSucceededListenerInterceptorMembersInjector =
        mongoDBCommandSucceededListenerInterceptorMembersInjector;
  }

  @Override
  public MongoDBCommandSucceededListenerInterceptor get() {
    // A fresh instance is built on every call.
    return MembersInjectors.injectMembers(
        mongoDBCommandSucceededListenerInterceptorMembersInjector,
        new MongoDBCommandSucceededListenerInterceptor());
  }

  public static Factory<MongoDBCommandSucceededListenerInterceptor> create(
      MembersInjector<MongoDBCommandSucceededListenerInterceptor>
          mongoDBCommandSucceededListenerInterceptorMembersInjector) {
    return new MongoDBCommandSucceededListenerInterceptor_Factory(
        mongoDBCommandSucceededListenerInterceptorMembersInjector);
  }
}
