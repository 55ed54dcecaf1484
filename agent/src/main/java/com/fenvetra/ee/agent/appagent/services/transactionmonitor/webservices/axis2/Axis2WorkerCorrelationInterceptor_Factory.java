/*
 * Builds Axis2WorkerCorrelationInterceptor instances for dependency injection. get() takes an
 * ATEPConstructorArgs and a TraceContextConfiguration from their providers and passes them to the
 * constructor. It then hands the new object to the members injector, so injectable fields and
 * methods are filled before the object is returned. Each get() call creates a new interceptor and
 * asks both providers again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Axis2WorkerCorrelationInterceptor_Factory implements Factory<Axis2WorkerCorrelationInterceptor> {
    private final MembersInjector<Axis2WorkerCorrelationInterceptor> axis2WorkerCorrelationInterceptorMembersInjector;
    private final Provider<ATEPConstructorArgs> argsProvider;
    private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

    public Axis2WorkerCorrelationInterceptor_Factory(
      MembersInjector<Axis2WorkerCorrelationInterceptor> axis2WorkerCorrelationInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
    // These null checks run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails later inside get().
    assert axis2WorkerCorrelationInterceptorMembersInjector != null;
    this.axis2WorkerCorrelationInterceptorMembersInjector = axis2WorkerCorrelationInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public Axis2WorkerCorrelationInterceptor get() {
    return MembersInjectors.injectMembers(axis2WorkerCorrelationInterceptorMembersInjector, new Axis2WorkerCorrelationInterceptor(argsProvider.get(), traceContextConfigurationProvider.get()));
  }

  /**
   * Static entry point taking the same arguments as the constructor and returning the factory
   * through the Factory interface.
   */
  public static Factory<Axis2WorkerCorrelationInterceptor> create(
      MembersInjector<Axis2WorkerCorrelationInterceptor> axis2WorkerCorrelationInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    return new Axis2WorkerCorrelationInterceptor_Factory(axis2WorkerCorrelationInterceptorMembersInjector, argsProvider, traceContextConfigurationProvider);
  }
}
