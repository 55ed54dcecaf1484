package com.fenvetra.ee.agent.appagent.kernel;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.AgentTransientEventManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.SelfServiceNameManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsAutoDataCollectionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskCalleeCancellationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskExecutionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.DelegateAsyncTaskAnnouncementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncLocalStorageManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentDataProcessorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DisablingHeaderReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ReaperBasedCPMLimiterRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DisablingHeaderGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ResourceMetricsHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.GeneratedClassChecker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.BatchSqlQueryDetailStringUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer.MongoMasker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.vertx4.VertxV4NettyHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InfoPointRateLimitManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2AsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2ConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpRuleApplier;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfiguration;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Provider;

public final class DaggerAgentKernelComponent implements AgentKernelComponent {
  private Provider<IAgentInstallManager> getInstallManagerProvider;

  private Provider<IAgentSchedulerManager> getAgentSchedulerManagerProvider;

  private Provider<EventHandler> eventHandlerProvider;

  private Provider<IConfigManager> getConfigManagerProvider;

  private Provider<SensitiveDataScrubber> getDataScrubberProvider;

  private final class ServiceComponentImpl implements ServiceComponent {
    private Provider<IBCIEngineService> getBCIEngineServiceProvider;

    private Provider<BCIFixerService> bCIFixerServiceProvider;

    private Provider<ThreadLocalManager> threadLocalManagerProvider;

    private Provider<InfoPointRateLimitManager> infoPointRateLimitManagerProvider;

    private Provider<TransientBTDiscoveryOperationsHandler>
        transientBTDiscoveryOperationsHandlerProvider;

    private Provider<SocketEventManager> socketEventManagerProvider;

    private Provider<NetVizExitNotificationHandler> netVizExitNotificationHandlerProvider;

    private Provider<ServiceEndPointADDRegistrar> serviceEndPointADDRegistrarProvider;

    private Provider<CurrentSegmentDataProcessorHelper> currentSegmentDataProcessorHelperProvider;

    private Provider<ReaperBasedCPMLimiterRegistry> reaperBasedCPMLimiterRegistryProvider;

    private Provider<JDBCConfiguration> jDBCConfigurationProvider;

    private Provider<SqlCacheHolder> sqlCacheHolderProvider;

    private Provider<BatchSqlQueryDetailStringUtil> batchSqlQueryDetailStringUtilProvider;

    private Provider<DisablingHeaderGenerator> disablingHeaderGeneratorProvider;

    private Provider<BusinessTransactionRegistry> businessTransactionRegistryProvider;

    private Provider<GeneratedClassChecker> generatedClassCheckerProvider;

    private Provider<StackTraceHelper> stackTraceHelperProvider;

    private Provider<StackTraceErrorObjectFactory> stackTraceErrorObjectFactoryProvider;

    private Provider<DisablingHeaderReader> disablingHeaderReaderProvider;

    private Provider<TopBackendsProcessor> topBackendsProcessorProvider;

    private Provider<ServiceEndpointDetector> serviceEndpointDetectorProvider;

    private Provider<DelegateAsyncTaskAnnouncementInterceptor>
        delegateAsyncTaskAnnouncementInterceptorProvider;

    private Provider<AsyncTaskExecutionInterceptor> asyncTaskExecutionInterceptorProvider;

    private Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

    private Provider<OpenTelemetryModule> openTelemetryModuleProvider;

    private Provider<AsyncConfiguration> asyncConfigurationProvider;

    private Provider<HotEnableDisableNotifier> hotEnableDisableNotifierProvider;

    private Provider<MongoMasker> mongoMaskerProvider;

    private Provider<BCIEngineService> bCIEngineServiceProvider;

    private Provider<WSO2AsyncEntryCompletionInterceptor> wSO2AsyncEntryCompletionInterceptorProvider;

    private Provider<WSO2HttpErrorCodeInterceptor> wSO2HttpErrorCodeInterceptorProvider;

    private Provider<WSO2ConsumerInterceptor> wSO2ConsumerInterceptorProvider;

    private Provider<WSO2HttpRuleApplier> wSO2HttpRuleApplierProvider;

    private Provider<VertxV4NettyHttpEntryInterceptor> vertxV4NettyHttpEntryInterceptorProvider;

    private Provider<WSO2HttpExitInterceptor> wSO2HttpExitInterceptorProvider;

    private Provider<WSO2HttpExitStartInterceptor> wSO2HttpExitStartInterceptorProvider;

    private Provider<WSO2HttpExitEndInterceptor> wSO2HttpExitEndInterceptorProvider;

    private Provider<RibbonConsumerInterceptor> ribbonConsumerInterceptorProvider;

