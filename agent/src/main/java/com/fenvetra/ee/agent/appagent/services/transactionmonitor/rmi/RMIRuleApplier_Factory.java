/*
 * Builds RMIRuleApplier instances for the Dagger dependency graph from three injected providers:
 * the RMI configuration, the Spring RMI client correlation interceptor and the JRMP exit-point
 * interceptor. The providers are stored at construction and only resolved when get() runs. So each
 * get() call asks every provider again and returns a new RMIRuleApplier, and whether the three
 * dependencies are shared between those instances is up to the providers themselves.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.spring.SpringRMIClientCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.JRMPExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.RMIConfiguration;

import dagger.internal.Factory;

import javax.inject.Provider;

public final  class RMIRuleApplier_Factory implements Factory<RMIRuleApplier>
{
  private final Provider<RMIConfiguration> configurationProvider;

  private final Provider<SpringRMIClientCorrelationInterceptor> springRMIClientCorrelationInterceptorProvider;

  private final Provider<JRMPExitPointInterceptor> jrmpExitPointInterceptorProvider;

  public RMIRuleApplier_Factory(Provider<RMIConfiguration> configurationProvider, Provider<SpringRMIClientCorrelationInterceptor> springRMIClientCorrelationInterceptorProvider, Provider<JRMPExitPointInterceptor> jrmpExitPointInterceptorProvider)
  {
    // These asserts reject a null provider only when the JVM runs with assertions enabled;
    // otherwise a null provider shows up later, as a NullPointerException inside get().
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
    assert springRMIClientCorrelationInterceptorProvider != null;
    this.springRMIClientCorrelationInterceptorProvider = springRMIClientCorrelationInterceptorProvider;
    assert jrmpExitPointInterceptorProvider != null;
    this.jrmpExitPointInterceptorProvider = jrmpExitPointInterceptorProvider;
  }

  @Override
  public RMIRuleApplier get()
  {    
    return new RMIRuleApplier(configurationProvider.get(), springRMIClientCorrelationInterceptorProvider.get(), jrmpExitPointInterceptorProvider.get());
  }
  
  /**
   * Static shorthand for the constructor, typed as the Factory interface so callers need not name
   * this class.
   */
  public static Factory<RMIRuleApplier> create(Provider<RMIConfiguration> configurationProvider, Provider<SpringRMIClientCorrelationInterceptor> springRMIClientCorrelationInterceptorProvider, Provider<JRMPExitPointInterceptor> jrmpExitPointInterceptorProvider)
  {  
    return new RMIRuleApplier_Factory(configurationProvider, springRMIClientCorrelationInterceptorProvider, jrmpExitPointInterceptorProvider);
  }
}
