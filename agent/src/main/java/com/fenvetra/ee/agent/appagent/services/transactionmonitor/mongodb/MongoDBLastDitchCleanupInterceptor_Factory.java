/*
 * Builds MongoDBLastDitchCleanupInterceptor instances for Dagger: get() takes constructor
 * arguments from the provider, constructs the interceptor, then runs the members injector on it.
 * create is a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MongoDBLastDitchCleanupInterceptor_Factory implements Factory<MongoDBLastDitchCleanupInterceptor> {
  private final MembersInjector<MongoDBLastDitchCleanupInterceptor>
      mongoDBLastDitchCleanupInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  public MongoDBLastDitchCleanupInterceptor_Factory(
      MembersInjector<MongoDBLastDitchCleanupInterceptor>
          mongoDBLastDitchCleanupInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These null checks run only when assertions are enabled; otherwise a null argument surfaces
    // later, in get().
    assert mongoDBLastDitchCleanupInterceptorMembersInjector != null;
    this.mongoDBLastDitchCleanupInterceptorMembersInjector =
        mongoDBLastDitchCleanupInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public MongoDBLastDitchCleanupInterceptor get() {
    // Each call to get() constructs a new interceptor and calls argsProvider.get() once.
    return MembersInjectors.injectMembers(
        mongoDBLastDitchCleanupInterceptorMembersInjector,
        new MongoDBLastDitchCleanupInterceptor(argsProvider.get()));
  }

  public static Factory<MongoDBLastDitchCleanupInterceptor> create(
      MembersInjector<MongoDBLastDitchCleanupInterceptor>
          mongoDBLastDitchCleanupInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new MongoDBLastDitchCleanupInterceptor_Factory(
        mongoDBLastDitchCleanupInterceptorMembersInjector, argsProvider);
  }
}
