package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.java9.Java9Module;
import com.fenvetra.ee.agent.appagent.java9.Java9Module_GetJava9PermissionObtainerFactory;
import com.fenvetra.ee.agent.appagent.java9.Java9Module_GetJava9UtilFactory;
import com.fenvetra.ee.agent.appagent.java9.Java9PermissionObtainer;
import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigListenersInitializer;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigListenersInitializer_Factory;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule_Factory;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.AgentTransientEventManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.AgentTransientEventManager_Factory;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory_Factory;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler_Factory;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventSender;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventSender_Factory;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricGenerationServiceFactory_Factory;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.custom.interceptors.CustomRuleApplier;
import com.fenvetra.ee.agent.appagent.kernel.custom.interceptors.CustomRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.kernel.custom.interceptors.IGlassfishLifecycleEventsRuleApplier;
import com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services.DataPipelineConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services.DataPipelineConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRESTRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.SelfServiceNameManager;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.SelfServiceNameManager_Factory;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.SelfServiceSocketListenerRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.Tibco5SelfServiceAppNodeInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.Tibco5SelfServiceAppNodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.Tibco6SelfServiceAppNodeInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.Tibco6SelfServiceAppNodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.TibcoSelfServiceProperties;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.TibcoSelfServiceProperties_Factory;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.TibcoSelfServiceRuleApplier;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.TibcoSelfServiceRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentDelegateBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoaderProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.appagent.management.cpu.CPUUsageProvider;
import com.fenvetra.ee.agent.appagent.management.cpu.CPUUsageProvider_Factory;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager_Factory;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.InterceptorHealthMediator;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.InterceptorHealthMediator_Factory;
import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsAutoDataCollectionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsAutoDataCollectionMetricReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService_Factory;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformationModule;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformationModule_GetClassTransformationFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.IEarlyRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.bciengine.NoopClassLoaderProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.NoopClassLoaderProvider_Factory;
import com.fenvetra.ee.agent.appagent.services.bciengine.TranformationInfoCache;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineRetransformationHelper;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineRetransformationHelper_Factory;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager_Factory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineMetricHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IClassTransformation;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationLimiterConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationLimiterConfig_Factory;
import com.fenvetra.ee.agent.appagent.services.bciengine.transformation.java9.Java9ClassTransformerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.transformation.java9.Java9ClassTransformerFactory_Factory;
import com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing.SDKJarLoadArbiter;
import com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing.SDKJarLoadArbiter_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.IMBeanRegistrationManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.BaseMBeanServerReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.BaseMBeanServerReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXEventGenerator;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXEventGenerator_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.QueryHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.QueryHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.DefaultJMXAttributeMetricReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.DefaultJMXAttributeMetricReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXAttributeDefinitionCacheConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXAttributeDefinitionCacheConfig_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXAttributeDefinitionFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXAttributeDefinitionFactory_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMBeanHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMBeanHelper_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricReporterHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricReporterHelper_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRepository;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRepository_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRuleFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRuleFactory_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricValueUtility;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricValueUtility_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXServiceConfigListener;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXServiceConfigListener_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectFactory_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ServerMBeanManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ServerMBeanManager_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ThreadMXMBeanProvider;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ThreadMXMBeanProvider_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereJMXAttributeMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereJMXAttributeMetricsReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereMBeanServerChecker;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereMBeanServerChecker_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSpherePMIMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSpherePMIMetricsReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereUtil;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.AgentResourceTracker;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.AgentResourceTracker_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.HeapShortageMonitor;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.HeapShortageMonitor_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.JVMMetricReporterFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.JVMMetricReporterFactory_Factory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.transientoperations.JMXTransientOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.transientoperations.JMXTransientOperationsHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.management.JVMClassLoadingInfoProvider;
import com.fenvetra.ee.agent.appagent.services.management.JVMClassLoadingInfoProvider_Factory;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.appagent.services.monitor.AgentResourceMonitoringService;
import com.fenvetra.ee.agent.appagent.services.monitor.AgentResourceMonitoringService_Factory;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService_Factory;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService_Factory;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.LeakManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.LeakManager_Factory;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.ClassInstanceCreationInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.ClassInstanceCreationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCounterFactory;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCounterFactory_Factory;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountingManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountingManagerHelper;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountingManagerHelper_Factory;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountingManager_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMonitorService;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMonitorServiceRuleApplier;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMonitorServiceRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMonitorService_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.SamplerRunner;
import com.fenvetra.ee.agent.appagent.services.resources.SamplerRunner_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.apache.Apache42ConnectionPoolInterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.resources.apache.Apache42ConnectionPoolInterceptorHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.apache.ApacheResourceInterceptorRuleApplier;
import com.fenvetra.ee.agent.appagent.services.resources.apache.ApacheResourceInterceptorRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.apache.ApacheResourcePoolNameConfig;
import com.fenvetra.ee.agent.appagent.services.resources.apache.ApacheResourcePoolNameConfig_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ObjectPoolLeaseCompletedInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.common.ObjectPoolLeaseCompletedInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ObjectPoolLeaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.common.ObjectPoolLeaseInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ObjectPoolReleaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.common.ObjectPoolReleaseInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourceMonitorHelper;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourceMonitorHelper_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourcePoolNameDeterminer;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourcePoolNameDeterminer_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ThreadPoolAfterExecuteInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.common.ThreadPoolAfterExecuteInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ThreadPoolBeforeExecuteInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.common.ThreadPoolBeforeExecuteInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.common.ThreadPoolExecuteInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.common.ThreadPoolExecuteInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.java.JNDILookupInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.java.JNDILookupInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.java.JavaResourceInterceptorRuleApplier;
import com.fenvetra.ee.agent.appagent.services.resources.java.JavaResourceInterceptorRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.java.JavaThreadPoolInterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.resources.java.JavaThreadPoolInterceptorHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.resources.java.JavaThreadPoolNameConfig;
import com.fenvetra.ee.agent.appagent.services.resources.java.JavaThreadPoolNameConfig_Factory;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotServiceConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotServiceConfig_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotMetricHolder;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotMetricHolder_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.PendingRSDQueue;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.PendingRSDQueue_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RSDSizeCalculator;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RSDSizeCalculator_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataProcessor;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataProcessor_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataQueue;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataQueue_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.SnapshotQueue;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.SnapshotQueue_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTDataLifecycleManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTDataLifecycleManager_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DebugInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DebugInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegateContainer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDelegateContainer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.dyanmodb.DynamoDBInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.dyanmodb.DynamoDBInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSRequestMessageAttributeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSRequestMessageAttributeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageBatchExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageBatchExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SendMessageBatchRequestUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SendMessageBatchRequestUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SendMessageRequestUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SendMessageRequestUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ApiAsyncHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ApiAsyncHttpExitPointEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCaptureSuppressionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCaptureSuppressionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskAnnouncementAssistant;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskAnnouncementAssistant_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskAnnouncementVersatileInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskAnnouncementVersatileInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskArg1AnnouncementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskArg1AnnouncementInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskArg1CancellationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskArg1CancellationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskCalleeAnnouncementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskCalleeAnnouncementInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskCalleeCancellationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskCalleeCancellationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskExecutionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskExecutionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskInconclusiveExecutionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskInconclusiveExecutionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.DelegateAsyncTaskAnnouncementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.DelegateAsyncTaskAnnouncementInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.SDKAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.SDKAsyncExitPointEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.SDKAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.SDKAsyncExitPointStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ThreadCorrelationControl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ThreadCorrelationControl_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ThreadPoolShutdownInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ThreadPoolShutdownInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionBeginInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionBeginInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionCancellationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionCancellationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionTable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionTable_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationDelegator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationDelegator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationProperty_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.JettyHandlerDispatchConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.JettyHandlerDispatchConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3AsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3AsyncContextCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3AsyncDispatchConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3AsyncDispatchConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3AsyncDispatchProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3AsyncDispatchProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3AsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3AsyncEntryMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3ConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3ConstructorArgs_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3RuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3RuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon24xEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon24xEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon24xExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon24xExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon31xEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon31xEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon31xExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.Axon31xExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonConstructorArgs_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendDiscoveryConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendDiscoveryConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.BinaryRemotingEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.BinaryRemotingEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax1ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax1ExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4AsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4AsyncExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4AsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4AsyncExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4ExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.DatastaxExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.DatastaxExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.BrokerEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.BrokerEntry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationChannel_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AnalyticsConfigState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AnalyticsConfigState_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ApiHttpEntryNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ApiHttpEntryNaming_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ApiHttpNamingContextReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ApiHttpNamingContextReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ApiHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ApiHttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncLocalStorageManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncLocalStorageManager_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTContextFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTContextFactory_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTLogger_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTRegistrationChannel_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentDataProcessorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentDataProcessorHelper_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DisablingHeaderReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DisablingHeaderReader_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeapOptimisationConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeapOptimisationConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NewTransactionIdManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NewTransactionIdManager_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OpenTracingNotificationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OpenTracingNotificationHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PercentileMethodProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PercentileMethodProperty_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ReaperBasedCPMLimiterRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ReaperBasedCPMLimiterRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ToggleNodePropertyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ToggleNodePropertyHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityConsumerPOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityConsumerPOJOEntryPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityConsumerReadInitTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityConsumerReadInitTransactionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityConsumerReadStartTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityConsumerReadStartTransactionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInterceptorContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInterceptorContainer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityLoopEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityLoopEntryPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityProcessingLoopInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityProcessingLoopInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityProducerMultiExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityProducerMultiExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityProducerOutgoingCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityProducerOutgoingCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.AsyncSdkExitInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.AsyncSdkExitInProcessConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.AsyncSdkExitInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.AsyncSdkExitInProcessProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.AgentApiConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.AgentApiConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiCustomExitInterceptorsHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiCustomExitInterceptorsHolder_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiHttpExitInterceptorsHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiHttpExitInterceptorsHolder_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.NewTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.NewTransactionDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendDataCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendDataCache_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DisablingHeaderGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DisablingHeaderGenerator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api.CustomAsyncExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api.CustomAsyncExternalCallExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api.CustomExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api.CustomExternalCallExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiAsyncHttpExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiAsyncHttpExternalCallExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiHttpExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiHttpExternalCallExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiHttpHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiHttpHelper_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTThresholdCalculator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppMetricPropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppMetricPropertyListener_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ResourceMetricsHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ResourceMetricsHolder_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitEndDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitEndDispatch_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitInProcessConsumer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitInProcessConsumer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitInProcessProducer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitInProcessProducer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitStartDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitStartDispatch_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.DataCollectorDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.DataCollectorDispatch_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.EntryDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.EntryDispatch_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.ExitDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.ExitDispatch_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.GenericInterceptorDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.GenericInterceptorDispatch_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.InfoPointDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.InfoPointDispatch_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.MidDataCollectorDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.MidDataCollectorDispatch_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.SDKAsyncExitBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.SDKAsyncExitBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.SDKDispatchUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.SDKDispatchUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.ServerTransactionReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.ServerTransactionReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.businesstransaction.BTConfigUpdateHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.businesstransaction.BTConfigUpdateHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo.AnalyticsPojoDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo.AnalyticsPojoDataGatherer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo.POJODataGathererInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo.POJODataGathererInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo.POJODataGathererRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo.POJODataGathererRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.EJBEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.EJBEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.EJBRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.EJBRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming.EJBNamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming.EJBNamingSchemeParser_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.GeneratedClassChecker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.GeneratedClassChecker_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor_EventCounter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor_PurgedApplicationDiagnosticData_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor_RegisteredErrorRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor_UnregisteredErrorRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.InternalErrorMetricHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.InternalErrorMetricHolder_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.LoggerMessageProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.LoggerMessageProcessor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceErrorObjectFactory_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceHelper_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.ESBRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.ESBRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleCorrelationRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleCorrelationRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleMessageADGUIDCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleMessageADGUIDCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleMessageGUIDConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleMessageGUIDConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.mule.util.MuleHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.mule.util.MuleHttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleHttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumePayloadInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumePayloadInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ErrorIdentificationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ErrorIdentificationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41HttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41HttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41URIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41URIExtractor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBGenericExitConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBGenericExitConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBGenericExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBGenericExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBPayloadGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBPayloadGenerator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBServletEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBServletEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBServletEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBServletEntryMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBWebServiceEntryConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBWebServiceEntryConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBWebServiceEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBWebServiceEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBWebServiceEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBWebServiceEntryMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.WeblogicServletEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.WeblogicServletEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseContextCloneInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseContextCloneInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpNioDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpNioDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseServerWorkerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseServerWorkerCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseWebServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseWebServiceInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.CommonEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.CommonEUMContextInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.JBossEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.JBossEUMContextInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.JettyEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.JettyEUMContextInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.NoArgsEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.NoArgsEUMContextInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomAsyncExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomAsyncExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomExitPointDefinitionManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomExitPointDefinitionManager_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomOOTBExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomOOTBExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.ExitPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.ExitPointRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.TurboCustomExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.TurboCustomExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.TurboExitPropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.TurboExitPropertyListener_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheAsyncHTTPTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheAsyncHTTPTransactionDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP4ClientDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP4ClientDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP4RequestDirectorDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP4RequestDirectorDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPTransactionDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPClientDefaultInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPClientDefaultInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPClientGetInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPClientGetInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPGetInputStreamConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPGetInputStreamConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPGetInputStreamInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPGetInputStreamInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPResponseTimeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPResponseTimeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.JDKHTTPTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.JDKHTTPTransactionDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.JRubyHttpCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.JRubyHttpCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.Java9HttpClientDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.Java9HttpClientDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.Java9HttpRequestDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.Java9HttpRequestDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.TibcoBWServletTransportDriverTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.TibcoBWServletTransportDriverTransactionDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.Mule34HttpServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.Mule34HttpServerCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.MuleHTTPServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.MuleHTTPServerCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8AsyncHttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8AsyncHttpExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8AsyncHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8AsyncHttpExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8HttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8HttpExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9AsyncHttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9AsyncHttpExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9AsyncHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9AsyncHttpExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9HttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9HttpExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.AsyncRibbonExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.AsyncRibbonExitPointEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.AsyncRibbonExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.AsyncRibbonExitPointStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonErrorInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonHttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonHttpExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryStartInterceptorV07x;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryStartInterceptorV07x_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryStartInterceptorV08x;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryStartInterceptorV08x_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyExitRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyExitRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyExitRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyExitRules_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttp404ErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttp404ErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyReflectorUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyURIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyURIExtractor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowAsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowAsyncEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowAsyncEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowAsyncEntryStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowHttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowHttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowHttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowReflectorUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowURIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowURIExtractor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientSpringRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientSpringRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ApacheHttpNioInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ApacheHttpNioInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.DispatcherServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.DispatcherServletInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.FilterInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.FilterInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.JRubyFilterInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.JRubyFilterInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletHttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletURIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletURIExtractor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ServletNamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ServletNamingSchemeParser_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmConstructorArgs_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmDataCollectorConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmDataCollectorConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskBTNamingConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskBTNamingConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskTxnAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskTxnAcceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskBTInProcessCorrelationConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskBTInProcessCorrelationConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskBTNamingConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskBTNamingConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachReqResHolderInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachReqResHolderInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskEndConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskEndConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskEndEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskEndEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceActivityHolderInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceActivityHolderInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskStartEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskStartEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskStartProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskStartProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskThreadLocalHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskThreadLocalHolder_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientReflectorUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.BatchSqlQueryDetailStringUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.BatchSqlQueryDetailStringUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.DB2RuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.DB2RuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCExitPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCInterceptorsContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCInterceptorsContainer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCRuleSetsUtility;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCRuleSetsUtility_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCRulesApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCRulesApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.PreparedStatementBindInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.PreparedStatementBindInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.PreparedStatementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.PreparedStatementInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.PreparedStatementNullBindInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.PreparedStatementNullBindInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SQLDataCollectorUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SQLDataCollectorUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.UpdateBatchInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.UpdateBatchInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam.DBCamIntegrationPreparedStatementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam.DBCamIntegrationPreparedStatementInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber.DBSessionGrabberRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber.DBSessionGrabberRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.CompletionListenerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.CompletionListenerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSEntryPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSEntryPointRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSExitPointWithDestinationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSExitPointWithDestinationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.MQExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.MQExitPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.MessageListenerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.MessageListenerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQEntryMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQGetEntryExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQGetEntryExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQMarkerConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQMarkerConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQPutExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQPutExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.config.naming.JMSNamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.config.naming.JMSNamingSchemeParser_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JMSMessageConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JMSMessageConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.MQReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.MQReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqClientCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqClientCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqClientHeaderInjectionHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqClientHeaderInjectionHelper_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jruby.JRubyHttpNetExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jruby.JRubyHttpNetExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerSocketEventInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerSocketEventInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerV9LowLevelExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerV9LowLevelExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerV9LowLevelMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerV9LowLevelMethodInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaIteratorHasNextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaIteratorHasNextInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaIteratorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaIteratorInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaMDCInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaMDCInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaMarkerMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaMarkerMethodInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncEntryCompletionChunkInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncEntryCompletionChunkInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncEntryCompletionErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncEntryCompletionErrorInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncHttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncHttpExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpURIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpURIExtractor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautSendAsyncHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautSendAsyncHttpExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautSendHttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautSendHttpExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautStreamAsyncHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautStreamAsyncHttpExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautStreamHttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautStreamHttpExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.CommandEventUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.CommandEventUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBAddCommandListenerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBAddCommandListenerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandFailedListenerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandFailedListenerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandStartListenerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandStartListenerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandSucceededListenerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandSucceededListenerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBLastDitchCleanupInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBLastDitchCleanupInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncConnectionErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncConnectionErrorInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBStorePayloadInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBStorePayloadInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer.MongoMasker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer.MongoMasker_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3EntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3EntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3ExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3ExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3HttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3RuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3RuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3SslMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3SslMethodInterceptor_Factory;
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryRuleApplier_Factory;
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitRules_Factory;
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils_Factory;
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.vertx4.VertxV4NettyHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.vertx4.VertxV4NettyHttpEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitInfoRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizSocketChannelMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizSocketChannelMethodInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizSocketEventUtility;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizSocketEventUtility_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizNettyStreamChannelWriteMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizNettyStreamChannelWriteMethodInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.JavaAgentSocketConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.JavaAgentSocketConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.JavaSocketRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.JavaSocketRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetVizSocketConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetVizSocketConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetVizSocketRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetVizSocketRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketExitPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams.SocketEventStreamWriteInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams.SocketEventStreamWriteInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpClientRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpClientRules_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpResponseTimeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpResponseTimeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpTransactionDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3And4AsyncExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3And4AsyncExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3And4ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3And4ExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3AndV4AsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3AndV4AsyncExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3AndV4AsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3AndV4AsyncExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming.POJONamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming.POJONamingSchemeParser_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InfoPointRateLimitManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InfoPointRateLimitManager_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InfoPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InfoPointRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InformationPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InformationPointConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.RxJavaConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.RxJavaConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.RxJavaRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.RxJavaRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v1.RxJava1Rules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v1.RxJava1Rules_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v1.RxJavaSubscriptionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v1.RxJavaSubscriptionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2ConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2ConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2ProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2ProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2Rules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2Rules_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIExitPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.spring.SpringRMIClientCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.spring.SpringRMIClientCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.JRMPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.JRMPBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.JRMPExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.JRMPExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.RMIConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.RMIConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220HeaderPropagationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220HeaderPropagationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220RemoteActorIncomingCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220RemoteActorIncomingCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220RemoteProtocolTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220RemoteProtocolTransactionDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorProducerDataCollectorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorProducerDataCollectorInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaMessageDeserializerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaMessageDeserializerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaMetricsReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskConsumer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskConsumer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskProducer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskProducer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Play211ForkJoinTaskConsumer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Play211ForkJoinTaskConsumer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Play211ForkJoinTaskProducer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Play211ForkJoinTaskProducer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpCookieUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpEntryStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpMultiNodeCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpMultiNodeCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestRetrieverInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestRetrieverInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestStashInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestStashInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpSingleNodeCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpSingleNodeCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpStashInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpStashInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkka25HttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkka25HttpExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkkaHttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkkaHttpExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkkaHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkkaHttpExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamEntryStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitRules_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.MessageReceivedEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.MessageReceivedEntryPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayAsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayAsyncContextCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayAsyncEntryMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayNettyResponseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayNettyResponseInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayPre25AsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayPre25AsyncContextCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayResponseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayResponseInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.AsyncSprayExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.AsyncSprayExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.AsyncSprayExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.AsyncSprayExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayEntryStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADDRegistrar_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDetector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchConstructorArgs_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchTransactionAcceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringBeanEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringBeanEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringBeanTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringBeanTransactionAcceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming.BeanAndMethodNameNamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming.BeanAndMethodNameNamingScheme_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming.SpringBeanNamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming.SpringBeanNamingSchemeParser_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationMessageHandlerEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationMessageHandlerEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationReceiveEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationReceiveEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc.SpringMVCNamingConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc.SpringMVCNamingConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.StrutsEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.StrutsEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.StrutsRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.StrutsRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.config.naming.StrutsActionNamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.config.naming.StrutsActionNamingSchemeParser_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.LiveModeOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.LiveModeOperationsHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBtNodeProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBtNodeProperty_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.DebugActionReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.DebugActionReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.ExitPointStackReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.ExitPointStackReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.UninstrumentedCodeDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.UninstrumentedCodeDetector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.Vertx36PlusInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.Vertx36PlusInProcessProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpStatusCodeConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpStatusCodeConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpURIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpURIExtractor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpURITrackingProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpURITrackingProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxNettyHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxNettyHttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxNettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxNettyHttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxClientConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxClientConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxHttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxHttpExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceEntryPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceEntryPointRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceExitPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisHTTPCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2RPCClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2RPCClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2ServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2ServiceInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2WorkerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2WorkerCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.Axis2BackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.Axis2BackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming.WebServiceNamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming.WebServiceNamingSchemeParser_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue.GlueBackEndResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue.GlueBackEndResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue.GlueHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue.GlueHTTPCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcReflectorUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcPayloadGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcPayloadGenerator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcTransactionAcceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcClientExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.GlassfishJerseyInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.GlassfishJerseyInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.GlassfishJerseySplitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.GlassfishJerseySplitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRSIdentificationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRSIdentificationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsAsyncEntryMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsCallableConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsCallableConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsCallableProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsCallableProducerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsMatcher_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsTransactionAcceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.SunJerseyInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.SunJerseyInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.JaxRsNamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.JaxRsNamingScheme_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIBackEndResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIBackEndResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRICorrelationUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRICorrelationUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIServiceInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JHTTPCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JWSBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JWSBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JWSClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JWSClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap.SOAPIncomingInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap.SOAPIncomingInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringRESTClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringRESTClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWSCorrelationUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWSCorrelationUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWSInterceptorPost2dot0;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWSInterceptorPost2dot0_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWebServiceBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWebServiceBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWebServiceClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWebServiceClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoHttpEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoHttpEntryPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoPayloadGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoPayloadGenerator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoSoapEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoSoapEntryPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WLSHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WLSHTTPCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WeblogicIntrospector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WeblogicIntrospector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc.WLSJAXRPCBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc.WLSJAXRPCBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc.WLSJAXRPCClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc.WLSJAXRPCClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc.WAS61JAXRPCClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc.WAS61JAXRPCClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc.WASJAXRPCBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc.WASJAXRPCBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHTTPClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHTTPClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHTTPServerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHTTPServerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpRequestReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpResponseReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpURIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpURIExtractor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsServerCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsTransactionDecorator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire.XFireBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire.XFireBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire.XFireClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire.XFireClientInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2AsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2AsyncEntryCompletionInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2ConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2ConsumerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpErrorCodeInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpReflectorUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpURIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpURIExtractor_Factory;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.debug.spi.IAgentDebugEventSenderBase;
import com.fenvetra.ee.agent.resolver.CustomRuleResolver;
import com.fenvetra.ee.agent.resolver.CustomRuleResolver_Factory;
import com.fenvetra.ee.agent.util.ThreadArrayCleanupDaemon;
import com.fenvetra.ee.agent.util.ThreadArrayCleanupDaemon_Factory;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedCollectionConfigManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedCollectionConfigManager_Factory;
import com.fenvetra.ee.agent.util.classloader.BootStrapClassLoaderProxy;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfiguration;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfiguration_Factory;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.serialize.DeserializationWhitelistListener;
import com.fenvetra.ee.agent.util.serialize.DeserializationWhitelistListener_Factory;
import com.fenvetra.ee.agent.util.version.determiner.TomcatVersionDeterminer;
import com.fenvetra.ee.agent.util.version.determiner.TomcatVersionDeterminer_Factory;
import com.fenvetra.ee.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager_Factory;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;
import java.lang.instrument.Instrumentation;
import javax.inject.Provider;

