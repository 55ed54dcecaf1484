package com.fenvetra.ee.agent.appagent.kernel;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.ClassInstanceCreationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBGenericExitConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBServletEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBServletEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBWebServiceEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBWebServiceEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.WeblogicServletEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncEntryCompletionChunkInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncEntryCompletionErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncHttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautSendAsyncHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautSendHttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautStreamAsyncHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautStreamHttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.CommandEventUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBAddCommandListenerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandFailedListenerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandStartListenerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandSucceededListenerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBLastDitchCleanupInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncConnectionErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBStorePayloadInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizNettyStreamChannelWriteMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpClientRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpResponseTimeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3And4AsyncExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3And4ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3AndV4AsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3AndV4AsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WLSHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHTTPClientInterceptor;
import com.fenvetra.ee.agent.util.ThreadArrayCleanupDaemon;
import com.fenvetra.ee.agent.util.serialize.DeserializationWhitelistListener;

import javax.inject.Provider;

public final class DaggerAgentKernelComponent implements AgentKernelComponent {
  private final class ServiceComponentImpl implements ServiceComponent {
    private Provider<OSBGenericExitConfiguration> oSBGenericExitConfigurationProvider;

    private Provider<ServiceEndpointRegistry> serviceEndpointRegistryProvider;

    private Provider<OSBRuleApplier> oSBRuleApplierProvider;

    private Provider<WLSHTTPCorrelationInterceptor> wLSHTTPCorrelationInterceptorProvider;

    private Provider<ThreadArrayCleanupDaemon> threadArrayCleanupDaemonProvider;

    private Provider<WeblogicServletEntryInterceptor> weblogicServletEntryInterceptorProvider;

    private Provider<WebMethodsHTTPClientInterceptor> webMethodsHTTPClientInterceptorProvider;

    private Provider<OSBServletEntryMarkerInterceptor> oSBServletEntryMarkerInterceptorProvider;

    private Provider<OSBServletEntryCompletionInterceptor> oSBServletEntryCompletionInterceptorProvider;

    private Provider<OSBWebServiceEntryInterceptor> oSBWebServiceEntryInterceptorProvider;

    private Provider<OSBWebServiceEntryMarkerInterceptor> oSBWebServiceEntryMarkerInterceptorProvider;

    private Provider<Java11AsyncClientExitInterceptor> java11AsyncClientExitInterceptorProvider;

    private Provider<Java11AsyncClientExitStartInterceptor> java11AsyncClientExitStartInterceptorProvider;

    private Provider<Java11AsyncClientExitEndInterceptor> java11AsyncClientExitEndInterceptorProvider;

    private Provider<DeserializationWhitelistListener> deserializationWhitelistListenerProvider;

    private Provider<MongoDBConfiguration> mongoDBConfigurationProvider;

    private Provider<CommandEventUtil> commandEventUtilProvider;

    private Provider<MongoDBAddCommandListenerInterceptor> mongoDBAddCommandListenerInterceptorProvider;

    private Provider<MongoDBCommandStartListenerInterceptor> mongoDBCommandStartListenerInterceptorProvider;

    private Provider<MongoDBCommandSucceededListenerInterceptor> mongoDBCommandSucceededListenerInterceptorProvider;

    private Provider<MongoDBCommandFailedListenerInterceptor> mongoDBCommandFailedListenerInterceptorProvider;

    private Provider<MongoDBLastDitchCleanupInterceptor> mongoDBLastDitchCleanupInterceptorProvider;

    private Provider<MongoDBAsyncConnectionErrorInterceptor> mongoDBAsyncConnectionErrorInterceptorProvider;

    private Provider<MongoDBAsyncExitEndInterceptor> mongoDBAsyncExitEndInterceptorProvider;

    private Provider<MongoDBAsyncExitStartInterceptor> mongoDBAsyncExitStartInterceptorProvider;

    private Provider<MongoDBAsyncExitInterceptor> mongoDBAsyncExitInterceptorProvider;

    private Provider<MongoDBStorePayloadInterceptor> mongoDBStorePayloadInterceptorProvider;

    private Provider<MongoDBProducerInterceptor> mongoDBProducerInterceptorProvider;

    private Provider<MongoDBConsumerInterceptor> mongoDBConsumerInterceptorProvider;

    private Provider<NetvizNettyStreamChannelWriteMethodInterceptor> netvizNettyStreamChannelWriteMethodInterceptorProvider;

    private Provider<MicronautHttpEntryInterceptor> micronautHttpEntryInterceptorProvider;

    private Provider<MicronautSendAsyncHttpExitStartInterceptor> micronautSendAsyncHttpExitStartInterceptorProvider;

    private Provider<MicronautStreamAsyncHttpExitStartInterceptor> micronautStreamAsyncHttpExitStartInterceptorProvider;

    private Provider<MicronautAsyncHttpExitEndInterceptor> micronautAsyncHttpExitEndInterceptorProvider;

    private Provider<MicronautSendHttpExitInterceptor> micronautSendHttpExitInterceptorProvider;

