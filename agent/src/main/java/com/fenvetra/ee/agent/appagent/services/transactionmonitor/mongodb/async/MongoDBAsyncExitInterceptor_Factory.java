/*
 * Builds MongoDBAsyncExitInterceptor instances for Dagger. Each get() calls get() on the
 * registrar, registry and command-util providers, passes the results to the constructor in that
 * order, and then runs the members injector on the new object. Whether every call yields a fresh
 * dependency or a shared one depends on the providers' own scoping.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.CommandEventUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MongoDBAsyncExitInterceptor_Factory implements Factory<MongoDBAsyncExitInterceptor> {
  private final MembersInjector<MongoDBAsyncExitInterceptor> mongoDBAsyncExitInterceptorMembersInjector;

  private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<CommandEventUtil> commandEventUtilProvider;

  public MongoDBAsyncExitInterceptor_Factory(
      MembersInjector<MongoDBAsyncExitInterceptor> mongoDBAsyncExitInterceptorMembersInjector,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<CommandEventUtil> commandEventUtilProvider) {
    // These null checks run only when the JVM has assertions enabled. Otherwise null providers are
    // stored as-is and fail on the first get().
    assert mongoDBAsyncExitInterceptorMembersInjector != null;
    this.mongoDBAsyncExitInterceptorMembersInjector = mongoDBAsyncExitInterceptorMembersInjector;
    assert asyncExitADDRegistrarProvider != null;
    this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert commandEventUtilProvider != null;
    this.commandEventUtilProvider = commandEventUtilProvider;
  }

  @Override
  public MongoDBAsyncExitInterceptor get() {
    // The constructor runs first, so its lookups happen before any member injection. The injected
    // instance is what get() returns.
    return MembersInjectors.injectMembers(
        mongoDBAsyncExitInterceptorMembersInjector,
        new MongoDBAsyncExitInterceptor(
            asyncExitADDRegistrarProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            commandEventUtilProvider.get()));
  }

  /**
   * Static entry point that does the same as the constructor, taking the injector and the three
   * providers in the same order.
   */
  public static Factory<MongoDBAsyncExitInterceptor> create(
      MembersInjector<MongoDBAsyncExitInterceptor> mongoDBAsyncExitInterceptorMembersInjector,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<CommandEventUtil> commandEventUtilProvider) {
    return new MongoDBAsyncExitInterceptor_Factory(
        mongoDBAsyncExitInterceptorMembersInjector,
        asyncExitADDRegistrarProvider,
        asyncExitADDRegInfoRegistryProvider,
        commandEventUtilProvider);
  }
}
