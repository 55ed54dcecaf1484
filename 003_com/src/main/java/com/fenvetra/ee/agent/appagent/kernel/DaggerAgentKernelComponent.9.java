package com.fenvetra.ee.agent.appagent.kernel;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.JBossEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.AsyncRibbonExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.AsyncRibbonExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.PreparedStatementBindInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaIteratorHasNextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaIteratorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.GenericNettyV4EntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautExitConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautExitProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautNettyHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220HeaderPropagationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorProducerDataCollectorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskProducer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Play211ForkJoinTaskConsumer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Play211ForkJoinTaskProducer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestRetrieverInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestStashInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpStashInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkka25HttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkkaHttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkkaHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.MessageReceivedEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayAsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayNettyResponseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayPre25AsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayResponseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.Vertx36PlusInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpStatusCodeConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpURITrackingProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxClientConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxHttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryInterceptor;

import javax.inject.Provider;

public final class DaggerAgentKernelComponent implements AgentKernelComponent {

  private final class ServiceComponentImpl implements ServiceComponent {
    private Provider<PreparedStatementBindInterceptor> preparedStatementBindInterceptorProvider;
    private Provider<PlayConfiguration> playConfigurationProvider;
    private Provider<ScalaRuleApplier> scalaRuleApplierProvider;
    private Provider<GenericNettyV4EntryInterceptor> genericNettyV4EntryInterceptorProvider;
    private Provider<MicronautNettyHttpEntryInterceptor> micronautNettyHttpEntryInterceptorProvider;
    private Provider<MicronautExitProducerInterceptor> micronautExitProducerInterceptorProvider;
    private Provider<MicronautExitConsumerInterceptor> micronautExitConsumerInterceptorProvider;
    private Provider<MessageReceivedEntryPointInterceptor> messageReceivedEntryPointInterceptorProvider;
    private Provider<PlayAsyncContextCompletionInterceptor> playAsyncContextCompletionInterceptorProvider;
    private Provider<PlayPre25AsyncContextCompletionInterceptor> playPre25AsyncContextCompletionInterceptorProvider;
    private Provider<PlayAsyncEntryMarkerInterceptor> playAsyncEntryMarkerInterceptorProvider;
    private Provider<PlayResponseInterceptor> playResponseInterceptorProvider;
    private Provider<PlayNettyResponseInterceptor> playNettyResponseInterceptorProvider;
    private Provider<AkkaLocalActorProducerInterceptor> akkaLocalActorProducerInterceptorProvider;
    private Provider<ForkJoinTaskProducer> forkJoinTaskProducerProvider;
    private Provider<AsyncRibbonExitPointStartInterceptor> asyncRibbonExitPointStartInterceptorProvider;
    private Provider<AsyncRibbonExitPointEndInterceptor> asyncRibbonExitPointEndInterceptorProvider;
    private Provider<RibbonErrorInterceptor> ribbonErrorInterceptorProvider;
    private Provider<MultiAgentManagerService> multiAgentManagerServiceProvider;
    private Provider<KafkaConfiguration> kafkaConfigurationProvider;
    private Provider<VertxHttpEntryStartInterceptor> vertxHttpEntryStartInterceptorProvider;
    private Provider<VertxHttpEntryMarkerInterceptor> vertxHttpEntryMarkerInterceptorProvider;
    private Provider<VertxHttpEntryCompletionInterceptor> vertxHttpEntryCompletionInterceptorProvider;
    private Provider<Vertx36PlusInProcessProducerInterceptor> vertx36PlusInProcessProducerInterceptorProvider;
    private Provider<VertxHttpExitInterceptor> vertxHttpExitInterceptorProvider;
    private Provider<VertxHttpErrorCodeInterceptor> vertxHttpErrorCodeInterceptorProvider;
    private Provider<VertxHttpStatusCodeConsumerInterceptor> vertxHttpStatusCodeConsumerInterceptorProvider;
    private Provider<VertxHttpURITrackingProducerInterceptor> vertxHttpURITrackingProducerInterceptorProvider;
    private Provider<VertxMarkerInterceptor> vertxMarkerInterceptorProvider;
    private Provider<VertxClientConsumerInterceptor> vertxClientConsumerInterceptorProvider;
    private Provider<VertxMessageEntryInterceptor> vertxMessageEntryInterceptorProvider;
    private Provider<Play211ForkJoinTaskConsumer> play211ForkJoinTaskConsumerProvider;
    private Provider<Play211ForkJoinTaskProducer> play211ForkJoinTaskProducerProvider;
    private Provider<KafkaIteratorInterceptor> kafkaIteratorInterceptorProvider;
    private Provider<KafkaIteratorHasNextInterceptor> kafkaIteratorHasNextInterceptorProvider;
    private Provider<AkkaHttpExitInterceptor> akkaHttpExitInterceptorProvider;
    private Provider<AsyncAkkaHttpExitStartInterceptor> asyncAkkaHttpExitStartInterceptorProvider;
    private Provider<AsyncAkkaHttpExitEndInterceptor> asyncAkkaHttpExitEndInterceptorProvider;
    private Provider<AsyncAkka25HttpExitEndInterceptor> asyncAkka25HttpExitEndInterceptorProvider;
    private Provider<JBossEUMContextInterceptor> jBossEUMContextInterceptorProvider;
    private Provider<AkkaHttpErrorCodeInterceptor> akkaHttpErrorCodeInterceptorProvider;
    private Provider<AkkaHttpResponseInterceptor> akkaHttpResponseInterceptorProvider;
    private Provider<AkkaHttpStashInterceptor> akkaHttpStashInterceptorProvider;
    private Provider<AkkaHttpRequestRetrieverInterceptor> akkaHttpRequestRetrieverInterceptorProvider;
    private Provider<AkkaHttpRequestStashInterceptor> akkaHttpRequestStashInterceptorProvider;
    private Provider<AkkaHttpStreamEntryStartInterceptor> akkaHttpStreamEntryStartInterceptorProvider;

