/*
 * Wires and drives the agent's transaction monitoring: it builds a single TransactionMonitor,
 * fills the entry, exit and generic exit delegate tables, and hands them and dozens of injected
 * collaborators to that monitor. The lifecycle is constructor, setServiceContext, configure,
 * start, then allServicesStarted. configure stores the service config and flags that start and
 * allServicesStarted later read, so it must run before them. allServicesStarted applies bytecode
 * instrumentation from the transaction XML and brings up async thread correlation. Runtime
 * property and config changes arrive through listener callbacks, which update volatile static
 * flags that other agent code reads through static getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;
import com.appdynamics.agent.api.bootstrap.NoOpTransactionDelegate;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AgentDotNetConfigXML;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.custom.interceptors.CustomRuleApplier;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentXMLServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.IMBeanRegistrationManager;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncRuleHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.IThreadsDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationDelegator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendDiscoveryConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AnalyticsConfigState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentDataProcessorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomBackendMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DumpStackInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ITransactionIdManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NewTransactionIdManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ToggleNodePropertyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.NewTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendDataCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution.BackendResolutionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppMetricPropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets.WebSocketSessions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.XMLEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.util.TransactionsConfigOperator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.heapcount.HeapCountRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.lastditch.cleanup.CleanupRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapCountController;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.osgi.OSGiOnStartRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitoringService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointTypeHelperLanguageSpecific;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;
import com.fenvetra.ee.util.xml.XMLParseException;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs as an injected singleton, yet much of its state is static (delegate maps, monitor, flags)
 * and the constructor overwrites several statics. A second instance would therefore replace what
 * the first one published.
 */
