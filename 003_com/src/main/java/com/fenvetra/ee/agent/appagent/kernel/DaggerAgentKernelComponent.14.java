package com.fenvetra.ee.agent.appagent.kernel;
import com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services.DataPipelineConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.dyanmodb.DynamoDBInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSRequestMessageAttributeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageBatchExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax1ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4AsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4AsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.DatastaxExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.BrokerEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitStartInterceptor;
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ApacheHttpNioInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.DispatcherServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.FilterInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.JRubyFilterInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqClientCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.RxJavaRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2ConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2ProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationMessageHandlerEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationReceiveEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap.SOAPIncomingInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoHttpEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHTTPServerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpEntryInterceptor;

import javax.inject.Provider;

public final class DaggerAgentKernelComponent implements AgentKernelComponent {
  private final class ServiceComponentImpl implements ServiceComponent {
    private Provider<TraceContextConfiguration> traceContextConfigurationProvider;

    private Provider<RxJavaRuleApplier> rxJavaRuleApplierProvider;

    private Provider<RxJava2ProducerInterceptor> rxJava2ProducerInterceptorProvider;

    private Provider<RxJava2ConsumerInterceptor> rxJava2ConsumerInterceptorProvider;

    private Provider<DynamoDBInterceptor> dynamoDBInterceptorProvider;

    private Provider<DatastaxExitPointInterceptor> datastaxExitPointInterceptorProvider;

    private Provider<Datastax1ExitPointInterceptor> datastax1ExitPointInterceptorProvider;

    private Provider<Datastax4ExitPointInterceptor> datastax4ExitPointInterceptorProvider;

    private Provider<Datastax4AsyncExitStartInterceptor> datastax4AsyncExitStartInterceptorProvider;

    private Provider<Datastax4AsyncExitEndInterceptor> datastax4AsyncExitEndInterceptorProvider;

    private Provider<CommonEUMContextInterceptor> commonEUMContextInterceptorProvider;

    private Provider<JettyEUMContextInterceptor> jettyEUMContextInterceptorProvider;

    private Provider<NoArgsEUMContextInterceptor> noArgsEUMContextInterceptorProvider;

    private Provider<FilterInterceptor> filterInterceptorProvider;

    private Provider<JRubyFilterInterceptor> jRubyFilterInterceptorProvider;

    private Provider<DataPipelineConfiguration> dataPipelineConfigurationProvider;

    private Provider<GrpcRuleApplier> grpcRuleApplierProvider;

    private Provider<GrpcEntryInterceptor> grpcEntryInterceptorProvider;

    private Provider<GrpcAsyncEntryMarkerInterceptor> grpcAsyncEntryMarkerInterceptorProvider;

    private Provider<GrpcAsyncEntryCompletionInterceptor> grpcAsyncEntryCompletionInterceptorProvider;

    private Provider<GrpcClientExitInterceptor> grpcClientExitInterceptorProvider;

    private Provider<GrpcAsyncExitStartInterceptor> grpcAsyncExitStartInterceptorProvider;

    private Provider<GrpcAsyncExitEndInterceptor> grpcAsyncExitEndInterceptorProvider;

    private Provider<Http4sExitRuleApplier> http4sExitRuleApplierProvider;

    private Provider<Http4sExitInterceptor> http4sExitInterceptorProvider;

    private Provider<Http4sExitStartInterceptor> http4sExitStartInterceptorProvider;

    private Provider<Http4sExitEndInterceptor> http4sExitEndInterceptorProvider;

    private Provider<SynapseServerWorkerCorrelationInterceptor> synapseServerWorkerCorrelationInterceptorProvider;

    private Provider<MuleHTTPServerCorrelationInterceptor> muleHTTPServerCorrelationInterceptorProvider;

    private Provider<Mule34HttpServerCorrelationInterceptor> mule34HttpServerCorrelationInterceptorProvider;

    private Provider<ApacheHttpNioInterceptor> apacheHttpNioInterceptorProvider;

    private Provider<DispatcherServletInterceptor> dispatcherServletInterceptorProvider;

    private Provider<TibcoHttpEntryPointInterceptor> tibcoHttpEntryPointInterceptorProvider;

    private Provider<SynapseHttpDecorator> synapseHttpDecoratorProvider;

    private Provider<SynapseHttpInterceptor> synapseHttpInterceptorProvider;

    private Provider<SynapseHttpNioDecorator> synapseHttpNioDecoratorProvider;

    private Provider<SynapseContextCloneInterceptor> synapseContextCloneInterceptorProvider;

    private Provider<WebMethodsServerCorrelationInterceptor> webMethodsServerCorrelationInterceptorProvider;

    private Provider<WebMethodsHTTPServerInterceptor> webMethodsHTTPServerInterceptorProvider;

