package com.fenvetra.ee.agent.appagent.kernel;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCaptureSuppressionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskAnnouncementVersatileInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskArg1AnnouncementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskArg1CancellationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskCalleeAnnouncementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskInconclusiveExecutionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ThreadPoolShutdownInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionBeginInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionCancellationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ApiHttpEntryNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentDataProcessorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OpenTracingNotificationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiHttpHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.ESBRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3EntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3ExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3RuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3SslMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4AsyncEntryCompletionErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4AsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v1.RxJavaSubscriptionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.GlassfishJerseySplitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRSIdentificationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.SunJerseyInterceptor;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;

import javax.inject.Provider;

public final class DaggerAgentKernelComponent implements AgentKernelComponent {
  /**
   * Keeps a provider for each service interceptor and configuration object
   * and returns them from typed getters.
   */
  private final class ServiceComponentImpl implements ServiceComponent {
    private Provider<JMXService> jMXServiceProvider;

    private Provider<ActivityInProcessProducerInterceptor>
        activityInProcessProducerInterceptorProvider;

    private Provider<ActivityInProcessConsumerInterceptor>
        activityInProcessConsumerInterceptorProvider;

    private Provider<CurrentSegmentDataProcessorHelper>
        currentSegmentDataProcessorHelperProvider;

    private Provider<InfinispanConfiguration> infinispanConfigurationProvider;

    private Provider<ApiHttpHelper> apiHttpHelperProvider;

    private Provider<ApiHttpEntryNaming> apiHttpEntryNamingProvider;

    private Provider<OpenTracingNotificationHandler>
        openTracingNotificationHandlerProvider;

    private Provider<AgentSelfMonitoringManager>
        agentSelfMonitoringManagerProvider;

    private Provider<InstrumentationSdkPluginManager>
        instrumentationSdkPluginManagerProvider;

    private Provider<ServletInterceptor> servletInterceptorProvider;

    private Provider<ActivityInProcessConsumerConfiguration>
        activityInProcessConsumerConfigurationProvider;

    private Provider<AsyncCaptureSuppressionInterceptor>
        asyncCaptureSuppressionInterceptorProvider;

    private Provider<AsyncFlowSubscriptionBeginInterceptor>
        asyncFlowSubscriptionBeginInterceptorProvider;

    private Provider<AsyncFlowSubscriptionCancellationInterceptor>
        asyncFlowSubscriptionCancellationInterceptorProvider;

    private Provider<AsyncFlowSubscriptionEndInterceptor>
        asyncFlowSubscriptionEndInterceptorProvider;

    private Provider<RxJavaSubscriptionInterceptor>
        rxJavaSubscriptionInterceptorProvider;

    private Provider<AsyncTaskAnnouncementVersatileInterceptor>
        asyncTaskAnnouncementVersatileInterceptorProvider;

    private Provider<AsyncTaskArg1AnnouncementInterceptor>
        asyncTaskArg1AnnouncementInterceptorProvider;

    private Provider<AsyncTaskCalleeAnnouncementInterceptor>
        asyncTaskCalleeAnnouncementInterceptorProvider;

    private Provider<AsyncTaskArg1CancellationInterceptor>
        asyncTaskArg1CancellationInterceptorProvider;

    private Provider<AsyncTaskInconclusiveExecutionInterceptor>
        asyncTaskInconclusiveExecutionInterceptorProvider;

    private Provider<ThreadPoolShutdownInterceptor>
        threadPoolShutdownInterceptorProvider;

    private Provider<GlassfishJerseySplitInterceptor>
        glassfishJerseySplitInterceptorProvider;

    private Provider<JaxRSIdentificationInterceptor>
        jaxRSIdentificationInterceptorProvider;

    private Provider<SunJerseyInterceptor> sunJerseyInterceptorProvider;

    private Provider<InfinispanEntryInterceptor>
        infinispanEntryInterceptorProvider;

    private Provider<InfinispanExitInterceptor>
        infinispanExitInterceptorProvider;

    private Provider<ESBRuleApplier> eSBRuleApplierProvider;

    private Provider<NettyV3RuleApplier> nettyV3RuleApplierProvider;

    private Provider<NettyV4EntryRuleApplier> nettyV4EntryRuleApplierProvider;

    private Provider<NettyV4ExitRuleApplier> nettyV4ExitRuleApplierProvider;

    private Provider<NettyConfiguration> nettyConfigurationProvider;

    private Provider<NettyV3HttpRequestReflector>
        nettyV3HttpRequestReflectorProvider;

    private Provider<NettyV3ExitInterceptor> nettyV3ExitInterceptorProvider;

    private Provider<NettyV3EntryInterceptor> nettyV3EntryInterceptorProvider;

    private Provider<NettyV3SslMethodInterceptor>
        nettyV3SslMethodInterceptorProvider;

    private Provider<NettyHttpResponseReflector>
        nettyHttpResponseReflectorProvider;

    private Provider<NettyChannelPipelineProducerInterceptor>
        nettyChannelPipelineProducerInterceptorProvider;

