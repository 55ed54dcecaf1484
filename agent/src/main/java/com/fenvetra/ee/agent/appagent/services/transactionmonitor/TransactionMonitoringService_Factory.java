/*
 * Builds TransactionMonitoringService objects for Dagger's Factory interface out of 49 injected
 * providers, one per constructor argument of the service. The constructor, or the static create
 * method that forwards to it, only stores the providers and never asks any of them for a value.
 * Each later call to get pulls one value from every provider, in a fixed sequence, and passes them
 * positionally to a new TransactionMonitoringService. The only state is the set of final provider
 * references, so the one required call order is to build the factory before calling get, which may
 * then run any number of times.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.custom.interceptors.CustomRuleApplier;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.IMBeanRegistrationManager;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationDelegator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendDiscoveryConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AnalyticsConfigState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentDataProcessorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NewTransactionIdManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ToggleNodePropertyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.NewTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendDataCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppMetricPropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements Factory<TransactionMonitoringService>, so a dependency graph can hold it wherever a
 * Provider of the service is expected. It keeps no built service between calls; whether the graph
 * sees one shared service or a fresh one each time depends on how the graph wraps this factory,
 * not on code here.
 */
public final class TransactionMonitoringService_Factory implements Factory<TransactionMonitoringService> {
  /**
   * All 49 provider fields are final and assigned exactly once in the constructor. Their order
   * matches the constructor parameters, the arguments in get and the parameters of create; this
   * one is position 1 of 49, and a new dependency has to be added at the same position in all four
   * places.
   */
  private final Provider<IAgentDelegate> agentDelegateProvider;
  
  /**
   * BTDataLifecycleManager has no import, so it resolves to a class in this same package, as do
   * ExitPointDelegateContainer and EntryPointDelegateContainer further down.
   */
  private final Provider<BTDataLifecycleManager> lifecycleManagerProvider;
  
  private final Provider<CustomRuleApplier> customRuleApplierProvider;
  
  private final Provider<CustomActivityRuleApplier> customActivityRuleApplierProvider;
  
  private final Provider<EUMRuleApplier> eumRuleApplierProvider;
  
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;
  
  /**
   * Held by its interface type, so whichever implementation the graph binds to
   * ITransactionSnapshotService is what the service receives; this factory never sees the concrete
   * class.
   */
  private final Provider<ITransactionSnapshotService> snapshotServiceProvider;
  
  /**
   * Also typed by interface, like the config, scheduler, properties, event-data, MBean, disable
   * and metric-handler dependencies below; the binding decides the concrete object handed over.
   */
  private final Provider<IBCIEngineService> bciEngineProvider;
  
  private final Provider<BCIFixerService> bciFixerServiceProvider;
  
  private final Provider<DynamicRulesManager> dynamicRulesManagerProvider;
  
  private final Provider<IConfigManager> configManagerProvider;
  
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  
  private final Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider;
  
  private final Provider<IAgentProperties> agentPropertiesProvider;
  
  /**
   * Position 15 of 49; the field name is shortened compared with its
   * ETELatencyCorrelationDelegator type, so match by type, not by name, when wiring or reordering.
   */
  private final Provider<ETELatencyCorrelationDelegator> eteLatencyCorrDelegatorProvider;
  
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  
  private final Provider<SqlCacheHolder> sqlCacheHolderProvider;
  
  /**
   * The component, transaction and application metric reporters are three distinct types in
   * positions 18 to 20, so each needs its own binding; one reporter cannot stand in for another
   * here.
   */
  private final Provider<ComponentMetricReporter> componentMetricReporterProvider;
  
  private final Provider<TransactionMetricReporter> transactionMetricReporterProvider;
  
  private final Provider<ApplicationMetricReporter> applicationMetricReporterProvider;
  
  private final Provider<TransactionConfigChannel> transactionConfigChannelProvider;
  
  private final Provider<IAgentEventDataHandler> agentEventDataHandlerProvider;
  
