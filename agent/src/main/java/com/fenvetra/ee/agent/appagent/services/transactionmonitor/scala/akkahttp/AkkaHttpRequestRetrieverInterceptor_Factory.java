/*
 * Dagger-style factory for AkkaHttpRequestRetrieverInterceptor. get() builds a new interceptor
 * from the ATEPConstructorArgs supplied by the provider and then runs the members injector on it.
 * Each call gives a new object built from fresh arguments taken from the provider.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AkkaHttpRequestRetrieverInterceptor_Factory implements Factory<AkkaHttpRequestRetrieverInterceptor> {
  private final MembersInjector<AkkaHttpRequestRetrieverInterceptor>
      akkaHttpRequestRetrieverInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public AkkaHttpRequestRetrieverInterceptor_Factory(
      MembersInjector<AkkaHttpRequestRetrieverInterceptor>
          akkaHttpRequestRetrieverInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise null arguments are
    // stored without a check.
    assert akkaHttpRequestRetrieverInterceptorMembersInjector != null;
    this.akkaHttpRequestRetrieverInterceptorMembersInjector =
        akkaHttpRequestRetrieverInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public AkkaHttpRequestRetrieverInterceptor get() {
    // Constructor injection comes first and member injection second, so injected fields are set on
    // the finished interceptor before it is returned.
    return MembersInjectors.injectMembers(
        akkaHttpRequestRetrieverInterceptorMembersInjector,
        new AkkaHttpRequestRetrieverInterceptor(argsProvider.get()));
  }

  public static Factory<AkkaHttpRequestRetrieverInterceptor> create(
      MembersInjector<AkkaHttpRequestRetrieverInterceptor>
          akkaHttpRequestRetrieverInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new AkkaHttpRequestRetrieverInterceptor_Factory(
        akkaHttpRequestRetrieverInterceptorMembersInjector, argsProvider);
  }
}