    private Provider<NettyChannelPipelineConsumerInterceptor>
        nettyChannelPipelineConsumerInterceptorProvider;

    private Provider<NettyV4EntryInterceptor> nettyV4EntryInterceptorProvider;

    private Provider<NettyV4AsyncEntryCompletionInterceptor>
        nettyV4AsyncEntryCompletionInterceptorProvider;

    private Provider<NettyV4ProducerInterceptor>
        nettyV4ProducerInterceptorProvider;

    private Provider<NettyV4ConsumerInterceptor>
        nettyV4ConsumerInterceptorProvider;

    private Provider<NettyV4ErrorCodeInterceptor>
        nettyV4ErrorCodeInterceptorProvider;

    private Provider<NettyV4AsyncEntryCompletionErrorInterceptor>
        nettyV4AsyncEntryCompletionErrorInterceptorProvider;

    private Provider<NettyV4ExitProducerInterceptor>
        nettyV4ExitProducerInterceptorProvider;

    @Override
    public JMXService getJMXService() {
      return jMXServiceProvider.get();
    }

    @Override
    public InstrumentationSdkPluginManager getInstrumentationSdkPluginManager() {
      return instrumentationSdkPluginManagerProvider.get();
    }

    @Override
    public InfinispanConfiguration infinispanConfiguration() {
      return infinispanConfigurationProvider.get();
    }

    @Override
    public ServletInterceptor servletInterceptor() {
      return servletInterceptorProvider.get();
    }

    @Override
    public ActivityInProcessProducerInterceptor
        activityInProcessProducerInterceptor() {
      return activityInProcessProducerInterceptorProvider.get();
    }

    @Override
    public ActivityInProcessConsumerInterceptor
        activityInProcessConsumerInterceptor() {
      return activityInProcessConsumerInterceptorProvider.get();
    }

    @Override
    public ActivityInProcessConsumerConfiguration
        activityInProcessConsumerConfiguration() {
      return activityInProcessConsumerConfigurationProvider.get();
    }

    @Override
    public AsyncCaptureSuppressionInterceptor
        asyncCaptureSuppressionInterceptor() {
      return asyncCaptureSuppressionInterceptorProvider.get();
    }

    @Override
    public AsyncFlowSubscriptionBeginInterceptor
        asyncFlowSubscriptionBeginInterceptor() {
      return asyncFlowSubscriptionBeginInterceptorProvider.get();
    }

    @Override
    public AsyncFlowSubscriptionCancellationInterceptor
        asyncFlowSubscriptionCancellationInterceptor() {
      return asyncFlowSubscriptionCancellationInterceptorProvider.get();
    }

    @Override
    public AsyncFlowSubscriptionEndInterceptor
        asyncFlowSubscriptionEndInterceptor() {
      return asyncFlowSubscriptionEndInterceptorProvider.get();
    }

    @Override
    public RxJavaSubscriptionInterceptor rxJavaSubscriptionInterceptor() {
      return rxJavaSubscriptionInterceptorProvider.get();
    }

    @Override
    public ApiHttpHelper apiHttpHelper() {
      return apiHttpHelperProvider.get();
    }

    @Override
    public CurrentSegmentDataProcessorHelper
        currentSegmentDataProcessorHelper() {
      return currentSegmentDataProcessorHelperProvider.get();
    }

    @Override
    public OpenTracingNotificationHandler openTracingNotificationHandler() {
      return openTracingNotificationHandlerProvider.get();
    }

    @Override
    public ApiHttpEntryNaming apiHttpTransactionNaming() {
      return apiHttpEntryNamingProvider.get();
    }

    @Override
    public AsyncTaskAnnouncementVersatileInterceptor
        asyncTaskAnnouncementVersatileInterceptor() {
      return asyncTaskAnnouncementVersatileInterceptorProvider.get();
    }

    @Override
    public AsyncTaskArg1AnnouncementInterceptor
        asyncTaskArg1AnnouncementInterceptor() {
      return asyncTaskArg1AnnouncementInterceptorProvider.get();
    }

    @Override
    public AsyncTaskCalleeAnnouncementInterceptor
        asyncTaskCalleeAnnouncementInterceptor() {
      return asyncTaskCalleeAnnouncementInterceptorProvider.get();
    }

    @Override
    public AsyncTaskArg1CancellationInterceptor
        asyncTaskArg1CancellationInterceptor() {
      return asyncTaskArg1CancellationInterceptorProvider.get();
    }

    @Override
    public AsyncTaskInconclusiveExecutionInterceptor
        asyncTaskInconclusiveExecutionInterceptor() {
      return asyncTaskInconclusiveExecutionInterceptorProvider.get();
    }

    @Override
    public ThreadPoolShutdownInterceptor threadPoolShutdownInterceptor() {
      return threadPoolShutdownInterceptorProvider.get();
    }

    @Override
    public GlassfishJerseySplitInterceptor jerseySplitInterceptor() {
      return glassfishJerseySplitInterceptorProvider.get();
    }

