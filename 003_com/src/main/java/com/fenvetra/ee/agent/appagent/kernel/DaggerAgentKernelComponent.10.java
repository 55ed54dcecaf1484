package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineRetransformationHelper;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationLimiterConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeapOptimisationConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseWebServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheAsyncHTTPTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP4ClientDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP4RequestDirectorDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPClientDefaultInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPClientGetInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.JDKHTTPTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.JRubyHttpCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.Java9HttpClientDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.Java9HttpRequestDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.TibcoBWServletTransportDriverTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.CompletionListenerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSExitPointWithDestinationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.MessageListenerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQPutExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JMSMessageConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jruby.JRubyHttpNetExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerV9LowLevelExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerV9LowLevelMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220RemoteActorIncomingCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220RemoteProtocolTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaMessageDeserializerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskConsumer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2RPCClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2ServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2WorkerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue.GlueHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JWSClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWSInterceptorPost2dot0;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWebServiceClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoSoapEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc.WLSJAXRPCClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc.WAS61JAXRPCClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire.XFireClientInterceptor;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedCollectionConfigManager;

import javax.inject.Provider;

public final class DaggerAgentKernelComponent implements AgentKernelComponent {
  private final class ServiceComponentImpl implements ServiceComponent {
    private Provider<HeapOptimisationConfiguration> heapOptimisationConfigurationProvider;
    private Provider<AkkaConfiguration> akkaConfigurationProvider;
    private Provider<Akka220RemoteProtocolTransactionDecorator> akka220RemoteProtocolTransactionDecoratorProvider;
    private Provider<Akka220RemoteActorIncomingCorrelationInterceptor> akka220RemoteActorIncomingCorrelationInterceptorProvider;
    private Provider<AkkaMessageDeserializerInterceptor> akkaMessageDeserializerInterceptorProvider;
    private Provider<JMSExitPointInterceptor> jMSExitPointInterceptorProvider;
    private Provider<JMSMessageConfiguration> jMSMessageConfigurationProvider;
    private Provider<MessageListenerInterceptor> messageListenerInterceptorProvider;
    private Provider<CompletionListenerInterceptor> completionListenerInterceptorProvider;
    private Provider<TibcoSoapEntryPointInterceptor> tibcoSoapEntryPointInterceptorProvider;
    private Provider<JMSExitPointWithDestinationInterceptor> jMSExitPointWithDestinationInterceptorProvider;
    private Provider<WMQPutExitPointInterceptor> wMQPutExitPointInterceptorProvider;
    private Provider<KafkaConsumerV9LowLevelMethodInterceptor> kafkaConsumerV9LowLevelMethodInterceptorProvider;
    private Provider<KafkaConsumerExitInterceptor> kafkaConsumerExitInterceptorProvider;
    private Provider<KafkaConsumerV9LowLevelExitInterceptor> kafkaConsumerV9LowLevelExitInterceptorProvider;
    private Provider<AxonConfiguration> axonConfigurationProvider;
    private Provider<AxonRuleApplier> axonRuleApplierProvider;
    private Provider<Axis2ServiceInterceptor> axis2ServiceInterceptorProvider;
    private Provider<Axis2RPCClientInterceptor> axis2RPCClientInterceptorProvider;
    private Provider<Axis2WorkerCorrelationInterceptor> axis2WorkerCorrelationInterceptorProvider;
    private Provider<AxisClientInterceptor> axisClientInterceptorProvider;
    private Provider<SynapseWebServiceInterceptor> synapseWebServiceInterceptorProvider;
    private Provider<SynapseHttpCorrelationInterceptor> synapseHttpCorrelationInterceptorProvider;
    private Provider<CXFClientInterceptor> cXFClientInterceptorProvider;
    private Provider<JAXWSRIClientInterceptor> jAXWSRIClientInterceptorProvider;
    private Provider<JAXWSRIServiceInterceptor> jAXWSRIServiceInterceptorProvider;
    private Provider<Oc4JWSClientInterceptor> oc4JWSClientInterceptorProvider;
    private Provider<Oc4JHTTPCorrelationInterceptor> oc4JHTTPCorrelationInterceptorProvider;
    private Provider<HTTPClientDefaultInterceptor> hTTPClientDefaultInterceptorProvider;
    private Provider<HTTPClientGetInterceptor> hTTPClientGetInterceptorProvider;
    private Provider<ApacheHTTP4ClientDecorator> apacheHTTP4ClientDecoratorProvider;
    private Provider<ApacheHTTP4RequestDirectorDecorator> apacheHTTP4RequestDirectorDecoratorProvider;
    private Provider<ApacheHTTPTransactionDecorator> apacheHTTPTransactionDecoratorProvider;
    private Provider<ApacheAsyncHTTPTransactionDecorator> apacheAsyncHTTPTransactionDecoratorProvider;
    private Provider<Java9HttpClientDecorator> java9HttpClientDecoratorProvider;
    private Provider<Java9HttpRequestDecorator> java9HttpRequestDecoratorProvider;
    private Provider<JDKHTTPTransactionDecorator> jDKHTTPTransactionDecoratorProvider;
    private Provider<JRubyHttpCorrelationInterceptor> jRubyHttpCorrelationInterceptorProvider;
    private Provider<TibcoBWServletTransportDriverTransactionDecorator> tibcoBWServletTransportDriverTransactionDecoratorProvider;
    private Provider<JRubyHttpNetExitInterceptor> jRubyHttpNetExitInterceptorProvider;
    private Provider<AxisHTTPCorrelationInterceptor> axisHTTPCorrelationInterceptorProvider;
    private Provider<GlueHTTPCorrelationInterceptor> glueHTTPCorrelationInterceptorProvider;
    private Provider<SpringWebServiceClientInterceptor> springWebServiceClientInterceptorProvider;
    private Provider<SpringWSInterceptorPost2dot0> springWSInterceptorPost2dot0Provider;
    private Provider<WAS61JAXRPCClientInterceptor> wAS61JAXRPCClientInterceptorProvider;
    private Provider<WLSJAXRPCClientInterceptor> wLSJAXRPCClientInterceptorProvider;
    private Provider<XFireClientInterceptor> xFireClientInterceptorProvider;

