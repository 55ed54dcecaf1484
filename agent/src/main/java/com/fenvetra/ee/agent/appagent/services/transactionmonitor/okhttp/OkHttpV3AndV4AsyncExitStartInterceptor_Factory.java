/*
 * Builds OkHttpV3AndV4AsyncExitStartInterceptor for Dagger from a members injector and one
 * provider of constructor arguments. Each get() call reads that provider once and passes the value
 * to the constructor. It then runs member injection on the new object and returns it. The static
 * create method only forwards its two arguments to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class OkHttpV3AndV4AsyncExitStartInterceptor_Factory
    implements Factory<OkHttpV3AndV4AsyncExitStartInterceptor> {

  private final MembersInjector<OkHttpV3AndV4AsyncExitStartInterceptor>
      okHttpV3AndV4AsyncExitStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  public OkHttpV3AndV4AsyncExitStartInterceptor_Factory(
      MembersInjector<OkHttpV3AndV4AsyncExitStartInterceptor>
          okHttpV3AndV4AsyncExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These checks run only when assertions are enabled. Without them, a null provider fails when
    // get() calls it.
    assert okHttpV3AndV4AsyncExitStartInterceptorMembersInjector != null;
    this.okHttpV3AndV4AsyncExitStartInterceptorMembersInjector =
        okHttpV3AndV4AsyncExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public OkHttpV3AndV4AsyncExitStartInterceptor get() {
    // Construction happens before member injection, so injected members are set on an object whose
    // constructor has already passed the arguments to the base class.
    return MembersInjectors.injectMembers(
        okHttpV3AndV4AsyncExitStartInterceptorMembersInjector,
        new OkHttpV3AndV4AsyncExitStartInterceptor(argsProvider.get()));
  }

  public static Factory<OkHttpV3AndV4AsyncExitStartInterceptor> create(
      MembersInjector<OkHttpV3AndV4AsyncExitStartInterceptor>
          okHttpV3AndV4AsyncExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new OkHttpV3AndV4AsyncExitStartInterceptor_Factory(
        okHttpV3AndV4AsyncExitStartInterceptorMembersInjector, argsProvider);
  }
}