// Generated component that wires the kernel's providers together through a builder, exposes
// getters for the kernel services, and holds the inner service component with its provider fields.
public final class DaggerAgentKernelComponent implements AgentKernelComponent {

    private Provider<IAgentInstallManager> getInstallManagerProvider;
    private Provider<IAgentSchedulerManager> getAgentSchedulerManagerProvider;
    private Provider<AgentKernel> getKernelProvider;
    private Provider<IConfigurationChannel> getConfigurationChannelProvider;
    private Provider<EventGenerationServiceFactory> eventGenerationServiceFactoryProvider;
    private Provider<EventSender> eventSenderProvider;
    private Provider<EventHandler> eventHandlerProvider;
    private Provider<IConfigManager> getConfigManagerProvider;
    private Provider<IAgentDisableManager> getAgentDisableManagerProvider;
    private Provider<IAgentDelegate> getAgentDelegateProvider;
    private Provider<MetricGenerationServiceFactory> metricGenerationServiceFactoryProvider;
    private Provider<MetricHandler> getMetricHandlerProvider;
    private Provider<MetricAndEventReporter> metricAndEventReporterProvider;
    private Provider<Java9PermissionObtainer> getJava9PermissionObtainerProvider;
    private Provider<IJava9Util> getJava9UtilProvider;
    private Provider<SensitiveDataScrubber> getDataScrubberProvider;
    private Provider<AgentReflectionUtility> getAgentReflectionUtilityProvider;
    private Provider<Instrumentation> getInstrumentationProvider;
    private Provider<IAgentProperties> getAgentPropertiesProvider;
    private Provider<IAgentEnvironment> getAgentEnvironmentProvider;
    private Provider<IAgentDelegateBase> getAgentDelegateBaseProvider;
    private Provider<IAgentRESTRequestFactory> getAgentRESTRequestFactoryProvider;
    private Provider<IJavaAgent> getJavaAgentProvider;
    private final Java9Module java9Module;

    private DaggerAgentKernelComponent(Builder builder) {
        assert builder != null;
        initialize(builder);
        this.java9Module = builder.java9Module;
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        this.getInstallManagerProvider = DoubleCheck.provider(AgentKernel_GetInstallManagerFactory.create(builder.agentKernel));
        this.getAgentSchedulerManagerProvider = DoubleCheck.provider(AgentKernel_GetAgentSchedulerManagerFactory.create(builder.agentKernel));
        this.getKernelProvider = DoubleCheck.provider(AgentKernel_GetKernelFactory.create(builder.agentKernel));
        this.getConfigurationChannelProvider = DoubleCheck.provider(AgentKernel_GetConfigurationChannelFactory.create(builder.agentKernel));
        this.eventGenerationServiceFactoryProvider = DoubleCheck.provider(EventGenerationServiceFactory_Factory.create(getAgentSchedulerManagerProvider, getConfigurationChannelProvider));
        this.eventSenderProvider = DoubleCheck.provider(EventSender_Factory.create(getConfigurationChannelProvider));
        this.eventHandlerProvider = DoubleCheck.provider(EventHandler_Factory.create(eventGenerationServiceFactoryProvider, eventSenderProvider));
        this.getConfigManagerProvider = DoubleCheck.provider(AgentKernel_GetConfigManagerFactory.create(builder.agentKernel));
        this.getAgentDisableManagerProvider = DoubleCheck.provider(AgentKernel_GetAgentDisableManagerFactory.create(builder.agentKernel));
        this.getAgentDelegateProvider = DoubleCheck.provider(AgentKernel_GetAgentDelegateFactory.create(builder.agentKernel));
        this.metricGenerationServiceFactoryProvider = DoubleCheck.provider(MetricGenerationServiceFactory_Factory.create(getConfigManagerProvider, eventGenerationServiceFactoryProvider, getAgentSchedulerManagerProvider, getAgentDisableManagerProvider, getAgentDelegateProvider));
        this.getMetricHandlerProvider = DoubleCheck.provider(AgentKernel_GetMetricHandlerFactory.create(builder.agentKernel, metricGenerationServiceFactoryProvider));
        this.metricAndEventReporterProvider = DoubleCheck.provider(MetricAndEventReporter_Factory.create(getMetricHandlerProvider, eventHandlerProvider));
        this.getJava9PermissionObtainerProvider = DoubleCheck.provider(Java9Module_GetJava9PermissionObtainerFactory.create(builder.java9Module));
        this.getJava9UtilProvider = Java9Module_GetJava9UtilFactory.create(builder.java9Module);
        this.getDataScrubberProvider = DoubleCheck.provider(AgentKernel_GetDataScrubberFactory.create(builder.agentKernel));
        this.getAgentReflectionUtilityProvider = DoubleCheck.provider(AgentKernel_GetAgentReflectionUtilityFactory.create(builder.agentKernel));
        this.getInstrumentationProvider = AgentKernel_GetInstrumentationFactory.create(builder.agentKernel);
        this.getAgentPropertiesProvider = DoubleCheck.provider(AgentKernel_GetAgentPropertiesFactory.create(builder.agentKernel));
        this.getAgentEnvironmentProvider = DoubleCheck.provider(AgentKernel_GetAgentEnvironmentFactory.create(builder.agentKernel));
        this.getAgentDelegateBaseProvider = DoubleCheck.provider(AgentKernel_GetAgentDelegateBaseFactory.create(builder.agentKernel));
        this.getAgentRESTRequestFactoryProvider = DoubleCheck.provider(AgentKernel_GetAgentRESTRequestFactoryFactory.create(builder.agentKernel));
        this.getJavaAgentProvider = DoubleCheck.provider(AgentKernel_GetJavaAgentFactory.create(builder.agentKernel));
    }

    @Override
    public IAgentInstallManager getInstallManager() {
        return getInstallManagerProvider.get();
    }

    @Override
    public IAgentSchedulerManager getSchedulerManager() {
        return getAgentSchedulerManagerProvider.get();
    }

    @Override
    public AgentKernel getKernel() {
        return getKernelProvider.get();
    }

    @Override
    public EventHandler getEventHandler() {
        return eventHandlerProvider.get();
    }

    @Override
    public MetricHandler getMetricHandler() {
        return getMetricHandlerProvider.get();
    }

    @Override
    public MetricAndEventReporter getMetricAndEventReporter() {
        return metricAndEventReporterProvider.get();
    }

    @Override
    public Java9PermissionObtainer getJava9PermissionObtainer() {
        return getJava9PermissionObtainerProvider.get();
    }

    @Override
    public IJava9Util getJava9Util() {
        return getJava9UtilProvider.get();
    }

    @Override
    public ServiceComponent getServiceComponent(LifeCycleManager lifeCycleManager) {
        return new ServiceComponentImpl(lifeCycleManager);
    }

    public static final class Builder {
        private AgentKernel agentKernel;
        private Java9Module java9Module;

        private Builder() {
        }

        public AgentKernelComponent build() {
            if (agentKernel == null) {
                throw new IllegalStateException(AgentKernel.class.getCanonicalName() + " must be set");
            }
            if (java9Module == null) {
                throw new IllegalStateException(Java9Module.class.getCanonicalName() + " must be set");
            }
            return new DaggerAgentKernelComponent(this);
        }

        public Builder withAgentKernel(AgentKernel agentKernel) {
            this.agentKernel = Preconditions.checkNotNull(agentKernel);
            return this;
        }

        public Builder withJava9Module(Java9Module java9Module) {
            this.java9Module = Preconditions.checkNotNull(java9Module);
            return this;
        }
    }

    private final class ServiceComponentImpl implements ServiceComponent {
        private final LifeCycleManager lifeCycleManager;
        private final ClassTransformationModule classTransformationModule;
        private Provider<JMXMBeanHelper> jMXMBeanHelperProvider;
        private Provider<WebSphereMBeanServerChecker> webSphereMBeanServerCheckerProvider;
        private Provider<NoopClassLoaderProvider> noopClassLoaderProvider;
        private Provider<IClassLoaderProvider> getClassLoaderProvider;
        private Provider<WebSphereUtil> webSphereUtilProvider;
        private Provider<JMXDomainsFinder> jMXDomainsFinderProvider;
        private Provider<JMXTransientOperationsHandler> jMXTransientOperationsHandlerProvider;
        private Provider<JMXServiceConfig> jMXServiceConfigProvider;
        private Provider<JMXMetricReporterHelper> jMXMetricReporterHelperProvider;
        private Provider<IBCIEngineService> getBCIEngineServiceProvider;
        private Provider<IGlassfishLifecycleEventsRuleApplier> getGlassfishLifecycleEventsRuleApplierProvider;
        private Provider<IMemoryUsageProvider> getMemoryUsageProvider;
        private Provider<CPUUsageProvider> cPUUsageProvider;
        private Provider<JVMMetricReporterFactory> jVMMetricReporterFactoryProvider;
        private Provider<JMXAttributeDefinitionCacheConfig> jMXAttributeDefinitionCacheConfigProvider;
        private Provider<JMXAttributeDefinitionFactory> jMXAttributeDefinitionFactoryProvider;
        private Provider<JMXMetricRuleFactory> jMXMetricRuleFactoryProvider;
        private Provider<JMXMetricRepository> jMXMetricRepositoryProvider;
        private Provider<QueryHandler> queryHandlerProvider;
        private Provider<ManagedObjectFactory> managedObjectFactoryProvider;
        private Provider<JMXMetricValueUtility> jMXMetricValueUtilityProvider;
        private Provider<DefaultJMXAttributeMetricReporter> defaultJMXAttributeMetricReporterProvider;
        private Provider<WebSphereJMXAttributeMetricsReporter> webSphereJMXAttributeMetricsReporterProvider;
        private Provider<WebSpherePMIMetricsReporter> webSpherePMIMetricsReporterProvider;
        private Provider<IAgentEventDataHandler> getAgentEventHandlerProvider;
        private Provider<JMXEventGenerator> jMXEventGeneratorProvider;
        private Provider<BaseMBeanServerReporter> baseMBeanServerReporterProvider;
        private Provider<ServerMBeanManager> serverMBeanManagerProvider;
        private Provider<JMXService> jMXServiceProvider;
        private Provider<BTDataLifecycleManager> bTDataLifecycleManagerProvider;
        private Provider<DynamicRulesManager> dynamicRulesManagerProvider;
        private Provider<JVMClassLoadingInfoProvider> jVMClassLoadingInfoProvider;
        private Provider<IJava9Util> getJava9UtilProvider;
        private Provider<TomcatVersionDeterminer> tomcatVersionDeterminerProvider;
        private Provider<BCIFixerService> bCIFixerServiceProvider;
        private Provider<CustomRuleResolver> customRuleResolverProvider;
        private Provider<DebugInterceptor> debugInterceptorProvider;
        private Provider<CustomRuleApplier> customRuleApplierProvider;
        private Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider;
        private Provider<ActivityInProcessProducerInterceptor> activityInProcessProducerInterceptorProvider;
        private Provider<ActivityProducerOutgoingCorrelationInterceptor> activityProducerOutgoingCorrelationInterceptorProvider;
        private Provider<ActivityProducerMultiExitInterceptor> activityProducerMultiExitInterceptorProvider;
        private Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;
        private Provider<ActivityInProcessConsumerInterceptor> activityInProcessConsumerInterceptorProvider;
        private Provider<ActivityConsumerReadStartTransactionInterceptor> activityConsumerReadStartTransactionInterceptorProvider;
        private Provider<ActivityMarkerInterceptor> activityMarkerInterceptorProvider;
        private Provider<ActivityConsumerReadInitTransactionInterceptor> activityConsumerReadInitTransactionInterceptorProvider;
        private Provider<ActivityLoopEntryPointInterceptor> activityLoopEntryPointInterceptorProvider;
        private Provider<ActivityProcessingLoopInterceptor> activityProcessingLoopInterceptorProvider;
        private Provider<ActivityConsumerPOJOEntryPointInterceptor> activityConsumerPOJOEntryPointInterceptorProvider;
        private Provider<ActivityInterceptorContainer> activityInterceptorContainerProvider;
        private Provider<CustomActivityRuleApplier> customActivityRuleApplierProvider;
        private Provider<EUMRuleApplier> eUMRuleApplierProvider;
        private Provider<ITransactionSnapshotService> getSnapshotServiceProvider;
        private Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider;
        private Provider<ETELatencyCorrelationProperty> eTELatencyCorrelationPropertyProvider;
        private Provider<ETELatencyCorrelationDelegator> eTELatencyCorrelationDelegatorProvider;
        private Provider<BTContextFactory> bTContextFactoryProvider;
        private Provider<ThreadLocalManager> threadLocalManagerProvider;
        private Provider<InfoPointRateLimitManager> infoPointRateLimitManagerProvider;
        private Provider<InformationPointConfiguration> informationPointConfigurationProvider;
        private Provider<InfoPointRuleApplier> infoPointRuleApplierProvider;
        private Provider<Datastax1ExitPointInterceptor> datastax1ExitPointInterceptorProvider;
        private Provider<Datastax4ExitPointInterceptor> datastax4ExitPointInterceptorProvider;
        private Provider<Datastax4AsyncExitStartInterceptor>
            datastax4AsyncExitStartInterceptorProvider;
        private Provider<Datastax4AsyncExitEndInterceptor> datastax4AsyncExitEndInterceptorProvider;
        private Provider<CommonEUMContextInterceptor> commonEUMContextInterceptorProvider;
        private Provider<JettyEUMContextInterceptor> jettyEUMContextInterceptorProvider;
        private Provider<NoArgsEUMContextInterceptor> noArgsEUMContextInterceptorProvider;
        private Provider<FilterInterceptor> filterInterceptorProvider;
        private Provider<JRubyFilterInterceptor> jRubyFilterInterceptorProvider;
        private Provider<DataPipelineConfiguration> dataPipelineConfigurationProvider;
        private Provider<GrpcPayloadGenerator> grpcPayloadGeneratorProvider;
        private Provider<GrpcRuleApplier> grpcRuleApplierProvider;
        private Provider<GrpcConfiguration> grpcConfigurationProvider;
        private Provider grpcTransactionAcceptorProvider;
        private Provider<GrpcReflectorUtils> grpcReflectorUtilsProvider;
        private Provider<GrpcEntryInterceptor> grpcEntryInterceptorProvider;
        private Provider<GrpcAsyncEntryMarkerInterceptor> grpcAsyncEntryMarkerInterceptorProvider;
        private Provider<GrpcAsyncEntryCompletionInterceptor> grpcAsyncEntryCompletionInterceptorProvider;
        private Provider<GrpcClientExitInterceptor> grpcClientExitInterceptorProvider;
        private Provider<GrpcAsyncExitStartInterceptor> grpcAsyncExitStartInterceptorProvider;
        private Provider<GrpcAsyncExitEndInterceptor> grpcAsyncExitEndInterceptorProvider;
        private Provider<Http4sExitRules> http4sExitRulesProvider;
        private Provider<Http4sExitRuleApplier> http4sExitRuleApplierProvider;
        private Provider<Http4sRequestReflector> http4sRequestReflectorProvider;
        private Provider<Http4sExitInterceptor> http4sExitInterceptorProvider;
        private Provider<Http4sExitStartInterceptor> http4sExitStartInterceptorProvider;
        private Provider<Http4sExitEndInterceptor> http4sExitEndInterceptorProvider;
        private Provider<SynapseServerWorkerCorrelationInterceptor>
            synapseServerWorkerCorrelationInterceptorProvider;
        private Provider<MuleHTTPServerCorrelationInterceptor>
            muleHTTPServerCorrelationInterceptorProvider;
        private Provider<Mule34HttpServerCorrelationInterceptor>
            mule34HttpServerCorrelationInterceptorProvider;
        private Provider<ApacheHttpNioInterceptor> apacheHttpNioInterceptorProvider;
        private Provider<DispatcherServletInterceptor> dispatcherServletInterceptorProvider;
        private Provider<TibcoHttpEntryPointInterceptor> tibcoHttpEntryPointInterceptorProvider;
        private Provider<SynapseHttpDecorator> synapseHttpDecoratorProvider;
        private Provider<SynapseHttpInterceptor> synapseHttpInterceptorProvider;
        private Provider<SynapseHttpNioDecorator> synapseHttpNioDecoratorProvider;
        private Provider<SynapseContextCloneInterceptor> synapseContextCloneInterceptorProvider;
        private Provider<WebMethodsServerCorrelationInterceptor>
            webMethodsServerCorrelationInterceptorProvider;
        private Provider<WebMethodsHttpRequestReflector> webMethodsHttpRequestReflectorProvider;
        private Provider<WebMethodsHttpResponseReflector> webMethodsHttpResponseReflectorProvider;
        private Provider<WebMethodsUtils> webMethodsUtilsProvider;
        private Provider<WebMethodsHTTPServerInterceptor> webMethodsHTTPServerInterceptorProvider;
        private Provider<WebMethodsHttpURIExtractor> webMethodsHttpURIExtractorProvider;
        private Provider<WebMethodsHttpErrorCodeInterceptor>
            webMethodsHttpErrorCodeInterceptorProvider;
        private Provider<SOAPIncomingInterceptor> sOAPIncomingInterceptorProvider;
        private Provider<BrokerEntry> brokerEntryProvider;
        private Provider<SpringIntegrationMessageHandlerEntryInterceptor>
            springIntegrationMessageHandlerEntryInterceptorProvider;
        private Provider<SpringIntegrationReceiveEntryInterceptor>
            springIntegrationReceiveEntryInterceptorProvider;
        private Provider<RabbitMqClientHeaderInjectionHelper>
            rabbitMqClientHeaderInjectionHelperProvider;
        private Provider<RabbitMqClientCorrelationInterceptor>
            rabbitMqClientCorrelationInterceptorProvider;
        private Provider<RabbitMqExitPointInterceptor> rabbitMqExitPointInterceptorProvider;
        private Provider<SendMessageRequestUtil> sendMessageRequestUtilProvider;
        private Provider<SendMessageBatchRequestUtil> sendMessageBatchRequestUtilProvider;
        private Provider<SQSSendMessageBatchExitInterceptor> sQSSendMessageBatchExitInterceptorProvider;
        private Provider<SQSRequestMessageAttributeInterceptor>
            sQSRequestMessageAttributeInterceptorProvider;
        private Provider<SQSSendMessageExitInterceptor> sQSSendMessageExitInterceptorProvider;
        private Provider<CouchbaseRequestReflector> couchbaseRequestReflectorProvider;
        private Provider<CouchbaseConfiguration> couchbaseConfigurationProvider;
        private Provider<CouchbaseExitInterceptor> couchbaseExitInterceptorProvider;
        private Provider<CouchbaseExitStartInterceptor> couchbaseExitStartInterceptorProvider;
        private Provider<CouchbaseExitEndInterceptor> couchbaseExitEndInterceptorProvider;
        private Provider<WSO2HttpEntryInterceptor> wSO2HttpEntryInterceptorProvider;
        private Provider<WSO2AsyncEntryCompletionInterceptor>
            wSO2AsyncEntryCompletionInterceptorProvider;
        private Provider<WSO2HttpURIExtractor> wSO2HttpURIExtractorProvider;
        private Provider<WSO2HttpErrorCodeInterceptor> wSO2HttpErrorCodeInterceptorProvider;
        private Provider<WSO2ConsumerInterceptor> wSO2ConsumerInterceptorProvider;
        private Provider<WSO2HttpRuleApplier> wSO2HttpRuleApplierProvider;
        private Provider<VertxV4NettyHttpEntryInterceptor> vertxV4NettyHttpEntryInterceptorProvider;
        private Provider<WSO2HttpReflectorUtils> wSO2HttpReflectorUtilsProvider;
        private Provider<WSO2HttpExitInterceptor> wSO2HttpExitInterceptorProvider;
        private Provider<WSO2HttpExitStartInterceptor> wSO2HttpExitStartInterceptorProvider;
        private Provider<WSO2HttpExitEndInterceptor> wSO2HttpExitEndInterceptorProvider;
        private Provider<RibbonConsumerInterceptor> ribbonConsumerInterceptorProvider;
        private Provider<SensitiveDataConfiguration> sensitiveDataConfigurationProvider;
        private Provider<AsyncTaskCalleeCancellationInterceptor>
            asyncTaskCalleeCancellationInterceptorProvider;
        private Provider<DynamicServiceMBeanManager> dynamicServiceMBeanManagerProvider;
        private Provider<DynamicServiceManagerCommandFileProcessor>
            dynamicServiceManagerCommandFileProcessorProvider;
        private Provider<DynamicServiceJarParser> dynamicServiceJarParserProvider;
        private Provider<DynamicServiceManager> dynamicServiceManagerProvider;
        private Provider<LiveModeOperationsHandler> liveModeOperationsHandlerProvider;
        private Provider<AgentTransientEventManager> agentTransientEventManagerProvider;
        private Provider<ObjectMonitoringService> objectMonitoringServiceProvider;
        private Provider<RSDSizeCalculator> rSDSizeCalculatorProvider;
        private Provider<RequestSegmentDataProcessor> requestSegmentDataProcessorProvider;
        private Provider<PendingRSDQueue> pendingRSDQueueProvider;
        private Provider<RequestSegmentDataQueue> requestSegmentDataQueueProvider;
        private Provider<SnapshotQueue> snapshotQueueProvider;
        private Provider<RequestSegmentDataReporter> requestSegmentDataReporterProvider;
        private Provider<SnapshotMetricHolder> snapshotMetricHolderProvider;
        private Provider<SnapshotPolicyHandler> snapshotPolicyHandlerProvider;
        private Provider<TransactionSnapshotServiceConfig> transactionSnapshotServiceConfigProvider;
        private Provider<TransactionSnapshotService> transactionSnapshotServiceProvider;
        private Provider<TibcoSelfServiceProperties> tibcoSelfServicePropertiesProvider;
        private Provider<Tibco5SelfServiceAppNodeInterceptor> tibco5SelfServiceAppNodeInterceptorProvider;
        private Provider<Tibco6SelfServiceAppNodeInterceptor> tibco6SelfServiceAppNodeInterceptorProvider;
        private Provider<TibcoSelfServiceRuleApplier> tibcoSelfServiceRuleApplierProvider;
        private Provider<SelfServiceNameManager> selfServiceNameManagerProvider;
        private Provider<ResourceMetricsHolder> resourceMetricsHolderProvider;
        private Provider<AnalyticsAutoDataCollectionMetricReporter>
            analyticsAutoDataCollectionMetricReporterProvider;
        private Provider<AsyncLocalStorageManager> asyncLocalStorageManagerProvider;
        private Provider<AppdOpenTelemetryConfiguration> appdOpenTelemetryConfigurationProvider;
        private Provider<NetVizExitNotificationHandler> netVizExitNotificationHandlerProvider;
        private Provider<TraceContextConfiguration> traceContextConfigurationProvider;
        private Provider<DataGathererConfiguration> dataGathererConfigurationProvider;
        private Provider<BTConfigUpdateHandler> bTConfigUpdateHandlerProvider;
        private Provider<ADDRegistrationChannel> aDDRegistrationChannelProvider;
        private Provider<HeapOptimisationConfiguration> heapOptimisationConfigurationProvider;
        private Provider<JDBCConfiguration> jDBCConfigurationProvider;
        private Provider<SqlCacheHolder> sqlCacheHolderProvider;
        private Provider<IMetricHandler> getMetricHandlerProvider;
        private Provider<ComponentMetricReporter> componentMetricReporterProvider;
        private Provider<TransactionMetricReporter> transactionMetricReporterProvider;
        private Provider<ApplicationMetricReporter> applicationMetricReporterProvider;
        private Provider<Axis2BackendResolver> axis2BackendResolverProvider;
        private Provider<AxisBackendResolver> axisBackendResolverProvider;
        private Provider<CXFBackendResolver> cXFBackendResolverProvider;
        private Provider<GlueBackEndResolver> glueBackEndResolverProvider;
        private Provider<JAXWSRIBackEndResolver> jAXWSRIBackEndResolverProvider;
        private Provider<Oc4JWSBackendResolver> oc4JWSBackendResolverProvider;
        private Provider<SpringWebServiceBackendResolver> springWebServiceBackendResolverProvider;
        private Provider<WASJAXRPCBackendResolver> wASJAXRPCBackendResolverProvider;
        private Provider<WLSJAXRPCBackendResolver> wLSJAXRPCBackendResolverProvider;
        private Provider<XFireBackendResolver> xFireBackendResolverProvider;
        private Provider<GrpcBackendResolver> grpcBackendResolverProvider;
        private Provider<WebServiceExitPointDelegate> webServiceExitPointDelegateProvider;
        private Provider<JRMPBackendResolver> jRMPBackendResolverProvider;
        private Provider<RMIExitPointDelegate> rMIExitPointDelegateProvider;
        private Provider<NetVizSocketRuleApplier> netVizSocketRuleApplierProvider;
        private Provider<NetVizSocketConfiguration> netVizSocketConfigurationProvider;
        private Provider<InlineTemplateManager> inlineTemplateManagerProvider;
        private Provider<JavaSocketRuleApplier> javaSocketRuleApplierProvider;
        private Provider<JavaAgentSocketConfiguration> javaAgentSocketConfigurationProvider;
        private Provider<SocketExitPointDelegate> socketExitPointDelegateProvider;
        private Provider<JDBCRuleSetsUtility> jDBCRuleSetsUtilityProvider;
        private Provider<SQLDataCollectorUtil> sQLDataCollectorUtilProvider;
        private Provider<PreparedStatementInterceptor> preparedStatementInterceptorProvider;
        private Provider<PreparedStatementBindInterceptor> preparedStatementBindInterceptorProvider;
        private Provider<PreparedStatementNullBindInterceptor> preparedStatementNullBindInterceptorProvider;
        private Provider<DBCamIntegrationPreparedStatementInterceptor> dBCamIntegrationPreparedStatementInterceptorProvider;
        private Provider<JDBCReflector> jDBCReflectorProvider;
        private Provider<BatchSqlQueryDetailStringUtil> batchSqlQueryDetailStringUtilProvider;
        private Provider<UpdateBatchInterceptor> updateBatchInterceptorProvider;
        private Provider<JDBCInterceptorsContainer> jDBCInterceptorsContainerProvider;
        private Provider<DBSessionGrabberRegistry> dBSessionGrabberRegistryProvider;
        private Provider<AFTEPConstructorArgs> aFTEPConstructorArgsProvider;
        private Provider<AsyncTransactionUtil> asyncTransactionUtilProvider;
        private Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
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
        private Provider<DevModeConfig> devModeConfigProvider;
        private Provider<ErrorMonitor> errorMonitorProvider;
        private Provider<JaxRsConfiguration> jaxRsConfigurationProvider;
        private Provider<OSBRuleApplier> oSBRuleApplierProvider;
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
        private Provider<TransientBTDiscoveryOperationsHandler>
            transientBTDiscoveryOperationsHandlerProvider;
        private Provider<TransactionConfigChannel> transactionConfigChannelProvider;
        private Provider<LeakManager> leakManagerProvider;
        private Provider<TopBackendsProcessor> topBackendsProcessorProvider;
        private Provider<InstanceCountingManager> instanceCountingManagerProvider;
        private Provider<ObjectRegistry> objectRegistryProvider;
        private Provider<AnalyticsConfigState> analyticsConfigStateProvider;
        private Provider<IMBeanRegistrationManager> getMBeanRegistrationManagerProvider;
        private Provider<ErrorProcessor> errorProcessorProvider;
        private Provider<SegmentManager> segmentManagerProvider;
        private Provider<ErrorRegistry> errorRegistryProvider;
        private Provider<BusinessTransactionRegistry> businessTransactionRegistryProvider;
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
        private Provider<NettyV3ExitInterceptor> nettyV3ExitInterceptorProvider;
        private Provider<NettyV3EntryInterceptor> nettyV3EntryInterceptorProvider;
        private Provider<NettyV3SslMethodInterceptor>
            nettyV3SslMethodInterceptorProvider;
        private Provider<ScalaRuleApplier> scalaRuleApplierProvider;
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
        private Provider<NingAsyncHttpExitInterceptor> ningAsyncHttpExitInterceptorProvider;
        private Provider<NingAsyncHttpExitStartInterceptor>
            ningAsyncHttpExitStartInterceptorProvider;
        private Provider<NingAsyncHttpExitEndInterceptor> ningAsyncHttpExitEndInterceptorProvider;
        private Provider<NingAsyncHttpRuleApplier> ningAsyncHttpRuleApplierProvider;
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
        private Provider<TurboExitPropertyListener> turboExitPropertyListenerProvider;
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
        private Provider<OSBGenericExitConfiguration> oSBGenericExitConfigurationProvider;
        private Provider<ServiceEndpointRegistry> serviceEndpointRegistryProvider;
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
        private Provider<RxJavaRuleApplier> rxJavaRuleApplierProvider;
        private Provider<RxJava2ProducerInterceptor> rxJava2ProducerInterceptorProvider;
        private Provider<RxJava2ConsumerInterceptor> rxJava2ConsumerInterceptorProvider;
        private Provider<DynamoDBInterceptor> dynamoDBInterceptorProvider;
        private Provider<DatastaxExitPointInterceptor> datastaxExitPointInterceptorProvider;
        private Provider<SocketEventManager> socketEventManagerProvider;
        private Provider<ServiceEndPointADDRegistrar> serviceEndPointADDRegistrarProvider;
        private Provider<ReaperBasedCPMLimiterRegistry> reaperBasedCPMLimiterRegistryProvider;
        private Provider<DisablingHeaderGenerator> disablingHeaderGeneratorProvider;
        private Provider<GeneratedClassChecker> generatedClassCheckerProvider;
        private Provider<StackTraceHelper> stackTraceHelperProvider;
        private Provider<StackTraceErrorObjectFactory> stackTraceErrorObjectFactoryProvider;
        private Provider<DisablingHeaderReader> disablingHeaderReaderProvider;
        private Provider<ServiceEndpointDetector> serviceEndpointDetectorProvider;
        private Provider<DelegateAsyncTaskAnnouncementInterceptor>
            delegateAsyncTaskAnnouncementInterceptorProvider;
        private Provider<AsyncTaskExecutionInterceptor> asyncTaskExecutionInterceptorProvider;
        private Provider<OpenTelemetryModule> openTelemetryModuleProvider;
        private Provider<HotEnableDisableNotifier> hotEnableDisableNotifierProvider;
        private Provider<MongoMasker> mongoMaskerProvider;
        private Provider<BCIEngineService> bCIEngineServiceProvider;