    @Override
    public Akka220RemoteProtocolTransactionDecorator akka220RemoteProtocolTransactionDecorator() {
      return akka220RemoteProtocolTransactionDecoratorProvider.get();
    }

    @Override
    public Akka220RemoteActorIncomingCorrelationInterceptor akka220RemoteActorIncomingCorrelationInterceptor(
        ) {
      return akka220RemoteActorIncomingCorrelationInterceptorProvider.get();
    }

    @Override
    public AkkaMessageDeserializerInterceptor akkaMessageDeserializerInterceptor() {
      return akkaMessageDeserializerInterceptorProvider.get();
    }

    @Override
    public AkkaConfiguration akkaConfiguration() {
      return akkaConfigurationProvider.get();
    }

    @Override
    public HeapOptimisationConfiguration heapOptimisationConfiguration() {
      return heapOptimisationConfigurationProvider.get();
    }

    @Override
    public JMSExitPointInterceptor jmsExitPointInterceptor() {
      return jMSExitPointInterceptorProvider.get();
    }

    @Override
    public JMSMessageConfiguration jmsMessageConfiguration() {
      return jMSMessageConfigurationProvider.get();
    }

    @Override
    public MessageListenerInterceptor messageListenerInterceptor() {
      return messageListenerInterceptorProvider.get();
    }

    @Override
    public CompletionListenerInterceptor completionListenerInterceptor() {
      return completionListenerInterceptorProvider.get();
    }

    @Override
    public TibcoSoapEntryPointInterceptor tibcoSoapEntryPointInterceptor() {
      return tibcoSoapEntryPointInterceptorProvider.get();
    }

    @Override
    public JMSExitPointWithDestinationInterceptor jmsExitPointWithDestinationInterceptor() {
      return jMSExitPointWithDestinationInterceptorProvider.get();
    }

    @Override
    public WMQPutExitPointInterceptor wmqPutExitPointInterceptor() {
      return wMQPutExitPointInterceptorProvider.get();
    }

    @Override
    public KafkaConsumerV9LowLevelMethodInterceptor kafkaConsumerV9LowLevelMethodInterceptor() {
      return kafkaConsumerV9LowLevelMethodInterceptorProvider.get();
    }

    @Override
    public KafkaConsumerExitInterceptor kafkaConsumerExitInterceptor() {
      return kafkaConsumerExitInterceptorProvider.get();
    }

    @Override
    public KafkaConsumerV9LowLevelExitInterceptor kafkaConsumerV9LowLevelExitInterceptor() {
      return kafkaConsumerV9LowLevelExitInterceptorProvider.get();
    }

    @Override
    public AxonConfiguration axonConfiguration() {
      return axonConfigurationProvider.get();
    }

    @Override
    public AxonRuleApplier axonRuleApplier() {
      return axonRuleApplierProvider.get();
    }

    @Override
    public Axis2ServiceInterceptor axis2ServiceInterceptor() {
      return axis2ServiceInterceptorProvider.get();
    }

    @Override
    public Axis2RPCClientInterceptor axis2RPCClientInterceptor() {
      return axis2RPCClientInterceptorProvider.get();
    }

    @Override
    public Axis2WorkerCorrelationInterceptor axis2WorkerCorrelationInterceptor() {
      return axis2WorkerCorrelationInterceptorProvider.get();
    }

    @Override
    public AxisClientInterceptor axisClientInterceptor() {
      return axisClientInterceptorProvider.get();
    }

    @Override
    public SynapseWebServiceInterceptor synapseWebServiceInterceptor() {
      return synapseWebServiceInterceptorProvider.get();
    }

    @Override
    public SynapseHttpCorrelationInterceptor synapseHttpCorrelationInterceptor() {
      return synapseHttpCorrelationInterceptorProvider.get();
    }

