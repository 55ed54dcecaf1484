/*
 * Creates BaseMBeanServerReporter instances from ten injected providers, one per constructor
 * argument. The constructor only stores the providers and fetches nothing. Each get() call then
 * asks every provider once, in the order of the reporter's constructor parameters, and returns a
 * new reporter. Whether two reporters share a dependency is decided by that dependency's provider,
 * not here. The static create() builds a factory from the same ten providers and returns it typed
 * as the Factory interface.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.DefaultJMXAttributeMetricReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricReporterHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRepository;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricValueUtility;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereJMXAttributeMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSpherePMIMetricsReporter;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Apart from its final provider references this class keeps no state, so one factory can be asked
 * for reporters again and again, and each get() builds a separate BaseMBeanServerReporter.
 */
public final class BaseMBeanServerReporter_Factory implements Factory<BaseMBeanServerReporter> {
  /**
   * Each field keeps a provider rather than a resolved object, so no dependency is created until a
   * reporter is actually built.
   */
  private final Provider<JMXMetricReporterHelper> reporterHelperProvider;

  private final Provider<JMXMetricRepository> jmxMetricRepositoryProvider;

  private final Provider<DefaultJMXAttributeMetricReporter> defaultAttributeReporterProvider;

  private final Provider<WebSphereJMXAttributeMetricsReporter> webSphereMBeanAttributeReporterProvider;

  private final Provider<WebSpherePMIMetricsReporter> webSpherePMIMetricReporterProvider;

  private final Provider<ManagedObjectFactory> managedObjectFactoryProvider;

  private final Provider<JMXEventGenerator> jmxEventGeneratorProvider;

  private final Provider<JMXServiceConfig> jmxServiceConfigProvider;

  private final Provider<JMXDomainsFinder> jmxDomainsFinderProvider;

  private final Provider<JMXMetricValueUtility> jmxMetricValueUtilityProvider;

  /**
   * The assert statements reject a null provider only when the JVM runs with assertions enabled;
   * otherwise the null is stored and fails with a NullPointerException the first time get() calls
   * it.
   */
  public BaseMBeanServerReporter_Factory(
      Provider<JMXMetricReporterHelper> reporterHelperProvider,
      Provider<JMXMetricRepository> jmxMetricRepositoryProvider,
      Provider<DefaultJMXAttributeMetricReporter> defaultAttributeReporterProvider,
      Provider<WebSphereJMXAttributeMetricsReporter> webSphereMBeanAttributeReporterProvider,
      Provider<WebSpherePMIMetricsReporter> webSpherePMIMetricReporterProvider,
      Provider<ManagedObjectFactory> managedObjectFactoryProvider,
      Provider<JMXEventGenerator> jmxEventGeneratorProvider,
      Provider<JMXServiceConfig> jmxServiceConfigProvider,
      Provider<JMXDomainsFinder> jmxDomainsFinderProvider,
      Provider<JMXMetricValueUtility> jmxMetricValueUtilityProvider) {  
    assert reporterHelperProvider != null;
    this.reporterHelperProvider = reporterHelperProvider;  
    assert jmxMetricRepositoryProvider != null;
    this.jmxMetricRepositoryProvider = jmxMetricRepositoryProvider;  
    assert defaultAttributeReporterProvider != null;
    this.defaultAttributeReporterProvider = defaultAttributeReporterProvider;  
    assert webSphereMBeanAttributeReporterProvider != null;
    this.webSphereMBeanAttributeReporterProvider = webSphereMBeanAttributeReporterProvider;  
    assert webSpherePMIMetricReporterProvider != null;
    this.webSpherePMIMetricReporterProvider = webSpherePMIMetricReporterProvider;  
    assert managedObjectFactoryProvider != null;
    this.managedObjectFactoryProvider = managedObjectFactoryProvider;  
    assert jmxEventGeneratorProvider != null;
    this.jmxEventGeneratorProvider = jmxEventGeneratorProvider;  
    assert jmxServiceConfigProvider != null;
    this.jmxServiceConfigProvider = jmxServiceConfigProvider;  
    assert jmxDomainsFinderProvider != null;
    this.jmxDomainsFinderProvider = jmxDomainsFinderProvider;  
    assert jmxMetricValueUtilityProvider != null;
    this.jmxMetricValueUtilityProvider = jmxMetricValueUtilityProvider;
  }

  @Override
  public BaseMBeanServerReporter get() {  
    // Arguments are passed by position, so this list must follow the BaseMBeanServerReporter
    // constructor's parameter order. Java evaluates them left to right, so the providers are
    // called in this order, and a provider that throws stops every provider after it from being
    // called.
    return new BaseMBeanServerReporter(
        reporterHelperProvider.get(),
        jmxMetricRepositoryProvider.get(),
        defaultAttributeReporterProvider.get(),
        webSphereMBeanAttributeReporterProvider.get(),
        webSpherePMIMetricReporterProvider.get(),  
        managedObjectFactoryProvider.get(),
        jmxEventGeneratorProvider.get(),
        jmxServiceConfigProvider.get(),
        jmxDomainsFinderProvider.get(),
        jmxMetricValueUtilityProvider.get());
  }

  /**
   * Returns a new factory on every call, so a caller that needs one shared factory must keep the
   * result itself. The providers pass unchanged through the constructor and its assert checks.
   */
  public static Factory<BaseMBeanServerReporter> create(
      Provider<JMXMetricReporterHelper> reporterHelperProvider,
      Provider<JMXMetricRepository> jmxMetricRepositoryProvider,
      Provider<DefaultJMXAttributeMetricReporter> defaultAttributeReporterProvider,
      Provider<WebSphereJMXAttributeMetricsReporter> webSphereMBeanAttributeReporterProvider,
      Provider<WebSpherePMIMetricsReporter> webSpherePMIMetricReporterProvider,
      Provider<ManagedObjectFactory> managedObjectFactoryProvider,
      Provider<JMXEventGenerator> jmxEventGeneratorProvider,
      Provider<JMXServiceConfig> jmxServiceConfigProvider,
      Provider<JMXDomainsFinder> jmxDomainsFinderProvider,
      Provider<JMXMetricValueUtility> jmxMetricValueUtilityProvider) {  
    return new BaseMBeanServerReporter_Factory(
        reporterHelperProvider,
        jmxMetricRepositoryProvider,
        defaultAttributeReporterProvider,
        webSphereMBeanAttributeReporterProvider,
        webSpherePMIMetricReporterProvider,
        managedObjectFactoryProvider,
        jmxEventGeneratorProvider,
        jmxServiceConfigProvider,
        jmxDomainsFinderProvider,
        jmxMetricValueUtilityProvider);
  }
}
