/*
 * Tracks business transactions and incoming requests. It keeps one request context and one
 * transaction context per thread in the BT context, reached through the ThreadLocalManager.
 * Entry-point interceptors first set up a request context from a servlet, correlation header,
 * trace context or in-process continuation. A transaction context is then created for a new or
 * continuing transaction and started with snapshot, analytics, socket and log-GUID hooks; removing
 * it flushes metrics, ends the segment and resets the thread's context. Node properties arrive
 * through servicePropertyChanged, update volatile settings read by other components, and then
 * notify config-change observers. Call order: initializeInjectedDependencies, then initialize,
 * then configure; while disabled, most entry methods drop the thread's existing contexts and
 * return early.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.AgentAccountInfoStore;
import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.IBootTransactionContext;
import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.TransactionMonitorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.ErrorSender;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.LogAppenderRuleApplier;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.LogGuidInjectionManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotTrigger;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotPropertyHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ForkCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ITransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ITransactionMonitorInfoProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messageprocessing.LatencyMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationDelegator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendDiscoveryConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.ITransactionMonitorBootExtension;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.TransactionMonitorBootExtension;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendDataCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationEntryHeaderType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMonitoringConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution.BackendResolutionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution.LargeProfileBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BackendMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppMetricPropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.InfoPointMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.InflightTransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.SlowAndStallRequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.thread.DeadlockDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.thread.spi.IDeadlockDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.BoundedCollectionOverFlowHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.federation.FederationFriendsAccountVsAppsMappingContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.heapcount.HeapCountingControlAttributesImpl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.DBConnectionInspector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.ResultSetTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapCountingControlAttributes;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ISegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundsOverFlowHandlerDelegate;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.resource.ThreadManagementBeanProviderFactory;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.config.TransactionMonitorProperty;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ILogAppenderConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.metrics.UnresolvedComponentUtil;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.rest.controller.request.ExcludedBT;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * The TransactionMonitor is a service that tracks the transactions executed within this process.
 * <p/>
 * There are 2 abstractions that help track the requests at a high level
 * <ul>
 * <li> Request Context - : Represents a entry point into the system.
 * This context will have the transaction details without association with any business transaction
 * <li> Transaction Context : Represents a business Transactions which is a instance of a business Transaction
 * </ul>
 * <p/>
 * For continuing transactions existing transaction contexts are resumed .
 * A New entry point into the system creates a new request and the subsequent flow gets attached to it
 */
@NodePropertyListener(id = "TransactionMonitor")
public class TransactionMonitor implements IServicePropertyListener, IBTDataLifecycleListener, ITransactionMonitor {
    /**
     * Observable keeps setChanged protected, so this subclass adds setChangedAndNotify to raise
     * the changed flag and notify in one call. notifyObservers calls no observer while the flag is
     * unset, and it clears the flag again after notifying.
     */
    private static class TMObservable extends Observable {
        TMObservable() {

        }

        public void setChangedAndNotify(Object param) {
            super.setChanged();
            this.notifyObservers(param);
        }
    }

    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionMonitor");

    private static final String TX_MONITOR_IS_DISABLED = "Transaction Monitoring is disabled.";
    private static final String TX_MONITOR_IS_ENABLED = "Transaction Monitoring is enabled.";
    /**
     * Default cap for backend host names. servicePropertyChanged replaces it with the configured
     * value, limited to MAX_BACKEND_HOST_NAME_LIMIT.
     */
    private static final int DEFAULT_MAX_BACKEND_HOST_NAME_LENGTH = 50;
    /**
     * Used as the parse fallback for both slow-request-threshold and
     * slow-request-monitor-interval. An unparsable value therefore sets the threshold to 100, not
     * to DEFAULT_SLOW_REQUEST_THRESHOLD.
     */
    private static final int DEFAULT_SLOW_REQUEST_MONITOR_INTERVAL = 100;
    private static final int DEFAULT_MAX_INPROCESS_SEGMENTS_PER_BT = 200;
    /**
     * Starting value of slowRequestThreshold, handed to the slow and stall monitor when initialize
     * creates it.
     */
    private static final int DEFAULT_SLOW_REQUEST_THRESHOLD = 300;
    private static final int DEFAULT_MAX_CORRELATION_HEADER_SIZE = 4096;
    /**
     * Seconds that disable() sleeps while method interception is off; the default of 5 gives a
     * 5000 ms pause.
     */
    private static final int PAUSE_BEFORE_RESET_DEFAULT_VALUE = 5;
    /**
     * Warning count at which isNumMaxCorrelationHeaderSizeWarningsHit turns true.
     */
    private static final int MAX_CORRELATION_HEADER_LIMIT_WARNING = 50;
    /**
     * Upper clamp for max-backend-host-name-length; a configured 300 is stored as 256.
     */
    private static final int MAX_BACKEND_HOST_NAME_LIMIT = 256;

    /**
     * Counts correlation header size warnings. onTransactionMonitorHotDisable sets it back to 0,
     * so the limit check starts fresh after a hot disable.
     */
    private volatile int nCorrelationHeaderSizeWarnings = 0;
    private volatile int maxCorrelationHeaderSize = DEFAULT_MAX_CORRELATION_HEADER_SIZE;
    /**
     * Holds the ordinal of a TransactionSnapshotProperty.Config3WayValue rather than the enum
     * itself. isEnableAllRSDErrorProp and setEnableAsyncRSDErrorProp map it back through
     * EnumHelper.getValues.
     */
    private volatile int enableAsyncRSDErrorProp = EnumHelper.getOrdinal(TransactionMonitorProperty.ENABLE_ASYNC_RSD_ERROR_PROPAGATION_DEFAULT);


    /**
     * Returned by getMaxInProcessCorrelation and set from max-in-process-segments.
     */
    private volatile int maxInProcessSegmentsPerBT = DEFAULT_MAX_INPROCESS_SEGMENTS_PER_BT;
    private volatile int maxDeferredExitCallCount = 10;
    private volatile int maxMetricNameLength = 750;
    private volatile int minSlowRequestCaptureTime = 200;
    /**
     * Both segment counts start at 0 and fall back to 0 when their property cannot be parsed.
     */
    private volatile int httpBackendResolutionFirstNSegments = 0;
    private volatile int httpBackendResolutionLastNSegments = 0;
    private volatile int maxLogMessagesPerSnapshot = 50;
    private volatile int pauseBeforeReset = PAUSE_BEFORE_RESET_DEFAULT_VALUE;  //default to 5 seconds
    /**
     * Threshold passed to the thread management bean provider each time setupBTCPUCalculator
     * measures CPU-time capture overhead.
     */
    private int threadCPUTimeTakenThresholdInMillis = 10;
    private int maxSavedExitCalls = 0;
    private int minARTToCaptureBTCPU = 10;
    private int maxDataGatherer = 100;
    private int maxDataPointsPerGatherer = 100;
    private int maxDataLengthPerGatherer = 2000;
    private int maxBackendHostNameLength = DEFAULT_MAX_BACKEND_HOST_NAME_LENGTH;

    /**
     * Held as a long, returned by getDeleteOrphanedCRCsAfter and set from
     * delete-orphaned-crc-after.
     */
    private long deleteOrphanedCRCsAfter = 5000L;
    /**
     * When true, isDownstreamTransactionDetectionDisabled returns false whatever the per-thread BT
     * context says.
     */
    private volatile boolean downstreamTxDetectionEnabledOverride = false;
    private volatile boolean enableBackendResponseDecoration = false;

    /**
     * Enables correlation of JMS receive calls. Disabled by default.
     */
    private volatile boolean enableJMSReceiveCorrelation = false;
    private volatile boolean enableCompletionListenerCorrelation = false;

    /**
     * Defaults to true. When false, incoming request headers are not read
     * to check for a continuing transaction.
     */
    private volatile boolean correlateTransaction = true;
    private volatile boolean collectUserDataSync;
    private volatile boolean enableDefaultHTTPErrorCode = true;
    private volatile boolean captureErrorURLs = true;

    /**
     * setupBTCPUCalculator overwrites this with the result of the overhead measurement. A value
     * set from enable-bt-cpu-time-monitoring is replaced whenever that measurement runs again.
     */
    private volatile boolean enableBTCpuTimeMonitoring = true;
    private volatile boolean enableBtBlockWaitTimeMonitoring = false;
    private volatile boolean correlationSplitDisabled = false;
    private volatile boolean enableAxis2TransportCorrelation = true;

    private volatile boolean useOldServletSplitOnGetParameterRule = false;

    private volatile boolean ignoreExitCallOnReEntry = true;

    private volatile boolean localOnlySQLCache = false;

    /**
     * Set by setPause or by pause-transaction-monitoring, and cleared by
     * onTransactionMonitorHotDisable.
     */
    private volatile boolean paused;
    /**
     * Checked at the start of most request and transaction entry methods. When true, they clear
     * the thread's request context or return null instead of tracking anything.
     */
    private volatile boolean disabled;
    private volatile boolean fallBackToWebServiceUri = true;
    private volatile boolean enableSpringIntegrationEntryPoints = true;
    private volatile boolean poolableHashMapEnabled = false;
    /**
     * Changed only through the synchronized setDevMode. It also forces
     * isBTCpuTimeMonitoringEnabled to true.
     */
    private volatile boolean devMode;

    /**
     * Returned by shouldRenameAsyncSegmentsOnRun.
     */
    private volatile boolean renameAsyncSegmentsOnRun = true;

    private boolean enableSoapHeaderCorrelation;
    private boolean saveAllExitCalls = true;

    /**
     * Holds the observers added through registerMaxTransactionListener.
     */
    private final TMObservable maxTransactionsObservable = new TMObservable();

    /**
     * Notified with the new Boolean dev mode value each time setDevMode actually changes it.
     */
    private final TMObservable devModeObservable;

    /**
     * Notified with this monitor at the end of every servicePropertyChanged call, whichever
     * property was applied.
     */
    private final TMObservable configChangeObservable;

    /**
     * Atomic holder, so initialize can read the current threshold when it builds the slow and
     * stall monitor and property changes can replace it later.
     */
    private final IAgentAtomicInteger slowRequestThreshold = new AgentAtomicIntegerImpl(DEFAULT_SLOW_REQUEST_THRESHOLD);
    private final MetricAggregatorBackgroundTaskHandler metricAggregatorBackgroundTaskHandler;
    private final TransactionCorrelatorInstance txCorrelator;
    /**
     * Helper that stores fork, by-reference, by-value, cross-thread and async exit correlation
     * entries. Most correlation methods near the end of this class delegate to it.
     */
    private final TransactionMonitorHelperLanguageSpecific tmhls;
    private final DevModeConfigHandler devModeConfigHandler;

    /**
     * Filled lazily by getInfoProvider, and read directly by removeTransaction.
     */
    private volatile ITransactionMonitorInfoProvider infoProvider;

    /**
     * List of async transaction configuration
     */
    private volatile AsyncTransactionConfigs asyncTransactionConfigs;

    private LogGuidInjectionManager logGuidInjectionManager;
    private SocketEventManager socketEventManager;

    private DevModeMonitor devModeMonitor;

    /**
     * Replaced as a whole object whenever one of the three heap-count properties changes.
     */
    private IHeapCountingControlAttributes heapCountingControlAttributes = HeapCountingControlAttributesImpl.DEFAULT_HEAP_COUNTING_CONTROL_ATTRIBUTES;

    private IMetricHandler metricHandler;
    private EventHandler eventHandler;
    private IEventGenerationService eventService;
    private IConfigManager configManager;
    private IBCIEngineService bciEngine;
    private ITransactionIdManager idManager;
    private SqlCacheHolder sqlCacheHolder;
    private IAgentProperties agentProperties;
    private AsyncCorrelationADDRepository asyncCorrelationADDRepository;
    private IAgentSchedulerManager schedulerManager;
    private IAgentEventDataHandler agentEventDataHandler;
    private IExitPointDelegate[] exitPointDelegates;
    /**
     * Passed together with exitPointDelegates into ExitCallMonitoringConfiguration when properties
     * are set, so both must be present before configure.
     */
    private ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates;
    private ABusinessTransactionRegistry businessTransactionRegistry;
    private SlowAndStallRequestMonitor slowAndStallMonitor;
    private IBTThresholdCalculator thresholdCalculator;
    private IDeadlockDetector deadlockDetector;
    private ExitCallMonitoringConfiguration exitCallMonitoringConfig;
    private ErrorMonitor errorMonitor;
    private BackendDiscoveryConfiguration backendDiscoveryConfiguration;
    //Tells whether a remote account belongs to a federation friend.
    private FederationFriendsAccountVsAppsMappingContainer federationFriendsAccountVsAppsMappingContainer;
    private ITransactionSnapshotService snapshotService;
    private ComponentMetricReporter componentMetricReporter;
    private ApplicationMetricReporter applicationMetricReporter;
    private AsyncMetricReporter asyncMetricReporter;
    private TransactionMetricReporter transactionMetricReporter;
    private InfoPointMetricReporter infoPointMetricReporter;
    private BackendMetricReporter backendMetricReporter;
    private BackendCallHandler backendCallHandler;
    private CrossAppMetricReporter crossAppMetricReporter;
    private CrossAppMetricPropertyListener crossAppMetricPropertyListener;
    private IBTLogger btLogger;
    private LatencyMonitor endToEndLatencyMonitor;
    private ToggleNodePropertyHandler togglePropertyHandler;
    private DevModeConfig devModeConfig;
    private AnalyticsConfigState analyticsConfigState;
    private CurrentSegmentDataProcessorHelper csdProcessorHelper;
    private ThreadLocalManager threadLocalManager;
    private ISegmentManager segmentManager;
    private AsyncInstrumentationStrategy asyncInstrumentationStrategy;
    private BackendDataCache backendDataCache;
    private IServiceContext serviceContext;
    private AsyncPayloadContextMap asyncPayloadContextMap;
    private BTOverflowCounter btOverflowCounter;
    private BackendResolutionDelegate backendResolutionDelegate;
    private AgentSelfMonitoringManager agentSelfMonitoringManager;

    /**
     * Null until configure runs. getConfiguredProperty, isPropertyEnabled and
     * parseCommaSeparatedProperty all read it.
     */
    private Map<String, String> serviceProperties;
    private Set<ExcludedBT> excludedBTs;
    /**
     * Maps a BT name to the entry point type strings excluded for it. It is null when the
     * controller sent no exclusions, which makes excludeBT return false at once.
     */
    private Map<String, Set<String>> excludedBtNames;
    /**
     * Allow-list of background BT IDs, kept as null rather than empty when there are none.
     */
    private Set<Long> backgroundBTs;

    /**
     * Creates only the helpers owned by this monitor. Service collaborators arrive later through
     * initializeInjectedDependencies, and the reporters that need them are built in initialize.
     */
    public TransactionMonitor() {
        this.tmhls = new TransactionMonitorHelperLanguageSpecific(this);
        metricAggregatorBackgroundTaskHandler = new MetricAggregatorBackgroundTaskHandler();
        this.txCorrelator = new TransactionCorrelatorInstance();
        devModeObservable = new TMObservable();
        configChangeObservable = new TMObservable();
        devModeConfigHandler = new DevModeConfigHandler();
        federationFriendsAccountVsAppsMappingContainer = new FederationFriendsAccountVsAppsMappingContainer();
    }

