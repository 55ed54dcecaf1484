/*
 * A Dagger factory for AkkaHttpStashInterceptor. Each get call resolves ATEPConstructorArgs from
 * its provider, constructs a new interceptor, and runs the members injector on it. Nothing is
 * cached here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AkkaHttpStashInterceptor_Factory implements Factory<AkkaHttpStashInterceptor> {
  private final MembersInjector<AkkaHttpStashInterceptor> akkaHttpStashInterceptorMembersInjector;

  /**
   * This is resolved on each get call, not at factory construction.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;

  public AkkaHttpStashInterceptor_Factory(
      MembersInjector<AkkaHttpStashInterceptor> akkaHttpStashInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These checks apply only with assertions enabled. Otherwise a null argument fails at the
    // first get call.
    assert akkaHttpStashInterceptorMembersInjector != null;
    this.akkaHttpStashInterceptorMembersInjector = akkaHttpStashInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public AkkaHttpStashInterceptor get() {
    return MembersInjectors.injectMembers(
        akkaHttpStashInterceptorMembersInjector, new AkkaHttpStashInterceptor(argsProvider.get()));
  }

  /**
   * A static entry point that passes both arguments straight to the constructor.
   */
  public static Factory<AkkaHttpStashInterceptor> create(
      MembersInjector<AkkaHttpStashInterceptor> akkaHttpStashInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new AkkaHttpStashInterceptor_Factory(
        akkaHttpStashInterceptorMembersInjector, argsProvider);
  }
}