  /**
   * Despite the generic name, this provider yields ExitPointDelegateContainer (position 23); the
   * entry-point container is a separate provider two fields later, and the two must not be
   * confused when editing.
   */
  private final Provider<ExitPointDelegateContainer> delegateContainerProvider;
  
  private final Provider<InlineTemplateManager> inlineTemplateManagerProvider;
  
  /**
   * Entry-point counterpart of delegateContainerProvider, passed at position 25 with
   * InlineTemplateManager between the two containers.
   */
  private final Provider<EntryPointDelegateContainer> entryPointDelegateContainerProvider;
  
  private final Provider<IMBeanRegistrationManager> mBeanRegistrationManagerProvider;
  
  private final Provider<IAgentDisableManager> agentDisableManagerProvider;
  
  private final Provider<DevModeConfig> devModeConfigProvider;
  
  private final Provider<BackendDataCache> backendDataCacheProvider;
  
  private final Provider<EventHandler> eventHandlerProvider;
  
  /**
   * IMetricHandler comes from the same nonboot spi package as IAgentDelegate, so both are reached
   * through interfaces whose implementations are chosen outside this factory.
   */
  private final Provider<IMetricHandler> metricHandlerProvider;
  
  private final Provider<BTOverflowCounter> btOverflowCounterProvider;
  
  /**
   * Field name is shortened from its BusinessTransactionRegistry type; it sits at position 33,
   * between the overflow counter and the logger.
   */
  private final Provider<BusinessTransactionRegistry> btRegistryProvider;
  
  private final Provider<BTLogger> btLoggerProvider;
  
  private final Provider<BTThresholdCalculator> btThresholdCalculatorProvider;
  
  private final Provider<ErrorMonitor> errorMonitorProvider;
  
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  
  private final Provider<SegmentManager> segmentManagerProvider;
  
  private final Provider<AnalyticsConfigState> analyticsConfigStateProvider;
  
  /**
   * Provides CurrentSegmentDataProcessorHelper at position 40; the field name uses the prefix csd
   * as it stands, so search by type when tracing its binding.
   */
  private final Provider<CurrentSegmentDataProcessorHelper> csdProcessorHelperProvider;
  
  private final Provider<ToggleNodePropertyHandler> toggleNodePropertyHandlerProvider;
  
  private final Provider<BackendDiscoveryConfiguration> backendDiscoveryConfigurationProvider;
  
  private final Provider<SocketEventManager> socketEventManagerProvider;
  
  /**
   * Yields NewTransactionIdManager at position 44, immediately before the two transaction
   * delegates.
   */
  private final Provider<NewTransactionIdManager> idManagerProvider;
  
  /**
   * Yields NewTransactionDelegate at position 45; ApiTransactionDelegate is a different type
   * supplied by the next provider, so the two cannot be swapped without a type error in create.
   */
  private final Provider<NewTransactionDelegate> transactionDelegateProvider;
  
  private final Provider<ApiTransactionDelegate> apiTransactionDelegateProvider;
  
  private final Provider<CrossAppMetricPropertyListener> crossAppMetricPropertyListenerProvider;
  
  private final Provider<ServiceEndpointRegistry> serviceEndpointRegistryProvider;
  
  /**
   * Last of the 49 providers; AgentSelfMonitoringManager is imported from a util package outside
   * the appagent tree, unlike the other dependencies.
   */
  private final Provider<AgentSelfMonitoringManager> agentSelfMonitoringManagerProvider;
  