    /**
     * Registers this monitor with the boot transaction monitor and its extension
     */
    public void setupBootTransactionMonitor() {
        // Hands this instance to both the boot extension singleton and the boot transaction
        // monitor singleton, so boot-layer code can reach the non-boot monitor.
        ITransactionMonitorBootExtension transactionMonitorBootExt = TransactionMonitorBootExtension.getInstance();
        transactionMonitorBootExt.setTransactionMonitor(this);

        TransactionMonitorBoot transactionMonitorBoot = TransactionMonitorBoot.getInstance();
        transactionMonitorBoot.setNonBootTransactionMonitor(this);

    }

    /**
     * Grabs the current snapshot, if any, and fills out the current segment data
     *
     * @param transactionContext
     * @param requestContext
     */
    @Override
    public void fillSnapshotWithCSD(ICurrentTransactionContext transactionContext, ICurrentRequestContext requestContext) {
        // Does nothing unless the context already has a snapshot and a business transaction. The
        // current segment data is built by csdProcessorHelper from the transaction, the BT and the
        // request context, then attached to the snapshot.
        Snapshot snapshot = transactionContext.getSnapshot();
        if (null != snapshot) {
            AgentBusinessTransaction bt = transactionContext.getTransaction();
            if (bt != null) {
                CurrentSegmentData csd = csdProcessorHelper.addToCurrentSegmentData(transactionContext, bt, requestContext);
                snapshot.setCurrentSegmentData(csd);
            }

        }

    }


    @Override
    public CurrentExitCall getCurrentExitCall() {
        // The transaction context takes precedence; the request context's exit call is used only
        // when there is no current transaction. Each getCurrent call goes through getBTContext
        // again, and while disabled those calls also clear the thread's contexts.
        if (getCurrentTransaction() != null) {

            return getCurrentTransaction().getCurrentExitCall();
        } else if (getCurrentRequestContext() != null) {
            return getCurrentRequestContext().getCurrentExitCall();
        }
        return null;
    }


    /**
     * Stores the collaborators supplied by the injector. It must run before initialize, which
     * builds reporters and monitors from componentMetricReporter, metricHandler, schedulerManager,
     * configManager and other fields set here.
     */
    public void initializeInjectedDependencies(
            IBCIEngineService bciEngine,
            IConfigManager configManager,
            SqlCacheHolder sqlCacheHolder,
            ITransactionSnapshotService snapshotService,
            ITransactionIdManager idManager,
            IAgentProperties agentProperties,
            ComponentMetricReporter componentMetricReporter,
            TransactionMetricReporter transactionMetricReporter,
            ApplicationMetricReporter applicationMetricReporter,
            AsyncCorrelationADDRepository asyncCorrelationADDRepository,
            DevModeConfig devModeConfig,
            BackendDataCache backendDataCache,
            EventHandler eventHandler,
            IAgentSchedulerManager schedulerManager,
            IAgentEventDataHandler eventDataHandler,
            IMetricHandler metricHandler,
            AsyncPayloadContextMap asyncPayloadContextMap,
            BTOverflowCounter btOverflowCounter,
            BusinessTransactionRegistry btRegistry,
            BTLogger btLogger,
            BTThresholdCalculator btThresholdCalculator,
            ErrorMonitor errorMonitor,
            ThreadLocalManager threadLocalManager,
            ISegmentManager segmentManager,
            AsyncInstrumentationStrategy asyncInstrumentationStrategy,
            AnalyticsConfigState analyticsConfigState,
            CurrentSegmentDataProcessorHelper csdProcessorHelper,
            ToggleNodePropertyHandler togglePropertyHandler,
            BackendDiscoveryConfiguration backendDiscoveryConfiguration,
            SocketEventManager socketEventManager,
            CrossAppMetricPropertyListener crossAppMetricPropertyListener,
            AgentSelfMonitoringManager agentSelfMonitoringManager
    ) {

        this.configManager = configManager;
        this.sqlCacheHolder = sqlCacheHolder;
        this.snapshotService = snapshotService;
        this.bciEngine = bciEngine;
        this.idManager = idManager;
        this.agentProperties = agentProperties;
        this.componentMetricReporter = componentMetricReporter;
        this.transactionMetricReporter = transactionMetricReporter;
        this.applicationMetricReporter = applicationMetricReporter;
        this.asyncCorrelationADDRepository = asyncCorrelationADDRepository;
        this.devModeConfig = devModeConfig;
        this.backendDataCache = backendDataCache;
        this.eventHandler = eventHandler;
        // The event service is taken from the handler once, at injection time, so eventHandler
        // must not be null here.
        this.eventService = eventHandler.getEventService();
        this.schedulerManager = schedulerManager;
        this.agentEventDataHandler = eventDataHandler;
        this.metricHandler = metricHandler;
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.btOverflowCounter = btOverflowCounter;
        this.businessTransactionRegistry = btRegistry;
        this.btLogger = btLogger;
        this.thresholdCalculator = btThresholdCalculator;
        this.errorMonitor = errorMonitor;
        this.threadLocalManager = threadLocalManager;
        this.segmentManager = segmentManager;
        this.asyncInstrumentationStrategy = asyncInstrumentationStrategy;
        this.analyticsConfigState = analyticsConfigState;
        this.csdProcessorHelper = csdProcessorHelper;
        this.togglePropertyHandler = togglePropertyHandler;
        this.backendDiscoveryConfiguration = backendDiscoveryConfiguration;
        this.socketEventManager = socketEventManager;
        this.crossAppMetricPropertyListener = crossAppMetricPropertyListener;
        this.agentSelfMonitoringManager = agentSelfMonitoringManager;
    }

    /**
     * This method initialize the monitoring service
     */
    @Override
    @Deprecated
    public void initialize(IServiceContext serviceContext) {
        this.serviceContext = serviceContext;

        // These reporters wrap injected collaborators, so they can only be built after
        // initializeInjectedDependencies has run.
        this.asyncMetricReporter = new AsyncMetricReporter(componentMetricReporter, transactionMetricReporter);

        this.infoPointMetricReporter = new InfoPointMetricReporter(metricHandler);
        this.backendMetricReporter = new BackendMetricReporter(metricHandler);
        this.backendCallHandler = new BackendCallHandler(componentMetricReporter, transactionMetricReporter);
        this.crossAppMetricReporter = new CrossAppMetricReporter(metricHandler, this, crossAppMetricPropertyListener);

        IAgentScheduledExecutorService scheduler = schedulerManager
                .getAgentGlobalScheduler();
        // The slow and stall monitor is created with the threshold held at this moment. Later
        // threshold changes reach it through setupSlowChecker in servicePropertyChanged.
        this.slowAndStallMonitor = AgentDelegateFactory.getAgentDelegate().createSlowAndStallMonitor(scheduler, slowRequestThreshold.get(), thresholdCalculator, configManager, snapshotService, eventService, asyncPayloadContextMap);
        // Gives the segment manager the stall request monitor of the instance just created, so
        // this line must follow its creation.
        segmentManager.setStallRequestMonitor(slowAndStallMonitor.getStallRequestMonitor());
        // The deadlock detector shares the global scheduler. Its interval is set later from
        // deadlock-detection-interval-in-seconds.
        this.deadlockDetector = new DeadlockDetector(eventService, configManager.getIConfigChannel(), scheduler);

        // Installs a process-wide overflow handler for bounded collections that reports through
        // the error monitor and the event data handler.
        BoundsOverFlowHandlerDelegate.getInstance().setOverFlowMonitor(new BoundedCollectionOverFlowHandler(errorMonitor, agentEventDataHandler));
        // configure calls the end-to-end latency monitor created here, so configure must not run
        // before initialize.
        endToEndLatencyMonitor = new LatencyMonitor(configManager, bciEngine);

        // Measures CPU-time capture overhead now. The result may switch enableBTCpuTimeMonitoring
        // off before any property has been applied.
        setupBTCPUCalculator();

        // The log GUID manager is built with the account access key that AgentAccountInfoStore
        // holds at this moment.
        logGuidInjectionManager = new LogGuidInjectionManager(AgentAccountInfoStore.getInstance().getAccountAccessKey());

        LogAppenderRuleApplier logAppenderRuleApplier = new LogAppenderRuleApplier(bciEngine);
        // Log appender rules are applied once, through the BCI engine, during initialization.
        logAppenderRuleApplier.applyRules();
    }

    @Override
    public SlowAndStallRequestMonitor getSlowAndStallRequestMonitor() {
        return slowAndStallMonitor;
    }


