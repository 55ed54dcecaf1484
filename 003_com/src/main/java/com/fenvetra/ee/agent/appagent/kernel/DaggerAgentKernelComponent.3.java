package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.InterceptorHealthMediator_Factory;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager_Factory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegateContainer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDelegateContainer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationDelegator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.BinaryRemotingEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTLogger_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTRegistrationChannel_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeapOptimisationConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PercentileMethodProperty_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendDataCache_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DisablingHeaderGenerator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTThresholdCalculator_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.ServerTransactionReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.businesstransaction.BTConfigUpdateHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.EJBEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.EJBRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming.EJBNamingSchemeParser_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.GeneratedClassChecker_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor_EventCounter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor_PurgedApplicationDiagnosticData_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor_RegisteredErrorRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor_UnregisteredErrorRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.InternalErrorMetricHolder_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.LoggerMessageProcessor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceErrorObjectFactory_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceHelper_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ServletNamingSchemeParser_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.BatchSqlQueryDetailStringUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.BatchSqlQueryDetailStringUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.DB2RuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCExitPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCInterceptorsContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCInterceptorsContainer_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCRuleSetsUtility;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCRuleSetsUtility_Factory;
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam.DBCamIntegrationPreparedStatementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam.DBCamIntegrationPreparedStatementInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber.DBSessionGrabberRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber.DBSessionGrabberRegistry_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSEntryPointRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.MQExitPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.config.naming.JMSNamingSchemeParser_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.MQReflector_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler;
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming.POJONamingSchemeParser_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIExitPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.spring.SpringRMIClientCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.JRMPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.JRMPBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.JRMPExitPointInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.RMIConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringBeanEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming.SpringBeanNamingSchemeParser_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.StrutsEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.StrutsRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.config.naming.StrutsActionNamingSchemeParser_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceEntryPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceEntryPointRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceExitPointDelegate_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.Axis2BackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.Axis2BackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming.WebServiceNamingSchemeParser_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue.GlueBackEndResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue.GlueBackEndResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIBackEndResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIBackEndResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JWSBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JWSBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWebServiceBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWebServiceBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc.WLSJAXRPCBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc.WLSJAXRPCBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc.WASJAXRPCBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc.WASJAXRPCBackendResolver_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire.XFireBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire.XFireBackendResolver_Factory;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DaggerAgentKernelComponent implements AgentKernelComponent {
    private final class ServiceComponentImpl implements ServiceComponent {
        private final LifeCycleManager lifeCycleManager;
        private Provider<JMXServiceConfig> jMXServiceConfigProvider;
        private Provider<IBCIEngineService> getBCIEngineServiceProvider;
        private Provider<IJava9Util> getJava9UtilProvider;
        private Provider<ETELatencyCorrelationDelegator> eTELatencyCorrelationDelegatorProvider;
        private Provider<ThreadLocalManager> threadLocalManagerProvider;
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
    }

    private Provider<IAgentSchedulerManager> getAgentSchedulerManagerProvider;
    private Provider<IConfigurationChannel> getConfigurationChannelProvider;
    private Provider<EventGenerationServiceFactory> eventGenerationServiceFactoryProvider;
    private Provider<EventHandler> eventHandlerProvider;
    private Provider<IConfigManager> getConfigManagerProvider;
    private Provider<IAgentDelegate> getAgentDelegateProvider;
    private Provider<MetricGenerationServiceFactory> metricGenerationServiceFactoryProvider;
    private Provider<MetricHandler> getMetricHandlerProvider;
    private Provider<IJava9Util> getJava9UtilProvider;
    private Provider<SensitiveDataScrubber> getDataScrubberProvider;

}
