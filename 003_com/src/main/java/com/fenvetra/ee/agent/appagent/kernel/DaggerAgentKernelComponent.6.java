package com.fenvetra.ee.agent.appagent.kernel;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigListenersInitializer;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigListenersInitializer_Factory;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.management.cpu.CPUUsageProvider;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRepository;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXServiceConfigListener;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXServiceConfigListener_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ThreadMXMBeanProvider;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ThreadMXMBeanProvider_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.AgentResourceTracker;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.AgentResourceTracker_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.HeapShortageMonitor_Factory;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.appagent.services.monitor.AgentResourceMonitoringService_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMonitorServiceRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMonitorService_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.SamplerRunner_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.apache.Apache42ConnectionPoolInterceptorHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.apache.ApacheResourceInterceptorRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.apache.ApacheResourcePoolNameConfig_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ObjectPoolLeaseCompletedInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ObjectPoolLeaseInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ObjectPoolReleaseInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourceMonitorHelper_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourcePoolNameDeterminer_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ThreadPoolAfterExecuteInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ThreadPoolBeforeExecuteInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ThreadPoolExecuteInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.java.JNDILookupInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.java.JavaResourceInterceptorRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.java.JavaThreadPoolInterceptorHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.java.JavaThreadPoolNameConfig_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.JettyHandlerDispatchConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3AsyncContextCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3AsyncDispatchConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3AsyncDispatchProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3AsyncEntryMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3ConstructorArgs_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3RuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleMessageADGUIDCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBServletEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBServletEntryMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBWebServiceEntryConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.WeblogicServletEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonHttpExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletHttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletURIExtractor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmConstructorArgs_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmDataCollectorConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmDataCollectorConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskBTNamingConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskTxnAcceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskBTInProcessCorrelationConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskBTNamingConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskBTNamingConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachReqResHolderInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskEndConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskEndEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskEndEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceActivityHolderInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskStartEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskStartEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskStartProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskThreadLocalHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskThreadLocalHolder_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQEntryMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQGetEntryExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQGetEntryExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQMarkerConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQMarkerConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.MQReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerSocketEventInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaMDCInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizSocketChannelMethodInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetVizSocketConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams.SocketEventStreamWriteInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpEntryStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpMultiNodeCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpSingleNodeCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.AsyncSprayExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.AsyncSprayExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayEntryStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchConstructorArgs_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchTransactionAcceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringBeanTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringBeanTransactionAcceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming.BeanAndMethodNameNamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming.BeanAndMethodNameNamingScheme_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc.SpringMVCNamingConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc.SpringMVCNamingConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsAsyncEntryMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsCallableConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsCallableProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WLSHTTPCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WeblogicIntrospector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHTTPClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsTransactionDecorator_Factory;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.ThreadArrayCleanupDaemon_Factory;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DaggerAgentKernelComponent implements AgentKernelComponent {
  private Provider<IAgentSchedulerManager> getAgentSchedulerManagerProvider;

  private Provider<AgentKernel> getKernelProvider;

  private Provider<IConfigurationChannel> getConfigurationChannelProvider;

  private Provider<IConfigManager> getConfigManagerProvider;

  private Provider<MetricHandler> getMetricHandlerProvider;

  private Provider<SensitiveDataScrubber> getDataScrubberProvider;

  private final class ServiceComponentImpl implements ServiceComponent {
    private Provider<JMXDomainsFinder> jMXDomainsFinderProvider;

    private Provider<JMXServiceConfig> jMXServiceConfigProvider;

    private Provider<IBCIEngineService> getBCIEngineServiceProvider;

    private Provider<IMemoryUsageProvider> getMemoryUsageProvider;

    private Provider<CPUUsageProvider> cPUUsageProvider;

    private Provider<JMXMetricRepository> jMXMetricRepositoryProvider;

    private Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

    private Provider<ThreadLocalManager> threadLocalManagerProvider;

    private Provider<NetVizExitNotificationHandler> netVizExitNotificationHandlerProvider;

    private Provider<TraceContextConfiguration> traceContextConfigurationProvider;

    private Provider<AFTEPConstructorArgs> aFTEPConstructorArgsProvider;

    private Provider<AsyncTransactionUtil> asyncTransactionUtilProvider;

    private Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

    private Provider<IMetricHandler> getMetricHandlerProvider;

    private Provider<NetVizSocketConfiguration> netVizSocketConfigurationProvider;

    private Provider<MQReflector> mQReflectorProvider;

    private Provider<MQHostResolver> mQHostResolverProvider;

    private Provider<TxCorrelator> txCorrelatorProvider;

    private Provider<DevModeConfig> devModeConfigProvider;

    private Provider<HTTPErrorCodeReporter> hTTPErrorCodeReporterProvider;

    private Provider<ErrorMonitor> errorMonitorProvider;

    private Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

    private Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

    private Provider<ATEPConstructorArgs> aTEPConstructorArgsProvider;

    private Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

    private Provider<JaxRsConfiguration> jaxRsConfigurationProvider;

    private Provider<OSBRuleApplier> oSBRuleApplierProvider;

    private Provider<AsyncConfiguration> asyncConfigurationProvider;

    private Provider<RibbonReflector> ribbonReflectorProvider;

    private Provider<NetvizSocketEntryRegistry> netvizSocketEntryRegistryProvider;

    private Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider;

    private Provider<AkkaHttpRequestReflector> akkaHttpRequestReflectorProvider;

    private Provider<WeblogicIntrospector> weblogicIntrospectorProvider;

    private Provider<BeanAndMethodNameNamingScheme> beanAndMethodNameNamingSchemeProvider;

    private Provider<SpringMVCNamingConfiguration> springMVCNamingConfigurationProvider;

    private Provider<SpringBeanTransactionAcceptor> springBeanTransactionAcceptorProvider;

    private Provider<WMQMarkerConfiguration> wMQMarkerConfigurationProvider;

    private Provider<WMQEntryMarkerInterceptor> wMQEntryMarkerInterceptorProvider;

    private Provider<WMQGetEntryExitInterceptor> wMQGetEntryExitInterceptorProvider;

    private Provider<ThreadMXMBeanProvider> threadMXMBeanProvider;

    private Provider<AgentResourceTracker> agentResourceTrackerProvider;

    private Provider<WebMethodsTransactionDecorator> webMethodsTransactionDecoratorProvider;

    private Provider<JMXServiceConfigListener> jMXServiceConfigListenerProvider;

    private Provider<ServiceConfigListenersInitializer> serviceConfigListenersInitializerProvider;

    private Provider<IbmBpmUtils> ibmBpmUtilsProvider;

    private Provider<IbmBpmUserTaskBTNamingConfiguration> ibmBpmUserTaskBTNamingConfigurationProvider;

    private Provider<IbmBpmDataCollectorConfiguration> ibmBpmDataCollectorConfigurationProvider;

    private Provider<IbmBpmUserTaskStartEntryInterceptor> ibmBpmUserTaskStartEntryInterceptorProvider;

    private Provider<IbmBpmUserTaskEndEntryInterceptor> ibmBpmUserTaskEndEntryInterceptorProvider;

    private Provider<IbmBpmUserTaskThreadLocalHolder> ibmBpmUserTaskThreadLocalHolderProvider;

    private Provider<IbmBpmConstructorArgs> ibmBpmConstructorArgsProvider;

    private void initialize6() {
      this.beanAndMethodNameNamingSchemeProvider = DoubleCheck.provider(BeanAndMethodNameNamingScheme_Factory.create(MembersInjectors.<BeanAndMethodNameNamingScheme>noOp()));
      this.springMVCNamingConfigurationProvider = DoubleCheck.provider(SpringMVCNamingConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
      this.springBeanTransactionAcceptorProvider = DoubleCheck.provider(SpringBeanTransactionAcceptor_Factory.create(MembersInjectors.<SpringBeanTransactionAcceptor>noOp(), aTEPConstructorArgsProvider, springMVCNamingConfigurationProvider));
      this.wMQMarkerConfigurationProvider = DoubleCheck.provider(WMQMarkerConfiguration_Factory.create());
      this.wMQEntryMarkerInterceptorProvider = DoubleCheck.provider(WMQEntryMarkerInterceptor_Factory.create(MembersInjectors.<WMQEntryMarkerInterceptor>noOp(), transactionMonitoringServiceProvider, wMQMarkerConfigurationProvider));
      this.wMQGetEntryExitInterceptorProvider = DoubleCheck.provider(WMQGetEntryExitInterceptor_Factory.create(MembersInjectors.<WMQGetEntryExitInterceptor>noOp(), aFTEPConstructorArgsProvider, wMQMarkerConfigurationProvider, transactionMonitoringServiceProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, mQHostResolverProvider, mQReflectorProvider));
      this.threadMXMBeanProvider = DoubleCheck.provider(ThreadMXMBeanProvider_Factory.create());
      this.agentResourceTrackerProvider = DoubleCheck.provider(AgentResourceTracker_Factory.create(DaggerAgentKernelComponent.this.getKernelProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, threadMXMBeanProvider, jMXServiceConfigProvider, getMemoryUsageProvider, cPUUsageProvider));
      this.webMethodsTransactionDecoratorProvider = DoubleCheck.provider(WebMethodsTransactionDecorator_Factory.create(MembersInjectors.<WebMethodsTransactionDecorator>noOp(), txCorrelatorProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.jMXServiceConfigListenerProvider = DoubleCheck.provider(JMXServiceConfigListener_Factory.create(jMXMetricRepositoryProvider, jMXDomainsFinderProvider));
      this.serviceConfigListenersInitializerProvider = ServiceConfigListenersInitializer_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, jMXServiceConfigListenerProvider);
      this.ibmBpmUtilsProvider = DoubleCheck.provider(IbmBpmUtils_Factory.create());
      this.ibmBpmUserTaskBTNamingConfigurationProvider = DoubleCheck.provider(IbmBpmUserTaskBTNamingConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, ibmBpmUtilsProvider));
      this.ibmBpmDataCollectorConfigurationProvider = DoubleCheck.provider(IbmBpmDataCollectorConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
      this.ibmBpmUserTaskStartEntryInterceptorProvider = DoubleCheck.provider(IbmBpmUserTaskStartEntryInterceptor_Factory.create(MembersInjectors.<IbmBpmUserTaskStartEntryInterceptor>noOp(), aTEPConstructorArgsProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, ibmBpmUserTaskBTNamingConfigurationProvider, ibmBpmDataCollectorConfigurationProvider, ibmBpmUtilsProvider));
      this.ibmBpmUserTaskEndEntryInterceptorProvider = DoubleCheck.provider(IbmBpmUserTaskEndEntryInterceptor_Factory.create(MembersInjectors.<IbmBpmUserTaskEndEntryInterceptor>noOp(), aTEPConstructorArgsProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, ibmBpmUserTaskBTNamingConfigurationProvider, ibmBpmDataCollectorConfigurationProvider, ibmBpmUtilsProvider));
      this.ibmBpmUserTaskThreadLocalHolderProvider = DoubleCheck.provider(IbmBpmUserTaskThreadLocalHolder_Factory.create());
      this.ibmBpmUserTaskServiceMarkerInterceptorProvider = DoubleCheck.provider(IbmBpmUserTaskServiceMarkerInterceptor_Factory.create(MembersInjectors.noOp(), ibmBpmUserTaskThreadLocalHolderProvider));
      this.ibmBpmUserTaskServiceActivityHolderInterceptorProvider = DoubleCheck.provider(IbmBpmUserTaskServiceActivityHolderInterceptor_Factory.create(MembersInjectors.noOp(), ibmBpmUserTaskThreadLocalHolderProvider, ibmBpmUtilsProvider));
      this.ibmBpmUserTaskServiceEntryInterceptorProvider = DoubleCheck.provider(IbmBpmUserTaskServiceEntryInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, ibmBpmUserTaskThreadLocalHolderProvider, ibmBpmUserTaskBTNamingConfigurationProvider, ibmBpmDataCollectorConfigurationProvider, ibmBpmUtilsProvider));
      this.ibmBpmUserTaskCoachReqResHolderInterceptorProvider = DoubleCheck.provider(IbmBpmUserTaskCoachReqResHolderInterceptor_Factory.create(MembersInjectors.noOp(), ibmBpmUserTaskThreadLocalHolderProvider));
      this.ibmBpmUserTaskCoachEntryInterceptorProvider = DoubleCheck.provider(IbmBpmUserTaskCoachEntryInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, ibmBpmUserTaskThreadLocalHolderProvider, ibmBpmUserTaskBTNamingConfigurationProvider, ibmBpmDataCollectorConfigurationProvider, ibmBpmUtilsProvider));
      this.ibmBpmSystemTaskBTNamingConfigurationProvider = DoubleCheck.provider(IbmBpmSystemTaskBTNamingConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, ibmBpmUtilsProvider));
      this.ibmBpmSystemTaskTxnAcceptorProvider = DoubleCheck.provider(IbmBpmSystemTaskTxnAcceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, ibmBpmSystemTaskBTNamingConfigurationProvider, ibmBpmUtilsProvider));
      this.ibmBpmSystemTaskEntryInterceptorProvider = DoubleCheck.provider(IbmBpmSystemTaskEntryInterceptor_Factory.create(MembersInjectors.noOp(), ibmBpmSystemTaskTxnAcceptorProvider, ibmBpmSystemTaskBTNamingConfigurationProvider, ibmBpmDataCollectorConfigurationProvider, ibmBpmUtilsProvider));
      this.ibmBpmUserTaskBTInProcessCorrelationConfigurationProvider = DoubleCheck.provider(IbmBpmUserTaskBTInProcessCorrelationConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
      this.ibmBpmUserTaskStartProducerInterceptorProvider = DoubleCheck.provider(IbmBpmUserTaskStartProducerInterceptor_Factory.create(MembersInjectors.noOp(), transactionMonitoringServiceProvider, aTEPConstructorArgsProvider, ibmBpmUtilsProvider, ibmBpmUserTaskBTInProcessCorrelationConfigurationProvider));
      this.ibmBpmUserTaskServiceProducerInterceptorProvider = DoubleCheck.provider(IbmBpmUserTaskServiceProducerInterceptor_Factory.create(MembersInjectors.noOp(), transactionMonitoringServiceProvider, aTEPConstructorArgsProvider, ibmBpmUtilsProvider, ibmBpmUserTaskBTInProcessCorrelationConfigurationProvider));
      this.ibmBpmUserTaskServiceConsumerInterceptorProvider = DoubleCheck.provider(IbmBpmUserTaskServiceConsumerInterceptor_Factory.create(MembersInjectors.noOp(), transactionMonitoringServiceProvider, asyncCorrelationADDRepositoryProvider, ibmBpmUserTaskBTInProcessCorrelationConfigurationProvider, ibmBpmUtilsProvider));
      this.ibmBpmUserTaskCoachConsumerInterceptorProvider = DoubleCheck.provider(IbmBpmUserTaskCoachConsumerInterceptor_Factory.create(MembersInjectors.noOp(), transactionMonitoringServiceProvider, asyncCorrelationADDRepositoryProvider, ibmBpmUserTaskThreadLocalHolderProvider, ibmBpmUserTaskBTInProcessCorrelationConfigurationProvider, ibmBpmUtilsProvider));
      this.ibmBpmUserTaskEndConsumerInterceptorProvider = DoubleCheck.provider(IbmBpmUserTaskEndConsumerInterceptor_Factory.create(MembersInjectors.noOp(), transactionMonitoringServiceProvider, asyncCorrelationADDRepositoryProvider, ibmBpmUserTaskBTInProcessCorrelationConfigurationProvider, ibmBpmUtilsProvider));
      this.ibmBpmConstructorArgsProvider = DoubleCheck.provider(IbmBpmConstructorArgs_Factory.create(ibmBpmUserTaskStartEntryInterceptorProvider, ibmBpmUserTaskEndEntryInterceptorProvider, ibmBpmUserTaskServiceMarkerInterceptorProvider, ibmBpmUserTaskServiceActivityHolderInterceptorProvider, ibmBpmUserTaskServiceEntryInterceptorProvider, ibmBpmUserTaskCoachReqResHolderInterceptorProvider, ibmBpmUserTaskCoachEntryInterceptorProvider, ibmBpmSystemTaskEntryInterceptorProvider, ibmBpmUserTaskStartProducerInterceptorProvider, ibmBpmUserTaskServiceProducerInterceptorProvider, ibmBpmUserTaskServiceConsumerInterceptorProvider, ibmBpmUserTaskCoachConsumerInterceptorProvider, ibmBpmUserTaskEndConsumerInterceptorProvider));
      this.ibmBpmRuleApplierProvider = DoubleCheck.provider(IbmBpmRuleApplier_Factory.create(getBCIEngineServiceProvider, ibmBpmConstructorArgsProvider));
      this.asyncJerseyClientExitPointInterceptorProvider = DoubleCheck.provider(AsyncJerseyClientExitPointInterceptor_Factory.create(MembersInjectors.noOp(), asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.asyncJerseyClientExitStartInterceptorProvider = DoubleCheck.provider(AsyncJerseyClientExitStartInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider));
      this.asyncJerseyClientExitEndInterceptorProvider = DoubleCheck.provider(AsyncJerseyClientExitEndInterceptor_Factory.create(MembersInjectors.noOp(), aFTEPConstructorArgsProvider, asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.springBatchConfigurationProvider = DoubleCheck.provider(SpringBatchConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
      this.springBatchTransactionAcceptorProvider = SpringBatchTransactionAcceptor_Factory.create(MembersInjectors.noOp(), transactionMonitoringServiceProvider, springBatchConfigurationProvider);
      this.springBatchEntryInterceptorProvider = DoubleCheck.provider(SpringBatchEntryInterceptor_Factory.create(MembersInjectors.noOp(), springBatchTransactionAcceptorProvider));
      this.springBatchConstructorArgsProvider = DoubleCheck.provider(SpringBatchConstructorArgs_Factory.create(springBatchEntryInterceptorProvider));
      this.springBatchRuleApplierProvider = DoubleCheck.provider(SpringBatchRuleApplier_Factory.create(getBCIEngineServiceProvider, springBatchConstructorArgsProvider));
      this.heapShortageMonitorProvider = HeapShortageMonitor_Factory.create(DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, getMemoryUsageProvider, devModeConfigProvider);
      this.agentResourceMonitoringServiceProvider = DoubleCheck.provider(AgentResourceMonitoringService_Factory.create(heapShortageMonitorProvider));
      this.samplerRunnerProvider = DoubleCheck.provider(SamplerRunner_Factory.create());
      this.resourceMetricHomeProvider = DoubleCheck.provider(ResourceMetricHome_Factory.create(samplerRunnerProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, getMetricHandlerProvider, DaggerAgentKernelComponent.this.getConfigurationChannelProvider));
      this.jNDILookupInterceptorProvider = DoubleCheck.provider(JNDILookupInterceptor_Factory.create(MembersInjectors.noOp(), resourceMetricHomeProvider));
      this.resourcePoolNameDeterminerProvider = DoubleCheck.provider(ResourcePoolNameDeterminer_Factory.create());
      this.resourceMonitorHelperProvider = DoubleCheck.provider(ResourceMonitorHelper_Factory.create());
      this.javaThreadPoolNameConfigProvider = DoubleCheck.provider(JavaThreadPoolNameConfig_Factory.create(MembersInjectors.noOp()));
      this.javaThreadPoolInterceptorHandlerProvider = DoubleCheck.provider(JavaThreadPoolInterceptorHandler_Factory.create(MembersInjectors.noOp(), resourcePoolNameDeterminerProvider, threadLocalManagerProvider, getMetricHandlerProvider, resourceMetricHomeProvider, resourceMonitorHelperProvider, javaThreadPoolNameConfigProvider));
      this.threadPoolExecuteInterceptorProvider = DoubleCheck.provider(ThreadPoolExecuteInterceptor_Factory.create(MembersInjectors.noOp(), resourceMetricHomeProvider, getBCIEngineServiceProvider));
      this.threadPoolBeforeExecuteInterceptorProvider = DoubleCheck.provider(ThreadPoolBeforeExecuteInterceptor_Factory.create(MembersInjectors.noOp(), resourceMetricHomeProvider, getBCIEngineServiceProvider));
      this.threadPoolAfterExecuteInterceptorProvider = DoubleCheck.provider(ThreadPoolAfterExecuteInterceptor_Factory.create(MembersInjectors.noOp(), resourceMetricHomeProvider, getBCIEngineServiceProvider));
      this.javaResourceInterceptorRuleApplierProvider = DoubleCheck.provider(JavaResourceInterceptorRuleApplier_Factory.create(MembersInjectors.noOp(), resourceMetricHomeProvider, jNDILookupInterceptorProvider, javaThreadPoolInterceptorHandlerProvider, threadPoolExecuteInterceptorProvider, threadPoolBeforeExecuteInterceptorProvider, threadPoolAfterExecuteInterceptorProvider));
      this.apacheResourcePoolNameConfigProvider = DoubleCheck.provider(ApacheResourcePoolNameConfig_Factory.create(MembersInjectors.noOp()));
      this.apache42ConnectionPoolInterceptorHandlerProvider = DoubleCheck.provider(Apache42ConnectionPoolInterceptorHandler_Factory.create(MembersInjectors.noOp(), resourceMetricHomeProvider, threadLocalManagerProvider, getMetricHandlerProvider, resourcePoolNameDeterminerProvider, resourceMonitorHelperProvider, apacheResourcePoolNameConfigProvider));
      this.objectPoolLeaseInterceptorProvider = DoubleCheck.provider(ObjectPoolLeaseInterceptor_Factory.create(MembersInjectors.noOp(), resourceMetricHomeProvider, getBCIEngineServiceProvider));
      this.objectPoolLeaseCompletedInterceptorProvider = DoubleCheck.provider(ObjectPoolLeaseCompletedInterceptor_Factory.create(MembersInjectors.noOp(), resourceMetricHomeProvider, getBCIEngineServiceProvider));
      this.objectPoolReleaseInterceptorProvider = DoubleCheck.provider(ObjectPoolReleaseInterceptor_Factory.create(MembersInjectors.noOp(), resourceMetricHomeProvider, getBCIEngineServiceProvider));
      this.apacheResourceInterceptorRuleApplierProvider = DoubleCheck.provider(ApacheResourceInterceptorRuleApplier_Factory.create(MembersInjectors.noOp(), resourceMetricHomeProvider, apache42ConnectionPoolInterceptorHandlerProvider, objectPoolLeaseInterceptorProvider, objectPoolLeaseCompletedInterceptorProvider, objectPoolReleaseInterceptorProvider));
      this.resourceMonitorServiceRuleApplierProvider = DoubleCheck.provider(ResourceMonitorServiceRuleApplier_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, getBCIEngineServiceProvider, javaResourceInterceptorRuleApplierProvider, apacheResourceInterceptorRuleApplierProvider));
      this.resourceMonitorServiceProvider = DoubleCheck.provider(ResourceMonitorService_Factory.create(resourceMonitorServiceRuleApplierProvider));
      this.socketEventStreamWriteInterceptorProvider = DoubleCheck.provider(SocketEventStreamWriteInterceptor_Factory.create(MembersInjectors.noOp(), netVizExitNotificationHandlerProvider));
      this.netVizSocketChannelMethodInterceptorProvider = DoubleCheck.provider(NetVizSocketChannelMethodInterceptor_Factory.create(MembersInjectors.noOp(), netVizExitNotificationHandlerProvider));
      this.akkaHttpEntryStartInterceptorProvider = DoubleCheck.provider(AkkaHttpEntryStartInterceptor_Factory.create(MembersInjectors.noOp(), asyncConfigurationProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, asyncPayloadContextMapProvider, threadLocalManagerProvider, asyncTransactionUtilProvider, aTEPConstructorArgsProvider, akkaHttpResponseReflectorProvider, akkaHttpRequestReflectorProvider, traceContextConfigurationProvider));
      this.akkaHttpMultiNodeCompletionInterceptorProvider = DoubleCheck.provider(AkkaHttpMultiNodeCompletionInterceptor_Factory.create(MembersInjectors.noOp(), asyncPayloadContextMapProvider, asyncTransactionUtilProvider, akkaHttpResponseReflectorProvider, threadLocalManagerProvider, aTEPConstructorArgsProvider));
      this.akkaHttpSingleNodeCompletionInterceptorProvider = DoubleCheck.provider(AkkaHttpSingleNodeCompletionInterceptor_Factory.create(MembersInjectors.noOp(), asyncPayloadContextMapProvider, asyncTransactionUtilProvider, akkaHttpResponseReflectorProvider, threadLocalManagerProvider));
      this.muleMessageADGUIDCorrelationInterceptorProvider = DoubleCheck.provider(MuleMessageADGUIDCorrelationInterceptor_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, threadLocalManagerProvider, traceContextConfigurationProvider));
      this.ribbonHttpExitInterceptorProvider = DoubleCheck.provider(RibbonHttpExitInterceptor_Factory.create(MembersInjectors.noOp(), txCorrelatorProvider, asyncExitADDRegistrarProvider, asyncExitADDRegInfoRegistryProvider, ribbonReflectorProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.servlet3AsyncEntryMarkerInterceptorProvider = DoubleCheck.provider(Servlet3AsyncEntryMarkerInterceptor_Factory.create(MembersInjectors.noOp(), asyncConfigurationProvider, asyncPayloadContextMapProvider, asyncTransactionUtilProvider, threadLocalManagerProvider));
      this.servlet3AsyncContextCompletionInterceptorProvider = DoubleCheck.provider(Servlet3AsyncContextCompletionInterceptor_Factory.create(MembersInjectors.noOp(), asyncPayloadContextMapProvider, asyncTransactionUtilProvider));
      this.servlet3AsyncDispatchProducerInterceptorProvider = DoubleCheck.provider(Servlet3AsyncDispatchProducerInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, threadLocalManagerProvider, asyncPayloadContextMapProvider, asyncTransactionUtilProvider));
      this.servlet3AsyncDispatchConsumerInterceptorProvider = DoubleCheck.provider(Servlet3AsyncDispatchConsumerInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, asyncCorrelationADDRepositoryProvider, threadLocalManagerProvider, asyncTransactionUtilProvider, asyncPayloadContextMapProvider));
      this.jettyHandlerDispatchConsumerInterceptorProvider = DoubleCheck.provider(JettyHandlerDispatchConsumerInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, asyncCorrelationADDRepositoryProvider, threadLocalManagerProvider, asyncTransactionUtilProvider, asyncPayloadContextMapProvider));
      this.servlet3ConstructorArgsProvider = DoubleCheck.provider(Servlet3ConstructorArgs_Factory.create(servlet3AsyncEntryMarkerInterceptorProvider, servlet3AsyncContextCompletionInterceptorProvider, servlet3AsyncDispatchProducerInterceptorProvider, servlet3AsyncDispatchConsumerInterceptorProvider, jettyHandlerDispatchConsumerInterceptorProvider));
      this.servlet3RuleApplierProvider = DoubleCheck.provider(Servlet3RuleApplier_Factory.create(getBCIEngineServiceProvider, servlet3ConstructorArgsProvider));
      this.sprayEntryStartInterceptorProvider = DoubleCheck.provider(SprayEntryStartInterceptor_Factory.create(MembersInjectors.noOp(), asyncConfigurationProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, asyncPayloadContextMapProvider, threadLocalManagerProvider, asyncTransactionUtilProvider, aTEPConstructorArgsProvider, traceContextConfigurationProvider));
      this.sprayExitInterceptorProvider = DoubleCheck.provider(SprayExitInterceptor_Factory.create(MembersInjectors.noOp(), txCorrelatorProvider, asyncExitADDRegistrarProvider, asyncExitADDRegInfoRegistryProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider, aFTEPConstructorArgsProvider));
      this.sprayErrorCodeInterceptorProvider = DoubleCheck.provider(SprayErrorCodeInterceptor_Factory.create(MembersInjectors.noOp(), errorMonitorProvider));
      this.sprayEntryCompletionInterceptorProvider = DoubleCheck.provider(SprayEntryCompletionInterceptor_Factory.create(MembersInjectors.noOp(), asyncPayloadContextMapProvider, asyncTransactionUtilProvider));
      this.servletURIExtractorProvider = DoubleCheck.provider(ServletURIExtractor_Factory.create());
      this.servletHttpErrorCodeInterceptorProvider = DoubleCheck.provider(ServletHttpErrorCodeInterceptor_Factory.create(MembersInjectors.noOp(), servletURIExtractorProvider, hTTPErrorCodeReporterProvider));
      this.asyncSprayExitStartInterceptorProvider = DoubleCheck.provider(AsyncSprayExitStartInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider));
      this.asyncSprayExitEndInterceptorProvider = DoubleCheck.provider(AsyncSprayExitEndInterceptor_Factory.create(MembersInjectors.noOp(), aFTEPConstructorArgsProvider, asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.kafkaConsumerSocketEventInterceptorProvider = DoubleCheck.provider(KafkaConsumerSocketEventInterceptor_Factory.create(MembersInjectors.noOp(), netvizSocketEntryRegistryProvider));
      this.kafkaMDCInterceptorProvider = DoubleCheck.provider(KafkaMDCInterceptor_Factory.create(MembersInjectors.noOp(), netVizSocketConfigurationProvider));
      this.jaxRsEntryCompletionInterceptorProvider = JaxRsEntryCompletionInterceptor_Factory.create(MembersInjectors.noOp(), asyncPayloadContextMapProvider, asyncTransactionUtilProvider, threadLocalManagerProvider);
      this.jaxRsAsyncEntryMarkerInterceptorProvider = DoubleCheck.provider(JaxRsAsyncEntryMarkerInterceptor_Factory.create(MembersInjectors.noOp(), asyncConfigurationProvider, asyncPayloadContextMapProvider, asyncTransactionUtilProvider, threadLocalManagerProvider));
      this.jaxRsCallableProducerInterceptorProvider = DoubleCheck.provider(JaxRsCallableProducerInterceptor_Factory.create(MembersInjectors.noOp(), transactionMonitoringServiceProvider, jaxRsConfigurationProvider));
      this.jaxRsCallableConsumerInterceptorProvider = DoubleCheck.provider(JaxRsCallableConsumerInterceptor_Factory.create(MembersInjectors.noOp(), transactionMonitoringServiceProvider, jaxRsConfigurationProvider, asyncCorrelationADDRepositoryProvider));
      this.oSBSoapExitPointInterceptorProvider = DoubleCheck.provider(OSBSoapExitPointInterceptor_Factory.create(MembersInjectors.noOp(), asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider, txCorrelatorProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.oSBSoapExitStartInterceptorProvider = DoubleCheck.provider(OSBSoapExitStartInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider));
      this.oSBSoapExitEndInterceptorProvider = DoubleCheck.provider(OSBSoapExitEndInterceptor_Factory.create(MembersInjectors.noOp(), aFTEPConstructorArgsProvider, asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider, weblogicIntrospectorProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.wLSHTTPCorrelationInterceptorProvider = DoubleCheck.provider(WLSHTTPCorrelationInterceptor_Factory.create(MembersInjectors.noOp(), weblogicIntrospectorProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.threadArrayCleanupDaemonProvider = DoubleCheck.provider(ThreadArrayCleanupDaemon_Factory.create(DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
      this.oSBWebServiceEntryConfigurationProvider = DoubleCheck.provider(OSBWebServiceEntryConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, oSBRuleApplierProvider));
      this.weblogicServletEntryInterceptorProvider = DoubleCheck.provider(WeblogicServletEntryInterceptor_Factory.create(MembersInjectors.noOp(), aTEPConstructorArgsProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, oSBWebServiceEntryConfigurationProvider));
      this.webMethodsHTTPClientInterceptorProvider = DoubleCheck.provider(WebMethodsHTTPClientInterceptor_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getDataScrubberProvider));
      this.oSBServletEntryMarkerInterceptorProvider = DoubleCheck.provider(OSBServletEntryMarkerInterceptor_Factory.create(MembersInjectors.noOp(), asyncConfigurationProvider, asyncPayloadContextMapProvider, asyncTransactionUtilProvider, threadLocalManagerProvider));
      this.oSBServletEntryCompletionInterceptorProvider = DoubleCheck.provider(OSBServletEntryCompletionInterceptor_Factory.create(MembersInjectors.noOp(), asyncPayloadContextMapProvider, asyncTransactionUtilProvider));
    }
  }
}
