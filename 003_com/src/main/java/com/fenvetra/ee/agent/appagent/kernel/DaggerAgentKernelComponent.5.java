package com.fenvetra.ee.agent.appagent.kernel;
import com.fenvetra.ee.agent.appagent.java9.Java9Module;
import com.fenvetra.ee.agent.appagent.java9.Java9Module_GetJava9PermissionObtainerFactory;
import com.fenvetra.ee.agent.appagent.java9.Java9PermissionObtainer;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineRetransformationHelper_Factory;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationLimiterConfig_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon24xEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon24xEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon24xExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon24xExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon31xEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon31xExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon31xExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonConstructorArgs_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleCorrelationRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleMessageGUIDConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.mule.util.MuleHttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleHttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumePayloadInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ErrorIdentificationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41HttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41URIExtractor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseWebServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseWebServiceInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheAsyncHTTPTransactionDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP4ClientDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP4ClientDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP4RequestDirectorDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP4RequestDirectorDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPTransactionDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPClientDefaultInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPClientDefaultInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPClientGetInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPClientGetInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPGetInputStreamConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPGetInputStreamInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPResponseTimeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.JDKHTTPTransactionDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.JRubyHttpCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.Java9HttpClientDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.Java9HttpRequestDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.TibcoBWServletTransportDriverTransactionDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8AsyncHttpExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8AsyncHttpExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8HttpExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9AsyncHttpExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9AsyncHttpExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9HttpExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryStartInterceptorV07x_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryStartInterceptorV08x_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyExitRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyExitRules_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttp404ErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyReflectorUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyURIExtractor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowAsyncEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowAsyncEntryStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowHttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowHttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowHttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowReflectorUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowURIExtractor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientSpringRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jruby.JRubyHttpNetExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaMarkerMethodInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskConsumer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisHTTPCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2RPCClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2RPCClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2ServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2ServiceInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2WorkerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2WorkerCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.Axis2BackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue.GlueHTTPCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIBackEndResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRICorrelationUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRICorrelationUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIServiceInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JHTTPCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JWSBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JWSClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JWSClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringRESTClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWSCorrelationUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWSInterceptorPost2dot0_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWebServiceBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWebServiceClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WeblogicIntrospector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc.WLSJAXRPCBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc.WLSJAXRPCClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc.WAS61JAXRPCClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc.WASJAXRPCBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire.XFireBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire.XFireClientInterceptor_Factory;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedCollectionConfigManager_Factory;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DaggerAgentKernelComponent implements AgentKernelComponent {
  private Provider<IAgentSchedulerManager> getAgentSchedulerManagerProvider;

  private Provider<IConfigManager> getConfigManagerProvider;

  private Provider<Java9PermissionObtainer> getJava9PermissionObtainerProvider;

  private Provider<SensitiveDataScrubber> getDataScrubberProvider;

  private final Java9Module java9Module;

  private final class ServiceComponentImpl implements ServiceComponent {
    private Provider<IBCIEngineService> getBCIEngineServiceProvider;

    private Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

    private Provider<ThreadLocalManager> threadLocalManagerProvider;

    private Provider<TraceContextConfiguration> traceContextConfigurationProvider;

    private Provider<AFTEPConstructorArgs> aFTEPConstructorArgsProvider;

    private Provider<AsyncTransactionUtil> asyncTransactionUtilProvider;

    private Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

    private Provider<Axis2BackendResolver> axis2BackendResolverProvider;

    private Provider<AxisBackendResolver> axisBackendResolverProvider;

    private Provider<CXFBackendResolver> cXFBackendResolverProvider;

    private Provider<JAXWSRIBackEndResolver> jAXWSRIBackEndResolverProvider;

    private Provider<Oc4JWSBackendResolver> oc4JWSBackendResolverProvider;

    private Provider<SpringWebServiceBackendResolver> springWebServiceBackendResolverProvider;

    private Provider<WASJAXRPCBackendResolver> wASJAXRPCBackendResolverProvider;

    private Provider<WLSJAXRPCBackendResolver> wLSJAXRPCBackendResolverProvider;

    private Provider<XFireBackendResolver> xFireBackendResolverProvider;

    private Provider<InlineTemplateManager> inlineTemplateManagerProvider;

    private Provider<TxCorrelator> txCorrelatorProvider;

    private Provider<HTTPErrorCodeReporter> hTTPErrorCodeReporterProvider;

    private Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

    private Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

    private Provider<ATEPConstructorArgs> aTEPConstructorArgsProvider;

    private Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

    private Provider<NettyConfiguration> nettyConfigurationProvider;

    private Provider<AsyncConfiguration> asyncConfigurationProvider;

    private Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider;

    private Provider<AxonConfiguration> axonConfigurationProvider;

    private Provider<Axon31xEntryInterceptor> axon31xEntryInterceptorProvider;

    private Provider<Axon24xEntryInterceptor> axon24xEntryInterceptorProvider;

    private Provider<Axon31xExitInterceptor> axon31xExitInterceptorProvider;

    private Provider<Axon24xExitInterceptor> axon24xExitInterceptorProvider;

    private Provider<AxonConstructorArgs> axonConstructorArgsProvider;

    private Provider<AxonRuleApplier> axonRuleApplierProvider;

    private Provider<Axis2ServiceInterceptor> axis2ServiceInterceptorProvider;

    private Provider<Axis2RPCClientInterceptor> axis2RPCClientInterceptorProvider;

    private Provider<Axis2WorkerCorrelationInterceptor> axis2WorkerCorrelationInterceptorProvider;

    private Provider<AxisClientInterceptor> axisClientInterceptorProvider;

    private Provider<SynapseWebServiceInterceptor> synapseWebServiceInterceptorProvider;

    private Provider<SynapseHttpCorrelationInterceptor> synapseHttpCorrelationInterceptorProvider;

    private Provider<CXFClientInterceptor> cXFClientInterceptorProvider;

    private Provider<JAXWSRIClientInterceptor> jAXWSRIClientInterceptorProvider;

    private Provider<JAXWSRICorrelationUtil> jAXWSRICorrelationUtilProvider;

    private Provider<JAXWSRIServiceInterceptor> jAXWSRIServiceInterceptorProvider;

    private Provider<Oc4JWSClientInterceptor> oc4JWSClientInterceptorProvider;

    private Provider<Oc4JHTTPCorrelationInterceptor> oc4JHTTPCorrelationInterceptorProvider;

    private Provider<HTTPClientDefaultInterceptor> hTTPClientDefaultInterceptorProvider;

    private Provider<HTTPClientGetInterceptor> hTTPClientGetInterceptorProvider;

    private Provider<ApacheHTTP4ClientDecorator> apacheHTTP4ClientDecoratorProvider;

    private Provider<ApacheHTTP4RequestDirectorDecorator> apacheHTTP4RequestDirectorDecoratorProvider;

    private Provider<ApacheHTTPTransactionDecorator> apacheHTTPTransactionDecoratorProvider;

    private Provider<WebClientReflector> webClientReflectorProvider;

    // Wires the HTTP, web-service, messaging and reactive interceptor providers.
    private void initialize5() {
      axon24xEntryInterceptorProvider = DoubleCheck.provider(Axon24xEntryInterceptor_Factory.create(MembersInjectors.<Axon24xEntryInterceptor>noOp(), aTEPConstructorArgsProvider, axonConfigurationProvider));
      axon31xExitInterceptorProvider = DoubleCheck.provider(Axon31xExitInterceptor_Factory.create(MembersInjectors.<Axon31xExitInterceptor>noOp(), transactionMonitoringServiceProvider, axonConfigurationProvider));
      axon24xExitInterceptorProvider = DoubleCheck.provider(Axon24xExitInterceptor_Factory.create(MembersInjectors.<Axon24xExitInterceptor>noOp(), transactionMonitoringServiceProvider, axonConfigurationProvider));
      axonConstructorArgsProvider = DoubleCheck.provider(AxonConstructorArgs_Factory.create(axon31xEntryInterceptorProvider, axon24xEntryInterceptorProvider, axon31xExitInterceptorProvider, axon24xExitInterceptorProvider));
      axonRuleApplierProvider = AxonRuleApplier_Factory.create(getBCIEngineServiceProvider, axonConstructorArgsProvider);
      axis2ServiceInterceptorProvider = DoubleCheck.provider(Axis2ServiceInterceptor_Factory.create(MembersInjectors.<Axis2ServiceInterceptor>noOp(), aTEPConstructorArgsProvider));
      axis2RPCClientInterceptorProvider = DoubleCheck.provider(Axis2RPCClientInterceptor_Factory.create(MembersInjectors.<Axis2RPCClientInterceptor>noOp(), aFTEPConstructorArgsProvider, axis2BackendResolverProvider, txCorrelatorProvider));
      axis2WorkerCorrelationInterceptorProvider = DoubleCheck.provider(Axis2WorkerCorrelationInterceptor_Factory.create(MembersInjectors.<Axis2WorkerCorrelationInterceptor>noOp(), aTEPConstructorArgsProvider, traceContextConfigurationProvider));
      axisClientInterceptorProvider = DoubleCheck.provider(AxisClientInterceptor_Factory.create(MembersInjectors.<AxisClientInterceptor>noOp(), aFTEPConstructorArgsProvider, axisBackendResolverProvider));
      synapseWebServiceInterceptorProvider = DoubleCheck.provider(SynapseWebServiceInterceptor_Factory.create(MembersInjectors.<SynapseWebServiceInterceptor>noOp(), aTEPConstructorArgsProvider));
      synapseHttpCorrelationInterceptorProvider = DoubleCheck.provider(SynapseHttpCorrelationInterceptor_Factory.create(MembersInjectors.<SynapseHttpCorrelationInterceptor>noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      cXFClientInterceptorProvider = DoubleCheck.provider(CXFClientInterceptor_Factory.create(MembersInjectors.<CXFClientInterceptor>noOp(), aFTEPConstructorArgsProvider, cXFBackendResolverProvider));
      jAXWSRIClientInterceptorProvider = DoubleCheck.provider(JAXWSRIClientInterceptor_Factory.create(MembersInjectors.<JAXWSRIClientInterceptor>noOp(), aFTEPConstructorArgsProvider, jAXWSRIBackEndResolverProvider));
      jAXWSRICorrelationUtilProvider = DoubleCheck.provider(JAXWSRICorrelationUtil_Factory.create());
      jAXWSRIServiceInterceptorProvider = DoubleCheck.provider(JAXWSRIServiceInterceptor_Factory.create(MembersInjectors.<JAXWSRIServiceInterceptor>noOp(), aTEPConstructorArgsProvider, jAXWSRICorrelationUtilProvider));
      oc4JWSClientInterceptorProvider = DoubleCheck.provider(Oc4JWSClientInterceptor_Factory.create(MembersInjectors.<Oc4JWSClientInterceptor>noOp(), aFTEPConstructorArgsProvider, oc4JWSBackendResolverProvider));
      oc4JHTTPCorrelationInterceptorProvider = DoubleCheck.provider(Oc4JHTTPCorrelationInterceptor_Factory.create(MembersInjectors.<Oc4JHTTPCorrelationInterceptor>noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      hTTPClientDefaultInterceptorProvider = DoubleCheck.provider(HTTPClientDefaultInterceptor_Factory.create(MembersInjectors.<HTTPClientDefaultInterceptor>noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      hTTPClientGetInterceptorProvider = DoubleCheck.provider(HTTPClientGetInterceptor_Factory.create(MembersInjectors.<HTTPClientGetInterceptor>noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      apacheHTTP4ClientDecoratorProvider = DoubleCheck.provider(ApacheHTTP4ClientDecorator_Factory.create(MembersInjectors.<ApacheHTTP4ClientDecorator>noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      apacheHTTP4RequestDirectorDecoratorProvider = DoubleCheck.provider(ApacheHTTP4RequestDirectorDecorator_Factory.create(MembersInjectors.<ApacheHTTP4RequestDirectorDecorator>noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      apacheHTTPTransactionDecoratorProvider = DoubleCheck.provider(ApacheHTTPTransactionDecorator_Factory.create(MembersInjectors.<ApacheHTTPTransactionDecorator>noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      apacheAsyncHTTPTransactionDecoratorProvider = DoubleCheck.provider(ApacheAsyncHTTPTransactionDecorator_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      java9HttpClientDecoratorProvider = DoubleCheck.provider(Java9HttpClientDecorator_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      java9HttpRequestDecoratorProvider = DoubleCheck.provider(Java9HttpRequestDecorator_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      jDKHTTPTransactionDecoratorProvider = DoubleCheck.provider(JDKHTTPTransactionDecorator_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      jRubyHttpCorrelationInterceptorProvider = DoubleCheck.provider(JRubyHttpCorrelationInterceptor_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      tibcoBWServletTransportDriverTransactionDecoratorProvider = DoubleCheck.provider(TibcoBWServletTransportDriverTransactionDecorator_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      jRubyHttpNetExitInterceptorProvider = DoubleCheck.provider(JRubyHttpNetExitInterceptor_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      axisHTTPCorrelationInterceptorProvider = DoubleCheck.provider(AxisHTTPCorrelationInterceptor_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      glueHTTPCorrelationInterceptorProvider = DoubleCheck.provider(GlueHTTPCorrelationInterceptor_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      springWebServiceClientInterceptorProvider = DoubleCheck.provider(SpringWebServiceClientInterceptor_Factory.create(MembersInjectors.noOp(), aFTEPConstructorArgsProvider, springWebServiceBackendResolverProvider));
      springWSCorrelationUtilProvider = DoubleCheck.provider(SpringWSCorrelationUtil_Factory.create());
      springWSInterceptorPost2dot0Provider = DoubleCheck.provider(SpringWSInterceptorPost2dot0_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, springWSCorrelationUtilProvider));
      wAS61JAXRPCClientInterceptorProvider = DoubleCheck.provider(WAS61JAXRPCClientInterceptor_Factory.create(MembersInjectors.noOp(), aFTEPConstructorArgsProvider, wASJAXRPCBackendResolverProvider));
      wLSJAXRPCClientInterceptorProvider = DoubleCheck.provider(WLSJAXRPCClientInterceptor_Factory.create(MembersInjectors.noOp(), aFTEPConstructorArgsProvider, wLSJAXRPCBackendResolverProvider));
      xFireClientInterceptorProvider = DoubleCheck.provider(XFireClientInterceptor_Factory.create(MembersInjectors.noOp(), aFTEPConstructorArgsProvider, xFireBackendResolverProvider));
      forkJoinTaskConsumerProvider = DoubleCheck.provider(ForkJoinTaskConsumer_Factory.create(MembersInjectors.noOp(), transactionMonitoringServiceProvider, asyncCorrelationADDRepositoryProvider));
      transformationLimiterConfigProvider = DoubleCheck.provider(TransformationLimiterConfig_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
      boundedCollectionConfigManagerProvider = DoubleCheck.provider(BoundedCollectionConfigManager_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
      inlineRetransformationHelperProvider = DoubleCheck.provider(InlineRetransformationHelper_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, getBCIEngineServiceProvider, inlineTemplateManagerProvider));
      kafkaMarkerMethodInterceptorProvider = DoubleCheck.provider(KafkaMarkerMethodInterceptor_Factory.create(MembersInjectors.noOp(), transactionMonitoringServiceProvider));
      muleHttpRequestReflectorProvider = DoubleCheck.provider(MuleHttpRequestReflector_Factory.create());
      muleHttpResponseReflectorProvider = DoubleCheck.provider(MuleHttpResponseReflector_Factory.create(MembersInjectors.noOp()));
      muleV38HTTPServerEntryInterceptorProvider = DoubleCheck.provider(MuleV38HTTPServerEntryInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, asyncConfigurationProvider, asyncPayloadContextMapProvider, asyncTransactionUtilProvider, threadLocalManagerProvider, muleHttpRequestReflectorProvider, muleHttpResponseReflectorProvider, traceContextConfigurationProvider));
      muleV38HTTPServerEntryCompletionInterceptorProvider = DoubleCheck.provider(MuleV38HTTPServerEntryCompletionInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, asyncPayloadContextMapProvider, asyncTransactionUtilProvider, muleHttpResponseReflectorProvider, threadLocalManagerProvider));
      muleV41ConsumerInterceptorProvider = DoubleCheck.provider(MuleV41ConsumerInterceptor_Factory.create(MembersInjectors.noOp(), transactionMonitoringServiceProvider, asyncCorrelationADDRepositoryProvider, aTEPConstructorArgsProvider));
      muleV41ConsumePayloadInterceptorProvider = DoubleCheck.provider(MuleV41ConsumePayloadInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider));
      muleV41ErrorIdentificationInterceptorProvider = DoubleCheck.provider(MuleV41ErrorIdentificationInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider));
      muleV41URIExtractorProvider = DoubleCheck.provider(MuleV41URIExtractor_Factory.create(aTEPConstructorArgsProvider));
      muleV41HttpErrorCodeInterceptorProvider = DoubleCheck.provider(MuleV41HttpErrorCodeInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, muleV41URIExtractorProvider, hTTPErrorCodeReporterProvider));
      reactorNettyReflectorUtilsProvider = DoubleCheck.provider(ReactorNettyReflectorUtils_Factory.create());
      reactorNettyHttpRequestReflectorProvider = DoubleCheck.provider(ReactorNettyHttpRequestReflector_Factory.create(reactorNettyReflectorUtilsProvider));
      reactorNettyHttpResponseReflectorProvider = DoubleCheck.provider(ReactorNettyHttpResponseReflector_Factory.create(MembersInjectors.noOp(), reactorNettyReflectorUtilsProvider));
      reactorNettyAsyncEntryStartInterceptorV08xProvider = DoubleCheck.provider(ReactorNettyAsyncEntryStartInterceptorV08x_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, asyncConfigurationProvider, asyncPayloadContextMapProvider, asyncTransactionUtilProvider, threadLocalManagerProvider, reactorNettyHttpRequestReflectorProvider, reactorNettyHttpResponseReflectorProvider, reactorNettyReflectorUtilsProvider, traceContextConfigurationProvider));
      reactorNettyAsyncEntryStartInterceptorV07xProvider = DoubleCheck.provider(ReactorNettyAsyncEntryStartInterceptorV07x_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, asyncConfigurationProvider, asyncPayloadContextMapProvider, asyncTransactionUtilProvider, threadLocalManagerProvider, reactorNettyHttpRequestReflectorProvider, reactorNettyHttpResponseReflectorProvider, reactorNettyReflectorUtilsProvider, traceContextConfigurationProvider));
      reactorNettyAsyncEntryCompletionInterceptorProvider = DoubleCheck.provider(ReactorNettyAsyncEntryCompletionInterceptor_Factory.create(MembersInjectors.noOp(), asyncPayloadContextMapProvider, asyncTransactionUtilProvider, reactorNettyHttpResponseReflectorProvider, threadLocalManagerProvider, reactorNettyReflectorUtilsProvider));
      reactorNettyURIExtractorProvider = DoubleCheck.provider(ReactorNettyURIExtractor_Factory.create(reactorNettyReflectorUtilsProvider));
      reactorNettyHttpErrorCodeInterceptorProvider = DoubleCheck.provider(ReactorNettyHttpErrorCodeInterceptor_Factory.create(MembersInjectors.noOp(), reactorNettyURIExtractorProvider, hTTPErrorCodeReporterProvider));
      reactorNettyHttp404ErrorCodeInterceptorProvider = DoubleCheck.provider(ReactorNettyHttp404ErrorCodeInterceptor_Factory.create(MembersInjectors.noOp(), reactorNettyURIExtractorProvider, hTTPErrorCodeReporterProvider));
      reactorNettyExitRulesProvider = DoubleCheck.provider(ReactorNettyExitRules_Factory.create());
      reactorNettyExitRuleApplierProvider = DoubleCheck.provider(ReactorNettyExitRuleApplier_Factory.create(getBCIEngineServiceProvider, reactorNettyExitRulesProvider));
      undertowHttpRequestReflectorProvider = DoubleCheck.provider(UndertowHttpRequestReflector_Factory.create());
      undertowHttpResponseReflectorProvider = DoubleCheck.provider(UndertowHttpResponseReflector_Factory.create(MembersInjectors.noOp()));
      undertowReflectorUtilsProvider = DoubleCheck.provider(UndertowReflectorUtils_Factory.create());
      undertowAsyncEntryStartInterceptorProvider = DoubleCheck.provider(UndertowAsyncEntryStartInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, asyncConfigurationProvider, asyncPayloadContextMapProvider, asyncTransactionUtilProvider, threadLocalManagerProvider, undertowHttpRequestReflectorProvider, undertowHttpResponseReflectorProvider, undertowReflectorUtilsProvider, traceContextConfigurationProvider));
      undertowAsyncEntryCompletionInterceptorProvider = DoubleCheck.provider(UndertowAsyncEntryCompletionInterceptor_Factory.create(MembersInjectors.noOp(), asyncPayloadContextMapProvider, asyncTransactionUtilProvider, undertowHttpResponseReflectorProvider, threadLocalManagerProvider, undertowReflectorUtilsProvider));
      undertowURIExtractorProvider = DoubleCheck.provider(UndertowURIExtractor_Factory.create(undertowReflectorUtilsProvider));
      undertowHttpErrorCodeInterceptorProvider = DoubleCheck.provider(UndertowHttpErrorCodeInterceptor_Factory.create(MembersInjectors.noOp(), undertowURIExtractorProvider, hTTPErrorCodeReporterProvider));
      asyncVertxHttpExitPointStartInterceptorProvider = DoubleCheck.provider(AsyncVertxHttpExitPointStartInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, vertxHttpReflectorUtilsProvider));
      asyncVertxHttpExitPointEndInterceptorProvider = DoubleCheck.provider(AsyncVertxHttpExitPointEndInterceptor_Factory.create(MembersInjectors.noOp(), vertxHttpReflectorUtilsProvider, aFTEPConstructorArgsProvider, asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      getJava9PermissionObtainerProvider = DoubleCheck.provider(Java9Module_GetJava9PermissionObtainerFactory.create(DaggerAgentKernelComponent.this.java9Module));
      hTTPResponseTimeInterceptorProvider = DoubleCheck.provider(HTTPResponseTimeInterceptor_Factory.create(MembersInjectors.noOp(), aFTEPConstructorArgsProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      springRESTClientInterceptorProvider = DoubleCheck.provider(SpringRESTClientInterceptor_Factory.create(MembersInjectors.noOp(), aFTEPConstructorArgsProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      hTTPGetInputStreamConfigurationProvider = DoubleCheck.provider(HTTPGetInputStreamConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
      weblogicIntrospectorProvider = DoubleCheck.provider(WeblogicIntrospector_Factory.create());
      hTTPGetInputStreamInterceptorProvider = DoubleCheck.provider(HTTPGetInputStreamInterceptor_Factory.create(MembersInjectors.noOp(), aFTEPConstructorArgsProvider, hTTPGetInputStreamConfigurationProvider, weblogicIntrospectorProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      apacheHTTPAsyncClientDecoratorProvider = DoubleCheck.provider(ApacheHTTPAsyncClientDecorator_Factory.create(MembersInjectors.noOp(), asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      apacheHTTPAsyncClientStartInterceptorProvider = DoubleCheck.provider(ApacheHTTPAsyncClientStartInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider));
      apacheHTTPAsyncClientEndInterceptorProvider = DoubleCheck.provider(ApacheHTTPAsyncClientEndInterceptor_Factory.create(MembersInjectors.noOp(), aFTEPConstructorArgsProvider, asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      apacheHTTPAsyncClientConsumerInterceptorProvider = DoubleCheck.provider(ApacheHTTPAsyncClientConsumerInterceptor_Factory.create(MembersInjectors.noOp(), transactionMonitoringServiceProvider, asyncCorrelationADDRepositoryProvider));
      webClientSpringRuleApplierProvider = DoubleCheck.provider(WebClientSpringRuleApplier_Factory.create(getBCIEngineServiceProvider));
      webClientReflectorProvider = DoubleCheck.provider(WebClientReflector_Factory.create());
      webClientConfigurationProvider = DoubleCheck.provider(WebClientConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, webClientSpringRuleApplierProvider, nettyConfigurationProvider));
      webClientExitInterceptorProvider = DoubleCheck.provider(WebClientExitInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider, txCorrelatorProvider, webClientReflectorProvider, webClientConfigurationProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      webClientExitStartInterceptorProvider = DoubleCheck.provider(WebClientExitStartInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, webClientConfigurationProvider));
      webClientExitEndInterceptorProvider = DoubleCheck.provider(WebClientExitEndInterceptor_Factory.create(MembersInjectors.noOp(), aFTEPConstructorArgsProvider, asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider, webClientConfigurationProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      webClientConsumerInterceptorProvider = DoubleCheck.provider(WebClientConsumerInterceptor_Factory.create(MembersInjectors.noOp(), transactionMonitoringServiceProvider, asyncCorrelationADDRepositoryProvider, webClientConfigurationProvider));
      jettyReflectorProvider = DoubleCheck.provider(JettyReflector_Factory.create());
      jettyV8HttpExitInterceptorProvider = DoubleCheck.provider(JettyV8HttpExitInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider, txCorrelatorProvider, jettyReflectorProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      jettyV8AsyncHttpExitStartInterceptorProvider = DoubleCheck.provider(JettyV8AsyncHttpExitStartInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider));
      jettyV8AsyncHttpExitEndInterceptorProvider = DoubleCheck.provider(JettyV8AsyncHttpExitEndInterceptor_Factory.create(MembersInjectors.noOp(), aFTEPConstructorArgsProvider, asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider, jettyReflectorProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      jettyV9HttpExitInterceptorProvider = DoubleCheck.provider(JettyV9HttpExitInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider, txCorrelatorProvider, jettyReflectorProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      jettyV9AsyncHttpExitStartInterceptorProvider = DoubleCheck.provider(JettyV9AsyncHttpExitStartInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider));
      jettyV9AsyncHttpExitEndInterceptorProvider = DoubleCheck.provider(JettyV9AsyncHttpExitEndInterceptor_Factory.create(MembersInjectors.noOp(), aFTEPConstructorArgsProvider, asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider, jettyReflectorProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      reactiveStreamsConfigurationProvider = DoubleCheck.provider(ReactiveStreamsConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
      reactiveStreamsProducerInterceptorProvider = DoubleCheck.provider(ReactiveStreamsProducerInterceptor_Factory.create(MembersInjectors.noOp(), transactionMonitoringServiceProvider, reactiveStreamsConfigurationProvider));
      reactiveStreamsConsumerInterceptorProvider = DoubleCheck.provider(ReactiveStreamsConsumerInterceptor_Factory.create(MembersInjectors.noOp(), transactionMonitoringServiceProvider, asyncCorrelationADDRepositoryProvider, aTEPConstructorArgsProvider));
      muleCorrelationRuleApplierProvider = DoubleCheck.provider(MuleCorrelationRuleApplier_Factory.create(getBCIEngineServiceProvider));
      muleMessageGUIDConfigurationProvider = DoubleCheck.provider(MuleMessageGUIDConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, muleCorrelationRuleApplierProvider));
    }
  }
}