    private Provider<SensitiveDataConfiguration> sensitiveDataConfigurationProvider;

    private Provider<AsyncTaskCalleeCancellationInterceptor>
        asyncTaskCalleeCancellationInterceptorProvider;

    private Provider<DynamicServiceManager> dynamicServiceManagerProvider;

    private Provider<AgentTransientEventManager> agentTransientEventManagerProvider;

    private Provider<ObjectMonitoringService> objectMonitoringServiceProvider;

    private Provider<SnapshotPolicyHandler> snapshotPolicyHandlerProvider;

    private Provider<TransactionSnapshotService> transactionSnapshotServiceProvider;

    private Provider<SelfServiceNameManager> selfServiceNameManagerProvider;

    private Provider<ResourceMetricsHolder> resourceMetricsHolderProvider;

    private Provider<AnalyticsAutoDataCollectionMetricReporter>
        analyticsAutoDataCollectionMetricReporterProvider;

    private Provider<AsyncLocalStorageManager> asyncLocalStorageManagerProvider;

    @Override
    public WSO2AsyncEntryCompletionInterceptor wso2HttpEntryCompletionInterceptor() {
      return wSO2AsyncEntryCompletionInterceptorProvider.get();
    }

    @Override
    public WSO2HttpErrorCodeInterceptor wso2HttpErrorCodeInterceptor() {
      return wSO2HttpErrorCodeInterceptorProvider.get();
    }

    @Override
    public WSO2ConsumerInterceptor wso2ConsumerInterceptor() {
      return wSO2ConsumerInterceptorProvider.get();
    }

    @Override
    public WSO2HttpRuleApplier wso2HttpRuleApplier() {
      return wSO2HttpRuleApplierProvider.get();
    }

    @Override
    public VertxV4NettyHttpEntryInterceptor vertx4NettyHttpEntryInterceptor() {
      return vertxV4NettyHttpEntryInterceptorProvider.get();
    }

    @Override
    public WSO2HttpExitInterceptor wso2HttpExitInterceptor() {
      return wSO2HttpExitInterceptorProvider.get();
    }

    @Override
    public WSO2HttpExitStartInterceptor wso2HttpExitStartInterceptor() {
      return wSO2HttpExitStartInterceptorProvider.get();
    }

    @Override
    public WSO2HttpExitEndInterceptor wso2HttpExitEndInterceptor() {
      return wSO2HttpExitEndInterceptorProvider.get();
    }

    @Override
    public RibbonConsumerInterceptor ribbonConsumerInterceptor() {
      return ribbonConsumerInterceptorProvider.get();
    }

    @Override
    public SensitiveDataConfiguration sensitiveDataConfiguration() {
      return sensitiveDataConfigurationProvider.get();
    }

    @Override
    public IAgentInstallManager getInstallManager() {
      return DaggerAgentKernelComponent.this.getInstallManagerProvider.get();
    }

    @Override
    public IAgentSchedulerManager getSchedulerManager() {
      return DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider.get();
    }

    @Override
    public EventHandler getEventHandler() {
      return DaggerAgentKernelComponent.this.eventHandlerProvider.get();
    }

    @Override
    public SensitiveDataScrubber getSensitiveDataScrubber() {
      return DaggerAgentKernelComponent.this.getDataScrubberProvider.get();
    }

    @Override
    public IConfigManager getConfigManager() {
      return DaggerAgentKernelComponent.this.getConfigManagerProvider.get();
    }

    @Override
    public AsyncTaskCalleeCancellationInterceptor asyncTaskCalleeCancellationInterceptor() {
      return asyncTaskCalleeCancellationInterceptorProvider.get();
    }

    @Override
    public AsyncTaskExecutionInterceptor asyncTaskExecutionInterceptor() {
      return asyncTaskExecutionInterceptorProvider.get();
    }

    @Override
    public DelegateAsyncTaskAnnouncementInterceptor delegateAsyncTaskAnnouncementInterceptor() {
      return delegateAsyncTaskAnnouncementInterceptorProvider.get();
    }

    @Override
    public SqlCacheHolder getSqlCacheHolder() {
      return sqlCacheHolderProvider.get();
    }

    @Override
    public DynamicServiceManager getDynamicServiceManager() {
      return dynamicServiceManagerProvider.get();
    }

    @Override
    public TopBackendsProcessor getTopBackendsProcessor() {
      return topBackendsProcessorProvider.get();
    }

    @Override
    public TransactionMonitoringService getTransactionMonitorService() {
      return transactionMonitoringServiceProvider.get();
    }

    @Override
    public AgentTransientEventManager getAgentTransientEventManager() {
      return agentTransientEventManagerProvider.get();
    }

