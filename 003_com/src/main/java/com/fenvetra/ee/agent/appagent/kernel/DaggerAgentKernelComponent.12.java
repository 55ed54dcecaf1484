package com.fenvetra.ee.agent.appagent.kernel;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigListenersInitializer;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.AgentResourceTracker;
import com.fenvetra.ee.agent.appagent.services.monitor.AgentResourceMonitoringService;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3RuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleMessageADGUIDCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.TurboExitPropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonHttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmDataCollectorConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskBTNamingConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskBTInProcessCorrelationConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskBTNamingConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQGetEntryExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerSocketEventInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaMDCInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizSocketChannelMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams.SocketEventStreamWriteInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpMultiNodeCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpSingleNodeCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.AsyncSprayExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.AsyncSprayExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringBeanTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming.BeanAndMethodNameNamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc.SpringMVCNamingConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsCallableConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsCallableProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WeblogicIntrospector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsTransactionDecorator;
import com.fenvetra.ee.util.reflect.AgentReflectionUtility;

import javax.inject.Provider;

public final class DaggerAgentKernelComponent implements AgentKernelComponent {
	private Provider<MetricHandler> getMetricHandlerProvider;

	private Provider<AgentReflectionUtility> getAgentReflectionUtilityProvider;

	/**
	 * Hands out interceptors, rule appliers and monitoring services by reading them from their providers.
	 */
	private final class ServiceComponentImpl implements ServiceComponent {
		private Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider;

		private Provider<TurboExitPropertyListener> turboExitPropertyListenerProvider;

		private Provider<AsyncTransactionUtil> asyncTransactionUtilProvider;

		private Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

		private Provider<IMetricHandler> getMetricHandlerProvider;

		private Provider<JDBCReflector> jDBCReflectorProvider;

		private Provider<MQHostResolver> mQHostResolverProvider;

		private Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

		private Provider<BeanAndMethodNameNamingScheme> beanAndMethodNameNamingSchemeProvider;

		private Provider<SpringMVCNamingConfiguration> springMVCNamingConfigurationProvider;

		private Provider<SpringBeanTransactionAcceptor> springBeanTransactionAcceptorProvider;

		private Provider<WMQEntryMarkerInterceptor> wMQEntryMarkerInterceptorProvider;

		private Provider<WMQGetEntryExitInterceptor> wMQGetEntryExitInterceptorProvider;

		private Provider<AgentResourceTracker> agentResourceTrackerProvider;

		private Provider<WebMethodsTransactionDecorator> webMethodsTransactionDecoratorProvider;

		private Provider<ServiceConfigListenersInitializer> serviceConfigListenersInitializerProvider;

		private Provider<IbmBpmUserTaskBTNamingConfiguration> ibmBpmUserTaskBTNamingConfigurationProvider;

		private Provider<IbmBpmDataCollectorConfiguration> ibmBpmDataCollectorConfigurationProvider;

		private Provider<IbmBpmSystemTaskBTNamingConfiguration> ibmBpmSystemTaskBTNamingConfigurationProvider;

		private Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> ibmBpmUserTaskBTInProcessCorrelationConfigurationProvider;

		private Provider<IbmBpmRuleApplier> ibmBpmRuleApplierProvider;

		private Provider<AsyncJerseyClientExitPointInterceptor> asyncJerseyClientExitPointInterceptorProvider;

		private Provider<AsyncJerseyClientExitStartInterceptor> asyncJerseyClientExitStartInterceptorProvider;

		private Provider<AsyncJerseyClientExitEndInterceptor> asyncJerseyClientExitEndInterceptorProvider;

		private Provider<SpringBatchRuleApplier> springBatchRuleApplierProvider;

		private Provider<AgentResourceMonitoringService> agentResourceMonitoringServiceProvider;

		private Provider<ResourceMonitorService> resourceMonitorServiceProvider;

		private Provider<SocketEventStreamWriteInterceptor> socketEventStreamWriteInterceptorProvider;

		private Provider<NetVizSocketChannelMethodInterceptor> netVizSocketChannelMethodInterceptorProvider;

		private Provider<AkkaHttpEntryStartInterceptor> akkaHttpEntryStartInterceptorProvider;

		private Provider<AkkaHttpMultiNodeCompletionInterceptor> akkaHttpMultiNodeCompletionInterceptorProvider;

		private Provider<AkkaHttpSingleNodeCompletionInterceptor> akkaHttpSingleNodeCompletionInterceptorProvider;

		private Provider<MuleMessageADGUIDCorrelationInterceptor> muleMessageADGUIDCorrelationInterceptorProvider;

		private Provider<RibbonHttpExitInterceptor> ribbonHttpExitInterceptorProvider;

		private Provider<Servlet3RuleApplier> servlet3RuleApplierProvider;

		private Provider<SprayEntryStartInterceptor> sprayEntryStartInterceptorProvider;

