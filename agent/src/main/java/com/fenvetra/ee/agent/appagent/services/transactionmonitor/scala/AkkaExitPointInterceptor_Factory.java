/*
 * Dagger factory for AkkaExitPointInterceptor: each get() calls the configuration provider, builds
 * a new interceptor with the result, and then runs member injection on it before returning it. The
 * constructor's asserts reject null arguments only when assertions are enabled, and create is a
 * static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AkkaExitPointInterceptor_Factory implements Factory<AkkaExitPointInterceptor> {
  private final MembersInjector<AkkaExitPointInterceptor> akkaExitPointInterceptorMembersInjector;
  private final Provider<AkkaConfiguration> akkaConfigurationProvider;

  public AkkaExitPointInterceptor_Factory(
      MembersInjector<AkkaExitPointInterceptor> akkaExitPointInterceptorMembersInjector, 
      Provider<AkkaConfiguration> akkaConfigurationProvider) {
    assert akkaExitPointInterceptorMembersInjector != null;
    this.akkaExitPointInterceptorMembersInjector = akkaExitPointInterceptorMembersInjector;
    assert akkaConfigurationProvider != null;
    this.akkaConfigurationProvider = akkaConfigurationProvider;
  }

  @Override
  public AkkaExitPointInterceptor get() {
    // Member injection runs after construction, so injected fields are not yet set while the
    // constructor runs.
    return MembersInjectors.injectMembers(
        akkaExitPointInterceptorMembersInjector, 
        new AkkaExitPointInterceptor(akkaConfigurationProvider.get()));
  }

  public static Factory<AkkaExitPointInterceptor> create(
      MembersInjector<AkkaExitPointInterceptor> akkaExitPointInterceptorMembersInjector, 
      Provider<AkkaConfiguration> akkaConfigurationProvider) {    
    return new AkkaExitPointInterceptor_Factory(akkaExitPointInterceptorMembersInjector, akkaConfigurationProvider);
  }
}
