/*
 * Dagger factory that builds WebSphereJMXAttributeMetricsReporter instances. It holds one provider
 * per constructor argument plus a members injector. On each get() it pulls a fresh value from
 * every provider, calls the constructor with them, and then runs member injection on the result.
 * The static create method is the entry point that wiring code uses to obtain the factory.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMBeanHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricReporterHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRepository;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricValueUtility;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WebSphereJMXAttributeMetricsReporter_Factory implements Factory<WebSphereJMXAttributeMetricsReporter> {
  /**
   * Applied after construction, so any field or method injection on the reporter sees a fully
   * constructed object.
   */
  private final MembersInjector<WebSphereJMXAttributeMetricsReporter> webSphereJMXAttributeMetricsReporterMembersInjector;
  /**
   * Each provider is queried on every get() call, so whether dependencies are shared depends on
   * how each provider is scoped, not on this factory.
   */
  private final Provider<JMXMetricRepository> jmxMetricRepositoryProvider;
  private final Provider<JMXMetricReporterHelper> jmxReporterHelperProvider;
  private final Provider<JMXMBeanHelper> jmxmBeanHelperProvider;
  private final Provider<JMXServiceConfig> jmxServiceConfigProvider;
  private final Provider<JMXDomainsFinder> jmxDomainsFinderProvider;
  private final Provider<JMXMetricValueUtility> jmxMetricValueUtilityProvider;
  private final Provider<WebSphereUtil> webSphereUtilProvider;

  /**
   * The null checks are Java assert statements, so they only run when assertions are enabled with
   * -ea; otherwise a null provider is stored and fails later inside get().
   */
  public WebSphereJMXAttributeMetricsReporter_Factory(MembersInjector<WebSphereJMXAttributeMetricsReporter> webSphereJMXAttributeMetricsReporterMembersInjector, Provider<JMXMetricRepository> jmxMetricRepositoryProvider, Provider<JMXMetricReporterHelper> jmxReporterHelperProvider, Provider<JMXMBeanHelper> jmxmBeanHelperProvider, Provider<JMXServiceConfig> jmxServiceConfigProvider, Provider<JMXDomainsFinder> jmxDomainsFinderProvider, Provider<JMXMetricValueUtility> jmxMetricValueUtilityProvider, Provider<WebSphereUtil> webSphereUtilProvider) {
    assert webSphereJMXAttributeMetricsReporterMembersInjector != null;
    this.webSphereJMXAttributeMetricsReporterMembersInjector = webSphereJMXAttributeMetricsReporterMembersInjector;
    assert jmxMetricRepositoryProvider != null;
    this.jmxMetricRepositoryProvider = jmxMetricRepositoryProvider;
    assert jmxReporterHelperProvider != null;
    this.jmxReporterHelperProvider = jmxReporterHelperProvider;
    assert jmxmBeanHelperProvider != null;
    this.jmxmBeanHelperProvider = jmxmBeanHelperProvider;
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
   * A new reporter is created on every call, with the seven providers read in constructor-argument
   * order; the same object is returned after members are injected.
   */
  @Override public WebSphereJMXAttributeMetricsReporter get() {
    return MembersInjectors.injectMembers(
      webSphereJMXAttributeMetricsReporterMembersInjector, new WebSphereJMXAttributeMetricsReporter(
        jmxMetricRepositoryProvider.get(), jmxReporterHelperProvider.get(), jmxmBeanHelperProvider.get(), jmxServiceConfigProvider.get(), jmxDomainsFinderProvider.get(), jmxMetricValueUtilityProvider.get(), webSphereUtilProvider.get()));
  }

  /**
   * Equivalent to calling the constructor, and the arguments must be given in the same order the
   * reporter's constructor takes them.
   */
  public static Factory<WebSphereJMXAttributeMetricsReporter> create(MembersInjector<WebSphereJMXAttributeMetricsReporter> webSphereJMXAttributeMetricsReporterMembersInjector, Provider<JMXMetricRepository> jmxMetricRepositoryProvider, Provider<JMXMetricReporterHelper> jmxReporterHelperProvider, Provider<JMXMBeanHelper> jmxmBeanHelperProvider, Provider<JMXServiceConfig> jmxServiceConfigProvider, Provider<JMXDomainsFinder> jmxDomainsFinderProvider, Provider<JMXMetricValueUtility> jmxMetricValueUtilityProvider, Provider<WebSphereUtil> webSphereUtilProvider) {  
    return new WebSphereJMXAttributeMetricsReporter_Factory(webSphereJMXAttributeMetricsReporterMembersInjector, jmxMetricRepositoryProvider, jmxReporterHelperProvider, jmxmBeanHelperProvider, jmxServiceConfigProvider, jmxDomainsFinderProvider, jmxMetricValueUtilityProvider, webSphereUtilProvider);
  }
}
