/*
 * Builds JAXWSRIClientInterceptor objects for the injection graph. Each get call draws one
 * AFTEPConstructorArgs and one JAXWSRIBackEndResolver from the providers, passes both to the
 * constructor, and then applies the members injector to the new object. Whether the providers
 * return shared or fresh objects depends on how they were bound, not on this class. create is a
 * static shorthand for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JAXWSRIClientInterceptor_Factory implements Factory<JAXWSRIClientInterceptor> {
  private final MembersInjector<JAXWSRIClientInterceptor> jAXWSRIClientInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<JAXWSRIBackEndResolver> jaxwsriBackEndResolverProvider;

  public JAXWSRIClientInterceptor_Factory(
      MembersInjector<JAXWSRIClientInterceptor> jAXWSRIClientInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<JAXWSRIBackEndResolver> jaxwsriBackEndResolverProvider) {
    // These null checks run only with assertions enabled.
    assert jAXWSRIClientInterceptorMembersInjector != null;
    this.jAXWSRIClientInterceptorMembersInjector = jAXWSRIClientInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert jaxwsriBackEndResolverProvider != null;
    this.jaxwsriBackEndResolverProvider = jaxwsriBackEndResolverProvider;
  }

  @Override
  public JAXWSRIClientInterceptor get() {
    // Constructor injection happens first, so the resolver is linked to the transaction monitor
    // before member injection runs. Members injected here are therefore not yet set while the
    // constructor runs.
    return MembersInjectors.injectMembers(
        jAXWSRIClientInterceptorMembersInjector,
        new JAXWSRIClientInterceptor(argsProvider.get(), jaxwsriBackEndResolverProvider.get()));
  }

  public static Factory<JAXWSRIClientInterceptor> create(
      MembersInjector<JAXWSRIClientInterceptor> jAXWSRIClientInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<JAXWSRIBackEndResolver> jaxwsriBackEndResolverProvider) {
    return new JAXWSRIClientInterceptor_Factory(
        jAXWSRIClientInterceptorMembersInjector, argsProvider, jaxwsriBackEndResolverProvider);
  }
}