    @Override
    public IBTThresholdCalculator getThresholdCalculator() {
        return this.thresholdCalculator;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * Writes the same flag that pause-transaction-monitoring sets; isPaused reads it.
     */
    public void setPause(boolean pause) {
        this.paused = pause;
    }


    public void setBackendResolutionDelegate(BackendResolutionDelegate delegate) {
        this.backendResolutionDelegate = delegate;
    }


    /**
     * Marks the monitor as disabled and, if configured, briefly disables
     * method interception while in-flight requests drain.
     */
    public void disable() {
        logger.debug(TX_MONITOR_IS_DISABLED);
        // Records whether this call turned interception off, so the finally block re-enables only
        // what it disabled. Interceptors that were already off stay off.
        boolean reEnableMIDs = false;
        // Set before the pause, so entry methods that check the flag already refuse new work
        // during the sleep.
        this.disabled = true;
        this.asyncCorrelationADDRepository.onHotDisable();
        try {

            // A pause-before-reset of 0 or less skips both disabling the interceptors and the
            // sleep.
            if (pauseBeforeReset > 0) {
                if (!BaseMethodInterceptorDelegatorBoot.isDisabled()) {
                    BaseMethodInterceptorDelegatorBoot.disable();
                    reEnableMIDs = true;
                    logger.debug("MethodInterceptorDelegators have been disabled");
                }
                try {
                    // Sleeps for pauseBeforeReset seconds; the default of 5 gives 5000 ms.
                    Thread.sleep(pauseBeforeReset * 1000);
                } catch (InterruptedException ie) {
                    // An interrupt ends the pause early. The method logs it and continues to the
                    // finally block.
                    logger.debug("InterruptedException caught pausing during hotDisableServices()", ie);
                }
            }


        } catch (Exception e) {
            // Any other exception returns from the method, but the finally block still runs first
            // and re-enables the interceptors.
            logger.warn("Cannot clear BT Context thread local map - TM disable may not clear out all existing request data", e);
            return;
        } finally {
            if (reEnableMIDs) {
                BaseMethodInterceptorDelegatorBoot.enable();
                logger.debug("MethodInterceptorDelegatorBoot have been re-enabled");
            }
        }


    }

    /**
     * Only clears the flag and informs the async correlation repository. Components stopped by
     * onTransactionMonitorHotDisable are restarted separately, through
     * onTransactionMonitorHotEnable.
     */
    public void enable() {
        logger.debug(TX_MONITOR_IS_ENABLED);
        this.disabled = false;
        this.asyncCorrelationADDRepository.onHotEnable();
    }

    /**
     * Each collaborator is null-checked, because reporters such as infoPointMetricReporter and
     * backendMetricReporter exist only after initialize.
     */
    @Override
    public void onTransactionMonitorHotDisable() {
        if (this.businessTransactionRegistry != null) {
            logger.debug("Hot disabling BT Registry");
            this.businessTransactionRegistry.onTransactionMonitorHotDisable();
        }
        if (this.componentMetricReporter != null) {
            this.componentMetricReporter.onTransactionMonitorHotDisable();
        }
        if (this.applicationMetricReporter != null) {
            this.applicationMetricReporter.onTransactionMonitorHotDisable();
        }

        if (this.infoPointMetricReporter != null) {
            this.infoPointMetricReporter.onTransactionMonitorHotDisable();
        }
        if (this.backendMetricReporter != null) {
            this.backendMetricReporter.onTransactionMonitorHotDisable();
        }

        if (this.slowAndStallMonitor != null) {
            this.slowAndStallMonitor.onTransactionMonitorHotDisable();
        }
        if (this.errorMonitor != null) {
            this.errorMonitor.onTransactionMonitorHotDisable();
        }
        if (segmentManager != null) {
            segmentManager.onTransactionMonitorHotDisable();
        }
        if (crossAppMetricReporter != null) {
            crossAppMetricReporter.onTransactionMonitorHotDisable();
        }

        // Top backend processing is switched off through the processor held by the injector.
        LifeCycleManager.getInjector().getTopBackendsProcessor().hotDisable();

        // Clearing paused and the header-size warning count means a later enable starts unpaused
        // and can log correlation header warnings again.
        this.paused = false;
        this.nCorrelationHeaderSizeWarnings = 0;

        // logGuidInjectionManager is created in initialize, so this line requires initialize to
        // have run.
        this.logGuidInjectionManager.reset();
    }

    /**
     * Restarts only part of what hot disable stopped: the segment manager, the application and
     * cross-app reporters, and top backends. The registry, the component, info point and backend
     * reporters, and the stall and error monitors get no enable call here.
     */
    @Override
    public void onTransactionMonitorHotEnable() {
        if (segmentManager != null) {
            segmentManager.onTransactionMonitorHotEnable();
        }
        if (applicationMetricReporter != null) {
            this.applicationMetricReporter.onTransactionMonitorHotEnable();
        }
        if (crossAppMetricReporter != null) {
            crossAppMetricReporter.onTransactionMonitorHotEnable();
        }

        LifeCycleManager.getInjector().getTopBackendsProcessor().hotEnable();
    }

    /**
     * Stops only the component and application metric reporters and leaves the registry and the
     * other monitors running.
     */
    public void onTransactionMonitorServiceProxyDisable() {

        if (this.componentMetricReporter != null) {
            this.componentMetricReporter.onTransactionMonitorHotDisable();
        }
        if (this.applicationMetricReporter != null) {
            this.applicationMetricReporter.onTransactionMonitorHotDisable();
        }
    }

    /**
     * Re-enables the registry for proxy use and restarts application metric reporting. The
     * component reporter is not restarted here.
     */
    public void onTransactionMonitorServiceProxyEnable() {
        if (this.businessTransactionRegistry != null) {
            this.businessTransactionRegistry.onTransactionMonitorServiceProxyEnable();
        }
        if (this.applicationMetricReporter != null) {
            this.applicationMetricReporter.onTransactionMonitorHotEnable();
        }
    }

    /**
     * This method start snapshot on a transaction
     *
     * @param transactionContext
     * @param requestContext
     * @param rootNode
     */
    public void startSnapshotIfNeeded(final ICurrentTransactionContext transactionContext,
                                      final ICurrentRequestContext requestContext,
                                      final RootNode rootNode) {


        // Snapshots are considered only when the snapshot service exists and the transaction is
        // within the global snapshot limits.
        if (snapshotService != null && snapshotService.isWithinGlobalSnapshotLimits(transactionContext)) {
            AgentBusinessTransaction bt = transactionContext.getTransaction();

            // Missing or unregistered BTs never get snapshots; the else branch below turns
            // snapshotting off on the context.
            if (bt != null && bt.isRegistered()) {

                // Locks on the context, the same object onTransactionEnd locks, so starting and
                // finishing a snapshot do not overlap.
                synchronized (transactionContext) {
                    // A new, non-continuing transaction whose snapshot is already enabled needs no
                    // new start. For example, continuing=false with enabled=true returns here,
                    // while continuing=true with enabled=true goes on.
                    if (!transactionContext.isContinuingTransaction() && transactionContext.isSnapshotEnabled()) {
                        return;
                    }
                    // A transaction that has already ended gets no snapshot, even if it passed the
                    // checks above.
                    if (!transactionContext.isTransactionEnded()) {
                        // With a request context, the service also receives request data; without
                        // one, it gets only the root node.
                        if (requestContext != null) {
                            snapshotService.startSnapshotIfNeeded(transactionContext, requestContext, rootNode);
                        } else {
                            snapshotService.startSnapshotIfNeeded(transactionContext, rootNode);

                        }
                    } else {
                        logger.debugParams("Transaction {} has already ended, will not create snapshot",
                                new Object[]{transactionContext});
                    }
                }//end sync


            } else {
                // If agent skips registering a bt, it should NOT take snapshots for it
                logger.debugParams("Transaction is missing for ctc with GUID {}, will not take snapshots",
                        new Object[]{transactionContext.getRequestGUID()});
                transactionContext.setSnapshotEnabled(false);
            }
        } else {
            // Disable snapshot for continuing transactions
            if (transactionContext.isContinuingTransaction()) {
                // Reached when the service is missing or the global limits are exceeded. A new
                // transaction keeps whatever snapshot flag it already had.
                transactionContext.setSnapshotEnabled(false);
            }

        }


    }


    /**
     * Passes a null request context, so startSnapshotIfNeeded uses the snapshot call without
     * request data.
     */
    @Override
    public void onTransactionStart(final ICurrentTransactionContext transactionContext, RootNode rootNode) {
        onTransactionStart(transactionContext, null, rootNode);
    }

    @Override
    public void onTransactionStart(final ICurrentTransactionContext transactionContext,
                                   final ICurrentRequestContext requestContext,
                                   RootNode rootNode) {
        // Runs before the other start hooks. Ended, missing or unregistered transactions are
        // filtered inside it.
        startSnapshotIfNeeded(transactionContext, requestContext, rootNode);


        if (transactionContext.getDataHandler() != null) {
            transactionContext.getDataHandler().initResourceMonitoring();
        }

        // The analytics collector comes from the current thread's BT context. Notification needs
        // both an enabled collector and the BT's presence in the analytics allow-list.
        IAnalyticsCollector analyticsCollector = getBTContext().getAnalyticsCollector();
        if (analyticsCollector.isEnabled() && shouldReportToAnalytics(transactionContext)) {
            logger.debugParams("Analytics:notifyTransactionStart: {}",
                    new Object[]{transactionContext.getTransaction().getId()});
            analyticsCollector.notifyTransactionStart(transactionContext);
        } else {
            // A context without a BT is logged with a null ID.
            logger.debugParams("Analytics:Did not notifyTransactionStart: {} reason:enabled={}, enabled for tx={}",
                    new Object[]{transactionContext.getTransaction() == null ? null : transactionContext.getTransaction().getId(), analyticsCollector.isEnabled(),
                    shouldReportToAnalytics(transactionContext)});
        }

        // Socket events are sent at both the start and the end of a transaction while the socket
        // event manager is enabled.
        if (socketEventManager.isEnabled()) {
            socketEventManager.notifySocketEventForTransaction(transactionContext);
        }

        // Log GUID injection starts only for BTs in the log-GUID allow-list, and uses the
        // context's request GUID.
        if (shouldInjectGuid(transactionContext)) {
            String guid = transactionContext.getRequestGUID();
            logGuidInjectionManager.onStart(guid);
        }
    }


    /**
     * IDs of 0 or less are ignored, so only a positive registered transaction ID starts an error
     * snapshot.
     */
    @Override
    public void startSnapshotForSampledError(ICurrentTransactionContext transactionContext, long
            registerTransactionId) {

        if (registerTransactionId > 0) {
            snapshotService.startSnapshotForSampledError(transactionContext, registerTransactionId);
        }
    }


    public SnapshotTrigger proxyCheckIfSnapshotIsNeeded(ICurrentTransactionContext transactionContext) {
        return snapshotService.proxyCheckIfSnapshotIsNeeded(transactionContext);
    }

    public void submitProcessSnapshot(ProcessSnapshotData processSnapshotData) {
        snapshotService.submitProcessSnapshot(processSnapshotData);

    }


    /**
     * on transaction completion, stop snapshot collection
     *
     * @param transactionContext
     */
    @Override
    public void onTransactionEnd(final ICurrentTransactionContext transactionContext) {
        // Socket notification happens outside the lock; the snapshot work below runs under it.
        if (socketEventManager.isEnabled()) {
            socketEventManager.notifySocketEventForTransaction(transactionContext);
        }

        // Same lock as startSnapshotIfNeeded, so a snapshot is not started and finished at the
        // same time.
        synchronized (transactionContext) {
            final Snapshot snapshot = transactionContext.getSnapshot();
            // Only an unfinished snapshot is finished. A continuing transaction is removed from
            // inflight tracking here only when it had an unfinished snapshot.
            if (snapshot != null && !snapshot.isSnapshotFinished()) {
                snapshotService.finishSnapshotIfNeeded(transactionContext);
                if (transactionContext.isContinuingTransaction() && slowAndStallMonitor != null) {
                    slowAndStallMonitor.removeInflightTransaction(transactionContext);
                }
            }
            // The snapshot cluster is shut down whether or not a snapshot existed.
            transactionContext.shutDownSnapshotCluster();
        }
    }

    @Override
    public ITransactionSnapshotService getSnapshotService() {
        return snapshotService;
    }

    @Override
    public DevModeConfigHandler getDevModeConfigHandler() {
        return devModeConfigHandler;
    }

    @Override
    public ErrorMonitor getErrorMonitor() {
        return errorMonitor;
    }

    @Override
    public IErrorMonitor getErrorMonitorIntf() {
        return errorMonitor;
    }

    @Override
    public IBTLogger getBtLogger() {
        return btLogger;
    }

    @Override
    public void setExcludedBusinessTransactions(final Set<ExcludedBT> excludedBTsFromController) {
        // The given set is kept as it is for getExcludedBTs.
        excludedBTs = excludedBTsFromController;
        // Each excluded BT is first removed from the registry by name and entry point type, so BTs
        // already registered stop being tracked.
        for (ExcludedBT bt : excludedBTsFromController) {
            logger.debugParams("setting excluded BT on the agent [{}]", new Object[]{bt.getName()});
            businessTransactionRegistry.removeTransaction(bt.getName(), bt.getEntryPointTypeString());
        }

        // An empty set clears excludedBtNames to null, which excludeBT treats as nothing excluded.
        if (excludedBTsFromController.size() == 0) {
            excludedBtNames = null;
            logger.info("Setting Excluded BTs [EMPTY]");
        } else {
            // Groups entry point types by BT name. For example, exclusions (checkout, SERVLET) and
            // (checkout, POJO) become checkout -> {SERVLET, POJO}. The map is filled locally and
            // assigned to the field only once it is complete.
            Map<String, Set<String>> excludedBtNamesLocal = new HashMap<>();
            for (ExcludedBT bt : excludedBTsFromController) {
                Set<String> btTypes = excludedBtNamesLocal.get(bt.getName());
                if (btTypes == null) {
                    btTypes = new HashSet<>();
                    excludedBtNamesLocal.put(bt.getName(), btTypes);
                }
                btTypes.add(bt.getEntryPointTypeString());
            }
            logger.info("Setting Excluded BTs " + excludedBtNamesLocal);
            this.excludedBtNames = excludedBtNamesLocal;
        }
    }

    /**
     * Excludes only an exact pair of name and entry point type. With checkout -> {SERVLET},
     * excludeBT(checkout, POJO) returns false.
     */
    @Override
    public boolean excludeBT(String btName, String entryPointTypeString) {
        if (excludedBtNames == null) {
            return false;
        }
        if (excludedBtNames.containsKey(btName)) {
            Set<String> btTypes = excludedBtNames.get(btName);
            if (btTypes != null) {
                return btTypes.contains(entryPointTypeString);
            }
        }
        return false;
    }

    /**
     * For a allowList of background BTs on an agent tier
     *
     * @param backgroundBTs
     */
    public void setBackgroundBusinessTransactions(final Set<Long> backgroundBTs) {
        // Null or empty input stores null, so isBackgroundTransaction answers false without a
        // lookup.
        if (backgroundBTs != null && backgroundBTs.size() > 0) {
            this.backgroundBTs = backgroundBTs;
        } else {
            this.backgroundBTs = null;
        }
    }

    @Override
    public boolean isBackgroundTransaction(long btId) {
        // Reads the field once, so a concurrent reset to null cannot land between the null check
        // and contains.
        Set<Long> localBackgroundBTs = backgroundBTs;
        return localBackgroundBTs == null ? false
                : localBackgroundBTs.contains(btId);
    }

    /**
     * Same null-for-empty rule as background BTs. With null stored, shouldReportToAnalytics
     * returns false for every BT.
     */
    public void setAnalyticsBusinessTransactions(final Set<Long> analyticsBTs) {
        if (analyticsBTs != null && analyticsBTs.size() > 0) {
            analyticsConfigState.setAnalyticsBTs(analyticsBTs);
        } else {
            analyticsConfigState.setAnalyticsBTs(null);
        }
    }

    /**
     * Same null-for-empty rule; null makes shouldInjectGuid return false for every BT.
     */
    public void setLogGuidInjectionBTs(final Set<Long> logGuidInjectionBTs) {
        if (logGuidInjectionBTs != null && logGuidInjectionBTs.size() > 0) {
            analyticsConfigState.setLogGuidInjectionBTs(logGuidInjectionBTs);
        } else {
            analyticsConfigState.setLogGuidInjectionBTs(null);
        }
    }

    /**
     * Returns false for a null context, a context without a BT, or when no analytics allow-list is
     * set. Otherwise the BT ID must be in that list.
     */
    @Override
    public boolean shouldReportToAnalytics(ICurrentTransactionContext transactionContext) {
        if (transactionContext == null) {
            return false;
        }

        AgentBusinessTransaction bt = transactionContext.getTransaction();
        if (bt == null) {
            return false;
        }

        if (analyticsConfigState.getAnalyticsBTs() != null) {
            return analyticsConfigState.getAnalyticsBTs().contains(bt.getId());
        } else {
            return false;

        }
    }

    /**
     * Same rules as shouldReportToAnalytics, applied to the log-GUID allow-list.
     */
    @Override
    public boolean shouldInjectGuid(ICurrentTransactionContext transactionContext) {
        if (transactionContext == null) {
            return false;
        }

        AgentBusinessTransaction bt = transactionContext.getTransaction();
        if (bt == null) {
            return false;
        }

        if (analyticsConfigState.getLogGuidInjectionBTs() != null) {
            return analyticsConfigState.getLogGuidInjectionBTs().contains(bt.getId());
        } else {
            return false;

        }
    }


    @Override
    public ExitCallMonitoringConfiguration getExitCallMonitoringConfig() {
        return exitCallMonitoringConfig;
    }

    /**
     * @return the metricService
     */
    @Override
    public IMetricHandler getMetricService() {
        return metricHandler;
    }

    @Override
    public ComponentMetricReporter getComponentMetricReporter() {
        return componentMetricReporter;
    }

    @Override
    public AsyncMetricReporter getAsyncMetricReporter() {
        return asyncMetricReporter;
    }

    @Override
    public TransactionMetricReporter getTransactionMetricReporter() {
        return transactionMetricReporter;
    }

    @Override
    public CrossAppMetricReporter getCrossAppMetricReporter() {
        return crossAppMetricReporter;
    }

    @Override
    public ApplicationMetricReporter getApplicationMetricReporter() {
        return applicationMetricReporter;
    }

    @Override
    public InfoPointMetricReporter getInfoPointMetricReporter() {
        return infoPointMetricReporter;
    }

    public BackendMetricReporter getBackendMetricReporter() {
        return backendMetricReporter;
    }

    @Override
    public BackendCallHandler getBackendCallHandler() {
        return backendCallHandler;
    }

    /**
     * @return the asyncCorrelationADDRepository
     */
    @Override
    public AsyncCorrelationADDRepository getAsyncCorrelationADDRepository() {
        return asyncCorrelationADDRepository;
    }


    @Override
    public AgentSelfMonitoringManager getAgentSelfMonitoringManager() {
        return agentSelfMonitoringManager;
    }

    /**
     * @return the config
     */
    @Override
    public IConfigurationChannel getConfigChannel() {
        // Asks the config manager for the channel on every call rather than caching it.
        return configManager.getIConfigChannel();
    }

    @Override
    public ITransactionIdManager getIdManager() {
        return idManager;
    }

    @Override
    public String getConfiguredProperty(String key) {
        // Requires configure to have set serviceProperties; an absent key yields null.
        return serviceProperties.get(key);
    }

    /**
     * Absent keys read as false. Present values go through Boolean.parseBoolean, so only a
     * case-insensitive "true" yields true.
     */
    @Override
    public boolean isPropertyEnabled(String key) {
        String value = serviceProperties.get(key);
        if (value != null) {
            return Boolean.parseBoolean(value);
        }
        return false;
    }

    /**
     * Service properties are applied first; the latency monitor then reads the same service
     * config.
     */
    @Override
    public void configure(IServiceConfig serviceConfig) {
        this.setServiceProperties(serviceConfig.getConfigProperties());
        this.endToEndLatencyMonitor.configure(serviceConfig);
    }

    private void setServiceProperties(Map<String, String> serviceProperties) {
        this.serviceProperties = serviceProperties;
        // Builds a new exit call configuration from the properties and the exit point delegates on
        // each call, so setExitPointDelegates must come before configure.
        this.exitCallMonitoringConfig = new ExitCallMonitoringConfiguration(serviceProperties,
                this.exitPointDelegates, this.genericExitPointDelegates);
        // register as lister for the configuration channels
        String[] tmPropertyNames = new String[]{
                "enable-transaction-correlation",
                "bt-data-request",
                "enable-default-http-error-code-reporter",
                "enable-bt-cpu-time-monitoring",
                "min-slow-request-capture-time",
                "slow-request-threshold",
                "enable-jms-receive-correlation",
                "slow-request-monitor-interval",
                "downstream-tx-detection-enabled",
                "http-backend-uri-resolution-first-n-segments",
                "http-backend-uri-resolution-last-n-segments",
                "max-depth-to-scan-for-connection",
                "max-log-messages-per-snapshot",
                "disable-correlation-split",
                "ignore-exitcall-on-reentry",
                "deadlock-detection-interval-in-seconds",
                "thread-cpu-capture-overhead-threshold-in-ms",
                "min-art-to-capture-bt-cpu",
                "enable-resultset-tracking",
                "disable-top-backend-monitoring",
                "use-pooling-hashmaps",
                "save-all-exit-calls",
                "max-deferred-exit-calls",
                "max-data-gatherers",
                "max-data-points-per-gatherer",
                "max-data-length-per-gatherer",
                "max-top-backends-to-process",
                "enable-soap-header-correlation",
                "pause-before-reset",
                "pause-transaction-monitoring",
                "delete-orphaned-crc-after",
                "max-saved-exit-calls",
                "use-local-only-sql-cache",
                "fall-back-to-ws-service-uri",
                "enable-spring-integration-entry-points",
                "max-correlation-header-size",
                "max-metric-name-length",
                "enable-axis2-transport-correlation",
                "use-old-servlet-split-for-get-parm-value-rule",
                "enable-completion-listener-correlation",
                "max-async-task-registrations-allowed",
                "max-backend-host-name-length",
                "heap-count-bci-enable",
                "heap-count-class-names-to-track",
                "heap-count-self-counting",
                "max-snapshot-sequence-size",
                "max-in-process-segments",
        };

        // Only properties named in this array are replayed below and registered for change
        // notification.
        List<String> propList = CollectionHelper.asList(tmPropertyNames);

        // apply the values already configured for the monitored properties
        for (String propName : serviceProperties.keySet()) {
            // Replays the values already present, so settings take effect before the listener is
            // registered. Each replayed property also triggers a config-change notification.
            if (propList.contains(propName)) {
                String propVal = serviceProperties.get(propName);
                servicePropertyChanged("TransactionMonitoringService", propName, propVal);
            }
        }

        // Registration follows the replay, so later changes from the controller arrive through
        // servicePropertyChanged.
        this.configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", tmPropertyNames, this);
        this.configManager.registerConfigPropertyChangeListener(this);
        togglePropertyHandler.registerListenerForBooleanProperty("find-entry-points");
        togglePropertyHandler.registerListenerForBooleanProperty("log-request-payload");
        // The three exit call disable lists go to the exit call configuration built above, not to
        // this monitor.
        this.configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", new String[]{"disable-exit-call-metrics-for",
                "disable-exit-call-snapshots-for", "disable-exit-call-correlation-for"}, this.exitCallMonitoringConfig);

