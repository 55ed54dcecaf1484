package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Builds AkkaHttpErrorCodeInterceptor for Dagger from one ATEPConstructorArgs provider, then
 * applies the members injector to each new instance.
 */
public final class AkkaHttpErrorCodeInterceptor_Factory implements Factory<AkkaHttpErrorCodeInterceptor> {
  private final MembersInjector<AkkaHttpErrorCodeInterceptor> akkaHttpErrorCodeInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  public AkkaHttpErrorCodeInterceptor_Factory(
      MembersInjector<AkkaHttpErrorCodeInterceptor> akkaHttpErrorCodeInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These asserts are checked only when JVM assertions are enabled.
    assert akkaHttpErrorCodeInterceptorMembersInjector != null;
    this.akkaHttpErrorCodeInterceptorMembersInjector = akkaHttpErrorCodeInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public AkkaHttpErrorCodeInterceptor get() {
    // Constructs the interceptor first, then injects members, and it builds a new instance on each
    // get call.
    return MembersInjectors.injectMembers(
        akkaHttpErrorCodeInterceptorMembersInjector,
        new AkkaHttpErrorCodeInterceptor(argsProvider.get()));
  }

  /**
   * A static entry point that takes the same parameters as the constructor and does the same
   * asserts.
   */
  public static Factory<AkkaHttpErrorCodeInterceptor> create(
      MembersInjector<AkkaHttpErrorCodeInterceptor> akkaHttpErrorCodeInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new AkkaHttpErrorCodeInterceptor_Factory(
        akkaHttpErrorCodeInterceptorMembersInjector, argsProvider);
  }
}
