package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.java9.Java9Module;
import com.fenvetra.ee.agent.appagent.java9.Java9Module_GetJava9PermissionObtainerFactory;
import com.fenvetra.ee.agent.appagent.java9.Java9Module_GetJava9UtilFactory;
import com.fenvetra.ee.agent.appagent.java9.Java9PermissionObtainer;
import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory_Factory;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler_Factory;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventSender;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventSender_Factory;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricGenerationServiceFactory_Factory;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.custom.interceptors.CustomRuleApplier;
import com.fenvetra.ee.agent.appagent.kernel.custom.interceptors.IGlassfishLifecycleEventsRuleApplier;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRESTRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentDelegateBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoaderProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.appagent.management.cpu.CPUUsageProvider;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformationModule;
import com.fenvetra.ee.agent.appagent.services.bciengine.NoopClassLoaderProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.BaseMBeanServerReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXEventGenerator;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.QueryHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.DefaultJMXAttributeMetricReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXAttributeDefinitionCacheConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXAttributeDefinitionFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMBeanHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricReporterHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRepository;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRuleFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricValueUtility;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ServerMBeanManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereJMXAttributeMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereMBeanServerChecker;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSpherePMIMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereUtil;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.JVMMetricReporterFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.transientoperations.JMXTransientOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.management.JVMClassLoadingInfoProvider;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTDataLifecycleManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DebugInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationDelegator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTContextFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityConsumerPOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityConsumerReadInitTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityConsumerReadStartTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInterceptorContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityLoopEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityProcessingLoopInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityProducerMultiExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityProducerOutgoingCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomExitPointDefinitionManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InfoPointRateLimitManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InfoPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InformationPointConfiguration;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.resolver.CustomRuleResolver;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.version.determiner.TomcatVersionDeterminer;
import com.fenvetra.ee.util.reflect.AgentReflectionUtility;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.lang.instrument.Instrumentation;

import javax.inject.Provider;

// Generated component that wires the kernel's providers together through a builder, exposes
// getters for the kernel services, and holds the inner service component with its provider fields.
public final class DaggerAgentKernelComponent implements AgentKernelComponent {

    private Provider<IAgentInstallManager> getInstallManagerProvider;
    private Provider<IAgentSchedulerManager> getAgentSchedulerManagerProvider;
    private Provider<AgentKernel> getKernelProvider;
    private Provider<IConfigurationChannel> getConfigurationChannelProvider;
    private Provider<EventGenerationServiceFactory> eventGenerationServiceFactoryProvider;
    private Provider<EventSender> eventSenderProvider;
    private Provider<EventHandler> eventHandlerProvider;
    private Provider<IConfigManager> getConfigManagerProvider;
    private Provider<IAgentDisableManager> getAgentDisableManagerProvider;
    private Provider<IAgentDelegate> getAgentDelegateProvider;
    private Provider<MetricGenerationServiceFactory> metricGenerationServiceFactoryProvider;
    private Provider<MetricHandler> getMetricHandlerProvider;
    private Provider<MetricAndEventReporter> metricAndEventReporterProvider;
    private Provider<Java9PermissionObtainer> getJava9PermissionObtainerProvider;
    private Provider<IJava9Util> getJava9UtilProvider;
    private Provider<SensitiveDataScrubber> getDataScrubberProvider;
    private Provider<AgentReflectionUtility> getAgentReflectionUtilityProvider;
    private Provider<Instrumentation> getInstrumentationProvider;
    private Provider<IAgentProperties> getAgentPropertiesProvider;
    private Provider<IAgentEnvironment> getAgentEnvironmentProvider;
    private Provider<IAgentDelegateBase> getAgentDelegateBaseProvider;
    private Provider<IAgentRESTRequestFactory> getAgentRESTRequestFactoryProvider;
    private Provider<IJavaAgent> getJavaAgentProvider;

    private final Java9Module java9Module;

