/*
 * Dagger factory that builds a MongoDBCommandFailedListenerInterceptor on each get() call. It
 * takes an ErrorMonitor from its provider and passes it to the constructor, then hands the new
 * object to the members injector so any field or method injection runs after construction. The
 * static create method only wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MongoDBCommandFailedListenerInterceptor_Factory
    implements Factory<MongoDBCommandFailedListenerInterceptor> {
  private final MembersInjector<MongoDBCommandFailedListenerInterceptor>
      mongoDBCommandFailedListenerInterceptorMembersInjector;

  private final Provider<ErrorMonitor> errorMonitorProvider;

  public MongoDBCommandFailedListenerInterceptor_Factory(
      MembersInjector<MongoDBCommandFailedListenerInterceptor>
          mongoDBCommandFailedListenerInterceptorMembersInjector,
      Provider<ErrorMonitor> errorMonitorProvider) {
    assert mongoDBCommandFailedListenerInterceptorMembersInjector != null;
    this.mongoDBCommandFailedListenerInterceptorMembersInjector =
        mongoDBCommandFailedListenerInterceptorMembersInjector;
    assert errorMonitorProvider != null;
    this.errorMonitorProvider = errorMonitorProvider;
  }

  @Override
  public MongoDBCommandFailedListenerInterceptor get() {
    // Construction comes first and member injection second, so injected members are not yet set
    // inside the constructor. The object returned is the one the injector was given.
    return MembersInjectors.injectMembers(
        mongoDBCommandFailedListenerInterceptorMembersInjector,
        new MongoDBCommandFailedListenerInterceptor(errorMonitorProvider.get()));
  }

  public static Factory<MongoDBCommandFailedListenerInterceptor> create(
      MembersInjector<MongoDBCommandFailedListenerInterceptor>
          mongoDBCommandFailedListenerInterceptorMembersInjector,
      Provider<ErrorMonitor> errorMonitorProvider) {
    return new MongoDBCommandFailedListenerInterceptor_Factory(
        mongoDBCommandFailedListenerInterceptorMembersInjector, errorMonitorProvider);
  }
}