    @Override
    public GenericNettyV4EntryInterceptor genericNettyV4EntryInterceptor() {
      return genericNettyV4EntryInterceptorProvider.get();
    }

    @Override
    public MicronautNettyHttpEntryInterceptor micronautNettyHttpEntryInterceptor() {
      return micronautNettyHttpEntryInterceptorProvider.get();
    }

    @Override
    public MicronautExitProducerInterceptor micronautExitProducerInterceptor() {
      return micronautExitProducerInterceptorProvider.get();
    }

    @Override
    public MicronautExitConsumerInterceptor micronautExitConsumerInterceptor() {
      return micronautExitConsumerInterceptorProvider.get();
    }
    
    @Override
    public MessageReceivedEntryPointInterceptor messageReceivedEntryPointInterceptor() {
      return messageReceivedEntryPointInterceptorProvider.get();
    }

    @Override
    public PlayAsyncContextCompletionInterceptor playAsyncContextCompletionInterceptor() {
      return playAsyncContextCompletionInterceptorProvider.get();
    }

    @Override
    public PlayPre25AsyncContextCompletionInterceptor playPre25AsyncContextCompletionInterceptor() {
      return playPre25AsyncContextCompletionInterceptorProvider.get();
    }

    @Override
    public PlayAsyncEntryMarkerInterceptor playAsyncEntryMarkerInterceptor() {
      return playAsyncEntryMarkerInterceptorProvider.get();
    }

    @Override
    public PlayConfiguration playConfiguration() {
      return playConfigurationProvider.get();
    }

    @Override
    public PlayResponseInterceptor playResponseInterceptor() {
      return playResponseInterceptorProvider.get();
    }

    @Override
    public PlayNettyResponseInterceptor playNettyResponseInterceptor() {
      return playNettyResponseInterceptorProvider.get();
    }

    @Override
    public AkkaLocalActorProducerInterceptor akkaLocalActorProducerInterceptor() {
      return akkaLocalActorProducerInterceptorProvider.get();
    }

    @Override
    public ForkJoinTaskProducer forkJoinTaskProducer() {
      return forkJoinTaskProducerProvider.get();
    }

    @Override
    public AsyncRibbonExitPointStartInterceptor asyncRibbonExitPointStartInterceptor() {
      return asyncRibbonExitPointStartInterceptorProvider.get();
    }

    @Override
    public AsyncRibbonExitPointEndInterceptor asyncRibbonExitPointEndInterceptor() {
      return asyncRibbonExitPointEndInterceptorProvider.get();
    }
    
    @Override
    public RibbonErrorInterceptor getRibbonErrorInterceptor() {
      return ribbonErrorInterceptorProvider.get();
    }
    @Override
    public MultiAgentManagerService getMultiAgentManagerService() {
      return multiAgentManagerServiceProvider.get();
    }
    @Override
    public KafkaConfiguration getKafkaConfiguration() {
      return kafkaConfigurationProvider.get();
    }
    
    @Override
    public PreparedStatementBindInterceptor getPreparedStatementBindInterceptor() {
      return preparedStatementBindInterceptorProvider.get();
    }
    
    @Override
    public VertxHttpEntryStartInterceptor vertxHttpEntryStartInterceptor() {
      return vertxHttpEntryStartInterceptorProvider.get();
    }
    
    @Override
    public VertxHttpEntryMarkerInterceptor vertxHttpMarkerInterceptor() {
      return vertxHttpEntryMarkerInterceptorProvider.get();
    }
    
    @Override
    public VertxHttpEntryCompletionInterceptor vertxHttpEntryCompletionInterceptor() {
      return vertxHttpEntryCompletionInterceptorProvider.get();
    }
    
    @Override
    public Vertx36PlusInProcessProducerInterceptor vertx36PlusInProcessproducerInterceptor() {
      return vertx36PlusInProcessProducerInterceptorProvider.get();
    }
    
    @Override
    public VertxHttpExitInterceptor vertxHttpExitInterceptor() {
      return vertxHttpExitInterceptorProvider.get();
    }
    
