package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.AgentTransientEventManager_Factory;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services.DataPipelineConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRESTRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.SelfServiceNameManager_Factory;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.SelfServiceSocketListenerRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.Tibco5SelfServiceAppNodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.Tibco6SelfServiceAppNodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.TibcoSelfServiceProperties_Factory;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.TibcoSelfServiceRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsAutoDataCollectionMetricReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.IMBeanRegistrationManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.transientoperations.JMXTransientOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService_Factory;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.LeakManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountingManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotServiceConfig_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotMetricHolder_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.PendingRSDQueue_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RSDSizeCalculator_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataProcessor_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataQueue_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.SnapshotQueue_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSRequestMessageAttributeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageBatchExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SendMessageBatchRequestUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SendMessageRequestUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskCalleeCancellationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.BrokerEntry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AnalyticsConfigState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncLocalStorageManager_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ResourceMetricsHolder_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseContextCloneInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseContextCloneInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpNioDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpNioDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.Mule34HttpServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.Mule34HttpServerCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ApacheHttpNioInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ApacheHttpNioInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.DispatcherServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.DispatcherServletInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqClientCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqClientHeaderInjectionHelper_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.vertx4.VertxV4NettyHttpEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationMessageHandlerEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationReceiveEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.LiveModeOperationsHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap.SOAPIncomingInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoHttpEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoHttpEntryPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHTTPServerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpURIExtractor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsServerCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2AsyncEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2ConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpReflectorUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpURIExtractor_Factory;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfiguration_Factory;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;

import java.lang.instrument.Instrumentation;

import javax.inject.Provider;

public final class DaggerAgentKernelComponent implements AgentKernelComponent {

  private Provider<IAgentInstallManager> getInstallManagerProvider;

  private Provider<IAgentSchedulerManager> getAgentSchedulerManagerProvider;

  private Provider<AgentKernel> getKernelProvider;

  private Provider<IConfigurationChannel> getConfigurationChannelProvider;

  private Provider<EventHandler> eventHandlerProvider;

  private Provider<IConfigManager> getConfigManagerProvider;

  private Provider<IAgentDelegate> getAgentDelegateProvider;

  private Provider<MetricHandler> getMetricHandlerProvider;

  private Provider<IJava9Util> getJava9UtilProvider;

  private Provider<SensitiveDataScrubber> getDataScrubberProvider;

  private Provider<Instrumentation> getInstrumentationProvider;

  private Provider<IAgentProperties> getAgentPropertiesProvider;

  private Provider<IAgentRESTRequestFactory> getAgentRESTRequestFactoryProvider;

  private Provider<IJavaAgent> getJavaAgentProvider;

  private final class ServiceComponentImpl implements ServiceComponent {
    private Provider<JMXServiceConfig> jMXServiceConfigProvider;

    private Provider<IJava9Util> getJava9UtilProvider;

    private Provider<Mule34HttpServerCorrelationInterceptor>
        mule34HttpServerCorrelationInterceptorProvider;

    private Provider<AsyncConfiguration> asyncConfigurationProvider;

    private Provider<TransientBTDiscoveryOperationsHandler>
        transientBTDiscoveryOperationsHandlerProvider;

    private Provider<TransactionConfigChannel> transactionConfigChannelProvider;

    private Provider<TibcoHttpEntryPointInterceptor> tibcoHttpEntryPointInterceptorProvider;

    private Provider<WebMethodsUtils> webMethodsUtilsProvider;

    private Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider;

    private Provider<DevModeConfig> devModeConfigProvider;

    private Provider<LeakManager> leakManagerProvider;

    private Provider<HTTPErrorCodeReporter> hTTPErrorCodeReporterProvider;

    private Provider<DispatcherServletInterceptor> dispatcherServletInterceptorProvider;

    private Provider<JMXTransientOperationsHandler> jMXTransientOperationsHandlerProvider;

    private Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

    private Provider<DataPipelineConfiguration> dataPipelineConfigurationProvider;

    private Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider;

    private Provider<ATEPConstructorArgs> aTEPConstructorArgsProvider;

    private Provider<ThreadLocalManager> threadLocalManagerProvider;