    @Override
    public ObjectMonitoringService getObjectMonitoringService() {
      return objectMonitoringServiceProvider.get();
    }

    @Override
    public StackTraceHelper getStackTraceHelper() {
      return stackTraceHelperProvider.get();
    }

    @Override
    public StackTraceErrorObjectFactory getStackTraceErrorObjectFactory() {
      return stackTraceErrorObjectFactoryProvider.get();
    }

    @Override
    public TransactionSnapshotService getTransactionSnapshotService() {
      return transactionSnapshotServiceProvider.get();
    }

    @Override
    public BCIEngineService getBCIEngineService() {
      return bCIEngineServiceProvider.get();
    }

    @Override
    public IBCIEngineService getIBCIEngineService() {
      return getBCIEngineServiceProvider.get();
    }

    @Override
    public ReaperBasedCPMLimiterRegistry getReaperBasedCPMLimiterRegistry() {
      return reaperBasedCPMLimiterRegistryProvider.get();
    }

    @Override
    public SelfServiceNameManager getSelfServiceNameManager() {
      return selfServiceNameManagerProvider.get();
    }

    @Override
    public BCIFixerService getBCIFixerService() {
      return bCIFixerServiceProvider.get();
    }

    @Override
    public HotEnableDisableNotifier hotEnableDisableNotifier() {
      return hotEnableDisableNotifierProvider.get();
    }

    @Override
    public DisablingHeaderGenerator getDisablingHeaderGenerator() {
      return disablingHeaderGeneratorProvider.get();
    }

    @Override
    public ResourceMetricsHolder getResourceMetricsHolder() {
      return resourceMetricsHolderProvider.get();
    }

    @Override
    public ThreadLocalManager getThreadLocalManager() {
      return threadLocalManagerProvider.get();
    }

    @Override
    public NetVizExitNotificationHandler netVizExitNotificationHandler() {
      return netVizExitNotificationHandlerProvider.get();
    }

    @Override
    public CurrentSegmentDataProcessorHelper getCsdProcessorHelper() {
      return currentSegmentDataProcessorHelperProvider.get();
    }

    @Override
    public BusinessTransactionRegistry getBusinessTransactionRegistry() {
      return businessTransactionRegistryProvider.get();
    }

    @Override
    public SocketEventManager socketEventManager() {
      return socketEventManagerProvider.get();
    }

    @Override
    public TransientBTDiscoveryOperationsHandler getTransientBTDiscoveryOperationsHandler() {
      return transientBTDiscoveryOperationsHandlerProvider.get();
    }

    @Override
    public JDBCConfiguration getJDBCConfiguration() {
      return jDBCConfigurationProvider.get();
    }

    @Override
    public BatchSqlQueryDetailStringUtil getBatchSqlQueryDetailStringUtil() {
      return batchSqlQueryDetailStringUtilProvider.get();
    }

    @Override
    public SnapshotPolicyHandler getSnapshotPolicyHandler() {
      return snapshotPolicyHandlerProvider.get();
    }

    @Override
    public GeneratedClassChecker getGeneratedClassChecker() {
      return generatedClassCheckerProvider.get();
    }

    @Override
    public AnalyticsAutoDataCollectionMetricReporter getAnalyticsAutoDataCollectionMetricReporter() {
      return analyticsAutoDataCollectionMetricReporterProvider.get();
    }

    @Override
    public DisablingHeaderReader getDisablingHeaderReader() {
      return disablingHeaderReaderProvider.get();
    }

    @Override
    public ServiceEndPointADDRegistrar getServiceEndPointAddRegistrar() {
      return serviceEndPointADDRegistrarProvider.get();
    }

    @Override
    public ServiceEndpointDetector getServiceEndpointDelegate() {
      return serviceEndpointDetectorProvider.get();
    }

    @Override
    public AsyncLocalStorageManager getAsyncLocalStorageManager() {
      return asyncLocalStorageManagerProvider.get();
    }

    @Override
    public InfoPointRateLimitManager getInfoPointRateLimitManager() {
      return infoPointRateLimitManagerProvider.get();
    }

    @Override
    public MongoMasker getMongoMasker() {
      return mongoMaskerProvider.get();
    }

    @Override
    public AsyncConfiguration getAsyncConfiguration() {
      return asyncConfigurationProvider.get();
    }

    @Override
    public OpenTelemetryModule getOpenTelemetryModule() {
      return openTelemetryModuleProvider.get();
    }

    @Override
    public AppdOpenTelemetryConfiguration getAppdOpenTelemetryConfiguration() {
      return appdOpenTelemetryConfigurationProvider.get();
    }
  }
}