    @Override
    public CXFClientInterceptor cxfClientInterceptor() {
      return cXFClientInterceptorProvider.get();
    }

    @Override
    public JAXWSRIClientInterceptor jaxWSRIClientInterceptor() {
      return jAXWSRIClientInterceptorProvider.get();
    }

    @Override
    public JAXWSRIServiceInterceptor jaxWSRIServiceInterceptor() {
      return jAXWSRIServiceInterceptorProvider.get();
    }

    @Override
    public Oc4JWSClientInterceptor oc4JWSClientInterceptor() {
      return oc4JWSClientInterceptorProvider.get();
    }

    @Override
    public Oc4JHTTPCorrelationInterceptor oc4JHTTPCorrelationInterceptor() {
      return oc4JHTTPCorrelationInterceptorProvider.get();
    }

    @Override
    public HTTPClientDefaultInterceptor httpClientDefaultInterceptor() {
      return hTTPClientDefaultInterceptorProvider.get();
    }

    @Override
    public HTTPClientGetInterceptor httpClientGetInterceptor() {
      return hTTPClientGetInterceptorProvider.get();
    }

    @Override
    public ApacheHTTP4ClientDecorator apacheHTTP4ClientDecorator() {
      return apacheHTTP4ClientDecoratorProvider.get();
    }

    @Override
    public ApacheHTTP4RequestDirectorDecorator apacheHTTP4RequestDirectorDecorator() {
      return apacheHTTP4RequestDirectorDecoratorProvider.get();
    }

    @Override
    public ApacheHTTPTransactionDecorator apacheHTTPTransactionDecorator() {
      return apacheHTTPTransactionDecoratorProvider.get();
    }

    @Override
    public ApacheAsyncHTTPTransactionDecorator apacheAsyncHTTPTransactionDecorator() {
      return apacheAsyncHTTPTransactionDecoratorProvider.get();
    }

    @Override
    public Java9HttpClientDecorator java9HttpClientDecorator() {
      return java9HttpClientDecoratorProvider.get();
    }

    @Override
    public Java9HttpRequestDecorator java9HttpRequestDecorator() {
      return java9HttpRequestDecoratorProvider.get();
    }

    @Override
    public JDKHTTPTransactionDecorator jdkHTTPTransactionDecorator() {
      return jDKHTTPTransactionDecoratorProvider.get();
    }

    @Override
    public JRubyHttpCorrelationInterceptor jRubyHttpCorrelationInterceptor() {
      return jRubyHttpCorrelationInterceptorProvider.get();
    }

    @Override
    public TibcoBWServletTransportDriverTransactionDecorator tibcoBWServletTransportDriverTransactionDecorator(
        ) {
      return tibcoBWServletTransportDriverTransactionDecoratorProvider.get();
    }

    @Override
    public JRubyHttpNetExitInterceptor jRubyHttpNetExitInterceptor() {
      return jRubyHttpNetExitInterceptorProvider.get();
    }

    @Override
    public AxisHTTPCorrelationInterceptor axisHTTPCorrelationInterceptor() {
      return axisHTTPCorrelationInterceptorProvider.get();
    }

    @Override
    public GlueHTTPCorrelationInterceptor glueHTTPCorrelationInterceptor() {
      return glueHTTPCorrelationInterceptorProvider.get();
    }

    @Override
    public SpringWebServiceClientInterceptor springWebServiceClientInterceptor() {
      return springWebServiceClientInterceptorProvider.get();
    }

    @Override
    public SpringWSInterceptorPost2dot0 springWSInterceptorPost2dot0() {
      return springWSInterceptorPost2dot0Provider.get();
    }

    @Override
    public WAS61JAXRPCClientInterceptor was61JAXRPCClientInterceptor() {
      return wAS61JAXRPCClientInterceptorProvider.get();
    }

    @Override
    public WLSJAXRPCClientInterceptor wlsJAXRPCClientInterceptor() {
      return wLSJAXRPCClientInterceptorProvider.get();
    }

    @Override
    public XFireClientInterceptor xFireClientInterceptor() {
      return xFireClientInterceptorProvider.get();
    }

    @Override
    public ForkJoinTaskConsumer forkJoinTaskConsumer() {
      return forkJoinTaskConsumerProvider.get();
    }

    @Override
    public VertxHttpConfiguration getVertxHttpConfiguration() {
      return vertxHttpConfigurationProvider.get();
    }

    @Override
    public VertxMessageEntryConfiguration getVertxMessageEntryConfiguration() {
      return vertxMessageEntryConfigurationProvider.get();
    }

    @Override
    public TransformationLimiterConfig getTransformationLimiterConfig() {
      return transformationLimiterConfigProvider.get();
    }

    @Override
    public BoundedCollectionConfigManager getBoundedCollectionConfigManager() {
      return boundedCollectionConfigManagerProvider.get();
    }

    @Override
    public InlineRetransformationHelper getInlineRetransformationHelper() {
      return inlineRetransformationHelperProvider.get();
    }
  }
}
