package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.Java9PermissionObtainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleCorrelationRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleMessageGUIDConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumePayloadInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ErrorIdentificationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41HttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPGetInputStreamInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPResponseTimeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8AsyncHttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8AsyncHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8HttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9AsyncHttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9AsyncHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9HttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryStartInterceptorV07x;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryStartInterceptorV08x;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyExitRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttp404ErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowAsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowAsyncEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientSpringRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaMarkerMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringRESTClientInterceptor;

import javax.inject.Provider;

 public final class DaggerAgentKernelComponent implements AgentKernelComponent {
  private Provider<Java9PermissionObtainer> getJava9PermissionObtainerProvider;

  private final class ServiceComponentImpl implements ServiceComponent {
    private Provider<NingAsyncHttpExitInterceptor> ningAsyncHttpExitInterceptorProvider;

    private Provider<NingAsyncHttpExitStartInterceptor>
        ningAsyncHttpExitStartInterceptorProvider;

    private Provider<NingAsyncHttpExitEndInterceptor> ningAsyncHttpExitEndInterceptorProvider;

    private Provider<NingAsyncHttpRuleApplier> ningAsyncHttpRuleApplierProvider;

    private Provider<JaxRsConfiguration> jaxRsConfigurationProvider;

    private Provider<KafkaMarkerMethodInterceptor> kafkaMarkerMethodInterceptorProvider;

    private Provider<MuleV38HTTPServerEntryInterceptor>
        muleV38HTTPServerEntryInterceptorProvider;

    private Provider<MuleV38HTTPServerEntryCompletionInterceptor>
        muleV38HTTPServerEntryCompletionInterceptorProvider;

    private Provider<MuleV41ConsumerInterceptor> muleV41ConsumerInterceptorProvider;

    private Provider<MuleV41ConsumePayloadInterceptor> muleV41ConsumePayloadInterceptorProvider;

    private Provider<MuleV41ErrorIdentificationInterceptor>
        muleV41ErrorIdentificationInterceptorProvider;

    private Provider<MuleV41HttpErrorCodeInterceptor> muleV41HttpErrorCodeInterceptorProvider;

    private Provider<ReactorNettyAsyncEntryStartInterceptorV08x>
        reactorNettyAsyncEntryStartInterceptorV08xProvider;

    private Provider<ReactorNettyAsyncEntryStartInterceptorV07x>
        reactorNettyAsyncEntryStartInterceptorV07xProvider;

    private Provider<ReactorNettyAsyncEntryCompletionInterceptor>
        reactorNettyAsyncEntryCompletionInterceptorProvider;

    private Provider<ReactorNettyHttpErrorCodeInterceptor>
        reactorNettyHttpErrorCodeInterceptorProvider;

    private Provider<ReactorNettyHttp404ErrorCodeInterceptor>
        reactorNettyHttp404ErrorCodeInterceptorProvider;

    private Provider<ReactorNettyExitRuleApplier> reactorNettyExitRuleApplierProvider;

    private Provider<UndertowAsyncEntryStartInterceptor>
        undertowAsyncEntryStartInterceptorProvider;

    private Provider<UndertowAsyncEntryCompletionInterceptor>
        undertowAsyncEntryCompletionInterceptorProvider;

    private Provider<UndertowHttpErrorCodeInterceptor>
        undertowHttpErrorCodeInterceptorProvider;

    private Provider<AsyncVertxHttpExitPointStartInterceptor>
        asyncVertxHttpExitPointStartInterceptorProvider;

    private Provider<AsyncVertxHttpExitPointEndInterceptor>
        asyncVertxHttpExitPointEndInterceptorProvider;

    private Provider<Java9PermissionObtainer> getJava9PermissionObtainerProvider;

    private Provider<HTTPResponseTimeInterceptor> hTTPResponseTimeInterceptorProvider;

    private Provider<SpringRESTClientInterceptor> springRESTClientInterceptorProvider;

    private Provider<HTTPGetInputStreamInterceptor> hTTPGetInputStreamInterceptorProvider;

    private Provider<ApacheHTTPAsyncClientDecorator> apacheHTTPAsyncClientDecoratorProvider;

    private Provider<ApacheHTTPAsyncClientStartInterceptor>
        apacheHTTPAsyncClientStartInterceptorProvider;

    private Provider<ApacheHTTPAsyncClientEndInterceptor>
        apacheHTTPAsyncClientEndInterceptorProvider;

    private Provider<ApacheHTTPAsyncClientConsumerInterceptor>
        apacheHTTPAsyncClientConsumerInterceptorProvider;

    private Provider<WebClientSpringRuleApplier> webClientSpringRuleApplierProvider;

    private Provider<WebClientConfiguration> webClientConfigurationProvider;

    private Provider<WebClientExitInterceptor> webClientExitInterceptorProvider;

    private Provider<WebClientExitStartInterceptor> webClientExitStartInterceptorProvider;

    private Provider<WebClientExitEndInterceptor> webClientExitEndInterceptorProvider;

    private Provider<WebClientConsumerInterceptor> webClientConsumerInterceptorProvider;

    private Provider<JettyV8HttpExitInterceptor> jettyV8HttpExitInterceptorProvider;

    private Provider<JettyV8AsyncHttpExitStartInterceptor>
        jettyV8AsyncHttpExitStartInterceptorProvider;

    private Provider<JettyV8AsyncHttpExitEndInterceptor>
        jettyV8AsyncHttpExitEndInterceptorProvider;

    private Provider<JettyV9HttpExitInterceptor> jettyV9HttpExitInterceptorProvider;

    private Provider<JettyV9AsyncHttpExitStartInterceptor>
        jettyV9AsyncHttpExitStartInterceptorProvider;

    @Override
    public KafkaMarkerMethodInterceptor kafkaMarkerMethodInterceptor() {
      return kafkaMarkerMethodInterceptorProvider.get();
    }

    @Override
    public MuleV38HTTPServerEntryInterceptor muleV38HTTPServerEntryInterceptor() {
      return muleV38HTTPServerEntryInterceptorProvider.get();
    }

    @Override
    public MuleV38HTTPServerEntryCompletionInterceptor muleV38HTTPEntryCompletionInterceptor() {
      return muleV38HTTPServerEntryCompletionInterceptorProvider.get();
    }

    @Override
    public MuleV41ConsumerInterceptor muleV41ConsumerInterceptor() {
      return muleV41ConsumerInterceptorProvider.get();
    }

    @Override
    public MuleV41ConsumePayloadInterceptor muleV41ConsumePayloadInterceptor() {
      return muleV41ConsumePayloadInterceptorProvider.get();
    }

    @Override
    public MuleV41ErrorIdentificationInterceptor muleV41ErrorIdentificationInterceptor() {
      return muleV41ErrorIdentificationInterceptorProvider.get();
    }

    @Override
    public MuleV41HttpErrorCodeInterceptor muleV41HttpErrorCodeInterceptor() {
      return muleV41HttpErrorCodeInterceptorProvider.get();
    }

    @Override
    public ReactorNettyAsyncEntryStartInterceptorV08x
        reactorNettyAsyncEntryStartInterceptorV08x() {
      return reactorNettyAsyncEntryStartInterceptorV08xProvider.get();
    }

    @Override
    public ReactorNettyAsyncEntryStartInterceptorV07x
        reactorNettyAsyncEntryStartInterceptorV07x() {
      return reactorNettyAsyncEntryStartInterceptorV07xProvider.get();
    }

    @Override
    public ReactorNettyAsyncEntryCompletionInterceptor
        reactorNettyAsyncEntryCompletionInterceptor() {
      return reactorNettyAsyncEntryCompletionInterceptorProvider.get();
    }

    @Override
    public ReactorNettyHttpErrorCodeInterceptor reactorNettyHttpErrorCodeInterceptor() {
      return reactorNettyHttpErrorCodeInterceptorProvider.get();
    }

    @Override
    public ReactorNettyHttp404ErrorCodeInterceptor reactorNettyHttp404ErrorCodeInterceptor() {
      return reactorNettyHttp404ErrorCodeInterceptorProvider.get();
    }

    @Override
    public ReactorNettyExitRuleApplier reactorNettyExitRuleApplier() {
      return reactorNettyExitRuleApplierProvider.get();
    }

    @Override
    public UndertowAsyncEntryStartInterceptor undertowAsyncEntryStartInterceptor() {
      return undertowAsyncEntryStartInterceptorProvider.get();
    }

    @Override
    public UndertowAsyncEntryCompletionInterceptor undertowAsyncEntryCompletionInterceptor() {
      return undertowAsyncEntryCompletionInterceptorProvider.get();
    }

    @Override
    public UndertowHttpErrorCodeInterceptor undertowHttpErrorCodeInterceptor() {
      return undertowHttpErrorCodeInterceptorProvider.get();
    }

    @Override
    public AsyncVertxHttpExitPointStartInterceptor asyncVertxHttpExitPointStartInterceptor() {
      return asyncVertxHttpExitPointStartInterceptorProvider.get();
    }

    @Override
    public AsyncVertxHttpExitPointEndInterceptor asyncVertxHttpExitPointEndInterceptor() {
      return asyncVertxHttpExitPointEndInterceptorProvider.get();
    }

    @Override
    public Java9PermissionObtainer getJava9PermissionObtainer() {
      return getJava9PermissionObtainerProvider.get();
    }

    @Override
    public HTTPResponseTimeInterceptor httpResponseTimeInterceptor() {
      return hTTPResponseTimeInterceptorProvider.get();
    }

    @Override
    public SpringRESTClientInterceptor springRESTClientInterceptor() {
      return springRESTClientInterceptorProvider.get();
    }

    @Override
    public HTTPGetInputStreamInterceptor httpGetInputStreamInterceptor() {
      return hTTPGetInputStreamInterceptorProvider.get();
    }

    @Override
    public ApacheHTTPAsyncClientDecorator apacheHTTPAsyncClientDecorator() {
      return apacheHTTPAsyncClientDecoratorProvider.get();
    }

    @Override
    public ApacheHTTPAsyncClientStartInterceptor apacheHTTPAsyncClientStartInterceptor() {
      return apacheHTTPAsyncClientStartInterceptorProvider.get();
    }

    @Override
    public ApacheHTTPAsyncClientEndInterceptor apacheHTTPAsyncClientEndInterceptor() {
      return apacheHTTPAsyncClientEndInterceptorProvider.get();
    }

    @Override
    public ApacheHTTPAsyncClientConsumerInterceptor apacheHTTPAsyncClientConsumerInterceptor() {
      return apacheHTTPAsyncClientConsumerInterceptorProvider.get();
    }

    @Override
    public NingAsyncHttpRuleApplier ningAsyncHttpRuleApplier() {
      return ningAsyncHttpRuleApplierProvider.get();
    }

    @Override
    public NingAsyncHttpExitInterceptor ningAsyncHttpExitInterceptor() {
      return ningAsyncHttpExitInterceptorProvider.get();
    }

    @Override
    public NingAsyncHttpExitStartInterceptor ningAsyncHttpExitStartInterceptor() {
      return ningAsyncHttpExitStartInterceptorProvider.get();
    }

    @Override
    public NingAsyncHttpExitEndInterceptor ningAsyncHttpExitEndInterceptor() {
      return ningAsyncHttpExitEndInterceptorProvider.get();
    }

    @Override
    public WebClientSpringRuleApplier webClientSpringRuleApplier() {
      return webClientSpringRuleApplierProvider.get();
    }

    @Override
    public WebClientExitInterceptor webClientExitInterceptor() {
      return webClientExitInterceptorProvider.get();
    }

    @Override
    public WebClientExitStartInterceptor webClientExitStartInterceptor() {
      return webClientExitStartInterceptorProvider.get();
    }

    @Override
    public WebClientExitEndInterceptor webClientExitEndInterceptor() {
      return webClientExitEndInterceptorProvider.get();
    }

    @Override
    public WebClientConsumerInterceptor webClientConsumerInterceptor() {
      return webClientConsumerInterceptorProvider.get();
    }

    @Override
    public WebClientConfiguration webClientConfiguration() {
      return webClientConfigurationProvider.get();
    }

    @Override
    public JettyV8HttpExitInterceptor jettyV8AsyncHttpExitInterceptor() {
      return jettyV8HttpExitInterceptorProvider.get();
    }

    @Override
    public JettyV8AsyncHttpExitStartInterceptor jettyV8AsyncHttpExitStartInterceptor() {
      return jettyV8AsyncHttpExitStartInterceptorProvider.get();
    }

    @Override
    public JettyV8AsyncHttpExitEndInterceptor jettyV8AsyncHttpExitEndInterceptor() {
      return jettyV8AsyncHttpExitEndInterceptorProvider.get();
    }

    @Override
    public JettyV9HttpExitInterceptor jettyV9HttpExitInterceptor() {
      return jettyV9HttpExitInterceptorProvider.get();
    }

    @Override
    public JettyV9AsyncHttpExitStartInterceptor jettyV9AsyncHttpExitStartInterceptor() {
      return jettyV9AsyncHttpExitStartInterceptorProvider.get();
    }

    @Override
    public JettyV9AsyncHttpExitEndInterceptor jettyV9AsyncHttpExitEndInterceptor() {
      return jettyV9AsyncHttpExitEndInterceptorProvider.get();
    }

    @Override
    public ReactiveStreamsProducerInterceptor reactiveStreamsProducerInterceptor() {
      return reactiveStreamsProducerInterceptorProvider.get();
    }

    @Override
    public ReactiveStreamsConsumerInterceptor reactiveStreamsConsumerInterceptor() {
      return reactiveStreamsConsumerInterceptorProvider.get();
    }

    @Override
    public MuleCorrelationRuleApplier muleCorrelationRuleApplier() {
      return muleCorrelationRuleApplierProvider.get();
    }

    @Override
    public MuleMessageGUIDConfiguration muleMessageGUIDConfiguration() {
      return muleMessageGUIDConfigurationProvider.get();
    }

    @Override
    public JaxRsConfiguration getJaxRsConfiguration() {
      return jaxRsConfigurationProvider.get();
    }
  }
}