    private Provider<ApacheHttpNioInterceptor> apacheHttpNioInterceptorProvider;

    private Provider<SynapseHttpInterceptor> synapseHttpInterceptorProvider;

    private Provider<SynapseHttpNioDecorator> synapseHttpNioDecoratorProvider;

    private Provider<AFTEPConstructorArgs> aFTEPConstructorArgsProvider;

    private Provider<SqlCacheHolder> sqlCacheHolderProvider;

    private Provider<TopBackendsProcessor> topBackendsProcessorProvider;

    private Provider<InstanceCountingManager> instanceCountingManagerProvider;

    private Provider<NettyV4Utils> nettyV4UtilsProvider;

    private Provider<JDBCConfiguration> jDBCConfigurationProvider;

    private Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

    private Provider<SynapseHttpDecorator> synapseHttpDecoratorProvider;

    private Provider<ObjectRegistry> objectRegistryProvider;

    private Provider<AsyncTransactionUtil> asyncTransactionUtilProvider;

    private Provider<IBCIEngineService> getBCIEngineServiceProvider;

    private Provider<AnalyticsConfigState> analyticsConfigStateProvider;

    private Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

    private Provider<TxCorrelator> txCorrelatorProvider;

    private Provider<IMBeanRegistrationManager> getMBeanRegistrationManagerProvider;

    private Provider<SynapseContextCloneInterceptor> synapseContextCloneInterceptorProvider;

    private Provider<ErrorProcessor> errorProcessorProvider;

    private Provider<NettyConfiguration> nettyConfigurationProvider;

    private Provider<SegmentManager> segmentManagerProvider;

    private Provider<ErrorRegistry> errorRegistryProvider;

    private Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

    private Provider<TraceContextConfiguration> traceContextConfigurationProvider;

    private Provider<IMetricHandler> getMetricHandlerProvider;

    private Provider<BusinessTransactionRegistry> businessTransactionRegistryProvider;

    private Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

    private Provider<NettyV4Version> nettyV4VersionProvider;