@Singleton
public class TransactionMonitoringService implements ITransactionMonitoringService, IServicePropertyListener,
    IAgentXMLServiceConfigListener, IServiceConfigListener, Observer, AsyncInstrumentationStrategy.Listener {
    /**
     * Declared before transactionMonitor so that it is already set when the static initializer
     * calls createTransactionMonitor, whose catch block logs through it.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionMonitoringService");
    /**
     * Entry delegates keyed by entry type string; shared by the whole class and reachable through
     * static accessors. A put for an existing key replaces the earlier delegate.
     */
    private final static ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates =
        new ADConcurrentHashMap<String, IEntryPointDelegate>();
    /**
     * Exit delegates indexed by the ordinal of a TransactionExitPointType, sized to the number of
     * exit point kinds. Slots left null are skipped wherever the array is walked.
     */
    private final IExitPointDelegate[] exitPointDelegates =
        new IExitPointDelegate[TransactionExitPointTypeHelperLanguageSpecific.getNumExitPoints()];
    /**
     * Exit delegates for exit types identified only by a string key rather than by an enum
     * ordinal.
     */
    private final static ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates =
        new ADConcurrentHashMap<String, IExitPointDelegate>();

    private final BTDataLifecycleManager btDataLifecycleManager;

    /**
     * Built once during class initialization, so every instance and every static accessor sees the
     * same monitor.
     */
    final static TransactionMonitor transactionMonitor = createTransactionMonitor();

    IServiceContext serviceContext;
    IServiceConfig serviceConfig;
    /**
     * Fallback transaction definition file, used by getTransactionXML when the file at
     * getTransactionConfigFilePath does not exist.
     */
    String masterTxFilePath;
    
    private static TransactionConfigChannel transactionConfigChannel;
    private static BackendResolutionDelegate backendResolutionDelegate;

    // Cached state from config flags
    private boolean enableIOInterceptors;
    /**
     * Published by the constructor; static accessors such as getTransactionIdManager dereference
     * it without a null check, so they need the constructor to have run.
     */
    static volatile ITransactionDelegate transactionDelegate;
    static volatile ApiTransactionDelegate apiTransactionDelegate;
    
    private final TransactionMonitoringServiceHelper helper;

    final IBCIEngineService bciEngine;
    final BCIFixerService bciFixerService;
    private final ITransactionSnapshotService snapshotService;
    private final EUMRuleApplier eumRuleApplier;
    private final CustomRuleApplier customRuleApplier;
    private final CleanupRuleApplier cleanupRuleApplier;
    private final IAgentSchedulerManager schedulerManager;
    final IConfigManager configManager;
    private final CustomActivityRuleApplier customActivityRuleApplier;
    private final DynamicRulesManager dynamicRulesManager;
    private final IMBeanRegistrationManager mbeanRegistraionManager;
    private final IAgentDisableManager agentDisableManager;
    private final DevModeConfig devModeConfig;
    private final IAgentProperties agentProperties;
    private final CrossAppMetricPropertyListener crossAppMetricPropertyListener;
    private final IServiceEndpointRegistry serviceEndpointRegistry;

    private final AsyncInstrumentationStrategy asyncInstrumentationStrategy;

    private static HeapCountRuleApplier heapCountRuleApplier;

    /**
     * Last modification timestamp of the application configuration received; -1 means none seen
     * yet, so the first request asks for a full configuration.
     */
    private long configTimeStamp = -1;

    /**
     * Set by initializeThreadRuleAppliers once all services have started; until then it is null
     * and property changes for thread correlation are only cached.
     */
    static IThreadsDelegate threadsDelegate;

    private static ETELatencyCorrelationDelegator eteLatencyCorrelationDelegator;

    // Use the new instrumentation strategy to correlate async calls
    public static volatile boolean useNewAsyncCorrelation = true;

    //if we report async processing time done by thread-poolbt as event otherwise just set it in the snapshot
    public static volatile boolean shouldReportAsyncProcessingTime = true;
    /**
     * Flag per exit type ordinal. handleReportNsMetricsForBackends never edits it in place; it
     * builds a new array and swaps the volatile reference, so readers see either the old set or
     * the new one in full.
     */
    private static volatile boolean[] exitTypesEnabledForNsMetrics = new boolean[EnumHelper
            .getValuesCount(TransactionExitPointType.class)];

    // Classes to fix threads
    private String threadCorrelationClassesNodeProperty;
    /**
     * Last values of the thread correlation include and exclude properties, kept so they can be
     * replayed onto a threads delegate created after they arrived.
     */
    private String threadCorrelationClassesExcludeNodeProperty;

    private static volatile String asyncAllMetrics;
    //Use the new sync metric aggregator for background BTs
    private static volatile boolean bSyncMetricAggregator = true;
    //Use the new EJB3 naming rule
    private static volatile boolean useNewEJB3NamingRule = false;
    // Disable collecting socket events
    private static volatile boolean disableSocketCollection;
    
    /**
     * Only half of the cross-app test; isSupportCrossAppCorrelation also requires the config
     * channel to agree.
     */
    private static volatile boolean supportCrossAppCorrelation;
    private static volatile boolean checkBTexcludesEarly;
    private static volatile boolean trackAsyncInsideCustomExitCall = false;
    
    //default introspection data limit - 200
    private volatile int maxIntrospectionDataLimit = 200;
    /**
     * Both limits default to 200 and are clamped to 0..1000 when changed through
     * servicePropertyChanged.
     */
    private volatile int maxIntrospectionProfileDataLimit = 200;

    private volatile boolean supportFederatedAppCorrelation;

	private static volatile boolean disableInfoProviderMBean;
    private static volatile boolean infoProviderDetailMode;
    /**
     * Created only in allServicesStarted and only when the MBean is not disabled, so it can stay
     * null; callers of getInfoProvider must allow for that.
     */
    private static volatile TransactionMonitorInfoProvider infoProvider;
	
    /**
     * Fans out serviceConfigChanged events to observers added through
     * registerConfigChangeListener.
     */
    private static final ConfigChangeNotifier configChangedNotifier = new ConfigChangeNotifier();
    private volatile IMetricHandler metricHandler;

    /**
     * The system property ad.tran.monitor.class may name a TransactionMonitor subclass, which is
     * loaded reflectively relative to this class and created through ReflectionUtility. If the
     * property is unset or the class cannot be loaded, instantiated or cast, the error is logged
     * and the default TransactionMonitor is returned, so the result is never null.
     */
    @SuppressWarnings("unchecked")
    private static TransactionMonitor createTransactionMonitor() {
        String tranMonitoringServiceClass = SystemUtils.getProperty("ad.tran.monitor.class");
        if (tranMonitoringServiceClass != null) {
            try {
                Class clazz = ReflectionUtility.classForName(tranMonitoringServiceClass, true,
                        TransactionMonitoringService.class);
                return (TransactionMonitor) ReflectionUtility.newInstance(clazz);
            } catch (Exception e) {
                logger.error("Unable to instantiate TransactionMonitor class " + tranMonitoringServiceClass
                    + ".  Using default implementation.", e);
            }
        }

        return new TransactionMonitor();
    }

    public IMetricHandler getMetricHandler() {
        return metricHandler;
    }

    public void setMetricHandler(IMetricHandler metricHandler) {
        this.metricHandler = metricHandler;
    }

    /**
     * Publishes several collaborators to static fields and fills the delegate tables before the
     * monitor receives them. The order matters: putEntryAndExitPointDelegates must populate
     * exitPointDelegates and genericExitPointDelegates before setExitPointDelegates hands those
     * same containers to the monitor.
     */
    @Inject
    public TransactionMonitoringService(IAgentDelegate agentDelegate, BTDataLifecycleManager lifecycleManager,
                                        CustomRuleApplier customRuleApplier, CustomActivityRuleApplier customActivityRuleApplier,
                                        EUMRuleApplier eumRuleApplier, AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                        ITransactionSnapshotService snapshotService, IBCIEngineService bciEngine, BCIFixerService bciFixerService,
                                        DynamicRulesManager dynamicRulesManager, IConfigManager configManager,
                                        IAgentSchedulerManager schedulerManager, AsyncInstrumentationStrategy asyncInstrumentationStrategy, IAgentProperties agentProperties,
                                        ETELatencyCorrelationDelegator eteLatencyCorrDelegator,
                                        AsyncPayloadContextMap asyncPayloadContextMap, SqlCacheHolder sqlCacheHolder,
                                        ComponentMetricReporter componentMetricReporter, TransactionMetricReporter transactionMetricReporter,
                                        ApplicationMetricReporter applicationMetricReporter, TransactionConfigChannel transactionConfigChannel,
                                        IAgentEventDataHandler agentEventDataHandler, 
                                        ExitPointDelegateContainer delegateContainer, InlineTemplateManager inlineTemplateManager, EntryPointDelegateContainer entryPointDelegateContainer,
                                        IMBeanRegistrationManager mBeanRegistrationManager, IAgentDisableManager agentDisableManager,
                                        DevModeConfig devModeConfig, BackendDataCache backendDataCache, EventHandler eventHandler,
                                        IMetricHandler metricHandler, BTOverflowCounter btOverflowCounter,
                                        BusinessTransactionRegistry btRegistry, BTLogger btLogger, BTThresholdCalculator btThresholdCalculator,
                                        ErrorMonitor errorMonitor, ThreadLocalManager threadLocalManager, SegmentManager segmentManager,
                                        AnalyticsConfigState analyticsConfigState, CurrentSegmentDataProcessorHelper csdProcessorHelper,
                                        ToggleNodePropertyHandler toggleNodePropertyHandler,
                                        BackendDiscoveryConfiguration backendDiscoveryConfiguration, SocketEventManager socketEventManager,
                                        NewTransactionIdManager idManager,
                                        NewTransactionDelegate transactionDelegate,
                                        ApiTransactionDelegate apiTransactionDelegate,
                                        CrossAppMetricPropertyListener crossAppMetricPropertyListener,
                                        ServiceEndpointRegistry serviceEndpointRegistry,
                                        AgentSelfMonitoringManager agentSelfMonitoringManager) {
        TransactionMonitoringService.transactionConfigChannel = transactionConfigChannel;
        // The boot service provider may be absent; the monitor is handed over only when one
        // exists.
        if (JavaAgentBootExtension.getInstance().getBootServiceProvider() != null)
			JavaAgentBootExtension.getInstance().getBootServiceProvider().setTransactionMonitor(transactionMonitor);
        TransactionMonitoringServiceHelper.putEntryAndExitPointDelegates(this, entryPointDelegates, exitPointDelegates,
			genericExitPointDelegates, transactionMonitor, agentDelegate, delegateContainer, entryPointDelegateContainer);
        transactionMonitor.setExitPointDelegates(exitPointDelegates, genericExitPointDelegates);
        transactionMonitor.initializeInjectedDependencies(bciEngine, configManager, sqlCacheHolder,
                snapshotService, idManager, agentProperties,
                componentMetricReporter, transactionMetricReporter, applicationMetricReporter, asyncCorrelationADDRepository,
                devModeConfig, backendDataCache, eventHandler, schedulerManager,
                agentEventDataHandler, metricHandler,
                asyncPayloadContextMap, btOverflowCounter, btRegistry, btLogger, btThresholdCalculator, errorMonitor, threadLocalManager, segmentManager, asyncInstrumentationStrategy, analyticsConfigState, csdProcessorHelper,
                toggleNodePropertyHandler, backendDiscoveryConfiguration, socketEventManager,
                crossAppMetricPropertyListener, agentSelfMonitoringManager);
        this.snapshotService = snapshotService;
        this.bciEngine = bciEngine;
		this.bciFixerService = bciFixerService;
		this.dynamicRulesManager = dynamicRulesManager;

        this.btDataLifecycleManager = lifecycleManager;
		// The monitor is registered with the lifecycle manager here; the transaction and API
		// delegates are registered later, in configure.
		btDataLifecycleManager.registerListener(transactionMonitor);

        this.customRuleApplier = customRuleApplier;
        this.customActivityRuleApplier = customActivityRuleApplier;
        // The helper gets a reference to this object before all final fields below are assigned,
        // so it must not read them during construction.
        this.helper = new TransactionMonitoringServiceHelper(this);
        this.eumRuleApplier = eumRuleApplier;

        this.cleanupRuleApplier = new CleanupRuleApplier();
        // A static field reassigned per construction; getHeapCountController returns null until
        // the first instance is built.
        heapCountRuleApplier = new HeapCountRuleApplier(transactionMonitor, inlineTemplateManager);

        this.schedulerManager = schedulerManager;
        this.configManager = configManager;
        this.mbeanRegistraionManager = mBeanRegistrationManager;
        this.agentDisableManager = agentDisableManager;
        this.asyncInstrumentationStrategy = asyncInstrumentationStrategy;
        this.devModeConfig = devModeConfig;
        this.metricHandler = metricHandler;
        this.agentProperties = agentProperties;
        this.serviceEndpointRegistry = serviceEndpointRegistry;

        TransactionMonitoringService.eteLatencyCorrelationDelegator = eteLatencyCorrDelegator;
        TransactionMonitoringService.transactionDelegate = transactionDelegate;
        TransactionMonitoringService.apiTransactionDelegate = apiTransactionDelegate;

        this.crossAppMetricPropertyListener = crossAppMetricPropertyListener;
    }

    public static IHeapCountController getHeapCountController() {
        return heapCountRuleApplier;
    }

    public String getName() {
        return "TransactionMonitoringService";
    }

    /**
     * The boot-side monitor is set up before the monitor is initialized with the context. Only
     * after that is the BCI rule applier created from the engine.
     */
    public void setServiceContext(IServiceContext serviceContext) {
        transactionMonitor.setupBootTransactionMonitor();
        this.serviceContext = serviceContext;
        transactionMonitor.initialize(serviceContext);
        helper.createBCIRuleApplier(bciEngine);
    }

    /**
     * Reads each flag from the config properties with a fixed default, then registers this service
     * for config data, property, agent XML and async strategy events, and initializes all
     * delegates. Because initDelegates and the later start and allServicesStarted read
     * serviceConfig, this must run before them.
     */
    public void configure(IServiceConfig serviceConfig) throws ConfigException {
        this.serviceConfig = serviceConfig;

        asyncInstrumentationStrategy.configure(serviceConfig);
        transactionMonitor.configure(serviceConfig);

        // Read only here and consulted once in start, so a later change to this property does not
        // add or remove I/O rules.
        this.enableIOInterceptors
                = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get("enable-socket-interceptors"),
                false);

        boolean useNewAsyncCorrelationDefault = true;
        // The parsed flag goes to the agent delegate, not to the static field; the log line prints
        // the static field's current value.
        AgentDelegateFactory.getAgentDelegate().setNewAsyncCorrelation(StringOperations.safeParseBoolean(
                serviceConfig.getConfigProperties().get("use-new-async-correlation"), useNewAsyncCorrelationDefault));
        logger.info("TMS.Configure >> setting [use-new-async-correlation] to " + useNewAsyncCorrelation);

        boolean bSyncMetricAggregator = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get(
                "background-transaction-reporter-sync"), true);
        TransactionMonitoringService.bSyncMetricAggregator = bSyncMetricAggregator;
        logger.info("TMS.Configure >> [bSyncMetricAggregator] to " + bSyncMetricAggregator);

        // Stored raw and may be null when the property is absent.
        String asyncAllMetrics = serviceConfig.getConfigProperties().get("async-all-metrics");
        TransactionMonitoringService.asyncAllMetrics = asyncAllMetrics;
        logger.info("TMS.Configure >> [asyncAllMetrics] to " + asyncAllMetrics);
        
        boolean useNewEJB3NamingRule = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get(
                "use-new-ejb3-naming-rule"), false); //default=false
        TransactionMonitoringService.useNewEJB3NamingRule = useNewEJB3NamingRule;
        logger.info("TMS.Configure >> [useNewEJB3NamingRule] to " + useNewEJB3NamingRule);

        final String disableSocketCollectionProperty = serviceConfig.getConfigProperties().get(
                "disable-socket-collection");
        disableSocketCollection = StringOperations.safeParseBoolean(disableSocketCollectionProperty, false);
        logger.info("TMS.Configure >> [disableSocketCollection] to " + disableSocketCollection);

        final boolean supportCrossAppCorrelationProperty = StringOperations.safeParseBoolean(serviceConfig
                .getConfigProperties().get("support-cross-app-correlation"), true);

        supportCrossAppCorrelation = supportCrossAppCorrelationProperty;
        logger.info("TMS.Configure >> [support-cross-app-correlation] to "
                + supportCrossAppCorrelationProperty);
        
        
        final boolean supportFederatedAppCorrelationProperty = StringOperations.safeParseBoolean(
        		serviceConfig.getConfigProperties().get("support-federated-app-correlation"), true);

        supportFederatedAppCorrelation = supportFederatedAppCorrelationProperty;
        logger.info("TMS.Configure >> [support-federated-app-correlation] to "
                + supportFederatedAppCorrelationProperty);        

        final boolean checkBTexcludesEarly
                = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get(
                "check-bt-excludes-early"),
                false);

        TransactionMonitoringService.checkBTexcludesEarly = checkBTexcludesEarly;
        logger.info("TMS.Configure >> [\"+TransactionMonitorProperty.CHECK_BT_EXCLUDES_EARLY+\"] to " + checkBTexcludesEarly);


        final boolean disableInfoProviderMBeanProperty = StringOperations.safeParseBoolean(serviceConfig
                .getConfigProperties().get("transaction-monitor-info-provider-mbean-disabled"),
                false);
        TransactionMonitoringService.disableInfoProviderMBean = disableInfoProviderMBeanProperty;
        logger.info("TMS.Configure >> [\"+TransactionMonitorProperty.disableInfoProviderMBean+\"] to " + 
                disableInfoProviderMBeanProperty); 

        final boolean infoProviderDetailModeProperty = StringOperations.safeParseBoolean(serviceConfig
                .getConfigProperties().get("transaction-monitor-info-provider-detailed"),
                false);
        TransactionMonitoringService.infoProviderDetailMode = infoProviderDetailModeProperty;
        logger.info("TMS.Configure >> [\"+TransactionMonitorProperty.infoProviderDetailMode+\"] to " + 
                infoProviderDetailModeProperty);

        // The info provider exists only after allServicesStarted, so on a first configure this is
        // usually skipped and the mode is applied when the provider is created.
        if (infoProvider != null){
        	infoProvider.setDetailMode(infoProviderDetailMode);
        }
        
        // Puts the transaction and API delegates on the lifecycle manager next to the monitor,
        // which the constructor registered.
        btDataLifecycleManager.registerListener(transactionDelegate);
        btDataLifecycleManager.registerListener(apiTransactionDelegate);

        // Register for config change events
        configManager.registerConfigDataChangeListener("TransactionMonitoringService", this);
        // Built from the custom config section and registered as an agent XML listener below, so
        // backend matching can follow later agent XML changes.
        CustomBackendMatcher customBackendResolver = new CustomBackendMatcher(serviceConfig.getCustomConfig());
        // Only the property names listed here are delivered to servicePropertyChanged through this
        // registration; each one needs a branch there to have any effect.
        configManager.registerConfigPropertyChangeListener(getName(), new String[] { "pre-register-custom-bt",
                "print-class-info", "debug-interceptors", "use-new-async-correlation", "report-nano-sec-metrics-for-backends", 
                "thread-correlation-classes", "thread-correlation-classes-exclude", 
                "background-transaction-reporter-sync", "async-all-metrics", "use-new-ejb3-naming-rule", "disable-socket-collection",
                "max-service-end-points-per-thread",
                "max-service-end-points-per-node",
                "max-service-end-points-per-entry-point-type",
                "enable-async-service-endpoints",
                "max-service-end-points-per-async-type",
                "max-transient-url-captures-allowed",
                "max-introspection-data-limit",
                "max-introspection-profile-data-limit",
                "support-cross-app-correlation",
                "support-federated-app-correlation",
                "track-async-inside-custom-exit",
                "report-async-processing-time",
                "async-instrumentation-noteffective_threshold",
                "max-ejb-transformed-classes", "max-ejb-transformed-classes-by-package",
                "check-bt-excludes-early"}, this);
        configManager.registerAgentXMLConfigChangeListener(getName(), customBackendResolver);
        configManager.registerAgentXMLConfigChangeListener(getName(), this);
        // Lets switchInstrumentationStrategy pass strategy changes on to the threads delegate.
        asyncInstrumentationStrategy.registerListener(this);

        cleanupRuleApplier.configure(serviceConfig);
        initDelegates();
        devModeConfig.registerDevModeChangeObserver(this);
        // Applies the dev mode value current at configure time; later changes arrive through
        // update via the observer registered just above.
        setDevMode(devModeConfig.isDevModeEnabled());
    }

    /**
     * Every non-null delegate in the three tables gets the service config and config manager.
     * After them come the custom rules, the EUM configuration and the cleanup rules, which all
     * depend on serviceConfig being set.
     */
    private void initDelegates() {
        for (IEntryPointDelegate entryPointDelegate : entryPointDelegates.getAllValues()) {
            if (entryPointDelegate != null) {
                entryPointDelegate.init(serviceConfig, configManager);
            }
        }

        for (IExitPointDelegate exitPointDelegate : exitPointDelegates) {
            if (exitPointDelegate != null) {
                exitPointDelegate.init(serviceConfig, configManager);
            }
        }

        for (IExitPointDelegate exitPointDelegate : genericExitPointDelegates.getAllValues()) {
            if (exitPointDelegate != null) {
                exitPointDelegate.init(serviceConfig, configManager);
            }
        }

        // Initialize the custom rules
        customRuleApplier.init(serviceConfig.getConfigProperties());

        // Initialize the EUM configuration
        AgentEUMConfiguration.getInstance().init(configManager, eumRuleApplier);

        // Initialize the cleanup rules
        cleanupRuleApplier.init();
    }

    /**
     * Creates the backend resolution delegate over the monitor's exit call registry and registers
     * it and the transaction config channel for config data changes. It then applies I/O rules
     * when configure enabled them, starts heap count rules and starts the transaction delegate.
     */
    public void start() throws ServiceStartException {
        TransactionMonitoringServiceHelper.setTxFilePath(this);
        final ExitCallRegistry exitCallRegistry = transactionMonitor.getTransactionRegistry().getExitCallRegistry();

        // A new delegate replaces the static one on each call, and the monitor is pointed at it
        // right away.
        backendResolutionDelegate = new BackendResolutionDelegate(
                exitCallRegistry, this);

        transactionMonitor.setBackendResolutionDelegate(backendResolutionDelegate);

        // Register for config change events
        registerConfigDataListener("transaction-monitoring-service", transactionConfigChannel);
        registerConfigDataListener("new-backend-resolution-service", backendResolutionDelegate);

        // Apply the Socket Event Rules
        if (enableIOInterceptors) {
            helper.applyIODelegateRules();
        }

        // Apply the Heap Rules
        heapCountRuleApplier.start(bciEngine);

        transactionDelegate.start(bciEngine);
    }

    /**
     * Thin wrapper so the helper and backend resolution code can register under their own names.
     */
    public void registerConfigDataListener(String name, IServiceConfigListener listener) {
        configManager.registerConfigDataChangeListener(name, listener);
    }

    public String getTransactionConfigFilePath() {
        return TransactionMonitoringServiceHelper.getTransactionConfigFilePathStatic(this);
    }

    /**
     * Stopping is not supported; every call throws UnsupportedOperationException.
     */
    public void stop() throws ServiceStopException {
        throw new UnsupportedOperationException();
    }

    public static IEntryPointDelegate getEntryPointDelegate(String entryType) {
        return entryPointDelegates.get(entryType);
    }

    public static void setEntryPointDelegate(String entryType, IEntryPointDelegate entryDelegate) {
        entryPointDelegates.put(entryType, entryDelegate);
    }

    /**
     * Indexes the ordinal table; the result is null for an exit type with no delegate installed.
     */
    public IExitPointDelegate getExitPointDelegate(TransactionExitPointType exitType) {
        return exitPointDelegates[EnumHelper.getOrdinal(exitType)];
    }

    /**
     * Replaces the slot for this exit type. Delegates set after applyInstrumentation has run are
     * not started by this method.
     */
    public void setExitPointDelegate(TransactionExitPointType exitType, IExitPointDelegate exitDelegate) {
        exitPointDelegates[EnumHelper.getOrdinal(exitType)] = exitDelegate;
    }

    public static IExitPointDelegate getGenericExitPointDelegate(String exitType) {
        return genericExitPointDelegates.get(exitType);
    }

    public static void setGenericExitPointDelegate(String exitType, IExitPointDelegate exitDelegate) {
        genericExitPointDelegates.put(exitType, exitDelegate);
    }

    public static TransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }

    public TransactionMonitor getTransactionMonitorInstance() {
        return transactionMonitor;
    }

    public static ITransactionDemarcator getTransactionDelegate() {
        return transactionDelegate;
    }

    public ITransactionDemarcator getTransactionDelegateInstance() {
        return transactionDelegate;
    }

    /**
     * Falls back to a new no-op delegate on each call while the static API delegate is unset, so
     * callers never get null.
     */
    public IApiTransactionDelegate getApiTransactionDelegateInstance() {
        if (apiTransactionDelegate != null){
            return apiTransactionDelegate;
        }
        return new NoOpTransactionDelegate();
    }

    /**
     * Throws NullPointerException if called before the constructor has published
     * transactionDelegate.
     */
    public static ITransactionIdManager getTransactionIdManager() {
        return transactionDelegate.getTransactionIdManager();
    }

    /**
     * These identifiers come from the monitor's config channel, not from the injected
     * TransactionConfigChannel field.
     */
    public static String getComponentIDString() {
        return getConfigChannel().getComponentIDString();
    }

    @Deprecated
    public static String getServerIDString() {
        return getConfigChannel().getServerID();
    }

    @SuppressWarnings("unused")
    @Deprecated
    public static long getComponentID() {
        return getConfigChannel().getComponentID();
    }

    @SuppressWarnings("unused")
    @Deprecated
    public static long getNodeID() {
        return getConfigChannel().getNodeID();
    }


    @SuppressWarnings("unused")
    @Deprecated
    public static TransactionConfigChannel getConfigurationChannel() {
        // Returns the channel passed to the constructor, or null if no instance has been built
        // yet.
        return transactionConfigChannel;
    }

    private static IConfigurationChannel getConfigChannel() {
        return transactionMonitor.getConfigChannel();
    }

    /**
     * Failures are logged and swallowed so that a problem with the OSGi rules does not block the
     * rest of allServicesStarted.
     */
    private void applyOSGiConfigurationRules() {
        try {
            new OSGiOnStartRuleApplier().start(bciEngine);
            logger.info("OSGi configuration rule applier has been activated");
        } catch (Exception e) {
            logger.error("Unable to activate OSGi configuration rule applier", e);
        }
    }

    /**
     * Runs once every agent service is up, and depends on configure having set serviceConfig. An
     * uninitialized config channel is only logged; instrumentation still proceeds, using the
     * default transaction definitions.
     */
    public void allServicesStarted() {
        if(!configManager.getIConfigChannel().isInitialized())
        {
            logger.info("Config Channel not initialized, will use default transaction config to apply BCI rules");
        }

        // Order here: OSGi rules, entry and exit instrumentation, custom rules, then the config
        // channel is told all services started, and only then are the thread correlation appliers
        // created.
        applyOSGiConfigurationRules();
        applyInstrumentation();
        applyCustomRules();

        transactionConfigChannel.allServicesStarted();

        initializeThreadDelegateAndResetTransactionDelegate();
        
        customActivityRuleApplier.init(serviceConfig);
        customActivityRuleApplier.start();

        // The disable flag is read only at this point, so changing it after startup does not
        // register or unregister the MBean.
        if (!disableInfoProviderMBean){
            infoProvider = new TransactionMonitorInfoProvider(logger, this, serviceEndpointRegistry);
            infoProvider.setDetailMode(infoProviderDetailMode);
            try {
                // If registration fails, the error is logged but infoProvider stays assigned, so
                // getInfoProvider and detail mode updates still reach it.
                mbeanRegistraionManager.registerMBean(infoProvider, infoProvider.getObjectName());
            }
            catch (Exception ex) {
                logger.error("Error registration TMS InfoProvider", ex);
            }
        }

        // Logback logger rules are applied last, after all other instrumentation is in place.
        transactionMonitor.getErrorMonitor().getLoggerRuleApplier().applyLogbackRules();
        
    }

    void initializeThreadDelegateAndResetTransactionDelegate() {
        logger.info("Initializing thread delegate and resetting transaction delegate if needed. " +
                "The current value of [use-new-async-correlation]=" + useNewAsyncCorrelation);

        initializeThreadRuleAppliers();
    }

    /**
     * Builds the async correlation threads delegate, initializes, configures and starts it, and
     * publishes it to the static field. Thread correlation include and exclude values that reached
     * servicePropertyChanged before the delegate existed were only cached in fields; they are
     * replayed here so those earlier settings take effect before premain transformation rules are
     * defined.
     */
    void initializeThreadRuleAppliers() {
        final IThreadsDelegate asyncThreadsDelegate = new AsyncCorrelationDelegate(asyncInstrumentationStrategy, new AsyncRuleHelper(JavaAgent.getInstance().isIBMJVM()));
        asyncThreadsDelegate.init(serviceConfig, configManager);
        asyncThreadsDelegate.configure(serviceConfig);
        asyncThreadsDelegate.start(bciFixerService, bciEngine, true);

        // Update references
        TransactionMonitoringService.threadsDelegate = asyncThreadsDelegate;

        // The end-to-end latency delegator is initialized at the same point, with the same config
        // and engine.
        TransactionMonitoringService.eteLatencyCorrelationDelegator.init(serviceConfig, configManager, bciEngine);

        logger.info("Initialized [NEW] threads delegate");

        IThreadsDelegate threadsDelegate = TransactionMonitoringService.threadsDelegate;
        if (null != threadsDelegate) {
            if (StringOperations.isNotEmpty(threadCorrelationClassesNodeProperty)) {
                threadsDelegate.servicePropertyChanged(getName(), "thread-correlation-classes",
                    threadCorrelationClassesNodeProperty);
            }
            if (StringOperations.isNotEmpty(threadCorrelationClassesExcludeNodeProperty)) {
                threadsDelegate.servicePropertyChanged(getName(), "thread-correlation-classes-exclude",
                    threadCorrelationClassesExcludeNodeProperty);
            }
            threadsDelegate.defineTransformationRulesInPremain();
        }
    }

    /**
     * Boolean.parseBoolean gives false for a missing property and true only for "true" in any
     * letter case.
     */
    boolean isPreRegisterCustomBTInPreMain() {
        return Boolean.parseBoolean(serviceConfig.getConfigProperties().get("pre-register-custom-bt"));
    }

    /**
     * On .NET the definitions come from an embedded XML string. Otherwise the file at
     * getTransactionConfigFilePath is used if it exists, and masterTxFilePath if it does not;
     * masterTxFilePath must therefore be set before this runs.
     */
    protected Document getTransactionXML() throws XMLParseException, IOException, SAXException,
            ParserConfigurationException {
        // get the XML
        if (agentProperties.isDotNet()) {
            return XMLParseUtility.getXmlDocumentFromString(AgentDotNetConfigXML.getTransactionXML());
        }

        Document doc = null;
        String txFilePath = getTransactionConfigFilePath();
        if (new File(txFilePath).exists()) {
            logger.info("Reading transaction config file from the controller.");
            doc = XMLParseUtility.getXMLDocument(txFilePath, "Transaction Definition File", logger);
            logger.info("Parsed Transaction definitions successfully from [" + txFilePath + "]");
        } else {
            logger.info("Reading transaction config file from the default file.");
            doc = XMLParseUtility.getXMLDocument(masterTxFilePath, "Transaction Definition File", logger);
            logger.info("Parsed Transaction definitions successfully from [" + masterTxFilePath + "]");
        }
        return doc;
    }

    /**
     * Never returns null. If the XML cannot be read or parsed, or fails the controller host, port
     * and GUID validity check, a configuration built from a null element is returned, so delegates
     * still receive a usable object.
     */
    private XMLEntryPointConfiguration getEntryPointConfiguration() {
        XMLEntryPointConfiguration config = null;
        try {
            Document xmlDoc = getTransactionXML();
            if (xmlDoc != null) {
                if (TransactionsConfigOperator.isValidTransactionXML(xmlDoc, 
                        configManager.getIConfigChannel().getControllerHost(),
                        configManager.getIConfigChannel().getControllerPort(),
                        configManager.getIConfigChannel().getControllerGUID())) {
                    config =
                            new XMLEntryPointConfiguration(xmlDoc.getDocumentElement());
                } else {
                    logger.warn("Couldn't apply invalid transaction monitoring config file. Using the defaults.");
                }

            }
        } catch (Exception e) {
            logger.error("Could not parse transaction monitoring config file", e);
        }

        if (config == null) {
            config = new XMLEntryPointConfiguration(null);
        }

        return config;
    }

    /**
     * Every entry delegate is configured before any is started, so no delegate starts while
     * another still holds old configuration. Exit delegates then start with the async strategy's
     * constructor-instrumentation choice, followed by EUM, cleanup and custom instrumentation.
     */
    private void applyInstrumentation() {

        XMLEntryPointConfiguration config = getEntryPointConfiguration();

        // Configure first
        for (IEntryPointDelegate deleg : entryPointDelegates.getAllValues()) {
            if (deleg != null) {
                deleg.configure(config);
            }
        }

        // Start after entry point configuration is completed
        for (IEntryPointDelegate deleg : entryPointDelegates.getAllValues()) {
            if (deleg != null) {
                deleg.start(dynamicRulesManager, bciEngine, snapshotService);
            }
        }

        for (IExitPointDelegate deleg : exitPointDelegates) {
            if (deleg != null) {
                deleg.start(bciEngine, this.snapshotService,
                    asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync());
            }
        }

        // Generic delegates are looked up again by key. Unlike the other loops there is no null
        // check, so a null value stored in the map would throw here.
        for (String exitTypeString : genericExitPointDelegates.getAllKeys()) {
            IExitPointDelegate delegate = genericExitPointDelegates.get(exitTypeString);
            delegate.start(bciEngine, this.snapshotService,
                asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync());
        }

        // Apply the EUM Rules
        eumRuleApplier.start();
        // Start the cleanup
        cleanupRuleApplier.start(bciEngine);
        helper.applyCustomInstrumentation();
    }

    /**
     * The monitor is disabled before caches and counters are cleared, so the cleared state is not
     * refilled by transactions still being recorded.
     */
    public void hotDisable() {
        transactionMonitor.disable();
        btDataLifecycleManager.onTransactionMonitorHotDisable();
        RequestCounter.resetCounters();
        TransactionMonitoringServiceHelper.hotDisableHelper();
        WebSocketSessions.resetMappings();
        logger.info("In hot disable Flushed all runtime caches for transaction monitoring service");
    }

    /**
     * Steps run in the reverse order of hotDisable: the lifecycle manager is re-enabled before the
     * monitor resumes.
     */
    public void hotEnable() {
        btDataLifecycleManager.onTransactionMonitorHotEnable();
        transactionMonitor.enable();
    }

    /**
     * Dispatches on property name; names without a branch are logged and ignored. Most boolean
     * branches pass the current value as the parser fallback, so a value that cannot be parsed
     * keeps the existing setting.
     */
    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        logger.info("Property name " + propertyName + ", value " + newPropertyValue);
        if ("pre-register-custom-bt".equals(propertyName)) {
            serviceConfig.getConfigProperties().put(propertyName, newPropertyValue);
        } else if ("debug-interceptors".equals(propertyName)) {
            serviceConfig.getConfigProperties().put(propertyName, newPropertyValue);
            // Debug interceptors are added at once only after premain; during premain the value is
            // just stored in the config properties.
            if (!agentProperties.isInPreMain()) {
                helper.addDebugInterceptors();
            }
        } else if ("print-class-info".equals(propertyName)) {
            // For example "a.B,c.D" becomes the list [a.B, c.D], whose classes are dumped through
            // the BCI engine.
            final List<String> classNames = StringOperations.parseCommaSeparatedString(newPropertyValue);

            DumpStackInterceptor.dumpClasses(bciEngine, classNames);
        } else if ("report-nano-sec-metrics-for-backends".equals(propertyName)) {
            handleReportNsMetricsForBackends(newPropertyValue);
        } else if ("thread-correlation-classes".equals(propertyName)) {
            // Cached even when no threads delegate exists yet, so initializeThreadRuleAppliers can
            // replay it later.
            threadCorrelationClassesNodeProperty = newPropertyValue;
            IThreadsDelegate threadsDelegateProperty = threadsDelegate;
            if (null != threadsDelegateProperty) {
                threadsDelegateProperty.servicePropertyChanged(getName(), "thread-correlation-classes",
                    newPropertyValue);
            }
        } else if ("thread-correlation-classes-exclude".equals(propertyName)) {
            threadCorrelationClassesExcludeNodeProperty = newPropertyValue;
            IThreadsDelegate threadsDelegateProperty = threadsDelegate;
            if (null != threadsDelegateProperty) {
                threadsDelegateProperty.servicePropertyChanged(getName(),
                    "thread-correlation-classes-exclude", newPropertyValue);
            }
        } else if ("background-transaction-reporter-sync".equals(propertyName)) {
            boolean bSyncMetricAggregator = StringOperations.safeParseBoolean(newPropertyValue,
                TransactionMonitoringService.bSyncMetricAggregator);
            TransactionMonitoringService.bSyncMetricAggregator = bSyncMetricAggregator;
            logger.info("Setting [bSyncMetricAggregator] to " + bSyncMetricAggregator);
        } else if ("async-all-metrics".equals(propertyName)
                    && StringOperations.isNotEmpty(newPropertyValue)){

                asyncAllMetrics = newPropertyValue;
                logger.info("Setting [asyncAllMetrics] to " + asyncAllMetrics);
        } else if ("use-new-ejb3-naming-rule".equals(propertyName)
                && StringOperations.isNotEmpty(newPropertyValue)){

            boolean useNewEJB3NamingRule = StringOperations.safeParseBoolean(newPropertyValue,
                TransactionMonitoringService.useNewEJB3NamingRule);
            TransactionMonitoringService.useNewEJB3NamingRule = useNewEJB3NamingRule;
            logger.info("Setting [useNewEJB3NamingRule] to " + useNewEJB3NamingRule);
    } else if ("disable-socket-collection".equals(propertyName)) {
            boolean disableSocketCollection = StringOperations.safeParseBoolean(newPropertyValue,
                TransactionMonitoringService.disableSocketCollection);
            TransactionMonitoringService.disableSocketCollection = disableSocketCollection;
            logger.info("Setting [disableSocketCollection] to " + Boolean.toString(disableSocketCollection));
        } else if ("max-introspection-data-limit".equals(propertyName)) {
            // The value is clamped to 0..1000 after parsing, with 200 as the parser fallback. For
            // example "5000" gives 1000, "-3" gives 0 and "150" stays 150.
            int defaultValue = 200;
            int newValue =  StringOperations.safeParseInteger(newPropertyValue, defaultValue);
            newValue = Math.min(newValue, 1000);
            newValue = Math.max(newValue, 0);

            setMaxIntrospectionDataLimit(newValue);
        } else if("max-introspection-profile-data-limit".equals(propertyName)) {
            // Same clamping as the data limit: "2000" becomes 1000 and "-1" becomes 0.
            int defaultValue = 200;
            int newValue = StringOperations.safeParseInteger(newPropertyValue, defaultValue);
            newValue = Math.min(newValue, 1000);
            newValue = Math.max(newValue, 0);

            setMaxIntrospectionProfileDataLimit(newValue);
        } else if ("support-cross-app-correlation".equals(propertyName)) {
            boolean supportCrossAppCorrelation = StringOperations.safeParseBoolean(newPropertyValue,
                TransactionMonitoringService.supportCrossAppCorrelation);
            TransactionMonitoringService.supportCrossAppCorrelation = supportCrossAppCorrelation;

            logger.info("Setting [support-cross-app-correlation] to " + supportCrossAppCorrelation);
        } else if ("support-federated-app-correlation".equals(propertyName)) {
        	// An instance field, unlike the neighbouring static flags, and read through
        	// isSupportFederatedCorrelation.
        	final boolean supportFederatedAppCorrelationProperty = StringOperations.safeParseBoolean(newPropertyValue,
                    this.supportFederatedAppCorrelation);

        	this.supportFederatedAppCorrelation = supportFederatedAppCorrelationProperty;
            logger.info("Setting [support-federated-app-correlation] to " + this.supportFederatedAppCorrelation);
        } else if("track-async-inside-custom-exit".equals(propertyName)){
            boolean trackAsyncInsideCustomExit = StringOperations.safeParseBoolean(newPropertyValue,
                trackAsyncInsideCustomExitCall);
            trackAsyncInsideCustomExitCall = trackAsyncInsideCustomExit;
            logger.info("Setting [trackAsycnInsideCustomExitCall] to " + trackAsyncInsideCustomExit);
        } else if ("check-bt-excludes-early".equals(propertyName)) {
            boolean checkBTexcludesEarly = StringOperations.safeParseBoolean(newPropertyValue,
                TransactionMonitoringService.checkBTexcludesEarly);
            TransactionMonitoringService.checkBTexcludesEarly = checkBTexcludesEarly;

            logger.info("Setting [check-bt-excludes-early] to " + checkBTexcludesEarly);
        } else if("report-async-processing-time".equals(propertyName)){
            // Public static flag read directly by other code; an unparsable value leaves it
            // unchanged.
            shouldReportAsyncProcessingTime = StringOperations.safeParseBoolean(newPropertyValue,
                shouldReportAsyncProcessingTime);
            logger.info("Setting [shouldReportAsyncProcessingTime] to " + shouldReportAsyncProcessingTime);
        } else if ("transaction-monitor-info-provider-detailed".equals(propertyName)){
        	final boolean infoProviderDetailModeProperty = StringOperations.safeParseBoolean(newPropertyValue,
        		infoProviderDetailMode);
	        infoProviderDetailMode = infoProviderDetailModeProperty;
	        logger.info("Setting [infoProviderDetailMode] to " + infoProviderDetailModeProperty);
	        if (infoProvider != null)
	        	infoProvider.setDetailMode(infoProviderDetailMode);
        }
    }

    /**
     * Parses a comma separated list of exit type names into a fresh flag array indexed by ordinal
     * and swaps it in. "CUSTOM,HTTP" sets just those two ordinals true and clears all others. If a
     * parse yields null or no entries, a new all-false array disables every type. If looking up
     * any name throws, the error is logged and the array published earlier stays in place, because
     * the swap happens only after the loop.
     */
    private void handleReportNsMetricsForBackends(String newPropertyValue) {
        try {
            String[] exitTypes = StringOperations.parseCommaSeparatedStringToArray(newPropertyValue);
            if (null != exitTypes && exitTypes.length > 0) {
                try {
                    boolean[] exitTypesToEnable = new boolean[EnumHelper
                            .getValuesCount(TransactionExitPointType.class)];
                    for (String exitType : exitTypes) {
                        TransactionExitPointType exitPointType = EnumHelper.getEnum(TransactionExitPointType.class,
                                exitType);
                        exitTypesToEnable[EnumHelper.getOrdinal(exitPointType)] = true;
                        logger.info("Enabling nano sec metrics for backend type [" + exitPointType + "]");
                    }

                    // Update reference
                    exitTypesEnabledForNsMetrics = exitTypesToEnable;

                } catch (Exception e) {
                    logger.error("Error identifying backend type " + e);
                }
            } else {
                // Reinitialize to set all to false
                exitTypesEnabledForNsMetrics = new boolean[EnumHelper
                        .getValuesCount(TransactionExitPointType.class)];
                logger.info("Disabling nano sec metrics for all backends");
            }
        } catch (Throwable e) {
            logger.error("Error processing value [" + newPropertyValue + "]. "
                            + "Please specify report-nano-sec-metrics-for-backends=CUSTOM,HTTP.. . Error : ",
                e);
        }
    }

    /**
     * Returns the live shared map, not a copy; changes through it affect every static accessor.
     */
    public static ADConcurrentHashMap<String, IEntryPointDelegate> getEntryPointDelegates() {
        return TransactionMonitoringService.entryPointDelegates;
    }

    public IExitPointDelegate[] getExitPointDelegates() {
        return exitPointDelegates;
    }

    public static ADConcurrentHashMap<String, IExitPointDelegate> getGenericExitPointDelegates() {
        return genericExitPointDelegates;
    }

    /**
     * The helper and the transaction delegate see the change before the registered observers are
     * notified.
     */
    @Override
    public void serviceConfigChanged(IServiceConfigData serviceConfigData) {
        helper.serviceConfigChanged(serviceConfigData);
        transactionDelegate.serviceConfigChanged(serviceConfigData);

        // java.util.Observable notifies observers only when its changed flag is set, and clears
        // the flag afterward, so each event must be marked first.
        configChangedNotifier.markChanged();
        configChangedNotifier.notifyObservers(serviceConfigData);
    }

    /**
     * A full update sends -1 as the timestamp. Otherwise the last timestamp seen is sent; it also
     * starts at -1, so before any config arrives the request is for full config either way.
     */
    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest) {
        if (appAgentConfigRequest.isFullConfigUpdateRequested())
            appAgentConfigRequest.setApplicationConfigTimestamp(-1);
        else
            appAgentConfigRequest.setApplicationConfigTimestamp(configTimeStamp);
    }

    /**
     * Records the configuration's modification timestamp when one is present, and always passes on
     * the agent-disabled flag, even when no application configuration came with the request.
     */
    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData) {
        ApplicationConfiguration applicationConfiguration = serviceConfigData.getApplicationConfiguration();
        if (applicationConfiguration != null) {
            configTimeStamp = applicationConfiguration.getLastModificationTimestamp();
        }

        agentDisableManager.setAgentDisabledAtAppConfigLevel(serviceConfigData.isAgentDisabled());
    }

    /**
     * Before allServicesStarted creates the threads delegate, the switch is dropped; the delegate
     * is created later against the strategy's current state.
     */
    @Override
    public void switchInstrumentationStrategy(boolean isConstructorStrategy) {
        IThreadsDelegate delegate = threadsDelegate;
        if (delegate != null) {
            delegate.switchInstrumentationStrategy(isConstructorStrategy);
        }
    }

    public static boolean getSyncMetricAggregator() {
        return bSyncMetricAggregator;
    }

    public static String getAsyncAllMetrics() {
        return asyncAllMetrics;
    }

    public static boolean isUseNewEJB3NamingRule() {
        return useNewEJB3NamingRule;
    }

    /**
     * Inverts the stored disable flag, so it is true unless disable-socket-collection is set.
     */
    public static boolean isSocketCollectionEnabled() {
        return !disableSocketCollection;
    }

    private void setDevMode(boolean isDevModeEnabled) {
        transactionMonitor.setDevMode(isDevModeEnabled);
    }

    /**
     * The ordinal must be within the exit type count, or the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean isExitTypeEnabledForNsMetrics(int exitTypeOrdinalValue) {
        return exitTypesEnabledForNsMetrics[exitTypeOrdinalValue];
    }

    /**
     * Registers an observer that is notified when the service config changes.
     */
    public static void registerConfigChangeListener(final Observer newListener) {
        configChangedNotifier.addObserver(newListener);
    }

    /**
     * True only when both this service's property and the config channel allow cross-app
     * correlation; the property alone cannot turn it on.
     */
    public static boolean isSupportCrossAppCorrelation() {
        return supportCrossAppCorrelation && getConfigChannel().isSupportCrossAppCorrelation();
    }

    public boolean isSupportFederatedCorrelation()
    {
        return supportFederatedAppCorrelation;
    }

    public static boolean isTrackAsyncInsideCustomExitCall(){
        return trackAsyncInsideCustomExitCall;
    }

    //checks if BT exclude rules are matched early
    public static boolean checkBTexcludeRulesEarly() {
        return checkBTexcludesEarly;
    }
    
    public int getMaxIntrospectionDataLimit()
    {
    	return maxIntrospectionDataLimit;
    }

    private void setMaxIntrospectionDataLimit(int num)
    {
    	maxIntrospectionDataLimit = num;
    }
    
    public int getMaxIntrospectionProfileDataLimit()
    {
        return maxIntrospectionProfileDataLimit;
    }
    private void setMaxIntrospectionProfileDataLimit(int num)
    {
    	maxIntrospectionProfileDataLimit = num;
    }

    /**
     * Set by the constructor; null until an instance exists.
     */
    public static ETELatencyCorrelationDelegator getEteLatencyCorrelationDelegator() {
        return eteLatencyCorrelationDelegator;
    }

    public static ITransactionMonitorInfoProvider getInfoProvider() {
        return infoProvider;
    }

    /**
     * Applies all custom rules first, then subscribes to node property changes so later custom
     * rule edits are picked up.
     */
    private void applyCustomRules() {
        customRuleApplier.applyAllCustomRules();

        //Add a listener for NODE property
        customRuleApplier.addNodePropertyListener();
    }

    /**
     * Called by the dev mode config observer; only ADBoolean arguments change dev mode, and any
     * other argument is ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof ADBoolean) {
            setDevMode(((ADBoolean) arg).get());
        }
    }

    // Exposes setChanged so observers can be notified from this class
    private static class ConfigChangeNotifier extends Observable {

        ConfigChangeNotifier() {
        }

        /**
         * setChanged is protected in Observable, so this subclass makes it callable from
         * serviceConfigChanged.
         */
        public void markChanged() {
            super.setChanged();
        }

    }
}
