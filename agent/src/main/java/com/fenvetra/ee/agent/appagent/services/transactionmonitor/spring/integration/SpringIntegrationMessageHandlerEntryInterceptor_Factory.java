/*
 * Dagger factory that builds SpringIntegrationMessageHandlerEntryInterceptor instances. get()
 * pulls an ATEPConstructorArgs from the provider, calls the @Inject constructor, then runs the
 * members injector over the new object before returning it. create is the static way to obtain the
 * factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SpringIntegrationMessageHandlerEntryInterceptor_Factory implements Factory<SpringIntegrationMessageHandlerEntryInterceptor> {
  private final MembersInjector<SpringIntegrationMessageHandlerEntryInterceptor> springIntegrationMessageHandlerEntryInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  public SpringIntegrationMessageHandlerEntryInterceptor_Factory(MembersInjector<SpringIntegrationMessageHandlerEntryInterceptor> springIntegrationMessageHandlerEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and shows up only when get() uses it.
    assert springIntegrationMessageHandlerEntryInterceptorMembersInjector != null;
    this.springIntegrationMessageHandlerEntryInterceptorMembersInjector = springIntegrationMessageHandlerEntryInterceptorMembersInjector;  
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public SpringIntegrationMessageHandlerEntryInterceptor get() {  
    // Each call constructs a new interceptor; this factory does no caching of its own.
    return MembersInjectors.injectMembers(springIntegrationMessageHandlerEntryInterceptorMembersInjector, new SpringIntegrationMessageHandlerEntryInterceptor(argsProvider.get()));
  }

  public static Factory<SpringIntegrationMessageHandlerEntryInterceptor> create(MembersInjector<SpringIntegrationMessageHandlerEntryInterceptor> springIntegrationMessageHandlerEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider) {  
    return new SpringIntegrationMessageHandlerEntryInterceptor_Factory(springIntegrationMessageHandlerEntryInterceptorMembersInjector, argsProvider);
  }
}
