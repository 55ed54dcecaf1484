package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.ServletContext;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;
import com.appdynamics.agent.api.bootstrap.NoOpTransactionDelegate;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.apm.appagent.api.DataScope;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ApiAsyncHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskCalleeCancellationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskExecutionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.DelegateAsyncTaskAnnouncementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.SDKAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.SDKAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messagetypes.AsyncMessagingType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ApiHttpEntryNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentDataProcessorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DisablingHeaderReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ITransactionCleaner;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ITransactionIdManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ITransactionIdentifier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NewTransactionDelegateInternalHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NewTransactionIdManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NewTransactionWatchman;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OpenTracingNotificationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentifier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.AsyncSdkExitInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.AsyncSdkExitInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api.CustomAsyncExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api.CustomExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiAsyncHttpExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiHttpExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiHttpHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.SimpleStringError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.SDKAsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.ResultSetTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentWeakKeyIdentityHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.uuid.UUIDUtils;

import dagger.CustomImpl;
import dagger.IncludeDependency;
import dagger.Lazy;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@CustomImpl
@Singleton
public class ApiTransactionDelegate implements IApiTransactionDelegate, IBTDataLifecycleListener, ITransactionCleaner
{
    private static final IADLogger apiLogger = ADLoggerFactory.getLogger("com.fenvetra.api.NewTransactionDelegate");
    /**
     * Rate-limited view of the API logger: at most 8 messages per 5 * 60 * 1000 = 300000 ms
     * window, so repeated misuse of the API on hot paths cannot flood the log.
     */
    private static final IADLogger rateLimitLogger = ADLoggerFactory.getRateLimitLogger(apiLogger, 8, 5 * 60 * 1000);

    private final Lazy<ApiCustomExitInterceptorsHolder> apiCustomExitInterceptorsHolder;
    private final Lazy<ApiHttpExitInterceptorsHolder> apiHttpExitInterceptorsHolder;
    private static final ITransactionEntryPointInterceptor markerInterceptor = NewTransactionDelegateInternalHelper.getClassMethodInterceptor();

    // Cached API dependencies
    private AsyncTaskCalleeCancellationInterceptor asyncTaskCancellationInterceptor;

    protected static final Transaction NO_OP_TRANSACTION = new NoOpTransaction();
    protected static final ExitCall NO_OP_EXIT_CALL = new NoOpExitCall();

    private static final String CLASSNAME_EXITCALL = "IExitCall";

    /**
     * Limiting the max stashed CTC size to avoid filling up the heap memory.
     */
    private static final String SDK_CTC_STASH_LIMIT = "sdk-ctc-stash-limit";
    private static final String APPDYNAMICS_AGENT_CLASS_NAME_PLACEHOLDER = "AppdynamicsAgent";
    private static final String START_SEGMENT_METHOD_NAME_PLACEHOLDER = "startSegment";
    public static final String DEFAULT_API_TX_NAME = "DEFAULT_API_TX";

    private final AgentApiConfiguration agentApiConfiguration;
    private final ThreadLocalManager threadLocalManager;
    private final ITransactionIdManager txIdManager;
    private TransactionMonitor txMonitor;
    private ITransactionCorrelator txCorrelator;
    private final DisablingHeaderReader disablingHeaderReader;
    private final AsyncTransactionUtil transactionUtil;
    private final NewTransactionWatchman watchman;
    private final IServiceEndpointDetector serviceEndpointDetector;
    private Lazy<ApiHttpEntryNaming> apiHttpEntryNaming;
    private ApiHttpHelper apiHttpHelper;
    private CurrentSegmentDataProcessorHelper currentSegmentDataProcessorHelper;
    private Lazy<OpenTracingNotificationHandler> openTracingNotificationHandler;

    /**
     * This map holds the disabled transactions, keyed by their identifier.
     */
    private final ADConcurrentHashMap<ITransactionIdentifier, String> disabledTransactions;

    private final BoundedConcurrentWeakKeyIdentityHashMap<Object, ExitCall> exitCallMap;

    /**
     * This Map is similar to async transaction context map, the difference is, here key is the
     * object passed by the caller and value is the ctc.
     * Currently used by asyncEnd to retrieve the originating ctc.
     * Weakly keyed so that if the caller leaks their object reference we will not.
     */
    private final BoundedConcurrentWeakKeyIdentityHashMap<Object, ICurrentTransactionContext> asyncEndCTCMap;

    protected static final Set<DataScope> SNAPSHOT_ONLY_DATA_SCOPE = new HashSet<DataScope>(Arrays.asList(DataScope.SNAPSHOTS));


    private final AsyncPayloadContextMap asyncPayloadContextMap;

    private ClearableThreadLocal<CustomExternalCallMarker> currentExternalCallMarker = new ClearableThreadLocal<CustomExternalCallMarker>();

    @Inject
    public ApiTransactionDelegate(@IncludeDependency IConfigManager configManager,
                                  @IncludeDependency AgentApiConfiguration agentApiConfiguration,
                                  @IncludeDependency IAgentSchedulerManager schedulerManager,
                                  @IncludeDependency ThreadLocalManager threadLocalManager,
                                  @IncludeDependency NewTransactionIdManager idManager,
                                  @IncludeDependency DisablingHeaderReader disablingHeaderReader,
                                  @IncludeDependency AsyncTransactionUtil asyncTransactionUtil,
                                  @IncludeDependency AsyncPayloadContextMap asyncPayloadContextMap,
                                  Lazy<ApiCustomExitInterceptorsHolder> apiCustomExitInterceptorsHolder,
                                  Lazy<ApiHttpExitInterceptorsHolder> apiHttpExitInterceptorsHolder,
                                  Lazy<ApiHttpEntryNaming> apiHttpEntryNaming,
                                  Lazy<OpenTracingNotificationHandler> openTracingNotificationHandler,
                                  ServiceEndpointDetector serviceEndpointDelegate) 
    {
        // Set up the transaction watchman
        final IServiceConfig serviceConfig = configManager.getServiceConfig("TransactionMonitoringService").getConfiguration();
        // The API transaction timeout defaults to 30 s and the thread activity timeout to 300 s
        // when the properties are absent or cannot be parsed.
        this.watchman = createNewTransactionWatchman(configManager, schedulerManager.getAgentGlobalScheduler(),
                StringOperations.safeParseInteger(serviceConfig.getConfigProperties().get("api-transaction-timeout-in-seconds"), 30),
                StringOperations.safeParseInteger(serviceConfig.getConfigProperties().get("api-thread-activity-timeout-in-seconds"), 300));
        // Initialize member fields
        
        this.agentApiConfiguration = agentApiConfiguration;
        this.threadLocalManager = threadLocalManager;
        this.txIdManager = idManager;
        this.txMonitor = TransactionMonitoringService.getTransactionMonitor();
        this.txCorrelator = new TransactionCorrelatorInstance();
        this.disablingHeaderReader = disablingHeaderReader;
        this.transactionUtil = asyncTransactionUtil;
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.asyncEndCTCMap = new BoundedConcurrentWeakKeyIdentityHashMap<Object, ICurrentTransactionContext>(schedulerManager, 500,
                                                                                                             "TransactionMonitoringService", SDK_CTC_STASH_LIMIT,
                                                                                                             null, apiLogger);
        // Bounded so that ids that are never ended cannot grow without limit: capacity 4, with a
        // default limit of 2000 that can be configured.
        this.disabledTransactions =
                new BoundedConcurrentHashMap<ITransactionIdentifier, String>(4, 2000, "TransactionMonitoringService",
                                                                             "NewTransactionDelegateInternal-disabledTransactions-limit");
        this.exitCallMap = new BoundedConcurrentWeakKeyIdentityHashMap<Object, ExitCall>(schedulerManager, 500,
                                                                                                             "TransactionMonitoringService",
                                                                                                             "sdk-exit-call-stash-limit",
                                                                                                             null, apiLogger);
        this.serviceEndpointDetector=serviceEndpointDelegate;
        this.apiCustomExitInterceptorsHolder = apiCustomExitInterceptorsHolder;
        this.apiHttpExitInterceptorsHolder = apiHttpExitInterceptorsHolder;
        this.apiHttpEntryNaming = apiHttpEntryNaming;
        this.openTracingNotificationHandler = openTracingNotificationHandler;
        // Initialize transient dependencies
        initInjectedDependencies();
    }

    /*
     * FOR TESTING ONLY - do not call
     */
    protected ApiTransactionDelegate(IConfigManager configManager,
                                     AgentApiConfiguration agentApiConfiguration,
                                     IAgentSchedulerManager schedulerManager,
                                     ThreadLocalManager threadLocalManager,
                                     NewTransactionIdManager idManager,
                                     DisablingHeaderReader disablingHeaderReader, 
                                     AsyncTransactionUtil asyncTransactionUtil,
                                     AsyncPayloadContextMap asyncPayloadContextMap,
                                     Lazy<ApiCustomExitInterceptorsHolder> apiCustomExitInterceptorsHolder,
                                     Lazy<ApiHttpExitInterceptorsHolder> apiHttpExitInterceptorsHolder,
                                     Lazy<ApiHttpEntryNaming> apiHttpEntryNaming,
                                     Lazy<OpenTracingNotificationHandler> openTracingNotificationHandler,
                                     ServiceEndpointDetector serviceEndpointDetector,
                                     TransactionMonitor txMonitor,
                                     ITransactionCorrelator txCorrelator)
    {
        this(configManager, agentApiConfiguration, schedulerManager, threadLocalManager,
             idManager, disablingHeaderReader, asyncTransactionUtil, asyncPayloadContextMap, apiCustomExitInterceptorsHolder,
             apiHttpExitInterceptorsHolder, apiHttpEntryNaming, openTracingNotificationHandler, serviceEndpointDetector);
        this.txMonitor = txMonitor;
        this.txCorrelator = txCorrelator;
    }

    protected NewTransactionWatchman createNewTransactionWatchman(IConfigManager iConfigManager, IAgentScheduledExecutorService scheduler, int apiTimeout, int threadActivityTimeout) {
        return new NewTransactionWatchman(this, iConfigManager, scheduler, apiTimeout, threadActivityTimeout);
    }

    private void initInjectedDependencies()
    {
        // the injector may be null when we construct this during test
        ServiceComponent injector = LifeCycleManager.getInjector();
        if (injector != null)
        {
            setAsyncTaskCancellationInterceptor(injector.asyncTaskCalleeCancellationInterceptor());
            setApiHttpHelper(injector.apiHttpHelper());
            setCurrentSegmentDataProcessorHelper(injector.currentSegmentDataProcessorHelper());
        }
    }

    // Dependency injection setters
    protected void setAsyncTaskCancellationInterceptor(AsyncTaskCalleeCancellationInterceptor asyncTaskCancellationInterceptor)
    {
        this.asyncTaskCancellationInterceptor = asyncTaskCancellationInterceptor;
    }

    protected void setApiHttpHelper(ApiHttpHelper apiHttpHelper) {
        this.apiHttpHelper = apiHttpHelper;
    }

    public void setCurrentSegmentDataProcessorHelper(CurrentSegmentDataProcessorHelper currentSegmentDataProcessorHelper) {
        this.currentSegmentDataProcessorHelper = currentSegmentDataProcessorHelper;
    }