    // Wires interceptors, reflectors, the snapshot pipeline and the self-service helpers.
    @SuppressWarnings("unchecked")
    private void initialize8() {
      mule34HttpServerCorrelationInterceptorProvider =
          DoubleCheck.provider(
              Mule34HttpServerCorrelationInterceptor_Factory.create(
                  MembersInjectors.<Mule34HttpServerCorrelationInterceptor>noOp(),
                  aTEPConstructorArgsProvider,
                  getConfigManagerProvider));
      apacheHttpNioInterceptorProvider =
          DoubleCheck.provider(
              ApacheHttpNioInterceptor_Factory.create(
                  MembersInjectors.<ApacheHttpNioInterceptor>noOp(),
                  aTEPConstructorArgsProvider,
                  getConfigManagerProvider));
      dispatcherServletInterceptorProvider =
          DoubleCheck.provider(
              DispatcherServletInterceptor_Factory.create(
                  MembersInjectors.<DispatcherServletInterceptor>noOp(),
                  traceContextConfigurationProvider));
      tibcoHttpEntryPointInterceptorProvider =
          DoubleCheck.provider(
              TibcoHttpEntryPointInterceptor_Factory.create(
                  MembersInjectors.<TibcoHttpEntryPointInterceptor>noOp(),
                  aTEPConstructorArgsProvider,
                  getConfigManagerProvider));
      synapseHttpDecoratorProvider =
          DoubleCheck.provider(
              SynapseHttpDecorator_Factory.create(
                  MembersInjectors.<SynapseHttpDecorator>noOp(), traceContextConfigurationProvider));
      synapseHttpInterceptorProvider =
          DoubleCheck.provider(
              SynapseHttpInterceptor_Factory.create(
                  MembersInjectors.<SynapseHttpInterceptor>noOp(),
                  traceContextConfigurationProvider));
      synapseHttpNioDecoratorProvider =
          DoubleCheck.provider(
              SynapseHttpNioDecorator_Factory.create(
                  MembersInjectors.<SynapseHttpNioDecorator>noOp(),
                  traceContextConfigurationProvider));
      synapseContextCloneInterceptorProvider =
          DoubleCheck.provider(
              SynapseContextCloneInterceptor_Factory.create(
                  MembersInjectors.<SynapseContextCloneInterceptor>noOp()));
      webMethodsServerCorrelationInterceptorProvider =
          DoubleCheck.provider(
              WebMethodsServerCorrelationInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  traceContextConfigurationProvider));
      webMethodsHttpRequestReflectorProvider =
          DoubleCheck.provider(
              WebMethodsHttpRequestReflector_Factory.create(
                  MembersInjectors.noOp()));
      webMethodsHttpResponseReflectorProvider =
          DoubleCheck.provider(
              WebMethodsHttpResponseReflector_Factory.create(
                  MembersInjectors.noOp()));
      webMethodsUtilsProvider = DoubleCheck.provider(WebMethodsUtils_Factory.create());
      webMethodsHTTPServerInterceptorProvider =
          DoubleCheck.provider(
              WebMethodsHTTPServerInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aTEPConstructorArgsProvider,
                  getConfigManagerProvider,
                  traceContextConfigurationProvider,
                  webMethodsHttpRequestReflectorProvider,
                  webMethodsHttpResponseReflectorProvider,
                  webMethodsUtilsProvider));
      webMethodsHttpURIExtractorProvider =
          DoubleCheck.provider(
              WebMethodsHttpURIExtractor_Factory.create(webMethodsHttpRequestReflectorProvider));
      webMethodsHttpErrorCodeInterceptorProvider =
          DoubleCheck.provider(
              WebMethodsHttpErrorCodeInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  webMethodsHttpURIExtractorProvider,
                  hTTPErrorCodeReporterProvider,
                  webMethodsUtilsProvider));
      sOAPIncomingInterceptorProvider =
          DoubleCheck.provider(
              SOAPIncomingInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aTEPConstructorArgsProvider,
                  traceContextConfigurationProvider));
      brokerEntryProvider =
          DoubleCheck.provider(
              BrokerEntry_Factory.create(
                  MembersInjectors.noOp(), aTEPConstructorArgsProvider));
      springIntegrationMessageHandlerEntryInterceptorProvider =
          DoubleCheck.provider(
              SpringIntegrationMessageHandlerEntryInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aTEPConstructorArgsProvider));
      springIntegrationReceiveEntryInterceptorProvider =
          DoubleCheck.provider(
              SpringIntegrationReceiveEntryInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aTEPConstructorArgsProvider));
      rabbitMqClientHeaderInjectionHelperProvider =
          DoubleCheck.provider(RabbitMqClientHeaderInjectionHelper_Factory.create());
      rabbitMqClientCorrelationInterceptorProvider =
          DoubleCheck.provider(
              RabbitMqClientCorrelationInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aFTEPConstructorArgsProvider,
                  rabbitMqClientHeaderInjectionHelperProvider));
      rabbitMqExitPointInterceptorProvider =
          DoubleCheck.provider(
              RabbitMqExitPointInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  rabbitMqClientHeaderInjectionHelperProvider));
      sendMessageRequestUtilProvider = DoubleCheck.provider(SendMessageRequestUtil_Factory.create());
      sendMessageBatchRequestUtilProvider =
          DoubleCheck.provider(
              SendMessageBatchRequestUtil_Factory.create(sendMessageRequestUtilProvider));
      sQSSendMessageBatchExitInterceptorProvider =
          DoubleCheck.provider(
              SQSSendMessageBatchExitInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  sendMessageBatchRequestUtilProvider));
      sQSRequestMessageAttributeInterceptorProvider =
          DoubleCheck.provider(
              SQSRequestMessageAttributeInterceptor_Factory.create(
                  MembersInjectors.noOp()));
      sQSSendMessageExitInterceptorProvider =
          DoubleCheck.provider(
              SQSSendMessageExitInterceptor_Factory.create(
                  MembersInjectors.noOp(), sendMessageRequestUtilProvider));
      couchbaseRequestReflectorProvider =
          DoubleCheck.provider(CouchbaseRequestReflector_Factory.create());
      couchbaseConfigurationProvider =
          DoubleCheck.provider(CouchbaseConfiguration_Factory.create(getConfigManagerProvider));
      couchbaseExitInterceptorProvider =
          DoubleCheck.provider(
              CouchbaseExitInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  asyncExitADDRegistrarProvider,
                  asyncExitADDRegInfoRegistryProvider,
                  couchbaseRequestReflectorProvider,
                  jDBCConfigurationProvider,
                  couchbaseConfigurationProvider));
      couchbaseExitStartInterceptorProvider =
          DoubleCheck.provider(
              CouchbaseExitStartInterceptor_Factory.create(
                  MembersInjectors.noOp(), aTEPConstructorArgsProvider));
      couchbaseExitEndInterceptorProvider =
          DoubleCheck.provider(
              CouchbaseExitEndInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aFTEPConstructorArgsProvider,
                  asyncExitADDRegInfoRegistryProvider,
                  asyncExitADDRegistrarProvider,
                  couchbaseRequestReflectorProvider,
                  DaggerAgentKernelComponent.this.getDataScrubberProvider));
      wSO2HttpEntryInterceptorProvider =
          DoubleCheck.provider(
              WSO2HttpEntryInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  asyncConfigurationProvider,
                  getConfigManagerProvider,
                  asyncPayloadContextMapProvider,
                  threadLocalManagerProvider,
                  asyncTransactionUtilProvider,
                  aTEPConstructorArgsProvider,
                  nettyV4HttpRequestReflectorProvider,
                  nettyV4HttpResponseReflectorProvider,
                  nettyV4VersionProvider,
                  traceContextConfigurationProvider));
      wSO2AsyncEntryCompletionInterceptorProvider =
          DoubleCheck.provider(
              WSO2AsyncEntryCompletionInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  asyncPayloadContextMapProvider,
                  asyncTransactionUtilProvider,
                  nettyV4HttpResponseReflectorProvider,
                  threadLocalManagerProvider));
      wSO2HttpURIExtractorProvider =
          DoubleCheck.provider(
              WSO2HttpURIExtractor_Factory.create(nettyV4HttpRequestReflectorProvider));
      wSO2HttpErrorCodeInterceptorProvider =
          DoubleCheck.provider(
              WSO2HttpErrorCodeInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  wSO2HttpURIExtractorProvider,
                  hTTPErrorCodeReporterProvider));
      wSO2ConsumerInterceptorProvider =
          DoubleCheck.provider(
              WSO2ConsumerInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  transactionMonitoringServiceProvider,
                  asyncCorrelationADDRepositoryProvider,
                  aTEPConstructorArgsProvider));
      wSO2HttpRuleApplierProvider =
          DoubleCheck.provider(
              WSO2HttpRuleApplier_Factory.create(getBCIEngineServiceProvider, getConfigManagerProvider));
      vertxV4NettyHttpEntryInterceptorProvider =
          DoubleCheck.provider(
              VertxV4NettyHttpEntryInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aTEPConstructorArgsProvider,
                  getConfigManagerProvider,
                  asyncConfigurationProvider,
                  asyncPayloadContextMapProvider,
                  asyncTransactionUtilProvider,
                  threadLocalManagerProvider,
                  nettyConfigurationProvider,
                  nettyV4HttpRequestReflectorProvider,
                  nettyV4HttpResponseReflectorProvider,
                  nettyV4UtilsProvider,
                  nettyV4VersionProvider,
                  traceContextConfigurationProvider));
      wSO2HttpReflectorUtilsProvider =
          DoubleCheck.provider(WSO2HttpReflectorUtils_Factory.create());
      wSO2HttpExitInterceptorProvider =
          DoubleCheck.provider(
              WSO2HttpExitInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  asyncExitADDRegInfoRegistryProvider,
                  asyncExitADDRegistrarProvider,
                  txCorrelatorProvider,
                  DaggerAgentKernelComponent.this.getDataScrubberProvider,
                  nettyV4VersionProvider,
                  nettyV4UtilsProvider,
                  nettyV4HttpRequestReflectorProvider,
                  wSO2HttpReflectorUtilsProvider));
      wSO2HttpExitStartInterceptorProvider =
          DoubleCheck.provider(
              WSO2HttpExitStartInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aTEPConstructorArgsProvider,
                  nettyV4HttpRequestReflectorProvider,
                  nettyV4UtilsProvider,
                  wSO2HttpReflectorUtilsProvider));
      wSO2HttpExitEndInterceptorProvider =
          DoubleCheck.provider(
              WSO2HttpExitEndInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aFTEPConstructorArgsProvider,
                  asyncExitADDRegistrarProvider,
                  DaggerAgentKernelComponent.this.getDataScrubberProvider,
                  asyncExitADDRegInfoRegistryProvider));
      ribbonConsumerInterceptorProvider =
          DoubleCheck.provider(
              RibbonConsumerInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  transactionMonitoringServiceProvider,
                  asyncCorrelationADDRepositoryProvider));
      sensitiveDataConfigurationProvider =
          DoubleCheck.provider(SensitiveDataConfiguration_Factory.create(getConfigManagerProvider));
      asyncTaskCalleeCancellationInterceptorProvider =
          DoubleCheck.provider(
              AsyncTaskCalleeCancellationInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  segmentManagerProvider));
      dynamicServiceMBeanManagerProvider =
          DoubleCheck.provider(DynamicServiceMBeanManager_Factory.create());
      dynamicServiceManagerCommandFileProcessorProvider =
          DoubleCheck.provider(
              DynamicServiceManagerCommandFileProcessor_Factory.create(dynamicServiceMBeanManagerProvider));
      dynamicServiceJarParserProvider = DoubleCheck.provider(DynamicServiceJarParser_Factory.create());
      dynamicServiceManagerProvider =
          DoubleCheck.provider(
              DynamicServiceManager_Factory.create(
                  dynamicServiceManagerCommandFileProcessorProvider,
                  dynamicServiceJarParserProvider,
                  dynamicServiceMBeanManagerProvider,
                  getAgentSchedulerManagerProvider,
                  jMXServiceConfigProvider,
                  getConfigManagerProvider,
                  getJava9UtilProvider,
                  getInstallManagerProvider,
                  dataPipelineConfigurationProvider));
      liveModeOperationsHandlerProvider =
          DoubleCheck.provider(
              LiveModeOperationsHandler_Factory.create(
                  MembersInjectors.noOp(),
                  getAgentSchedulerManagerProvider,
                  transactionMonitoringServiceProvider,
                  getAgentPropertiesProvider,
                  getBCIEngineServiceProvider,
                  getConfigurationChannelProvider));
      agentTransientEventManagerProvider =
          DoubleCheck.provider(
              AgentTransientEventManager_Factory.create(
                  getAgentSchedulerManagerProvider,
                  DaggerAgentKernelComponent.this.getMetricHandlerProvider,
                  jMXTransientOperationsHandlerProvider,
                  getConfigurationChannelProvider,
                  transientBTDiscoveryOperationsHandlerProvider,
                  liveModeOperationsHandlerProvider));
      objectMonitoringServiceProvider =
          DoubleCheck.provider(
              ObjectMonitoringService_Factory.create(
                  MembersInjectors.noOp(),
                  leakManagerProvider,
                  objectRegistryProvider,
                  getBCIEngineServiceProvider,
                  instanceCountingManagerProvider,
                  getAgentSchedulerManagerProvider,
                  getInstallManagerProvider));
      rSDSizeCalculatorProvider =
          DoubleCheck.provider(
              RSDSizeCalculator_Factory.create(DaggerAgentKernelComponent.this.getInstrumentationProvider));
      requestSegmentDataProcessorProvider =
          DoubleCheck.provider(
              RequestSegmentDataProcessor_Factory.create(errorProcessorProvider, errorRegistryProvider));
      pendingRSDQueueProvider =
          DoubleCheck.provider(PendingRSDQueue_Factory.create(requestSegmentDataProcessorProvider));
      requestSegmentDataQueueProvider =
          DoubleCheck.provider(
              RequestSegmentDataQueue_Factory.create(
                  getConfigurationChannelProvider,
                  getConfigManagerProvider,
                  getMetricHandlerProvider,
                  getAgentRESTRequestFactoryProvider,
                  getAgentDelegateProvider,
                  rSDSizeCalculatorProvider,
                  requestSegmentDataProcessorProvider,
                  pendingRSDQueueProvider,
                  topBackendsProcessorProvider,
                  businessTransactionRegistryProvider));
      snapshotQueueProvider =
          DoubleCheck.provider(
              SnapshotQueue_Factory.create(
                  getConfigurationChannelProvider, requestSegmentDataQueueProvider));
      requestSegmentDataReporterProvider =
          DoubleCheck.provider(
              RequestSegmentDataReporter_Factory.create(
                  getAgentSchedulerManagerProvider, requestSegmentDataQueueProvider, snapshotQueueProvider));
      snapshotMetricHolderProvider =
          DoubleCheck.provider(SnapshotMetricHolder_Factory.create(getMetricHandlerProvider));
      snapshotPolicyHandlerProvider =
          DoubleCheck.provider(
              SnapshotPolicyHandler_Factory.create(
                  DaggerAgentKernelComponent.this.getKernelProvider,
                  transactionConfigChannelProvider,
                  getConfigurationChannelProvider,
                  eventHandlerProvider,
                  getAgentSchedulerManagerProvider,
                  getConfigManagerProvider,
                  DaggerAgentKernelComponent.this.getDataScrubberProvider,
                  businessTransactionRegistryProvider,
                  threadLocalManagerProvider,
                  analyticsConfigStateProvider,
                  devModeConfigProvider,
                  requestSegmentDataQueueProvider,
                  requestSegmentDataProcessorProvider,
                  requestSegmentDataReporterProvider,
                  snapshotMetricHolderProvider));
      transactionSnapshotServiceConfigProvider =
          DoubleCheck.provider(
              TransactionSnapshotServiceConfig_Factory.create(
                  requestSegmentDataQueueProvider,
                  requestSegmentDataReporterProvider,
                  topBackendsProcessorProvider,
                  jDBCConfigurationProvider,
                  snapshotPolicyHandlerProvider,
                  sqlCacheHolderProvider));
      transactionSnapshotServiceProvider =
          DoubleCheck.provider(
              TransactionSnapshotService_Factory.create(
                  MembersInjectors.noOp(),
                  getBCIEngineServiceProvider,
                  getAgentSchedulerManagerProvider,
                  DaggerAgentKernelComponent.this.getKernelProvider,
                  getMBeanRegistrationManagerProvider,
                  transactionSnapshotServiceConfigProvider,
                  devModeConfigProvider,
                  snapshotPolicyHandlerProvider));
      tibcoSelfServicePropertiesProvider =
          DoubleCheck.provider(TibcoSelfServiceProperties_Factory.create());
      tibco5SelfServiceAppNodeInterceptorProvider =
          Tibco5SelfServiceAppNodeInterceptor_Factory.create(
              MembersInjectors.noOp(),
              getJavaAgentProvider,
              tibcoSelfServicePropertiesProvider);
      tibco6SelfServiceAppNodeInterceptorProvider =
          Tibco6SelfServiceAppNodeInterceptor_Factory.create(
              MembersInjectors.noOp(),
              getJavaAgentProvider,
              tibcoSelfServicePropertiesProvider);
      tibcoSelfServiceRuleApplierProvider =
          TibcoSelfServiceRuleApplier_Factory.create(
              transactionMonitoringServiceProvider,
              tibco5SelfServiceAppNodeInterceptorProvider,
              tibco6SelfServiceAppNodeInterceptorProvider);
      selfServiceNameManagerProvider =
          DoubleCheck.provider(
              SelfServiceNameManager_Factory.create(
                  tibcoSelfServiceRuleApplierProvider,
                  SelfServiceSocketListenerRuleApplier_Factory.create(),
                  getJavaAgentProvider));
      resourceMetricsHolderProvider = DoubleCheck.provider(ResourceMetricsHolder_Factory.create());
      analyticsAutoDataCollectionMetricReporterProvider =
          DoubleCheck.provider(
              AnalyticsAutoDataCollectionMetricReporter_Factory.create(
                  DaggerAgentKernelComponent.this.getMetricHandlerProvider,
                  getConfigManagerProvider,
                  threadLocalManagerProvider));
      asyncLocalStorageManagerProvider =
          DoubleCheck.provider(AsyncLocalStorageManager_Factory.create());
      appdOpenTelemetryConfigurationProvider =
          DoubleCheck.provider(AppdOpenTelemetryConfiguration_Factory.create());
    }
  }
}
