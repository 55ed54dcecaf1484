/*
 * Dagger factory for SpringIntegrationReceiveEntryInterceptor. get() obtains ATEPConstructorArgs
 * from the provider, invokes the @Inject constructor and applies the members injector to the new
 * object before returning it. create is the static way to build the factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SpringIntegrationReceiveEntryInterceptor_Factory implements Factory<SpringIntegrationReceiveEntryInterceptor> {
  private final MembersInjector<SpringIntegrationReceiveEntryInterceptor> springIntegrationReceiveEntryInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  public SpringIntegrationReceiveEntryInterceptor_Factory(MembersInjector<SpringIntegrationReceiveEntryInterceptor> springIntegrationReceiveEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider) {  
    // These null checks depend on JVM assertions being enabled; without them, a null argument is
    // kept and only shows up once get() uses it.
    assert springIntegrationReceiveEntryInterceptorMembersInjector != null;
    this.springIntegrationReceiveEntryInterceptorMembersInjector = springIntegrationReceiveEntryInterceptorMembersInjector;  
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public SpringIntegrationReceiveEntryInterceptor get() {  
    // Each call builds a new interceptor, and with it a new loop delegate; the factory caches
    // nothing.
    return MembersInjectors.injectMembers(springIntegrationReceiveEntryInterceptorMembersInjector, new SpringIntegrationReceiveEntryInterceptor(argsProvider.get()));
  }

  public static Factory<SpringIntegrationReceiveEntryInterceptor> create(MembersInjector<SpringIntegrationReceiveEntryInterceptor> springIntegrationReceiveEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider) {  
    return new SpringIntegrationReceiveEntryInterceptor_Factory(springIntegrationReceiveEntryInterceptorMembersInjector, argsProvider);
  }
}