    private Provider<MicronautStreamHttpExitInterceptor> micronautStreamHttpExitInterceptorProvider;

    private Provider<MicronautAsyncEntryCompletionInterceptor> micronautAsyncEntryCompletionInterceptorProvider;

    private Provider<MicronautAsyncEntryCompletionChunkInterceptor> micronautAsyncEntryCompletionChunkInterceptorProvider;

    private Provider<MicronautAsyncEntryCompletionErrorInterceptor> micronautAsyncEntryCompletionErrorInterceptorProvider;

    private Provider<MicronautHttpErrorCodeInterceptor> micronautHttpErrorCodeInterceptorProvider;

    private Provider<MicronautHttpRuleApplier> micronautHttpRuleApplierProvider;

    private Provider<OkHttpResponseTimeInterceptor> okHttpResponseTimeInterceptorProvider;

    private Provider<OkHttpTransactionDecorator> okHttpTransactionDecoratorProvider;

    private Provider<OkHttpV3And4ExitPointInterceptor> okHttpV3And4ExitPointInterceptorProvider;

    @Override
    public WLSHTTPCorrelationInterceptor wlsHTTPCorrelationInterceptor() {
      return wLSHTTPCorrelationInterceptorProvider.get();
    }

    @Override
    public ThreadArrayCleanupDaemon getThreadArrayCleanupDaemon() {
      return threadArrayCleanupDaemonProvider.get();
    }

    @Override
    public WeblogicServletEntryInterceptor weblogicServletEntryInterceptor() {
      return weblogicServletEntryInterceptorProvider.get();
    }

    @Override
    public WebMethodsHTTPClientInterceptor webMethodsHTTPClientInterceptor() {
      return webMethodsHTTPClientInterceptorProvider.get();
    }

    @Override
    public OSBRuleApplier osbRuleApplier() {
      return oSBRuleApplierProvider.get();
    }

    @Override
    public OSBServletEntryMarkerInterceptor osbServletEntryMarkerInterceptor() {
      return oSBServletEntryMarkerInterceptorProvider.get();
    }

    @Override
    public OSBServletEntryCompletionInterceptor osbServletEntryCompletionInterceptor() {
      return oSBServletEntryCompletionInterceptorProvider.get();
    }

    @Override
    public OSBWebServiceEntryInterceptor osbWebServiceEntryInterceptor() {
      return oSBWebServiceEntryInterceptorProvider.get();
    }

    @Override
    public OSBWebServiceEntryMarkerInterceptor osbWebServiceEntryMarkerInterceptor() {
      return oSBWebServiceEntryMarkerInterceptorProvider.get();
    }

    @Override
    public OSBGenericExitConfiguration osbGenericExitConfiguration() {
      return oSBGenericExitConfigurationProvider.get();
    }

    @Override
    public Java11AsyncClientExitInterceptor java11ExitInterceptor() {
      return java11AsyncClientExitInterceptorProvider.get();
    }

    @Override
    public Java11AsyncClientExitStartInterceptor asyncJava11ExitStartInterceptor() {
      return java11AsyncClientExitStartInterceptorProvider.get();
    }

    @Override
    public Java11AsyncClientExitEndInterceptor asyncJava11ExitEndInterceptor() {
      return java11AsyncClientExitEndInterceptorProvider.get();
    }

    @Override
    public DeserializationWhitelistListener deserializationWhitelistListener() {
      return deserializationWhitelistListenerProvider.get();
    }

    @Override
    public MongoDBAddCommandListenerInterceptor mongoDBAddCommandListenerInterceptor() {
      return mongoDBAddCommandListenerInterceptorProvider.get();
    }

    @Override
    public MongoDBCommandStartListenerInterceptor mongoDBCommandStartListenerInterceptor() {
      return mongoDBCommandStartListenerInterceptorProvider.get();
    }

    @Override
    public MongoDBCommandSucceededListenerInterceptor mongoDBCommandSucceededListenerInterceptor() {
      return mongoDBCommandSucceededListenerInterceptorProvider.get();
    }

    @Override
    public MongoDBCommandFailedListenerInterceptor mongoDBCommandFailedListenerInterceptor() {
      return mongoDBCommandFailedListenerInterceptorProvider.get();
    }

    @Override
    public MongoDBLastDitchCleanupInterceptor mongoDBLastDitchCleanupInterceptor() {
      return mongoDBLastDitchCleanupInterceptorProvider.get();
    }

    @Override
    public MongoDBAsyncConnectionErrorInterceptor mongoDBAsyncConnectionErrorInterceptor() {
      return mongoDBAsyncConnectionErrorInterceptorProvider.get();
    }

    @Override
    public MongoDBAsyncExitEndInterceptor mongoDBAsyncExitEndInterceptor() {
      return mongoDBAsyncExitEndInterceptorProvider.get();
    }

    @Override
    public MongoDBAsyncExitStartInterceptor mongoDBAsyncExitStartInterceptor() {
      return mongoDBAsyncExitStartInterceptorProvider.get();
    }

