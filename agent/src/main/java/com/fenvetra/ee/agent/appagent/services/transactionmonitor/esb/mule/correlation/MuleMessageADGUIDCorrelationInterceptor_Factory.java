/*
 * Dagger factory for MuleMessageADGUIDCorrelationInterceptor that holds a provider for each of the
 * four constructor dependencies, plus a members injector. Each get call asks every provider for a
 * value and passes the values to the constructor in this order: scheduler manager, config manager,
 * thread-local manager, trace context configuration. It then runs the members injector on the new
 * object before returning it. create is a static entry point that wraps the same five arguments in
 * a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MuleMessageADGUIDCorrelationInterceptor_Factory implements Factory<MuleMessageADGUIDCorrelationInterceptor> {
  /**
   * Applied after construction, to fill any injected members the constructor does not set itself.
   */
  private final MembersInjector<MuleMessageADGUIDCorrelationInterceptor> muleMessageADGUIDCorrelationInterceptorMembersInjector;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;
  
  public MuleMessageADGUIDCorrelationInterceptor_Factory(
      MembersInjector<MuleMessageADGUIDCorrelationInterceptor> muleMessageADGUIDCorrelationInterceptorMembersInjector,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider
    // shows up later as a NullPointerException in get.
    assert muleMessageADGUIDCorrelationInterceptorMembersInjector != null;
    this.muleMessageADGUIDCorrelationInterceptorMembersInjector = muleMessageADGUIDCorrelationInterceptorMembersInjector;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }
  
  @Override 
  public MuleMessageADGUIDCorrelationInterceptor get() {  
    // Each call constructs a new interceptor with its own pair of caches, so sharing one instance
    // relies on the caller of get keeping the result. The argument order must match the
    // interceptor constructor's parameters.
    return MembersInjectors.injectMembers(muleMessageADGUIDCorrelationInterceptorMembersInjector, new MuleMessageADGUIDCorrelationInterceptor(schedulerManagerProvider.get(), configManagerProvider.get(), threadLocalManagerProvider.get(), traceContextConfigurationProvider.get()));
  }
  
  public static Factory<MuleMessageADGUIDCorrelationInterceptor> create(
      MembersInjector<MuleMessageADGUIDCorrelationInterceptor> muleMessageADGUIDCorrelationInterceptorMembersInjector,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
    // Returns the factory typed as the Dagger Factory interface, with the same assertion checks as
    // the constructor.
    return new MuleMessageADGUIDCorrelationInterceptor_Factory(muleMessageADGUIDCorrelationInterceptorMembersInjector, schedulerManagerProvider, configManagerProvider, threadLocalManagerProvider, traceContextConfigurationProvider);
  }
}