		private Provider<SprayExitInterceptor> sprayExitInterceptorProvider;

		private Provider<SprayErrorCodeInterceptor> sprayErrorCodeInterceptorProvider;

		private Provider<SprayEntryCompletionInterceptor> sprayEntryCompletionInterceptorProvider;

		private Provider<ServletHttpErrorCodeInterceptor> servletHttpErrorCodeInterceptorProvider;

		private Provider<AsyncSprayExitStartInterceptor> asyncSprayExitStartInterceptorProvider;

		private Provider<AsyncSprayExitEndInterceptor> asyncSprayExitEndInterceptorProvider;

		private Provider<KafkaConsumerSocketEventInterceptor> kafkaConsumerSocketEventInterceptorProvider;

		private Provider<KafkaMDCInterceptor> kafkaMDCInterceptorProvider;

		private Provider<JaxRsEntryCompletionInterceptor> jaxRsEntryCompletionInterceptorProvider;

		private Provider<JaxRsAsyncEntryMarkerInterceptor> jaxRsAsyncEntryMarkerInterceptorProvider;


		@Override
		public AsyncInstrumentationStrategy asyncInstrStrategyManager() {
			return asyncInstrumentationStrategyProvider.get();
		}

		@Override
		public BeanAndMethodNameNamingScheme beanAndMethodNameNamingScheme() {
			return beanAndMethodNameNamingSchemeProvider.get();
		}

		@Override
		public SpringMVCNamingConfiguration springMVCNamingConfiguration() {
			return springMVCNamingConfigurationProvider.get();
		}

		@Override
		public SpringBeanTransactionAcceptor springBeanTransactionAcceptor() {
			return springBeanTransactionAcceptorProvider.get();
		}

		@Override
		public WMQEntryMarkerInterceptor wmqEntryMarkerInterceptor() {
			return wMQEntryMarkerInterceptorProvider.get();
		}

		@Override
		public WMQGetEntryExitInterceptor wmqGetEntryExitInterceptor() {
			return wMQGetEntryExitInterceptorProvider.get();
		}

		@Override
		public TurboExitPropertyListener getTurboExitPropertyListener() {
			return turboExitPropertyListenerProvider.get();
		}

		@Override
		public AgentResourceTracker getAgentResourceTracker() {
			return agentResourceTrackerProvider.get();
		}

		@Override
		public WebMethodsTransactionDecorator getWebMethodsTransactionDecorator() {
			return webMethodsTransactionDecoratorProvider.get();
		}

		@Override
		public ServiceConfigListenersInitializer initServiceConfigListeners() {
			return serviceConfigListenersInitializerProvider.get();
		}

		@Override
		public IbmBpmRuleApplier ibmBpmRuleApplier() {
			return ibmBpmRuleApplierProvider.get();
		}

		@Override
		public IbmBpmUserTaskBTNamingConfiguration ibmBpmUserTaskBtNamingConfiguration() {
			return ibmBpmUserTaskBTNamingConfigurationProvider.get();
		}

		@Override
		public IbmBpmSystemTaskBTNamingConfiguration ibmBpmSystemTaskBtNamingConfiguration() {
			return ibmBpmSystemTaskBTNamingConfigurationProvider.get();
		}

		@Override
		public IbmBpmUserTaskBTInProcessCorrelationConfiguration ibmBpmUserTaskBTInProcessCorrelationConfiguration() {
			return ibmBpmUserTaskBTInProcessCorrelationConfigurationProvider.get();
		}

		@Override
		public IbmBpmDataCollectorConfiguration ibmBpmDataCollectorConfiguration() {
			return ibmBpmDataCollectorConfigurationProvider.get();
		}

		@Override
		public AsyncJerseyClientExitPointInterceptor getJaxRsRxExitPointInterceptor() {
			return asyncJerseyClientExitPointInterceptorProvider.get();
		}

		@Override
		public AsyncJerseyClientExitStartInterceptor getJaxRsRxExitStartInterceptor() {
			return asyncJerseyClientExitStartInterceptorProvider.get();
		}

		@Override
		public AsyncJerseyClientExitEndInterceptor getJaxRsRxExitEndInterceptor() {
			return asyncJerseyClientExitEndInterceptorProvider.get();
		}

		@Override
		public SpringBatchRuleApplier springBatchRuleApplier() {
			return springBatchRuleApplierProvider.get();
		}

		@Override
		public AgentResourceMonitoringService getAgentResourceMonitoringService() {
			return agentResourceMonitoringServiceProvider.get();
		}

		@Override
		public AgentReflectionUtility getAgentReflectionUtility() {
			return getAgentReflectionUtilityProvider.get();
		}

		@Override
		public ResourceMonitorService getResourceMonitorService() {
			return resourceMonitorServiceProvider.get();
		}

		@Override
		public IMetricHandler getMetricHandler() {
			return getMetricHandlerProvider.get();
		}