    private DaggerAgentKernelComponent(Builder builder) {
        assert builder != null;
        initialize(builder);
        this.java9Module = builder.java9Module;
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        this.getInstallManagerProvider = DoubleCheck.provider(AgentKernel_GetInstallManagerFactory.create(builder.agentKernel));
        this.getAgentSchedulerManagerProvider = DoubleCheck.provider(AgentKernel_GetAgentSchedulerManagerFactory.create(builder.agentKernel));
        this.getKernelProvider = DoubleCheck.provider(AgentKernel_GetKernelFactory.create(builder.agentKernel));
        this.getConfigurationChannelProvider = DoubleCheck.provider(AgentKernel_GetConfigurationChannelFactory.create(builder.agentKernel));
        this.eventGenerationServiceFactoryProvider = DoubleCheck.provider(EventGenerationServiceFactory_Factory.create(getAgentSchedulerManagerProvider, getConfigurationChannelProvider));
        this.eventSenderProvider = DoubleCheck.provider(EventSender_Factory.create(getConfigurationChannelProvider));
        this.eventHandlerProvider = DoubleCheck.provider(EventHandler_Factory.create(eventGenerationServiceFactoryProvider, eventSenderProvider));
        this.getConfigManagerProvider = DoubleCheck.provider(AgentKernel_GetConfigManagerFactory.create(builder.agentKernel));
        this.getAgentDisableManagerProvider = DoubleCheck.provider(AgentKernel_GetAgentDisableManagerFactory.create(builder.agentKernel));
        this.getAgentDelegateProvider = DoubleCheck.provider(AgentKernel_GetAgentDelegateFactory.create(builder.agentKernel));
        this.metricGenerationServiceFactoryProvider = DoubleCheck.provider(MetricGenerationServiceFactory_Factory.create(getConfigManagerProvider, eventGenerationServiceFactoryProvider, getAgentSchedulerManagerProvider, getAgentDisableManagerProvider, getAgentDelegateProvider));
        this.getMetricHandlerProvider = DoubleCheck.provider(AgentKernel_GetMetricHandlerFactory.create(builder.agentKernel, metricGenerationServiceFactoryProvider));
        this.metricAndEventReporterProvider = DoubleCheck.provider(MetricAndEventReporter_Factory.create(getMetricHandlerProvider, eventHandlerProvider));
        this.getJava9PermissionObtainerProvider = DoubleCheck.provider(Java9Module_GetJava9PermissionObtainerFactory.create(builder.java9Module));
        this.getJava9UtilProvider = Java9Module_GetJava9UtilFactory.create(builder.java9Module);
        this.getDataScrubberProvider = DoubleCheck.provider(AgentKernel_GetDataScrubberFactory.create(builder.agentKernel));
        this.getAgentReflectionUtilityProvider = DoubleCheck.provider(AgentKernel_GetAgentReflectionUtilityFactory.create(builder.agentKernel));
        this.getInstrumentationProvider = AgentKernel_GetInstrumentationFactory.create(builder.agentKernel);
        this.getAgentPropertiesProvider = DoubleCheck.provider(AgentKernel_GetAgentPropertiesFactory.create(builder.agentKernel));
        this.getAgentEnvironmentProvider = DoubleCheck.provider(AgentKernel_GetAgentEnvironmentFactory.create(builder.agentKernel));
        this.getAgentDelegateBaseProvider = DoubleCheck.provider(AgentKernel_GetAgentDelegateBaseFactory.create(builder.agentKernel));
        this.getAgentRESTRequestFactoryProvider = DoubleCheck.provider(AgentKernel_GetAgentRESTRequestFactoryFactory.create(builder.agentKernel));
        this.getJavaAgentProvider = DoubleCheck.provider(AgentKernel_GetJavaAgentFactory.create(builder.agentKernel));
    }

    @Override
    public IAgentInstallManager getInstallManager() {
        return getInstallManagerProvider.get();
    }

    @Override
    public IAgentSchedulerManager getSchedulerManager() {
        return getAgentSchedulerManagerProvider.get();
    }

    @Override
    public AgentKernel getKernel() {
        return getKernelProvider.get();
    }

    @Override
    public EventHandler getEventHandler() {
        return eventHandlerProvider.get();
    }

    @Override
    public MetricHandler getMetricHandler() {
        return getMetricHandlerProvider.get();
    }

    @Override
    public MetricAndEventReporter getMetricAndEventReporter() {
        return metricAndEventReporterProvider.get();
    }

    @Override
    public Java9PermissionObtainer getJava9PermissionObtainer() {
        return getJava9PermissionObtainerProvider.get();
    }

    @Override
    public IJava9Util getJava9Util() {
        return getJava9UtilProvider.get();
    }

    @Override
    public ServiceComponent getServiceComponent(LifeCycleManager lifeCycleManager) {
        return new ServiceComponentImpl(lifeCycleManager);
    }

    public static final class Builder {
        private AgentKernel agentKernel;
        private Java9Module java9Module;

        private Builder() {
        }

        public AgentKernelComponent build() {
            if (agentKernel == null) {
                throw new IllegalStateException(AgentKernel.class.getCanonicalName() + " must be set");
            }
            if (java9Module == null) {
                throw new IllegalStateException(Java9Module.class.getCanonicalName() + " must be set");
            }
            return new DaggerAgentKernelComponent(this);
        }

        public Builder withAgentKernel(AgentKernel agentKernel) {
            this.agentKernel = Preconditions.checkNotNull(agentKernel);
            return this;
        }

        public Builder withJava9Module(Java9Module java9Module) {
            this.java9Module = Preconditions.checkNotNull(java9Module);
            return this;
        }
    }

    private final class ServiceComponentImpl implements ServiceComponent {
        private final LifeCycleManager lifeCycleManager;
        private final ClassTransformationModule classTransformationModule;

