/*
 * Builds MongoDBAsyncExitEndInterceptor instances from four providers and a members injector. The
 * providers supply the exit-interceptor arguments, the ADD registration info registry, the ADD
 * registrar and the sensitive data scrubber. Each get call fetches one value from every provider
 * and constructs the interceptor. It then runs the members injector on the new object and returns
 * it. The factory keeps no instance of its own, so repeated get calls return distinct objects.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MongoDBAsyncExitEndInterceptor_Factory
  implements Factory<MongoDBAsyncExitEndInterceptor>
{
  private final MembersInjector<MongoDBAsyncExitEndInterceptor> mongoDBAsyncExitEndInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public MongoDBAsyncExitEndInterceptor_Factory(MembersInjector<MongoDBAsyncExitEndInterceptor> mongoDBAsyncExitEndInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider)
  {
    // These null checks run only when assertions are enabled; otherwise a null injector or
    // provider is stored and fails later, in get.
    assert (mongoDBAsyncExitEndInterceptorMembersInjector != null);
    this.mongoDBAsyncExitEndInterceptorMembersInjector = mongoDBAsyncExitEndInterceptorMembersInjector;
    assert (argsProvider != null);
    this.argsProvider = argsProvider;
    assert (asyncExitADDRegInfoRegistryProvider != null);
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert (exitADDRegistrarProvider != null);
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert (sensitiveDataScrubberProvider != null);
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  public MongoDBAsyncExitEndInterceptor get()
  {
    // The providers are read in the constructor's parameter order. The constructor itself then
    // looks up the "Mongo DB" delegate and the registration info, so a missing delegate makes this
    // call throw.
    return MembersInjectors.injectMembers(this.mongoDBAsyncExitEndInterceptorMembersInjector, new MongoDBAsyncExitEndInterceptor(this.argsProvider.get(), this.asyncExitADDRegInfoRegistryProvider.get(), this.exitADDRegistrarProvider.get(), this.sensitiveDataScrubberProvider.get()));
  }

  /**
   * A static shortcut that takes the same five dependencies as the constructor and returns a new
   * factory.
   */
  public static Factory<MongoDBAsyncExitEndInterceptor> create(MembersInjector<MongoDBAsyncExitEndInterceptor> mongoDBAsyncExitEndInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider)
  {
    return new MongoDBAsyncExitEndInterceptor_Factory(mongoDBAsyncExitEndInterceptorMembersInjector, argsProvider, asyncExitADDRegInfoRegistryProvider, exitADDRegistrarProvider, sensitiveDataScrubberProvider);
  }
}