  /**
   * Stores the providers without calling get on any of them, so building the factory creates no
   * dependency objects; this lets the graph wire factories before any instance exists. Callers
   * usually reach it through create, which passes the same 49 arguments unchanged.
   */
  public TransactionMonitoringService_Factory(Provider<IAgentDelegate> agentDelegateProvider, Provider<BTDataLifecycleManager> lifecycleManagerProvider, Provider<CustomRuleApplier> customRuleApplierProvider, Provider<CustomActivityRuleApplier> customActivityRuleApplierProvider, Provider<EUMRuleApplier> eumRuleApplierProvider, Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider, Provider<ITransactionSnapshotService> snapshotServiceProvider, Provider<IBCIEngineService> bciEngineProvider, Provider<BCIFixerService> bciFixerServiceProvider, Provider<DynamicRulesManager> dynamicRulesManagerProvider, Provider<IConfigManager> configManagerProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider, Provider<IAgentProperties> agentPropertiesProvider, Provider<ETELatencyCorrelationDelegator> eteLatencyCorrDelegatorProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<SqlCacheHolder> sqlCacheHolderProvider, Provider<ComponentMetricReporter> componentMetricReporterProvider, Provider<TransactionMetricReporter> transactionMetricReporterProvider, Provider<ApplicationMetricReporter> applicationMetricReporterProvider, Provider<TransactionConfigChannel> transactionConfigChannelProvider, Provider<IAgentEventDataHandler> agentEventDataHandlerProvider, Provider<ExitPointDelegateContainer> delegateContainerProvider, Provider<InlineTemplateManager> inlineTemplateManagerProvider, Provider<EntryPointDelegateContainer> entryPointDelegateContainerProvider, Provider<IMBeanRegistrationManager> mBeanRegistrationManagerProvider, Provider<IAgentDisableManager> agentDisableManagerProvider, Provider<DevModeConfig> devModeConfigProvider, Provider<BackendDataCache> backendDataCacheProvider, Provider<EventHandler> eventHandlerProvider, Provider<IMetricHandler> metricHandlerProvider, Provider<BTOverflowCounter> btOverflowCounterProvider, Provider<BusinessTransactionRegistry> btRegistryProvider, Provider<BTLogger> btLoggerProvider, Provider<BTThresholdCalculator> btThresholdCalculatorProvider, Provider<ErrorMonitor> errorMonitorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<SegmentManager> segmentManagerProvider, Provider<AnalyticsConfigState> analyticsConfigStateProvider, Provider<CurrentSegmentDataProcessorHelper> csdProcessorHelperProvider, Provider<ToggleNodePropertyHandler> toggleNodePropertyHandlerProvider, Provider<BackendDiscoveryConfiguration> backendDiscoveryConfigurationProvider, Provider<SocketEventManager> socketEventManagerProvider, Provider<NewTransactionIdManager> idManagerProvider, Provider<NewTransactionDelegate> transactionDelegateProvider, Provider<ApiTransactionDelegate> apiTransactionDelegateProvider, Provider<CrossAppMetricPropertyListener> crossAppMetricPropertyListenerProvider, Provider<ServiceEndpointRegistry> serviceEndpointRegistryProvider, Provider<AgentSelfMonitoringManager> agentSelfMonitoringManagerProvider) {
    // Each null check is an assert, so it runs only when the JVM has assertions enabled; with them
    // on, the first null stops construction with an AssertionError. With them off, a null provider
    // is stored silently and the failure moves to get: for example, a null
    // socketEventManagerProvider (position 43) lets get call the first 42 providers, then throws
    // NullPointerException, and any work those 42 calls did is not undone.
    assert agentDelegateProvider != null;
    this.agentDelegateProvider = agentDelegateProvider;
    assert lifecycleManagerProvider != null;
    this.lifecycleManagerProvider = lifecycleManagerProvider;
    assert customRuleApplierProvider != null;
    this.customRuleApplierProvider = customRuleApplierProvider;
    assert customActivityRuleApplierProvider != null;
    this.customActivityRuleApplierProvider = customActivityRuleApplierProvider;
    assert eumRuleApplierProvider != null;
    this.eumRuleApplierProvider = eumRuleApplierProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert snapshotServiceProvider != null;
    this.snapshotServiceProvider = snapshotServiceProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert bciFixerServiceProvider != null;
    this.bciFixerServiceProvider = bciFixerServiceProvider;
    assert dynamicRulesManagerProvider != null;
    this.dynamicRulesManagerProvider = dynamicRulesManagerProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert asyncInstrumentationStrategyProvider != null;
    this.asyncInstrumentationStrategyProvider = asyncInstrumentationStrategyProvider;
    assert agentPropertiesProvider != null;
    this.agentPropertiesProvider = agentPropertiesProvider;
    assert eteLatencyCorrDelegatorProvider != null;
    this.eteLatencyCorrDelegatorProvider = eteLatencyCorrDelegatorProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert sqlCacheHolderProvider != null;
    this.sqlCacheHolderProvider = sqlCacheHolderProvider;
    assert componentMetricReporterProvider != null;
    this.componentMetricReporterProvider = componentMetricReporterProvider;
    assert transactionMetricReporterProvider != null;
    this.transactionMetricReporterProvider = transactionMetricReporterProvider;
    assert applicationMetricReporterProvider != null;
    this.applicationMetricReporterProvider = applicationMetricReporterProvider;
    assert transactionConfigChannelProvider != null;
    this.transactionConfigChannelProvider = transactionConfigChannelProvider;
    assert agentEventDataHandlerProvider != null;
    this.agentEventDataHandlerProvider = agentEventDataHandlerProvider;
    assert delegateContainerProvider != null;
    this.delegateContainerProvider = delegateContainerProvider;
    assert inlineTemplateManagerProvider != null;
    this.inlineTemplateManagerProvider = inlineTemplateManagerProvider;
    assert entryPointDelegateContainerProvider != null;
    this.entryPointDelegateContainerProvider = entryPointDelegateContainerProvider;
    assert mBeanRegistrationManagerProvider != null;
    this.mBeanRegistrationManagerProvider = mBeanRegistrationManagerProvider;
    assert agentDisableManagerProvider != null;
    this.agentDisableManagerProvider = agentDisableManagerProvider;
    assert devModeConfigProvider != null;
    this.devModeConfigProvider = devModeConfigProvider;
    assert backendDataCacheProvider != null;
    this.backendDataCacheProvider = backendDataCacheProvider;
    assert eventHandlerProvider != null;
    this.eventHandlerProvider = eventHandlerProvider;
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;
    assert btOverflowCounterProvider != null;
    this.btOverflowCounterProvider = btOverflowCounterProvider;
    assert btRegistryProvider != null;
    this.btRegistryProvider = btRegistryProvider;
    assert btLoggerProvider != null;
    this.btLoggerProvider = btLoggerProvider;
    assert btThresholdCalculatorProvider != null;
    this.btThresholdCalculatorProvider = btThresholdCalculatorProvider;
    assert errorMonitorProvider != null;
    this.errorMonitorProvider = errorMonitorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert segmentManagerProvider != null;
    this.segmentManagerProvider = segmentManagerProvider;
    assert analyticsConfigStateProvider != null;
    this.analyticsConfigStateProvider = analyticsConfigStateProvider;
    assert csdProcessorHelperProvider != null;
    this.csdProcessorHelperProvider = csdProcessorHelperProvider;
    assert toggleNodePropertyHandlerProvider != null;
    this.toggleNodePropertyHandlerProvider = toggleNodePropertyHandlerProvider;
    assert backendDiscoveryConfigurationProvider != null;
    this.backendDiscoveryConfigurationProvider = backendDiscoveryConfigurationProvider;
    assert socketEventManagerProvider != null;
    this.socketEventManagerProvider = socketEventManagerProvider;
    assert idManagerProvider != null;
    this.idManagerProvider = idManagerProvider;
    assert transactionDelegateProvider != null;
    this.transactionDelegateProvider = transactionDelegateProvider;
    assert apiTransactionDelegateProvider != null;
    this.apiTransactionDelegateProvider = apiTransactionDelegateProvider;
    assert crossAppMetricPropertyListenerProvider != null;
    this.crossAppMetricPropertyListenerProvider = crossAppMetricPropertyListenerProvider;
    assert serviceEndpointRegistryProvider != null;
    this.serviceEndpointRegistryProvider = serviceEndpointRegistryProvider;
    assert agentSelfMonitoringManagerProvider != null;
    // Final assignment; once the constructor returns, every field is set and, because they are
    // final, the stored providers stay visible to any thread that later calls get.
    this.agentSelfMonitoringManagerProvider = agentSelfMonitoringManagerProvider;
  }
  
