/*
 * Builds JMXService for the Dagger graph. get() asks each of its eleven providers for one
 * instance, passes them to the JMXService constructor in parameter order, then runs the members
 * injector on the new object and returns it. The factory keeps only providers and never a built
 * service, so every get() call constructs a new JMXService; whether its dependencies are shared
 * across calls is up to each provider. create() is a static shorthand for the constructor with
 * identical arguments.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.custom.interceptors.IGlassfishLifecycleEventsRuleApplier;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMBeanHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricReporterHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRepository;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ServerMBeanManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.JVMMetricReporterFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.transientoperations.JMXTransientOperationsHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JMXService_Factory implements Factory<JMXService> {
  /**
   * Applied after construction, so anything it injects is not yet set while the JMXService
   * constructor runs.
   */
  private final MembersInjector<JMXService> jMXServiceMembersInjector;

  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  private final Provider<JMXTransientOperationsHandler> jmxTransientOperationsHandlerProvider;

  /**
   * Supplies the JMXServiceConfig. When this provider builds a new one, that object's constructor
   * reads the "JMXService" properties, so the read happens during this factory's get().
   */
  private final Provider<JMXServiceConfig> jmxServiceConfigProvider;

  private final Provider<JMXMetricReporterHelper> reporterHelperProvider;

  private final Provider<IGlassfishLifecycleEventsRuleApplier>
      glassfishLifecycleEventsRuleApplierProvider;

  private final Provider<JVMMetricReporterFactory> jvmMetricReporterFactoryProvider;

  private final Provider<IConfigManager> configManagerProvider;

  /**
   * Provider fields are final and set once in the constructor. The factory holds no other state,
   * so one instance can serve repeated get() calls.
   */
  private final Provider<ServerMBeanManager> serverMBeanManagerProvider;

  private final Provider<JMXMetricRepository> jmxMetricRepositoryProvider;

  private final Provider<JMXMBeanHelper> jmxmBeanHelperProvider;

  private final Provider<IAgentInstallManager> installManagerProvider;

  /**
   * Parameter order matches create() and the order in which get() later calls the providers. Both
   * must change together with JMXService's constructor.
   */
  public JMXService_Factory(
      MembersInjector<JMXService> jMXServiceMembersInjector,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<JMXTransientOperationsHandler> jmxTransientOperationsHandlerProvider,
      Provider<JMXServiceConfig> jmxServiceConfigProvider,
      Provider<JMXMetricReporterHelper> reporterHelperProvider,
      Provider<IGlassfishLifecycleEventsRuleApplier> glassfishLifecycleEventsRuleApplierProvider,
      Provider<JVMMetricReporterFactory> jvmMetricReporterFactoryProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<ServerMBeanManager> serverMBeanManagerProvider,
      Provider<JMXMetricRepository> jmxMetricRepositoryProvider,
      Provider<JMXMBeanHelper> jmxmBeanHelperProvider,
      Provider<IAgentInstallManager> installManagerProvider) {
    // Assertions run only with -ea. Without it, a null provider is stored and first fails as a
    // NullPointerException inside get().
    assert jMXServiceMembersInjector != null;
    this.jMXServiceMembersInjector = jMXServiceMembersInjector;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert jmxTransientOperationsHandlerProvider != null;
    this.jmxTransientOperationsHandlerProvider = jmxTransientOperationsHandlerProvider;
    assert jmxServiceConfigProvider != null;
    this.jmxServiceConfigProvider = jmxServiceConfigProvider;
    assert reporterHelperProvider != null;
    this.reporterHelperProvider = reporterHelperProvider;
    assert glassfishLifecycleEventsRuleApplierProvider != null;
    this.glassfishLifecycleEventsRuleApplierProvider = glassfishLifecycleEventsRuleApplierProvider;
    assert jvmMetricReporterFactoryProvider != null;
    this.jvmMetricReporterFactoryProvider = jvmMetricReporterFactoryProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert serverMBeanManagerProvider != null;
    this.serverMBeanManagerProvider = serverMBeanManagerProvider;
    assert jmxMetricRepositoryProvider != null;
    this.jmxMetricRepositoryProvider = jmxMetricRepositoryProvider;
    assert jmxmBeanHelperProvider != null;
    this.jmxmBeanHelperProvider = jmxmBeanHelperProvider;
    assert installManagerProvider != null;
    this.installManagerProvider = installManagerProvider;
  }

  @Override
  public JMXService get() {
    // Java evaluates the arguments left to right, so the providers are called in the listed order,
    // from the scheduler manager first to the install manager last. If any provider throws,
    // JMXService is never constructed and member injection is skipped.
    return MembersInjectors.injectMembers(
        jMXServiceMembersInjector,
        new JMXService(
            schedulerManagerProvider.get(),
            jmxTransientOperationsHandlerProvider.get(),
            jmxServiceConfigProvider.get(),
            reporterHelperProvider.get(),
            glassfishLifecycleEventsRuleApplierProvider.get(),
            jvmMetricReporterFactoryProvider.get(),
            configManagerProvider.get(),
            serverMBeanManagerProvider.get(),
            jmxMetricRepositoryProvider.get(),
            jmxmBeanHelperProvider.get(),
            installManagerProvider.get()));
  }

  /**
   * Static entry point taking the same parameters, in the same order, as the constructor. It
   * returns the factory typed as Factory<JMXService>.
   */
  public static Factory<JMXService> create(
      MembersInjector<JMXService> jMXServiceMembersInjector,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<JMXTransientOperationsHandler> jmxTransientOperationsHandlerProvider,
      Provider<JMXServiceConfig> jmxServiceConfigProvider,
      Provider<JMXMetricReporterHelper> reporterHelperProvider,
      Provider<IGlassfishLifecycleEventsRuleApplier> glassfishLifecycleEventsRuleApplierProvider,
      Provider<JVMMetricReporterFactory> jvmMetricReporterFactoryProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<ServerMBeanManager> serverMBeanManagerProvider,
      Provider<JMXMetricRepository> jmxMetricRepositoryProvider,
      Provider<JMXMBeanHelper> jmxmBeanHelperProvider,
      Provider<IAgentInstallManager> installManagerProvider) {
    return new JMXService_Factory(
        jMXServiceMembersInjector,
        schedulerManagerProvider,
        jmxTransientOperationsHandlerProvider,
        jmxServiceConfigProvider,
        reporterHelperProvider,
        glassfishLifecycleEventsRuleApplierProvider,
        jvmMetricReporterFactoryProvider,
        configManagerProvider,
        serverMBeanManagerProvider,
        jmxMetricRepositoryProvider,
        jmxmBeanHelperProvider,
        installManagerProvider);
  }
}