    private Provider<WebMethodsHttpErrorCodeInterceptor> webMethodsHttpErrorCodeInterceptorProvider;

    private Provider<SOAPIncomingInterceptor> sOAPIncomingInterceptorProvider;

    private Provider<BrokerEntry> brokerEntryProvider;

    private Provider<SpringIntegrationMessageHandlerEntryInterceptor> springIntegrationMessageHandlerEntryInterceptorProvider;

    private Provider<SpringIntegrationReceiveEntryInterceptor> springIntegrationReceiveEntryInterceptorProvider;

    private Provider<RabbitMqClientCorrelationInterceptor> rabbitMqClientCorrelationInterceptorProvider;

    private Provider<RabbitMqExitPointInterceptor> rabbitMqExitPointInterceptorProvider;

    private Provider<SQSSendMessageBatchExitInterceptor> sQSSendMessageBatchExitInterceptorProvider;

    private Provider<SQSRequestMessageAttributeInterceptor> sQSRequestMessageAttributeInterceptorProvider;

    @Override
    public RxJavaRuleApplier rxJavaRuleApplier() {
      return rxJavaRuleApplierProvider.get();
    }

    @Override
    public RxJava2ProducerInterceptor rxJava2ProducerInterceptor() {
      return rxJava2ProducerInterceptorProvider.get();
    }

    @Override
    public RxJava2ConsumerInterceptor rxJava2ConsumerInterceptor() {
      return rxJava2ConsumerInterceptorProvider.get();
    }

    @Override
    public DynamoDBInterceptor dynamoDBInterceptor() {
      return dynamoDBInterceptorProvider.get();
    }

    @Override
    public DatastaxExitPointInterceptor datastaxExitPointInterceptor() {
      return datastaxExitPointInterceptorProvider.get();
    }

    @Override
    public Datastax1ExitPointInterceptor datastax1ExitPointInterceptor() {
      return datastax1ExitPointInterceptorProvider.get();
    }

    @Override
    public Datastax4ExitPointInterceptor datastax4ExitPointInterceptor() {
      return datastax4ExitPointInterceptorProvider.get();
    }

    @Override
    public Datastax4AsyncExitStartInterceptor datastax4AsyncExitStartInterceptor() {
      return datastax4AsyncExitStartInterceptorProvider.get();
    }

    @Override
    public Datastax4AsyncExitEndInterceptor datastax4AsyncExitEndInterceptor() {
      return datastax4AsyncExitEndInterceptorProvider.get();
    }

    @Override
    public CommonEUMContextInterceptor commonEUMContextInterceptor() {
      return commonEUMContextInterceptorProvider.get();
    }

    @Override
    public JettyEUMContextInterceptor jettyEUMContextInterceptor() {
      return jettyEUMContextInterceptorProvider.get();
    }

    @Override
    public NoArgsEUMContextInterceptor noArgsEUMContextInterceptor() {
      return noArgsEUMContextInterceptorProvider.get();
    }

    @Override
    public FilterInterceptor filterInterceptor() {
      return filterInterceptorProvider.get();
    }

    @Override
    public JRubyFilterInterceptor jRubyFilterInterceptor() {
      return jRubyFilterInterceptorProvider.get();
    }

    @Override
    public DataPipelineConfiguration dataPipelineConfiguration() {
      return dataPipelineConfigurationProvider.get();
    }

    @Override
    public GrpcEntryInterceptor grpcEntryInterceptor() {
      return grpcEntryInterceptorProvider.get();
    }

    @Override
    public GrpcAsyncEntryMarkerInterceptor grpcAsyncEntryMarkerInterceptor() {
      return grpcAsyncEntryMarkerInterceptorProvider.get();
    }

    @Override
    public GrpcAsyncEntryCompletionInterceptor grpcAsyncEntryCompletionInterceptor() {
      return grpcAsyncEntryCompletionInterceptorProvider.get();
    }

    @Override
    public GrpcClientExitInterceptor grpcClientExitInterceptor() {
      return grpcClientExitInterceptorProvider.get();
    }

    @Override
    public GrpcAsyncExitStartInterceptor grpcAsyncExitStartInterceptor() {
      return grpcAsyncExitStartInterceptorProvider.get();
    }

    @Override
    public GrpcAsyncExitEndInterceptor grpcAsyncExitEndInterceptor() {
      return grpcAsyncExitEndInterceptorProvider.get();
    }

    @Override
    public GrpcRuleApplier grpcRuleApplier() {
      return grpcRuleApplierProvider.get();
    }

    @Override
    public Http4sExitRuleApplier http4SExitRuleApplier() {
      return http4sExitRuleApplierProvider.get();
    }

    @Override
    public Http4sExitInterceptor http4SExitInterceptor() {
      return http4sExitInterceptorProvider.get();
    }

    @Override
    public Http4sExitStartInterceptor http4SExitStartInterceptor() {
      return http4sExitStartInterceptorProvider.get();
    }