  /**
   * Fulfils the Provider contract inherited through Factory; every call builds a new
   * TransactionMonitoringService and leaves the factory's own state unchanged.
   */
  @Override
  public TransactionMonitoringService get() {
    // Java evaluates the arguments left to right, so the providers are queried in field order from
    // agentDelegateProvider to agentSelfMonitoringManagerProvider. If any provider throws, the
    // later ones are never called and no service is built. Each provider decides whether its get
    // returns a shared or a new object; this method only forwards what it receives. The argument
    // sequence must match the parameter list of the TransactionMonitoringService constructor.
    return new TransactionMonitoringService(
        agentDelegateProvider.get(), 
        lifecycleManagerProvider.get(), 
        customRuleApplierProvider.get(), 
        customActivityRuleApplierProvider.get(), 
        eumRuleApplierProvider.get(), 
        asyncCorrelationADDRepositoryProvider.get(), 
        snapshotServiceProvider.get(), 
        bciEngineProvider.get(), 
        bciFixerServiceProvider.get(), 
        dynamicRulesManagerProvider.get(), 
        configManagerProvider.get(), 
        schedulerManagerProvider.get(), 
        asyncInstrumentationStrategyProvider.get(), 
        agentPropertiesProvider.get(), 
        eteLatencyCorrDelegatorProvider.get(), 
        asyncPayloadContextMapProvider.get(), 
        sqlCacheHolderProvider.get(), 
        componentMetricReporterProvider.get(), 
        transactionMetricReporterProvider.get(), 
        applicationMetricReporterProvider.get(), 
        transactionConfigChannelProvider.get(), 
        agentEventDataHandlerProvider.get(), 
        delegateContainerProvider.get(), 
        inlineTemplateManagerProvider.get(), 
        entryPointDelegateContainerProvider.get(), 
        mBeanRegistrationManagerProvider.get(), 
        agentDisableManagerProvider.get(), 
        devModeConfigProvider.get(), 
        backendDataCacheProvider.get(), 
        eventHandlerProvider.get(), 
        metricHandlerProvider.get(), 
        btOverflowCounterProvider.get(), 
        btRegistryProvider.get(), 
        btLoggerProvider.get(), 
        btThresholdCalculatorProvider.get(), 
        errorMonitorProvider.get(), 
        threadLocalManagerProvider.get(), 
        segmentManagerProvider.get(), 
        analyticsConfigStateProvider.get(), 
        csdProcessorHelperProvider.get(), 
        toggleNodePropertyHandlerProvider.get(), 
        backendDiscoveryConfigurationProvider.get(), 
        socketEventManagerProvider.get(), 
        idManagerProvider.get(), 
        transactionDelegateProvider.get(), 
        apiTransactionDelegateProvider.get(), 
        crossAppMetricPropertyListenerProvider.get(), 
        serviceEndpointRegistryProvider.get(), 
        agentSelfMonitoringManagerProvider.get());
  }
  