    @Override
    public VertxHttpErrorCodeInterceptor vertxHttpErrorCodeInterceptor() {
      return vertxHttpErrorCodeInterceptorProvider.get();
    }
    
    @Override
    public VertxHttpStatusCodeConsumerInterceptor vertxHttpStatusCodeConsumerInterceptor() {
      return vertxHttpStatusCodeConsumerInterceptorProvider.get();
    }
    
    @Override
    public VertxHttpURITrackingProducerInterceptor vertxHttpUriTrackingProducerInterceptor() {
      return vertxHttpURITrackingProducerInterceptorProvider.get();
    }
    
    @Override
    public VertxMarkerInterceptor vertxMarkerInterceptor() {
      return vertxMarkerInterceptorProvider.get();
    }
    
    @Override
    public VertxClientConsumerInterceptor vertxClientConsumerInterceptor() {
      return vertxClientConsumerInterceptorProvider.get();
    }
    
    @Override
    public VertxMessageEntryInterceptor vertxMessageEntryInterceptor() {
      return vertxMessageEntryInterceptorProvider.get();
    }
    
    @Override
    public ScalaRuleApplier scalaRuleApplier() {
      return scalaRuleApplierProvider.get();
    }
    @Override
    public Play211ForkJoinTaskConsumer play211ForkJoinTaskConsumer() {
      return play211ForkJoinTaskConsumerProvider.get();
    }
    
    @Override
    public Play211ForkJoinTaskProducer play211ForkJoinTaskProducer() {
      return play211ForkJoinTaskProducerProvider.get();
    }
   
    @Override
    public KafkaIteratorInterceptor kafkaIteratorInterceptor() {
      return kafkaIteratorInterceptorProvider.get();
    }
    
    @Override
    public KafkaIteratorHasNextInterceptor kafkaIteratorHasNextInterceptor() {
      return kafkaIteratorHasNextInterceptorProvider.get();
    }
    
    @Override
    public AkkaHttpExitInterceptor akkaHttpExitInterceptor() {
      return akkaHttpExitInterceptorProvider.get();
    }
    
    @Override
    public AsyncAkkaHttpExitStartInterceptor asyncAkkaHttpExitStartInterceptor() {
      return asyncAkkaHttpExitStartInterceptorProvider.get();
    }
    
    @Override
    public AsyncAkkaHttpExitEndInterceptor asyncAkkaHttpExitEndInterceptor() {
      return asyncAkkaHttpExitEndInterceptorProvider.get();
    }
    
    @Override
    public AsyncAkka25HttpExitEndInterceptor asyncAkka25HttpExitEndInterceptor() {
      return asyncAkka25HttpExitEndInterceptorProvider.get();
    }
    //JBoss eum
    @Override
    public JBossEUMContextInterceptor jBossEUMContextInterceptor() {
      return jBossEUMContextInterceptorProvider.get();
    }
    
    @Override
    public AkkaHttpErrorCodeInterceptor akkaHttpErrorCodeInterceptor() {
      return akkaHttpErrorCodeInterceptorProvider.get();
    }
    
    @Override
    public AkkaHttpResponseInterceptor akkaHttpResponseInterceptor() {
      return akkaHttpResponseInterceptorProvider.get();
    }
    
    @Override
    public AkkaHttpStashInterceptor akkaHttpStashInterceptor() {
      return akkaHttpStashInterceptorProvider.get();
    }
    
    @Override
    public AkkaHttpRequestRetrieverInterceptor akkaHttpRequestRetrieverInterceptor() {
      return akkaHttpRequestRetrieverInterceptorProvider.get();
    }
    
    @Override
    public AkkaHttpRequestStashInterceptor akkaHttpRequestStashInterceptor() {
      return akkaHttpRequestStashInterceptorProvider.get();
    }
    
    @Override
    public AkkaHttpStreamEntryStartInterceptor akkaHttpStreamEntryStartInterceptor() {
      return akkaHttpStreamEntryStartInterceptorProvider.get();
    }
    
    @Override
    public AkkaHttpStreamEntryCompletionInterceptor akkaHttpStreamEntryCompletionInterceptor() {
      return akkaHttpStreamEntryCompletionInterceptorProvider.get();
    }
    
    @Override
    public AkkaLocalActorConsumerInterceptor akkaLocalActorConsumerInterceptor(){
      return akkaLocalActorConsumerInterceptorProvider.get();
    }
    
    @Override
    public Akka220HeaderPropagationInterceptor akka220HeaderPropagationInterceptor() {
      return akka220HeaderPropagationInterceptorProvider.get();
    }
    
    @Override
    public AkkaExitPointInterceptor akkaExitPointInterceptor() {
      return akkaExitPointInterceptorProvider.get();
    }
    
    @Override
    public AkkaLocalActorProducerDataCollectorInterceptor akkaLocalActorProducerDataCollectorInterceptor() {
      return akkaLocalActorProducerDataCollectorInterceptorProvider.get();
    }
  }
}
