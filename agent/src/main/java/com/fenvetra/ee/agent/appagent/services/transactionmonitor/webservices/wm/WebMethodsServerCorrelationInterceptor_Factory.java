/*
 * Builds WebMethodsServerCorrelationInterceptor instances for dependency injection. Each get()
 * call fetches a TraceContextConfiguration from its provider and passes it to the constructor. It
 * then runs the members injector on the new object and returns it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WebMethodsServerCorrelationInterceptor_Factory implements Factory<WebMethodsServerCorrelationInterceptor> {
  private final MembersInjector<WebMethodsServerCorrelationInterceptor> webMethodsServerCorrelationInterceptorMembersInjector;
  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public WebMethodsServerCorrelationInterceptor_Factory(MembersInjector<WebMethodsServerCorrelationInterceptor> webMethodsServerCorrelationInterceptorMembersInjector, Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
    // These null checks run only when JVM assertions are enabled; otherwise a null argument is
    // stored as is and fails later in get().
    assert webMethodsServerCorrelationInterceptorMembersInjector != null;
    this.webMethodsServerCorrelationInterceptorMembersInjector = webMethodsServerCorrelationInterceptorMembersInjector;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public WebMethodsServerCorrelationInterceptor get() {  
    // Creates a new interceptor on every call, with a configuration fetched from the provider at
    // that moment rather than at construction.
    return MembersInjectors.injectMembers(webMethodsServerCorrelationInterceptorMembersInjector, new WebMethodsServerCorrelationInterceptor(traceContextConfigurationProvider.get()));
  }

  /**
   * Static entry point that simply wraps the constructor with the same two arguments.
   */
  public static Factory<WebMethodsServerCorrelationInterceptor> create(MembersInjector<WebMethodsServerCorrelationInterceptor> webMethodsServerCorrelationInterceptorMembersInjector, Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
    return new WebMethodsServerCorrelationInterceptor_Factory(webMethodsServerCorrelationInterceptorMembersInjector, traceContextConfigurationProvider);
  }
}
