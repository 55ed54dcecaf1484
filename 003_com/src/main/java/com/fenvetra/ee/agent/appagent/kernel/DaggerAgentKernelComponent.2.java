package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.AgentTransientEventManager;
import com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services.DataPipelineConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.SelfServiceNameManager;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.Tibco5SelfServiceAppNodeInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.Tibco6SelfServiceAppNodeInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.TibcoSelfServiceProperties;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.TibcoSelfServiceRuleApplier;
import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsAutoDataCollectionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformationModule;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotServiceConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotMetricHolder;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.PendingRSDQueue;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RSDSizeCalculator;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataProcessor;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataQueue;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.SnapshotQueue;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSRequestMessageAttributeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageBatchExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SendMessageBatchRequestUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SendMessageRequestUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskCalleeCancellationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax1ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4AsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4AsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.BrokerEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncLocalStorageManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ResourceMetricsHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseContextCloneInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpNioDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseServerWorkerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.CommonEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.JettyEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.NoArgsEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.Mule34HttpServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.MuleHTTPServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ApacheHttpNioInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.DispatcherServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.FilterInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.JRubyFilterInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqClientCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqClientHeaderInjectionHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.vertx4.VertxV4NettyHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationMessageHandlerEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationReceiveEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.LiveModeOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcPayloadGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap.SOAPIncomingInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoHttpEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHTTPServerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpURIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2AsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2ConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpURIExtractor;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfiguration;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAgentKernelComponent implements AgentKernelComponent {

  private final class ServiceComponentImpl implements ServiceComponent {

    private final LifeCycleManager lifeCycleManager;
    private final ClassTransformationModule classTransformationModule;

    private ServiceComponentImpl(LifeCycleManager lifeCycleManagerParam) {
      this.lifeCycleManager = Preconditions.checkNotNull(lifeCycleManagerParam);
      this.classTransformationModule = new ClassTransformationModule();
      initialize();
      initialize2();
      initialize3();
      initialize4();
      initialize5();
      initialize6();
      initialize7();
      initialize8();
    }

    private Provider<Datastax1ExitPointInterceptor> datastax1ExitPointInterceptorProvider;
    private Provider<Datastax4ExitPointInterceptor> datastax4ExitPointInterceptorProvider;
    private Provider<Datastax4AsyncExitStartInterceptor>
        datastax4AsyncExitStartInterceptorProvider;
    private Provider<Datastax4AsyncExitEndInterceptor> datastax4AsyncExitEndInterceptorProvider;
    private Provider<CommonEUMContextInterceptor> commonEUMContextInterceptorProvider;
    private Provider<JettyEUMContextInterceptor> jettyEUMContextInterceptorProvider;
    private Provider<NoArgsEUMContextInterceptor> noArgsEUMContextInterceptorProvider;
    private Provider<FilterInterceptor> filterInterceptorProvider;
    private Provider<JRubyFilterInterceptor> jRubyFilterInterceptorProvider;
    private Provider<DataPipelineConfiguration> dataPipelineConfigurationProvider;
    private Provider<GrpcPayloadGenerator> grpcPayloadGeneratorProvider;
    private Provider<GrpcRuleApplier> grpcRuleApplierProvider;
    private Provider<GrpcConfiguration> grpcConfigurationProvider;
    private Provider grpcTransactionAcceptorProvider;
    private Provider<GrpcReflectorUtils> grpcReflectorUtilsProvider;
    private Provider<GrpcEntryInterceptor> grpcEntryInterceptorProvider;
    private Provider<GrpcAsyncEntryMarkerInterceptor> grpcAsyncEntryMarkerInterceptorProvider;
    private Provider<GrpcAsyncEntryCompletionInterceptor> grpcAsyncEntryCompletionInterceptorProvider;
    private Provider<GrpcClientExitInterceptor> grpcClientExitInterceptorProvider;
    private Provider<GrpcAsyncExitStartInterceptor> grpcAsyncExitStartInterceptorProvider;
    private Provider<GrpcAsyncExitEndInterceptor> grpcAsyncExitEndInterceptorProvider;
    private Provider<Http4sExitRules> http4sExitRulesProvider;
    private Provider<Http4sExitRuleApplier> http4sExitRuleApplierProvider;
    private Provider<Http4sRequestReflector> http4sRequestReflectorProvider;
    private Provider<Http4sExitInterceptor> http4sExitInterceptorProvider;
    private Provider<Http4sExitStartInterceptor> http4sExitStartInterceptorProvider;
    private Provider<Http4sExitEndInterceptor> http4sExitEndInterceptorProvider;
    private Provider<SynapseServerWorkerCorrelationInterceptor>
        synapseServerWorkerCorrelationInterceptorProvider;
    private Provider<MuleHTTPServerCorrelationInterceptor>
        muleHTTPServerCorrelationInterceptorProvider;
    private Provider<Mule34HttpServerCorrelationInterceptor>
        mule34HttpServerCorrelationInterceptorProvider;
    private Provider<ApacheHttpNioInterceptor> apacheHttpNioInterceptorProvider;
    private Provider<DispatcherServletInterceptor> dispatcherServletInterceptorProvider;
    private Provider<TibcoHttpEntryPointInterceptor> tibcoHttpEntryPointInterceptorProvider;
    private Provider<SynapseHttpDecorator> synapseHttpDecoratorProvider;
    private Provider<SynapseHttpInterceptor> synapseHttpInterceptorProvider;
    private Provider<SynapseHttpNioDecorator> synapseHttpNioDecoratorProvider;
    private Provider<SynapseContextCloneInterceptor> synapseContextCloneInterceptorProvider;
    private Provider<WebMethodsServerCorrelationInterceptor>
        webMethodsServerCorrelationInterceptorProvider;
    private Provider<WebMethodsHttpRequestReflector> webMethodsHttpRequestReflectorProvider;
    private Provider<WebMethodsHttpResponseReflector> webMethodsHttpResponseReflectorProvider;
    private Provider<WebMethodsUtils> webMethodsUtilsProvider;
    private Provider<WebMethodsHTTPServerInterceptor> webMethodsHTTPServerInterceptorProvider;
    private Provider<WebMethodsHttpURIExtractor> webMethodsHttpURIExtractorProvider;
    private Provider<WebMethodsHttpErrorCodeInterceptor>
        webMethodsHttpErrorCodeInterceptorProvider;
    private Provider<SOAPIncomingInterceptor> sOAPIncomingInterceptorProvider;
    private Provider<BrokerEntry> brokerEntryProvider;
    private Provider<SpringIntegrationMessageHandlerEntryInterceptor>
        springIntegrationMessageHandlerEntryInterceptorProvider;
    private Provider<SpringIntegrationReceiveEntryInterceptor>
        springIntegrationReceiveEntryInterceptorProvider;
    private Provider<RabbitMqClientHeaderInjectionHelper>
        rabbitMqClientHeaderInjectionHelperProvider;
    private Provider<RabbitMqClientCorrelationInterceptor>
        rabbitMqClientCorrelationInterceptorProvider;
    private Provider<RabbitMqExitPointInterceptor> rabbitMqExitPointInterceptorProvider;
    private Provider<SendMessageRequestUtil> sendMessageRequestUtilProvider;
    private Provider<SendMessageBatchRequestUtil> sendMessageBatchRequestUtilProvider;
    private Provider<SQSSendMessageBatchExitInterceptor> sQSSendMessageBatchExitInterceptorProvider;
    private Provider<SQSRequestMessageAttributeInterceptor>
        sQSRequestMessageAttributeInterceptorProvider;
    private Provider<SQSSendMessageExitInterceptor> sQSSendMessageExitInterceptorProvider;
    private Provider<CouchbaseRequestReflector> couchbaseRequestReflectorProvider;
    private Provider<CouchbaseConfiguration> couchbaseConfigurationProvider;
    private Provider<CouchbaseExitInterceptor> couchbaseExitInterceptorProvider;
    private Provider<CouchbaseExitStartInterceptor> couchbaseExitStartInterceptorProvider;
    private Provider<CouchbaseExitEndInterceptor> couchbaseExitEndInterceptorProvider;
    private Provider<WSO2HttpEntryInterceptor> wSO2HttpEntryInterceptorProvider;
    private Provider<WSO2AsyncEntryCompletionInterceptor>
        wSO2AsyncEntryCompletionInterceptorProvider;
    private Provider<WSO2HttpURIExtractor> wSO2HttpURIExtractorProvider;
    private Provider<WSO2HttpErrorCodeInterceptor> wSO2HttpErrorCodeInterceptorProvider;
    private Provider<WSO2ConsumerInterceptor> wSO2ConsumerInterceptorProvider;
    private Provider<WSO2HttpRuleApplier> wSO2HttpRuleApplierProvider;
    private Provider<VertxV4NettyHttpEntryInterceptor> vertxV4NettyHttpEntryInterceptorProvider;
    private Provider<WSO2HttpReflectorUtils> wSO2HttpReflectorUtilsProvider;
    private Provider<WSO2HttpExitInterceptor> wSO2HttpExitInterceptorProvider;
    private Provider<WSO2HttpExitStartInterceptor> wSO2HttpExitStartInterceptorProvider;
    private Provider<WSO2HttpExitEndInterceptor> wSO2HttpExitEndInterceptorProvider;
    private Provider<RibbonConsumerInterceptor> ribbonConsumerInterceptorProvider;
    private Provider<SensitiveDataConfiguration> sensitiveDataConfigurationProvider;
    private Provider<AsyncTaskCalleeCancellationInterceptor>
        asyncTaskCalleeCancellationInterceptorProvider;
    private Provider<DynamicServiceMBeanManager> dynamicServiceMBeanManagerProvider;
    private Provider<DynamicServiceManagerCommandFileProcessor>
        dynamicServiceManagerCommandFileProcessorProvider;
    private Provider<DynamicServiceJarParser> dynamicServiceJarParserProvider;
    private Provider<DynamicServiceManager> dynamicServiceManagerProvider;
    private Provider<LiveModeOperationsHandler> liveModeOperationsHandlerProvider;
    private Provider<AgentTransientEventManager> agentTransientEventManagerProvider;
    private Provider<ObjectMonitoringService> objectMonitoringServiceProvider;
    private Provider<RSDSizeCalculator> rSDSizeCalculatorProvider;
    private Provider<RequestSegmentDataProcessor> requestSegmentDataProcessorProvider;
    private Provider<PendingRSDQueue> pendingRSDQueueProvider;
    private Provider<RequestSegmentDataQueue> requestSegmentDataQueueProvider;
    private Provider<SnapshotQueue> snapshotQueueProvider;
    private Provider<RequestSegmentDataReporter> requestSegmentDataReporterProvider;
    private Provider<SnapshotMetricHolder> snapshotMetricHolderProvider;
    private Provider<SnapshotPolicyHandler> snapshotPolicyHandlerProvider;
    private Provider<TransactionSnapshotServiceConfig> transactionSnapshotServiceConfigProvider;
    private Provider<TransactionSnapshotService> transactionSnapshotServiceProvider;
    private Provider<TibcoSelfServiceProperties> tibcoSelfServicePropertiesProvider;
    private Provider<Tibco5SelfServiceAppNodeInterceptor> tibco5SelfServiceAppNodeInterceptorProvider;
    private Provider<Tibco6SelfServiceAppNodeInterceptor> tibco6SelfServiceAppNodeInterceptorProvider;
    private Provider<TibcoSelfServiceRuleApplier> tibcoSelfServiceRuleApplierProvider;
    private Provider<SelfServiceNameManager> selfServiceNameManagerProvider;
    private Provider<ResourceMetricsHolder> resourceMetricsHolderProvider;
    private Provider<AnalyticsAutoDataCollectionMetricReporter>
        analyticsAutoDataCollectionMetricReporterProvider;
    private Provider<AsyncLocalStorageManager> asyncLocalStorageManagerProvider;
    private Provider<AppdOpenTelemetryConfiguration> appdOpenTelemetryConfigurationProvider;

  }

}
