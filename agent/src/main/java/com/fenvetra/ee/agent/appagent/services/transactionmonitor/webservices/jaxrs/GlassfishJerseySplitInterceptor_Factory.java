/*
 * Dagger-style provider for GlassfishJerseySplitInterceptor. get() builds a new interceptor from
 * the provided constructor argument and then applies the members injector to it, and create is a
 * static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class GlassfishJerseySplitInterceptor_Factory
    implements Factory<GlassfishJerseySplitInterceptor> {
  private final MembersInjector<GlassfishJerseySplitInterceptor>
      glassfishJerseySplitInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  public GlassfishJerseySplitInterceptor_Factory(
      MembersInjector<GlassfishJerseySplitInterceptor>
          glassfishJerseySplitInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These checks apply only with assertions enabled; otherwise null inputs are stored unchecked.
    assert glassfishJerseySplitInterceptorMembersInjector != null;
    this.glassfishJerseySplitInterceptorMembersInjector =
        glassfishJerseySplitInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public GlassfishJerseySplitInterceptor get() {
    // Every call yields a new instance; no instance is cached here.
    return MembersInjectors.injectMembers(
        glassfishJerseySplitInterceptorMembersInjector,
        new GlassfishJerseySplitInterceptor(argsProvider.get()));
  }

  public static Factory<GlassfishJerseySplitInterceptor> create(
      MembersInjector<GlassfishJerseySplitInterceptor>
          glassfishJerseySplitInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new GlassfishJerseySplitInterceptor_Factory(
        glassfishJerseySplitInterceptorMembersInjector, argsProvider);
  }
}
