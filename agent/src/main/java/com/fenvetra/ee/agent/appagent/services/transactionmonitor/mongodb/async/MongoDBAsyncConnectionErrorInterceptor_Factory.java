/*
 * Builds MongoDBAsyncConnectionErrorInterceptor instances from a provider of constructor arguments
 * and a members injector. Each get call creates a new interceptor from freshly provided arguments
 * and then passes it through the injector before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MongoDBAsyncConnectionErrorInterceptor_Factory
  implements Factory<MongoDBAsyncConnectionErrorInterceptor>
{
  private final MembersInjector<MongoDBAsyncConnectionErrorInterceptor> mongoDBAsyncConnectionErrorInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public MongoDBAsyncConnectionErrorInterceptor_Factory(MembersInjector<MongoDBAsyncConnectionErrorInterceptor> mongoDBAsyncConnectionErrorInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider)
  {
    // These null checks run only when assertions are enabled; otherwise a null dependency is
    // stored and fails later, in get.
    assert (mongoDBAsyncConnectionErrorInterceptorMembersInjector != null);
    this.mongoDBAsyncConnectionErrorInterceptorMembersInjector = mongoDBAsyncConnectionErrorInterceptorMembersInjector;
    assert (argsProvider != null);
    this.argsProvider = argsProvider;
  }

  /**
   * The constructor runs first and members injection second, so injected members are not yet set
   * while the constructor runs.
   */
  public MongoDBAsyncConnectionErrorInterceptor get()
  {
    return MembersInjectors.injectMembers(this.mongoDBAsyncConnectionErrorInterceptorMembersInjector, new MongoDBAsyncConnectionErrorInterceptor(this.argsProvider.get()));
  }

  /**
   * A static shortcut for the constructor with the same two dependencies.
   */
  public static Factory<MongoDBAsyncConnectionErrorInterceptor> create(MembersInjector<MongoDBAsyncConnectionErrorInterceptor> mongoDBAsyncConnectionErrorInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider)
  {
    return new MongoDBAsyncConnectionErrorInterceptor_Factory(mongoDBAsyncConnectionErrorInterceptorMembersInjector, argsProvider);
  }
}