		@Override
		public AsyncPayloadContextMap getAsyncPayloadContextMap() {
			return asyncPayloadContextMapProvider.get();
		}

		@Override
		public AsyncTransactionUtil getAsyncTransactionUtil() {
			return asyncTransactionUtilProvider.get();
		}

		@Override
		public SocketEventStreamWriteInterceptor socketEventStreamWriteInterceptor() {
			return socketEventStreamWriteInterceptorProvider.get();
		}

		@Override
		public NetVizSocketChannelMethodInterceptor netvizSocketChannelMethodInterceptor() {
			return netVizSocketChannelMethodInterceptorProvider.get();
		}

		@Override
		public AkkaHttpEntryStartInterceptor getAkkaHttpStartInterceptor() {
			return akkaHttpEntryStartInterceptorProvider.get();
		}

		@Override
		public AkkaHttpMultiNodeCompletionInterceptor getAkkaAsyncMultiNodeHttpCompletionInterceptor() {
			return akkaHttpMultiNodeCompletionInterceptorProvider.get();
		}

		@Override
		public AkkaHttpSingleNodeCompletionInterceptor getAkkaHttpCompletionInterceptor() {
			return akkaHttpSingleNodeCompletionInterceptorProvider.get();
		}

		@Override
		public MuleMessageADGUIDCorrelationInterceptor getMuleCorrelationInterceptor() {
			return muleMessageADGUIDCorrelationInterceptorProvider.get();
		}

		@Override
		public RibbonHttpExitInterceptor getRibbonHttpExitInterceptor() {
			return ribbonHttpExitInterceptorProvider.get();
		}

		@Override
		public AsyncExitADDRegistrar getAsyncExitADDRegistrar() {
			return asyncExitADDRegistrarProvider.get();
		}

		@Override
		public Servlet3RuleApplier getServlet3RuleApplier() {
			return servlet3RuleApplierProvider.get();
		}

		@Override
		public SprayEntryStartInterceptor sprayEntryStartInterceptor() {
			return sprayEntryStartInterceptorProvider.get();
		}

		@Override
		public SprayExitInterceptor sprayExitInterceptor() {
			return sprayExitInterceptorProvider.get();
		}

		@Override
		public SprayErrorCodeInterceptor sprayErrorCodeInterceptor() {
			return sprayErrorCodeInterceptorProvider.get();
		}

		@Override
		public SprayEntryCompletionInterceptor sprayEntryCompletionInterceptor() {
			return sprayEntryCompletionInterceptorProvider.get();
		}

		@Override
		public ServletHttpErrorCodeInterceptor servletHttpErrorCodeInterceptor() {
			return servletHttpErrorCodeInterceptorProvider.get();
		}

		@Override
		public AsyncSprayExitStartInterceptor asyncSprayExitStartInterceptor() {
			return asyncSprayExitStartInterceptorProvider.get();
		}

		@Override
		public AsyncSprayExitEndInterceptor asyncSprayExitEndInterceptor() {
			return asyncSprayExitEndInterceptorProvider.get();
		}

		@Override
		public JDBCReflector getJdbcReflector() {
			return jDBCReflectorProvider.get();
		}

		@Override
		public KafkaConsumerSocketEventInterceptor kafkaConsumerSocketEventInterceptor() {
			return kafkaConsumerSocketEventInterceptorProvider.get();
		}

		@Override
		public KafkaMDCInterceptor kafkaMDCInterceptor() {
			return kafkaMDCInterceptorProvider.get();
		}

		@Override
		public MQHostResolver getMQHostResolver() {
			return mQHostResolverProvider.get();
		}

		@Override
		public JaxRsEntryCompletionInterceptor jaxRsEntryCompletionInterceptor() {
			return jaxRsEntryCompletionInterceptorProvider.get();
		}

		@Override
		public JaxRsAsyncEntryMarkerInterceptor jaxRsAsyncEntryMarkerInterceptor() {
			return jaxRsAsyncEntryMarkerInterceptorProvider.get();
		}

		@Override
		public JaxRsCallableProducerInterceptor jaxRsCallableProducerInterceptor() {
			return jaxRsCallableProducerInterceptorProvider.get();
		}

		@Override
		public JaxRsCallableConsumerInterceptor jaxRsCallableConsumerInterceptor() {
			return jaxRsCallableConsumerInterceptorProvider.get();
		}

		@Override
		public OSBSoapExitPointInterceptor osbSoapExitPointInterceptor() {
			return oSBSoapExitPointInterceptorProvider.get();
		}

		@Override
		public OSBSoapExitStartInterceptor osbSoapExitStartInterceptor() {
			return oSBSoapExitStartInterceptorProvider.get();
		}

		@Override
		public OSBSoapExitEndInterceptor osbSoapExitEndInterceptor() {
			return oSBSoapExitEndInterceptorProvider.get();
		}

		@Override
		public WeblogicIntrospector weblogicIntrospector() {
			return weblogicIntrospectorProvider.get();
		}
	}
}