        private Provider<JMXMBeanHelper> jMXMBeanHelperProvider;
        private Provider<WebSphereMBeanServerChecker> webSphereMBeanServerCheckerProvider;
        private Provider<NoopClassLoaderProvider> noopClassLoaderProvider;
        private Provider<IClassLoaderProvider> getClassLoaderProvider;
        private Provider<WebSphereUtil> webSphereUtilProvider;
        private Provider<JMXDomainsFinder> jMXDomainsFinderProvider;
        private Provider<JMXTransientOperationsHandler> jMXTransientOperationsHandlerProvider;
        private Provider<JMXServiceConfig> jMXServiceConfigProvider;
        private Provider<JMXMetricReporterHelper> jMXMetricReporterHelperProvider;
        private Provider<IBCIEngineService> getBCIEngineServiceProvider;
        private Provider<IGlassfishLifecycleEventsRuleApplier> getGlassfishLifecycleEventsRuleApplierProvider;
        private Provider<IMemoryUsageProvider> getMemoryUsageProvider;
        private Provider<CPUUsageProvider> cPUUsageProvider;
        private Provider<JVMMetricReporterFactory> jVMMetricReporterFactoryProvider;
        private Provider<JMXAttributeDefinitionCacheConfig> jMXAttributeDefinitionCacheConfigProvider;
        private Provider<JMXAttributeDefinitionFactory> jMXAttributeDefinitionFactoryProvider;
        private Provider<JMXMetricRuleFactory> jMXMetricRuleFactoryProvider;
        private Provider<JMXMetricRepository> jMXMetricRepositoryProvider;
        private Provider<QueryHandler> queryHandlerProvider;
        private Provider<ManagedObjectFactory> managedObjectFactoryProvider;
        private Provider<JMXMetricValueUtility> jMXMetricValueUtilityProvider;
        private Provider<DefaultJMXAttributeMetricReporter> defaultJMXAttributeMetricReporterProvider;
        private Provider<WebSphereJMXAttributeMetricsReporter> webSphereJMXAttributeMetricsReporterProvider;
        private Provider<WebSpherePMIMetricsReporter> webSpherePMIMetricsReporterProvider;
        private Provider<IAgentEventDataHandler> getAgentEventHandlerProvider;
        private Provider<JMXEventGenerator> jMXEventGeneratorProvider;
        private Provider<BaseMBeanServerReporter> baseMBeanServerReporterProvider;
        private Provider<ServerMBeanManager> serverMBeanManagerProvider;
        private Provider<JMXService> jMXServiceProvider;
        private Provider<BTDataLifecycleManager> bTDataLifecycleManagerProvider;
        private Provider<DynamicRulesManager> dynamicRulesManagerProvider;
        private Provider<JVMClassLoadingInfoProvider> jVMClassLoadingInfoProvider;
        private Provider<IJava9Util> getJava9UtilProvider;
        private Provider<TomcatVersionDeterminer> tomcatVersionDeterminerProvider;
        private Provider<BCIFixerService> bCIFixerServiceProvider;
        private Provider<CustomRuleResolver> customRuleResolverProvider;
        private Provider<DebugInterceptor> debugInterceptorProvider;
        private Provider<CustomRuleApplier> customRuleApplierProvider;
        private Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider;
        private Provider<ActivityInProcessProducerInterceptor> activityInProcessProducerInterceptorProvider;
        private Provider<ActivityProducerOutgoingCorrelationInterceptor> activityProducerOutgoingCorrelationInterceptorProvider;
        private Provider<ActivityProducerMultiExitInterceptor> activityProducerMultiExitInterceptorProvider;
        private Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;
        private Provider<ActivityInProcessConsumerInterceptor> activityInProcessConsumerInterceptorProvider;
        private Provider<ActivityConsumerReadStartTransactionInterceptor> activityConsumerReadStartTransactionInterceptorProvider;
        private Provider<ActivityMarkerInterceptor> activityMarkerInterceptorProvider;
        private Provider<ActivityConsumerReadInitTransactionInterceptor> activityConsumerReadInitTransactionInterceptorProvider;
        private Provider<ActivityLoopEntryPointInterceptor> activityLoopEntryPointInterceptorProvider;
        private Provider<ActivityProcessingLoopInterceptor> activityProcessingLoopInterceptorProvider;
        private Provider<ActivityConsumerPOJOEntryPointInterceptor> activityConsumerPOJOEntryPointInterceptorProvider;
        private Provider<ActivityInterceptorContainer> activityInterceptorContainerProvider;
        private Provider<CustomActivityRuleApplier> customActivityRuleApplierProvider;
        private Provider<EUMRuleApplier> eUMRuleApplierProvider;
        private Provider<ITransactionSnapshotService> getSnapshotServiceProvider;
        private Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider;
        private Provider<ETELatencyCorrelationProperty> eTELatencyCorrelationPropertyProvider;
        private Provider<ETELatencyCorrelationDelegator> eTELatencyCorrelationDelegatorProvider;
        private Provider<BTContextFactory> bTContextFactoryProvider;
        private Provider<ThreadLocalManager> threadLocalManagerProvider;
        private Provider<InfoPointRateLimitManager> infoPointRateLimitManagerProvider;
        private Provider<InformationPointConfiguration> informationPointConfigurationProvider;
        private Provider<InfoPointRuleApplier> infoPointRuleApplierProvider;
    }

}
