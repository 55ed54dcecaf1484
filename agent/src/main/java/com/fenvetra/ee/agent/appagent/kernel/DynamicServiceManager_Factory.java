/*
 * Dagger factory that assembles a DynamicServiceManager from nine injected dependencies, among
 * them the command file processor, the jar parser, the MBean manager, the scheduler manager and
 * the configuration sources. The constructor stores one Provider per dependency. get() resolves
 * each Provider and passes the results positionally to the DynamicServiceManager constructor, and
 * create() is a static wrapper around this factory's constructor.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services.DataPipelineConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DynamicServiceManager_Factory implements Factory<DynamicServiceManager> {
  /**
   * Providers are held instead of resolved values, so no dependency is obtained until get() runs.
   */
  private final Provider<DynamicServiceManagerCommandFileProcessor> commFileProcessorProvider;
  private final Provider<DynamicServiceJarParser> dynamicServiceJarParserProvider;
  private final Provider<DynamicServiceMBeanManager> beanManagerProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<JMXServiceConfig> jmxServiceConfigProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IJava9Util> java9UtilProvider;
  private final Provider<IAgentInstallManager> installManagerProvider;
  private final Provider<DataPipelineConfiguration> dataPipelineConfigurationProvider;

  /**
   * Each assert runs only when the JVM has assertions enabled. Without them, a null provider is
   * stored and shows up as a NullPointerException at the first get() call.
   */
  public DynamicServiceManager_Factory(Provider<DynamicServiceManagerCommandFileProcessor> commFileProcessorProvider, Provider<DynamicServiceJarParser> dynamicServiceJarParserProvider, Provider<DynamicServiceMBeanManager> beanManagerProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<JMXServiceConfig> jmxServiceConfigProvider, Provider<IConfigManager> configManagerProvider, Provider<IJava9Util> java9UtilProvider, Provider<IAgentInstallManager> installManagerProvider, Provider<DataPipelineConfiguration> dataPipelineConfigurationProvider) {  
    assert commFileProcessorProvider != null;
    this.commFileProcessorProvider = commFileProcessorProvider;
    assert dynamicServiceJarParserProvider != null;
    this.dynamicServiceJarParserProvider = dynamicServiceJarParserProvider;
    assert beanManagerProvider != null;
    this.beanManagerProvider = beanManagerProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert jmxServiceConfigProvider != null;
    this.jmxServiceConfigProvider = jmxServiceConfigProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert java9UtilProvider != null;
    this.java9UtilProvider = java9UtilProvider;
    assert installManagerProvider != null;
    this.installManagerProvider = installManagerProvider;
    assert dataPipelineConfigurationProvider != null;
    this.dataPipelineConfigurationProvider = dataPipelineConfigurationProvider;
  }

  @Override
  public DynamicServiceManager get() {  
    // Every call asks each provider again, so the manager receives whatever each provider yields
    // at that moment. Java evaluates the arguments left to right, so the providers are resolved in
    // exactly the order listed. The order is positional and must follow the DynamicServiceManager
    // constructor's parameter order.
    return new DynamicServiceManager(commFileProcessorProvider.get(), dynamicServiceJarParserProvider.get(), beanManagerProvider.get(), schedulerManagerProvider.get(), jmxServiceConfigProvider.get(), configManagerProvider.get(), java9UtilProvider.get(), installManagerProvider.get(), dataPipelineConfigurationProvider.get());
  }

  /**
   * Static entry point that takes the same nine providers in the same order as the constructor and
   * adds no checks of its own.
   */
  public static Factory<DynamicServiceManager> create(Provider<DynamicServiceManagerCommandFileProcessor> commFileProcessorProvider, Provider<DynamicServiceJarParser> dynamicServiceJarParserProvider, Provider<DynamicServiceMBeanManager> beanManagerProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<JMXServiceConfig> jmxServiceConfigProvider, Provider<IConfigManager> configManagerProvider, Provider<IJava9Util> java9UtilProvider, Provider<IAgentInstallManager> installManagerProvider, Provider<DataPipelineConfiguration> dataPipelineConfigurationProvider) {  
    return new DynamicServiceManager_Factory(commFileProcessorProvider, dynamicServiceJarParserProvider, beanManagerProvider, schedulerManagerProvider, jmxServiceConfigProvider, configManagerProvider, java9UtilProvider, installManagerProvider, dataPipelineConfigurationProvider);
  }
}