        private Provider<NetVizSocketEventUtility> netVizSocketEventUtilityProvider;
        private Provider<NetVizExitInfoRegistry> netVizExitInfoRegistryProvider;
        private Provider<POJODataGathererRuleApplier> pOJODataGathererRuleApplierProvider;
        private Provider<AkkaHttpStreamRuleApplier> akkaHttpStreamRuleApplierProvider;
        private Provider<ExitPointDelegateContainer> exitPointDelegateContainerProvider;
        private Provider<EntryPointDelegateContainer> entryPointDelegateContainerProvider;
        private Provider<BackendDataCache> backendDataCacheProvider;
        private Provider<BTOverflowCounter> bTOverflowCounterProvider;
        private Provider<BTLogger> bTLoggerProvider;
        private Provider<BTThresholdCalculator> bTThresholdCalculatorProvider;
        private Provider<ToggleNodePropertyHandler> toggleNodePropertyHandlerProvider;
        private Provider<BackendDiscoveryConfiguration> backendDiscoveryConfigurationProvider;
        private Provider<NewTransactionIdManager> newTransactionIdManagerProvider;
        private Provider<NewTransactionDelegate> newTransactionDelegateProvider;
        private Provider<ApiTransactionDelegate> apiTransactionDelegateProvider;
        private Provider<CrossAppMetricPropertyListener> crossAppMetricPropertyListenerProvider;
        private Provider<NettyUtils> nettyUtilsProvider;
        private Provider<UninstrumentedCodeDetector> uninstrumentedCodeDetectorProvider;
        private Provider<ExitPointStackReporter> exitPointStackReporterProvider;
        private Provider<TransientBtNodeProperty> transientBtNodePropertyProvider;
        private Provider<ExitPointRuleApplier> exitPointRuleApplierProvider;
        private Provider<InstanceCounterFactory> instanceCounterFactoryProvider;
        private Provider<InstanceCountingManagerHelper> instanceCountingManagerHelperProvider;
        private Provider<InterceptorHealthMediator> interceptorHealthMediatorProvider;
        private Provider<ServerTransactionReporter> serverTransactionReporterProvider;
        private Provider<ApiHttpNamingContextReflector> apiHttpNamingContextReflectorProvider;
        private Provider<ApiHttpResponseReflector> apiHttpResponseReflectorProvider;
        private Provider<InstrumentationSdkPluginRuleApplier> instrumentationSdkPluginRuleApplierProvider;
        private Provider<InstrumentationSdkPluginJarProcessor> instrumentationSdkPluginJarProcessorProvider;
        private Provider<AsyncTaskAnnouncementAssistant> asyncTaskAnnouncementAssistantProvider;
        private Provider<AsyncFlowSubscriptionTable> asyncFlowSubscriptionTableProvider;
        private Provider<ThreadCorrelationControl> threadCorrelationControlProvider;
        private Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider;
        private Provider<GlassfishJerseyInterceptor> glassfishJerseyInterceptorProvider;
        private Provider<NettyV4ExitRules> nettyV4ExitRulesProvider;
        private Provider<OSBPayloadGenerator> oSBPayloadGeneratorProvider;
        private Provider<OSBWebServiceEntryConfiguration> oSBWebServiceEntryConfigurationProvider;
        private Provider<Java11AsyncClientReflectorUtils> java11AsyncClientReflectorUtilsProvider;
        private Provider<MicronautHttpRequestReflector> micronautHttpRequestReflectorProvider;
        private Provider<MicronautHttpResponseReflector> micronautHttpResponseReflectorProvider;
        private Provider<MicronautHttpURIExtractor> micronautHttpURIExtractorProvider;
        private Provider<OkHttpUtils> okHttpUtilsProvider;
        private Provider<RxJava1Rules> rxJava1RulesProvider;
        private Provider<RxJava2Rules> rxJava2RulesProvider;
        private Provider<RxJavaConfiguration> rxJavaConfigurationProvider;
        private Provider<TranformationInfoCache> getTranformationInfoCacheProvider;
        private Provider<InstrumentationHandler> instrumentationHandlerProvider;
        private Provider<IEarlyRuleApplier> getEarlyRuleApplierProvider;
        private Provider<IBCIEngineMetricHolder> getBCIMetricHolderProvider;
        private Provider<IAgentDebugEventSenderBase> getDebugEventSenderProvider;
        private Provider<IMemoryLimitCheck> getMemoryLimitCheckProvider;
        private Provider<Java9ClassTransformerFactory> java9ClassTransformerFactoryProvider;
        private Provider<BootStrapClassLoaderProxy> getBootStrapClassLoaderProxyProvider;
        private Provider<POJODataGathererInterceptor> pOJODataGathererInterceptorProvider;
        private Provider<ExitCallRegistry> exitCallRegistryProvider;
        private Provider<CustomExternalCallDelegate> customExternalCallDelegateProvider;
        private Provider<AgentApiConfiguration> agentApiConfigurationProvider;
        private Provider<ApiCustomExitInterceptorsHolder> apiCustomExitInterceptorsHolderProvider;
        private Provider<ApiHttpExitInterceptorsHolder> apiHttpExitInterceptorsHolderProvider;
        private Provider<DebugActionReporter> debugActionReporterProvider;
        private Provider<CustomExitPointInterceptor> customExitPointInterceptorProvider;
        private Provider<CustomAsyncExitPointInterceptor> customAsyncExitPointInterceptorProvider;
        private Provider<CustomOOTBExitPointInterceptor> customOOTBExitPointInterceptorProvider;
        private Provider<TurboCustomExitPointInterceptor> turboCustomExitPointInterceptorProvider;
        private Provider<OSBGenericExitInterceptor> oSBGenericExitInterceptorProvider;
        private Provider<DataCollectorDispatch> dataCollectorDispatchProvider;
        private Provider<InfoPointDispatch> infoPointDispatchProvider;
        private Provider<GenericInterceptorDispatch> genericInterceptorDispatchProvider;
        private Provider<MidDataCollectorDispatch> midDataCollectorDispatchProvider;
        private Provider<EntryDispatch> entryDispatchProvider;
        private Provider<ExitDispatch> exitDispatchProvider;
        private Provider<AsyncExitStartDispatch> asyncExitStartDispatchProvider;
        private Provider<AsyncExitEndDispatch> asyncExitEndDispatchProvider;
        private Provider<AsyncExitInProcessProducer> asyncExitInProcessProducerProvider;
        private Provider<AsyncExitInProcessConsumer> asyncExitInProcessConsumerProvider;
        private Provider<SDKJarLoadArbiter> sDKJarLoadArbiterProvider;
        private Provider<JaxRsNamingScheme> jaxRsNamingSchemeProvider;
        private Provider<JaxRsMatcher> jaxRsMatcherProvider;
        private Provider<IClassTransformation> getClassTransformationProvider;
        private Provider<AnalyticsPojoDataGatherer> analyticsPojoDataGathererProvider;
        private Provider<CustomExternalCallExitInterceptor> customExternalCallExitInterceptorProvider;
        private Provider<SDKAsyncExitPointStartInterceptor> sDKAsyncExitPointStartInterceptorProvider;
        private Provider<CustomAsyncExternalCallExitInterceptor> customAsyncExternalCallExitInterceptorProvider;
        private Provider<SDKAsyncExitPointEndInterceptor> sDKAsyncExitPointEndInterceptorProvider;
        private Provider<AsyncSdkExitInProcessProducerInterceptor> asyncSdkExitInProcessProducerInterceptorProvider;
        private Provider<AsyncSdkExitInProcessConsumerInterceptor> asyncSdkExitInProcessConsumerInterceptorProvider;
        private Provider<ApiHttpExternalCallExitInterceptor> apiHttpExternalCallExitInterceptorProvider;
        private Provider<ApiAsyncHttpExternalCallExitInterceptor> apiAsyncHttpExternalCallExitInterceptorProvider;
        private Provider<ApiAsyncHttpExitPointEndInterceptor> apiAsyncHttpExitPointEndInterceptorProvider;
        private Provider<SDKDispatchUtil> sDKDispatchUtilProvider;
        private Provider<SDKAsyncExitBackendResolver> sDKAsyncExitBackendResolverProvider;

        private Provider<Akka220HeaderPropagationInterceptor> akka220HeaderPropagationInterceptorProvider;
        private Provider<AkkaExitPointInterceptor> akkaExitPointInterceptorProvider;
        @SuppressWarnings("rawtypes")
        private Provider akkaHttpCookieUtilProvider;
        private Provider<AkkaHttpStreamEntryCompletionInterceptor> akkaHttpStreamEntryCompletionInterceptorProvider;
        private Provider<AkkaLocalActorConsumerInterceptor> akkaLocalActorConsumerInterceptorProvider;
        private Provider<AkkaLocalActorProducerDataCollectorInterceptor> akkaLocalActorProducerDataCollectorInterceptorProvider;
        private Provider<AkkaMetricsReporter> akkaMetricsReporterProvider;
        private Provider<Apache42ConnectionPoolInterceptorHandler> apache42ConnectionPoolInterceptorHandlerProvider;
        private Provider<ApacheResourceInterceptorRuleApplier> apacheResourceInterceptorRuleApplierProvider;
        private Provider<ApacheResourcePoolNameConfig> apacheResourcePoolNameConfigProvider;
        private Provider<BTRegistrationChannel> bTRegistrationChannelProvider;
        private Provider<BackendRegistrationDelegate> backendRegistrationDelegateProvider;
        private Provider<BinaryRemotingEntryPointDelegate> binaryRemotingEntryPointDelegateProvider;
        private Provider<DB2RuleApplier> dB2RuleApplierProvider;
        private Provider<EJBEntryPointDelegate> eJBEntryPointDelegateProvider;
        private Provider<EJBNamingSchemeParser> eJBNamingSchemeParserProvider;
        private Provider<EJBRuleApplier> eJBRuleApplierProvider;
        private Provider<ErrorProcessor.EventCounter> eventCounterProvider;
        private Provider<FederationMetadataRegistrationDelegate> federationMetadataRegistrationDelegateProvider;
        private Provider<FederationMetadataRegistry> federationMetadataRegistryProvider;
        private Provider<ForkJoinTaskConsumer> forkJoinTaskConsumerProvider;
        private Provider<HTTPGetInputStreamConfiguration> hTTPGetInputStreamConfigurationProvider;
        private Provider<HeapShortageMonitor> heapShortageMonitorProvider;
        private Provider<IbmBpmSystemTaskEntryInterceptor> ibmBpmSystemTaskEntryInterceptorProvider;
        private Provider<IbmBpmSystemTaskTxnAcceptor> ibmBpmSystemTaskTxnAcceptorProvider;
        private Provider<IbmBpmUserTaskCoachConsumerInterceptor> ibmBpmUserTaskCoachConsumerInterceptorProvider;
        private Provider<IbmBpmUserTaskCoachEntryInterceptor> ibmBpmUserTaskCoachEntryInterceptorProvider;
        private Provider<IbmBpmUserTaskCoachReqResHolderInterceptor> ibmBpmUserTaskCoachReqResHolderInterceptorProvider;
        private Provider<IbmBpmUserTaskEndConsumerInterceptor> ibmBpmUserTaskEndConsumerInterceptorProvider;
        private Provider<IbmBpmUserTaskServiceActivityHolderInterceptor> ibmBpmUserTaskServiceActivityHolderInterceptorProvider;
        private Provider<IbmBpmUserTaskServiceConsumerInterceptor> ibmBpmUserTaskServiceConsumerInterceptorProvider;
        private Provider<IbmBpmUserTaskServiceEntryInterceptor> ibmBpmUserTaskServiceEntryInterceptorProvider;
        private Provider<IbmBpmUserTaskServiceMarkerInterceptor> ibmBpmUserTaskServiceMarkerInterceptorProvider;
        private Provider<IbmBpmUserTaskServiceProducerInterceptor> ibmBpmUserTaskServiceProducerInterceptorProvider;
        private Provider<IbmBpmUserTaskStartProducerInterceptor> ibmBpmUserTaskStartProducerInterceptorProvider;
        private Provider<InlineRetransformationHelper> inlineRetransformationHelperProvider;
        private Provider<InternalErrorMetricHolder> internalErrorMetricHolderProvider;
        private Provider<JDBCExitPointDelegate> jDBCExitPointDelegateProvider;
        private Provider<JDBCRulesApplier> jDBCRulesApplierProvider;
        private Provider<JMSEntryPointDelegate> jMSEntryPointDelegateProvider;
        private Provider<JMSEntryPointRuleApplier> jMSEntryPointRuleApplierProvider;
        private Provider<JMSNamingSchemeParser> jMSNamingSchemeParserProvider;
        private Provider<JNDILookupInterceptor> jNDILookupInterceptorProvider;
        private Provider<JRMPExitPointInterceptor> jRMPExitPointInterceptorProvider;
        private Provider<JavaResourceInterceptorRuleApplier> javaResourceInterceptorRuleApplierProvider;
        private Provider<JavaThreadPoolInterceptorHandler> javaThreadPoolInterceptorHandlerProvider;
        private Provider<JavaThreadPoolNameConfig> javaThreadPoolNameConfigProvider;
        private Provider<JaxRsCallableConsumerInterceptor> jaxRsCallableConsumerInterceptorProvider;
        private Provider<JaxRsCallableProducerInterceptor> jaxRsCallableProducerInterceptorProvider;
        private Provider<JettyHandlerDispatchConsumerInterceptor> jettyHandlerDispatchConsumerInterceptorProvider;
        private Provider<JettyReflector> jettyReflectorProvider;
        private Provider<JettyV9AsyncHttpExitEndInterceptor> jettyV9AsyncHttpExitEndInterceptorProvider;
        private Provider<LoggerMessageProcessor> loggerMessageProcessorProvider;
        private Provider<LoggerRuleApplier> loggerRuleApplierProvider;
        private Provider<MQExitPointDelegate> mQExitPointDelegateProvider;
        private Provider<MuleCorrelationRuleApplier> muleCorrelationRuleApplierProvider;
        private Provider<MuleHttpRequestReflector> muleHttpRequestReflectorProvider;
        private Provider<MuleHttpResponseReflector> muleHttpResponseReflectorProvider;
        private Provider<MuleMessageGUIDConfiguration> muleMessageGUIDConfigurationProvider;
        private Provider<MuleV41URIExtractor> muleV41URIExtractorProvider;
        private Provider<OSBSoapExitEndInterceptor> oSBSoapExitEndInterceptorProvider;
        private Provider<OSBSoapExitPointInterceptor> oSBSoapExitPointInterceptorProvider;
        private Provider<OSBSoapExitStartInterceptor> oSBSoapExitStartInterceptorProvider;
        private Provider<ObjectPoolLeaseCompletedInterceptor> objectPoolLeaseCompletedInterceptorProvider;
        private Provider<ObjectPoolLeaseInterceptor> objectPoolLeaseInterceptorProvider;
        private Provider<ObjectPoolReleaseInterceptor> objectPoolReleaseInterceptorProvider;
        private Provider<POJOEntryPointDelegate> pOJOEntryPointDelegateProvider;
        private Provider<POJONamingSchemeParser> pOJONamingSchemeParserProvider;
        private Provider<POJORuleApplier> pOJORuleApplierProvider;
        private Provider<PercentileMethodProperty> percentileMethodPropertyProvider;
        @SuppressWarnings("rawtypes")
        private Provider purgedApplicationDiagnosticDataProvider;
        private Provider<RMIConfiguration> rMIConfigurationProvider;
        private Provider<RMIRuleApplier> rMIRuleApplierProvider;
        private Provider<ReactorNettyExitRules> reactorNettyExitRulesProvider;
        private Provider<ReactorNettyHttpRequestReflector> reactorNettyHttpRequestReflectorProvider;
        private Provider<ReactorNettyHttpResponseReflector> reactorNettyHttpResponseReflectorProvider;
        private Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider;
        private Provider<ReactorNettyURIExtractor> reactorNettyURIExtractorProvider;
        @SuppressWarnings("rawtypes")
        private Provider registeredErrorRegistryProvider;
        private Provider<ResourceMetricHome> resourceMetricHomeProvider;
        private Provider<ResourceMonitorHelper> resourceMonitorHelperProvider;
        private Provider<ResourceMonitorServiceRuleApplier> resourceMonitorServiceRuleApplierProvider;
        private Provider<ResourcePoolNameDeterminer> resourcePoolNameDeterminerProvider;
        private Provider<SamplerRunner> samplerRunnerProvider;
        private Provider<Servlet3AsyncContextCompletionInterceptor> servlet3AsyncContextCompletionInterceptorProvider;
        private Provider<Servlet3AsyncDispatchConsumerInterceptor> servlet3AsyncDispatchConsumerInterceptorProvider;
        private Provider<Servlet3AsyncDispatchProducerInterceptor> servlet3AsyncDispatchProducerInterceptorProvider;
        private Provider<Servlet3AsyncEntryMarkerInterceptor> servlet3AsyncEntryMarkerInterceptorProvider;
        private Provider<Servlet3ConstructorArgs> servlet3ConstructorArgsProvider;
        private Provider<ServletEntryPointDelegate> servletEntryPointDelegateProvider;
        private Provider<ServletNamingSchemeParser> servletNamingSchemeParserProvider;
        private Provider<ServletRuleApplier> servletRuleApplierProvider;
        private Provider<ServletURIExtractor> servletURIExtractorProvider;
        private Provider<SpringBatchConfiguration> springBatchConfigurationProvider;
        private Provider<SpringBatchConstructorArgs> springBatchConstructorArgsProvider;
        private Provider<SpringBatchEntryInterceptor> springBatchEntryInterceptorProvider;
        @SuppressWarnings("rawtypes")
        private Provider springBatchTransactionAcceptorProvider;
        private Provider<SpringBeanEntryPointDelegate> springBeanEntryPointDelegateProvider;
        private Provider<SpringBeanNamingSchemeParser> springBeanNamingSchemeParserProvider;
        private Provider<SpringRMIClientCorrelationInterceptor> springRMIClientCorrelationInterceptorProvider;
        private Provider<SpringRuleApplier> springRuleApplierProvider;
        private Provider<SpringWSCorrelationUtil> springWSCorrelationUtilProvider;
        private Provider<StrutsActionNamingSchemeParser> strutsActionNamingSchemeParserProvider;
        private Provider<StrutsEntryPointDelegate> strutsEntryPointDelegateProvider;
        private Provider<StrutsRuleApplier> strutsRuleApplierProvider;
        private Provider<ThreadPoolAfterExecuteInterceptor> threadPoolAfterExecuteInterceptorProvider;
        private Provider<ThreadPoolBeforeExecuteInterceptor> threadPoolBeforeExecuteInterceptorProvider;
        private Provider<ThreadPoolExecuteInterceptor> threadPoolExecuteInterceptorProvider;
        private Provider<TibcoPayloadGenerator> tibcoPayloadGeneratorProvider;
        private Provider<TransformationLimiterConfig> transformationLimiterConfigProvider;
        private Provider<UndertowHttpRequestReflector> undertowHttpRequestReflectorProvider;
        private Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider;
        private Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider;
        private Provider<UndertowURIExtractor> undertowURIExtractorProvider;
        private Provider<ErrorProcessor.UnregisteredErrorRegistry> unregisteredErrorRegistryProvider;
        private Provider<VertxHttpURIExtractor> vertxHttpURIExtractorProvider;
        private Provider<VertxMessageEntryConfiguration> vertxMessageEntryConfigurationProvider;
        private Provider<VertxNettyHttpRequestReflector> vertxNettyHttpRequestReflectorProvider;
        private Provider<VertxNettyHttpResponseReflector> vertxNettyHttpResponseReflectorProvider;
        private Provider<WebServiceEntryPointDelegate> webServiceEntryPointDelegateProvider;
        private Provider<WebServiceEntryPointRuleApplier> webServiceEntryPointRuleApplierProvider;
        private Provider<WebServiceNamingSchemeParser> webServiceNamingSchemeParserProvider;