    /**
     * intended to be TEST ONLY
     * @param apiHttpEntryNaming
     */
    @VisibleForTesting
    protected void setApiHttpEntryNaming(Lazy<ApiHttpEntryNaming> apiHttpEntryNaming)
    {
        this.apiHttpEntryNaming = apiHttpEntryNaming;
    }

    protected void setTxMonitor(TransactionMonitor txMonitor) {
        this.txMonitor = txMonitor;
    }

    public Transaction getTransaction()
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return NO_OP_TRANSACTION;
        }

        try
        {
            IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();

            if (btContext == null)
            {
                apiLogger.debug("Transaction not found because BT Context is null");
                return NO_OP_TRANSACTION;
            }

            ICurrentTransactionContext ctc = btContext.getCurrentTransaction();

            if (ctc == null)
            {
                apiLogger.debug("There is no current transaction");
                return NO_OP_TRANSACTION;
            }

            return new TransactionImpl(ctc.getRequestGUID(), this, ctc.isAsyncTransaction());
        }
        catch (Throwable t)
        {
            apiLogger.error("Error getting transaction from current thread", t);
            return NO_OP_TRANSACTION;
        }
    }

    public Transaction getTransaction(String uniqueIdentifier)
    {
        
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return NO_OP_TRANSACTION;
        }
        try
        {
            ITransactionIdentifier transactionIdentifier = new TransactionIdentifier(uniqueIdentifier, false);
            ICurrentTransactionContext ctc = txIdManager.getTransactionContext(transactionIdentifier);
            if (ctc == null)
            {
                apiLogger.debugParams("Could not find transaction with the given identifier [{}]", uniqueIdentifier);
                return NO_OP_TRANSACTION;
            }
            return new TransactionImpl(ctc.getRequestGUID(), this, ctc.isAsyncTransaction());
        }
        catch (Throwable t)
        {
            apiLogger.error("Error getting transaction with identifier: " + uniqueIdentifier, t);
            return NO_OP_TRANSACTION;
        }
    }

    public Map<String, String> getBackendIdentifyingPropertiesBasedOnConfiguration(Object apiNamingContext)
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return NoOpTransactionDelegate.UNKNOWN_BACKEND_PROPERTIES;
        }
        try{
            if (!(apiNamingContext instanceof ApiNamingContext))
            {
                return NoOpTransactionDelegate.UNKNOWN_BACKEND_PROPERTIES;
            }

            Map<String, String> identifyingProperties = null;
            if (apiNamingContext instanceof ApiHttpNamingContext) {
                identifyingProperties = apiHttpHelper.getBackendIdentifyingPropertiesBasedOnConfiguration((ApiHttpNamingContext) apiNamingContext);
            }

            return identifyingProperties;
        }
        catch (Throwable t){
            apiLogger.error("Error getting  the backend identifying properties for request = " + apiNamingContext, t);
            return NoOpTransactionDelegate.UNKNOWN_BACKEND_PROPERTIES;
        }
    }
    
    public String getBTNameBasedOnConfigurationForEntryType(Object apiNamingContext)
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return "";
        }
        try{
        apiLogger.debugParams("Getting the BT name based on existing configuration for [{}]", apiNamingContext);

        if (!(apiNamingContext instanceof ApiNamingContext))
        {
            return "";
        }

        return apiHttpEntryNaming.get().getBTName(apiHttpEntryNaming.get().getApiHttpRequestPayload((ApiHttpNamingContext)apiNamingContext),
                                                  TransactionMonitoringService.getEntryPointDelegate(((ApiNamingContext)apiNamingContext).getEntryType()));
        }
        catch (Throwable t){
            apiLogger.error("Error getting the BT name for entry info = " + apiNamingContext, t);
            return "";
        }
    }

    public String getBTNameBasedOnConfigurationForEntryType(ServletContext servletContext)
    {
        ApiHttpNamingContext apiHttpNamingContext = 
            new ApiHttpNamingContext(servletContext.getUrl(), DEFAULT_API_TX_NAME, servletContext.getRequestMethod(), servletContext.getHeaders(), 
                                     servletContext.getParameters(), servletContext.getSessionAttributes(), 
                                     servletContext.getCookies(), servletContext.getHostValue(), servletContext.getHostOriginatingAddress());

        return apiHttpEntryNaming.get().getBTName(apiHttpEntryNaming.get().getApiHttpRequestPayload(apiHttpNamingContext), 
                                                  TransactionMonitoringService.getEntryPointDelegate(apiHttpNamingContext.getEntryType()));

    }
    
    public String getSEPNameBasedOnConfigurationForEntryType(Object apiNamingContext)
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return "";
        }
        try{
            apiLogger.debugParams("Getting the SEP name based on existing configuration for [{}]", apiNamingContext);

            if (!(apiNamingContext instanceof ApiNamingContext))
            {
                return "";
            }
            
            IMatchPointPayload matchPointPayload=apiHttpEntryNaming.get().getApiHttpRequestPayload((ApiHttpNamingContext)apiNamingContext);
            IEntryPointDelegate entryPointDelegate=TransactionMonitoringService.getEntryPointDelegate(((ApiNamingContext)apiNamingContext).getEntryType());
            ServiceEndpoint sep=apiHttpEntryNaming.get().getServiceEndpoint(matchPointPayload, entryPointDelegate);
            if (sep==null || sep.isExcluded())
            {
                return "";
            }
            return sep.getServiceEndPointName();
        }
        catch (Throwable t){
            apiLogger.error("Error getting the SEP name for entry info = " + apiNamingContext, t);
            return "";
        }
    }
 

    public Transaction startApiTransaction(String btName, String correlationHeader, String entryType, boolean isAsync)
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return NO_OP_TRANSACTION;
        }

        try
        {
            return startApiTransactionAndSep(btName, correlationHeader, null, entryType, isAsync, Long.MIN_VALUE, Long.MIN_VALUE);
        }
        catch (Throwable t)
        {
            apiLogger.error("Error starting " + (isAsync ? "async" : "sync") + " transaction with name: " + btName + " and header: " + correlationHeader, t);
            return NO_OP_TRANSACTION;
        }
    }

    public Transaction startApiTransaction(ServletContext servletContext, String entryType, String correlationHeader, boolean isAsync)
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return NO_OP_TRANSACTION;
        }
       if (servletContext == null) {
           apiLogger.error("Error starting " + (isAsync ? "async" : "sync") + " transaction because servletContext cannot be null.");
           return NO_OP_TRANSACTION;
       }

        try
        {
            String configuredName = getBTNameBasedOnConfigurationForEntryType(servletContext);

            if (configuredName.equals("")) {
                apiLogger.error("Unable to start api transaction using ootb servlet naming configuration, using default name instead.");
                configuredName = DEFAULT_API_TX_NAME;
            }
           
            return startApiTransaction(configuredName, correlationHeader, entryType, isAsync);
        }
        catch (Throwable t)
        {
            apiLogger.error("Error starting " + (isAsync ? "async" : "sync") + " transaction with servletContext: " + servletContext + " and header: " + correlationHeader, t);
            return NO_OP_TRANSACTION;
        }
    }

    public Transaction startApiTransactionAndSep(String btName, String correlationHeader, String sepName, String entryType, boolean isAsync, long startTime, long skewAdjustedStartTime)
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return NO_OP_TRANSACTION;
        }
        try
        {
            // A context already on this thread means a nested start. A nested handle is returned,
            // and nothing is stashed or registered.
            ICurrentTransactionContext existingCTC = txMonitor.getCurrentTransaction();
            if (existingCTC != null)
            {
                return handleStartNestedSdkTransaction(existingCTC, isAsync);
            }
            Transaction transaction = handleStartApiTransaction(btName, correlationHeader, sepName, entryType, isAsync, startTime, skewAdjustedStartTime);
            // Any no-op result is returned as the shared constant, and nothing is stashed for it.
            if (transaction instanceof NoOpTransaction)
            {
                return NO_OP_TRANSACTION;
            }
            stashCTC(transaction);
            return transaction;
        }
        catch (Throwable t)
        {
            apiLogger.error("Error starting " + (isAsync ? "async" : "sync") + " transaction with name: " + btName + " and sepName: " + sepName + " and header: " + correlationHeader, t);
            return NO_OP_TRANSACTION;
        }
    }


    /**
     * Must run while the new context is still current on the starting thread. The stash keyed by
     * the unique id is what endApiTransaction later uses to tell a same-thread sync end from an
     * async completion.
     */
    private void stashCTC(Transaction transaction)
    {
        // Stash the originating ctc and mark the originating segment so that the user
        // can invoke end segment in the same thread
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if (ctc != null)
        {
            stashOriginatingCTC(transaction.getUniqueIdentifier(), ctc);

            if (transaction.isAsyncTransaction())
            {
                try{
                    markAndProcessAsyncEntry(transaction.getUniqueIdentifier());
                }catch(Exception ex){
                    apiLogger.debugParams("There was an issue marking and processing async entry for transaction {}", transaction.getUniqueIdentifier());
                }
            }
        }
        ((TransactionImpl) transaction).markOriginatingSegment();
    }

    /**
     * putIfAbsent keeps the first context stashed for a key, so a second start under the same id
     * returns false and leaves the original mapping in place.
     */
    protected boolean stashOriginatingCTC(Object identifyingObject, ICurrentTransactionContext ctc)
    {
        if ((identifyingObject == null) || (ctc == null))
        {
            apiLogger.debug("Failed to stashed entry payload");
            return false;
        }
        // The map is weakly keyed by identity and bounded, with a default limit of 500 that can be
        // configured under sdk-ctc-stash-limit.
        ICurrentTransactionContext existingCtc = asyncEndCTCMap.putIfAbsent(identifyingObject, ctc);
        if (existingCtc != null)
        {
            apiLogger.debugParams("not stashing the originating ctc because it already exists {}", existingCtc);
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Turns the current registered sync context into the start of an async transaction. It returns
     * early if the context is missing, already async or unregistered. A failure here is logged and
     * the transaction stays sync.
     */
    private void markAndProcessAsyncEntry(String uniqueIdentifierForTransaction) throws ReflectionException
    {

        if (uniqueIdentifierForTransaction == null){
            apiLogger.debug("Payload is null, hence not marking current ctc as async entry.");
            return;
        }

        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        if (btContext == null){
            apiLogger.debugParams("BT Context for uniqueIdentifierForTransaction [{}] is null, will not mark current segment as async transaction.", uniqueIdentifierForTransaction);
            return;
        }
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();

        if (ctc == null){
            apiLogger.debugParams("Current ctc for uniqueIdentifierForTransaction [{}] is null, will not mark current segment as async transaction.", uniqueIdentifierForTransaction);
            return;
        }

        if (ctc.isAsyncTransaction())
        {

            apiLogger.debug("Current ctc already marked as async transaction.");
            return;
        }

        if (!ctc.isRegistered())
        {
            apiLogger.debug("BT for current ctc is not registered.");
            return;
        }

        try
        {
            // The context is stashed under the payload before the async flag is set, so the async
            // processing below can find its AsyncTransactionContext.
            AsyncTransactionContext atc = stashTransactionContextWithPayload(uniqueIdentifierForTransaction, btContext);
            ctc.setAsyncTransaction(true);
            transactionUtil.processCurrentTransactionAsStartOfAsync(atc, ctc, btContext);
        }
        catch (Exception e)
        {
            rateLimitLogger.info("could not mark entry as async, will continue as a sync transaction. Exception message is " + e.getMessage());
        }

    }


    private AsyncTransactionContext stashTransactionContextWithPayload(Object payload, IBTContext btContext)
    {
        // putIfAbsent returns the existing value or null, per ConcurrentMap; when the key is new,
        // the atc passed on is null rather than the newly created context.
        return asyncPayloadContextMap.putIfAbsent(payload, new AsyncTransactionContext(btContext));
    }

    private Transaction handleStartNestedSdkTransaction(ICurrentTransactionContext existingCTC, boolean isAsync)
    {
        apiLogger.debugParams("Trying to start a transaction on thread [{}] where there is already an transaction with name [{}]",
                ThreadUtil.getName(Thread.currentThread()), existingCTC.getTransactionName());
        String uniqueIdentifier = existingCTC.getRequestGUID();
        if (uniqueIdentifier == null) {
            return NO_OP_TRANSACTION;
        }
        return new TransactionImpl(uniqueIdentifier, this, null, isAsync, true);
    }

    private Transaction handleStartApiTransaction(String btName, String correlationHeader, String sepName, String entryType, boolean isAsync, long startTime, long skewAdjustedStartTime)
    {
        Transaction transaction;
        // With no correlation header this is an originating transaction; with a header it
        // continues an upstream one.
        if (correlationHeader == null || StringOperations.isEmpty(correlationHeader))
        {
            String uniqueIdentifier = beginApiTransactionInternal(btName, entryType, startTime, skewAdjustedStartTime);
            if (uniqueIdentifier == null) {
                transaction = NO_OP_TRANSACTION;
            } else {
                transaction = new TransactionImpl(uniqueIdentifier, this, null, isAsync);
            }
        }
        else
        {
            // TODO: skew adjusted and actual start time not supported in this execution path
            ICurrentTransactionContext context = txCorrelator.generateContinuingTransactionContext(
                    correlationHeader, false);

            if (context != null)
            {
                updateTransactionContext(context.getTransactionIdentificationContext(), context, false,
                                         correlationHeader);
                transaction = new TransactionImpl(context.getRequestGUID(), this, null, isAsync);
            }
            else
            {
                apiLogger.debugParams("Could not start a transaction on thread [{}] with correlation header [{}]",
                             ThreadUtil.getName(Thread.currentThread()), correlationHeader);
                transaction = NO_OP_TRANSACTION;
            }
        }
        // The SEP is attached to whatever context is now current, which includes the case where
        // starting the transaction failed and no new context exists.
        createAndAssociateSepWithTransaction(sepName, entryType);
        return transaction;
    }


    private String  updateTransactionContext(
            ITransactionIdentifier transactionIdentifier,
            ICurrentTransactionContext context, boolean multiThread, String appDynamicsTransactionHeader)
    {


        // A null context with a disabling header records the id as disabled. End and kill calls
        // then find the id in the disabled map and return quietly instead of warning.
        if (context == null)
        {
            if (disablingHeaderReader.shouldDisableCorrelation(new CorrelationHeader(appDynamicsTransactionHeader)))
            {
                disabledTransactions.put(transactionIdentifier, appDynamicsTransactionHeader);
                txMonitor.disableDownstreamTransactionDetection();

                apiLogger.info("beginContinuingTransaction :: Originating businessTransaction not registered yet, "
                               + "multi threaded transaction will not be inititaed for this request thread.");
            }
            else
            {
                apiLogger.warn("beginContinuingTransaction :: Transaction Context could not be created for appDynamicsTransactionHeader ["
                               + appDynamicsTransactionHeader + "]");
            }

            return null;
        }
        else
        {
            // In multi-threaded mode the context gets its own data handler and is not added to the
            // thread's holder; in single-threaded mode it becomes the thread's current transaction
            // and is tracked as in flight.
            if (multiThread)
            {
                context.setDataHandler(new TransactionDataHandler(context));
                context.setMultiThreadedTransaction(true);
            }
            else
            {
                txMonitor.addToTransactionHolder(context);
                txMonitor.addToInflightTransactions(context);
            }
        }
        context.getDataHandler().initTransaction(markerInterceptor);
        txIdManager.addTransactionIdentificationContextToCurrentTransactionContextMapping(
                context.getTransactionIdentificationContext(), context);

        txMonitor.onTransactionStart(context, RootNode.ROOT_NODE);

        if (multiThread)
        {
            txMonitor.getSnapshotService().pauseSnapshot(context);
        }

        // After the transaction context has been created and associated with the thread, add it to the watch list.
        watchman.addTransactionToWatchList(context.getTransactionIdentificationContext(), multiThread, true);
        return appDynamicsTransactionHeader;
    }

    private String beginApiTransactionInternal(String btName, String entryType, long startTime, long skewAdjustedStartTime)
    {
        String newUuid = generateNewUuid();
        TransactionIdentifier transactionIdentifier = new TransactionIdentifier(newUuid, false);

        // A null or empty entry type defaults to POJO, which is also the SEP type fallback in
        // getSepEndpointType.
        if ((entryType == null) || entryType.isEmpty())
        {
            entryType = "POJO";
        }

        AgentBusinessTransaction agentBT = getOrCreateBusinessTransactionForAgentApi(btName, entryType);

        if (agentBT == null)
        {

            // A failed BT lookup is remembered against the new id so that later end and kill calls
            // for this id do not warn.
            disabledTransactions.put(transactionIdentifier, btName);

            rateLimitLogger.warn("beginOriginatingTransaction :: Business Transaction could not be initialized with name ["
                    + btName + "], uniqueIdentifierForTransaction [" + transactionIdentifier + "] . Multi threaded transaction "
                    + "will not be initiated for this request thread.");
            return null;
        }

        if (apiLogger.isDebugEnabled())
        {
            apiLogger.debug("beginOriginatingTransaction :: Identified Transaction/s  [" + agentBT + "]");
        }

        txMonitor.newTransactionToMonitor(agentBT,  null, skewAdjustedStartTime);

        ICurrentTransactionContext context = txMonitor.getCurrentTransaction();

        if (context == null)
        {
            apiLogger.debug("Failed to get the current transaction, monitoring is disabled");
            return null;
        }

        // A positive startTime keeps an earlier start, as in a rename; callers that start fresh
        // pass Long.MIN_VALUE, which selects the normal init.
        if (startTime > 0)
        {
            context.getDataHandler().init(markerInterceptor, startTime);
        }
        else
        {
            context.getDataHandler().initTransaction(markerInterceptor);
        }

        // The identification context is built after the data handler is initialised and before the
        // id mapping, so the lookup by id returns a started context.
        TransactionIdentificationContext txIdCtx = createTransactionIdentificationContext(context,
                transactionIdentifier.getRequestGuid());
        context.setTransactionIdentificationContext(txIdCtx);

        txIdManager.addTransactionIdentificationContextToCurrentTransactionContextMapping(context.getTransactionIdentificationContext(), context);

        txMonitor.onTransactionStart(context, RootNode.ROOT_NODE);

        if (startTime > 0 && context.getSnapshot() != null) {
            context.getSnapshot().setFirstSampleStartTime(startTime);
        }

        txMonitor.addToInflightTransactions(context);

        watchman.addTransactionToWatchList(txIdCtx, false, false);
        return newUuid;
    }

    protected String generateNewUuid()
    {
        return UUIDUtils.getRandomUUID();
    }

    protected TransactionIdentificationContext createTransactionIdentificationContext(ICurrentTransactionContext context, String uniqueIdentifier)
    {
        return new TransactionIdentificationContext(context, false, false, uniqueIdentifier);
    }

    private void createAndAssociateSepWithTransaction(String sepName, String entryType) {
        ICurrentTransactionContext context = txMonitor.getCurrentTransaction();

        if (context == null)
        {
            apiLogger.debug("Failed to get the current transaction, monitoring is disabled");
            return;
        }
        if (StringOperations.isNotEmpty(sepName) && (context instanceof LocalSegmentContext)) {
            ServiceEndpoint sep = new ServiceEndpoint(sepName, getSepEndpointType(entryType));
            // register the custom sep with correlating service endpoint detectors
            ServiceEndPointADD sepAdd = serviceEndpointDetector.register(txMonitor.getBTContext(), context, txMonitor, sep);

            // Associate this sep with this segment
            try {
                ((LocalSegmentContext)context).txn().associateServiceEndpoint(sepAdd);
            } catch (IllegalStateException e) {
                apiLogger.debug("Unable to start SEP via sdk", e);
            }
        }
    }

    private ServiceEndpointType getSepEndpointType(String entryType) {
        try {
            // valueOf throws on null or on an unknown name; both cases fall back to POJO.
            return ServiceEndpointType.valueOf(entryType);
        } catch (Exception e) {
            return ServiceEndpointType.POJO;
        }
    }

    protected AgentBusinessTransaction getOrCreateBusinessTransactionForAgentApi(String btName, String entryType){
        return TransactionMonitorHelper.getOrCreateBusinessTransactionForAgentApi(btName, entryType);
    }

    @Override
    public boolean endApiTransaction(Transaction transaction)
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return false;
        }

        try
        {
            if ((transaction == null) || !(transaction instanceof TransactionImpl))
            {
                apiLogger.debugParams("cannot end the transaction because transaction is {}", transaction);
                return false;
            }

            TransactionImpl transactionObj = (TransactionImpl)transaction;
            if (transactionObj.isNestedTransaction())
            {
                apiLogger.debug("cannot end a nested transaction");
                return false;
            }

            String uniqueIdentifier = transactionObj.getUniqueIdentifier();

            ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();

            // The stashed originating context is consumed here. If the current thread's context is
            // not the one stashed at start, the call is handled as the end of an async entry from
            // another thread.
            if (!isOriginatingCtc(ctc, uniqueIdentifier))
            {
                return endAsyncEntryCompletionSdkTransaction(transactionObj);
            }

            // isOriginatingCtc guarantees that ctc is non-null past this point; this check also
            // rejects a handle whose id no longer matches the thread's transaction.
            if ((uniqueIdentifier == null) || !(uniqueIdentifier.equals(ctc.getRequestGUID())))
            {
                return false;
            }

            return endSyncEntrySdkTransaction(ctc, transactionObj);

        }
        catch (Throwable t)
        {
            apiLogger.error("Error ending transaction {}: " + transaction, t);
            return false;
        }


    }

    private boolean isOriginatingCtc(ICurrentTransactionContext ctc, String uniqueIdentifier)
    {
        // consumes the stashed ctc and compares it with the current one
        ICurrentTransactionContext originatingCtc = fetchStashedOriginatingCTC(uniqueIdentifier, true);
        // Reference equality is intended: the thread must hold the very context object that was
        // stashed at start, not just one with an equal id.
        return (ctc != null) && (ctc == originatingCtc);
    }

    private boolean endAsyncEntryCompletionSdkTransaction(TransactionImpl transaction)
    {
        boolean hasAsyncEntryCompleted = false;

        String uniqueIdentifier = transaction.getUniqueIdentifier();

        try{

            // On the async end path this condition means endSegment was never called on the start
            // thread; the condition is only logged, and the end carries on.
            if (transaction.canEndOriginatingSegmentInTransactionStartThread())
            {
                rateLimitLogger.info("The originating segment has not been ended on the async transaction start thread.Please ensure to invoke the endOriginatingSegment API on the transaction start thread for identifier ="+ uniqueIdentifier);
            }

            // Removes the async context, so a second end for the same id takes the already-ended
            // branch.
            AsyncTransactionContext atc = getAsyncTransactionContext(uniqueIdentifier);
            if (atc != null)
            {
                ICurrentTransactionContext ctc = atc.getCtc();
                if (ctc != null)
                {
                    // Call declare end segment
                    transactionUtil.declareEndSegment(null, ctc);
                    // Order matters: declare the segment ended, end the originating transaction,
                    // fill the EUM metadata from the context, then report.
                    transactionUtil.endOriginatingTransaction(atc);
                    prepareTransactionEumMetadata(transaction, ctc, UUIDUtils.getRandomUUID(), AgentEUMConfiguration.getGlobalAccountName());
                    transactionUtil.reportOriginatingTransaction(atc);
                    hasAsyncEntryCompleted = true;
                }

            }
            else
            {
                rateLimitLogger.warn("This was expected to be an async transaction end, but looks like the transaction has been already ended for identifier ="+ uniqueIdentifier);
                cleanupThreadLocalData();
                // End should clean up disabled transactions as well.
                ITransactionIdentifier transactionIdentifier = new TransactionIdentifier(uniqueIdentifier, false);
                disabledTransactions.remove(transactionIdentifier);
            }
        } catch (Exception e){
            apiLogger.error("Failed to end transaction with UID " + uniqueIdentifier, e);
        }
        return hasAsyncEntryCompleted;
    }

    private boolean endSyncEntrySdkTransaction(ICurrentTransactionContext ctc, TransactionImpl transaction)
    {
        String uniqueIdentifier = transaction.getUniqueIdentifier();
        if (transaction.canEndOriginatingSegmentInTransactionStartThread())
        {
            rateLimitLogger.info(
                    "Should have invoked the endSegment instead because this was started as an async transaction. Will end the transaction as sync as requested for identifier "
                            + uniqueIdentifier);
            // An async-started transaction ended synchronously has its async flags reset, so it is
            // reported as an ordinary sync segment.
            clearAsyncCtc(ctc);
        }
        asyncPayloadContextMap.remove(uniqueIdentifier);

        if (ctc.isContinuingTransaction())
        {
            return endContinuingSdkTransactionInternal(ctc, ctc.getCorrelationHeader());
        }
        // Originating transaction will be ended for both async originating and sync entry requests.
        return endOriginatingSdkTransactionInternal(ctc, uniqueIdentifier, transaction);
    }


    protected ICurrentTransactionContext fetchStashedOriginatingCTC(Object identifyingObject, boolean clear)
    {
        if (identifyingObject == null)
        {
            apiLogger.debug("Stashed entry payload lookup failed, supplied identifying Object cannot be null");
            return null;
        }

        ICurrentTransactionContext stashedCTC;
        if (clear)
        {
            stashedCTC = asyncEndCTCMap.remove(identifyingObject);
        }
        else
        {
            stashedCTC = asyncEndCTCMap.get(identifyingObject);
        }
        if (stashedCTC == null)
        {
            apiLogger.debugParams("Stashed CTC lookup failed, supplied identifying Object: {} does not exist",
                                  identifyingObject);
            return null;
        }
        return stashedCTC;
    }


    private AsyncTransactionContext getAsyncTransactionContext(Object transaction)
    {
        // May return null if the context has already been removed.
        AsyncTransactionContext atc = asyncPayloadContextMap.remove(transaction);
        apiLogger.traceParams("Transaction [{}] mapped to AsyncTransactionContext [{}]", transaction, atc);
        return atc;
    }


    protected void prepareTransactionEumMetadata(TransactionImpl transaction, ICurrentTransactionContext ctc, String guid, String globalAccountName)
    {
        Snapshot snapshot = ctc.getSnapshot();
        String snapshotPolicy = null;
        if (snapshot != null)
        {
            snapshotPolicy = EUMContext.getEumSnapshotString(ctc.getSnapshot().getPolicy());
        }
        ApiEumMetadata apiEumMetadata = new ApiEumMetadata(
                guid, ctc.getTransaction().getId(), ctc.getTotalTime(), snapshotPolicy,
                ctc.isErrorInTransaction(), globalAccountName);
        transaction.setEumMetadata(apiEumMetadata);
    }

    protected void cleanupThreadLocalData() {
        ResultSetTracker.clearCacheForCurrentThread();
        LifeCycleManager.getInjector().getSqlCacheHolder().flushCacheForCurrentThread();
        RMICorelationHolder.getRMICorelationHolder().clear();
    }


    private void clearAsyncCtc(ICurrentTransactionContext ctc)
    {
        // Setting back the original flags.
        ctc.setAsyncTransaction(false);
        ctc.setStartOfAsync(false);
    }


    protected boolean endContinuingSdkTransactionInternal(ICurrentTransactionContext ctc, String correlationHeader)
    {
        boolean shouldContinue = validateEndContinuingSDKTransaction(ctc, correlationHeader);
        if (!shouldContinue)
        {
            return false;
        }
        // Locks on the context itself, the same lock used by the watchman paths that end timed-out
        // transactions, so each segment ends once. The active check inside detects a context the
        // timer already ended.
        synchronized(ctc)
        {
            try
            {
                if ( ctc.isActiveTransaction() )
                {
                    handleEndContinuingSDKTransaction(ctc);
                    cleanupSDKTransaction(ctc, ctc.getTransactionIdentificationContext());
                }
                else
                {
                    rateLimitLogger.info("In endContinuingSDKTransaction : transaction is not active, it was terminated by timer thread.");
                }
            } finally {
                // ctc is always removed from the thread local
                txMonitor.removeTransaction(true);
            }
        }
        return true;
    }

    protected boolean endOriginatingSdkTransactionInternal(ICurrentTransactionContext originatingContext, String uniqueIdentifier, Transaction transaction)
    {
        // Identifier of the transaction for which we are ending (It's the root uniqueIdentifier of the originating transaction)
        ITransactionIdentifier transactionIdentifier = new TransactionIdentifier(uniqueIdentifier, false);

        boolean shouldContinue = validateEndOriginatingSDKTransaction(originatingContext, transactionIdentifier);

        if (!shouldContinue){
            return false;
        }

        synchronized(originatingContext)
        {
            try
            {
                if (!originatingContext.isActiveTransaction())
                {
                    rateLimitLogger.info("In endOriginatingSDKTransaction : transaction is not active, it was terminated by timer thread.");
                    // An already inactive context counts as ended, and true is returned; the
                    // finally block still clears the thread local.
                    return true;
                }

                if( (originatingContext.getErrors() != null) && (!originatingContext.isSnapshotEnabled()) )
                {
                    txMonitor.startSnapshotForSampledError(originatingContext, originatingContext.getTransaction().getId());
                }

                handleEndOriginatingSDKTransaction(originatingContext);
                if (transaction instanceof TransactionImpl) {
                    prepareTransactionEumMetadata((TransactionImpl) transaction, originatingContext, UUIDUtils.getRandomUUID(), AgentEUMConfiguration.getGlobalAccountName());
                }
                cleanupSDKTransaction(originatingContext, transactionIdentifier);
            } finally {
                // ctc is always removed from the thread local
                txMonitor.removeTransaction(true);
            }
        }
        return true;
    }

    /**
     * @param ctc
     * @param correlationHeader
     * @return true if we should continue executing
     */
    private boolean validateEndContinuingSDKTransaction(ICurrentTransactionContext ctc, String correlationHeader)
    {
        if (ctc == null)
        {
            cleanupThreadLocalData();
            // The header is looked up as a correlation identifier, matching how a disabled
            // continuing transaction was recorded.
            TransactionIdentifier transactionIdentifier = new TransactionIdentifier(correlationHeader, correlationHeader != null);
            if (disabledTransactions.remove(transactionIdentifier) != null) {
                return false;
            }
            apiLogger.debugParams("endContinuingSDKTransaction :: NO transaction associated with this header[{}]. "
                    + "Please make sure startApiTransaction api is invoked before calling this api ", correlationHeader);
            return false;
        }
        if (ctc.getTransactionIdentificationContext() == null)
        {
            if (apiLogger.isDebugEnabled())
            {
                apiLogger.debug("In endContinuingSdkTransactionInternal,  no transaction id associated with current thread");
            }
            return false;
        }
        return true;
    }

    private void handleEndOriginatingSDKTransaction(ICurrentTransactionContext originatingContext)
    {
        ICurrentRequestContext currentRequestContext = txMonitor.getCurrentRequestContext();

        originatingContext.prepareToFinishSnapshot();

        // The segment ends unless this is an unregistered or start-of-async context; those are
        // ended by the async machinery instead.
        if ((originatingContext instanceof LocalSegmentContext) || (!originatingContext.isAsyncTransaction())
                || (!originatingContext.isStartOfAsync() && originatingContext.isRegistered())){
            originatingContext.endSegment(currentRequestContext);
        }

        if (originatingContext.isStartOfAsync())
        {
            if (originatingContext.isRegistered())
            {
                // for async originating, its time to stop the resource monitoring.
                originatingContext.getDataHandler().getResourceHandler().stopResourceMonitoring();
                apiLogger.debug("Resource monitoring stopped for this ctc with startOfAsync = true");
            }

            if (originatingContext.isSnapshotEnabled())
            {
                originatingContext.getSnapshot().pauseCallStackSampling();
            }

        }
        else
        {
            // If snapshot is running, fill with CSD for this segment.

            if (originatingContext.isSnapshotEnabled())
            {
                txMonitor.fillSnapshotWithCSD(originatingContext, currentRequestContext);
                txMonitor.onTransactionEnd(originatingContext);
            }
        }

        //If current context is not async_originating, then report the current segment.
        if (!(originatingContext.isAsyncTransaction() && ((originatingContext.isStartOfAsync()) || !originatingContext.isRegistered())))
        {
            originatingContext.reportSegmentUnlessInExecutorMode();
        }

        if (!(originatingContext instanceof LocalSegmentContext))
        {
            boolean asyncSegmentEnded = endAsyncSegment(originatingContext);
            reportAsyncSegmentMetrics(originatingContext, asyncSegmentEnded);
        }

    }

    /**
     * @param ctc
     */
    private void handleEndContinuingSDKTransaction(ICurrentTransactionContext ctc)
    {
        ICurrentRequestContext currentRequestContext = txMonitor.getCurrentRequestContext();

        ctc.prepareToFinishSnapshot();

        if ((ctc instanceof LocalSegmentContext) || (!ctc.isAsyncTransaction())
                || (!ctc.isStartOfAsync() && ctc.isRegistered()))
        {
            ctc.endSegment(currentRequestContext);
        }

        // In case of startOfAsync or an unregistered async segment, the segment is not reported here.
        if (!(ctc.isAsyncTransaction() && ((ctc.isStartOfAsync()) || !ctc.isRegistered())))
        {
            ctc.reportSegmentUnlessInExecutorMode();
        }

        if( (ctc.getErrors() != null) && (!ctc.isSnapshotEnabled()) )
        {
            txMonitor.startSnapshotForSampledError(ctc, ctc.getTransaction().getId());
        }

        if (ctc.isStartOfAsync())
        {
            if (ctc.isRegistered())
            {
                // for async originating, its time to stop the resource monitoring.
                ctc.getDataHandler().getResourceHandler().stopResourceMonitoring();
                apiLogger.debug("Resource monitoring stopped for this ctc with startOfAsync = true");
            }

            if (ctc.isSnapshotEnabled())
            {
                ctc.getSnapshot().pauseCallStackSampling();
            }

        }
        else
        {
            // If snapshot is running, fill with CSD for this segment.

            if (ctc.isSnapshotEnabled())
            {
                txMonitor.fillSnapshotWithCSD(ctc, currentRequestContext);
                txMonitor.onTransactionEnd(ctc);
            }
        }

        if (!(ctc instanceof LocalSegmentContext))
        {
            boolean asyncSegmentEnded = endAsyncSegment(ctc);
            reportAsyncSegmentMetrics(ctc, asyncSegmentEnded);
        }

        handleIncomingCallMetrics(ctc);

    }

    /**
     * @param ctc
     * @param transactionIdentifier
     */
    private void cleanupSDKTransaction(ICurrentTransactionContext ctc, ITransactionIdentifier transactionIdentifier)
    {
        txIdManager.removeTransaction(ctc);
        ctc.setActiveTransaction(false);
        watchman.removeTransactionFromWatchList(transactionIdentifier);
        txMonitor.getCrossAppMetricReporter().reportDownstreamCallEnded();

        int timeTaken = ctc.getTotalTime();

        apiLogger.debugParams("In endSDKTransaction for {}, time taken {}", ctc, timeTaken);
    }

    /**
     * @param originatingContext
     * @param transactionIdentifier
     * @return true if we should continue executing instead of returning
     */
    private boolean validateEndOriginatingSDKTransaction(ICurrentTransactionContext originatingContext, ITransactionIdentifier transactionIdentifier)
    {
        if (originatingContext == null){
            cleanupThreadLocalData();
            if (disabledTransactions.get(transactionIdentifier) != null) {
                rateLimitLogger.info("endOriginatingSDKTransaction :: BusinessTransaction not registered yet, "
                        + "multi threaded transaction will not be inititaed for this request thread.");
                disabledTransactions.remove(transactionIdentifier);
                return false;
            }

            rateLimitLogger.info("endOriginatingSDKTransaction :: Transaction context not associated with this identifier["
                    + transactionIdentifier + "]. "
                    + "Please make sure startApiTransaction method is invoked before calling this api.");
            return false;
        }
        return true;
    }

    /**
     * @param context
     */
    private boolean endAsyncSegment(ICurrentTransactionContext context)
    {
        TransactionIdentificationContext tic = context.getTransactionIdentificationContext();
        if (tic!=null)
        {
            return txMonitor.getAsyncMetricReporter().endAsyncSegment(tic);
        }
        return false;

    }

    /**
     * @param context
     */
    private void reportAsyncSegmentMetrics(ICurrentTransactionContext context, boolean segmentEnded)
    {
        TransactionIdentificationContext tic = context.getTransactionIdentificationContext();
        if (tic!=null)
        {
            txMonitor.getAsyncMetricReporter().reportAsyncSegmentMetrics(tic, segmentEnded);
        }
    }


    private void handleIncomingCallMetrics(ICurrentTransactionContext ctc)
    {
        List<ComponentLink> callerComponentList = ctc.getCallerComponentList();
        if (callerComponentList != null && callerComponentList.size() > 0)
        {
            ComponentLink lastComponentLink = callerComponentList.get(callerComponentList.size() - 1);

            String fromComponent = lastComponentLink.getFromComponentID();
            TransactionExitPointType exitPointType = lastComponentLink.getExitPointType();
            String exitSubtype = lastComponentLink.getExitPointSubType();

            // Incoming-call occurrences are recorded only for do-not-resolve contexts, or for
            // unresolved callers over JMS or a custom async messaging service.
            if (ctc.isDoNotResolve() || (fromComponent.contains("{[UNRESOLVED][") &&
                    (exitPointType == TransactionExitPointType.JMS || AsyncMessagingType.isCustomAsyncMessagingService(exitSubtype))))
            {
                txMonitor.getComponentMetricReporter().addToIncomingCallOccurrence(fromComponent, callerComponentList, exitPointType, exitSubtype);
            }
        }
    }


    public void markTransactionAsError(String errorDetails) {

        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if (ctc != null) {
            SimpleStringError errorObject = new SimpleStringError(errorDetails);
            txMonitor.getErrorMonitor().reportError(errorObject, ctc);
        }
    }

    @Override
    public void markTransactionAsError(String errorDetails, String uniqueIdentifier) {

        ICurrentTransactionContext ctc = txIdManager.getTransactionContext(new TransactionIdentifier(uniqueIdentifier, false));

        if (ctc != null) {
            SimpleStringError errorObject = new SimpleStringError(errorDetails);
            txMonitor.getErrorMonitor().reportError(errorObject, ctc);
        }
    }

    /*
       API Exit Calls start
     */

    @Override
    public ExitCall startApiExitCall(boolean async, Map<String, String> uniquePropertiesIdentifier,
                                     String invokedServiceDisplayName, String exitType) {
        if (agentApiConfiguration.isDisableAgentApi()) {
            return NO_OP_EXIT_CALL;
        }
        try {
            ExitCallImpl exitCall = new ExitCallImpl(this, uniquePropertiesIdentifier, invokedServiceDisplayName, exitType, async);

            // Only one sync exit call may be open per thread; the marker is cleared by
            // endApiExitCall or, for async calls, straight after start.
            CustomExternalCallMarker marker = currentExternalCallMarker.get();
            if (marker != null) {
                apiLogger.debug("Current exit call marker not null : " + marker + ". Please invoke end before calling begin.");
                return NO_OP_EXIT_CALL;
            }

            // get external call interceptor
            CustomExternalCallExitInterceptor exitInterceptorToUse =
                    getExternalCallInterceptorToUse(exitCall);

            startApiExitCallHelper(exitInterceptorToUse, exitCall, uniquePropertiesIdentifier, invokedServiceDisplayName);

            return exitCall;
        } catch (Throwable t) {
            apiLogger.error("Error starting " + (async ? "async" : "sync") + " exit call with display name: " + invokedServiceDisplayName);
            return NO_OP_EXIT_CALL;
        }
    }

    @Override
    public ExitCall startApiHttpExitCall(Map<String, String> uniquePropertiesIdentifier, boolean async) {
        if (agentApiConfiguration.isDisableAgentApi()) {
            return NO_OP_EXIT_CALL;
        }
        // The api-exit entry supplies both the display name and the url in error logs; the map
        // must not be null, since the lookup runs before the try block.
        String urlString = uniquePropertiesIdentifier.get("api-exit");
        try {

            ExitCallImpl exitCall = new ExitCallImpl(this, uniquePropertiesIdentifier, urlString, "HTTP", async);

            CustomExternalCallMarker marker = currentExternalCallMarker.get();
            if (marker != null) {
                apiLogger.debugParams("Current exit call marker not null : [{}]. Please invoke end before calling begin.", marker);
                return NO_OP_EXIT_CALL;
            }

            // get external call interceptor
            CustomExternalCallExitInterceptor  exitInterceptorToUse;
            if (async) {
                exitInterceptorToUse = this.getApiAsyncHttpExitCallInterceptor();
            } else {
                exitInterceptorToUse = this.getApiHttpExternalCallInterceptor();
            }

            startApiExitCallHelper(exitInterceptorToUse, exitCall, uniquePropertiesIdentifier, urlString);

            return exitCall;
        } catch (Throwable t) {
            apiLogger.error("Error starting " + (async ? "async" : "sync") + " http exit call with url: " + urlString);
            return NO_OP_EXIT_CALL;
        }
    }

    private void startApiExitCallHelper(CustomExternalCallExitInterceptor exitInterceptorToUse, ExitCallImpl exitCall, Map<String, String> uniquePropertiesIdentifier, String inputName) {

        CustomExternalCallMarker externalCallMarker = new CustomExternalCallMarker(uniquePropertiesIdentifier, inputName, exitCall.getExitType(),!exitCall.isAsync());

        currentExternalCallMarker.set(externalCallMarker);

        // begin must run before the header is read, because the interceptor writes the correlation
        // header into the marker.
        Object state = exitInterceptorToUse.beginExternalCall(externalCallMarker);

        externalCallMarker.setTransactionState(state);

        exitCall.setCorrelationHeader(externalCallMarker.getTransactionHeader());

        // An async exit call ends its external-call part at once and is handed to the producer
        // interceptor; the consumer side completes it in endApiExitCall.
        if (exitCall.isAsync()) {
            this.getSdkAsyncExitPointStartInterceptor().beginExitCall(exitCall);

            exitInterceptorToUse.endExternalCall(externalCallMarker, false, null);

            getAsyncSdkExitInProcessProducerInterceptor().onMethodBeginTracked(exitCall,
                    "ExitCall", "beginExitCall", new Object[] {}, 0);

            currentExternalCallMarker.remove();
        }


    }

    private CustomExternalCallExitInterceptor getExternalCallInterceptorToUse(ExitCallImpl exitCall) {
        CustomExternalCallExitInterceptor customExternalCallExitInterceptor;
        if (exitCall.isAsync()) {
            customExternalCallExitInterceptor = getAsyncExitPointInterceptorToUse(exitCall.getExitType());
        } else {
            customExternalCallExitInterceptor = getExitPointInterceptorToUse(exitCall.getExitType());
        }
        return customExternalCallExitInterceptor;
    }

    private CustomExternalCallExitInterceptor getAsyncExitPointInterceptorToUse(String type) {
        CustomExternalCallExitInterceptor customExternalCallExitInterceptor;
        if (ApiHttpHelper.isHttpExit(type)) {
            customExternalCallExitInterceptor = getApiAsyncHttpExitCallInterceptor();
        } else {
            customExternalCallExitInterceptor = getAsyncExitCallInterceptor();
        }
        return customExternalCallExitInterceptor;
    }

    private CustomExternalCallExitInterceptor getExitPointInterceptorToUse(String type) {
        CustomExternalCallExitInterceptor customExternalCallExitInterceptor;
        if (ApiHttpHelper.isHttpExit(type)) {
            customExternalCallExitInterceptor = getApiHttpExternalCallInterceptor();
        } else {
            customExternalCallExitInterceptor = getExternalCallInterceptor();
        }
        return customExternalCallExitInterceptor;
    }

    private SDKAsyncExitPointEndInterceptor getAsyncExitPointEndInterceptorToUse(ExitCallImpl exitCall) {
        SDKAsyncExitPointEndInterceptor asyncExitPointEndInterceptor;
        if (ApiHttpHelper.isHttpExit(exitCall.getExitType())) {
            asyncExitPointEndInterceptor = getApiAsyncHttpExitPointEndInterceptor();
        } else {
            asyncExitPointEndInterceptor = getSdkAsyncExitPointEndInterceptor();
        }
        return asyncExitPointEndInterceptor;
    }

    protected CustomExternalCallExitInterceptor getExternalCallInterceptor() {
        return apiCustomExitInterceptorsHolder.get().getExternalCallInterceptor();
    }

    protected SDKAsyncExitPointStartInterceptor getSdkAsyncExitPointStartInterceptor() {
        return apiCustomExitInterceptorsHolder.get().getSdkAsyncExitPointStartInterceptor();
    }

    protected CustomAsyncExternalCallExitInterceptor getAsyncExitCallInterceptor() {
        return apiCustomExitInterceptorsHolder.get().getAsyncExitCallInterceptor();
    }

    protected SDKAsyncExitPointEndInterceptor getSdkAsyncExitPointEndInterceptor() {
        return apiCustomExitInterceptorsHolder.get().getSdkAsyncExitPointEndInterceptor();
    }


    protected AsyncSdkExitInProcessProducerInterceptor getAsyncSdkExitInProcessProducerInterceptor() {
        return apiCustomExitInterceptorsHolder.get().getAsyncSdkExitInProcessProducerInterceptor();
    }

    protected AsyncSdkExitInProcessConsumerInterceptor getAsyncSdkExitInProcessConsumerInterceptor() {
        return apiCustomExitInterceptorsHolder.get().getAsyncSdkExitInProcessConsumerInterceptor();
    }

    protected ApiHttpExternalCallExitInterceptor getApiHttpExternalCallInterceptor() {
        return apiHttpExitInterceptorsHolder.get().getApiHttpExternalCallInterceptor();
    }

    protected ApiAsyncHttpExternalCallExitInterceptor getApiAsyncHttpExitCallInterceptor() {
        return apiHttpExitInterceptorsHolder.get().getApiAsyncHttpExitCallInterceptor();
    }

    protected ApiAsyncHttpExitPointEndInterceptor getApiAsyncHttpExitPointEndInterceptor() {
        return apiHttpExitInterceptorsHolder.get().getApiAsyncHttpExitPointEndInterceptor();
    }

    public CustomExternalCallMarker getCurrentExternalCallMarker() {
        return currentExternalCallMarker.get();
    }

    @Override
    public void endApiExitCall(Object invokedObject, Map<String, String> uniquePropertiesIdentifier) {
        if (agentApiConfiguration.isDisableAgentApi()) {
            return;
        }
        try {
            // not ending the exit call if the exit call is disabled
            if (!(invokedObject instanceof ExitCall)) {
                return;
            }
            ExitCallImpl exitCall = (ExitCallImpl) invokedObject;

            if (exitCall.isEnded()) {
                apiLogger.debug("Trying to end an exit call that has already been ended.");
                return;
            }

            // get external call interceptor
            if (exitCall.isAsync()) {
                // An async end sets a fresh marker because the marker set at start was removed;
                // the finally block clears it again.
                currentExternalCallMarker.set(new CustomExternalCallMarker(uniquePropertiesIdentifier, exitCall.getInvokedServiceDisplayName(), exitCall.getExitType(), !exitCall.isAsync()));
                handleAsyncEnd(exitCall, uniquePropertiesIdentifier);
            } else {
                CustomExternalCallMarker marker = currentExternalCallMarker.get();
                if (marker == null) {
                    apiLogger.error("Incorrect use of API. Trying to end synchronous exit call asynchronously.");
                    return;
                }
                this.getExternalCallInterceptor().endExternalCall(marker, false, null);
            }
            exitCall.setEnded(true);
        } catch (Throwable t) {
            apiLogger.error("Error ending exit call", t);
        } finally {
            currentExternalCallMarker.remove();
        }
    }


    private void handleAsyncEnd(ExitCallImpl exitCall, Map<String, String> uniquePropertiesIdentifier) {
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(exitCall);

        // The same context that started the exit call means the async call is being ended on the
        // starting thread. The snapshot entry is turned into a sync call, and its async properties
        // are stripped.
        if ((correlationInfo != null) && (correlationInfo instanceof SDKAsyncExitCorrelationInfo) &&
                (((SDKAsyncExitCorrelationInfo) correlationInfo).getCurrentTransactionContext() == txMonitor.getCurrentTransaction())){
            // ExitCall ended while in initiating thread.
            // ExitCall started as asynchronous. Has been ended as synchronous. Anyway let's put in this all into a synchronous start.
            apiLogger.debug("Incorrect use of API. Exit call ended synchronously even though at start it was specified as asynchronous. Attempting best effort to resolve exit call.");
            SnapshotExitCall sec = correlationInfo.getSnapshotExitCall();
            if (sec != null) {
                sanitizeSnapshot(sec);
                setSnapshotTime(sec, correlationInfo.getStartTimeInMS());
            }
            removeAsyncExitCorrelationInfo(correlationInfo);
            cleanUpConsumerCorrelationInfo(exitCall);
        } else {
            Object state =  getAsyncSdkExitInProcessConsumerInterceptor().
                    onMethodBeginTracked(exitCall, CLASSNAME_EXITCALL, "endExitCall", null, 0);
            getAsyncExitPointEndInterceptorToUse(exitCall).endExitCall(exitCall, uniquePropertiesIdentifier);
            getAsyncSdkExitInProcessConsumerInterceptor().onMethodEndTracked(state, exitCall, CLASSNAME_EXITCALL, "endExitCall", null, null, null, 0);
        }
    }


    protected void sanitizeSnapshot(SnapshotExitCall sec) {
        List<NameValuePair> updatedProperties = new ArrayList<NameValuePair>();
        NameValuePair[] properties = sec.getProperties();
        for (NameValuePair property: properties) {
            // A property is kept only if neither its name is Asynchronous nor its value is
            // AsyncStart.
            if (!property.getName().equals("Asynchronous") && !property.getValue().equals("AsyncStart")) {
                updatedProperties.add(property);
            }
        }
        sec.setProperties((NameValuePair[]) CollectionHelper.collectionToArray(updatedProperties, new NameValuePair[updatedProperties.size()]));
    }


    private void setSnapshotTime(SnapshotExitCall sec, long startTimeMS) {
        // The elapsed time is cast to int, which overflows after about 24.8 days.
        int executionTime = (int) (ClockUtils.getCurrentTime() - startTimeMS);
        sec.setTimeTakenInMillis(executionTime);
    }

    private void removeAsyncExitCorrelationInfo(AsyncExitCorrelationInfo correlationInfo) {
        txMonitor.removeAsyncExitCorrelationInfo(correlationInfo);
    }

    private void cleanUpConsumerCorrelationInfo(Object invokedObject) {
        txMonitor.removeInstanceForCorrelationInfo(invokedObject);
    }

    /*
     API Exit Calls end
     */

    /*
    async start
     */

    @Override
    public void markHandoff(Object commonObject, String uniqueIdentifier)
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return;
        }
        try
        {
            DelegateAsyncTaskAnnouncementInterceptor asyncTaskAnnouncementInterceptor = apiCustomExitInterceptorsHolder.get().getAsyncTaskAnnouncementInterceptor();
            if (asyncTaskAnnouncementInterceptor != null)
            {
                Object state = asyncTaskAnnouncementInterceptor.onMethodBeginTracked(commonObject, "ITransaction", "markHandoff", null, 0);
                asyncTaskAnnouncementInterceptor.onMethodEndTracked(state, commonObject, "ITransaction", "markHandoff", null, null, null, 0);
            }
        }
        catch (IllegalStateException ise)
        {
            apiLogger.debug("Failed to announce handoff", ise);
        }
        catch (Throwable t)
        {
            apiLogger.error("Caught throwable marking async handoff with commonObject: " + commonObject + " for transaction with id: " + uniqueIdentifier, t);
        }
    }

    public void cancelHandoff(Object commonObject)
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return;
        }
        try
        {
            if (asyncTaskCancellationInterceptor != null)
            {
                asyncTaskCancellationInterceptor.onMethodBeginTracked(commonObject, APPDYNAMICS_AGENT_CLASS_NAME_PLACEHOLDER, "cancelHandoff", null, 0);
            }
        }
        catch (IllegalStateException ise)
        {
            apiLogger.debug("Failed to cancel handoff", ise);
        }
        catch (Throwable t)
        {
            apiLogger.error("Caught throwable cancelling async handoff with commonObject: " + commonObject, t);
        }
    }

    public Transaction startSegment(Object commonObject)
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return NO_OP_TRANSACTION;
        }
        try
        {
            AsyncTaskExecutionInterceptor asyncTaskExecutionInterceptor = apiCustomExitInterceptorsHolder.get().getAsyncTaskExecutionInterceptor();
            if (asyncTaskExecutionInterceptor != null)
            {
                // A null state means the interceptor refused to open a segment, which the code
                // treats as a segment already active on this thread.
                Object state = asyncTaskExecutionInterceptor.onMethodBeginTracked(commonObject, APPDYNAMICS_AGENT_CLASS_NAME_PLACEHOLDER, START_SEGMENT_METHOD_NAME_PLACEHOLDER, null, -10001);
                if (state == null) {
                    // Recursive segment start
                    apiLogger.debug("Could not start segment because there is already an active segment on this thread");
                    return NO_OP_TRANSACTION;
                } else {
                    // need to get the unique request id here for transaction object to search for ctc
                    ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
                    if (ctc == null)
                    {
                        return NO_OP_TRANSACTION;
                    }
                    return new TransactionImpl(ctc.getRequestGUID(), this, state, ctc.isAsyncTransaction());
                }
            }
        }
        catch (IllegalStateException ise)
        {
            apiLogger.debug("Failed to start segment", ise);
        }
        catch (Throwable t)
        {
            apiLogger.error("Caught throwable starting async segment with commonObject: " + commonObject, t);
        }
        return NO_OP_TRANSACTION;
    }

    public Transaction startSegmentNoHandoff(String uniqueIdentifier)
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return NO_OP_TRANSACTION;
        }

        // A transaction already on this thread yields a nested handle rather than a second
        // segment; endApiTransaction refuses to end nested handles.
        ICurrentTransactionContext existingCTC = this.txMonitor.getCurrentTransaction();

        if (existingCTC != null)
        {
            return handleStartNestedSdkTransaction(existingCTC, this, existingCTC.isAsyncTransaction());
        }

        ITransactionContinuationInfo continuationInfo = txMonitor.locateInstanceForCorrelationInfo(uniqueIdentifier);
        ICurrentTransactionContext originatingContext = null;
        if (continuationInfo instanceof SegmentOriginInfo)
        {
            originatingContext = ((SegmentOriginInfo)continuationInfo).parent();
        }
        if (originatingContext == null){
            ITransactionIdentifier transactionIdentifier = new TransactionIdentifier(uniqueIdentifier,false);
            originatingContext = txIdManager.getTransactionContext(transactionIdentifier);
        }
        if (originatingContext == null){
            apiLogger.debug("Could not start segment because originating transaction has already been cleaned up");
            return NO_OP_TRANSACTION;
        }
        // The originating context is passed as the only pseudo-parameter, so the announcement is
        // tied to that transaction rather than to the current thread.
        Object[] pseudoParams = new Object[] {originatingContext};
        // A fresh object stands in for the handoff key because the caller supplied none; it is
        // used only to pair the announce call with the execution call.
        Object handoffPlaceholder = new Object();

        DelegateAsyncTaskAnnouncementInterceptor asyncTaskAnnouncementInterceptor = apiCustomExitInterceptorsHolder.get().getAsyncTaskAnnouncementInterceptor();
        AsyncTaskExecutionInterceptor asyncTaskExecutionInterceptor = apiCustomExitInterceptorsHolder.get().getAsyncTaskExecutionInterceptor();
        try{
            if (asyncTaskAnnouncementInterceptor != null && asyncTaskExecutionInterceptor != null)
            {
                Object state = asyncTaskAnnouncementInterceptor.onMethodBeginTracked(handoffPlaceholder, APPDYNAMICS_AGENT_CLASS_NAME_PLACEHOLDER, START_SEGMENT_METHOD_NAME_PLACEHOLDER, pseudoParams, 0);
                asyncTaskAnnouncementInterceptor.onMethodEndTracked(state, handoffPlaceholder, APPDYNAMICS_AGENT_CLASS_NAME_PLACEHOLDER, START_SEGMENT_METHOD_NAME_PLACEHOLDER, pseudoParams, null, null, 0);

                // The same placeholder must be passed to both the announce and the execute
                // interceptors, or the execution will not find the handoff that was just
                // announced.
                Object executionState = asyncTaskExecutionInterceptor.onMethodBeginTracked(handoffPlaceholder, APPDYNAMICS_AGENT_CLASS_NAME_PLACEHOLDER, START_SEGMENT_METHOD_NAME_PLACEHOLDER, null, -10001 );
                if (executionState == null){
                    return NO_OP_TRANSACTION;
                } else{
                    return new TransactionImpl(uniqueIdentifier, this, executionState, originatingContext.isAsyncTransaction());
                }
            }
        }
        catch (IllegalStateException ise)
        {
            apiLogger.debug("Failed to announce or start spontaneous async segment", ise);
        }

        return NO_OP_TRANSACTION;
    }
    

    private Transaction handleStartNestedSdkTransaction(ICurrentTransactionContext existingCTC, 
                                                        IApiTransactionDelegate delegate, boolean isAsync)
    {
        apiLogger.debugParams("Trying to start a transaction on thread [{}] where there is already an transaction with name [{}]",
                ThreadUtil.getName(Thread.currentThread()), existingCTC.getTransactionName());
        String uniqueIdentifier = existingCTC.getRequestGUID();
        if (uniqueIdentifier == null) {
            return NO_OP_TRANSACTION;
        }
        return new TransactionImpl(uniqueIdentifier, delegate, null, isAsync, true);
    }

    @Override
    public boolean endSegment(Transaction transaction)
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return false;
        }
        try
        {
            return endSegmentInternal(transaction);
        }
        catch (Throwable t)
        {
            apiLogger.error("Caught throwable ending async segment for transaction : " + transaction, t);
            return false;
        }
    }

    protected boolean endSegmentInternal(Transaction transaction)
    {
        if (transaction == null)
        {
            apiLogger.debug("cannot end the segment because transaction is null");
            return false;
        }

        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();

        if (ctc == null)
        {
            apiLogger.debug("cannot end the segment because ctc is null");
            return false;
        }

        String uniqueIdentifier = transaction.getUniqueIdentifier();

        // The id comparison ignores case, unlike endApiTransaction and collectData, which use
        // exact equals on the request GUID.
        if (!StringOperations.eqIgnoresCase(uniqueIdentifier, ctc.getRequestGUID()))
        {
            apiLogger.debugParams("Attempting to end a segment for {}, but transaction on current thread has id {}",
                    uniqueIdentifier, ctc.getRequestGUID());
            return false;
        }

        //End Originating Segment in thread which started the transaction, will return true.

        if (((TransactionImpl)transaction).canEndOriginatingSegmentInTransactionStartThread())
        {
            // Peek without clearing: endApiTransaction later consumes the stash entry to decide
            // between the sync and async end paths, so removing it here would change that
            // decision.
            ICurrentTransactionContext originatingCtc = fetchStashedOriginatingCTC(uniqueIdentifier, false);
            if (originatingCtc == null)
            {
                apiLogger.debugParams("The transaction has ended before the originating segment was closed using endsegment in the thread which started the transaction for uniqueIdentifier = {}", uniqueIdentifier);
            }

            return handleEndOriginatingSegmentInTransactionStartThread(transaction);
        }

        Object handoffState = ((TransactionImpl)transaction).getHandoffState();
        AsyncTaskExecutionInterceptor asyncTaskExecutionInterceptor = apiCustomExitInterceptorsHolder.get().getAsyncTaskExecutionInterceptor();
        if (asyncTaskExecutionInterceptor != null)
        {
            try
            {
                asyncTaskExecutionInterceptor.onMethodEndTracked(handoffState, null, "ITransaction", "endSegment", null, null, null, 0);
            }
            catch (IllegalStateException ise)
            {
                apiLogger.debug("Failed to end async segment", ise);
            }
        }
        return true;
    }

    private boolean handleEndOriginatingSegmentInTransactionStartThread(Transaction transaction)
    {

        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if (ctc != null)
        {
            endAsyncEntryStartSegmentWithoutReporting(ctc, transaction.getUniqueIdentifier(),
                    ctc.getCorrelationHeader(), transaction);
        }

        ((TransactionImpl)transaction).markOriginatingSegmentEndedForAsync();
        apiLogger.debugParams("Ended the Originating segment in start thread for transaction = {}", transaction);

        return true;

    }

    private void endAsyncEntryStartSegmentWithoutReporting(
            ICurrentTransactionContext ctc, String uniqueIdentifier, String correlationHeader, Transaction transaction)
    {
        if ((uniqueIdentifier != null))
        {
            try
            {
                if (correlationHeader != null)
                {
                    endContinuingSdkTransactionInternal(ctc, correlationHeader);
                }
                else
                {
                    endOriginatingSdkTransactionInternal(ctc, uniqueIdentifier, transaction);
                }
            }
            catch (Throwable e)// catching throwable so that we don't break user's code.
            {
                apiLogger.error("There was an issue ending async entry for transaction " + uniqueIdentifier);
            }
        }
    }


    @Override
    public void ignoreSegment(String uniqueIdentifier)
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return;
        }
    }


    /*
   async end
    */
    
    public ExitCall fetchExitCall(Object uniqueObject)
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return NO_OP_EXIT_CALL;
        }
        if (uniqueObject == null)
        {
            apiLogger.error("Exit Call lookup failed, supplied lookup key cannot be null");
            return NO_OP_EXIT_CALL;
        }
        ExitCall exitCall = exitCallMap.get(uniqueObject);
        if (exitCall == null)
        {
            apiLogger.info("Exit Call lookup failed, supplied lookup key: " + uniqueObject  + " does not exist");
            return NO_OP_EXIT_CALL;
        }
        return exitCall;
    }

    @Override
    public boolean stashExitCall(Object uniqueObject, ExitCall exitCall)
    {
        if (agentApiConfiguration.isDisableAgentApi())
        {
            return false;
        }
        // The containsKey check runs before the null check. A duplicate key is rejected, so the
        // first stashed exit call for a key is kept.
        if (exitCallMap.containsKey(uniqueObject))
        {
            apiLogger.error("Exit Call stash failed, supplied key already exists");
            return false;
        }
        if (uniqueObject == null || exitCall == null)
        {
            return false;
        }

        exitCallMap.put(uniqueObject, exitCall);
        return true;
    }

    @Override
    public boolean collectData(String uniqueIdentifier, String key, String value, final Set<DataScope> dataScopes) {
        if (agentApiConfiguration.isDisableAgentApi()) {
            return false;
        }
        try {
            if ((dataScopes == null) || (dataScopes.size() == 0) )
            {
                return false;
            }

            IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
            if (btContext == null) {
                return false;
            }

            ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
            if (ctc == null) {
                return false;
            }

            if (!(uniqueIdentifier.equals(ctc.getRequestGUID()))) {
                return false;
            }

            if (ctc.isSnapshotEnabled() && dataScopes.contains(DataScope.SNAPSHOTS))
            {
                ctc.addCustomSnapshotData(key, value, SNAPSHOT_ONLY_DATA_SCOPE);
            }
            IAnalyticsCollector analyticsCollector = btContext.getAnalyticsCollector();
            if (analyticsCollector.isEnabled()
                    && txMonitor.shouldReportToAnalytics(ctc) && dataScopes.contains(DataScope.ANALYTICS))
            {
                analyticsCollector.addUserData(key, value);
            }
            return true;
        } catch (Throwable t) {
            apiLogger.error("Error collecting data", t);
            return false;
        }
    }

    public boolean collectHttpData(String uniqueIdentifier, Object apiHttpNamingContext){
       if (agentApiConfiguration.isDisableAgentApi()) {
           return false;
       }

        try{
            if (!(apiHttpNamingContext instanceof ApiHttpNamingContext)) {
                return false;
            }

            return collectHttpDataHelper(uniqueIdentifier, (ApiHttpNamingContext) apiHttpNamingContext);

        } catch (Throwable t){
            apiLogger.error("Error adding http data gatherer", t);
            return false;
        }
    }
    
    public boolean collectHttpDataHelper(String uniqueIdentifier, ApiHttpNamingContext apiHttpNamingContext)
    {
        if (uniqueIdentifier == null){
            return false;
        }

        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();

        if (btContext == null) {
            return false;
        }

        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();

        if (ctc == null || !(uniqueIdentifier.equals(ctc.getRequestGUID()))) {
            return false;
        }

        if (ctc.isSnapshotEnabled()) {
            IRequestDataGatherer apiHttpDataGatherer =
                    currentSegmentDataProcessorHelper.createApiHttpDataGatherer(ctc,
                            apiHttpEntryNaming.get().getApiHttpRequestPayload(apiHttpNamingContext));

            ctc.addCustomDataGatherer(apiHttpDataGatherer);
        }

        return true;
    }

    public Object createApiHttpNamingContext(URL url, String defaultName, String method, 
                                             Map<String,String> headers, Map<String,String[]> parameters, 
                                             Map<String,Object> attributes) {
        return new ApiHttpNamingContext(url, defaultName, method, headers,parameters, attributes);
    }

    public boolean handleOpenTracingBootStrap(Set<String> frameworksAffected){
        if (agentApiConfiguration.isDisableAgentApi()) {
            return false;
        }

        try{
            return handleOpenTracingBootStrapInternal(frameworksAffected);
        } catch (Throwable t){
            apiLogger.error("Could not notify agent", t);
            return false;
        }
    }

    private boolean handleOpenTracingBootStrapInternal(Set<String> frameworksAffected){
        return this.openTracingNotificationHandler.get().handleOpenTracingBootStrap(frameworksAffected);
    }

    @Override
    public void onTransactionMonitorHotDisable()
    {
        watchman.onTransactionMonitorHotDisable();
        disabledTransactions.clear();
    }

    @Override
    public void onTransactionMonitorHotEnable()
    {
    }

    @Override
    public void removeThreadFromTransaction(ICurrentTransactionContext currentThreadContext)
    {
        synchronized(currentThreadContext)
        {
            if ( currentThreadContext.isActiveTransaction() )
            {
                if (currentThreadContext.getDataHandler().hasError()){
                   //Report error to Transaction context of the originating thread
                   ICurrentTransactionContext originatingContext = txIdManager.getOriginatingTransactionContext(currentThreadContext.getRequestGUID());
                   reportErrors(originatingContext, currentThreadContext);
                }
                ICurrentRequestContext currentRequestContext = txMonitor.getCurrentRequestContext();

                currentThreadContext.endSegment(currentRequestContext);
                int timeTaken = currentThreadContext.getTotalTime();

                currentThreadContext.reportSegmentUnlessInExecutorMode();

                txMonitor.fillSnapshotWithCSD(currentThreadContext, currentRequestContext);
                txMonitor.onTransactionEnd(currentThreadContext);

                txIdManager.removeTransaction(currentThreadContext);
                currentThreadContext.setActiveTransaction(false);
                watchman.removeThreadFromWatchList(currentThreadContext);

                if (apiLogger.isDebugEnabled())
                {
                    apiLogger.debug("In removeThreadFromTransaction for name="+currentThreadContext .getActivityName()+", thread="+Thread.currentThread()+", time taken="+ timeTaken);
                }
            }
            else
            {
                apiLogger.info("Transaction " + currentThreadContext.getActivityName() + " is not active, it was terminated by timer thread.");
            }
        }
    }


    private void reportErrors(ICurrentTransactionContext originatingContext,
                              ICurrentTransactionContext currentThreadContext) {

       if (originatingContext != null) {
           for (IErrorObject errorObject : currentThreadContext.getErrors()) {
               txMonitor.getErrorMonitor().reportError(errorObject);
               String msgPrefix = getErrorMsgPrefix(currentThreadContext);
               originatingContext.getDataHandler().getErrorHandler().reportThreadError(errorObject, msgPrefix);
           }
       }

    }


    private String getErrorMsgPrefix(ICurrentTransactionContext currentThreadContext) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Occurred in async activity ");
        if (currentThreadContext.getActivityName()!= null) {
            sb.append(currentThreadContext.getActivityName());
        }
        return sb.toString();
    }

    @Override
    public boolean killContinuingTransaction(ITransactionIdentifier transactionIdentifier, boolean multithread,
            IBTContext btContext)
    {
        ICurrentTransactionContext ctc = txIdManager.getTransactionContext(transactionIdentifier);

        if (ctc == null)
        {
            cleanupThreadLocalData();
            if (disabledTransactions.remove(transactionIdentifier)!=null) {
                return false;
            }
            apiLogger.info("endContinuingTransaction :: NO transaction associated with this identifier["
                    + transactionIdentifier + "]. Please make sure beginContinuingTransaction api is invoked before calling this api ");
            return false;
        }

        synchronized(ctc)
        {
            try
            {
                endContinuingTransactionInternal(ctc, transactionIdentifier, multithread);
            }
            finally
            {
                // In multi-threaded mode the thread local is left alone because the context was
                // never installed on this thread.
                if (!multithread)
                {
                    // ctc is removed from the thread local only for the single threaded case.
                    txMonitor.removeTransaction(btContext, true);
                }
            }
        }
        return true;
    }


    public void endContinuingTransactionInternal(ICurrentTransactionContext ctc,
            ITransactionIdentifier transactionIdentifier, boolean multithread)
    {
        if ( ctc.isActiveTransaction() )
        {
            if (multithread)
            {
                txMonitor.resumeSnapshot(ctc);
            }
            ICurrentRequestContext currentRequestContext = txMonitor.getCurrentRequestContext();
            ctc.endSegment(currentRequestContext);

            int timeTaken = ctc.getTotalTime();

            ctc.reportSegmentUnlessInExecutorMode();

            if( (ctc.getErrors() != null) && (!ctc.isSnapshotEnabled()) )
            {
                txMonitor.startSnapshotForSampledError(ctc, ctc.getTransaction().getId());
            }
            txMonitor.fillSnapshotWithCSD(ctc, currentRequestContext);
            txMonitor.onTransactionEnd(ctc);
            List<ComponentLink> callerComponentList = ctc.getCallerComponentList();
            if (callerComponentList != null && callerComponentList.size() > 0)
            {
                ComponentLink lastComponentLink = callerComponentList.get(callerComponentList.size() - 1);
                String fromComponent = lastComponentLink.getFromComponentID();
                TransactionExitPointType exitPointType = lastComponentLink.getExitPointType();
                String exitSubtype = lastComponentLink.getExitPointSubType();
                if (ctc.isDoNotResolve() || (fromComponent.contains("{[UNRESOLVED][") &&
                        (exitPointType == TransactionExitPointType.JMS ||
                                AsyncMessagingType.isCustomAsyncMessagingService(exitSubtype))))
                {
                    txMonitor.getComponentMetricReporter().addToIncomingCallOccurrence(fromComponent,
                            callerComponentList, exitPointType, exitSubtype);
                }
            }

            txIdManager.removeTransaction(ctc);
            ctc.setActiveTransaction(false);
            watchman.removeTransactionFromWatchList(transactionIdentifier);
            txMonitor.getCrossAppMetricReporter().reportDownstreamCallEnded();
            if (apiLogger.isDebugEnabled())
            {
                apiLogger.debug("In endContinuingTransaction for "+ctc+", time taken "+ timeTaken);
            }

            // end to end latency is applied on the end tier of async continuation transactions
            if (ctc.isAsyncContinuationTransaction())
            {
                TransactionIdentificationContext tic = ctc.getTransactionIdentificationContext();
                if (tic!=null && tic.isETELatencyLastThreadOnTierConfigPresent())
                {
                    AsyncMetricReporter asyncMetricReporter = txMonitor.getAsyncMetricReporter();
                    boolean segmentEnded = asyncMetricReporter.endE2eLatencySegment(tic);
                    if (segmentEnded){
                        final AsyncTransactionConfig asyncTransactionConfig = tic.getAsyncTransactionConfigForEndOnThisTier();
                        if (asyncTransactionConfig != null){
                            apiLogger.debugParams("End-to-end latency metric updated for transaction: {} config used: {}",
                                    ctc.getTransaction().getDisplayName(), asyncTransactionConfig);
                        }

                    }
                    asyncMetricReporter.reportEteLatencySegmentMetrics(tic, segmentEnded);
                }
            }

        }
        else
        {
            apiLogger.info("In endContinuingTransaction : transaction is not active, it was terminated by timer thread.");
        }
    }

    @Override
    public boolean killOriginatingTransaction(ITransactionIdentifier transactionIdentifier,  boolean multiThread,
                                              String context, Throwable throwable, IBTContext btContext)
    {
        ICurrentTransactionContext originatingContext = txIdManager.getTransactionContext(transactionIdentifier);

        if (originatingContext == null){
            cleanupThreadLocalData();
            if (disabledTransactions.get(transactionIdentifier)!=null) {
                apiLogger.info("endOriginatingTransaction :: BusinessTransaction not registered yet, "
                        + "multi threaded transaction will not be inititaed for this request thread.");
                disabledTransactions.remove(transactionIdentifier);
                return false;
            }

            apiLogger.info("endOriginatingTransaction :: Transaction context not associated with this identifier["
                    + transactionIdentifier + "]. "
                    + "Please make sure beginOriginatingTransaction api is invoked before calling this api ");
            return false;
        }

        if(throwable != null)
        {
            IErrorObject errorObject = ErrorObjectFactory.getErrorObject(throwable, context);
            txMonitor.getErrorMonitor().reportError(errorObject);
        }

        synchronized(originatingContext)
        {
            try
            {
                if (originatingContext.isActiveTransaction())
                {
                    ITransactionMonitor transactionMonitor = txMonitor;

                    if (multiThread)
                    {
                        txMonitor.getSnapshotService().resumeSnapshot(originatingContext);
                    }

                    // A context with errors but no snapshot gets a sampled error snapshot before
                    // its segment ends, so the snapshot covers this segment.
                    if( (originatingContext.getErrors() != null) && (!originatingContext.isSnapshotEnabled()) )
                    {
                        txMonitor.startSnapshotForSampledError(originatingContext, originatingContext.getTransaction().getId());
                    }

                    ICurrentRequestContext currentRequestContext = txMonitor.getCurrentRequestContext();
                    originatingContext.endSegment(currentRequestContext);


                    int timeTaken = originatingContext.getTotalTime();

                    originatingContext.reportSegmentUnlessInExecutorMode();

                    transactionMonitor.fillSnapshotWithCSD(originatingContext, currentRequestContext);


                    transactionMonitor.onTransactionEnd(originatingContext);

                    txIdManager.removeTransaction(originatingContext);
                    originatingContext.setActiveTransaction(false);
                    watchman.removeTransactionFromWatchList(transactionIdentifier);
                    transactionMonitor.getCrossAppMetricReporter().reportDownstreamCallEnded();

                    if (apiLogger.isDebugEnabled())
                    {
                        apiLogger.debug("In endOriginatingTransaction for "+originatingContext+", time taken "+ timeTaken);
                    }
                }
                else
                {
                    apiLogger.info("In endOriginatingTransaction : transaction is not active, it was terminated by timer thread.");
                }
            }
            finally
            {
                if(!multiThread)
                {
                    // ctc is removed from the thread local only for the single threaded case.
                    txMonitor.removeTransaction(btContext, true);
                }
            }
        }

        return true;
    }

    public Transaction setCurrentTransactionName(Transaction transaction, String name)
    {
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if (ctc != null){
            if (name == null){
                apiLogger.debug("Cannot rename transaction because supplied name is null");
                return NO_OP_TRANSACTION;
            }
            // A transaction is renamed only before any correlated exit or handoff and only on an
            // upstream segment, because correlation already sent downstream would still carry the
            // old name.
            if (ctc.getCorrelatedExitCallCounter() > 0){
                apiLogger.debug("Cannot rename transaction because an exit call or async hand-off has been made has been made.");
                return NO_OP_TRANSACTION;
            }
            if (!ctc.getCallerComponentList().isEmpty()){
                apiLogger.debug("Cannot rename transaction on a downstream segment.");
                return NO_OP_TRANSACTION;
            }
            return setTransactionNameInternal(ctc, transaction, name);
        } else{
            apiLogger.debug("Cannot rename transaction because current transaction context is null.");
            return NO_OP_TRANSACTION;
        }
    }

    /**
     * Host method for the internals of setting the transaction name after validation has completed.
     *
     * @param  ctc current transaction context for the transaction associated with thread.
     * @param currentTransaction
     * @param name custom transaction name to be set.
     * @return the renamed transaction, or a no-op transaction if the restart failed.
     */
    public Transaction setTransactionNameInternal(ICurrentTransactionContext ctc, Transaction currentTransaction, String name)
    {
        long actualStartTime = ctc.getStartTime();
        String skewAdjustedTimeStampString = ctc.getSkewAdjustedBeginTimestamp();
        // Long.MIN_VALUE means that no skew-adjusted time is supplied, and the same value is
        // passed when the stamp is empty or cannot be parsed.
        long skewAdjustedTimeStamp = Long.MIN_VALUE;
        if (!skewAdjustedTimeStampString.isEmpty()) {
            try {
                skewAdjustedTimeStamp = Long.parseLong(skewAdjustedTimeStampString);
            } catch (NumberFormatException e) {//ignore number format error
                apiLogger.debugParams("Unable to parse skew adjusted time stamp: {}", e);
            }
        }

        // The old context is dropped without reporting, and a new one is started with the original
        // start times, so the renamed transaction keeps its full duration.
        this.txMonitor.removeTransactionWithoutReporting(ctc);
        TransactionImpl currentTransactionImpl = (TransactionImpl)currentTransaction;
        Transaction updatedTransaction = startApiTransactionAndSep(name, null, null, currentTransactionImpl.getEntryType(), currentTransaction.isAsyncTransaction(), actualStartTime, skewAdjustedTimeStamp);

        if (updatedTransaction instanceof NoOpTransaction) {
            return NO_OP_TRANSACTION;
        }

        //update phantom segment quality tracking start timestamps in case existing thread errors when transaction is rolled up
        ICurrentTransactionContext newCTC = txMonitor.getCurrentTransaction();
        if (newCTC != null) {
            Snapshot snapshot = newCTC.getSnapshot();
            if (snapshot != null) {
                CallStackSampler css = snapshot.getCallStackSampler();
                if (css != null) {
                    css.getQualityTracker().setStartTime(actualStartTime);
                }
            }
        }
        // The new handle is returned; its id matches the new context.
        return updatedTransaction;
    }
}