        this.configManager.registerConfigPropertyChangeListener(ReflectionUtility.ReflectionUtilityNodeProperty.getInstance());

    }

    @Override
    public String[] parseCommaSeparatedProperty(String key) {
        return StringOperations.parseCommaSeparatedStringToArray(serviceProperties.get(key));
    }

    @Override
    public boolean isTestMode() {
        return getConfigChannel().isTestMode();
    }

    @Override
    public IBCIEngineService getBciEngine() {
        return bciEngine;
    }


    @Override
    public void pauseSnapshot(ICurrentTransactionContext transactionContext) {
        snapshotService.pauseSnapshot(transactionContext);

    }


    @Override
    public void resumeSnapshot(ICurrentTransactionContext transactionContext) {
        snapshotService.resumeSnapshot(transactionContext);

    }

    /**
     * This method adds a new transaction to monitor
     * Called when there is an entry point into system
     */
    @Override
    public ICurrentTransactionContext addTransactionToMonitor(final AgentBusinessTransaction transaction) {
        // Long.MIN_VALUE as the skew timestamp makes newTransactionToMonitor use the current time
        // instead.
        return newTransactionToMonitor(transaction, null, Long.MIN_VALUE);
    }

    @Override
    @Deprecated
    public ICurrentTransactionContext addTransactionToMonitor(final AgentBusinessTransaction transaction, Thread thread) {
        return newTransactionToMonitor(transaction, thread, Long.MIN_VALUE);
    }

    @Override
    public ICurrentTransactionContext newTransactionToMonitor(final AgentBusinessTransaction transaction, Thread thread, long agentSkewAdjustRequestTimestamp) {
        // Returns null while disabled, so callers must handle a missing context.
        if (disabled) {
            logger.debugParams("Transaction monitoring is disabled, BT: {} will not be tracked",
                    new Object[]{transaction});
            return null;
        }

        // The segment manager builds the context for the given thread; the one-argument overload
        // passes null here.
        ICurrentTransactionContext currentTxContext = segmentManager.createContextForThread(transaction, thread, this, agentProperties);

        // Stores the context in this thread's BT context before inflight tracking, which reads the
        // thread's request context.
        addToTransactionHolder(currentTxContext);

        // Inflight tracking records the current thread, even when a different thread was passed
        // in.
        addToInflightTransactions(currentTxContext);

        ITransactionMonitorInfoProvider localInfoProvider = this.getInfoProvider();
        if (localInfoProvider != null) {
            localInfoProvider.incrementNumberOfStartedTransactions(1);
        }
        // Only positive timestamps are used as given. Zero or Long.MIN_VALUE fall back to the
        // current time.
        long skewTimeToUse = agentSkewAdjustRequestTimestamp > 0 ? agentSkewAdjustRequestTimestamp : ClockUtils.getCurrentTime();

        // The skew handler is called for the log message only when debug logging is on.
        if (logger.isDebugEnabled() && endToEndLatencyMonitor != null) {
            logger.debug("end to end latency monitor " + this.endToEndLatencyMonitor.isEnabled() + " adding skew adjusted time stamp [" + ClockUtilsHelper.getDateFromLong(this.getConfigChannel().getSkewHandler().adjustWithSkew(skewTimeToUse)));
        }

        // The skew-adjusted begin time is stored, as a string, only when end-to-end latency
        // monitoring is enabled.
        if (endToEndLatencyMonitor != null && endToEndLatencyMonitor.isEnabled()) {
            currentTxContext.setSkewAdjustedBeginTimestamp(String.valueOf(this.getConfigChannel().getSkewHandler().adjustWithSkew(skewTimeToUse)));
        }

        return currentTxContext;

    }

    /**
     * Looks up the BT already known for this ID and caller chain, and reports it as a remote
     * registered BT only when the lookup returns null.
     */
    public AgentBusinessTransaction getRemoteRegisteredTransaction(long txId, List<ComponentLink> callerChain) {
        AgentBusinessTransaction bt = this.businessTransactionRegistry.getRemoteRegistereredTransaction(txId, callerChain);
        if (bt == null) {
            bt = this.businessTransactionRegistry.reportRemoteRegisteredTransaction(txId, callerChain);
        }
        return bt;
    }

    @Override
    public ICurrentTransactionContext addContinuingTransactionToMonitor(List<String> transactionNames, List<String> types, List<String> componentIDs,
                                                                        List<String> matchCriteriaTypeList, List<String> matchCriteriaValueList, List<String> transactionIDs, BusinessTransactionType transactionType,
                                                                        List<ComponentLink> callerChain) {

        ICurrentTransactionContext currentTxContext = this.generateTransactionContext(transactionNames,
                types, componentIDs, matchCriteriaTypeList, matchCriteriaValueList, transactionIDs, transactionType,
                callerChain);

        return currentTxContext;
    }

    private ICurrentTransactionContext generateTransactionContext(List<String> transactionNames, List<String> types,
                                                                  List<String> componentIDs, List<String> matchCriteriaTypeList,
                                                                  List<String> matchCriteriaValueList, List<String> transactionIDs,
                                                                  BusinessTransactionType transactionType, List<ComponentLink> callerChain) {

        // Returns null while disabled, like newTransactionToMonitor, so no continuing context is
        // created.
        if (disabled) {
            logger.debugParams("Transaction monitoring is disabled, continuing BTs: {} will not be tracked",
                    new Object[]{transactionIDs});
            return null;
        }

        AgentBusinessTransaction transaction = null;

        // Registered IDs take priority over names; any names present are logged and ignored.
        if (!transactionIDs.isEmpty()) {
            if (!transactionNames.isEmpty()) {
                logger.debugParams("Ignoring {} unregistered transaction names because registered IDs are present",
                        new Object[]{transactionNames.size()});
            }

            // Each ID is resolved or reported, but only the last one is kept: for IDs [12, 34] the
            // context is built for BT 34. A non-numeric ID throws NumberFormatException from
            // Long.parseLong.
            for (String transactionID : transactionIDs) {
                long txId = Long.parseLong(transactionID);

                AgentBusinessTransaction bt = businessTransactionRegistry.getRemoteRegistereredTransaction(txId, callerChain);
                if (bt == null) {
                    bt = businessTransactionRegistry.reportRemoteRegisteredTransaction(txId, callerChain);
                }
                transaction = bt;
            }

        } else if (!transactionNames.isEmpty()) {
            // Names, types, component IDs and match criteria types are parallel lists read with
            // the same index, so each must be at least as long as transactionNames.
            for (int i = 0; i < transactionNames.size(); i++) {
                String txName = transactionNames.get(i);
                String type = types.get(i);
                long componentId = Long.parseLong(componentIDs.get(i));
                String matchCriteriaType = matchCriteriaTypeList.get(i);
                String matchCriteriaValue = "";
                // The match criteria value always comes from index 0, whatever i is. An empty
                // value list leaves it as the empty string.
                if (matchCriteriaValueList.size() > 0) {
                    matchCriteriaValue = matchCriteriaValueList.get(0);
                }

                DiscoveryNamingConfig namingConfig = null;

                // Only the auto match type builds a discovery naming config, with the match value
                // as its scheme type. Other types leave it null.
                if (matchCriteriaType.equals("auto")) {
                    namingConfig = new DiscoveryNamingConfig();
                    namingConfig.setNamingSchemeType(matchCriteriaValue);
                }

                // An existing registration by name and type is reused. Otherwise the BT is
                // reported as custom when there is no naming config, or as discovered when there
                // is one. As with IDs, the last name processed wins.
                AgentBusinessTransaction agentBT = businessTransactionRegistry
                        .getRegisteredTransaction(txName, type, null);

                if (agentBT == null) {
                    if (namingConfig == null) {
                        agentBT = businessTransactionRegistry
                                .reportRemoteCustomTransaction(txName, type, componentId, callerChain);
                    } else {
                        agentBT = businessTransactionRegistry
                                .reportRemoteDiscoveredTransaction(txName, namingConfig,
                                        type, componentId, callerChain);
                    }
                }
                transaction = agentBT;

            }
        } else {
            // With neither IDs nor names, the header cannot identify a transaction, so no context
            // is created.
            logger.warn("Invalid txn header state, a registered transaction ID or an unregistered transaction name is required");
            return null;
        }

        // Continuing transactions start through createAndStartNewTransaction rather than
        // createContextForThread, and are not added to inflight tracking here.
        ICurrentTransactionContext currentTxContext = segmentManager.createAndStartNewTransaction(transaction, this);

        prepareContinuingTransactionContext(currentTxContext, callerChain);

        return currentTxContext;

    }


    /**
     * Resolves the segment's BT from the ID and caller chain, begins a segment for it, and
     * prepares it as a continuing transaction. It has no disabled check of its own;
     * addToTransactionHolder skips storing the context while disabled.
     */
    @Override
    public ICurrentTransactionContext addChildSegmentToMonitor(TransactionIdentificationContext tic) {
        AgentBusinessTransaction segmentBT = getRemoteRegisteredTransaction(tic.getBtID(), tic.getCallerChain());

        ICurrentTransactionContext currentTxContext = segmentManager.beginSegment(tic, segmentBT);
        List<ComponentLink> componentList = CustomActivityUtil.clonedCallerChain(tic.getCallerChain());

        prepareContinuingTransactionContext(currentTxContext, componentList);

        return currentTxContext;
    }

    /**
     * Marking a context as continuing changes later snapshot handling. startSnapshotIfNeeded lets
     * it through even with snapshots enabled, and onTransactionEnd removes it from inflight
     * tracking. The continuing-transactions counter is incremented instead of the started one.
     */
    private void prepareContinuingTransactionContext(ICurrentTransactionContext currentTxContext, List<ComponentLink> callerChain) {
        currentTxContext.setCallerComponentList(callerChain);
        currentTxContext.setContinuingTransaction(true);

        addToTransactionHolder(currentTxContext);

        ITransactionMonitorInfoProvider localInfoProvider = this.getInfoProvider();
        if (localInfoProvider != null) {
            localInfoProvider.incrementNumberOfContinuingTransactions(1);
        }
    }

    /**
     * Returns the BT context of the current thread, creating it if needed
     *
     * @return
     */
    @Override
    @Deprecated
    public IBTContext getBTContext() {
        // Returns null when no ThreadLocalManager is set; otherwise the call may create the
        // context. Most callers below use the result without a null check.
        return null == getThreadLocalManager() ? null : this.getThreadLocalManager().heavyDutyExtractOrCreateBTContext();
    }


    /**
     * Stores the started transaction context in the bt context for this thread
     *
     * @param currentTxContext
     */
    @Override
    public void addToTransactionHolder(ICurrentTransactionContext currentTxContext) {
        if (disabled) {
            logger.debugParams("Transaction monitoring disabled, will not track CTC: {}",
                    new Object[]{currentTxContext});
            return;
        }

        // A new data handler is attached on each call, replacing any earlier one on the context.
        currentTxContext.setDataHandler(new TransactionDataHandler(currentTxContext));

        // Stores the context and its do-not-propagate flag in this thread's BT context.
        getBTContext().setCTC(currentTxContext);
        getBTContext().setDoNotPropagate(currentTxContext.isDoNotPropagate());

        // Each stored transaction turns downstream detection back on for the thread, undoing an
        // earlier disableTransactionDetectionForCurrentRequest.
        enableDownstreamTransactionDetection();
    }


    @Override
    public boolean isDownstreamTransactionDetectionDisabled() {
        // The override wins: when downstream-tx-detection-enabled is true, this returns false
        // whatever the thread's BT context says.
        return !downstreamTxDetectionEnabledOverride
                && this.getBTContext().isDownstreamTransactionDetectionDisabled();
    }

    @Override
    public BTOverflowCounter getBTOverflowCounter() {
        return this.btOverflowCounter;
    }

    @Override
    public void disableDownstreamTransactionDetection() {
        getBTContext().disableDownstreamTransactionDetection();
    }

    @Override
    public void enableDownstreamTransactionDetection() {
        this.getBTContext().enableDownstreamTransactionDetection();
    }

    /**
     * Replaces the thread's request context with no disabled check of its own; the callers check
     * that first.
     */
    private void addToRequestHolder(ICurrentRequestContext currentRequestContext) {
        getBTContext().setCRC(currentRequestContext);
    }

    @Override
    public Collection<Long> getAllBusinessTransactionIDs() {
        // Returns an empty list rather than null when no registry has been set.
        if (businessTransactionRegistry != null) {
            return businessTransactionRegistry.getAllBusinessTransactionIDs();
        }
        return AgentCollectionHelper.emptyList();
    }

    @Override
    public AgentBusinessTransaction getBusinessTransaction(Long id) {
        // Unboxes id, so a null id throws NullPointerException.
        return this.businessTransactionRegistry.getBusinessTransactionForID(id.longValue());
    }

    @Override
    @Deprecated
    public ICurrentTransactionContext getCurrentTransaction() {
        // Reading while disabled also removes the transaction from the thread's BT context, so a
        // context left over from before the disable is dropped on first access.
        final IBTContext ibtContext = getBTContext();
        if (ibtContext != null) {
            if (disabled) {
                logger.debug("TM is disabled. Removing transaction from BTContext");
                ibtContext.removeTransaction();
                return null;
            } else {
                return ibtContext.getCurrentTransaction();
            }
        } else {
            return null;
        }
    }

    /**
     * Same lookup, including the disabled side effect, exposed through the base interface here and
     * the boot interface below.
     */
    @Override
    public ICurrentTransactionContextBase getCurrentTransactionBase() {
        return getCurrentTransaction();
    }

    @Override
    public IBootTransactionContext getBootCurrentTransaction() {
        return getCurrentTransaction();
    }

    /**
     * This method takes the incoming request  and sets the current request context.
     * If there is a continuing transaction it would need information about the incoming requests.
     * This method should be called from the entry points.This request context would be used match up with the rules to start a transaction.
     */
    @Override
    public void setCurrentRequestContext(String entyrPointType, BusinessTransactionType type, IMatchPointRule matchPointRule, String initialName) {
        // While disabled, the thread's request context is dropped and nothing else happens.
        if (disabled) {
            getBTContext().removeRequestContext();

            return;
        }
        ICurrentRequestContext currentRequestContext = getBTContext().getCurrentRequestContext();
        // A request context already on the thread is reused, for example one created by
        // setUpCorrelation for an incoming header. The header and the match rules then end up in
        // the same context.
        if (currentRequestContext == null) {
            logger.debugParams("setting new request context for entry point type [{}] initial name [{}]",
                    new Object[]{entyrPointType, initialName});
            currentRequestContext = new CurrentRequestContext(entyrPointType, type);
            addToRequestHolder(currentRequestContext);
        }
        logger.debugParams("added to match rules in current request context [{}]", new Object[]{matchPointRule});
        // Every call adds its match rule and initial name, even when the context already existed.
        currentRequestContext.addToMatchRules(matchPointRule, initialName);
        // The owner thread and the initial stack are recorded only once, by the first call that
        // finds no stack.
        if (currentRequestContext.getInitialStack() == null) {
            currentRequestContext.setOwnerThread(Thread.currentThread());
            currentRequestContext.setInitialStack(ThreadUtil.getStackTrace(currentRequestContext));
        }
    }


    @Override
    public void setUpCorrelationSelfCleanup(String correlationHeader) {
        // Same as setUpCorrelation, but the result, which says whether a new request context was
        // created, is discarded.
        setUpCorrelation(correlationHeader);
    }

    @Override
    public boolean setUpCorrelation(String correlationHeader) {
        // An instance ID of 0 with no interceptor skips the affinity check in the private
        // overload.
        return setUpCorrelation(correlationHeader, 0, null);
    }


    @Override
    public void setUpTraceContext(String traceParent, String tracerState) {
        // Without a traceparent, nothing is stored. A null tracestate is passed through as it is.
        if (traceParent == null) {
            return;
        }
        IBTContext btContext = getBTContext();
        TraceContext traceContext = new TraceContext(traceParent, tracerState);
        btContext.setTraceContext(traceContext);
        logger.traceParams("Completed setting up trace context with traceparent: {}, tracestate: {}",
                new Object[]{traceParent, tracerState});
    }

    @Override
    public void setUpCorrelationAffinityCleanup(String correlationHeader, int instanceId,
                                                ATransactionEntryPointInterceptor interceptor) {
        // Passes the interceptor, so any existing request context it judges unusable for
        // instanceId is discarded first.
        setUpCorrelation(correlationHeader, instanceId, interceptor);
    }

    private boolean setUpCorrelation(String correlationHeader, int instanceId, ATransactionEntryPointInterceptor
            interceptor) {
        IBTContext btContext = getBTContext();
        // While disabled, the request context is removed and false is returned, the same result as
        // when a context was already present.
        if (disabled) {
            btContext.removeRequestContext();
            return false;
        }
        logger.debugParams("Setting up correlation with header :{}", new Object[]{correlationHeader});
        ICurrentRequestContext currentRequestContext = btContext.getCurrentRequestContext();

        // An existing context fails affinity when the interceptor reports it unusable for this
        // instance. It is marked deleted with reason invalidAffinity and removed, so a fresh one
        // is created below.
        if (currentRequestContext != null && interceptor != null && !interceptor.isCRCUsable(currentRequestContext,
                instanceId)) {
            ((CurrentRequestContext) currentRequestContext).orphanedCRCDeleted(CurrentRequestContext.PurgeReason
                    .invalidAffinity);
            currentRequestContext = null;
            btContext.removeRequestContext();
        }

        // True only when this call created the request context.
        boolean bReturn = false;
        if (currentRequestContext == null) {
            currentRequestContext = new CurrentRequestContext();
            addToRequestHolder(currentRequestContext);
            if (logger.isTraceEnabled()) {
                logger.trace("New CRC added");
            }
            bReturn = true;

        }
        // The header is set on the BT context and then linked to the request context.
        // Identification is switched back on even if disableTransactionDetectionForCurrentRequest
        // had turned it off for this context.
        btContext.setCorrelationHeader(correlationHeader);
        currentRequestContext.setDisableTransactionIdentification(false);
        btContext.linkCorrelationHeaderToCRC();
        if (logger.isTraceEnabled()) {
            logger.trace("Completed setting up correlation with header :" + correlationHeader);
        }
        return bReturn;
    }


    /**
     * Works like setUpCorrelation but stores in-process continuation info instead of a header. It
     * has no affinity check and returns nothing.
     */
    public void setUpInProcessCorrelation(ITransactionContinuationInfo continuationInfo) {
        IBTContext btContext = getBTContext();

        if (disabled) {
            btContext.removeRequestContext();
            return;
        }
        logger.debugParams("Setting up correlation with continuation info :{}", new Object[]{continuationInfo});
        ICurrentRequestContext currentRequestContext = btContext.getCurrentRequestContext();
        if (currentRequestContext == null) {
            currentRequestContext = new CurrentRequestContext();
            addToRequestHolder(currentRequestContext);
            logger.trace("New CRC added");
        }
        btContext.setInProcessCorrelationInfo(continuationInfo);
        logger.traceParams("Completed setting up correlation with continuation info :{}",
                new Object[]{continuationInfo});

    }

    /**
     * @param params
     * @return true if no CRC was present (one is set up for STRUTS unless disabled)
     * false if a CRC was already present
     */

    @Override
    public boolean setUpHTTPParametersForRequest(Map<String, String[]> params) {

        ICurrentRequestContext currentRequestContext = getBTContext().getCurrentRequestContext();
        // With no request context, one of type STRUTS_ACTION is created with the parameters unless
        // disabled. True is returned in both cases.
        if (currentRequestContext == null) {
            if (!disabled) {
                currentRequestContext = new CurrentRequestContext("STRUTS_ACTION", BusinessTransactionType.STRUTS_ACTION);
                addToRequestHolder(currentRequestContext);
                currentRequestContext.setParamsForStrutsRequest(params);
            }
            return true;
        } else {
            // With a context present, disabled removes it instead of updating it; the result is
            // false in both cases.
            if (disabled) {
                getBTContext().removeRequestContext();
            } else {
                currentRequestContext.setParamsForStrutsRequest(params);
            }
            return false;
        }
    }


    /**
     * this method is called in the entry point
     * @param httpServletRequest
     * @param httpServletResponse
     * @param entryPointType
     * @param businessTransactionType
     * @return the current request context, or null if monitoring is disabled
     */
    @Override
    public ICurrentRequestContext setupServletRequestContext(Object httpServletRequest, Object httpServletResponse, String entryPointType, BusinessTransactionType businessTransactionType) {
        // Returns null while disabled, after dropping the thread's request context.
        if (disabled) {
            getBTContext().removeRequestContext();
            return null;
        }
        logger.debugParams("Setting up http servlet request :{}", new Object[]{httpServletRequest});

        ICurrentRequestContext currentRequestContext = getBTContext().getCurrentRequestContext();
        // An existing context keeps its entry point type and business transaction type; only the
        // request and response objects are replaced.
        if (currentRequestContext == null) {
            currentRequestContext = new CurrentRequestContext(entryPointType, businessTransactionType);
            addToRequestHolder(currentRequestContext);

        }

        currentRequestContext.setHttpServletRequest(httpServletRequest);
        currentRequestContext.setHttpServletResponse(httpServletResponse);
        return currentRequestContext;
    }

    @Override
    public boolean isServletRequestSet() {
        // just check if request is already set

        final ICurrentRequestContext currentRequestContext = getBTContext().getCurrentRequestContext();

        // Does not check the disabled flag; it reports only whether the thread's request context
        // holds a servlet request.
        if (currentRequestContext != null && currentRequestContext.getHttpServletRequest() != null) {
            return true;
        }

        return false;
    }

    @Override
    public IEventGenerationService getEventService() {
        return eventService;
    }

    /**
     * Marks the current request so that no transaction is identified for it
     * and disables downstream transaction detection.
     *
     * @param entyrPointType
     * @param type
     */
    @Override
    public void disableTransactionDetectionForCurrentRequest(String entyrPointType, BusinessTransactionType type) {
        if (disabled) {
            getBTContext().removeRequestContext();
            return;
        }
        ICurrentRequestContext currentRequestContext = getBTContext().getCurrentRequestContext();
        if (currentRequestContext == null) {
            currentRequestContext = new CurrentRequestContext(entyrPointType, type);
            addToRequestHolder(currentRequestContext);
        }

        // The flag stays on this request context until setUpCorrelation sets it back to false.
        // Downstream detection stays off until addToTransactionHolder or removeRequestContext
        // turns it on again.
        currentRequestContext.setDisableTransactionIdentification(true);
        disableDownstreamTransactionDetection();
    }

    @Override
    @Deprecated
    public ICurrentRequestContext getCurrentRequestContext() {
        // Same disabled side effect as getCurrentTransaction, applied to the request context.
        final IBTContext ibtContext = getBTContext();
        if (ibtContext != null) {
            if (disabled) {
                logger.debug("TM is disabled. Removing CRC from BTContext");
                ibtContext.removeRequestContext();
                return null;
            } else {
                return ibtContext.getCurrentRequestContext();
            }
        } else {
            return null;
        }
    }

    /**
     * The no-argument form clears the request context as well.
     */
    @Override
    public void removeTransaction() {
        boolean bDoClearCRC = true;
        this.removeTransaction(bDoClearCRC);
    }

    @Override
    public void removeTransaction(boolean bDoClearCRC) {
        // Uses the current thread's BT context.
        removeTransaction(getBTContext(), bDoClearCRC);
    }

    /**
     * This method finished the request context
     * - This method clears out the BT context
     * - Also marks a BT as completed (Both the Call tree and the entire flow is over)
     */
    @Override
    public void removeTransaction(IBTContext btContext, boolean bDoClearCRC) {
        // The current thread's result set and SQL caches and the RMI correlation holder are
        // cleared first, even when no transaction context is present.
        ResultSetTracker.clearCacheForCurrentThread();
        sqlCacheHolder.flushCacheForCurrentThread();
        RMICorelationHolder.getRMICorelationHolder().clear();

        ICurrentTransactionContext currentContext = btContext.getCurrentTransaction();


        if (currentContext != null) {
            IAnalyticsCollector analyticsCollector = btContext.getAnalyticsCollector();
            if (analyticsCollector.isEnabled() && shouldReportToAnalytics(currentContext)) {
                // Response time counts as tracked only for a transaction that neither starts async
                // work nor continues one. For example, a continuing transaction passes false.
                boolean isTrackingTransactionRT = !currentContext.isStartOfAsync() && !currentContext.isContinuingTransaction();
                analyticsCollector.notifyTransactionEnd(isTrackingTransactionRT, currentContext.getTotalTime(), currentContext.isErrorInTransaction(), currentContext.getErrors());
            }

            if (shouldInjectGuid(currentContext)) {
                logGuidInjectionManager.onEnd();
            }

            // Metrics are flushed for every transaction context, including those that start async
            // work.
            currentContext.flushMetrics();
            // A context that starts async work keeps its inflight entry and snapshot. Any other
            // context is removed from stall monitoring, and its unfinished snapshot is finished
            // through onTransactionEnd.
            if (!currentContext.isStartOfAsync()) {
                // Remove from inflight monitoring
                if (slowAndStallMonitor != null) {
                    slowAndStallMonitor.removeInflightTransaction(currentContext);
                }

                if (currentContext.getSnapshot() != null && !currentContext.getSnapshot().isSnapshotFinished()) {
                    this.onTransactionEnd(currentContext);
                }
            }

            // Per-name transaction counts are kept only in the info provider's detail mode. The
            // field is read directly, so counting happens only after getInfoProvider has filled
            // it.
            if (this.infoProvider != null && this.infoProvider.isDetailMode()) {
                this.infoProvider.incrementTranCount(currentContext.getTransactionName());
            }

            // The segment is ended last, after metrics, inflight state and snapshot have been
            // settled.
            segmentManager.endSegment(currentContext);


        }

        // resetSEP stays false, so only bDoClearCRC decides whether the request context survives
        // the reset.
        boolean resetSEP = false;
        btContext.reset(bDoClearCRC, resetSEP);
    }

    @Override
    public void removeTransactionWithoutReporting(ICurrentTransactionContext currentTxCxt) {
        // Null or inactive contexts are ignored. Unlike removeTransaction, this flushes no
        // metrics, sends no analytics and ends no segment, and the snapshot is aborted rather than
        // finished.
        if (currentTxCxt == null || !currentTxCxt.isActiveTransaction()) {
            return;
        }
        ResultSetTracker.clearCacheForCurrentThread();
        slowAndStallMonitor.removeInflightTransaction(currentTxCxt);
        cleanupTransactionContext(currentTxCxt);
        Thread thread = Thread.currentThread();

        // Both branches remove the request context. Thread locals are wiped only when this
        // thread's BT context still holds this exact context.
        if(isThreadRunningCTC(thread, currentTxCxt)){
            removeRequestContext();
            cleanupThreadLocals(thread);
        } else {
            removeRequestContext();
        }
    }



    /**
     * Last chance for server entry points to clean up thread locals
     * left behind by an orphaned request or transaction context.
     *
     * @param logger
     * @param level
     */
    @Override
    public void cleanupFromInterceptor(IADLogger logger, ADLevel level){
        // An active transaction context or any request context still on the thread triggers a full
        // thread-local cleanup. The active context is first aborted and dropped from the watch
        // list and the ID manager. Messages go to the caller's logger at the caller's level.
        IBTContext btContext = getBTContext();
        if(btContext != null) {
            boolean shouldCleanTL = false;
            Thread thread = Thread.currentThread();
            ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
            if(ctc != null && ctc.isActiveTransaction()){
                shouldCleanTL = true;
                cleanupTransactionContext(ctc);
                logger.log(level, "CTC associated with orphaned CRC is still marked as active!");
            }

            ICurrentRequestContext crc = btContext.getCurrentRequestContext();
            if(crc != null){
                shouldCleanTL = true;
                logger.log(level, "Found orphaned CRC:" + crc.toString() + ".  Cleared");
            }

            if(shouldCleanTL){
                cleanupThreadLocals(thread);
            }
        }
    }


    @Override
    public boolean isBTLockdownInEffect() {

        // Delegates to the registry, which must already have been set.
        return this.businessTransactionRegistry.isBTLockdownInEffect();
    }

    @Override
    public void setBTLockdownInEffect(boolean btLockdownInEffect) {
        this.businessTransactionRegistry.setBTLockdownInEffect(btLockdownInEffect);

    }

    /**
     * The thread comes from the inflight info and may differ from the current one. Its thread
     * locals are wiped only when that thread's BT context still holds ctc, so a thread that has
     * moved on to another request is left alone. The context itself is cleaned in every case.
     */
    public void cleanup(ICurrentTransactionContext ctc, InflightTransactionInfo inflightInfo) {
        Thread t = inflightInfo.getThread();
        if(isThreadRunningCTC(t, ctc)){
            cleanupThreadLocals(t);
        }
        cleanupTransactionContext(ctc);
    }

    /**
     * Compares contexts by reference. With no ThreadLocalManager, the answer is false and nothing
     * is logged.
     */
    private boolean isThreadRunningCTC(Thread t, ICurrentTransactionContext ctc) {
        boolean result = false;
        if(getThreadLocalManager() != null){
            // Reads the BT context held for thread t, which may be null.
            IBTContext contextForThread = getThreadLocalManager().unsafeExtractBTContext(t);
            if (contextForThread != null) {
                result = (contextForThread.getCurrentTransaction() == ctc);
            }
            if(!result) {
                logger.debugParams("Mismatch between thread [{}] and {}. Must not clean up thread locals.",
                        new Object[]{t.getName(), ctc});
            }
        }
        return result;
    }

    private void cleanupThreadLocals(Thread thread) {
        if(getThreadLocalManager() != null){
            getThreadLocalManager().unsafeCleanupThreadLocals(thread, true);
        }
    }

    /**
     * Aborts any snapshot and marks the context invalid only when AgentProperties reports
     * isDotNet. It then removes the context from the transaction delegate's watch list and from
     * the ID manager.
     */
    private void cleanupTransactionContext(ICurrentTransactionContext context){
        if(context == null){
            return;
        }

        Snapshot snapshot = context.getSnapshot();
        if (snapshot != null) {
            snapshot.forceAbort();
        }
        // The delegate is fetched from TransactionMonitoringService and cast to
        // ITransactionDelegate on every call.
        ITransactionDelegate transactionDelegate = (ITransactionDelegate) TransactionMonitoringService.getTransactionDelegate();
        if(AgentProperties.getInstance().isDotNet()) {
            context.setInvalidated();
        }

        transactionDelegate.removeFromTransactionWatchList(context);
        idManager.removeTransaction(context);
    }

    /**
     * Clear out a request context in context before handing off
     * <p/>
     * Removes the current request context from the thread local
     * <p/>
     * This is done when the current context has be handed to the consumer
     */
    @Override
    public void removeRequestContext() {
        getBTContext().removeRequestContext();

        // Downstream detection is turned back on, so a request that disabled it does not leave
        // later work on this thread with detection off.
        this.enableDownstreamTransactionDetection();

    }


    /**
     * Replaces the registry set by initializeInjectedDependencies.
     */
    public void setBusinessTransactionRegistry(ABusinessTransactionRegistry businessTransactionRegistry) {
        this.businessTransactionRegistry = businessTransactionRegistry;
    }

    @Override
    public IBusinessTransactionRegistry getTransactionRegistry() {
        return businessTransactionRegistry;

    }


    @Override
    public boolean isEnableOnReceiveCorrelation() {
        return enableJMSReceiveCorrelation;
    }


    @Override
    public boolean isEnableCompletionListenerCorrelation() {
        return enableCompletionListenerCorrelation;
    }


    @Override
    public boolean isTransactionCorrelationEnabled() {
        return correlateTransaction;
    }

    private void setTransactionCorrelationEnabled(boolean correlateTransaction) {
        this.correlateTransaction = correlateTransaction;
        if (!correlateTransaction) {
            logger.info("Transaction correlation is disabled for node. Incoming request headers will not be read to check for continuing transaction");
        }
    }


    @Override
    public boolean isCollectUserDataSync() {
        return collectUserDataSync;
    }

    @Override
    public boolean isEnableDefaultHTTPErrorCode() {
        return enableDefaultHTTPErrorCode;
    }

    @Override
    public boolean isCaptureErrorURLs() {
        return captureErrorURLs;
    }

    public void setCaptureErrorURLs(boolean captureErrorURLs) {
        this.captureErrorURLs = captureErrorURLs;
    }


    @Override
    public boolean isBTCpuTimeMonitoringEnabled() {
        // Dev mode turns CPU time monitoring on even when the property or the overhead measurement
        // turned it off.
        return this.enableBTCpuTimeMonitoring || this.devMode;
    }

    @Override
    public boolean isBTBlockWaitTimeMonitoringEnabled() {
        return this.enableBtBlockWaitTimeMonitoring;
    }

    @Override
    public int getMinSlowRequestCaptureTime() {
        return this.minSlowRequestCaptureTime;
    }


    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        // Each branch parses with a fallback. Names that match no branch are only logged, and
        // observers are still notified.
        logger.info("Applying '" + propertyName + "', '" + newPropertyValue + "'");

        if (propertyName.equals("enable-transaction-correlation")) {
            // Unparsable values fall back to true, so correlation stays on.
            this.setTransactionCorrelationEnabled(StringOperations.safeParseBoolean(newPropertyValue, true));

        } else if (propertyName.equals("bt-data-request")) {
            // Requires the registry to be set; the parsed flag, default true, is passed straight
            // through.
            this.businessTransactionRegistry.setBTDataRequest(StringOperations.safeParseBoolean(newPropertyValue, true));
        } else if (propertyName.equals("enable-jms-receive-correlation")) {
            // The fallback here is the current value, so a bad string leaves the setting
            // unchanged. Branches that fall back to a constant reset the setting instead.
            this.enableJMSReceiveCorrelation = StringOperations.safeParseBoolean(newPropertyValue, this.enableJMSReceiveCorrelation);
        } else if (propertyName.equals("enable-completion-listener-correlation")) {
            this.enableCompletionListenerCorrelation = StringOperations.safeParseBoolean(newPropertyValue, this.enableCompletionListenerCorrelation);
        } else if (propertyName.equals("collect-user-data-sync")) {
            this.collectUserDataSync = StringOperations.safeParseBoolean(newPropertyValue, true);
        } else if (propertyName.equals("enable-default-http-error-code-reporter")) {
            this.enableDefaultHTTPErrorCode = StringOperations.safeParseBoolean(newPropertyValue, true);
        } else if (propertyName.equals("enable-bt-cpu-time-monitoring")) {
            this.enableBTCpuTimeMonitoring = StringOperations.safeParseBoolean(newPropertyValue, true);
        } else if (propertyName.equals("min-slow-request-capture-time")) {
            // For example, "500" sets 500, while "abc" keeps the current value, initially 200.
            this.minSlowRequestCaptureTime = StringOperations.safeParseInteger(newPropertyValue, this.minSlowRequestCaptureTime);

        } else if (propertyName.equals("slow-request-threshold")) {// both properties set the same threshold
            // Both slow-request property names write the same threshold. An unparsable value
            // stores 100, and the slow checker is reconfigured only once the monitor exists.
            slowRequestThreshold.set(StringOperations.safeParseInteger(newPropertyValue,
                    DEFAULT_SLOW_REQUEST_MONITOR_INTERVAL));
            if (slowAndStallMonitor != null) {
                slowAndStallMonitor.setupSlowChecker(slowRequestThreshold.get());
            }
        } else if (propertyName.equals("slow-request-monitor-interval")) {// both properties set the same threshold
            slowRequestThreshold.set(StringOperations.safeParseInteger(newPropertyValue,
                    DEFAULT_SLOW_REQUEST_MONITOR_INTERVAL));
            if (slowAndStallMonitor != null) {
                slowAndStallMonitor.setupSlowChecker(slowRequestThreshold.get());
            }
        }


        else if (propertyName.equals("downstream-tx-detection-enabled")) {
            // The fallback is false, so an unparsable value clears the override.
            this.downstreamTxDetectionEnabledOverride =
                    StringOperations.safeParseBoolean(newPropertyValue, false);
        } else if (propertyName.equals("http-backend-uri-resolution-first-n-segments")) {
            this.httpBackendResolutionFirstNSegments = StringOperations
                    .safeParseInteger(newPropertyValue, 0);
        } else if (propertyName.equals("http-backend-uri-resolution-last-n-segments")) {
            this.httpBackendResolutionLastNSegments = StringOperations
                    .safeParseInteger(newPropertyValue, 0);
        } else if (propertyName.equals("max-depth-to-scan-for-connection")) {
            // Sets the depth on the shared connection inspector, defaulting to 3.
            DBConnectionInspector.getDbConnectionInspector().setMaxRecursionLevel(StringOperations
                    .safeParseInteger(newPropertyValue, 3));
        } else if (propertyName.equals("ignore-exitcall-on-reentry")) {
            this.ignoreExitCallOnReEntry = StringOperations
                    .safeParseBoolean(newPropertyValue, this.ignoreExitCallOnReEntry);
        } else if (propertyName.equals("max-log-messages-per-snapshot")) {
            this.maxLogMessagesPerSnapshot = StringOperations.safeParseInteger(newPropertyValue, this.maxLogMessagesPerSnapshot);
        } else if (propertyName.equals("disable-correlation-split")) {
            this.correlationSplitDisabled = StringOperations.safeParseBoolean(newPropertyValue, false);

        } else if (propertyName.equals("enable-axis2-transport-correlation")) {
            this.enableAxis2TransportCorrelation = StringOperations.safeParseBoolean(newPropertyValue, this.enableAxis2TransportCorrelation);

        } else if (propertyName.equals("use-old-servlet-split-for-get-parm-value-rule")) {
            this.useOldServletSplitOnGetParameterRule = StringOperations.safeParseBoolean(newPropertyValue, this.useOldServletSplitOnGetParameterRule);

        } else if (propertyName.equals("enable-resultset-tracking")) {
            // The negated parsed value is stored in the static ResultSetTracker.disabled field,
            // which affects every user of that class. When parsing fails, tracking stays enabled.
            ResultSetTracker.disabled = !StringOperations.safeParseBoolean(newPropertyValue, true);

        } else if (propertyName.equals("deadlock-detection-interval-in-seconds")) {
            // Reschedules deadlock detection, defaulting to 300. deadlockDetector exists only
            // after initialize.
            this.deadlockDetector.schedule(StringOperations.safeParseInteger(newPropertyValue, 300));
        } else if (propertyName.equals("thread-cpu-capture-overhead-threshold-in-ms")) {
            // The new threshold is followed by a fresh overhead measurement, which may flip
            // enableBTCpuTimeMonitoring.
            this.threadCPUTimeTakenThresholdInMillis = StringOperations.safeParseInteger(newPropertyValue, threadCPUTimeTakenThresholdInMillis);
            this.setupBTCPUCalculator();
        } else if (propertyName.equals("min-art-to-capture-bt-cpu")) {
            this.minARTToCaptureBTCPU = StringOperations.safeParseInteger(newPropertyValue, this.minARTToCaptureBTCPU);
        } else if (propertyName.equals("save-all-exit-calls")) {
            this.saveAllExitCalls = StringOperations.safeParseBoolean(newPropertyValue, this.saveAllExitCalls);
        } else if (propertyName.equals("disable-top-backend-monitoring")) {
            // Acts directly on the injector-held top backends processor; unparsable values enable
            // it.
            boolean disable = StringOperations.safeParseBoolean(newPropertyValue, false);
            if (disable) {
                LifeCycleManager.getInjector().getTopBackendsProcessor().disable();
            } else {
                LifeCycleManager.getInjector().getTopBackendsProcessor().enable();
            }
        } else if (propertyName.equals("max-top-backends-to-process")) {
            // Writes a static field on TopBackendsProcessor, so the limit applies process-wide;
            // the default is 50.
            TopBackendsProcessor.MAX_TO_PROCESS_PER_RUN = StringOperations.safeParseInteger(newPropertyValue, 50);
        } else if (propertyName.equals("use-pooling-hashmaps")) {
            // Unparsable values turn pooling on.
            this.poolableHashMapEnabled = StringOperations.safeParseBoolean(newPropertyValue, true);
        } else if (propertyName.equals("max-deferred-exit-calls")) {
            this.maxDeferredExitCallCount = StringOperations.safeParseInteger(newPropertyValue, this.maxDeferredExitCallCount);
        } else if (propertyName.equals("max-data-gatherers")) {
            this.maxDataGatherer = StringOperations.safeParseInteger(newPropertyValue, this.maxDataGatherer);
        } else if (propertyName.equals("max-saved-exit-calls")) {
            this.maxSavedExitCalls = StringOperations.safeParseInteger(newPropertyValue, this.maxSavedExitCalls);
        } else if (propertyName.equals("max-data-points-per-gatherer")) {
            this.maxDataPointsPerGatherer = StringOperations.safeParseInteger(newPropertyValue, this.maxDataPointsPerGatherer);
        } else if (propertyName.equals("max-data-length-per-gatherer")) {
            this.maxDataLengthPerGatherer = StringOperations.safeParseInteger(newPropertyValue, this.maxDataLengthPerGatherer);
        } else if (propertyName.equals("enable-soap-header-correlation")) {
            this.enableSoapHeaderCorrelation = StringOperations.safeParseBoolean(newPropertyValue, this.enableSoapHeaderCorrelation);
        } else if (propertyName.equals("pause-before-reset")) {
            // Read by disable() to decide whether to pause and for how many seconds.
            this.pauseBeforeReset = StringOperations.safeParseInteger(newPropertyValue, this.pauseBeforeReset);
        } else if (propertyName.equals("delete-orphaned-crc-after")) {
            // Parsed as a long, keeping the current value on failure.
            this.deleteOrphanedCRCsAfter = StringOperations.safeParseLong(newPropertyValue, this.deleteOrphanedCRCsAfter);
        } else if (propertyName.equals("use-local-only-sql-cache")) {
            boolean newLocalOnlySQLCache = StringOperations.safeParseBoolean(newPropertyValue, this.localOnlySQLCache);
            // The SQL cache strategy is switched only when the value actually changes, so
            // repeating the same value causes no switch.
            if (newLocalOnlySQLCache != this.localOnlySQLCache) {
                this.localOnlySQLCache = newLocalOnlySQLCache;
                if (this.localOnlySQLCache) {
                    this.sqlCacheHolder.switchToLocalOnlyStrategy();
                } else {
                    this.sqlCacheHolder.switchToDefaultStrategy();
                }
            }
        } else if (propertyName.equals("fall-back-to-ws-service-uri")) {
            this.fallBackToWebServiceUri = StringOperations.safeParseBoolean(newPropertyValue, true);
            logger.info("Setting [fall-back-to-ws-service-uri] + to " + this.fallBackToWebServiceUri);
        } else if (propertyName.equals("max-metric-name-length")) {
            // Goes through setMaxMetricNameLength, which logs and writes only when the length
            // changes.
            setMaxMetricNameLength(StringOperations.safeParseInteger(newPropertyValue, this.maxMetricNameLength));
        } else if (propertyName.equals("enable-spring-integration-entry-points")) {
            this.enableSpringIntegrationEntryPoints = StringOperations.safeParseBoolean(newPropertyValue, this.enableSpringIntegrationEntryPoints);
            if (this.enableSpringIntegrationEntryPoints) {
                logger.info("Spring Integration Entry Point Detection is [enabled]");
            } else {
                logger.info("Spring Integration Entry Point Detection is [disabled]");
            }
        } else if (propertyName.equals("pause-transaction-monitoring")) {
            // The fallback is the current paused value.
            this.paused = StringOperations.safeParseBoolean(newPropertyValue, this.paused);
            logger.info("TransactionMonitoring.paused set to " + this.paused);
        } else if (propertyName.equals("max-correlation-header-size")) {
            this.maxCorrelationHeaderSize = StringOperations.safeParseInteger(newPropertyValue, this.maxCorrelationHeaderSize);
            logger.info("max-correlation-header-size set to " + this.maxCorrelationHeaderSize);
        } else if (propertyName.equals("should-rename-async-segments-on-run")) {
            this.renameAsyncSegmentsOnRun = StringOperations.safeParseBoolean(newPropertyValue, this.renameAsyncSegmentsOnRun);
            logger.info("should-rename-async-segments-on-run set to " + this.renameAsyncSegmentsOnRun);
        } else if (propertyName.equals("max-async-task-registrations-allowed")) {
            // The repository's current limit is the fallback, so a bad value leaves it unchanged.
            int limit = StringOperations.safeParseInteger(newPropertyValue, this.asyncCorrelationADDRepository.getMaxAllowedAsyncTaskRegistrationRequests());
            this.asyncCorrelationADDRepository.setMaxAllowedAsyncTaskRegistrationRequests(limit);
        } else if (propertyName.equals("max-backend-host-name-length")) {
            int tempLength = StringOperations.safeParseInteger(newPropertyValue, this.maxBackendHostNameLength);
            // Clamped at 256: 300 becomes 256 and 120 stays 120. No lower bound is applied here.
            this.maxBackendHostNameLength = (tempLength > MAX_BACKEND_HOST_NAME_LIMIT) ? MAX_BACKEND_HOST_NAME_LIMIT : tempLength;

        } else if("heap-count-bci-enable".equals(propertyName)) {
            // Heap counting attributes are rebuilt with the new enable state, keeping the current
            // self-counting flag and class list.
            heapCountingControlAttributes
                    = new HeapCountingControlAttributesImpl(newPropertyValue,
                                                            heapCountingControlAttributes.isCountingAllocationsInInterceptors(),
                                                            heapCountingControlAttributes.getHeapCountClassNamesToTrack());
        } else if("heap-count-class-names-to-track".equals(propertyName)) {
            // Keeps the configured state, in its string form, and the self-counting flag; only the
            // class list changes.
            heapCountingControlAttributes
                    = new HeapCountingControlAttributesImpl(heapCountingControlAttributes.getConfiguredState().getStringRepresentation(),
                                                            heapCountingControlAttributes.isCountingAllocationsInInterceptors(),
                                                            newPropertyValue);
        } else if("heap-count-self-counting".equals(propertyName)) {
            // Unparsable input keeps the current self-counting flag, and the object is rebuilt
            // either way.
            boolean selfCounting = StringOperations.safeParseBoolean(newPropertyValue, heapCountingControlAttributes.isCountingAllocationsInInterceptors());
            heapCountingControlAttributes
                    = new HeapCountingControlAttributesImpl(heapCountingControlAttributes.getConfiguredState().getStringRepresentation(),
                                                            selfCounting,
                                                            heapCountingControlAttributes.getHeapCountClassNamesToTrack());
        } else if(propertyName.equals("max-in-process-segments")) {
            this.maxInProcessSegmentsPerBT = StringOperations.safeParseInteger(newPropertyValue, this.maxInProcessSegmentsPerBT);
            logger.info("max-in-process-segmentsset to " + this.maxInProcessSegmentsPerBT);
        }

        // Observers are notified after every call, including calls with unmatched names or values
        // that changed nothing.
        configChangeObservable.setChangedAndNotify(this);
    }

    /**
     * Keys configs by framework name; when two share a name, the later one in the array replaces
     * the earlier. A null array throws on the loop.
     */
    private Map<String, ILogAppenderConfig> createLogAppenderConfigMap(ILogAppenderConfig[] configs) {
        Map<String, ILogAppenderConfig> outputMap = new HashMap<>();
        for (ILogAppenderConfig config : configs) {
            outputMap.put(config.getFrameworkName(), config);
        }
        return outputMap;
    }

    @Override
    public boolean isFallBackToWebServiceUri() {
        return fallBackToWebServiceUri;
    }

    @Override
    public boolean isUseOldServletSplitOnGetParameterRule() {
        return this.useOldServletSplitOnGetParameterRule;
    }

    @Override
    public int getMaxDataGatherer() {
        return maxDataGatherer;
    }

    @Override
    public int getMaxDataLengthPerGatherer() {
        return maxDataLengthPerGatherer;
    }

    @Override
    public int getMaxDataPointsPerGatherer() {
        return maxDataPointsPerGatherer;
    }

    /**
     * Replaces enableBTCpuTimeMonitoring with the provider's result for the current threshold.
     * Whichever runs last wins: this measurement or the enable-bt-cpu-time-monitoring property.
     */
    private void setupBTCPUCalculator() {
        enableBTCpuTimeMonitoring = ThreadManagementBeanProviderFactory.getThreadManagementBeanProvider().measureCPUTimeCaptureOverHeadAndDetermineIfToEnable(this.threadCPUTimeTakenThresholdInMillis);

    }


    @Override
    public int getMinARTToCaptureBTCPU() {
        return this.minARTToCaptureBTCPU;
    }

    @Override
    public LatencyMonitor getEndToEndLatencyMonitor() {
        return endToEndLatencyMonitor;
    }


    /**
     * Requires initialize to have created the latency monitor.
     */
    public boolean isEndToEndLatencyMonitorEnabled() {
        return getEndToEndLatencyMonitor().isEnabled();
    }


    public int getHttpBackendResolutionFirstNSegments() {
        return this.httpBackendResolutionFirstNSegments;
    }


    @Override
    public int getHttpBackendResolutionLastNSegments() {
        return this.httpBackendResolutionLastNSegments;
    }


    /**
     * Tracks only while enabled, once the stall monitor exists, and when the BT asks for inflight
     * slow detection. The record holds the current thread, the current time and the thread's
     * request context; cleanup later uses that thread.
     */
    @Override
    public void addToInflightTransactions(ICurrentTransactionContext context) {
        AgentBusinessTransaction abt = context.getTransaction();
        if (!disabled && slowAndStallMonitor != null && abt.isDetectInflightSlow()) {
            slowAndStallMonitor.addInflightTransaction(context, new InflightTransactionInfo(Thread.currentThread(), ClockUtils.getCurrentTime(), getBTContext().getCurrentRequestContext()));
        }
    }

    @Override
    public InflightTransactionInfo getInflightTransactionInfo(ICurrentTransactionContext context) {
        // Returns null before initialize has created the stall monitor.
        return slowAndStallMonitor == null ? null : slowAndStallMonitor.getInflightTransactionInfo(context);
    }


    @Override
    public boolean shouldRenameAsyncSegmentsOnRun() {
        return this.renameAsyncSegmentsOnRun;
    }

    /**
     * @return the togglePropertyHandler
     */
    @Override
    public ToggleNodePropertyHandler getTogglePropertyHandler() {
        return togglePropertyHandler;
    }


    @Override
    public int getMaxLogMessagesPerSnapshot() {
        return this.maxLogMessagesPerSnapshot;
    }


    @Override
    public boolean isCorrelationSplitDisabled() {
        return correlationSplitDisabled;
    }


    @Override
    public boolean isAxis2TransportCorrelationEnabled() {
        return this.enableAxis2TransportCorrelation;
    }


    @Override
    public boolean isIgnoreExitCallOnReEntry() {
        return this.ignoreExitCallOnReEntry;
    }




    /**
     * The fork, by-value, cross-thread and async exit correlation methods here delegate straight
     * to the helper, whatever the async instrumentation strategy.
     */
    public ForkCorrelationInfo trackForkedJobInstance(Object jobInstance, ForkCorrelationInfo obj) {
        return tmhls.trackForkedJobInstance(jobInstance, obj);

    }

    public ForkCorrelationInfo lookupForkedJobInstance(Object jobInstance) {
        return tmhls.lookupForkedJobInstance(jobInstance);
    }

    /**
     * With constructor instrumentation, the info is kept by object reference in the helper.
     * Otherwise only a SegmentOriginInfo can be stored, as a checked-in future task; any other
     * info is dropped with a warning.
     */
    public void trackCorrelationInfo(Object invokedObject, ITransactionContinuationInfo continuationInfo) {
        if (asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync()) {
            tmhls.trackCorrelationInfoByReference(invokedObject, continuationInfo);
        } else {
            if (continuationInfo instanceof SegmentOriginInfo) {
                segmentManager.checkInFutureTask(invokedObject, (SegmentOriginInfo) continuationInfo);
            } else {
                logger.warn("Dropping in-process correlation info for " + AgentReflectionUtility.getClassName(invokedObject.getClass()) + ". This may be normal if async-instrumentation-strategy was recently changed.");
            }
        }
    }

    /**
     * consumePayload chooses between taking the info away and reading it for reuse. Under
     * constructor instrumentation, consuming also removes the self-monitoring payload and deletes
     * the entry, while a non-consuming read marks the info for multiple use. Under the other
     * strategy, consuming checks out the future task and not consuming checks out a cloned task.
     */
    public ITransactionContinuationInfo withdrawInstanceForCorrelationInfo(Object invokedObject, boolean consumePayload) {

        if (asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync()) {
            if (consumePayload) {
                // release the payload tracked for this object when its correlation info is consumed
                agentSelfMonitoringManager.removePayload(invokedObject);
            }

            ITransactionContinuationInfo info = tmhls.lookupInstanceForCorrelationInfoByReference(invokedObject, consumePayload);
            if (info != null && !consumePayload) {
                // info stays registered and may be looked up again
                info.markForMultipleUse();
            }
            return info;
        }
        return consumePayload ? segmentManager.checkOutFutureTask(invokedObject) : segmentManager.checkOutClonedTask(invokedObject);
    }

    /**
     * Reads without removing, under either strategy.
     */
    public ITransactionContinuationInfo locateInstanceForCorrelationInfo(Object invokedObject) {
        if (asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync()) {
            return tmhls.lookupInstanceForCorrelationInfoByReference(invokedObject, false);
        }
        return segmentManager.locateFutureTask(invokedObject);
    }


    /**
     * Under the constructor strategy, the lookup with delete set is used only for its removal and
     * its result is ignored. Otherwise the future task is cancelled in the segment manager.
     */
    public void removeInstanceForCorrelationInfo(Object invokedObject) {
        if (asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync()) {
            tmhls.lookupInstanceForCorrelationInfoByReference(invokedObject, true);
            // release the payload together with the correlation info
            agentSelfMonitoringManager.removePayload(invokedObject);
        } else {
            segmentManager.cancelFutureTask(invokedObject);
        }
    }

    public void trackCorrelationInfoByValue(Object invokedObject, ITransactionContinuationInfo continuationInfo) {
        tmhls.trackCorrelationInfoByValue(invokedObject, continuationInfo);
    }

    public ITransactionContinuationInfo lookupInstanceForCorrelationInfoByValue(Object correlationObjectValue, boolean deleteAfterRetrieve) {
        return tmhls.lookupInstanceForCorrelationInfoByValue(correlationObjectValue, deleteAfterRetrieve);
    }

    public void trackObjectAcrossThreadsCorrelationInfo(Object instance, Object objectOriginatedInOneThread) {
        tmhls.trackObjectAcrossThreadsCorrelationInfo(instance, objectOriginatedInOneThread);

    }

    public Object removeObjectAcrossThreadsCorrelationInfo(Object invokedObject) {
        return tmhls.removeObjectAcrossThreadsCorrelationInfo(invokedObject);
    }

    public Object lookupObjectAcrossThreadsCorrelationInfo(Object invokedObject) {
        return tmhls.lookupObjectAcrossThreadsCorrelationInfo(invokedObject);
    }

    public void trackAsyncExitCorrelationInfo(Object invokedObject, AsyncExitCorrelationInfo asyncExitCorrelationInfo) {
        tmhls.trackAsyncExitCorrelationInfo(invokedObject, asyncExitCorrelationInfo);
    }

    @Override
    public AsyncExitCorrelationInfo lookupAsyncExitCorrelationInfo(Object invokedObject) {
        return tmhls.lookupAsyncExitCorrelationInfo(invokedObject);
    }

    public void removeAsyncExitCorrelationInfo(Object invokedObject) {
        tmhls.removeAsyncExitCorrelationInfo(invokedObject);
    }

    @Override
    public IEndUserDataContext getEUMContext() {
        return this.getBTContext().getEUMContext();
    }

    @Override
    public boolean isPoolableHashMapEnabled() {
        return poolableHashMapEnabled;
    }

    @Override
    public boolean isSaveAllExitCalls() {
        return saveAllExitCalls;
    }

    public void setMetricService(IMetricHandler service) {
        this.metricHandler = service;
    }

    @Override
    public ThreadLocalManager getThreadLocalManager() {
        return threadLocalManager;
    }

    public void setThreadLocalManager(ThreadLocalManager threadLocalManager) {
        this.threadLocalManager = threadLocalManager;
    }


    @Override
    public int getMaxDeferredExitCallCount() {
        return maxDeferredExitCallCount;
    }

    /**
     * Must run before configure, which passes these delegates into the exit call configuration.
     */
    public void setExitPointDelegates(IExitPointDelegate[] exitPointDelegates,
                                      ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates) {
        this.exitPointDelegates = exitPointDelegates;
        this.genericExitPointDelegates = genericExitPointDelegates;
    }

    @Override
    public boolean isEnableSoapHeaderCorrelation() {
        return enableSoapHeaderCorrelation;
    }

    @Override
    public boolean isEnableXmlIdentification() {
        // XML and JSON identification follow the inverse of the BCI engine's rule-disable
        // switches.
        return !this.bciEngine.isXMLRulesDisabled();
    }

    @Override
    public boolean isEnableJsonIdentification() {
        return !this.bciEngine.isJSONRulesDisabled();
    }

    @Override
    public Set<ExcludedBT> getExcludedBTs() {
        return this.excludedBTs;
    }

    @Override
    public boolean isBackendResponseDecorationEnabled() {
        return this.enableBackendResponseDecoration;
    }


    @Override
    public CorrelationEntryHeaderType getCorrelationEntryHeaderType() {
        // Always BOTH, whatever the configuration.
        return CorrelationEntryHeaderType.BOTH;
    }

    /**
     * Flag to enable backend reidentification through load balancers
     * via response decoration.
     *
     * @param bEnable
     */
    @NodeProperty(
            key = "enable-backend-response-decoration",
            description = "Flag to enable backend reidentification through load balancers via response decoration",
            defaultValue = "false"
    )

    public void setEnableBackendResponseDecoration(boolean bEnable) {
        logger.info("setEnableBackendResponseDecoration: " + bEnable);

        this.enableBackendResponseDecoration = bEnable;
    }


    @NodeProperty(
            key = "enable-all-rsd-error-propagation",
            description = "Flag to enable async rsd errors to propagate to original RSD",
            defaultValue = "false"
    )
    public void setEnableAsyncRSDErrorProp(String enableAsyncRSDErrorProp) {
        logger.info("Set enableAsyncRSDErrorPropr to " + enableAsyncRSDErrorProp);
        // The stored ordinal is turned back into the current Config3WayValue and used as the
        // fallback, so an unrecognized string keeps the current setting. The result is stored
        // again as an ordinal.
        TransactionSnapshotProperty.Config3WayValue configValue =
                TransactionSnapshotPropertyHelper.get3WayConfigValue(
                        enableAsyncRSDErrorProp,
                        EnumHelper.getValues(TransactionSnapshotProperty.Config3WayValue.class)[this.enableAsyncRSDErrorProp]);
        this.enableAsyncRSDErrorProp = EnumHelper.getOrdinal(configValue);
    }


    @NodeProperty(
            key  = "enable-bt-block-wait-time-monitoring",
            description = "Flag to enable monitoring block and wait time for metrics",
            defaultValue = "false"
    )

    public void setEnableBtBlockWaitTimeMonitoring(boolean enableBtBlockWaitTimeMonitoring) {
        logger.info("Set enableBtBlockWaitTimeMonitoring to " + enableBtBlockWaitTimeMonitoring);
        this.enableBtBlockWaitTimeMonitoring = enableBtBlockWaitTimeMonitoring;
    }

    @Override
    public TransactionSnapshotProperty.Config3WayValue isEnableAllRSDErrorProp() {
        // Indexes the enum's values by the stored ordinal.
        return EnumHelper.getValues(TransactionSnapshotProperty.Config3WayValue.class)[this.enableAsyncRSDErrorProp];
    }

    @Override
    public void registerMaxTransactionListener(Observer observer) {
        maxTransactionsObservable.addObserver(observer);
    }

    @Override
    public long getDeleteOrphanedCRCsAfter() {
        return deleteOrphanedCRCsAfter;
    }

    @Override
    public IServiceContext getServiceContext() {
        return serviceContext;
    }

    @Override
    public boolean isLocalOnlySQLCache() {
        return localOnlySQLCache;
    }

    @Override
    public boolean isSpringIntegrationEntryPointDetectionEnabled() {
        return enableSpringIntegrationEntryPoints;

    }

    @Override
    public int getMaxMetricNameLength() {
        return maxMetricNameLength;
    }

    public void setMaxMetricNameLength(int maxMetricNameLength) {
        // Logs and writes only when the value differs. No range check is applied.
        if (this.maxMetricNameLength != maxMetricNameLength) {
            logger.info("Changing max metric length to: " + maxMetricNameLength);
            this.maxMetricNameLength = maxMetricNameLength;
        }
    }

    @Override
    public MetricAggregatorBackgroundTaskHandler getMetricAggregatorBackgroundTaskHandler() {
        return this.metricAggregatorBackgroundTaskHandler;
    }

    @Override
    public TransactionCorrelatorInstance getTxCorrelator() {
        return this.txCorrelator;
    }

    public BackendDataCache getBackendDataCache() {
        return backendDataCache;
    }

    /**
     * True only when the caller chain is non-empty and all of these hold: this node is a self
     * service with a generated component name; the last link came from this node's own component
     * ID; and the origin node ID is non-empty and differs from this node's ID. The config channel
     * is then told about the continuing transaction before returning true.
     */
    @Override
    public boolean willReassignSelfServiceNodeToNewTier(List<ComponentLink> componentLinks, String originNodeId) {
        boolean bReturn = false;

        if (componentLinks.size() > 0) {
            // Only the last link of the chain is examined.
            ComponentLink lastLink = componentLinks.get(componentLinks.size() - 1);
            if (this.isSelfService()
                    && this.isComponentNameGenerated()
                    && isSameComponentIdAsSelf(lastLink.getFromComponentID())
                    && !StringOperations.isEmpty(originNodeId)
                    && !isSameNodeIdAsSelf(originNodeId)) {
                this.receivedContinuingTranFromSameComponent(lastLink.getFromComponentID());
                bReturn = true;
            }
        }

        return bReturn;
    }


    @Override
    public boolean handleBackendSelfResolution(List<ComponentLink> callerChain) {
        /*
         * If the last link of the caller chain points to an unresolved backend,
         * report this node as the target of that backend.
         */
        ComponentLink lastLink = callerChain.get((callerChain.size() - 1));

        // The marker is searched for in the last link's target ID; an empty caller chain throws on
        // the get above. When the marker is present, the parsed backend call ID must be numeric,
        // because Long.parseLong throws otherwise, and this node reports itself as that backend's
        // target.
        if (lastLink.getToComponentID().contains("{[UNRESOLVED][")) {
            String backendID = UnresolvedComponentUtil.parseBackendCallID(lastLink.getToComponentID());
            this.getTransactionRegistry()
                    .getExitCallRegistry()
                    .reportSelfAsBackendTarget(Long.parseLong(backendID));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Marks an unresolved backend for forced self resolution when it is not
     * associated with a component or is associated with another component.
     *
     * @param unresolvedBackendID
     * @return true if the backend was marked for self resolution or is bound to another component
     */
    @Override
    public boolean handleBackendForcedReResolution(long unresolvedBackendID) {

        boolean bReturn = false;

        // Non-positive IDs return false at once.
        if (unresolvedBackendID <= 0) {
            return bReturn;
        }

        ExitCallRegistry exitCallRegistry = this.getTransactionRegistry()
                .getExitCallRegistry();

        ADLong unResolvedExitId = new ADLong(unresolvedBackendID);

        // The component the exit is bound to, or null when the registry has none.
        String corComponentId = exitCallRegistry.getComponentId(unResolvedExitId);

        boolean isLargeStrategyEnabled = false;

        // The forced path for an unbound exit opens only when the resolution delegate's last
        // strategy is the large-profile resolver.
        if ((corComponentId == null)
                && (this.backendResolutionDelegate != null)
                && (this.backendResolutionDelegate.getLastStrategy() instanceof LargeProfileBackendResolver)) {
            isLargeStrategyEnabled = true;
        }

        // First case: unbound exit, large-profile strategy with re-resolution enabled, not already
        // pending, and allowed by the registry. This node forces itself as the target, records the
        // attempt and returns true.
        if (isLargeStrategyEnabled
                && LargeProfileBackendResolver.isReResolutionEnabled()
                && !exitCallRegistry.isAlreadyPendingSelfBackendResolution(unResolvedExitId)
                && exitCallRegistry.isOkayToResolveBackend(unResolvedExitId)) {
            logger.warn("Exit id "
                    + unResolvedExitId
                    + " is not associated with any component. Marking backend for self resolution.");

            exitCallRegistry.reportSelfAsBackendTargetForced(unResolvedExitId.get());
            exitCallRegistry.markExitResolveAttempt(unResolvedExitId);
            bReturn = true;
        } else if (corComponentId != null
                && !corComponentId.equals(Long.toString(0L))) {

            // Second case: bound to a component other than "0". Bound to this node's own component
            // returns false; bound elsewhere returns true, even when the pending or allowed check
            // blocks the forced report. An exit bound to "0", or unbound without the large-profile
            // conditions, returns false.
            IConfigurationChannel configChannel = this.getConfigChannel();

            if (configChannel.getComponentIDString().equals(corComponentId)) {
                //It is bound to self
                bReturn = false;
            } else {
                //Not bound to self
                if (!exitCallRegistry.isAlreadyPendingSelfBackendResolution(unResolvedExitId)
                        && exitCallRegistry.isOkayToResolveBackend(unResolvedExitId)) {
                    logger.warn("Exit id "
                            + unResolvedExitId
                            + " is associated with component "
                            + corComponentId
                            + ", not "
                            + configChannel.getComponentID()
                            + ". Marking backend for self resolution.");
                    exitCallRegistry.reportSelfAsBackendTargetForced(unResolvedExitId.get());
                    exitCallRegistry.markExitResolveAttempt(unResolvedExitId);
                }
                bReturn = true;
            }
        }

        return bReturn;
    }

    public void updateFederatedFriendAccountGuidsSet(Set<String> federatedFriendAccountGuidsSet) {
        this.federationFriendsAccountVsAppsMappingContainer.setFederatedFriendAccountGuidsSet(federatedFriendAccountGuidsSet);
    }

    @Override
    public boolean isFederationFriend(String remoteAccountGuid) {
        return  this.federationFriendsAccountVsAppsMappingContainer.isFederationFriend(remoteAccountGuid);
    }


    @Override
    public void registerDevModeListener(Observer o) {
        devModeObservable.addObserver(o);
    }

    @Override
    public long getNodeID() {
        return getConfigChannel().getNodeID();
    }

    /**
     * Synchronized, so two toggles cannot create or unregister the dev mode monitor at the same
     * time. Nothing happens when the value is unchanged.
     */
    @Override
    public synchronized void setDevMode(boolean devModeEnabled) {
        if (devModeEnabled != this.devMode) {
            this.devMode = devModeEnabled;
            // Observers are told before the monitor is swapped, and they receive the new Boolean
            // value.
            devModeObservable.setChangedAndNotify(this.devMode);
            if (this.devMode) {
                this.devModeMonitor = new DevModeMonitor(metricHandler, devModeConfig);
            } else if (this.devModeMonitor != null) {
                this.devModeMonitor.unregister();
                this.devModeMonitor = null;
            }
            // An event is sent for each actual change, whether enabling or disabling.
            sendDevModeEventToController();
        }
    }

    @Override
    public void incrementNumCorrelationHeaderSizeWarnings() {
        // Only onTransactionMonitorHotDisable resets this count to 0.
        this.nCorrelationHeaderSizeWarnings++;
    }

    @Override
    public boolean isNumMaxCorrelationHeaderSizeWarningsHit() {
        // True from the 50th warning onward.
        return this.nCorrelationHeaderSizeWarnings >= MAX_CORRELATION_HEADER_LIMIT_WARNING;
    }

    @Override
    public int getMaxCorrelationHeaderSize() {
        return this.maxCorrelationHeaderSize;
    }


    @Override
    public boolean isDevMode() {
        return this.devMode;
    }

    /**
     * Builds an INFO agent event whose text is "Dev Mode enabled" or "Dev Mode disabled" and hands
     * it to ErrorSender on the global scheduler.
     */
    private void sendDevModeEventToController() {
        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(),
                NotificationSeverity.INFO,
                EventType.AGENT_EVENT,
                null,
                String.format("Dev Mode %s", this.devMode ? "enabled" : "disabled"));

        IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();

        new ErrorSender(eventData, scheduler).attemptToSend();
    }

    public BackendDiscoveryConfiguration getBackendDiscoveryConfiguration() {
        return this.backendDiscoveryConfiguration;
    }

    private boolean isSelfService() {
        return this.getConfigChannel().isSelfService();
    }

    private boolean isComponentNameGenerated() {
        return this.getConfigChannel().isComponentNameGenerated();
    }


    /**
     * Returns false when there is no config channel; otherwise StringOperations.eqOrNull decides.
     */
    private boolean isSameComponentIdAsSelf(String componentIDString) {
        boolean bReturn = false;

        if (this.getConfigChannel() != null) {
            String thisComponentId = this.getConfigChannel().getComponentIDString();

            bReturn = StringOperations.eqOrNull(componentIDString, thisComponentId);
        }
        return bReturn;
    }

    private boolean isSameNodeIdAsSelf(String originNodeId) {
        String thisNodeId = this.getConfigChannel().getNodeIDString();

        return StringOperations.eqOrNull(thisNodeId, originNodeId);
    }


    private void receivedContinuingTranFromSameComponent(String componentID) {
        this.getConfigChannel().receivedContinuingTranFromSameComponent(componentID);
    }

    @Override
    public ITransactionMonitorInfoProvider getInfoProvider() {
        // Fetched lazily and cached once non-null; while the service has none, every call asks
        // again.
        if (this.infoProvider == null) {
            this.infoProvider = TransactionMonitoringService.getInfoProvider();
        }
        return this.infoProvider;
    }


    /**
     * Stores the configs and forwards them to the end-to-end latency correlation delegator when
     * one exists.
     */
    @Override
    public void setAsyncConfigs(AsyncTransactionConfigs asyncTransactionConfigs) {
        this.asyncTransactionConfigs = asyncTransactionConfigs;
        ETELatencyCorrelationDelegator eteLatencyCorrelationDelegator = TransactionMonitoringService.getEteLatencyCorrelationDelegator();
        if (eteLatencyCorrelationDelegator != null) {
            eteLatencyCorrelationDelegator.serviceConfigChanged(asyncTransactionConfigs);
        }
    }

    @Override
    public AsyncTransactionConfigs getAsyncTransactionConfigs() {
        return this.asyncTransactionConfigs;
    }

    @Override
    public int getMaxSavedExitCalls() {
        return this.maxSavedExitCalls;
    }

    @Override
    public SocketEventManager getSocketEventManager() {
        return socketEventManager;
    }

    public int getMaxBackendHostNameLength() {
        return this.maxBackendHostNameLength;
    }

    public void setLogAppenderConfigs(ILogAppenderConfig[] configs) {
        analyticsConfigState.setLogAppenderConfigMap(createLogAppenderConfigMap(configs));
    }

    public Map<String, ILogAppenderConfig> getLogAppenderConfigMap() {
        return analyticsConfigState.getLogAppenderConfigMap();
    }

    /**
     * Returns null when no appender config map has been set or the framework has no entry.
     */
    public ILogAppenderConfig getAppenderConfigForFramework(String frameworkName) {
        if (analyticsConfigState.getLogAppenderConfigMap() != null) {
            return getLogAppenderConfigMap().get(frameworkName);
        }

        return null;
    }

    @Override
    public IHeapCountingControlAttributes getHeapCountingControlAttributes() {
        return heapCountingControlAttributes;
    }

    @Override
    public void setHeapCountingControlAttributes(IHeapCountingControlAttributes newHeapAttrs) {
        // Replaces the attributes that heap-count property changes otherwise rebuild; later
        // property changes start from this object.
        heapCountingControlAttributes = newHeapAttrs;
    }

    @Override
    public void registerConfigChangeObserver(Observer listener) {
        configChangeObservable.addObserver(listener);
    }

    @Override
    public int getMaxInProcessCorrelation() {
        return this.maxInProcessSegmentsPerBT;
    }

    public ISegmentManager getSegmentManager() {
        return this.segmentManager;
    }

}