  /**
   * Static entry point with the same 49 parameters in the same order as the constructor; it
   * declares its result as Factory<TransactionMonitoringService>, so callers depend only on the
   * interface. It adds no checks of its own: the assert-based null checks in the constructor are
   * the only validation.
   */
  public static Factory<TransactionMonitoringService> create(Provider<IAgentDelegate> agentDelegateProvider, Provider<BTDataLifecycleManager> lifecycleManagerProvider, Provider<CustomRuleApplier> customRuleApplierProvider, Provider<CustomActivityRuleApplier> customActivityRuleApplierProvider, Provider<EUMRuleApplier> eumRuleApplierProvider, Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider, Provider<ITransactionSnapshotService> snapshotServiceProvider, Provider<IBCIEngineService> bciEngineProvider, Provider<BCIFixerService> bciFixerServiceProvider, Provider<DynamicRulesManager> dynamicRulesManagerProvider, Provider<IConfigManager> configManagerProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider, Provider<IAgentProperties> agentPropertiesProvider, Provider<ETELatencyCorrelationDelegator> eteLatencyCorrDelegatorProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<SqlCacheHolder> sqlCacheHolderProvider, Provider<ComponentMetricReporter> componentMetricReporterProvider, Provider<TransactionMetricReporter> transactionMetricReporterProvider, Provider<ApplicationMetricReporter> applicationMetricReporterProvider, Provider<TransactionConfigChannel> transactionConfigChannelProvider, Provider<IAgentEventDataHandler> agentEventDataHandlerProvider, Provider<ExitPointDelegateContainer> delegateContainerProvider, Provider<InlineTemplateManager> inlineTemplateManagerProvider, Provider<EntryPointDelegateContainer> entryPointDelegateContainerProvider, Provider<IMBeanRegistrationManager> mBeanRegistrationManagerProvider, Provider<IAgentDisableManager> agentDisableManagerProvider, Provider<DevModeConfig> devModeConfigProvider, Provider<BackendDataCache> backendDataCacheProvider, Provider<EventHandler> eventHandlerProvider, Provider<IMetricHandler> metricHandlerProvider, Provider<BTOverflowCounter> btOverflowCounterProvider, Provider<BusinessTransactionRegistry> btRegistryProvider, Provider<BTLogger> btLoggerProvider, Provider<BTThresholdCalculator> btThresholdCalculatorProvider, Provider<ErrorMonitor> errorMonitorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<SegmentManager> segmentManagerProvider, Provider<AnalyticsConfigState> analyticsConfigStateProvider, Provider<CurrentSegmentDataProcessorHelper> csdProcessorHelperProvider, Provider<ToggleNodePropertyHandler> toggleNodePropertyHandlerProvider, Provider<BackendDiscoveryConfiguration> backendDiscoveryConfigurationProvider, Provider<SocketEventManager> socketEventManagerProvider, Provider<NewTransactionIdManager> idManagerProvider, Provider<NewTransactionDelegate> transactionDelegateProvider, Provider<ApiTransactionDelegate> apiTransactionDelegateProvider, Provider<CrossAppMetricPropertyListener> crossAppMetricPropertyListenerProvider, Provider<ServiceEndpointRegistry> serviceEndpointRegistryProvider, Provider<AgentSelfMonitoringManager> agentSelfMonitoringManagerProvider) {
    // Forwards its arguments positionally and unchanged. Because all 49 parameters are Provider
    // types with distinct type arguments, swapping any two positions here would fail to compile
    // rather than silently misroute a dependency.
    return new TransactionMonitoringService_Factory(agentDelegateProvider, lifecycleManagerProvider, customRuleApplierProvider, customActivityRuleApplierProvider, eumRuleApplierProvider, asyncCorrelationADDRepositoryProvider, snapshotServiceProvider, bciEngineProvider, bciFixerServiceProvider, dynamicRulesManagerProvider, configManagerProvider, schedulerManagerProvider, asyncInstrumentationStrategyProvider, agentPropertiesProvider, eteLatencyCorrDelegatorProvider, asyncPayloadContextMapProvider, sqlCacheHolderProvider, componentMetricReporterProvider, transactionMetricReporterProvider, applicationMetricReporterProvider, transactionConfigChannelProvider, agentEventDataHandlerProvider, delegateContainerProvider, inlineTemplateManagerProvider, entryPointDelegateContainerProvider, mBeanRegistrationManagerProvider, agentDisableManagerProvider, devModeConfigProvider, backendDataCacheProvider, eventHandlerProvider, metricHandlerProvider, btOverflowCounterProvider, btRegistryProvider, btLoggerProvider, btThresholdCalculatorProvider, errorMonitorProvider, threadLocalManagerProvider, segmentManagerProvider, analyticsConfigStateProvider, csdProcessorHelperProvider, toggleNodePropertyHandlerProvider, backendDiscoveryConfigurationProvider, socketEventManagerProvider, idManagerProvider, transactionDelegateProvider, apiTransactionDelegateProvider, crossAppMetricPropertyListenerProvider, serviceEndpointRegistryProvider, agentSelfMonitoringManagerProvider);
  }
}