    @Override
    public MongoDBAsyncExitInterceptor mongoDBAsyncExitInterceptor() {
      return mongoDBAsyncExitInterceptorProvider.get();
    }

    @Override
    public MongoDBStorePayloadInterceptor mongoDBStorePayloadInterceptor() {
      return mongoDBStorePayloadInterceptorProvider.get();
    }

    @Override
    public MongoDBProducerInterceptor mongoDBProducerInterceptor() {
      return mongoDBProducerInterceptorProvider.get();
    }

    @Override
    public MongoDBConsumerInterceptor mongoDBConsumerInterceptor() {
      return mongoDBConsumerInterceptorProvider.get();
    }

    @Override
    public MongoDBConfiguration getMongoDBConfiguration() {
      return mongoDBConfigurationProvider.get();
    }

    @Override
    public CommandEventUtil getMongoCommandEventUtil() {
      return commandEventUtilProvider.get();
    }

    @Override
    public NetvizNettyStreamChannelWriteMethodInterceptor netvizNettyStreamChannelWriteMethodInterceptor() {
      return netvizNettyStreamChannelWriteMethodInterceptorProvider.get();
    }

    @Override
    public MicronautHttpEntryInterceptor micronautHttpEntryInterceptor() {
      return micronautHttpEntryInterceptorProvider.get();
    }

    @Override
    public MicronautSendAsyncHttpExitStartInterceptor micronautSendAsyncHttpExitStartInterceptor() {
      return micronautSendAsyncHttpExitStartInterceptorProvider.get();
    }

    @Override
    public MicronautStreamAsyncHttpExitStartInterceptor micronautStreamAsyncHttpExitStartInterceptor() {
      return micronautStreamAsyncHttpExitStartInterceptorProvider.get();
    }

    @Override
    public MicronautAsyncHttpExitEndInterceptor micronautAsyncHttpExitEndInterceptor() {
      return micronautAsyncHttpExitEndInterceptorProvider.get();
    }

    @Override
    public MicronautSendHttpExitInterceptor micronautSendHttpExitInterceptor() {
      return micronautSendHttpExitInterceptorProvider.get();
    }

    @Override
    public MicronautStreamHttpExitInterceptor micronautStreamHttpExitInterceptor() {
      return micronautStreamHttpExitInterceptorProvider.get();
    }

    @Override
    public MicronautAsyncEntryCompletionInterceptor micronautAsyncEntryCompletionInterceptor() {
      return micronautAsyncEntryCompletionInterceptorProvider.get();
    }

    @Override
    public MicronautAsyncEntryCompletionChunkInterceptor micronautAsyncEntryCompletionChunkInterceptor() {
      return micronautAsyncEntryCompletionChunkInterceptorProvider.get();
    }

    @Override
    public MicronautAsyncEntryCompletionErrorInterceptor micronautAsyncEntryCompletionErrorInterceptor() {
      return micronautAsyncEntryCompletionErrorInterceptorProvider.get();
    }

    @Override
    public MicronautHttpErrorCodeInterceptor micronautHttpErrorCodeInterceptor() {
      return micronautHttpErrorCodeInterceptorProvider.get();
    }

    @Override
    public MicronautHttpRuleApplier micronautHttpRuleApplier() {
      return micronautHttpRuleApplierProvider.get();
    }

    @Override
    public ServiceEndpointRegistry getServiceEndpointRegistry() {
      return serviceEndpointRegistryProvider.get();
    }

    @Override
    public OkHttpResponseTimeInterceptor okHttpResponseTimeInterceptor() {
      return okHttpResponseTimeInterceptorProvider.get();
    }

    @Override
    public OkHttpTransactionDecorator okHttpTransactionDecorator() {
      return okHttpTransactionDecoratorProvider.get();
    }

    @Override
    public OkHttpV3And4ExitPointInterceptor okHttpV3And4ExitPointInterceptor() {
      return okHttpV3And4ExitPointInterceptorProvider.get();
    }

    @Override
    public OkHttpV3And4AsyncExitPointInterceptor okHttpV3And4AsyncExitPointInterceptor() {
      return okHttpV3And4AsyncExitPointInterceptorProvider.get();
    }

    @Override
    public OkHttpV3AndV4AsyncExitStartInterceptor okHttpV3AndV4AsyncExitStartInterceptor() {
      return okHttpV3AndV4AsyncExitStartInterceptorProvider.get();
    }

    @Override
    public OkHttpV3AndV4AsyncExitEndInterceptor okHttpV3AndV4AsyncExitEndInterceptor() {
      return okHttpV3AndV4AsyncExitEndInterceptorProvider.get();
    }

    @Override
    public OkHttpClientRules okHttpClientRules() {
      return okHttpClientRulesProvider.get();
    }

    @Override
    public OkHttpRuleApplier okHttpRuleApplier() {
      return okHttpRuleApplierProvider.get();
    }

    @Override
    public ClassInstanceCreationInterceptor classInstanceCreationInterceptor() {
      return classInstanceCreationInterceptorProvider.get();
    }
  }
}
