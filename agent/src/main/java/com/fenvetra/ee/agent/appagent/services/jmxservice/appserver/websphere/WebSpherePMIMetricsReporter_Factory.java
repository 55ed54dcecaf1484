/*
 * Dagger factory for WebSpherePMIMetricsReporter. It stores six dependency providers and a members
 * injector, then combines them on each get() by constructing the reporter and injecting its
 * members. The static create method wraps the constructor, and argument order must match the
 * reporter's constructor.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricReporterHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRepository;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricValueUtility;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * The factory itself keeps no cache, so any single-instance behaviour for the singleton reporter
 * has to come from how this factory is wrapped.
 */
public final class WebSpherePMIMetricsReporter_Factory implements Factory<WebSpherePMIMetricsReporter> {
  /**
   * Runs after the constructor finishes, on the object that get() will return.
   */
  private final MembersInjector<WebSpherePMIMetricsReporter> webSpherePMIMetricsReporterMembersInjector;
  private final Provider<JMXMetricRepository> jmxMetricRepositoryProvider;
  /**
   * Supplies the helper that the reporter stores and later hands to each per-server stats handler.
   */
  private final Provider<JMXMetricReporterHelper> reporterHelperProvider;
  private final Provider<JMXServiceConfig> jmxServiceConfigProvider;
  private final Provider<JMXDomainsFinder> jmxDomainsFinderProvider;
  private final Provider<JMXMetricValueUtility> jmxMetricValueUtilityProvider;
  private final Provider<WebSphereUtil> webSphereUtilProvider;

  /**
   * Each null check is an assert, which only takes effect when assertions are enabled; without
   * that, a null argument is accepted here and fails at the first get().
   */
  public WebSpherePMIMetricsReporter_Factory(MembersInjector<WebSpherePMIMetricsReporter> webSpherePMIMetricsReporterMembersInjector, Provider<JMXMetricRepository> jmxMetricRepositoryProvider, Provider<JMXMetricReporterHelper> reporterHelperProvider, Provider<JMXServiceConfig> jmxServiceConfigProvider, Provider<JMXDomainsFinder> jmxDomainsFinderProvider, Provider<JMXMetricValueUtility> jmxMetricValueUtilityProvider, Provider<WebSphereUtil> webSphereUtilProvider) {
    assert webSpherePMIMetricsReporterMembersInjector != null;
    this.webSpherePMIMetricsReporterMembersInjector = webSpherePMIMetricsReporterMembersInjector;
    assert jmxMetricRepositoryProvider != null;
    this.jmxMetricRepositoryProvider = jmxMetricRepositoryProvider;
    assert reporterHelperProvider != null;
    this.reporterHelperProvider = reporterHelperProvider;
    assert jmxServiceConfigProvider != null;
    this.jmxServiceConfigProvider = jmxServiceConfigProvider;
    assert jmxDomainsFinderProvider != null;
    this.jmxDomainsFinderProvider = jmxDomainsFinderProvider;
    assert jmxMetricValueUtilityProvider != null;
    this.jmxMetricValueUtilityProvider = jmxMetricValueUtilityProvider;
    assert webSphereUtilProvider != null;
    this.webSphereUtilProvider = webSphereUtilProvider;
  }

  /**
   * Every call reads each of the six providers once and builds a new reporter. Calling it twice
   * therefore gives two reporters, each with its own empty per-server handler map.
   */
  @Override public WebSpherePMIMetricsReporter get() {
    return MembersInjectors.injectMembers(
      webSpherePMIMetricsReporterMembersInjector, new WebSpherePMIMetricsReporter(
        jmxMetricRepositoryProvider.get(), reporterHelperProvider.get(), jmxServiceConfigProvider.get(), jmxDomainsFinderProvider.get(), jmxMetricValueUtilityProvider.get(), webSphereUtilProvider.get()));
  }

  /**
   * Returns a new factory on every call, unlike the enum-based checker factory, which always
   * returns its single constant.
   */
  public static Factory<WebSpherePMIMetricsReporter> create(MembersInjector<WebSpherePMIMetricsReporter> webSpherePMIMetricsReporterMembersInjector, Provider<JMXMetricRepository> jmxMetricRepositoryProvider, Provider<JMXMetricReporterHelper> reporterHelperProvider, Provider<JMXServiceConfig> jmxServiceConfigProvider, Provider<JMXDomainsFinder> jmxDomainsFinderProvider, Provider<JMXMetricValueUtility> jmxMetricValueUtilityProvider, Provider<WebSphereUtil> webSphereUtilProvider) {  
    return new WebSpherePMIMetricsReporter_Factory(webSpherePMIMetricsReporterMembersInjector, jmxMetricRepositoryProvider, reporterHelperProvider, jmxServiceConfigProvider, jmxDomainsFinderProvider, jmxMetricValueUtilityProvider, webSphereUtilProvider);
  }
}
