/*
 * Dagger factory for MicronautStreamAsyncHttpExitStartInterceptor. It stores a members injector
 * plus providers for the constructor arguments and the request reflector. Every get() obtains one
 * value from each provider, constructs a new interceptor and passes it through the members
 * injector before returning it. create() just calls the constructor with the same three arguments,
 * so the two ways of making this factory behave the same.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MicronautStreamAsyncHttpExitStartInterceptor_Factory implements Factory<MicronautStreamAsyncHttpExitStartInterceptor> {
  /**
   * Used on each new interceptor after its constructor returns, so anything it injects is not yet
   * set during construction.
   */
  private final MembersInjector<MicronautStreamAsyncHttpExitStartInterceptor> micronautStreamAsyncHttpExitStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<MicronautHttpRequestReflector> requestReflectorProvider;

  public MicronautStreamAsyncHttpExitStartInterceptor_Factory(
      MembersInjector<MicronautStreamAsyncHttpExitStartInterceptor> micronautStreamAsyncHttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<MicronautHttpRequestReflector> requestReflectorProvider) {
    // Asserts run only with assertions enabled; when disabled, a null provider slips through and
    // only fails when get() calls it.
    assert micronautStreamAsyncHttpExitStartInterceptorMembersInjector != null;
    this.micronautStreamAsyncHttpExitStartInterceptorMembersInjector = micronautStreamAsyncHttpExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert requestReflectorProvider != null;
    this.requestReflectorProvider = requestReflectorProvider;
  }

  @Override
  public MicronautStreamAsyncHttpExitStartInterceptor get() {
    // Arguments are requested from the providers in order, args first and then reflector, once per
    // get(); nothing is cached, so repeated calls produce distinct interceptors.
    return MembersInjectors.injectMembers(
        micronautStreamAsyncHttpExitStartInterceptorMembersInjector,
        new MicronautStreamAsyncHttpExitStartInterceptor(
            argsProvider.get(),
            requestReflectorProvider.get()));
  }

  public static Factory<MicronautStreamAsyncHttpExitStartInterceptor> create(
      MembersInjector<MicronautStreamAsyncHttpExitStartInterceptor> micronautStreamAsyncHttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<MicronautHttpRequestReflector> requestReflectorProvider) {
    return new MicronautStreamAsyncHttpExitStartInterceptor_Factory(
        micronautStreamAsyncHttpExitStartInterceptorMembersInjector, argsProvider, requestReflectorProvider);
  }
}