        private Provider<OkHttpClientRules> okHttpClientRulesProvider;
        private Provider<OkHttpRuleApplier> okHttpRuleApplierProvider;
        private Provider<OkHttpV3And4AsyncExitPointInterceptor> okHttpV3And4AsyncExitPointInterceptorProvider;
        private Provider<OkHttpV3AndV4AsyncExitStartInterceptor> okHttpV3AndV4AsyncExitStartInterceptorProvider;
        private Provider<OkHttpV3AndV4AsyncExitEndInterceptor> okHttpV3AndV4AsyncExitEndInterceptorProvider;
        private Provider<ClassInstanceCreationInterceptor> classInstanceCreationInterceptorProvider;
        private Provider<BoundedCollectionConfigManager> boundedCollectionConfigManagerProvider;
        private Provider<ReactiveStreamsConfiguration> reactiveStreamsConfigurationProvider;
        private Provider<ReactiveStreamsProducerInterceptor> reactiveStreamsProducerInterceptorProvider;
        private Provider<ReactiveStreamsConsumerInterceptor> reactiveStreamsConsumerInterceptorProvider;
        private ServiceComponentImpl(LifeCycleManager lifeCycleManagerParam) {
          this.lifeCycleManager = Preconditions.checkNotNull(lifeCycleManagerParam);
          this.classTransformationModule = new ClassTransformationModule();
          initialize();
          initialize2();
          initialize3();
          initialize4();
          initialize5();
          initialize6();
          initialize7();
          initialize8();
        }