    @Override
    public JaxRSIdentificationInterceptor jaxrsIdentificationInterceptor() {
      return jaxRSIdentificationInterceptorProvider.get();
    }

    @Override
    public SunJerseyInterceptor sunJerseyInterceptor() {
      return sunJerseyInterceptorProvider.get();
    }

    @Override
    public InfinispanEntryInterceptor infinispanEntryInterceptor() {
      return infinispanEntryInterceptorProvider.get();
    }

    @Override
    public InfinispanExitInterceptor infinispanExitInterceptor() {
      return infinispanExitInterceptorProvider.get();
    }

    @Override
    public AgentSelfMonitoringManager agentSelfMonitoringManager() {
      return agentSelfMonitoringManagerProvider.get();
    }

    @Override
    public ESBRuleApplier esbRuleApplier() {
      return eSBRuleApplierProvider.get();
    }

    @Override
    public NettyV3RuleApplier nettyV3RuleApplier() {
      return nettyV3RuleApplierProvider.get();
    }

    @Override
    public NettyV3ExitInterceptor nettyV3ExitInterceptor() {
      return nettyV3ExitInterceptorProvider.get();
    }

    @Override
    public NettyV3EntryInterceptor nettyV3EntryInterceptor() {
      return nettyV3EntryInterceptorProvider.get();
    }

    @Override
    public NettyConfiguration nettyConfiguration() {
      return nettyConfigurationProvider.get();
    }

    @Override
    public NettyV3HttpRequestReflector nettyHttpRequestReflector() {
      return nettyV3HttpRequestReflectorProvider.get();
    }

    @Override
    public NettyV3SslMethodInterceptor nettyV3SslMethodInterceptor() {
      return nettyV3SslMethodInterceptorProvider.get();
    }

    @Override
    public NettyHttpResponseReflector nettyHttpResponseReflector() {
      return nettyHttpResponseReflectorProvider.get();
    }

    @Override
    public NettyChannelPipelineProducerInterceptor
        nettyChannelPipelineProducerInterceptor() {
      return nettyChannelPipelineProducerInterceptorProvider.get();
    }

    @Override
    public NettyChannelPipelineConsumerInterceptor
        nettyChannelPipelineConsumerInterceptor() {
      return nettyChannelPipelineConsumerInterceptorProvider.get();
    }

    @Override
    public NettyV4EntryRuleApplier nettyV4EntryRuleApplier() {
      return nettyV4EntryRuleApplierProvider.get();
    }

    @Override
    public NettyV4EntryInterceptor nettyV4EntryInterceptor() {
      return nettyV4EntryInterceptorProvider.get();
    }

    @Override
    public NettyV4AsyncEntryCompletionInterceptor
        nettyV4AsyncEntryCompletionInterceptor() {
      return nettyV4AsyncEntryCompletionInterceptorProvider.get();
    }

    @Override
    public NettyV4ProducerInterceptor nettyV4ProducerInterceptor() {
      return nettyV4ProducerInterceptorProvider.get();
    }

    @Override
    public NettyV4ConsumerInterceptor nettyV4ConsumerInterceptor() {
      return nettyV4ConsumerInterceptorProvider.get();
    }

    @Override
    public NettyV4ErrorCodeInterceptor nettyV4ErrorCodeInterceptor() {
      return nettyV4ErrorCodeInterceptorProvider.get();
    }

    @Override
    public NettyV4AsyncEntryCompletionErrorInterceptor
        nettyV4AsyncEntryCompletionErrorInterceptor() {
      return nettyV4AsyncEntryCompletionErrorInterceptorProvider.get();
    }

    @Override
    public NettyV4ExitRuleApplier nettyV4ExitRuleApplier() {
      return nettyV4ExitRuleApplierProvider.get();
    }

    @Override
    public NettyV4ExitProducerInterceptor nettyV4ExitProducerInterceptor() {
      return nettyV4ExitProducerInterceptorProvider.get();
    }

    @Override
    public NettyV4ExitConsumerInterceptor nettyV4ExitConsumerInterceptor() {
      return nettyV4ExitConsumerInterceptorProvider.get();
    }

    @Override
    public NettyV4ExitInterceptor nettyV4ExitInterceptor() {
      return nettyV4ExitInterceptorProvider.get();
    }

    @Override
    public NettyV4ExitStartInterceptor nettyV4ExitStartInterceptor() {
      return nettyV4ExitStartInterceptorProvider.get();
    }

    @Override
    public NettyV4ExitEndInterceptor nettyV4ExitEndInterceptor() {
      return nettyV4ExitEndInterceptorProvider.get();
    }

    @Override
    public NettyV4ExitMarkerInterceptor nettyV4ExitMarkerInterceptor() {
      return nettyV4ExitMarkerInterceptorProvider.get();
    }

    @Override
    public NettyMarkerInterceptor nettyMarkerInterceptor() {
      return nettyMarkerInterceptorProvider.get();
    }
  }
}
