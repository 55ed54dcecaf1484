package com.fenvetra.ee.agent.appagent.kernel;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon31xEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.JBossEUMContextInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.AsyncRibbonExitPointEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.AsyncRibbonExitPointStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonErrorInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.CompletionListenerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSExitPointWithDestinationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.MessageListenerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQPutExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JMSMessageConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.MQReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerV9LowLevelExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerV9LowLevelMethodInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaIteratorHasNextInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaIteratorInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.GenericNettyV4EntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.GenericNettyV4EntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4AsyncEntryCompletionErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4AsyncEntryCompletionErrorInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4AsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4AsyncEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4URIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4URIExtractor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautExitConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautExitConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautExitProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautExitProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautFrameworkIdentifier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautFrameworkIdentifier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautNettyHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautNettyHttpEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautNettyHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautNettyHttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220HeaderPropagationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220RemoteActorIncomingCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220RemoteProtocolTransactionDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorProducerDataCollectorInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaMessageDeserializerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaMetricsReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskProducer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Play211ForkJoinTaskConsumer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Play211ForkJoinTaskProducer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpCookieUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestRetrieverInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestStashInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpStashInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkka25HttpExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkkaHttpExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkkaHttpExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamEntryStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.MessageReceivedEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.MessageReceivedEntryPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayAsyncContextCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayAsyncEntryMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayNettyResponseInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayPre25AsyncContextCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayResponseInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.Vertx36PlusInProcessProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpStatusCodeConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpURIExtractor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpURITrackingProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxNettyHttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxNettyHttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxClientConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxHttpExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoPayloadGenerator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoSoapEntryPointInterceptor_Factory;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DaggerAgentKernelComponent implements AgentKernelComponent {
  private Provider<IConfigManager> getConfigManagerProvider;

  private Provider<MetricHandler> getMetricHandlerProvider;

  private Provider<SensitiveDataScrubber> getDataScrubberProvider;

  private final class ServiceComponentImpl implements ServiceComponent {
    private Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

    private Provider<ThreadLocalManager> threadLocalManagerProvider;

    private Provider<TraceContextConfiguration> traceContextConfigurationProvider;

    private Provider<AFTEPConstructorArgs> aFTEPConstructorArgsProvider;

    private Provider<AsyncTransactionUtil> asyncTransactionUtilProvider;

    private Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

    private Provider<IMetricHandler> getMetricHandlerProvider;

    private Provider<MQReflector> mQReflectorProvider;

    private Provider<MQHostResolver> mQHostResolverProvider;

    private Provider<TxCorrelator> txCorrelatorProvider;

    private Provider<HTTPErrorCodeReporter> hTTPErrorCodeReporterProvider;

    private Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

    private Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

    private Provider<PlayConfiguration> playConfigurationProvider;

    private Provider<AkkaHttpStreamConfiguration> akkaHttpStreamConfigurationProvider;

    private Provider<ATEPConstructorArgs> aTEPConstructorArgsProvider;

    private Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

    private Provider<NettyV4Utils> nettyV4UtilsProvider;

    private Provider<NettyConfiguration> nettyConfigurationProvider;

    private Provider<NettyV3HttpRequestReflector> nettyV3HttpRequestReflectorProvider;

    private Provider<NettyHttpResponseReflector> nettyHttpResponseReflectorProvider;

    private Provider<VertxHttpRuleApplier> vertxHttpRuleApplierProvider;

    private Provider<VertxHttpConfiguration> vertxHttpConfigurationProvider;

    private Provider<NettyChannelPipelineProducerInterceptor> nettyChannelPipelineProducerInterceptorProvider;

    private Provider<NettyChannelPipelineConsumerInterceptor> nettyChannelPipelineConsumerInterceptorProvider;

    private Provider<AsyncConfiguration> asyncConfigurationProvider;

    private Provider<NettyV4Version> nettyV4VersionProvider;

    private Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider;

    private Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider;

    private Provider<NettyV4EntryInterceptor> nettyV4EntryInterceptorProvider;

    private Provider<NettyV4AsyncEntryCompletionInterceptor> nettyV4AsyncEntryCompletionInterceptorProvider;

    private Provider<NettyV4ProducerInterceptor> nettyV4ProducerInterceptorProvider;

    private Provider<NettyV4ConsumerInterceptor> nettyV4ConsumerInterceptorProvider;

    private Provider<NettyV4URIExtractor> nettyV4URIExtractorProvider;

    private Provider<NettyV4ErrorCodeInterceptor> nettyV4ErrorCodeInterceptorProvider;

    private Provider<NettyV4AsyncEntryCompletionErrorInterceptor> nettyV4AsyncEntryCompletionErrorInterceptorProvider;

    private Provider<NettyV4ExitProducerInterceptor> nettyV4ExitProducerInterceptorProvider;

    private Provider<NettyV4ExitConsumerInterceptor> nettyV4ExitConsumerInterceptorProvider;

    private Provider<NettyV4ExitInterceptor> nettyV4ExitInterceptorProvider;

    private Provider<NettyV4ExitStartInterceptor> nettyV4ExitStartInterceptorProvider;

    private Provider<NettyV4ExitEndInterceptor> nettyV4ExitEndInterceptorProvider;

    private Provider<NettyV4ExitMarkerInterceptor> nettyV4ExitMarkerInterceptorProvider;

    private Provider<NettyMarkerInterceptor> nettyMarkerInterceptorProvider;

    private Provider<GenericNettyV4EntryInterceptor> genericNettyV4EntryInterceptorProvider;

    private Provider<MicronautNettyHttpRequestReflector> micronautNettyHttpRequestReflectorProvider;

    private Provider<MicronautFrameworkIdentifier> micronautFrameworkIdentifierProvider;

    private Provider<MicronautNettyHttpEntryInterceptor> micronautNettyHttpEntryInterceptorProvider;

    private Provider<MicronautExitProducerInterceptor> micronautExitProducerInterceptorProvider;

    private Provider<MicronautExitConsumerInterceptor> micronautExitConsumerInterceptorProvider;

    private Provider<MessageReceivedEntryPointInterceptor> messageReceivedEntryPointInterceptorProvider;

    private void initialize4() {
      this.vertxHttpConfigurationProvider = DoubleCheck.provider(VertxHttpConfiguration_Factory
          .create(
              DaggerAgentKernelComponent.this.getConfigManagerProvider,
              nettyConfigurationProvider,
              vertxHttpRuleApplierProvider));
      this.nettyChannelPipelineProducerInterceptorProvider =
          DoubleCheck.provider(
              NettyChannelPipelineProducerInterceptor_Factory.create(
                  MembersInjectors.<NettyChannelPipelineProducerInterceptor>noOp(),
                  transactionMonitoringServiceProvider,
                  vertxHttpConfigurationProvider));
      this.nettyChannelPipelineConsumerInterceptorProvider =
          DoubleCheck.provider(
              NettyChannelPipelineConsumerInterceptor_Factory.create(
                  MembersInjectors.<NettyChannelPipelineConsumerInterceptor>noOp(),
                  transactionMonitoringServiceProvider,
                  vertxHttpConfigurationProvider,
                  asyncCorrelationADDRepositoryProvider));
      this.asyncConfigurationProvider =
          DoubleCheck.provider(
              AsyncConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
      this.nettyV4VersionProvider = DoubleCheck.provider(NettyV4Version_Factory.create());
      this.nettyV4HttpRequestReflectorProvider =
          DoubleCheck.provider(
              NettyV4HttpRequestReflector_Factory.create(
                  MembersInjectors.<NettyV4HttpRequestReflector>noOp(),
                  transactionMonitoringServiceProvider,
                  nettyV4UtilsProvider,
                  nettyV4VersionProvider));
      this.nettyV4HttpResponseReflectorProvider =
          DoubleCheck.provider(
              NettyV4HttpResponseReflector_Factory.create(
                  MembersInjectors.<NettyV4HttpResponseReflector>noOp()));
      this.nettyV4EntryInterceptorProvider =
          DoubleCheck.provider(
              NettyV4EntryInterceptor_Factory.create(
                  MembersInjectors.<NettyV4EntryInterceptor>noOp(),
                  aTEPConstructorArgsProvider,
                  DaggerAgentKernelComponent.this.getConfigManagerProvider,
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
      this.nettyV4AsyncEntryCompletionInterceptorProvider =
          DoubleCheck.provider(
              NettyV4AsyncEntryCompletionInterceptor_Factory.create(
                  MembersInjectors.<NettyV4AsyncEntryCompletionInterceptor>noOp(),
                  asyncPayloadContextMapProvider,
                  asyncTransactionUtilProvider,
                  nettyV4HttpResponseReflectorProvider,
                  nettyV4UtilsProvider,
                  aTEPConstructorArgsProvider,
                  nettyConfigurationProvider,
                  threadLocalManagerProvider));
      this.nettyV4ProducerInterceptorProvider =
          DoubleCheck.provider(
              NettyV4ProducerInterceptor_Factory.create(
                  MembersInjectors.<NettyV4ProducerInterceptor>noOp(),
                  transactionMonitoringServiceProvider,
                  nettyConfigurationProvider));
      this.nettyV4ConsumerInterceptorProvider =
          DoubleCheck.provider(
              NettyV4ConsumerInterceptor_Factory.create(
                  MembersInjectors.<NettyV4ConsumerInterceptor>noOp(),
                  transactionMonitoringServiceProvider,
                  asyncCorrelationADDRepositoryProvider,
                  aTEPConstructorArgsProvider,
                  nettyConfigurationProvider,
                  threadLocalManagerProvider));
      this.nettyV4URIExtractorProvider =
          DoubleCheck.provider(NettyV4URIExtractor_Factory.create(aTEPConstructorArgsProvider));
      this.nettyV4ErrorCodeInterceptorProvider =
          DoubleCheck.provider(
              NettyV4ErrorCodeInterceptor_Factory.create(
                  MembersInjectors.<NettyV4ErrorCodeInterceptor>noOp(),
                  aTEPConstructorArgsProvider,
                  nettyV4URIExtractorProvider,
                  hTTPErrorCodeReporterProvider,
                  nettyConfigurationProvider,
                  nettyV4UtilsProvider,
                  nettyV4VersionProvider));
      this.nettyV4AsyncEntryCompletionErrorInterceptorProvider =
          DoubleCheck.provider(
              NettyV4AsyncEntryCompletionErrorInterceptor_Factory.create(
                  MembersInjectors.<NettyV4AsyncEntryCompletionErrorInterceptor>noOp(),
                  asyncPayloadContextMapProvider,
                  asyncTransactionUtilProvider,
                  nettyV4UtilsProvider,
                  nettyConfigurationProvider,
                  aTEPConstructorArgsProvider));
      this.nettyV4ExitProducerInterceptorProvider =
          DoubleCheck.provider(
              NettyV4ExitProducerInterceptor_Factory.create(
                  MembersInjectors.<NettyV4ExitProducerInterceptor>noOp(),
                  transactionMonitoringServiceProvider,
                  nettyConfigurationProvider));
      this.nettyV4ExitConsumerInterceptorProvider =
          DoubleCheck.provider(
              NettyV4ExitConsumerInterceptor_Factory.create(
                  MembersInjectors.<NettyV4ExitConsumerInterceptor>noOp(),
                  transactionMonitoringServiceProvider,
                  asyncCorrelationADDRepositoryProvider,
                  threadLocalManagerProvider,
                  nettyConfigurationProvider));
      this.nettyV4ExitInterceptorProvider =
          DoubleCheck.provider(
              NettyV4ExitInterceptor_Factory.create(
                  MembersInjectors.<NettyV4ExitInterceptor>noOp(),
                  asyncExitADDRegInfoRegistryProvider,
                  txCorrelatorProvider,
                  asyncExitADDRegistrarProvider,
                  nettyConfigurationProvider,
                  nettyV4VersionProvider,
                  nettyV4HttpRequestReflectorProvider,
                  nettyV4UtilsProvider,
                  DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.nettyV4ExitStartInterceptorProvider =
          DoubleCheck.provider(
              NettyV4ExitStartInterceptor_Factory.create(
                  MembersInjectors.<NettyV4ExitStartInterceptor>noOp(),
                  aTEPConstructorArgsProvider,
                  nettyConfigurationProvider,
                  nettyV4UtilsProvider,
                  nettyV4HttpRequestReflectorProvider,
                  threadLocalManagerProvider));
      this.nettyV4ExitEndInterceptorProvider =
          DoubleCheck.provider(
              NettyV4ExitEndInterceptor_Factory.create(
                  MembersInjectors.<NettyV4ExitEndInterceptor>noOp(),
                  aFTEPConstructorArgsProvider,
                  asyncExitADDRegistrarProvider,
                  asyncExitADDRegInfoRegistryProvider,
                  nettyV4UtilsProvider,
                  nettyConfigurationProvider,
                  DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.nettyV4ExitMarkerInterceptorProvider =
          DoubleCheck.provider(
              NettyV4ExitMarkerInterceptor_Factory.create(
                  MembersInjectors.<NettyV4ExitMarkerInterceptor>noOp(),
                  transactionMonitoringServiceProvider));
      this.nettyMarkerInterceptorProvider =
          DoubleCheck.provider(
              NettyMarkerInterceptor_Factory.create(
                  MembersInjectors.<NettyMarkerInterceptor>noOp(), nettyConfigurationProvider));
      this.genericNettyV4EntryInterceptorProvider =
          DoubleCheck.provider(
              GenericNettyV4EntryInterceptor_Factory.create(
                  MembersInjectors.<GenericNettyV4EntryInterceptor>noOp(),
                  aTEPConstructorArgsProvider,
                  DaggerAgentKernelComponent.this.getConfigManagerProvider,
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
      this.micronautNettyHttpRequestReflectorProvider =
          DoubleCheck.provider(
              MicronautNettyHttpRequestReflector_Factory.create(
                  MembersInjectors.<MicronautNettyHttpRequestReflector>noOp(),
                  transactionMonitoringServiceProvider,
                  nettyV4UtilsProvider,
                  nettyV4VersionProvider));
      this.micronautFrameworkIdentifierProvider =
          DoubleCheck.provider(MicronautFrameworkIdentifier_Factory.create(nettyV4VersionProvider));
      this.micronautNettyHttpEntryInterceptorProvider =
          DoubleCheck.provider(
              MicronautNettyHttpEntryInterceptor_Factory.create(
                  MembersInjectors.<MicronautNettyHttpEntryInterceptor>noOp(),
                  aTEPConstructorArgsProvider,
                  DaggerAgentKernelComponent.this.getConfigManagerProvider,
                  asyncConfigurationProvider,
                  asyncPayloadContextMapProvider,
                  asyncTransactionUtilProvider,
                  threadLocalManagerProvider,
                  nettyConfigurationProvider,
                  micronautNettyHttpRequestReflectorProvider,
                  nettyV4HttpResponseReflectorProvider,
                  nettyV4UtilsProvider,
                  nettyV4VersionProvider,
                  traceContextConfigurationProvider,
                  micronautFrameworkIdentifierProvider));
      this.micronautExitProducerInterceptorProvider =
          DoubleCheck.provider(
              MicronautExitProducerInterceptor_Factory.create(
                  MembersInjectors.<MicronautExitProducerInterceptor>noOp(),
                  transactionMonitoringServiceProvider,
                  micronautFrameworkIdentifierProvider));
      this.micronautExitConsumerInterceptorProvider =
          DoubleCheck.provider(
              MicronautExitConsumerInterceptor_Factory.create(
                  MembersInjectors.<MicronautExitConsumerInterceptor>noOp(),
                  transactionMonitoringServiceProvider,
                  asyncCorrelationADDRepositoryProvider,
                  micronautFrameworkIdentifierProvider));
      this.messageReceivedEntryPointInterceptorProvider =
          DoubleCheck.provider(
              MessageReceivedEntryPointInterceptor_Factory.create(
                  MembersInjectors.<MessageReceivedEntryPointInterceptor>noOp(),
                  aTEPConstructorArgsProvider,
                  DaggerAgentKernelComponent.this.getConfigManagerProvider,
                  asyncConfigurationProvider,
                  asyncPayloadContextMapProvider,
                  playConfigurationProvider,
                  nettyV3HttpRequestReflectorProvider,
                  nettyHttpResponseReflectorProvider,
                  asyncTransactionUtilProvider,
                  threadLocalManagerProvider));
      this.playAsyncContextCompletionInterceptorProvider =
          DoubleCheck.provider(
              PlayAsyncContextCompletionInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  asyncPayloadContextMapProvider,
                  asyncTransactionUtilProvider,
                  nettyHttpResponseReflectorProvider,
                  threadLocalManagerProvider));
      this.playPre25AsyncContextCompletionInterceptorProvider =
          DoubleCheck.provider(
              PlayPre25AsyncContextCompletionInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  asyncPayloadContextMapProvider,
                  asyncTransactionUtilProvider,
                  nettyHttpResponseReflectorProvider,
                  threadLocalManagerProvider));
      this.playAsyncEntryMarkerInterceptorProvider =
          DoubleCheck.provider(
              PlayAsyncEntryMarkerInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  asyncConfigurationProvider,
                  asyncPayloadContextMapProvider,
                  asyncTransactionUtilProvider,
                  threadLocalManagerProvider));
      this.playResponseInterceptorProvider =
          DoubleCheck.provider(
              PlayResponseInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  threadLocalManagerProvider,
                  nettyHttpResponseReflectorProvider,
                  playConfigurationProvider));
      this.playNettyResponseInterceptorProvider =
          DoubleCheck.provider(
              PlayNettyResponseInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  threadLocalManagerProvider,
                  nettyHttpResponseReflectorProvider,
                  playConfigurationProvider,
                  nettyConfigurationProvider));
      this.akkaLocalActorProducerInterceptorProvider =
          DoubleCheck.provider(
              AkkaLocalActorProducerInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  transactionMonitoringServiceProvider));
      this.forkJoinTaskProducerProvider =
          DoubleCheck.provider(
              ForkJoinTaskProducer_Factory.create(
                  MembersInjectors.noOp(),
                  transactionMonitoringServiceProvider));
      this.ribbonReflectorProvider = DoubleCheck.provider(RibbonReflector_Factory.create());
      this.asyncRibbonExitPointStartInterceptorProvider =
          DoubleCheck.provider(
              AsyncRibbonExitPointStartInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aTEPConstructorArgsProvider,
                  ribbonReflectorProvider));
      this.asyncRibbonExitPointEndInterceptorProvider =
          DoubleCheck.provider(
              AsyncRibbonExitPointEndInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aFTEPConstructorArgsProvider,
                  asyncExitADDRegInfoRegistryProvider,
                  asyncExitADDRegistrarProvider,
                  ribbonReflectorProvider,
                  DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.ribbonErrorInterceptorProvider =
          DoubleCheck.provider(
              RibbonErrorInterceptor_Factory.create(
                  MembersInjectors.noOp(), aTEPConstructorArgsProvider));
      this.multiAgentManagerServiceProvider =
          DoubleCheck.provider(MultiAgentManagerService_Factory.create());
      this.kafkaConfigurationProvider =
          DoubleCheck.provider(
              KafkaConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
      this.vertxHttpReflectorUtilsProvider =
          DoubleCheck.provider(VertxHttpReflectorUtils_Factory.create());
      this.vertxNettyHttpRequestReflectorProvider =
          DoubleCheck.provider(
              VertxNettyHttpRequestReflector_Factory.create(vertxHttpReflectorUtilsProvider));
      this.vertxNettyHttpResponseReflectorProvider =
          DoubleCheck.provider(
              VertxNettyHttpResponseReflector_Factory.create(
                  MembersInjectors.noOp()));
      this.vertxHttpEntryStartInterceptorProvider =
          DoubleCheck.provider(
              VertxHttpEntryStartInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  asyncConfigurationProvider,
                  DaggerAgentKernelComponent.this.getConfigManagerProvider,
                  asyncPayloadContextMapProvider,
                  threadLocalManagerProvider,
                  asyncTransactionUtilProvider,
                  aTEPConstructorArgsProvider,
                  vertxHttpConfigurationProvider,
                  vertxNettyHttpRequestReflectorProvider,
                  vertxNettyHttpResponseReflectorProvider,
                  vertxHttpReflectorUtilsProvider,
                  traceContextConfigurationProvider));
      this.vertxHttpEntryMarkerInterceptorProvider =
          DoubleCheck.provider(
              VertxHttpEntryMarkerInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  asyncConfigurationProvider,
                  threadLocalManagerProvider,
                  asyncTransactionUtilProvider,
                  asyncPayloadContextMapProvider));
      this.vertxHttpEntryCompletionInterceptorProvider =
          DoubleCheck.provider(
              VertxHttpEntryCompletionInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  asyncPayloadContextMapProvider,
                  asyncTransactionUtilProvider,
                  vertxNettyHttpResponseReflectorProvider,
                  threadLocalManagerProvider,
                  vertxHttpReflectorUtilsProvider,
                  transactionMonitoringServiceProvider));
      this.vertx36PlusInProcessProducerInterceptorProvider =
          DoubleCheck.provider(
              Vertx36PlusInProcessProducerInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  transactionMonitoringServiceProvider));
      this.vertxHttpExitInterceptorProvider =
          DoubleCheck.provider(
              VertxHttpExitInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  vertxHttpReflectorUtilsProvider,
                  vertxHttpConfigurationProvider,
                  asyncExitADDRegInfoRegistryProvider,
                  asyncExitADDRegistrarProvider,
                  txCorrelatorProvider,
                  DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.vertxHttpURIExtractorProvider =
          DoubleCheck.provider(
              VertxHttpURIExtractor_Factory.create(
                  vertxHttpReflectorUtilsProvider, transactionMonitoringServiceProvider));
      this.vertxHttpErrorCodeInterceptorProvider =
          DoubleCheck.provider(
              VertxHttpErrorCodeInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  vertxHttpURIExtractorProvider,
                  hTTPErrorCodeReporterProvider));
      this.vertxHttpStatusCodeConsumerInterceptorProvider =
          DoubleCheck.provider(
              VertxHttpStatusCodeConsumerInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  transactionMonitoringServiceProvider,
                  vertxHttpReflectorUtilsProvider,
                  asyncCorrelationADDRepositoryProvider));
      this.vertxHttpURITrackingProducerInterceptorProvider =
          DoubleCheck.provider(
              VertxHttpURITrackingProducerInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  transactionMonitoringServiceProvider));
      this.vertxMarkerInterceptorProvider =
          DoubleCheck.provider(
              VertxMarkerInterceptor_Factory.create(
                  MembersInjectors.noOp(), vertxHttpConfigurationProvider));
      this.vertxClientConsumerInterceptorProvider =
          DoubleCheck.provider(
              VertxClientConsumerInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  transactionMonitoringServiceProvider,
                  asyncCorrelationADDRepositoryProvider,
                  vertxHttpReflectorUtilsProvider));
      this.vertxMessageEntryConfigurationProvider =
          DoubleCheck.provider(
              VertxMessageEntryConfiguration_Factory.create(
                  DaggerAgentKernelComponent.this.getConfigManagerProvider));
      this.vertxMessageEntryInterceptorProvider =
          DoubleCheck.provider(
              VertxMessageEntryInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aTEPConstructorArgsProvider,
                  vertxMessageEntryConfigurationProvider));
      this.play211ForkJoinTaskConsumerProvider =
          DoubleCheck.provider(
              Play211ForkJoinTaskConsumer_Factory.create(
                  MembersInjectors.noOp(),
                  transactionMonitoringServiceProvider,
                  playConfigurationProvider,
                  asyncCorrelationADDRepositoryProvider));
      this.play211ForkJoinTaskProducerProvider =
          DoubleCheck.provider(
              Play211ForkJoinTaskProducer_Factory.create(
                  MembersInjectors.noOp(),
                  transactionMonitoringServiceProvider,
                  playConfigurationProvider));
      this.netvizSocketEntryRegistryProvider =
          DoubleCheck.provider(NetvizSocketEntryRegistry_Factory.create());
      this.kafkaIteratorInterceptorProvider =
          DoubleCheck.provider(
              KafkaIteratorInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aFTEPConstructorArgsProvider,
                  transactionMonitoringServiceProvider,
                  DaggerAgentKernelComponent.this.getConfigManagerProvider,
                  netvizSocketEntryRegistryProvider));
      this.kafkaIteratorHasNextInterceptorProvider =
          DoubleCheck.provider(
              KafkaIteratorHasNextInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aFTEPConstructorArgsProvider,
                  transactionMonitoringServiceProvider,
                  DaggerAgentKernelComponent.this.getConfigManagerProvider,
                  netvizSocketEntryRegistryProvider));
      this.akkaHttpExitInterceptorProvider =
          DoubleCheck.provider(
              AkkaHttpExitInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  txCorrelatorProvider,
                  aTEPConstructorArgsProvider,
                  asyncExitADDRegInfoRegistryProvider,
                  asyncExitADDRegistrarProvider,
                  DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.asyncAkkaHttpExitStartInterceptorProvider =
          DoubleCheck.provider(
              AsyncAkkaHttpExitStartInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aTEPConstructorArgsProvider));
      this.asyncAkkaHttpExitEndInterceptorProvider =
          DoubleCheck.provider(
              AsyncAkkaHttpExitEndInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aFTEPConstructorArgsProvider,
                  asyncExitADDRegInfoRegistryProvider,
                  asyncExitADDRegistrarProvider,
                  DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.asyncAkka25HttpExitEndInterceptorProvider =
          DoubleCheck.provider(
              AsyncAkka25HttpExitEndInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aFTEPConstructorArgsProvider,
                  asyncExitADDRegInfoRegistryProvider,
                  asyncExitADDRegistrarProvider,
                  DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.jBossEUMContextInterceptorProvider =
          DoubleCheck.provider(
              JBossEUMContextInterceptor_Factory.create(
                  MembersInjectors.noOp(), asyncPayloadContextMapProvider));
      this.akkaHttpErrorCodeInterceptorProvider =
          DoubleCheck.provider(
              AkkaHttpErrorCodeInterceptor_Factory.create(
                  MembersInjectors.noOp(), aTEPConstructorArgsProvider));
      this.akkaHttpCookieUtilProvider = DoubleCheck.provider(AkkaHttpCookieUtil_Factory.create());
      this.akkaHttpResponseReflectorProvider =
          DoubleCheck.provider(
              AkkaHttpResponseReflector_Factory.create(
                  MembersInjectors.noOp(), akkaHttpCookieUtilProvider));
      this.akkaHttpResponseInterceptorProvider =
          DoubleCheck.provider(
              AkkaHttpResponseInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  threadLocalManagerProvider,
                  akkaHttpResponseReflectorProvider));
      this.akkaHttpStashInterceptorProvider =
          DoubleCheck.provider(
              AkkaHttpStashInterceptor_Factory.create(
                  MembersInjectors.noOp(), aTEPConstructorArgsProvider));
      this.akkaHttpRequestRetrieverInterceptorProvider =
          DoubleCheck.provider(
              AkkaHttpRequestRetrieverInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aTEPConstructorArgsProvider));
      this.akkaHttpRequestStashInterceptorProvider =
          DoubleCheck.provider(
              AkkaHttpRequestStashInterceptor_Factory.create(
                  MembersInjectors.noOp()));
      this.akkaHttpRequestReflectorProvider =
          DoubleCheck.provider(AkkaHttpRequestReflector_Factory.create());
      this.akkaHttpStreamEntryStartInterceptorProvider =
          DoubleCheck.provider(
              AkkaHttpStreamEntryStartInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  asyncConfigurationProvider,
                  DaggerAgentKernelComponent.this.getConfigManagerProvider,
                  asyncPayloadContextMapProvider,
                  threadLocalManagerProvider,
                  asyncTransactionUtilProvider,
                  aTEPConstructorArgsProvider,
                  akkaHttpResponseReflectorProvider,
                  akkaHttpRequestReflectorProvider,
                  akkaHttpStreamConfigurationProvider,
                  traceContextConfigurationProvider));
      this.akkaHttpStreamEntryCompletionInterceptorProvider =
          DoubleCheck.provider(
              AkkaHttpStreamEntryCompletionInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  asyncPayloadContextMapProvider,
                  asyncTransactionUtilProvider,
                  akkaHttpResponseReflectorProvider,
                  threadLocalManagerProvider,
                  akkaHttpStreamConfigurationProvider));
      this.hotEnableDisableNotifierProvider =
          DoubleCheck.provider(
              HotEnableDisableNotifier_Factory.create(MembersInjectors.noOp()));
      this.akkaMetricsReporterProvider =
          DoubleCheck.provider(
              AkkaMetricsReporter_Factory.create(
                  DaggerAgentKernelComponent.this.getMetricHandlerProvider, hotEnableDisableNotifierProvider));
      this.akkaConfigurationProvider =
          DoubleCheck.provider(
              AkkaConfiguration_Factory.create(
                  DaggerAgentKernelComponent.this.getConfigManagerProvider, akkaMetricsReporterProvider));
      this.akkaLocalActorConsumerInterceptorProvider =
          DoubleCheck.provider(
              AkkaLocalActorConsumerInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  transactionMonitoringServiceProvider,
                  akkaMetricsReporterProvider,
                  akkaConfigurationProvider));
      this.akka220HeaderPropagationInterceptorProvider =
          DoubleCheck.provider(
              Akka220HeaderPropagationInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  transactionMonitoringServiceProvider,
                  threadLocalManagerProvider,
                  akkaConfigurationProvider));
      this.akkaExitPointInterceptorProvider =
          DoubleCheck.provider(
              AkkaExitPointInterceptor_Factory.create(
                  MembersInjectors.noOp(), akkaConfigurationProvider));
      this.akkaLocalActorProducerDataCollectorInterceptorProvider =
          DoubleCheck.provider(
              AkkaLocalActorProducerDataCollectorInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  transactionMonitoringServiceProvider,
                  akkaConfigurationProvider));
      this.akka220RemoteProtocolTransactionDecoratorProvider =
          DoubleCheck.provider(
              Akka220RemoteProtocolTransactionDecorator_Factory.create(
                  MembersInjectors.noOp(),
                  threadLocalManagerProvider,
                  akkaConfigurationProvider));
      this.akka220RemoteActorIncomingCorrelationInterceptorProvider =
          DoubleCheck.provider(
              Akka220RemoteActorIncomingCorrelationInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  transactionMonitoringServiceProvider,
                  akkaConfigurationProvider));
      this.akkaMessageDeserializerInterceptorProvider =
          DoubleCheck.provider(
              AkkaMessageDeserializerInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  transactionMonitoringServiceProvider,
                  akkaConfigurationProvider));
      this.jMSExitPointInterceptorProvider =
          DoubleCheck.provider(
              JMSExitPointInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aFTEPConstructorArgsProvider,
                  txCorrelatorProvider));
      this.jMSMessageConfigurationProvider =
          DoubleCheck.provider(
              JMSMessageConfiguration_Factory.create(
                  DaggerAgentKernelComponent.this.getConfigManagerProvider));
      this.messageListenerInterceptorProvider =
          DoubleCheck.provider(
              MessageListenerInterceptor_Factory.create(
                  MembersInjectors.noOp()));
      this.completionListenerInterceptorProvider =
          DoubleCheck.provider(
              CompletionListenerInterceptor_Factory.create(
                  MembersInjectors.noOp()));
      this.tibcoPayloadGeneratorProvider = DoubleCheck.provider(TibcoPayloadGenerator_Factory.create());
      this.tibcoSoapEntryPointInterceptorProvider =
          DoubleCheck.provider(
              TibcoSoapEntryPointInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aTEPConstructorArgsProvider,
                  tibcoPayloadGeneratorProvider,
                  traceContextConfigurationProvider));
      this.jMSExitPointWithDestinationInterceptorProvider =
          DoubleCheck.provider(
              JMSExitPointWithDestinationInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aFTEPConstructorArgsProvider,
                  txCorrelatorProvider));
      this.wMQPutExitPointInterceptorProvider =
          DoubleCheck.provider(
              WMQPutExitPointInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aFTEPConstructorArgsProvider,
                  mQHostResolverProvider,
                  mQReflectorProvider));
      this.kafkaConsumerV9LowLevelMethodInterceptorProvider =
          DoubleCheck.provider(
              KafkaConsumerV9LowLevelMethodInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  kafkaConfigurationProvider));
      this.kafkaConsumerExitInterceptorProvider =
          DoubleCheck.provider(
              KafkaConsumerExitInterceptor_Factory.create(
                  MembersInjectors.noOp(), kafkaConfigurationProvider));
      this.kafkaConsumerV9LowLevelExitInterceptorProvider =
          DoubleCheck.provider(
              KafkaConsumerV9LowLevelExitInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  kafkaConfigurationProvider));
      this.axonConfigurationProvider =
          DoubleCheck.provider(
              AxonConfiguration_Factory.create(
                  DaggerAgentKernelComponent.this.getConfigManagerProvider));
      this.axon31xEntryInterceptorProvider =
          DoubleCheck.provider(
              Axon31xEntryInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  aTEPConstructorArgsProvider,
                  axonConfigurationProvider));
    }
  }
}