        // providers that initialize2() and later read first, and the placeholders that break cycles
        private void initialize() {
            this.transactionMonitoringServiceProvider = new DelegateFactory<>();
            this.apiCustomExitInterceptorsHolderProvider = new DelegateFactory<>();
            this.activityInProcessProducerInterceptorProvider = new DelegateFactory<>();
            this.customExternalCallDelegateProvider = new DelegateFactory<>();
            this.apiTransactionDelegateProvider = new DelegateFactory<>();
            this.jMXMBeanHelperProvider = DoubleCheck.provider(JMXMBeanHelper_Factory.create(DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.webSphereMBeanServerCheckerProvider = DoubleCheck.provider(WebSphereMBeanServerChecker_Factory.create());
            this.noopClassLoaderProvider = DoubleCheck.provider(NoopClassLoaderProvider_Factory.create());
            this.getClassLoaderProvider = DoubleCheck.provider(LifeCycleManager_GetClassLoaderProviderFactory.create(lifeCycleManager, this.webSphereMBeanServerCheckerProvider, this.noopClassLoaderProvider));
            this.webSphereUtilProvider = DoubleCheck.provider(WebSphereUtil_Factory.create(this.getClassLoaderProvider, this.webSphereMBeanServerCheckerProvider));
            this.jMXDomainsFinderProvider = DoubleCheck.provider(JMXDomainsFinder_Factory.create(DaggerAgentKernelComponent.this.getInstallManagerProvider, this.webSphereUtilProvider));
            this.jMXTransientOperationsHandlerProvider = DoubleCheck.provider(JMXTransientOperationsHandler_Factory.create(DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, this.jMXMBeanHelperProvider, this.jMXDomainsFinderProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, this.webSphereUtilProvider));
            this.jMXServiceConfigProvider = DoubleCheck.provider(JMXServiceConfig_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.jMXMetricReporterHelperProvider = DoubleCheck.provider(JMXMetricReporterHelper_Factory.create(DaggerAgentKernelComponent.this.getMetricHandlerProvider, this.jMXServiceConfigProvider));
            this.getBCIEngineServiceProvider = DoubleCheck.provider(LifeCycleManager_GetBCIEngineServiceFactory.create(lifeCycleManager));
            this.getGlassfishLifecycleEventsRuleApplierProvider = DoubleCheck.provider(LifeCycleManager_GetGlassfishLifecycleEventsRuleApplierFactory.create(lifeCycleManager, this.getBCIEngineServiceProvider));
            this.getMemoryUsageProvider = DoubleCheck.provider(LifeCycleManager_GetMemoryUsageProviderFactory.create(lifeCycleManager));
            this.cPUUsageProvider = DoubleCheck.provider(CPUUsageProvider_Factory.create());
            this.jVMMetricReporterFactoryProvider = DoubleCheck.provider(JVMMetricReporterFactory_Factory.create(DaggerAgentKernelComponent.this.getMetricHandlerProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, DaggerAgentKernelComponent.this.getConfigurationChannelProvider, this.jMXServiceConfigProvider, this.getMemoryUsageProvider, DaggerAgentKernelComponent.this.getAgentDisableManagerProvider, this.cPUUsageProvider));
            this.jMXAttributeDefinitionCacheConfigProvider = DoubleCheck.provider(JMXAttributeDefinitionCacheConfig_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.jMXAttributeDefinitionFactoryProvider = DoubleCheck.provider(JMXAttributeDefinitionFactory_Factory.create(this.jMXAttributeDefinitionCacheConfigProvider));
            this.jMXMetricRuleFactoryProvider = DoubleCheck.provider(JMXMetricRuleFactory_Factory.create(this.jMXAttributeDefinitionFactoryProvider));
            this.jMXMetricRepositoryProvider = DoubleCheck.provider(JMXMetricRepository_Factory.create(this.jMXMetricReporterHelperProvider, this.jMXMetricRuleFactoryProvider, this.jMXDomainsFinderProvider));
            this.queryHandlerProvider = DoubleCheck.provider(QueryHandler_Factory.create(this.jMXServiceConfigProvider));
            this.managedObjectFactoryProvider = DoubleCheck.provider(ManagedObjectFactory_Factory.create(this.jMXServiceConfigProvider));
            this.jMXMetricValueUtilityProvider = DoubleCheck.provider(JMXMetricValueUtility_Factory.create());
            this.defaultJMXAttributeMetricReporterProvider = DoubleCheck.provider(DefaultJMXAttributeMetricReporter_Factory.create(MembersInjectors.noOp(), this.jMXMetricRepositoryProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, this.queryHandlerProvider, this.jMXMetricReporterHelperProvider, this.managedObjectFactoryProvider, this.jMXMBeanHelperProvider, this.jMXServiceConfigProvider, this.jMXDomainsFinderProvider, this.jMXMetricValueUtilityProvider));
            this.webSphereJMXAttributeMetricsReporterProvider = DoubleCheck.provider(WebSphereJMXAttributeMetricsReporter_Factory.create(MembersInjectors.noOp(), this.jMXMetricRepositoryProvider, this.jMXMetricReporterHelperProvider, this.jMXMBeanHelperProvider, this.jMXServiceConfigProvider, this.jMXDomainsFinderProvider, this.jMXMetricValueUtilityProvider, this.webSphereUtilProvider));
            this.webSpherePMIMetricsReporterProvider = DoubleCheck.provider(WebSpherePMIMetricsReporter_Factory.create(MembersInjectors.noOp(), this.jMXMetricRepositoryProvider, this.jMXMetricReporterHelperProvider, this.jMXServiceConfigProvider, this.jMXDomainsFinderProvider, this.jMXMetricValueUtilityProvider, this.webSphereUtilProvider));
            this.getAgentEventHandlerProvider = DoubleCheck.provider(LifeCycleManager_GetAgentEventHandlerFactory.create(lifeCycleManager, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, DaggerAgentKernelComponent.this.eventHandlerProvider));
            this.jMXEventGeneratorProvider = DoubleCheck.provider(JMXEventGenerator_Factory.create(this.managedObjectFactoryProvider, this.getAgentEventHandlerProvider));
            this.baseMBeanServerReporterProvider = DoubleCheck.provider(BaseMBeanServerReporter_Factory.create(this.jMXMetricReporterHelperProvider, this.jMXMetricRepositoryProvider, this.defaultJMXAttributeMetricReporterProvider, this.webSphereJMXAttributeMetricsReporterProvider, this.webSpherePMIMetricsReporterProvider, this.managedObjectFactoryProvider, this.jMXEventGeneratorProvider, this.jMXServiceConfigProvider, this.jMXDomainsFinderProvider, this.jMXMetricValueUtilityProvider));
            this.serverMBeanManagerProvider = DoubleCheck.provider(ServerMBeanManager_Factory.create(DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, DaggerAgentKernelComponent.this.getMetricHandlerProvider, this.baseMBeanServerReporterProvider, this.jMXMetricRepositoryProvider, DaggerAgentKernelComponent.this.getConfigurationChannelProvider, this.jMXServiceConfigProvider, this.jMXDomainsFinderProvider));
            this.jMXServiceProvider = DoubleCheck.provider(JMXService_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, this.jMXTransientOperationsHandlerProvider, this.jMXServiceConfigProvider, this.jMXMetricReporterHelperProvider, this.getGlassfishLifecycleEventsRuleApplierProvider, this.jVMMetricReporterFactoryProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, this.serverMBeanManagerProvider, this.jMXMetricRepositoryProvider, this.jMXMBeanHelperProvider, DaggerAgentKernelComponent.this.getInstallManagerProvider));
            this.bTDataLifecycleManagerProvider = DoubleCheck.provider(BTDataLifecycleManager_Factory.create());
            this.dynamicRulesManagerProvider = DoubleCheck.provider(DynamicRulesManager_Factory.create(DaggerAgentKernelComponent.this.getInstallManagerProvider));
            this.jVMClassLoadingInfoProvider = DoubleCheck.provider(JVMClassLoadingInfoProvider_Factory.create());
            this.getJava9UtilProvider = Java9Module_GetJava9UtilFactory.create(DaggerAgentKernelComponent.this.java9Module);
            this.tomcatVersionDeterminerProvider = DoubleCheck.provider(TomcatVersionDeterminer_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.bCIFixerServiceProvider = DoubleCheck.provider(BCIFixerService_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getInstrumentationProvider, this.getBCIEngineServiceProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, this.dynamicRulesManagerProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, this.jVMClassLoadingInfoProvider, this.getJava9UtilProvider, this.tomcatVersionDeterminerProvider));
            this.customRuleResolverProvider = DoubleCheck.provider(CustomRuleResolver_Factory.create(DaggerAgentKernelComponent.this.getInstallManagerProvider));
            this.debugInterceptorProvider = DoubleCheck.provider(DebugInterceptor_Factory.create(MembersInjectors.noOp(), this.getBCIEngineServiceProvider));
            this.customRuleApplierProvider = DoubleCheck.provider(CustomRuleApplier_Factory.create(this.bCIFixerServiceProvider, this.getBCIEngineServiceProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, this.customRuleResolverProvider, this.getJava9UtilProvider, this.debugInterceptorProvider));
            this.customExitPointDefinitionManagerProvider = DoubleCheck.provider(CustomExitPointDefinitionManager_Factory.create(this.getBCIEngineServiceProvider));
            @SuppressWarnings({"rawtypes", "unchecked"})
            DelegateFactory activityInProcessProducerInterceptorProviderDelegate = (DelegateFactory) this.activityInProcessProducerInterceptorProvider;
            this.activityInProcessProducerInterceptorProvider = DoubleCheck.provider(ActivityInProcessProducerInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider));
            activityInProcessProducerInterceptorProviderDelegate.setDelegatedProvider(this.activityInProcessProducerInterceptorProvider);
            this.activityProducerOutgoingCorrelationInterceptorProvider = DoubleCheck.provider(ActivityProducerOutgoingCorrelationInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider));
            this.activityProducerMultiExitInterceptorProvider = DoubleCheck.provider(ActivityProducerMultiExitInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider));
            this.asyncCorrelationADDRepositoryProvider = DoubleCheck.provider(AsyncCorrelationADDRepository_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, DaggerAgentKernelComponent.this.eventHandlerProvider, DaggerAgentKernelComponent.this.getConfigurationChannelProvider));
            this.activityInProcessConsumerInterceptorProvider = DoubleCheck.provider(ActivityInProcessConsumerInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.asyncCorrelationADDRepositoryProvider));
            this.activityConsumerReadStartTransactionInterceptorProvider = DoubleCheck.provider(ActivityConsumerReadStartTransactionInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider));
            this.activityMarkerInterceptorProvider = DoubleCheck.provider(ActivityMarkerInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider));
            this.activityConsumerReadInitTransactionInterceptorProvider = DoubleCheck.provider(ActivityConsumerReadInitTransactionInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider));
            this.activityLoopEntryPointInterceptorProvider = DoubleCheck.provider(ActivityLoopEntryPointInterceptor_Factory.create(MembersInjectors.noOp()));
            this.activityProcessingLoopInterceptorProvider = DoubleCheck.provider(ActivityProcessingLoopInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.asyncCorrelationADDRepositoryProvider));
            this.activityConsumerPOJOEntryPointInterceptorProvider = DoubleCheck.provider(ActivityConsumerPOJOEntryPointInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider));
            this.activityInterceptorContainerProvider = DoubleCheck.provider(ActivityInterceptorContainer_Factory.create(this.activityInProcessProducerInterceptorProvider, this.activityProducerOutgoingCorrelationInterceptorProvider, this.activityProducerMultiExitInterceptorProvider, this.activityInProcessConsumerInterceptorProvider, this.activityConsumerReadStartTransactionInterceptorProvider, this.activityMarkerInterceptorProvider, this.activityConsumerReadInitTransactionInterceptorProvider, this.activityLoopEntryPointInterceptorProvider, this.activityProcessingLoopInterceptorProvider, this.activityConsumerPOJOEntryPointInterceptorProvider));
            this.customActivityRuleApplierProvider = DoubleCheck.provider(CustomActivityRuleApplier_Factory.create(this.bCIFixerServiceProvider, this.getBCIEngineServiceProvider, DaggerAgentKernelComponent.this.getInstallManagerProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, this.customExitPointDefinitionManagerProvider, this.activityInterceptorContainerProvider, this.getJava9UtilProvider));
            this.eUMRuleApplierProvider = DoubleCheck.provider(EUMRuleApplier_Factory.create(this.getBCIEngineServiceProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, this.getJava9UtilProvider));
            this.getSnapshotServiceProvider = DoubleCheck.provider(LifeCycleManager_GetSnapshotServiceFactory.create(lifeCycleManager));
            this.asyncInstrumentationStrategyProvider = DoubleCheck.provider(AsyncInstrumentationStrategy_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.eTELatencyCorrelationPropertyProvider = DoubleCheck.provider(ETELatencyCorrelationProperty_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.eTELatencyCorrelationDelegatorProvider = DoubleCheck.provider(ETELatencyCorrelationDelegator_Factory.create(DaggerAgentKernelComponent.this.getConfigurationChannelProvider, this.eTELatencyCorrelationPropertyProvider));
            this.bTContextFactoryProvider = DoubleCheck.provider(BTContextFactory_Factory.create());
            this.threadLocalManagerProvider = DoubleCheck.provider(ThreadLocalManager_Factory.create(this.bTContextFactoryProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
            this.infoPointRateLimitManagerProvider = DoubleCheck.provider(InfoPointRateLimitManager_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
            this.informationPointConfigurationProvider = DoubleCheck.provider(InformationPointConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, this.infoPointRateLimitManagerProvider));
            this.infoPointRuleApplierProvider = DoubleCheck.provider(InfoPointRuleApplier_Factory.create(this.getBCIEngineServiceProvider, DaggerAgentKernelComponent.this.getKernelProvider, this.getJava9UtilProvider, this.infoPointRateLimitManagerProvider, this.informationPointConfigurationProvider));
            this.reaperBasedCPMLimiterRegistryProvider = DoubleCheck.provider(ReaperBasedCPMLimiterRegistry_Factory.create(DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
            this.jDBCConfigurationProvider = DoubleCheck.provider(JDBCConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, this.reaperBasedCPMLimiterRegistryProvider));
            this.datastax1ExitPointInterceptorProvider = DoubleCheck.provider(Datastax1ExitPointInterceptor_Factory.create(MembersInjectors.noOp(), this.jDBCConfigurationProvider));
            this.asyncExitADDRegInfoRegistryProvider = DoubleCheck.provider(AsyncExitADDRegInfoRegistry_Factory.create());
            this.aDDRegistrationChannelProvider = ADDRegistrationChannel_Factory.create(DaggerAgentKernelComponent.this.getConfigurationChannelProvider);
            this.asyncExitADDRegistrarProvider = DoubleCheck.provider(AsyncExitADDRegistrar_Factory.create(MembersInjectors.noOp(), this.aDDRegistrationChannelProvider, DaggerAgentKernelComponent.this.eventGenerationServiceFactoryProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
            this.datastax4ExitPointInterceptorProvider = DoubleCheck.provider(Datastax4ExitPointInterceptor_Factory.create(MembersInjectors.noOp(), this.asyncExitADDRegInfoRegistryProvider, this.asyncExitADDRegistrarProvider));
            this.debugActionReporterProvider = DoubleCheck.provider(DebugActionReporter_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getConfigurationChannelProvider));
            this.uninstrumentedCodeDetectorProvider = DoubleCheck.provider(UninstrumentedCodeDetector_Factory.create(this.debugActionReporterProvider));
            this.exitPointStackReporterProvider = DoubleCheck.provider(ExitPointStackReporter_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getConfigurationChannelProvider));
            this.transientBtNodePropertyProvider = DoubleCheck.provider(TransientBtNodeProperty_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.transientBTDiscoveryOperationsHandlerProvider = DoubleCheck.provider(TransientBTDiscoveryOperationsHandler_Factory.create(this.transactionMonitoringServiceProvider, DaggerAgentKernelComponent.this.getConfigurationChannelProvider, this.uninstrumentedCodeDetectorProvider, this.exitPointStackReporterProvider, this.transientBtNodePropertyProvider));
            this.netVizSocketEventUtilityProvider = DoubleCheck.provider(NetVizSocketEventUtility_Factory.create());
            this.netVizExitInfoRegistryProvider = DoubleCheck.provider(NetVizExitInfoRegistry_Factory.create(DaggerAgentKernelComponent.this.getConfigurationChannelProvider));
            this.socketEventManagerProvider = DoubleCheck.provider(SocketEventManager_Factory.create(this.threadLocalManagerProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.netVizExitNotificationHandlerProvider = DoubleCheck.provider(NetVizExitNotificationHandler_Factory.create(DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, this.netVizSocketEventUtilityProvider, this.netVizExitInfoRegistryProvider, this.socketEventManagerProvider));
            this.traceContextConfigurationProvider = DoubleCheck.provider(TraceContextConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.aFTEPConstructorArgsProvider = DoubleCheck.provider(AFTEPConstructorArgs_Factory.create(this.transactionMonitoringServiceProvider, this.transientBTDiscoveryOperationsHandlerProvider, this.netVizExitNotificationHandlerProvider, this.threadLocalManagerProvider, this.socketEventManagerProvider, this.traceContextConfigurationProvider));
            this.datastax4AsyncExitEndInterceptorProvider = DoubleCheck.provider(Datastax4AsyncExitEndInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncExitADDRegInfoRegistryProvider, this.asyncExitADDRegistrarProvider, this.jDBCConfigurationProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.customExitPointInterceptorProvider = DoubleCheck.provider(CustomExitPointInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.customExitPointDefinitionManagerProvider));
            this.customAsyncExitPointInterceptorProvider = DoubleCheck.provider(CustomAsyncExitPointInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.customExitPointDefinitionManagerProvider));
            this.customOOTBExitPointInterceptorProvider = DoubleCheck.provider(CustomOOTBExitPointInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.customExitPointDefinitionManagerProvider));
            this.turboExitPropertyListenerProvider = DoubleCheck.provider(TurboExitPropertyListener_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.turboCustomExitPointInterceptorProvider = DoubleCheck.provider(TurboCustomExitPointInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.customExitPointDefinitionManagerProvider, this.turboExitPropertyListenerProvider));
            this.oSBGenericExitConfigurationProvider = DoubleCheck.provider(OSBGenericExitConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.oSBGenericExitInterceptorProvider = DoubleCheck.provider(OSBGenericExitInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.customExitPointDefinitionManagerProvider, this.oSBGenericExitConfigurationProvider));
            this.exitPointRuleApplierProvider = DoubleCheck.provider(ExitPointRuleApplier_Factory.create(this.getBCIEngineServiceProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, this.customExitPointDefinitionManagerProvider, this.customExitPointInterceptorProvider, this.customAsyncExitPointInterceptorProvider, this.customOOTBExitPointInterceptorProvider, this.turboCustomExitPointInterceptorProvider, this.oSBGenericExitInterceptorProvider, this.turboExitPropertyListenerProvider));
            this.analyticsPojoDataGathererProvider = DoubleCheck.provider(AnalyticsPojoDataGatherer_Factory.create(MembersInjectors.noOp(), this.threadLocalManagerProvider));
            this.pOJODataGathererInterceptorProvider = DoubleCheck.provider(POJODataGathererInterceptor_Factory.create(MembersInjectors.noOp(), this.analyticsPojoDataGathererProvider));
            this.pOJODataGathererRuleApplierProvider = DoubleCheck.provider(POJODataGathererRuleApplier_Factory.create(this.getBCIEngineServiceProvider, this.pOJODataGathererInterceptorProvider));
            this.dataGathererConfigurationProvider = DoubleCheck.provider(DataGathererConfiguration_Factory.create(this.pOJODataGathererRuleApplierProvider));
            this.bTConfigUpdateHandlerProvider = DoubleCheck.provider(BTConfigUpdateHandler_Factory.create(this.dataGathererConfigurationProvider));
            this.crossAppMetricPropertyListenerProvider = DoubleCheck.provider(CrossAppMetricPropertyListener_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.serviceEndPointADDRegistrarProvider = DoubleCheck.provider(ServiceEndPointADDRegistrar_Factory.create(MembersInjectors.noOp(), this.aDDRegistrationChannelProvider, DaggerAgentKernelComponent.this.eventGenerationServiceFactoryProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
            this.serviceEndpointRegistryProvider = DoubleCheck.provider(ServiceEndpointRegistry_Factory.create(this.serviceEndPointADDRegistrarProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
            this.transactionConfigChannelProvider = DoubleCheck.provider(TransactionConfigChannel_Factory.create(this.transactionMonitoringServiceProvider, this.infoPointRuleApplierProvider, this.exitPointRuleApplierProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, this.dataGathererConfigurationProvider, DaggerAgentKernelComponent.this.getAgentDelegateProvider, this.bTConfigUpdateHandlerProvider, this.bCIFixerServiceProvider, this.crossAppMetricPropertyListenerProvider, this.serviceEndpointRegistryProvider));
            this.analyticsConfigStateProvider = DoubleCheck.provider(AnalyticsConfigState_Factory.create());
            this.currentSegmentDataProcessorHelperProvider = DoubleCheck.provider(CurrentSegmentDataProcessorHelper_Factory.create(this.transactionConfigChannelProvider, this.threadLocalManagerProvider, this.analyticsConfigStateProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.asyncTransactionUtilProvider = DoubleCheck.provider(AsyncTransactionUtil_Factory.create(this.transactionMonitoringServiceProvider, this.threadLocalManagerProvider, this.currentSegmentDataProcessorHelperProvider));
            this.heapOptimisationConfigurationProvider = DoubleCheck.provider(HeapOptimisationConfiguration_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.asyncPayloadContextMapProvider = DoubleCheck.provider(AsyncPayloadContextMap_Factory.create(this.asyncTransactionUtilProvider, this.heapOptimisationConfigurationProvider));
            this.commonEUMContextInterceptorProvider = DoubleCheck.provider(CommonEUMContextInterceptor_Factory.create(MembersInjectors.noOp(), this.asyncPayloadContextMapProvider));
            this.jettyEUMContextInterceptorProvider = DoubleCheck.provider(JettyEUMContextInterceptor_Factory.create(MembersInjectors.noOp(), this.asyncPayloadContextMapProvider));
            this.noArgsEUMContextInterceptorProvider = DoubleCheck.provider(NoArgsEUMContextInterceptor_Factory.create(MembersInjectors.noOp(), this.asyncPayloadContextMapProvider));
            this.dataPipelineConfigurationProvider = DoubleCheck.provider(DataPipelineConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.grpcPayloadGeneratorProvider = DoubleCheck.provider(GrpcPayloadGenerator_Factory.create());
            this.grpcRuleApplierProvider = DoubleCheck.provider(GrpcRuleApplier_Factory.create(this.getBCIEngineServiceProvider));
            this.grpcConfigurationProvider = DoubleCheck.provider(GrpcConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, this.grpcRuleApplierProvider));
            this.grpcTransactionAcceptorProvider = GrpcTransactionAcceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider);
            this.grpcReflectorUtilsProvider = DoubleCheck.provider(GrpcReflectorUtils_Factory.create());
            this.grpcAsyncEntryCompletionInterceptorProvider = DoubleCheck.provider(GrpcAsyncEntryCompletionInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncPayloadContextMapProvider, this.asyncTransactionUtilProvider, this.grpcConfigurationProvider));
            this.http4sExitRulesProvider = DoubleCheck.provider(Http4sExitRules_Factory.create());
            this.http4sExitRuleApplierProvider = DoubleCheck.provider(Http4sExitRuleApplier_Factory.create(this.getBCIEngineServiceProvider, this.http4sExitRulesProvider));
            this.http4sRequestReflectorProvider = DoubleCheck.provider(Http4sRequestReflector_Factory.create());
            this.http4sExitEndInterceptorProvider = DoubleCheck.provider(Http4sExitEndInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncExitADDRegistrarProvider, this.asyncExitADDRegInfoRegistryProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.synapseServerWorkerCorrelationInterceptorProvider = DoubleCheck.provider(SynapseServerWorkerCorrelationInterceptor_Factory.create(MembersInjectors.noOp(), this.traceContextConfigurationProvider));
            this.sqlCacheHolderProvider = DoubleCheck.provider(SqlCacheHolder_Factory.create(DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, this.threadLocalManagerProvider, this.jDBCConfigurationProvider));
            this.getMetricHandlerProvider = LifeCycleManager_GetMetricHandlerFactory.create(lifeCycleManager);
            this.playConfigurationProvider = DoubleCheck.provider(PlayConfiguration_Factory.create());
            this.akkaHttpStreamRuleApplierProvider = DoubleCheck.provider(AkkaHttpStreamRuleApplier_Factory.create(this.getBCIEngineServiceProvider));
            this.akkaHttpStreamConfigurationProvider = DoubleCheck.provider(AkkaHttpStreamConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, this.akkaHttpStreamRuleApplierProvider));
            this.nettyV4UtilsProvider = DoubleCheck.provider(NettyV4Utils_Factory.create(MembersInjectors.noOp()));
            this.nettyUtilsProvider = DoubleCheck.provider(NettyUtils_Factory.create());
            this.nettyV3RuleApplierProvider = DoubleCheck.provider(NettyV3RuleApplier_Factory.create(this.getBCIEngineServiceProvider, this.nettyUtilsProvider, this.asyncInstrumentationStrategyProvider));
            this.nettyV4EntryRuleApplierProvider = DoubleCheck.provider(NettyV4EntryRuleApplier_Factory.create(this.getBCIEngineServiceProvider, this.nettyV4UtilsProvider));
            this.nettyV4ExitRulesProvider = DoubleCheck.provider(NettyV4ExitRules_Factory.create(this.nettyV4UtilsProvider));
            this.nettyV4ExitRuleApplierProvider = DoubleCheck.provider(NettyV4ExitRuleApplier_Factory.create(this.getBCIEngineServiceProvider, this.nettyV4ExitRulesProvider));
            this.nettyConfigurationProvider = DoubleCheck.provider(NettyConfiguration_Factory.create(this.nettyV3RuleApplierProvider, this.nettyV4EntryRuleApplierProvider, this.nettyV4ExitRuleApplierProvider));
            this.nettyV3HttpRequestReflectorProvider = DoubleCheck.provider(NettyV3HttpRequestReflector_Factory.create(MembersInjectors.noOp(), this.nettyUtilsProvider));
            this.nettyHttpResponseReflectorProvider = DoubleCheck.provider(NettyHttpResponseReflector_Factory.create(MembersInjectors.noOp()));
            this.vertxHttpRuleApplierProvider = DoubleCheck.provider(VertxHttpRuleApplier_Factory.create(this.getBCIEngineServiceProvider, this.asyncInstrumentationStrategyProvider));
            this.jaxRsConfigurationProvider = DoubleCheck.provider(JaxRsConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.oSBRuleApplierProvider = DoubleCheck.provider(OSBRuleApplier_Factory.create(this.getBCIEngineServiceProvider));
            this.leakManagerProvider = DoubleCheck.provider(LeakManager_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.apiHttpNamingContextReflectorProvider = DoubleCheck.provider(ApiHttpNamingContextReflector_Factory.create());
            this.apiHttpHelperProvider = DoubleCheck.provider(ApiHttpHelper_Factory.create(this.apiHttpNamingContextReflectorProvider));
            this.apiHttpResponseReflectorProvider = DoubleCheck.provider(ApiHttpResponseReflector_Factory.create(MembersInjectors.noOp()));
            this.apiHttpEntryNamingProvider = DoubleCheck.provider(ApiHttpEntryNaming_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.apiHttpNamingContextReflectorProvider, this.apiHttpResponseReflectorProvider));
            this.agentSelfMonitoringManagerProvider = DoubleCheck.provider(AgentSelfMonitoringManager_Factory.create());
            this.activityInProcessConsumerConfigurationProvider = DoubleCheck.provider(ActivityInProcessConsumerConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.asyncCaptureSuppressionInterceptorProvider = DoubleCheck.provider(AsyncCaptureSuppressionInterceptor_Factory.create(MembersInjectors.noOp(), this.threadLocalManagerProvider));
            this.eSBRuleApplierProvider = DoubleCheck.provider(ESBRuleApplier_Factory.create(this.getBCIEngineServiceProvider, this.oSBRuleApplierProvider));
            this.nettyV3ExitInterceptorProvider = DoubleCheck.provider(NettyV3ExitInterceptor_Factory.create(MembersInjectors.noOp(), this.nettyConfigurationProvider, this.nettyV3HttpRequestReflectorProvider, this.nettyUtilsProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.nettyV3SslMethodInterceptorProvider = DoubleCheck.provider(NettyV3SslMethodInterceptor_Factory.create(MembersInjectors.noOp(), this.threadLocalManagerProvider));
            this.scalaRuleApplierProvider = DoubleCheck.provider(ScalaRuleApplier_Factory.create(this.getBCIEngineServiceProvider, this.playConfigurationProvider, this.asyncInstrumentationStrategyProvider, this.akkaHttpStreamConfigurationProvider));
            this.ningAsyncHttpExitEndInterceptorProvider = DoubleCheck.provider(NingAsyncHttpExitEndInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncExitADDRegistrarProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.java11AsyncClientReflectorUtilsProvider = DoubleCheck.provider(Java11AsyncClientReflectorUtils_Factory.create());
            this.java11AsyncClientExitEndInterceptorProvider = DoubleCheck.provider(Java11AsyncClientExitEndInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncExitADDRegInfoRegistryProvider, this.asyncExitADDRegistrarProvider, this.java11AsyncClientReflectorUtilsProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.deserializationWhitelistListenerProvider = DoubleCheck.provider(DeserializationWhitelistListener_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.mongoDBConfigurationProvider = DoubleCheck.provider(MongoDBConfiguration_Factory.create());
            this.mongoMaskerProvider = DoubleCheck.provider(MongoMasker_Factory.create());
            this.commandEventUtilProvider = DoubleCheck.provider(CommandEventUtil_Factory.create(this.jDBCConfigurationProvider, this.mongoDBConfigurationProvider, this.mongoMaskerProvider));
            this.mongoDBAddCommandListenerInterceptorProvider = DoubleCheck.provider(MongoDBAddCommandListenerInterceptor_Factory.create(MembersInjectors.noOp(), this.commandEventUtilProvider));
            this.mongoDBCommandStartListenerInterceptorProvider = DoubleCheck.provider(MongoDBCommandStartListenerInterceptor_Factory.create(MembersInjectors.noOp(), this.commandEventUtilProvider));
            this.mongoDBCommandSucceededListenerInterceptorProvider = DoubleCheck.provider(MongoDBCommandSucceededListenerInterceptor_Factory.create(MembersInjectors.noOp()));
            this.mongoDBAsyncExitEndInterceptorProvider = DoubleCheck.provider(MongoDBAsyncExitEndInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncExitADDRegInfoRegistryProvider, this.asyncExitADDRegistrarProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.mongoDBAsyncExitInterceptorProvider = DoubleCheck.provider(MongoDBAsyncExitInterceptor_Factory.create(MembersInjectors.noOp(), this.asyncExitADDRegistrarProvider, this.asyncExitADDRegInfoRegistryProvider, this.commandEventUtilProvider));
            this.netvizNettyStreamChannelWriteMethodInterceptorProvider = DoubleCheck.provider(NetvizNettyStreamChannelWriteMethodInterceptor_Factory.create(MembersInjectors.noOp(), this.netVizExitNotificationHandlerProvider));
            this.micronautAsyncHttpExitEndInterceptorProvider = DoubleCheck.provider(MicronautAsyncHttpExitEndInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncExitADDRegistrarProvider, this.asyncExitADDRegInfoRegistryProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.micronautHttpRequestReflectorProvider = DoubleCheck.provider(MicronautHttpRequestReflector_Factory.create());
            this.micronautSendHttpExitInterceptorProvider = DoubleCheck.provider(MicronautSendHttpExitInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncExitADDRegInfoRegistryProvider, this.asyncExitADDRegistrarProvider, this.micronautHttpRequestReflectorProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.micronautStreamHttpExitInterceptorProvider = DoubleCheck.provider(MicronautStreamHttpExitInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncExitADDRegInfoRegistryProvider, this.asyncExitADDRegistrarProvider, this.micronautHttpRequestReflectorProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.micronautHttpResponseReflectorProvider = DoubleCheck.provider(MicronautHttpResponseReflector_Factory.create(MembersInjectors.noOp()));
            this.micronautAsyncEntryCompletionInterceptorProvider = DoubleCheck.provider(MicronautAsyncEntryCompletionInterceptor_Factory.create(MembersInjectors.noOp(), this.asyncPayloadContextMapProvider, this.asyncTransactionUtilProvider, this.micronautHttpRequestReflectorProvider, this.micronautHttpResponseReflectorProvider, this.threadLocalManagerProvider));
            this.micronautAsyncEntryCompletionChunkInterceptorProvider = MicronautAsyncEntryCompletionChunkInterceptor_Factory.create(MembersInjectors.noOp(), this.asyncPayloadContextMapProvider, this.asyncTransactionUtilProvider, this.micronautHttpResponseReflectorProvider, this.threadLocalManagerProvider);
            this.micronautAsyncEntryCompletionErrorInterceptorProvider = DoubleCheck.provider(MicronautAsyncEntryCompletionErrorInterceptor_Factory.create(MembersInjectors.noOp(), this.asyncPayloadContextMapProvider, this.asyncTransactionUtilProvider));
            this.micronautHttpRuleApplierProvider = DoubleCheck.provider(MicronautHttpRuleApplier_Factory.create(this.getBCIEngineServiceProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, this.nettyConfigurationProvider));
            this.okHttpUtilsProvider = DoubleCheck.provider(OkHttpUtils_Factory.create());
            this.okHttpResponseTimeInterceptorProvider = DoubleCheck.provider(OkHttpResponseTimeInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.okHttpUtilsProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.dynamoDBInterceptorProvider = DoubleCheck.provider(DynamoDBInterceptor_Factory.create(MembersInjectors.noOp(), this.jDBCConfigurationProvider));
            this.datastaxExitPointInterceptorProvider = DoubleCheck.provider(DatastaxExitPointInterceptor_Factory.create(MembersInjectors.noOp(), this.jDBCConfigurationProvider));
            this.disablingHeaderReaderProvider = DoubleCheck.provider(DisablingHeaderReader_Factory.create(DaggerAgentKernelComponent.this.getConfigurationChannelProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.serviceEndpointDetectorProvider = DoubleCheck.provider(ServiceEndpointDetector_Factory.create(this.serviceEndpointRegistryProvider));
            this.openTelemetryModuleProvider = DoubleCheck.provider(OpenTelemetryModule_Factory.create());
            this.toggleNodePropertyHandlerProvider = DoubleCheck.provider(ToggleNodePropertyHandler_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.newTransactionIdManagerProvider = DoubleCheck.provider(NewTransactionIdManager_Factory.create());
            this.newTransactionDelegateProvider = DoubleCheck.provider(NewTransactionDelegate_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getConfigManagerProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, this.newTransactionIdManagerProvider, this.customExternalCallDelegateProvider, this.asyncCorrelationADDRepositoryProvider, this.asyncPayloadContextMapProvider, this.threadLocalManagerProvider, this.asyncTransactionUtilProvider, this.disablingHeaderReaderProvider, this.serviceEndpointDetectorProvider, this.transactionMonitoringServiceProvider));
            this.instanceCounterFactoryProvider = DoubleCheck.provider(InstanceCounterFactory_Factory.create());
            this.instanceCountingManagerHelperProvider = DoubleCheck.provider(InstanceCountingManagerHelper_Factory.create());
            this.sDKJarLoadArbiterProvider = DoubleCheck.provider(SDKJarLoadArbiter_Factory.create());
            this.instrumentationSdkPluginJarProcessorProvider = InstrumentationSdkPluginJarProcessor_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, this.getJava9UtilProvider, this.sDKJarLoadArbiterProvider);
            this.asyncTaskAnnouncementAssistantProvider = DoubleCheck.provider(AsyncTaskAnnouncementAssistant_Factory.create(DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
            this.asyncFlowSubscriptionTableProvider = DoubleCheck.provider(AsyncFlowSubscriptionTable_Factory.create(DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
            this.threadCorrelationControlProvider = DoubleCheck.provider(ThreadCorrelationControl_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.jaxRsNamingSchemeProvider = JaxRsNamingScheme_Factory.create(this.jaxRsConfigurationProvider);
            this.jaxRsMatcherProvider = DoubleCheck.provider(JaxRsMatcher_Factory.create(this.jaxRsNamingSchemeProvider));
            this.jaxRsTransactionAcceptorProvider = DoubleCheck.provider(JaxRsTransactionAcceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.jaxRsNamingSchemeProvider, this.jaxRsMatcherProvider));
            this.oSBPayloadGeneratorProvider = DoubleCheck.provider(OSBPayloadGenerator_Factory.create());
            this.micronautHttpURIExtractorProvider = DoubleCheck.provider(MicronautHttpURIExtractor_Factory.create(this.micronautHttpRequestReflectorProvider));
            this.rxJava1RulesProvider = DoubleCheck.provider(RxJava1Rules_Factory.create(this.asyncInstrumentationStrategyProvider));
            this.rxJava2RulesProvider = DoubleCheck.provider(RxJava2Rules_Factory.create(this.asyncInstrumentationStrategyProvider));
            this.getTranformationInfoCacheProvider = DoubleCheck.provider(LifeCycleManager_GetTranformationInfoCacheFactory.create(lifeCycleManager));
            this.getMemoryLimitCheckProvider = DoubleCheck.provider(LifeCycleManager_GetMemoryLimitCheckFactory.create(lifeCycleManager));
            this.getClassTransformationProvider = DoubleCheck.provider(ClassTransformationModule_GetClassTransformationFactory.create(classTransformationModule, DaggerAgentKernelComponent.this.getInstrumentationProvider, this.getBCIEngineServiceProvider, this.getAgentEventHandlerProvider, this.getMemoryLimitCheckProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
            this.instrumentationHandlerProvider = DoubleCheck.provider(InstrumentationHandler_Factory.create(this.getClassTransformationProvider, DaggerAgentKernelComponent.this.getAgentEnvironmentProvider));
            this.getEarlyRuleApplierProvider = DoubleCheck.provider(LifeCycleManager_GetEarlyRuleApplierFactory.create(lifeCycleManager));
            this.getBCIMetricHolderProvider = DoubleCheck.provider(LifeCycleManager_GetBCIMetricHolderFactory.create(lifeCycleManager, DaggerAgentKernelComponent.this.getMetricHandlerProvider));
            this.getDebugEventSenderProvider = DoubleCheck.provider(LifeCycleManager_GetDebugEventSenderFactory.create(lifeCycleManager));
            this.java9ClassTransformerFactoryProvider = DoubleCheck.provider(Java9ClassTransformerFactory_Factory.create());
            this.getBootStrapClassLoaderProxyProvider = LifeCycleManager_GetBootStrapClassLoaderProxyFactory.create(lifeCycleManager);
            @SuppressWarnings({"rawtypes", "unchecked"})
            DelegateFactory customExternalCallDelegateProviderDelegate = (DelegateFactory) this.customExternalCallDelegateProvider;
            this.customExternalCallDelegateProvider = DoubleCheck.provider(CustomExternalCallDelegate_Factory.create(MembersInjectors.noOp(), this.apiCustomExitInterceptorsHolderProvider));
            customExternalCallDelegateProviderDelegate.setDelegatedProvider(this.customExternalCallDelegateProvider);
            this.agentApiConfigurationProvider = DoubleCheck.provider(AgentApiConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.apiHttpExternalCallExitInterceptorProvider = DoubleCheck.provider(ApiHttpExternalCallExitInterceptor_Factory.create(MembersInjectors.noOp(), this.apiTransactionDelegateProvider, this.customExternalCallDelegateProvider, this.apiHttpHelperProvider));
            this.apiAsyncHttpExternalCallExitInterceptorProvider = DoubleCheck.provider(ApiAsyncHttpExternalCallExitInterceptor_Factory.create(MembersInjectors.noOp(), this.apiTransactionDelegateProvider, this.customExternalCallDelegateProvider, this.asyncExitADDRegInfoRegistryProvider, this.asyncExitADDRegistrarProvider, this.apiHttpHelperProvider));
            this.apiAsyncHttpExitPointEndInterceptorProvider = DoubleCheck.provider(ApiAsyncHttpExitPointEndInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncExitADDRegInfoRegistryProvider, this.asyncExitADDRegistrarProvider, this.customExternalCallDelegateProvider, this.apiHttpHelperProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.apiHttpExitInterceptorsHolderProvider = DoubleCheck.provider(ApiHttpExitInterceptorsHolder_Factory.create(this.apiHttpExternalCallExitInterceptorProvider, this.apiAsyncHttpExternalCallExitInterceptorProvider, this.apiAsyncHttpExitPointEndInterceptorProvider));
            this.dataCollectorDispatchProvider = DoubleCheck.provider(DataCollectorDispatch_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.getBCIEngineServiceProvider));
            this.infoPointDispatchProvider = DoubleCheck.provider(InfoPointDispatch_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getMetricHandlerProvider, this.getBCIEngineServiceProvider));
            this.genericInterceptorDispatchProvider = DoubleCheck.provider(GenericInterceptorDispatch_Factory.create(MembersInjectors.noOp(), this.getBCIEngineServiceProvider));
            this.midDataCollectorDispatchProvider = DoubleCheck.provider(MidDataCollectorDispatch_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.getBCIEngineServiceProvider));
            this.entryDispatchProvider = DoubleCheck.provider(EntryDispatch_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.getBCIEngineServiceProvider));
            this.exitDispatchProvider = DoubleCheck.provider(ExitDispatch_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.getBCIEngineServiceProvider));
            this.sDKDispatchUtilProvider = DoubleCheck.provider(SDKDispatchUtil_Factory.create(this.getBCIEngineServiceProvider));
            this.sDKAsyncExitBackendResolverProvider = DoubleCheck.provider(SDKAsyncExitBackendResolver_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider));
            this.asyncExitEndDispatchProvider = DoubleCheck.provider(AsyncExitEndDispatch_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncExitADDRegistrarProvider, this.asyncExitADDRegInfoRegistryProvider, this.sDKDispatchUtilProvider, this.sDKAsyncExitBackendResolverProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.asyncExitInProcessProducerProvider = DoubleCheck.provider(AsyncExitInProcessProducer_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.sDKDispatchUtilProvider));
            this.asyncExitInProcessConsumerProvider = DoubleCheck.provider(AsyncExitInProcessConsumer_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.asyncCorrelationADDRepositoryProvider, this.sDKDispatchUtilProvider));
            this.customExternalCallExitInterceptorProvider = DoubleCheck.provider(CustomExternalCallExitInterceptor_Factory.create(MembersInjectors.noOp(), this.apiTransactionDelegateProvider, this.customExternalCallDelegateProvider));
            this.customAsyncExternalCallExitInterceptorProvider = DoubleCheck.provider(CustomAsyncExternalCallExitInterceptor_Factory.create(MembersInjectors.noOp(), this.apiTransactionDelegateProvider, this.customExternalCallDelegateProvider, this.asyncExitADDRegInfoRegistryProvider, this.asyncExitADDRegistrarProvider));
            this.sDKAsyncExitPointEndInterceptorProvider = DoubleCheck.provider(SDKAsyncExitPointEndInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncExitADDRegInfoRegistryProvider, this.asyncExitADDRegistrarProvider, this.customExternalCallDelegateProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.asyncSdkExitInProcessProducerInterceptorProvider = DoubleCheck.provider(AsyncSdkExitInProcessProducerInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider));
            this.asyncSdkExitInProcessConsumerInterceptorProvider = DoubleCheck.provider(AsyncSdkExitInProcessConsumerInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.asyncCorrelationADDRepositoryProvider));
        }

        private void initialize2() {
            this.componentMetricReporterProvider = DoubleCheck.provider(ComponentMetricReporter_Factory.create(this.getMetricHandlerProvider,
                    DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.transactionMetricReporterProvider = DoubleCheck.provider(TransactionMetricReporter_Factory.create());
            this.applicationMetricReporterProvider = DoubleCheck.provider(ApplicationMetricReporter_Factory.create(DaggerAgentKernelComponent.this.getMetricHandlerProvider,
                    DaggerAgentKernelComponent.this.getConfigurationChannelProvider));
            this.axis2BackendResolverProvider = DoubleCheck.provider(Axis2BackendResolver_Factory.create(MembersInjectors.noOp()));
            this.axisBackendResolverProvider = DoubleCheck.provider(AxisBackendResolver_Factory.create(MembersInjectors.noOp()));
            this.cXFBackendResolverProvider = DoubleCheck.provider(CXFBackendResolver_Factory.create(MembersInjectors.noOp()));
            this.glueBackEndResolverProvider = DoubleCheck.provider(GlueBackEndResolver_Factory.create(MembersInjectors.noOp()));
            this.jAXWSRIBackEndResolverProvider = DoubleCheck.provider(JAXWSRIBackEndResolver_Factory.create(MembersInjectors.noOp()));
            this.oc4JWSBackendResolverProvider = DoubleCheck.provider(Oc4JWSBackendResolver_Factory.create(MembersInjectors.noOp()));
            this.springWebServiceBackendResolverProvider = DoubleCheck.provider(SpringWebServiceBackendResolver_Factory.create(MembersInjectors.noOp()));
            this.wASJAXRPCBackendResolverProvider = DoubleCheck.provider(WASJAXRPCBackendResolver_Factory.create(MembersInjectors.noOp()));
            this.wLSJAXRPCBackendResolverProvider = DoubleCheck.provider(WLSJAXRPCBackendResolver_Factory.create(MembersInjectors.noOp()));
            this.xFireBackendResolverProvider = DoubleCheck.provider(XFireBackendResolver_Factory.create(MembersInjectors.noOp()));
            this.grpcBackendResolverProvider = DoubleCheck.provider(GrpcBackendResolver_Factory.create(MembersInjectors.noOp()));
            this.webServiceExitPointDelegateProvider = DoubleCheck.provider(WebServiceExitPointDelegate_Factory.create(MembersInjectors.noOp(),
                    this.axis2BackendResolverProvider,
                    this.axisBackendResolverProvider,
                    this.cXFBackendResolverProvider,
                    this.glueBackEndResolverProvider,
                    this.jAXWSRIBackEndResolverProvider,
                    this.oc4JWSBackendResolverProvider,
                    this.springWebServiceBackendResolverProvider,
                    this.wASJAXRPCBackendResolverProvider,
                    this.wLSJAXRPCBackendResolverProvider,
                    this.xFireBackendResolverProvider,
                    this.grpcBackendResolverProvider));
            this.jRMPBackendResolverProvider = DoubleCheck.provider(JRMPBackendResolver_Factory.create(MembersInjectors.noOp()));
            this.rMIExitPointDelegateProvider = DoubleCheck.provider(RMIExitPointDelegate_Factory.create(MembersInjectors.noOp(), this.jRMPBackendResolverProvider));
            this.netVizSocketRuleApplierProvider = DoubleCheck.provider(NetVizSocketRuleApplier_Factory.create(this.getBCIEngineServiceProvider));
            this.netVizSocketConfigurationProvider = DoubleCheck.provider(NetVizSocketConfiguration_Factory.create(this.netVizSocketRuleApplierProvider,
                    DaggerAgentKernelComponent.this.getConfigManagerProvider,
                    this.netVizExitNotificationHandlerProvider));
            this.inlineTemplateManagerProvider = DoubleCheck.provider(InlineTemplateManager_Factory.create());
            this.javaSocketRuleApplierProvider = DoubleCheck.provider(JavaSocketRuleApplier_Factory.create(this.inlineTemplateManagerProvider, this.getBCIEngineServiceProvider));
            this.javaAgentSocketConfigurationProvider = DoubleCheck.provider(JavaAgentSocketConfiguration_Factory.create(this.javaSocketRuleApplierProvider,
                    DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.socketExitPointDelegateProvider = DoubleCheck.provider(SocketExitPointDelegate_Factory.create(MembersInjectors.noOp(),
                    this.netVizSocketConfigurationProvider,
                    this.javaAgentSocketConfigurationProvider));
            this.jDBCRuleSetsUtilityProvider = DoubleCheck.provider(JDBCRuleSetsUtility_Factory.create());
            this.sQLDataCollectorUtilProvider = DoubleCheck.provider(SQLDataCollectorUtil_Factory.create(this.jDBCConfigurationProvider, this.sqlCacheHolderProvider));
            this.preparedStatementInterceptorProvider = DoubleCheck.provider(PreparedStatementInterceptor_Factory.create(MembersInjectors.noOp(),
                    this.sQLDataCollectorUtilProvider));
            this.preparedStatementBindInterceptorProvider = DoubleCheck.provider(PreparedStatementBindInterceptor_Factory.create(MembersInjectors.noOp(),
                    this.sqlCacheHolderProvider,
                    this.dataGathererConfigurationProvider,
                    this.jDBCConfigurationProvider,
                    this.threadLocalManagerProvider));
            this.preparedStatementNullBindInterceptorProvider = DoubleCheck.provider(PreparedStatementNullBindInterceptor_Factory.create(MembersInjectors.noOp(),
                    this.sqlCacheHolderProvider,
                    this.jDBCConfigurationProvider));
            this.dBCamIntegrationPreparedStatementInterceptorProvider = DoubleCheck.provider(DBCamIntegrationPreparedStatementInterceptor_Factory.create(MembersInjectors.noOp(),
                    this.sQLDataCollectorUtilProvider));
            this.jDBCReflectorProvider = DoubleCheck.provider(JDBCReflector_Factory.create(this.sqlCacheHolderProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
            this.batchSqlQueryDetailStringUtilProvider = DoubleCheck.provider(BatchSqlQueryDetailStringUtil_Factory.create(this.jDBCConfigurationProvider));
            this.updateBatchInterceptorProvider = DoubleCheck.provider(UpdateBatchInterceptor_Factory.create(MembersInjectors.noOp(),
                    this.sqlCacheHolderProvider,
                    this.jDBCReflectorProvider,
                    this.jDBCConfigurationProvider,
                    DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider,
                    this.sQLDataCollectorUtilProvider,
                    this.batchSqlQueryDetailStringUtilProvider));
            this.jDBCInterceptorsContainerProvider = DoubleCheck.provider(JDBCInterceptorsContainer_Factory.create(this.preparedStatementInterceptorProvider,
                    this.preparedStatementBindInterceptorProvider,
                    this.preparedStatementNullBindInterceptorProvider,
                    this.dBCamIntegrationPreparedStatementInterceptorProvider,
                    this.updateBatchInterceptorProvider));
            this.dBSessionGrabberRegistryProvider = DoubleCheck.provider(DBSessionGrabberRegistry_Factory.create());
            jDBCRulesApplierProvider = DoubleCheck.provider(JDBCRulesApplier_Factory.create(this.jDBCRuleSetsUtilityProvider,
                    this.jDBCInterceptorsContainerProvider,
                    this.dBSessionGrabberRegistryProvider));
            dB2RuleApplierProvider = DoubleCheck.provider(DB2RuleApplier_Factory.create());
            jDBCExitPointDelegateProvider = DoubleCheck.provider(JDBCExitPointDelegate_Factory.create(MembersInjectors.noOp(),
                    jDBCRulesApplierProvider,
                    dB2RuleApplierProvider,
                    this.jDBCConfigurationProvider));
            mQReflectorProvider = DoubleCheck.provider(MQReflector_Factory.create());
            mQHostResolverProvider = DoubleCheck.provider(MQHostResolver_Factory.create(MembersInjectors.noOp(), mQReflectorProvider));
            mQExitPointDelegateProvider = DoubleCheck.provider(MQExitPointDelegate_Factory.create(MembersInjectors.noOp(), mQHostResolverProvider));
            exitPointDelegateContainerProvider = DoubleCheck.provider(ExitPointDelegateContainer_Factory.create(this.webServiceExitPointDelegateProvider,
                    this.rMIExitPointDelegateProvider,
                    this.socketExitPointDelegateProvider,
                    jDBCExitPointDelegateProvider,
                    mQExitPointDelegateProvider));
            pOJORuleApplierProvider = DoubleCheck.provider(POJORuleApplier_Factory.create(MembersInjectors.noOp(), this.getJava9UtilProvider));
            pOJONamingSchemeParserProvider = DoubleCheck.provider(POJONamingSchemeParser_Factory.create());
            pOJOEntryPointDelegateProvider = DoubleCheck.provider(POJOEntryPointDelegate_Factory.create(MembersInjectors.noOp(),
                    transactionMonitoringServiceProvider,
                    pOJORuleApplierProvider,
                    pOJONamingSchemeParserProvider));
            rMIConfigurationProvider = RMIConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider);
            disablingHeaderGeneratorProvider = DoubleCheck.provider(DisablingHeaderGenerator_Factory.create(DaggerAgentKernelComponent.this.getConfigurationChannelProvider,
                    DaggerAgentKernelComponent.this.getConfigManagerProvider));
            txCorrelatorProvider = DoubleCheck.provider(TxCorrelator_Factory.create(DaggerAgentKernelComponent.this.getConfigurationChannelProvider,
                    disablingHeaderGeneratorProvider));
            springRMIClientCorrelationInterceptorProvider = DoubleCheck.provider(SpringRMIClientCorrelationInterceptor_Factory.create(MembersInjectors.noOp(),
                    txCorrelatorProvider));
            jRMPExitPointInterceptorProvider = DoubleCheck.provider(JRMPExitPointInterceptor_Factory.create(MembersInjectors.noOp(), rMIConfigurationProvider, this.jRMPBackendResolverProvider));
            rMIRuleApplierProvider = DoubleCheck.provider(RMIRuleApplier_Factory.create(rMIConfigurationProvider,
                    springRMIClientCorrelationInterceptorProvider,
                    jRMPExitPointInterceptorProvider));
            eJBRuleApplierProvider = DoubleCheck.provider(EJBRuleApplier_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getConfigManagerProvider));
            eJBNamingSchemeParserProvider = DoubleCheck.provider(EJBNamingSchemeParser_Factory.create());
            eJBEntryPointDelegateProvider = DoubleCheck.provider(EJBEntryPointDelegate_Factory.create(MembersInjectors.noOp(),
                    transactionMonitoringServiceProvider,
                    rMIRuleApplierProvider,
                    eJBRuleApplierProvider,
                    eJBNamingSchemeParserProvider));
            webServiceEntryPointRuleApplierProvider = DoubleCheck.provider(WebServiceEntryPointRuleApplier_Factory.create(MembersInjectors.noOp()));
            webServiceNamingSchemeParserProvider = DoubleCheck.provider(WebServiceNamingSchemeParser_Factory.create());
            webServiceEntryPointDelegateProvider = DoubleCheck.provider(WebServiceEntryPointDelegate_Factory.create(MembersInjectors.noOp(),
                    transactionMonitoringServiceProvider,
                    webServiceEntryPointRuleApplierProvider,
                    webServiceNamingSchemeParserProvider));
            infinispanConfigurationProvider = DoubleCheck.provider(InfinispanConfiguration_Factory.create());
            servletRuleApplierProvider = DoubleCheck.provider(ServletRuleApplier_Factory.create(MembersInjectors.noOp(), infinispanConfigurationProvider));
            servletNamingSchemeParserProvider = DoubleCheck.provider(ServletNamingSchemeParser_Factory.create());
            servletEntryPointDelegateProvider = DoubleCheck.provider(ServletEntryPointDelegate_Factory.create(MembersInjectors.noOp(),
                    transactionMonitoringServiceProvider,
                    servletRuleApplierProvider,
                    servletNamingSchemeParserProvider,
                    this.traceContextConfigurationProvider));
            strutsRuleApplierProvider = DoubleCheck.provider(StrutsRuleApplier_Factory.create(MembersInjectors.noOp()));
            strutsActionNamingSchemeParserProvider = DoubleCheck.provider(StrutsActionNamingSchemeParser_Factory.create());
            strutsEntryPointDelegateProvider = DoubleCheck.provider(StrutsEntryPointDelegate_Factory.create(MembersInjectors.noOp(),
                    transactionMonitoringServiceProvider,
                    strutsRuleApplierProvider,
                    strutsActionNamingSchemeParserProvider));
            jMSEntryPointRuleApplierProvider = DoubleCheck.provider(JMSEntryPointRuleApplier_Factory.create(MembersInjectors.noOp()));
            jMSNamingSchemeParserProvider = DoubleCheck.provider(JMSNamingSchemeParser_Factory.create());
            jMSEntryPointDelegateProvider = DoubleCheck.provider(JMSEntryPointDelegate_Factory.create(MembersInjectors.noOp(),
                    transactionMonitoringServiceProvider,
                    jMSEntryPointRuleApplierProvider,
                    jMSNamingSchemeParserProvider,
                    this.traceContextConfigurationProvider));
            springRuleApplierProvider = DoubleCheck.provider(SpringRuleApplier_Factory.create(MembersInjectors.noOp()));
            springBeanNamingSchemeParserProvider = DoubleCheck.provider(SpringBeanNamingSchemeParser_Factory.create());
            springBeanEntryPointDelegateProvider = DoubleCheck.provider(SpringBeanEntryPointDelegate_Factory.create(MembersInjectors.noOp(),
                    transactionMonitoringServiceProvider,
                    springRuleApplierProvider,
                    springBeanNamingSchemeParserProvider));
            binaryRemotingEntryPointDelegateProvider = DoubleCheck.provider(BinaryRemotingEntryPointDelegate_Factory.create(MembersInjectors.noOp(),
                    transactionMonitoringServiceProvider));
            entryPointDelegateContainerProvider = DoubleCheck.provider(EntryPointDelegateContainer_Factory.create(pOJOEntryPointDelegateProvider,
                    eJBEntryPointDelegateProvider,
                    webServiceEntryPointDelegateProvider,
                    servletEntryPointDelegateProvider,
                    strutsEntryPointDelegateProvider,
                    jMSEntryPointDelegateProvider,
                    springBeanEntryPointDelegateProvider,
                    binaryRemotingEntryPointDelegateProvider));
            getMBeanRegistrationManagerProvider = DoubleCheck.provider(LifeCycleManager_GetMBeanRegistrationManagerFactory.create(lifeCycleManager,
                    this.jMXServiceConfigProvider,
                    DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
            devModeConfigProvider = DoubleCheck.provider(DevModeConfig_Factory.create(MembersInjectors.noOp(), DaggerAgentKernelComponent.this.getConfigManagerProvider));
            backendDataCacheProvider = DoubleCheck.provider(BackendDataCache_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            bTOverflowCounterProvider = DoubleCheck.provider(BTOverflowCounter_Factory.create(this.getMetricHandlerProvider,
                    DaggerAgentKernelComponent.this.eventHandlerProvider,
                    DaggerAgentKernelComponent.this.getConfigManagerProvider,
                    DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
            bTLoggerProvider = DoubleCheck.provider(BTLogger_Factory.create(DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
            exitCallRegistryProvider = DoubleCheck.provider(ExitCallRegistry_Factory.create(DaggerAgentKernelComponent.this.eventHandlerProvider,
                    DaggerAgentKernelComponent.this.getConfigManagerProvider,
                    bTOverflowCounterProvider));
            backendRegistrationDelegateProvider = DoubleCheck.provider(BackendRegistrationDelegate_Factory.create(exitCallRegistryProvider));
            federationMetadataRegistryProvider = DoubleCheck.provider(FederationMetadataRegistry_Factory.create());
            federationMetadataRegistrationDelegateProvider = DoubleCheck.provider(FederationMetadataRegistrationDelegate_Factory.create(federationMetadataRegistryProvider));
            bTRegistrationChannelProvider = DoubleCheck.provider(BTRegistrationChannel_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider,
                    this.getMetricHandlerProvider,
                    backendRegistrationDelegateProvider,
                    federationMetadataRegistrationDelegateProvider));
            bTThresholdCalculatorProvider = DoubleCheck.provider(BTThresholdCalculator_Factory.create(DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider,
                    DaggerAgentKernelComponent.this.getConfigManagerProvider,
                    this.heapOptimisationConfigurationProvider));
            percentileMethodPropertyProvider = DoubleCheck.provider(PercentileMethodProperty_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            businessTransactionRegistryProvider = DoubleCheck.provider(BusinessTransactionRegistry_Factory.create(MembersInjectors.noOp(),
                    DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider,
                    DaggerAgentKernelComponent.this.getConfigManagerProvider,
                    this.getMetricHandlerProvider,
                    DaggerAgentKernelComponent.this.getAgentDelegateProvider,
                    DaggerAgentKernelComponent.this.eventHandlerProvider,
                    bTLoggerProvider,
                    exitCallRegistryProvider,
                    backendRegistrationDelegateProvider,
                    federationMetadataRegistrationDelegateProvider,
                    bTRegistrationChannelProvider,
                    bTOverflowCounterProvider,
                    bTThresholdCalculatorProvider,
                    this.bTConfigUpdateHandlerProvider,
                    percentileMethodPropertyProvider));
            generatedClassCheckerProvider = DoubleCheck.provider(GeneratedClassChecker_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider));
            stackTraceHelperProvider = DoubleCheck.provider(StackTraceHelper_Factory.create(MembersInjectors.noOp(), generatedClassCheckerProvider));
            // placeholder that breaks the cycle between the error monitor and the HTTP error code reporter
            errorMonitorProvider = new DelegateFactory<>();
            hTTPErrorCodeReporterProvider = DoubleCheck.provider(HTTPErrorCodeReporter_Factory.create(errorMonitorProvider,
                    transactionMonitoringServiceProvider,
                    DaggerAgentKernelComponent.this.getConfigurationChannelProvider,
                    DaggerAgentKernelComponent.this.getDataScrubberProvider));
            stackTraceErrorObjectFactoryProvider = DoubleCheck.provider(StackTraceErrorObjectFactory_Factory.create(stackTraceHelperProvider));
            internalErrorMetricHolderProvider = InternalErrorMetricHolder_Factory.create(DaggerAgentKernelComponent.this.metricGenerationServiceFactoryProvider);
            eventCounterProvider = DoubleCheck.provider(ErrorProcessor_EventCounter_Factory.create());
            unregisteredErrorRegistryProvider = DoubleCheck.provider(ErrorProcessor_UnregisteredErrorRegistry_Factory.create());
            registeredErrorRegistryProvider = DoubleCheck.provider(ErrorProcessor_RegisteredErrorRegistry_Factory.create());
            purgedApplicationDiagnosticDataProvider = DoubleCheck.provider(ErrorProcessor_PurgedApplicationDiagnosticData_Factory.create());
            errorProcessorProvider = DoubleCheck.provider(ErrorProcessor_Factory.create(this.aDDRegistrationChannelProvider,
                    DaggerAgentKernelComponent.this.eventGenerationServiceFactoryProvider,
                    transactionMonitoringServiceProvider,
                    DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider,
                    hTTPErrorCodeReporterProvider,
                    stackTraceErrorObjectFactoryProvider,
                    internalErrorMetricHolderProvider,
                    eventCounterProvider,
                    unregisteredErrorRegistryProvider,
                    registeredErrorRegistryProvider,
                    purgedApplicationDiagnosticDataProvider));
            loggerMessageProcessorProvider = DoubleCheck.provider(LoggerMessageProcessor_Factory.create(this.aDDRegistrationChannelProvider,
                    errorProcessorProvider,
                    DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
            errorRegistryProvider = DoubleCheck.provider(ErrorRegistry_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider,
                    DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider,
                    errorProcessorProvider,
                    loggerMessageProcessorProvider,
                    transactionMonitoringServiceProvider));
            loggerRuleApplierProvider = DoubleCheck.provider(LoggerRuleApplier_Factory.create(this.getBCIEngineServiceProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider));
            @SuppressWarnings("rawtypes") DelegateFactory errorMonitorProviderDelegate = (DelegateFactory) errorMonitorProvider;
            errorMonitorProvider = DoubleCheck.provider(ErrorMonitor_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider,
                    stackTraceHelperProvider,
                    hTTPErrorCodeReporterProvider,
                    errorRegistryProvider,
                    loggerRuleApplierProvider));
            errorMonitorProviderDelegate.setDelegatedProvider(errorMonitorProvider);
            interceptorHealthMediatorProvider = DoubleCheck.provider(InterceptorHealthMediator_Factory.create(this.getBCIEngineServiceProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider));
            serverTransactionReporterProvider = DoubleCheck.provider(ServerTransactionReporter_Factory.create(this.applicationMetricReporterProvider,
                    this.componentMetricReporterProvider,
                    this.transactionMetricReporterProvider,
                    bTThresholdCalculatorProvider,
                    this.eTELatencyCorrelationDelegatorProvider,
                    DaggerAgentKernelComponent.this.getConfigManagerProvider));
        }

        // providers built on initialize2()'s ones that initialize4() to initialize6() read
        private void initialize3() {
            this.topBackendsProcessorProvider = DoubleCheck.provider(TopBackendsProcessor_Factory.create(DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, DaggerAgentKernelComponent.this.getConfigurationChannelProvider, this.devModeConfigProvider, this.jDBCConfigurationProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.aTEPConstructorArgsProvider = DoubleCheck.provider(ATEPConstructorArgs_Factory.create(this.transactionMonitoringServiceProvider, DaggerAgentKernelComponent.this.getAgentPropertiesProvider, this.topBackendsProcessorProvider, this.traceContextConfigurationProvider));
            this.datastax4AsyncExitStartInterceptorProvider = DoubleCheck.provider(Datastax4AsyncExitStartInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider));
            this.filterInterceptorProvider = DoubleCheck.provider(FilterInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.jRubyFilterInterceptorProvider = DoubleCheck.provider(JRubyFilterInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.grpcEntryInterceptorProvider = DoubleCheck.provider(GrpcEntryInterceptor_Factory.create(MembersInjectors.noOp(), this.grpcPayloadGeneratorProvider, this.aTEPConstructorArgsProvider, this.grpcConfigurationProvider, this.grpcTransactionAcceptorProvider, this.grpcReflectorUtilsProvider));
            this.grpcClientExitInterceptorProvider = DoubleCheck.provider(GrpcClientExitInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncExitADDRegistrarProvider, this.asyncExitADDRegInfoRegistryProvider, this.txCorrelatorProvider, this.grpcBackendResolverProvider, this.grpcReflectorUtilsProvider, this.grpcConfigurationProvider));
            this.grpcAsyncExitStartInterceptorProvider = DoubleCheck.provider(GrpcAsyncExitStartInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider, this.grpcConfigurationProvider));
            this.grpcAsyncExitEndInterceptorProvider = DoubleCheck.provider(GrpcAsyncExitEndInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncExitADDRegistrarProvider, this.asyncExitADDRegInfoRegistryProvider, this.grpcBackendResolverProvider, this.grpcConfigurationProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.http4sExitInterceptorProvider = DoubleCheck.provider(Http4sExitInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncExitADDRegInfoRegistryProvider, this.txCorrelatorProvider, this.asyncExitADDRegistrarProvider, this.http4sRequestReflectorProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.http4sExitStartInterceptorProvider = DoubleCheck.provider(Http4sExitStartInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider, this.http4sRequestReflectorProvider));
            this.muleHTTPServerCorrelationInterceptorProvider = DoubleCheck.provider(MuleHTTPServerCorrelationInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.segmentManagerProvider = DoubleCheck.provider(SegmentManager_Factory.create(this.asyncInstrumentationStrategyProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, this.interceptorHealthMediatorProvider, this.serverTransactionReporterProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.backendDiscoveryConfigurationProvider = DoubleCheck.provider(BackendDiscoveryConfiguration_Factory.create(this.exitCallRegistryProvider));
            @SuppressWarnings({"rawtypes", "unchecked"})
            DelegateFactory transactionMonitoringServiceProviderDelegate = (DelegateFactory) this.transactionMonitoringServiceProvider;
            this.transactionMonitoringServiceProvider = DoubleCheck.provider(TransactionMonitoringService_Factory.create(DaggerAgentKernelComponent.this.getAgentDelegateProvider, this.bTDataLifecycleManagerProvider, this.customRuleApplierProvider, this.customActivityRuleApplierProvider, this.eUMRuleApplierProvider, this.asyncCorrelationADDRepositoryProvider, this.getSnapshotServiceProvider, this.getBCIEngineServiceProvider, this.bCIFixerServiceProvider, this.dynamicRulesManagerProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, this.asyncInstrumentationStrategyProvider, DaggerAgentKernelComponent.this.getAgentPropertiesProvider, this.eTELatencyCorrelationDelegatorProvider, this.asyncPayloadContextMapProvider, this.sqlCacheHolderProvider, this.componentMetricReporterProvider, this.transactionMetricReporterProvider, this.applicationMetricReporterProvider, this.transactionConfigChannelProvider, this.getAgentEventHandlerProvider, this.exitPointDelegateContainerProvider, this.inlineTemplateManagerProvider, this.entryPointDelegateContainerProvider, this.getMBeanRegistrationManagerProvider, DaggerAgentKernelComponent.this.getAgentDisableManagerProvider, this.devModeConfigProvider, this.backendDataCacheProvider, DaggerAgentKernelComponent.this.eventHandlerProvider, this.getMetricHandlerProvider, this.bTOverflowCounterProvider, this.businessTransactionRegistryProvider, this.bTLoggerProvider, this.bTThresholdCalculatorProvider, this.errorMonitorProvider, this.threadLocalManagerProvider, this.segmentManagerProvider, this.analyticsConfigStateProvider, this.currentSegmentDataProcessorHelperProvider, this.toggleNodePropertyHandlerProvider, this.backendDiscoveryConfigurationProvider, this.socketEventManagerProvider, this.newTransactionIdManagerProvider, this.newTransactionDelegateProvider, this.apiTransactionDelegateProvider, this.crossAppMetricPropertyListenerProvider, this.serviceEndpointRegistryProvider, this.agentSelfMonitoringManagerProvider));
            transactionMonitoringServiceProviderDelegate.setDelegatedProvider(this.transactionMonitoringServiceProvider);
            this.objectRegistryProvider = DoubleCheck.provider(ObjectRegistry_Factory.create(DaggerAgentKernelComponent.this.getConfigurationChannelProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, this.getBCIEngineServiceProvider, DaggerAgentKernelComponent.this.getKernelProvider, DaggerAgentKernelComponent.this.eventGenerationServiceFactoryProvider, DaggerAgentKernelComponent.this.getInstrumentationProvider, this.leakManagerProvider, this.aDDRegistrationChannelProvider, this.applicationMetricReporterProvider));
            this.instanceCountingManagerProvider = DoubleCheck.provider(InstanceCountingManager_Factory.create(DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, this.objectRegistryProvider, this.instanceCounterFactoryProvider, this.instanceCountingManagerHelperProvider));
            this.ningAsyncHttpExitInterceptorProvider = DoubleCheck.provider(NingAsyncHttpExitInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider, this.asyncExitADDRegInfoRegistryProvider, this.asyncExitADDRegistrarProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.ningAsyncHttpExitStartInterceptorProvider = DoubleCheck.provider(NingAsyncHttpExitStartInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider));
            this.ningAsyncHttpRuleApplierProvider = DoubleCheck.provider(NingAsyncHttpRuleApplier_Factory.create(this.getBCIEngineServiceProvider, this.ningAsyncHttpExitInterceptorProvider, this.ningAsyncHttpExitStartInterceptorProvider, this.ningAsyncHttpExitEndInterceptorProvider));
            this.openTracingNotificationHandlerProvider = DoubleCheck.provider(OpenTracingNotificationHandler_Factory.create(this.scalaRuleApplierProvider, this.ningAsyncHttpRuleApplierProvider));
            this.asyncExitStartDispatchProvider = DoubleCheck.provider(AsyncExitStartDispatch_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.txCorrelatorProvider, this.asyncExitADDRegistrarProvider, this.asyncExitADDRegInfoRegistryProvider, this.sDKDispatchUtilProvider, this.sDKAsyncExitBackendResolverProvider, this.openTelemetryModuleProvider));
            this.instrumentationSdkPluginRuleApplierProvider = DoubleCheck.provider(InstrumentationSdkPluginRuleApplier_Factory.create(this.getBCIEngineServiceProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, this.dataCollectorDispatchProvider, this.infoPointDispatchProvider, this.genericInterceptorDispatchProvider, this.midDataCollectorDispatchProvider, this.entryDispatchProvider, this.exitDispatchProvider, this.asyncExitStartDispatchProvider, this.asyncExitEndDispatchProvider, this.asyncExitInProcessProducerProvider, this.asyncExitInProcessConsumerProvider));
            this.instrumentationSdkPluginManagerProvider = DoubleCheck.provider(InstrumentationSdkPluginManager_Factory.create(this.instrumentationSdkPluginRuleApplierProvider, this.instrumentationSdkPluginJarProcessorProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, DaggerAgentKernelComponent.this.getInstallManagerProvider));
            this.servletInterceptorProvider = DoubleCheck.provider(ServletInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider));
            this.asyncFlowSubscriptionBeginInterceptorProvider = DoubleCheck.provider(AsyncFlowSubscriptionBeginInterceptor_Factory.create(MembersInjectors.noOp(), this.segmentManagerProvider, this.transactionMonitoringServiceProvider, this.asyncTaskAnnouncementAssistantProvider, this.asyncFlowSubscriptionTableProvider));
            this.asyncFlowSubscriptionCancellationInterceptorProvider = DoubleCheck.provider(AsyncFlowSubscriptionCancellationInterceptor_Factory.create(MembersInjectors.noOp(), this.segmentManagerProvider, this.asyncFlowSubscriptionTableProvider));
            this.asyncFlowSubscriptionEndInterceptorProvider = DoubleCheck.provider(AsyncFlowSubscriptionEndInterceptor_Factory.create(MembersInjectors.noOp(), this.segmentManagerProvider, this.transactionMonitoringServiceProvider, this.asyncFlowSubscriptionTableProvider));
            this.rxJavaSubscriptionInterceptorProvider = DoubleCheck.provider(RxJavaSubscriptionInterceptor_Factory.create(MembersInjectors.noOp(), this.segmentManagerProvider, this.transactionMonitoringServiceProvider, this.asyncTaskAnnouncementAssistantProvider, this.asyncFlowSubscriptionTableProvider));
            this.asyncTaskAnnouncementVersatileInterceptorProvider = DoubleCheck.provider(AsyncTaskAnnouncementVersatileInterceptor_Factory.create(MembersInjectors.noOp(), this.segmentManagerProvider, this.transactionMonitoringServiceProvider, this.asyncTaskAnnouncementAssistantProvider));
            this.asyncTaskArg1AnnouncementInterceptorProvider = DoubleCheck.provider(AsyncTaskArg1AnnouncementInterceptor_Factory.create(MembersInjectors.noOp(), this.segmentManagerProvider, this.transactionMonitoringServiceProvider, this.asyncTaskAnnouncementAssistantProvider));
            this.asyncTaskCalleeAnnouncementInterceptorProvider = DoubleCheck.provider(AsyncTaskCalleeAnnouncementInterceptor_Factory.create(MembersInjectors.noOp(), this.segmentManagerProvider, this.transactionMonitoringServiceProvider, this.asyncTaskAnnouncementAssistantProvider, this.threadCorrelationControlProvider));
            this.asyncTaskArg1CancellationInterceptorProvider = DoubleCheck.provider(AsyncTaskArg1CancellationInterceptor_Factory.create(MembersInjectors.noOp(), this.segmentManagerProvider));
            this.asyncTaskInconclusiveExecutionInterceptorProvider = DoubleCheck.provider(AsyncTaskInconclusiveExecutionInterceptor_Factory.create(MembersInjectors.noOp(), this.segmentManagerProvider, this.transactionMonitoringServiceProvider));
            this.threadPoolShutdownInterceptorProvider = DoubleCheck.provider(ThreadPoolShutdownInterceptor_Factory.create(MembersInjectors.noOp(), this.segmentManagerProvider));
            this.glassfishJerseySplitInterceptorProvider = DoubleCheck.provider(GlassfishJerseySplitInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider));
            this.glassfishJerseyInterceptorProvider = DoubleCheck.provider(GlassfishJerseyInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider, this.jaxRsTransactionAcceptorProvider, this.threadLocalManagerProvider));
            this.jaxRSIdentificationInterceptorProvider = JaxRSIdentificationInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.jaxRsTransactionAcceptorProvider, this.glassfishJerseyInterceptorProvider);
            this.sunJerseyInterceptorProvider = DoubleCheck.provider(SunJerseyInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider, this.jaxRsTransactionAcceptorProvider, this.threadLocalManagerProvider, this.traceContextConfigurationProvider));
            this.infinispanEntryInterceptorProvider = DoubleCheck.provider(InfinispanEntryInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider, this.infinispanConfigurationProvider));
            this.infinispanExitInterceptorProvider = DoubleCheck.provider(InfinispanExitInterceptor_Factory.create(MembersInjectors.noOp(), this.infinispanConfigurationProvider));
            this.nettyV3EntryInterceptorProvider = DoubleCheck.provider(NettyV3EntryInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider, this.nettyConfigurationProvider, this.nettyV3HttpRequestReflectorProvider, this.nettyUtilsProvider));
            this.java11AsyncClientExitInterceptorProvider = DoubleCheck.provider(Java11AsyncClientExitInterceptor_Factory.create(MembersInjectors.noOp(), this.txCorrelatorProvider, this.asyncExitADDRegistrarProvider, this.asyncExitADDRegInfoRegistryProvider, this.java11AsyncClientReflectorUtilsProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.java11AsyncClientExitStartInterceptorProvider = DoubleCheck.provider(Java11AsyncClientExitStartInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider));
            this.mongoDBCommandFailedListenerInterceptorProvider = DoubleCheck.provider(MongoDBCommandFailedListenerInterceptor_Factory.create(MembersInjectors.noOp(), this.errorMonitorProvider));
            this.mongoDBLastDitchCleanupInterceptorProvider = DoubleCheck.provider(MongoDBLastDitchCleanupInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider));
            this.mongoDBAsyncConnectionErrorInterceptorProvider = DoubleCheck.provider(MongoDBAsyncConnectionErrorInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider));
            this.mongoDBAsyncExitStartInterceptorProvider = DoubleCheck.provider(MongoDBAsyncExitStartInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider));
            this.mongoDBStorePayloadInterceptorProvider = DoubleCheck.provider(MongoDBStorePayloadInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider));
            this.mongoDBProducerInterceptorProvider = DoubleCheck.provider(MongoDBProducerInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.aTEPConstructorArgsProvider));
            this.mongoDBConsumerInterceptorProvider = DoubleCheck.provider(MongoDBConsumerInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.asyncCorrelationADDRepositoryProvider, this.aTEPConstructorArgsProvider));
            this.micronautSendAsyncHttpExitStartInterceptorProvider = DoubleCheck.provider(MicronautSendAsyncHttpExitStartInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider, this.micronautHttpRequestReflectorProvider));
            this.micronautStreamAsyncHttpExitStartInterceptorProvider = DoubleCheck.provider(MicronautStreamAsyncHttpExitStartInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider, this.micronautHttpRequestReflectorProvider));
            this.micronautHttpErrorCodeInterceptorProvider = DoubleCheck.provider(MicronautHttpErrorCodeInterceptor_Factory.create(MembersInjectors.noOp(), this.micronautHttpRequestReflectorProvider, this.micronautHttpURIExtractorProvider, this.hTTPErrorCodeReporterProvider));
            this.okHttpTransactionDecoratorProvider = DoubleCheck.provider(OkHttpTransactionDecorator_Factory.create(MembersInjectors.noOp(), this.txCorrelatorProvider, this.okHttpUtilsProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.okHttpV3And4ExitPointInterceptorProvider = DoubleCheck.provider(OkHttpV3And4ExitPointInterceptor_Factory.create(MembersInjectors.noOp(), this.txCorrelatorProvider, this.okHttpUtilsProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.bCIEngineServiceProvider = DoubleCheck.provider(BCIEngineService_Factory.create(DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, DaggerAgentKernelComponent.this.getInstrumentationProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, this.getTranformationInfoCacheProvider, this.instrumentationHandlerProvider, this.getAgentEventHandlerProvider, this.getEarlyRuleApplierProvider, this.getBCIMetricHolderProvider, this.getMBeanRegistrationManagerProvider, DaggerAgentKernelComponent.this.getAgentEnvironmentProvider, this.getDebugEventSenderProvider, this.getMemoryLimitCheckProvider, DaggerAgentKernelComponent.this.getAgentDelegateBaseProvider, this.getJava9UtilProvider, this.java9ClassTransformerFactoryProvider, this.getBootStrapClassLoaderProxyProvider, this.getClassLoaderProvider));
            this.rxJavaRuleApplierProvider = DoubleCheck.provider(RxJavaRuleApplier_Factory.create(this.bCIEngineServiceProvider, this.rxJava1RulesProvider, this.rxJava2RulesProvider));
            this.rxJavaConfigurationProvider = DoubleCheck.provider(RxJavaConfiguration_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, this.rxJavaRuleApplierProvider));
            this.rxJava2ProducerInterceptorProvider = DoubleCheck.provider(RxJava2ProducerInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.rxJavaConfigurationProvider));
            this.rxJava2ConsumerInterceptorProvider = DoubleCheck.provider(RxJava2ConsumerInterceptor_Factory.create(MembersInjectors.noOp(), this.transactionMonitoringServiceProvider, this.asyncCorrelationADDRepositoryProvider, this.threadLocalManagerProvider, this.rxJavaConfigurationProvider));
            this.delegateAsyncTaskAnnouncementInterceptorProvider = DoubleCheck.provider(DelegateAsyncTaskAnnouncementInterceptor_Factory.create(MembersInjectors.noOp(), this.segmentManagerProvider, this.transactionMonitoringServiceProvider, this.asyncTaskAnnouncementAssistantProvider));
            this.asyncTaskExecutionInterceptorProvider = DoubleCheck.provider(AsyncTaskExecutionInterceptor_Factory.create(MembersInjectors.noOp(), this.segmentManagerProvider, this.transactionMonitoringServiceProvider));
            @SuppressWarnings({"rawtypes", "unchecked"})
            DelegateFactory apiTransactionDelegateProviderDelegate = (DelegateFactory) this.apiTransactionDelegateProvider;
            this.apiTransactionDelegateProvider = DoubleCheck.provider(ApiTransactionDelegate_Factory.create(DaggerAgentKernelComponent.this.getConfigManagerProvider, this.agentApiConfigurationProvider, DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider, this.threadLocalManagerProvider, this.newTransactionIdManagerProvider, this.disablingHeaderReaderProvider, this.asyncTransactionUtilProvider, this.asyncPayloadContextMapProvider, this.apiCustomExitInterceptorsHolderProvider, this.apiHttpExitInterceptorsHolderProvider, this.apiHttpEntryNamingProvider, this.openTracingNotificationHandlerProvider, this.serviceEndpointDetectorProvider));
            apiTransactionDelegateProviderDelegate.setDelegatedProvider(this.apiTransactionDelegateProvider);
            this.sDKAsyncExitPointStartInterceptorProvider = DoubleCheck.provider(SDKAsyncExitPointStartInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider));
            @SuppressWarnings({"rawtypes", "unchecked"})
            DelegateFactory apiCustomExitInterceptorsHolderProviderDelegate = (DelegateFactory) this.apiCustomExitInterceptorsHolderProvider;
            this.apiCustomExitInterceptorsHolderProvider = DoubleCheck.provider(ApiCustomExitInterceptorsHolder_Factory.create(this.customExternalCallExitInterceptorProvider, this.sDKAsyncExitPointStartInterceptorProvider, this.customAsyncExternalCallExitInterceptorProvider, this.sDKAsyncExitPointEndInterceptorProvider, this.asyncSdkExitInProcessProducerInterceptorProvider, this.asyncSdkExitInProcessConsumerInterceptorProvider, this.delegateAsyncTaskAnnouncementInterceptorProvider, this.asyncTaskExecutionInterceptorProvider));
            apiCustomExitInterceptorsHolderProviderDelegate.setDelegatedProvider(this.apiCustomExitInterceptorsHolderProvider);
        }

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

        // Wires interceptors, reflectors, the snapshot pipeline and the self-service helpers.
        @SuppressWarnings("unchecked")
        // providers that initialize8() and the getters read
        private void initialize7() {
            this.okHttpClientRulesProvider = DoubleCheck.provider(OkHttpClientRules_Factory.create());
            this.okHttpRuleApplierProvider = DoubleCheck.provider(OkHttpRuleApplier_Factory.create(this.getBCIEngineServiceProvider, this.okHttpClientRulesProvider));
            this.okHttpV3And4AsyncExitPointInterceptorProvider = DoubleCheck.provider(OkHttpV3And4AsyncExitPointInterceptor_Factory.create(MembersInjectors.noOp(), this.txCorrelatorProvider, this.asyncExitADDRegistrarProvider, this.asyncExitADDRegInfoRegistryProvider, this.okHttpUtilsProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.okHttpV3AndV4AsyncExitStartInterceptorProvider = DoubleCheck.provider(OkHttpV3AndV4AsyncExitStartInterceptor_Factory.create(MembersInjectors.noOp(), this.aTEPConstructorArgsProvider));
            this.okHttpV3AndV4AsyncExitEndInterceptorProvider = DoubleCheck.provider(OkHttpV3AndV4AsyncExitEndInterceptor_Factory.create(MembersInjectors.noOp(), this.aFTEPConstructorArgsProvider, this.asyncExitADDRegInfoRegistryProvider, this.asyncExitADDRegistrarProvider, this.okHttpUtilsProvider, DaggerAgentKernelComponent.this.getDataScrubberProvider));
            this.classInstanceCreationInterceptorProvider = DoubleCheck.provider(ClassInstanceCreationInterceptor_Factory.create(MembersInjectors.noOp(), this.instanceCountingManagerProvider));
            this.grpcAsyncEntryMarkerInterceptorProvider = DoubleCheck.provider(GrpcAsyncEntryMarkerInterceptor_Factory.create(MembersInjectors.noOp(), this.asyncConfigurationProvider, this.asyncPayloadContextMapProvider, this.asyncTransactionUtilProvider, this.threadLocalManagerProvider, this.grpcConfigurationProvider));
            this.oSBWebServiceEntryInterceptorProvider = DoubleCheck.provider(OSBWebServiceEntryInterceptor_Factory.create(MembersInjectors.noOp(), this.oSBPayloadGeneratorProvider, this.aTEPConstructorArgsProvider, this.oSBWebServiceEntryConfigurationProvider));
            this.oSBWebServiceEntryMarkerInterceptorProvider = DoubleCheck.provider(OSBWebServiceEntryMarkerInterceptor_Factory.create(MembersInjectors.noOp(), this.asyncConfigurationProvider, this.asyncPayloadContextMapProvider, this.asyncTransactionUtilProvider, this.threadLocalManagerProvider, this.oSBWebServiceEntryConfigurationProvider));
            this.micronautHttpEntryInterceptorProvider = DoubleCheck.provider(MicronautHttpEntryInterceptor_Factory.create(MembersInjectors.noOp(), this.asyncConfigurationProvider, DaggerAgentKernelComponent.this.getConfigManagerProvider, this.asyncPayloadContextMapProvider, this.threadLocalManagerProvider, this.asyncTransactionUtilProvider, this.aTEPConstructorArgsProvider, this.micronautHttpRequestReflectorProvider, this.micronautHttpResponseReflectorProvider, this.traceContextConfigurationProvider));
        }

        private void initialize8() {
          mule34HttpServerCorrelationInterceptorProvider =
              DoubleCheck.provider(
                  Mule34HttpServerCorrelationInterceptor_Factory.create(
                      MembersInjectors.<Mule34HttpServerCorrelationInterceptor>noOp(),
                      aTEPConstructorArgsProvider,
                      getConfigManagerProvider));
          apacheHttpNioInterceptorProvider =
              DoubleCheck.provider(
                  ApacheHttpNioInterceptor_Factory.create(
                      MembersInjectors.<ApacheHttpNioInterceptor>noOp(),
                      aTEPConstructorArgsProvider,
                      getConfigManagerProvider));
          dispatcherServletInterceptorProvider =
              DoubleCheck.provider(
                  DispatcherServletInterceptor_Factory.create(
                      MembersInjectors.<DispatcherServletInterceptor>noOp(),
                      traceContextConfigurationProvider));
          tibcoHttpEntryPointInterceptorProvider =
              DoubleCheck.provider(
                  TibcoHttpEntryPointInterceptor_Factory.create(
                      MembersInjectors.<TibcoHttpEntryPointInterceptor>noOp(),
                      aTEPConstructorArgsProvider,
                      getConfigManagerProvider));
          synapseHttpDecoratorProvider =
              DoubleCheck.provider(
                  SynapseHttpDecorator_Factory.create(
                      MembersInjectors.<SynapseHttpDecorator>noOp(), traceContextConfigurationProvider));
          synapseHttpInterceptorProvider =
              DoubleCheck.provider(
                  SynapseHttpInterceptor_Factory.create(
                      MembersInjectors.<SynapseHttpInterceptor>noOp(),
                      traceContextConfigurationProvider));
          synapseHttpNioDecoratorProvider =
              DoubleCheck.provider(
                  SynapseHttpNioDecorator_Factory.create(
                      MembersInjectors.<SynapseHttpNioDecorator>noOp(),
                      traceContextConfigurationProvider));
          synapseContextCloneInterceptorProvider =
              DoubleCheck.provider(
                  SynapseContextCloneInterceptor_Factory.create(
                      MembersInjectors.<SynapseContextCloneInterceptor>noOp()));
          webMethodsServerCorrelationInterceptorProvider =
              DoubleCheck.provider(
                  WebMethodsServerCorrelationInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      traceContextConfigurationProvider));
          webMethodsHttpRequestReflectorProvider =
              DoubleCheck.provider(
                  WebMethodsHttpRequestReflector_Factory.create(
                      MembersInjectors.noOp()));
          webMethodsHttpResponseReflectorProvider =
              DoubleCheck.provider(
                  WebMethodsHttpResponseReflector_Factory.create(
                      MembersInjectors.noOp()));
          webMethodsUtilsProvider = DoubleCheck.provider(WebMethodsUtils_Factory.create());
          webMethodsHTTPServerInterceptorProvider =
              DoubleCheck.provider(
                  WebMethodsHTTPServerInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      aTEPConstructorArgsProvider,
                      getConfigManagerProvider,
                      traceContextConfigurationProvider,
                      webMethodsHttpRequestReflectorProvider,
                      webMethodsHttpResponseReflectorProvider,
                      webMethodsUtilsProvider));
          webMethodsHttpURIExtractorProvider =
              DoubleCheck.provider(
                  WebMethodsHttpURIExtractor_Factory.create(webMethodsHttpRequestReflectorProvider));
          webMethodsHttpErrorCodeInterceptorProvider =
              DoubleCheck.provider(
                  WebMethodsHttpErrorCodeInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      webMethodsHttpURIExtractorProvider,
                      hTTPErrorCodeReporterProvider,
                      webMethodsUtilsProvider));
          sOAPIncomingInterceptorProvider =
              DoubleCheck.provider(
                  SOAPIncomingInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      aTEPConstructorArgsProvider,
                      traceContextConfigurationProvider));
          brokerEntryProvider =
              DoubleCheck.provider(
                  BrokerEntry_Factory.create(
                      MembersInjectors.noOp(), aTEPConstructorArgsProvider));
          springIntegrationMessageHandlerEntryInterceptorProvider =
              DoubleCheck.provider(
                  SpringIntegrationMessageHandlerEntryInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      aTEPConstructorArgsProvider));
          springIntegrationReceiveEntryInterceptorProvider =
              DoubleCheck.provider(
                  SpringIntegrationReceiveEntryInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      aTEPConstructorArgsProvider));
          rabbitMqClientHeaderInjectionHelperProvider =
              DoubleCheck.provider(RabbitMqClientHeaderInjectionHelper_Factory.create());
          rabbitMqClientCorrelationInterceptorProvider =
              DoubleCheck.provider(
                  RabbitMqClientCorrelationInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      aFTEPConstructorArgsProvider,
                      rabbitMqClientHeaderInjectionHelperProvider));
          rabbitMqExitPointInterceptorProvider =
              DoubleCheck.provider(
                  RabbitMqExitPointInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      rabbitMqClientHeaderInjectionHelperProvider));
          sendMessageRequestUtilProvider = DoubleCheck.provider(SendMessageRequestUtil_Factory.create());
          sendMessageBatchRequestUtilProvider =
              DoubleCheck.provider(
                  SendMessageBatchRequestUtil_Factory.create(sendMessageRequestUtilProvider));
          sQSSendMessageBatchExitInterceptorProvider =
              DoubleCheck.provider(
                  SQSSendMessageBatchExitInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      sendMessageBatchRequestUtilProvider));
          sQSRequestMessageAttributeInterceptorProvider =
              DoubleCheck.provider(
                  SQSRequestMessageAttributeInterceptor_Factory.create(
                      MembersInjectors.noOp()));
          sQSSendMessageExitInterceptorProvider =
              DoubleCheck.provider(
                  SQSSendMessageExitInterceptor_Factory.create(
                      MembersInjectors.noOp(), sendMessageRequestUtilProvider));
          couchbaseRequestReflectorProvider =
              DoubleCheck.provider(CouchbaseRequestReflector_Factory.create());
          couchbaseConfigurationProvider =
              DoubleCheck.provider(CouchbaseConfiguration_Factory.create(getConfigManagerProvider));
          couchbaseExitInterceptorProvider =
              DoubleCheck.provider(
                  CouchbaseExitInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      asyncExitADDRegistrarProvider,
                      asyncExitADDRegInfoRegistryProvider,
                      couchbaseRequestReflectorProvider,
                      jDBCConfigurationProvider,
                      couchbaseConfigurationProvider));
          couchbaseExitStartInterceptorProvider =
              DoubleCheck.provider(
                  CouchbaseExitStartInterceptor_Factory.create(
                      MembersInjectors.noOp(), aTEPConstructorArgsProvider));
          couchbaseExitEndInterceptorProvider =
              DoubleCheck.provider(
                  CouchbaseExitEndInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      aFTEPConstructorArgsProvider,
                      asyncExitADDRegInfoRegistryProvider,
                      asyncExitADDRegistrarProvider,
                      couchbaseRequestReflectorProvider,
                      DaggerAgentKernelComponent.this.getDataScrubberProvider));
          wSO2HttpEntryInterceptorProvider =
              DoubleCheck.provider(
                  WSO2HttpEntryInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      asyncConfigurationProvider,
                      getConfigManagerProvider,
                      asyncPayloadContextMapProvider,
                      threadLocalManagerProvider,
                      asyncTransactionUtilProvider,
                      aTEPConstructorArgsProvider,
                      nettyV4HttpRequestReflectorProvider,
                      nettyV4HttpResponseReflectorProvider,
                      nettyV4VersionProvider,
                      traceContextConfigurationProvider));
          wSO2AsyncEntryCompletionInterceptorProvider =
              DoubleCheck.provider(
                  WSO2AsyncEntryCompletionInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      asyncPayloadContextMapProvider,
                      asyncTransactionUtilProvider,
                      nettyV4HttpResponseReflectorProvider,
                      threadLocalManagerProvider));
          wSO2HttpURIExtractorProvider =
              DoubleCheck.provider(
                  WSO2HttpURIExtractor_Factory.create(nettyV4HttpRequestReflectorProvider));
          wSO2HttpErrorCodeInterceptorProvider =
              DoubleCheck.provider(
                  WSO2HttpErrorCodeInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      wSO2HttpURIExtractorProvider,
                      hTTPErrorCodeReporterProvider));
          wSO2ConsumerInterceptorProvider =
              DoubleCheck.provider(
                  WSO2ConsumerInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      transactionMonitoringServiceProvider,
                      asyncCorrelationADDRepositoryProvider,
                      aTEPConstructorArgsProvider));
          wSO2HttpRuleApplierProvider =
              DoubleCheck.provider(
                  WSO2HttpRuleApplier_Factory.create(getBCIEngineServiceProvider, getConfigManagerProvider));
          vertxV4NettyHttpEntryInterceptorProvider =
              DoubleCheck.provider(
                  VertxV4NettyHttpEntryInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      aTEPConstructorArgsProvider,
                      getConfigManagerProvider,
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
          wSO2HttpReflectorUtilsProvider =
              DoubleCheck.provider(WSO2HttpReflectorUtils_Factory.create());
          wSO2HttpExitInterceptorProvider =
              DoubleCheck.provider(
                  WSO2HttpExitInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      asyncExitADDRegInfoRegistryProvider,
                      asyncExitADDRegistrarProvider,
                      txCorrelatorProvider,
                      DaggerAgentKernelComponent.this.getDataScrubberProvider,
                      nettyV4VersionProvider,
                      nettyV4UtilsProvider,
                      nettyV4HttpRequestReflectorProvider,
                      wSO2HttpReflectorUtilsProvider));
          wSO2HttpExitStartInterceptorProvider =
              DoubleCheck.provider(
                  WSO2HttpExitStartInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      aTEPConstructorArgsProvider,
                      nettyV4HttpRequestReflectorProvider,
                      nettyV4UtilsProvider,
                      wSO2HttpReflectorUtilsProvider));
          wSO2HttpExitEndInterceptorProvider =
              DoubleCheck.provider(
                  WSO2HttpExitEndInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      aFTEPConstructorArgsProvider,
                      asyncExitADDRegistrarProvider,
                      DaggerAgentKernelComponent.this.getDataScrubberProvider,
                      asyncExitADDRegInfoRegistryProvider));
          ribbonConsumerInterceptorProvider =
              DoubleCheck.provider(
                  RibbonConsumerInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      transactionMonitoringServiceProvider,
                      asyncCorrelationADDRepositoryProvider));
          sensitiveDataConfigurationProvider =
              DoubleCheck.provider(SensitiveDataConfiguration_Factory.create(getConfigManagerProvider));
          asyncTaskCalleeCancellationInterceptorProvider =
              DoubleCheck.provider(
                  AsyncTaskCalleeCancellationInterceptor_Factory.create(
                      MembersInjectors.noOp(),
                      segmentManagerProvider));
          dynamicServiceMBeanManagerProvider =
              DoubleCheck.provider(DynamicServiceMBeanManager_Factory.create());
          dynamicServiceManagerCommandFileProcessorProvider =
              DoubleCheck.provider(
                  DynamicServiceManagerCommandFileProcessor_Factory.create(dynamicServiceMBeanManagerProvider));
          dynamicServiceJarParserProvider = DoubleCheck.provider(DynamicServiceJarParser_Factory.create());
          dynamicServiceManagerProvider =
              DoubleCheck.provider(
                  DynamicServiceManager_Factory.create(
                      dynamicServiceManagerCommandFileProcessorProvider,
                      dynamicServiceJarParserProvider,
                      dynamicServiceMBeanManagerProvider,
                      getAgentSchedulerManagerProvider,
                      jMXServiceConfigProvider,
                      getConfigManagerProvider,
                      getJava9UtilProvider,
                      getInstallManagerProvider,
                      dataPipelineConfigurationProvider));
          liveModeOperationsHandlerProvider =
              DoubleCheck.provider(
                  LiveModeOperationsHandler_Factory.create(
                      MembersInjectors.noOp(),
                      getAgentSchedulerManagerProvider,
                      transactionMonitoringServiceProvider,
                      getAgentPropertiesProvider,
                      getBCIEngineServiceProvider,
                      getConfigurationChannelProvider));
          agentTransientEventManagerProvider =
              DoubleCheck.provider(
                  AgentTransientEventManager_Factory.create(
                      getAgentSchedulerManagerProvider,
                      DaggerAgentKernelComponent.this.getMetricHandlerProvider,
                      jMXTransientOperationsHandlerProvider,
                      getConfigurationChannelProvider,
                      transientBTDiscoveryOperationsHandlerProvider,
                      liveModeOperationsHandlerProvider));
          objectMonitoringServiceProvider =
              DoubleCheck.provider(
                  ObjectMonitoringService_Factory.create(
                      MembersInjectors.noOp(),
                      leakManagerProvider,
                      objectRegistryProvider,
                      getBCIEngineServiceProvider,
                      instanceCountingManagerProvider,
                      getAgentSchedulerManagerProvider,
                      getInstallManagerProvider));
          rSDSizeCalculatorProvider =
              DoubleCheck.provider(
                  RSDSizeCalculator_Factory.create(DaggerAgentKernelComponent.this.getInstrumentationProvider));
          requestSegmentDataProcessorProvider =
              DoubleCheck.provider(
                  RequestSegmentDataProcessor_Factory.create(errorProcessorProvider, errorRegistryProvider));
          pendingRSDQueueProvider =
              DoubleCheck.provider(PendingRSDQueue_Factory.create(requestSegmentDataProcessorProvider));
          requestSegmentDataQueueProvider =
              DoubleCheck.provider(
                  RequestSegmentDataQueue_Factory.create(
                      getConfigurationChannelProvider,
                      getConfigManagerProvider,
                      getMetricHandlerProvider,
                      getAgentRESTRequestFactoryProvider,
                      getAgentDelegateProvider,
                      rSDSizeCalculatorProvider,
                      requestSegmentDataProcessorProvider,
                      pendingRSDQueueProvider,
                      topBackendsProcessorProvider,
                      businessTransactionRegistryProvider));
          snapshotQueueProvider =
              DoubleCheck.provider(
                  SnapshotQueue_Factory.create(
                      getConfigurationChannelProvider, requestSegmentDataQueueProvider));
          requestSegmentDataReporterProvider =
              DoubleCheck.provider(
                  RequestSegmentDataReporter_Factory.create(
                      getAgentSchedulerManagerProvider, requestSegmentDataQueueProvider, snapshotQueueProvider));
          snapshotMetricHolderProvider =
              DoubleCheck.provider(SnapshotMetricHolder_Factory.create(getMetricHandlerProvider));
          snapshotPolicyHandlerProvider =
              DoubleCheck.provider(
                  SnapshotPolicyHandler_Factory.create(
                      DaggerAgentKernelComponent.this.getKernelProvider,
                      transactionConfigChannelProvider,
                      getConfigurationChannelProvider,
                      eventHandlerProvider,
                      getAgentSchedulerManagerProvider,
                      getConfigManagerProvider,
                      DaggerAgentKernelComponent.this.getDataScrubberProvider,
                      businessTransactionRegistryProvider,
                      threadLocalManagerProvider,
                      analyticsConfigStateProvider,
                      devModeConfigProvider,
                      requestSegmentDataQueueProvider,
                      requestSegmentDataProcessorProvider,
                      requestSegmentDataReporterProvider,
                      snapshotMetricHolderProvider));
          transactionSnapshotServiceConfigProvider =
              DoubleCheck.provider(
                  TransactionSnapshotServiceConfig_Factory.create(
                      requestSegmentDataQueueProvider,
                      requestSegmentDataReporterProvider,
                      topBackendsProcessorProvider,
                      jDBCConfigurationProvider,
                      snapshotPolicyHandlerProvider,
                      sqlCacheHolderProvider));
          transactionSnapshotServiceProvider =
              DoubleCheck.provider(
                  TransactionSnapshotService_Factory.create(
                      MembersInjectors.noOp(),
                      getBCIEngineServiceProvider,
                      getAgentSchedulerManagerProvider,
                      DaggerAgentKernelComponent.this.getKernelProvider,
                      getMBeanRegistrationManagerProvider,
                      transactionSnapshotServiceConfigProvider,
                      devModeConfigProvider,
                      snapshotPolicyHandlerProvider));
          tibcoSelfServicePropertiesProvider =
              DoubleCheck.provider(TibcoSelfServiceProperties_Factory.create());
          tibco5SelfServiceAppNodeInterceptorProvider =
              Tibco5SelfServiceAppNodeInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  getJavaAgentProvider,
                  tibcoSelfServicePropertiesProvider);
          tibco6SelfServiceAppNodeInterceptorProvider =
              Tibco6SelfServiceAppNodeInterceptor_Factory.create(
                  MembersInjectors.noOp(),
                  getJavaAgentProvider,
                  tibcoSelfServicePropertiesProvider);
          tibcoSelfServiceRuleApplierProvider =
              TibcoSelfServiceRuleApplier_Factory.create(
                  transactionMonitoringServiceProvider,
                  tibco5SelfServiceAppNodeInterceptorProvider,
                  tibco6SelfServiceAppNodeInterceptorProvider);
          selfServiceNameManagerProvider =
              DoubleCheck.provider(
                  SelfServiceNameManager_Factory.create(
                      tibcoSelfServiceRuleApplierProvider,
                      SelfServiceSocketListenerRuleApplier_Factory.create(),
                      getJavaAgentProvider));
          resourceMetricsHolderProvider = DoubleCheck.provider(ResourceMetricsHolder_Factory.create());
          analyticsAutoDataCollectionMetricReporterProvider =
              DoubleCheck.provider(
                  AnalyticsAutoDataCollectionMetricReporter_Factory.create(
                      DaggerAgentKernelComponent.this.getMetricHandlerProvider,
                      getConfigManagerProvider,
                      threadLocalManagerProvider));
          asyncLocalStorageManagerProvider =
              DoubleCheck.provider(AsyncLocalStorageManager_Factory.create());
          appdOpenTelemetryConfigurationProvider =
              DoubleCheck.provider(AppdOpenTelemetryConfiguration_Factory.create());
        }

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

        @Override
        public WSO2AsyncEntryCompletionInterceptor wso2HttpEntryCompletionInterceptor() {
          return wSO2AsyncEntryCompletionInterceptorProvider.get();
        }

        @Override
        public WSO2HttpErrorCodeInterceptor wso2HttpErrorCodeInterceptor() {
          return wSO2HttpErrorCodeInterceptorProvider.get();
        }

        @Override
        public WSO2ConsumerInterceptor wso2ConsumerInterceptor() {
          return wSO2ConsumerInterceptorProvider.get();
        }

        @Override
        public WSO2HttpRuleApplier wso2HttpRuleApplier() {
          return wSO2HttpRuleApplierProvider.get();
        }

        @Override
        public VertxV4NettyHttpEntryInterceptor vertx4NettyHttpEntryInterceptor() {
          return vertxV4NettyHttpEntryInterceptorProvider.get();
        }

        @Override
        public WSO2HttpExitInterceptor wso2HttpExitInterceptor() {
          return wSO2HttpExitInterceptorProvider.get();
        }

        @Override
        public WSO2HttpExitStartInterceptor wso2HttpExitStartInterceptor() {
          return wSO2HttpExitStartInterceptorProvider.get();
        }

        @Override
        public WSO2HttpExitEndInterceptor wso2HttpExitEndInterceptor() {
          return wSO2HttpExitEndInterceptorProvider.get();
        }

        @Override
        public RibbonConsumerInterceptor ribbonConsumerInterceptor() {
          return ribbonConsumerInterceptorProvider.get();
        }

        @Override
        public SensitiveDataConfiguration sensitiveDataConfiguration() {
          return sensitiveDataConfigurationProvider.get();
        }

        @Override
        public IAgentInstallManager getInstallManager() {
          return DaggerAgentKernelComponent.this.getInstallManagerProvider.get();
        }

        @Override
        public IAgentSchedulerManager getSchedulerManager() {
          return DaggerAgentKernelComponent.this.getAgentSchedulerManagerProvider.get();
        }

        @Override
        public EventHandler getEventHandler() {
          return DaggerAgentKernelComponent.this.eventHandlerProvider.get();
        }

        @Override
        public SensitiveDataScrubber getSensitiveDataScrubber() {
          return DaggerAgentKernelComponent.this.getDataScrubberProvider.get();
        }

        @Override
        public IConfigManager getConfigManager() {
          return DaggerAgentKernelComponent.this.getConfigManagerProvider.get();
        }

        @Override
        public AsyncTaskCalleeCancellationInterceptor asyncTaskCalleeCancellationInterceptor() {
          return asyncTaskCalleeCancellationInterceptorProvider.get();
        }

        @Override
        public AsyncTaskExecutionInterceptor asyncTaskExecutionInterceptor() {
          return asyncTaskExecutionInterceptorProvider.get();
        }

        @Override
        public DelegateAsyncTaskAnnouncementInterceptor delegateAsyncTaskAnnouncementInterceptor() {
          return delegateAsyncTaskAnnouncementInterceptorProvider.get();
        }

        @Override
        public SqlCacheHolder getSqlCacheHolder() {
          return sqlCacheHolderProvider.get();
        }

        @Override
        public DynamicServiceManager getDynamicServiceManager() {
          return dynamicServiceManagerProvider.get();
        }

        @Override
        public TopBackendsProcessor getTopBackendsProcessor() {
          return topBackendsProcessorProvider.get();
        }

        @Override
        public TransactionMonitoringService getTransactionMonitorService() {
          return transactionMonitoringServiceProvider.get();
        }

        @Override
        public AgentTransientEventManager getAgentTransientEventManager() {
          return agentTransientEventManagerProvider.get();
        }

        @Override
        public ObjectMonitoringService getObjectMonitoringService() {
          return objectMonitoringServiceProvider.get();
        }

        @Override
        public StackTraceHelper getStackTraceHelper() {
          return stackTraceHelperProvider.get();
        }

        @Override
        public StackTraceErrorObjectFactory getStackTraceErrorObjectFactory() {
          return stackTraceErrorObjectFactoryProvider.get();
        }

        @Override
        public TransactionSnapshotService getTransactionSnapshotService() {
          return transactionSnapshotServiceProvider.get();
        }

        @Override
        public BCIEngineService getBCIEngineService() {
          return bCIEngineServiceProvider.get();
        }

        @Override
        public IBCIEngineService getIBCIEngineService() {
          return getBCIEngineServiceProvider.get();
        }

        @Override
        public ReaperBasedCPMLimiterRegistry getReaperBasedCPMLimiterRegistry() {
          return reaperBasedCPMLimiterRegistryProvider.get();
        }

        @Override
        public SelfServiceNameManager getSelfServiceNameManager() {
          return selfServiceNameManagerProvider.get();
        }

        @Override
        public BCIFixerService getBCIFixerService() {
          return bCIFixerServiceProvider.get();
        }

        @Override
        public HotEnableDisableNotifier hotEnableDisableNotifier() {
          return hotEnableDisableNotifierProvider.get();
        }

        @Override
        public DisablingHeaderGenerator getDisablingHeaderGenerator() {
          return disablingHeaderGeneratorProvider.get();
        }

        @Override
        public ResourceMetricsHolder getResourceMetricsHolder() {
          return resourceMetricsHolderProvider.get();
        }

        @Override
        public ThreadLocalManager getThreadLocalManager() {
          return threadLocalManagerProvider.get();
        }

        @Override
        public NetVizExitNotificationHandler netVizExitNotificationHandler() {
          return netVizExitNotificationHandlerProvider.get();
        }

        @Override
        public CurrentSegmentDataProcessorHelper getCsdProcessorHelper() {
          return currentSegmentDataProcessorHelperProvider.get();
        }

        @Override
        public BusinessTransactionRegistry getBusinessTransactionRegistry() {
          return businessTransactionRegistryProvider.get();
        }

        @Override
        public SocketEventManager socketEventManager() {
          return socketEventManagerProvider.get();
        }

        @Override
        public TransientBTDiscoveryOperationsHandler getTransientBTDiscoveryOperationsHandler() {
          return transientBTDiscoveryOperationsHandlerProvider.get();
        }

        @Override
        public JDBCConfiguration getJDBCConfiguration() {
          return jDBCConfigurationProvider.get();
        }

        @Override
        public BatchSqlQueryDetailStringUtil getBatchSqlQueryDetailStringUtil() {
          return batchSqlQueryDetailStringUtilProvider.get();
        }

        @Override
        public SnapshotPolicyHandler getSnapshotPolicyHandler() {
          return snapshotPolicyHandlerProvider.get();
        }

        @Override
        public GeneratedClassChecker getGeneratedClassChecker() {
          return generatedClassCheckerProvider.get();
        }

        @Override
        public AnalyticsAutoDataCollectionMetricReporter getAnalyticsAutoDataCollectionMetricReporter() {
          return analyticsAutoDataCollectionMetricReporterProvider.get();
        }

        @Override
        public DisablingHeaderReader getDisablingHeaderReader() {
          return disablingHeaderReaderProvider.get();
        }

        @Override
        public ServiceEndPointADDRegistrar getServiceEndPointAddRegistrar() {
          return serviceEndPointADDRegistrarProvider.get();
        }

        @Override
        public ServiceEndpointDetector getServiceEndpointDelegate() {
          return serviceEndpointDetectorProvider.get();
        }

        @Override
        public AsyncLocalStorageManager getAsyncLocalStorageManager() {
          return asyncLocalStorageManagerProvider.get();
        }

        @Override
        public InfoPointRateLimitManager getInfoPointRateLimitManager() {
          return infoPointRateLimitManagerProvider.get();
        }

        @Override
        public MongoMasker getMongoMasker() {
          return mongoMaskerProvider.get();
        }

        @Override
        public AsyncConfiguration getAsyncConfiguration() {
          return asyncConfigurationProvider.get();
        }

        @Override
        public OpenTelemetryModule getOpenTelemetryModule() {
          return openTelemetryModuleProvider.get();
        }

        @Override
        public AppdOpenTelemetryConfiguration getAppdOpenTelemetryConfiguration() {
          return appdOpenTelemetryConfigurationProvider.get();
        }
    }
}