    @Override
    public Http4sExitEndInterceptor http4SExitEndInterceptor() {
      return http4sExitEndInterceptorProvider.get();
    }

    @Override
    public TraceContextConfiguration getTraceContextConfiguration() {
      return traceContextConfigurationProvider.get();
    }

    @Override
    public SynapseServerWorkerCorrelationInterceptor getSynapseServerWorkerCorrelationInterceptor() {
      return synapseServerWorkerCorrelationInterceptorProvider.get();
    }

    @Override
    public MuleHTTPServerCorrelationInterceptor getMuleHttpServerCorrelationInterceptor() {
      return muleHTTPServerCorrelationInterceptorProvider.get();
    }

    @Override
    public Mule34HttpServerCorrelationInterceptor getMule34HttpServerCorrelationInterceptor() {
      return mule34HttpServerCorrelationInterceptorProvider.get();
    }

    @Override
    public ApacheHttpNioInterceptor getApacheHttpNioInterceptor() {
      return apacheHttpNioInterceptorProvider.get();
    }

    @Override
    public DispatcherServletInterceptor getDispatchServletInterceptor() {
      return dispatcherServletInterceptorProvider.get();
    }

    @Override
    public TibcoHttpEntryPointInterceptor getTibcoHttpEntryPointInterceptor() {
      return tibcoHttpEntryPointInterceptorProvider.get();
    }

    @Override
    public SynapseHttpDecorator getSynapseHttpDecorator() {
      return synapseHttpDecoratorProvider.get();
    }

    @Override
    public SynapseHttpInterceptor getSynapseHttpInterceptor() {
      return synapseHttpInterceptorProvider.get();
    }

    @Override
    public SynapseHttpNioDecorator getSynapseHttpNioDecorator() {
      return synapseHttpNioDecoratorProvider.get();
    }

    @Override
    public SynapseContextCloneInterceptor getSynapseContextCloneInterceptor() {
      return synapseContextCloneInterceptorProvider.get();
    }

    @Override
    public WebMethodsServerCorrelationInterceptor getWebMethodsServerCorrelationInterceptor() {
      return webMethodsServerCorrelationInterceptorProvider.get();
    }

    @Override
    public WebMethodsHTTPServerInterceptor getWebMethodsHTTPServerInterceptor() {
      return webMethodsHTTPServerInterceptorProvider.get();
    }

    @Override
    public WebMethodsHttpErrorCodeInterceptor getWebMethodsHttpErrorCodeInterceptor() {
      return webMethodsHttpErrorCodeInterceptorProvider.get();
    }

    @Override
    public SOAPIncomingInterceptor getSOAPIncomingInterceptor() {
      return sOAPIncomingInterceptorProvider.get();
    }

    @Override
    public BrokerEntry getBrokerEntry() {
      return brokerEntryProvider.get();
    }

    @Override
    public SpringIntegrationMessageHandlerEntryInterceptor getSpringIntegrationMessageHandlerEntryInterceptor() {
      return springIntegrationMessageHandlerEntryInterceptorProvider.get();
    }

    @Override
    public SpringIntegrationReceiveEntryInterceptor getSpringIntegrationReceiveEntryInterceptor() {
      return springIntegrationReceiveEntryInterceptorProvider.get();
    }

    @Override
    public RabbitMqClientCorrelationInterceptor getRabbitMqClientCorrelationInterceptor() {
      return rabbitMqClientCorrelationInterceptorProvider.get();
    }

    @Override
    public RabbitMqExitPointInterceptor getRabbitMqExitPointInterceptor() {
      return rabbitMqExitPointInterceptorProvider.get();
    }

    @Override
    public SQSSendMessageBatchExitInterceptor getSQSSendMessageBatchExitInterceptor() {
      return sQSSendMessageBatchExitInterceptorProvider.get();
    }

    @Override
    public SQSRequestMessageAttributeInterceptor getSQSRequestMessageAttributeInterceptor() {
      return sQSRequestMessageAttributeInterceptorProvider.get();
    }

    @Override
    public SQSSendMessageExitInterceptor getSQSSendMessageExitInterceptor() {
      return sQSSendMessageExitInterceptorProvider.get();
    }

    @Override
    public CouchbaseExitInterceptor couchbaseExitInterceptor() {
      return couchbaseExitInterceptorProvider.get();
    }

    @Override
    public CouchbaseExitStartInterceptor couchbaseExitStartInterceptor() {
      return couchbaseExitStartInterceptorProvider.get();
    }

    @Override
    public CouchbaseExitEndInterceptor couchbaseExitEndInterceptor() {
      return couchbaseExitEndInterceptorProvider.get();
    }

    @Override
    public WSO2HttpEntryInterceptor wso2HttpEntryInterceptor() {
      return wSO2HttpEntryInterceptorProvider.get();
    }
  }
}
