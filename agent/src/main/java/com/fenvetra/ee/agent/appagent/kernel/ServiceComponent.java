/*
 * Declares a Dagger subcomponent whose implementation Dagger generates at build time. Each
 * no-argument method is a provision method that hands out an object from the graph. That graph is
 * built from the three modules listed on the annotation, from bindings visible in whatever parent
 * component creates this one, and from types with injectable constructors. Callers use these
 * methods to pull service objects out of one shared graph. Because the subcomponent carries the
 * singleton scope, a binding marked with that scope yields one instance per subcomponent instance,
 * so code that must share such an object has to obtain it from the same component.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.Java9Module;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.AgentTransientEventManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.SelfServiceNameManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsAutoDataCollectionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformationModule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskCalleeCancellationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskExecutionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.DelegateAsyncTaskAnnouncementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncLocalStorageManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentDataProcessorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DisablingHeaderReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ReaperBasedCPMLimiterRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DisablingHeaderGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ResourceMetricsHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.GeneratedClassChecker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.BatchSqlQueryDetailStringUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer.MongoMasker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InfoPointRateLimitManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.Subcomponent;

import javax.inject.Singleton;

/**
 * The scope annotation ties scoped bindings to the life of this subcomponent. Dagger rejects a
 * subcomponent that repeats the scope of an ancestor, so the parent must use a different scope or
 * none. Provision methods inherited from ServiceComponentJavaOnly belong to the same generated
 * class and the same graph.
 */
@Singleton
@Subcomponent(modules = {
        LifeCycleManager.class,
        ClassTransformationModule.class,
        Java9Module.class
})
public interface ServiceComponent extends ServiceComponentJavaOnly {
    // Dagger matches each provision method by its return type and any qualifier, never by its
    // name, so the get prefix, or its absence in several methods below, changes nothing. Adding a
    // method whose type has no reachable binding makes the Dagger build fail.
    IAgentInstallManager getInstallManager();

    IAgentSchedulerManager getSchedulerManager();

    EventHandler getEventHandler();

    SensitiveDataScrubber getSensitiveDataScrubber();

    IConfigManager getConfigManager();

    // Interceptors are obtained from the graph like the services, so Dagger supplies whatever
    // dependencies their bindings declare.
    AsyncTaskCalleeCancellationInterceptor asyncTaskCalleeCancellationInterceptor();

    AsyncTaskExecutionInterceptor asyncTaskExecutionInterceptor();

    DelegateAsyncTaskAnnouncementInterceptor delegateAsyncTaskAnnouncementInterceptor();

    SqlCacheHolder getSqlCacheHolder();

    DynamicServiceManager getDynamicServiceManager();

    TopBackendsProcessor getTopBackendsProcessor();

    TransactionMonitoringService getTransactionMonitorService();

    AgentTransientEventManager getAgentTransientEventManager();

    ObjectMonitoringService getObjectMonitoringService();

    StackTraceHelper getStackTraceHelper();

    StackTraceErrorObjectFactory getStackTraceErrorObjectFactory();

    TransactionSnapshotService getTransactionSnapshotService();

    // This method and the next need separate bindings, one for the concrete class and one for the
    // interface. Whether both return the same object depends on how the interface binding is
    // declared, so callers comparing the two results should not assume identity.
    BCIEngineService getBCIEngineService();

    IBCIEngineService getIBCIEngineService();

    ReaperBasedCPMLimiterRegistry getReaperBasedCPMLimiterRegistry();

    SelfServiceNameManager getSelfServiceNameManager();

    BCIFixerService getBCIFixerService();

    HotEnableDisableNotifier hotEnableDisableNotifier();

    DisablingHeaderGenerator getDisablingHeaderGenerator();

    ResourceMetricsHolder getResourceMetricsHolder();

    ThreadLocalManager getThreadLocalManager();

    NetVizExitNotificationHandler netVizExitNotificationHandler();

    CurrentSegmentDataProcessorHelper getCsdProcessorHelper();

    BusinessTransactionRegistry getBusinessTransactionRegistry();

    SocketEventManager socketEventManager();

    TransientBTDiscoveryOperationsHandler getTransientBTDiscoveryOperationsHandler();

    JDBCConfiguration getJDBCConfiguration();

    BatchSqlQueryDetailStringUtil getBatchSqlQueryDetailStringUtil();

    SnapshotPolicyHandler getSnapshotPolicyHandler();

    GeneratedClassChecker getGeneratedClassChecker();

    AnalyticsAutoDataCollectionMetricReporter getAnalyticsAutoDataCollectionMetricReporter();

    DisablingHeaderReader getDisablingHeaderReader();

    ServiceEndPointADDRegistrar getServiceEndPointAddRegistrar();

    // The returned type is ServiceEndpointDetector whatever the method is called; as with every
    // method here, only that type decides which binding is used.
    ServiceEndpointDetector getServiceEndpointDelegate();

    AsyncLocalStorageManager getAsyncLocalStorageManager();

    InfoPointRateLimitManager getInfoPointRateLimitManager();

    MongoMasker getMongoMasker();

    AsyncConfiguration getAsyncConfiguration();

    // OpenTelemetryModule is requested here as an ordinary object and is not one of the three
    // modules listed on the annotation.
    OpenTelemetryModule getOpenTelemetryModule();

    AppdOpenTelemetryConfiguration getAppdOpenTelemetryConfiguration();
}
