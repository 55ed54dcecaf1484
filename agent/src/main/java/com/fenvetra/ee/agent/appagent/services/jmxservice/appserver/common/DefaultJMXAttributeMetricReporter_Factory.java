/*
 * Dagger factory that builds a DefaultJMXAttributeMetricReporter from nine providers and then runs
 * a members injector on the new object. The constructor only stores the injector and the
 * providers. get() asks each provider for one value, constructs the reporter with those values,
 * and passes it to MembersInjectors.injectMembers, so any field or method injection happens after
 * the constructor has run. Each get() call makes a new reporter and calls every provider again;
 * whether a provider hands back a shared instance is up to that provider. create() is a static
 * shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.QueryHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DefaultJMXAttributeMetricReporter_Factory implements Factory<DefaultJMXAttributeMetricReporter> {
  /**
   * Applied to each reporter after it is built; the constructor arguments come from the providers
   * below.
   */
  private final MembersInjector<DefaultJMXAttributeMetricReporter> defaultJMXAttributeMetricReporterMembersInjector;

  private final Provider<JMXMetricRepository> jmxMetricRepositoryProvider;

  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  private final Provider<QueryHandler> queryHandlerProvider;

  private final Provider<JMXMetricReporterHelper> ijmxReporterHelperProvider;

  private final Provider<ManagedObjectFactory> managedObjectFactoryProvider;

  private final Provider<JMXMBeanHelper> jmxmBeanHelperProvider;

  private final Provider<JMXServiceConfig> jmxServiceConfigProvider;

  private final Provider<JMXDomainsFinder> jmxDomainsFinderProvider;

  private final Provider<JMXMetricValueUtility> jmxMetricValueUtilityProvider;

  public DefaultJMXAttributeMetricReporter_Factory(MembersInjector<DefaultJMXAttributeMetricReporter> defaultJMXAttributeMetricReporterMembersInjector, Provider<JMXMetricRepository> jmxMetricRepositoryProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<QueryHandler> queryHandlerProvider, Provider<JMXMetricReporterHelper> ijmxReporterHelperProvider, Provider<ManagedObjectFactory> managedObjectFactoryProvider, Provider<JMXMBeanHelper> jmxmBeanHelperProvider, Provider<JMXServiceConfig> jmxServiceConfigProvider, Provider<JMXDomainsFinder> jmxDomainsFinderProvider, Provider<JMXMetricValueUtility> jmxMetricValueUtilityProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored as is and fails with a NullPointerException at the first get().
    assert defaultJMXAttributeMetricReporterMembersInjector != null;
    this.defaultJMXAttributeMetricReporterMembersInjector = defaultJMXAttributeMetricReporterMembersInjector;
    assert jmxMetricRepositoryProvider != null;
    this.jmxMetricRepositoryProvider = jmxMetricRepositoryProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert queryHandlerProvider != null;
    this.queryHandlerProvider = queryHandlerProvider;
    assert ijmxReporterHelperProvider != null;
    this.ijmxReporterHelperProvider = ijmxReporterHelperProvider;
    assert managedObjectFactoryProvider != null;
    this.managedObjectFactoryProvider = managedObjectFactoryProvider;
    assert jmxmBeanHelperProvider != null;
    this.jmxmBeanHelperProvider = jmxmBeanHelperProvider;
    assert jmxServiceConfigProvider != null;
    this.jmxServiceConfigProvider = jmxServiceConfigProvider;
    assert jmxDomainsFinderProvider != null;
    this.jmxDomainsFinderProvider = jmxDomainsFinderProvider;
    assert jmxMetricValueUtilityProvider != null;
    this.jmxMetricValueUtilityProvider = jmxMetricValueUtilityProvider;
  }

  @Override public DefaultJMXAttributeMetricReporter get() {
    // Arguments are evaluated left to right, so the providers are called in this order; their
    // order must match the parameter order of the DefaultJMXAttributeMetricReporter constructor,
    // and the injector only ever sees a fully constructed object.
    return MembersInjectors.injectMembers(defaultJMXAttributeMetricReporterMembersInjector, new DefaultJMXAttributeMetricReporter(jmxMetricRepositoryProvider.get(), schedulerManagerProvider.get(), queryHandlerProvider.get(), ijmxReporterHelperProvider.get(), managedObjectFactoryProvider.get(), jmxmBeanHelperProvider.get(), jmxServiceConfigProvider.get(), jmxDomainsFinderProvider.get(), jmxMetricValueUtilityProvider.get()));
  }

  /**
   * Same as calling the constructor, but hands the result back typed as the Factory interface.
   */
  public static Factory<DefaultJMXAttributeMetricReporter> create(MembersInjector<DefaultJMXAttributeMetricReporter> defaultJMXAttributeMetricReporterMembersInjector, Provider<JMXMetricRepository> jmxMetricRepositoryProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<QueryHandler> queryHandlerProvider, Provider<JMXMetricReporterHelper> ijmxReporterHelperProvider, Provider<ManagedObjectFactory> managedObjectFactoryProvider, Provider<JMXMBeanHelper> jmxmBeanHelperProvider, Provider<JMXServiceConfig> jmxServiceConfigProvider, Provider<JMXDomainsFinder> jmxDomainsFinderProvider, Provider<JMXMetricValueUtility> jmxMetricValueUtilityProvider) {  
    return new DefaultJMXAttributeMetricReporter_Factory(defaultJMXAttributeMetricReporterMembersInjector, jmxMetricRepositoryProvider, schedulerManagerProvider, queryHandlerProvider, ijmxReporterHelperProvider, managedObjectFactoryProvider, jmxmBeanHelperProvider, jmxServiceConfigProvider, jmxDomainsFinderProvider, jmxMetricValueUtilityProvider);
  }
}
