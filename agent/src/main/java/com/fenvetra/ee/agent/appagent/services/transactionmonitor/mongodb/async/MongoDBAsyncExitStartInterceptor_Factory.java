/*
 * Builds MongoDBAsyncExitStartInterceptor instances for Dagger. Each get() constructs a new
 * interceptor from argsProvider.get() and then runs the members injector on it before returning
 * it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MongoDBAsyncExitStartInterceptor_Factory
    implements Factory<MongoDBAsyncExitStartInterceptor> {
  private final MembersInjector<MongoDBAsyncExitStartInterceptor>
      mongoDBAsyncExitStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  public MongoDBAsyncExitStartInterceptor_Factory(
      MembersInjector<MongoDBAsyncExitStartInterceptor>
          mongoDBAsyncExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // The checks apply only with assertions enabled. A null provider otherwise surfaces as a
    // failure on the first get().
    assert mongoDBAsyncExitStartInterceptorMembersInjector != null;
    this.mongoDBAsyncExitStartInterceptorMembersInjector =
        mongoDBAsyncExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public MongoDBAsyncExitStartInterceptor get() {
    // Constructor injection comes first, then member injection, and the injected instance is
    // returned.
    return MembersInjectors.injectMembers(
        mongoDBAsyncExitStartInterceptorMembersInjector,
        new MongoDBAsyncExitStartInterceptor(argsProvider.get()));
  }

  /**
   * Static entry point that does the same as the constructor.
   */
  public static Factory<MongoDBAsyncExitStartInterceptor> create(
      MembersInjector<MongoDBAsyncExitStartInterceptor>
          mongoDBAsyncExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new MongoDBAsyncExitStartInterceptor_Factory(
        mongoDBAsyncExitStartInterceptorMembersInjector, argsProvider);
  }
}
