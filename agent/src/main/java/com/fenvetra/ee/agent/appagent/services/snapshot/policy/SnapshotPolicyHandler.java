/*
 * Decides whether a business transaction request gets a snapshot, starts and finishes its call
 * stack sampling, and hands the finished data to the request segment data reporter and queue.
 * configure must run before any other snapshot method, because it builds the ordered policy list,
 * the call graph config, the diagnostic session policy and the count tracker that those methods
 * dereference. Originating requests ask each policy in list order and take the first trigger.
 * Continuing requests follow the snapshot flag already set on the context. The count tracker
 * enforces global limits: starts are counted when sampling begins and released in
 * finishSnapshotIfNeeded. The volatile policy list, tracker and flags can be replaced at runtime
 * by the node property setters and the policy and style switch methods, while request threads read
 * them.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCluster;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraphConfigHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraphFilteringConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.ISnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.Pre3Dot6SnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.SnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataProcessor;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataQueue;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.snapshot.sla.DiagnosticSessionSnapshotPolicy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AnalyticsConfigState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.HTTPDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.WebServiceDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLinkHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.properties.PropertyReader;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtilsTranslateable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@NodePropertyListener(id = SnapshotPolicyHandler.LISTENER_ID)
@Singleton
public class SnapshotPolicyHandler implements IServiceConfigListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.SnapshotPolicyHandler");

    /**
     * This is the list that request threads iterate. It is never changed in place: defineNewPolicy
     * and removePolicy publish a fresh copy, so a thread already iterating keeps a stable list.
     * Order is priority, because lookups stop at the first policy that triggers.
     */
    private volatile List<ISnapshotPolicy> snapshotPolicies;
    /**
     * The mutable source list, locked on itself for every change. Each change rebuilds
     * snapshotPolicies from it. It stays null until configure runs, so the add and remove methods
     * need configure to have run first.
     */
    private List<ISnapshotPolicy> snapshotPoliciesMaster;
    /**
     * Set only in configure; it is null before that, and it is shared with the call graph handler
     * and the diagnostic session policy.
     */
    private CallGraphFilteringConfig callGraphFilteringConfig;

    private final TransactionConfigChannel transactionConfigChannel;
    private final IConfigurationChannel configChannel;
    private final EventHandler eventHandler;
    private final IAgentSchedulerManager schedulerManager;
    private final IConfigManager configManager;
    private final SensitiveDataScrubber scrubber;
    private final BusinessTransactionRegistry btRegistry;
    private final ThreadLocalManager tlm;
    private final AnalyticsConfigState analyticsConfigState;
    private final DevModeConfig devModeConfig;
    private final RequestSegmentDataReporter rsdReporter;
    private final RequestSegmentDataProcessor rsdProcessor;
    private final RequestSegmentDataQueue rsdQueue;
    /**
     * Passed to the snapshot processors that getSnapshotProcessor creates.
     */
    private final SnapshotMetricHolder metricHolder;

    /**
     * Volatile because switchSnapshotStyle can replace the tracker while request threads call
     * through it. It is set and started in configure.
     */
    private volatile ISnapshotCountTracker snapshotCountTracker;

    // Property "coalesced-cg-generation" needs to be explicitly set to false to disable coalesced(batched) call stack
    // sampling
    private volatile boolean coalescedCallStackSampling = SystemUtilsTranslateable.getBooleanProperty(
            "coalesced-cg-generation", true);

    // Property "enable-callgraph-consolidation" needs to be explicitly set to false to disable callgraph
    // consolidation across snapshots
    private volatile boolean enableCallgraphConsolidation = true;

    /**
     * Upper bound on the shutdown wait in processSnapshotsAndSend. With SLEEP_INTERVAL at 500 ms,
     * this allows about 20 polls of the in-flight count.
     */
    private static final long MAX_SHUTDOWN_SNAPSHOT_DELAY_MILLIS = 10000;
    private static final int SLEEP_INTERVAL = 500;

    /**
     * Read once, when the class loads. It fills both thread id and thread name in segment data
     * whenever the context has no owner thread.
     */
    private static final String NOT_ASSIGNED_TO_THREAD_MESSAGE = AgentDelegateFactory.getAgentDelegate()
            .getDefaultMessageForThread();
    /**
     * Package-visible so the class annotation above can refer to it.
     */
    static final String LISTENER_ID = "SnapshotPolicyHandler";
    
    // if the segment time is less than this amount, then trim children for that segment
    private volatile int minSegmentTime;

    /**
     * Captured once at construction and handed to each CallGraphFilteringConfig that configure
     * builds.
     */
    private final String logsDir;

    /**
     * Assigned in configure and used directly by serviceConfigChanged, so a config change that
     * reaches it before configure would find it null.
     */
    private DiagnosticSessionSnapshotPolicy diagnosticSessionPolicy;

    /**
     * Stores the injected collaborators, reads the default minimum segment time and registers this
     * handler for config property changes. Policies and the tracker are not built here; configure
     * builds them.
     */
    @Inject
    public SnapshotPolicyHandler(AgentKernel agentKernel, TransactionConfigChannel transactionConfigChannel,
            IConfigurationChannel configChannel, EventHandler eventHandler,
            IAgentSchedulerManager schedulerManager, IConfigManager configManager,
            SensitiveDataScrubber scrubber, BusinessTransactionRegistry btRegistry, ThreadLocalManager tlm,
            AnalyticsConfigState analyticsConfigState, DevModeConfig devModeConfig,
            RequestSegmentDataQueue rsdQueue, RequestSegmentDataProcessor rsdProcessor,
            RequestSegmentDataReporter rsdReporter, SnapshotMetricHolder metricHolder)
    {
        this.transactionConfigChannel = transactionConfigChannel;
        this.configChannel = configChannel;
        this.eventHandler = eventHandler;
        this.schedulerManager = schedulerManager;
        this.configManager = configManager;
        this.scrubber = scrubber;
        this.btRegistry = btRegistry;
        this.tlm = tlm;
        this.analyticsConfigState = analyticsConfigState;
        this.devModeConfig = devModeConfig;
        this.rsdQueue = rsdQueue;
        this.rsdProcessor = rsdProcessor;
        this.rsdReporter = rsdReporter;
        this.metricHolder = metricHolder;
        this.logsDir = agentKernel.getLogsDir();
        
        // Startup default for the trimming threshold. A value such as "12" gives 12 ms, and a
        // missing or unparsable value falls back to the 5 passed below. A setting of 0 turns
        // trimming off in getSnapshotProcessor.
        String minSegmentTimeString = System.getProperty("appdynamics.default.minimum.segment.time");
        this.minSegmentTime = StringOperations.safeParseInteger(minSegmentTimeString, 5);
        logger.info("Default minimum segment time is " + this.minSegmentTime + " milliseconds");

        // Registering here, rather than in configure, subscribes the handler to property changes
        // as soon as it exists.
        configManager.registerConfigPropertyChangeListener(this);
    }

    /**
     * Returns null until configure has run.
     */
    public CallGraphFilteringConfig getCallGraphFilteringConfig()
    {
        return callGraphFilteringConfig;
    }

    public boolean isCoalescedCallStackSampling()
    {
        return coalescedCallStackSampling;
    }

    /**
     * Routes through switchCallStackSamplingPolicy so an unchanged value is only logged at debug
     * level, and a real change is logged at info.
     */
    @NodeProperty(key = "coalesced-cg-generation", description = "Sets whether we will use coalesced call stack sampling or individual ones", defaultValue = "true")
    public void setCoalescedCallStackSampling(boolean newValue)
    {
        switchCallStackSamplingPolicy(newValue);
    }
    
    /**
     * Takes effect on the next getSnapshotProcessor call, which reads the field once per call.
     * Zero or a negative value disables trimming.
     */
    @NodeProperty(key = "minimum-segment-time", 
            description = "Minimum segment running time to avoid trimming", defaultValue = "5")
    public void setMinimumSegmentTime(int minimumTimeInMillis)
    {
        this.minSegmentTime = minimumTimeInMillis;
    }
    
    /**
     * Only matters while minSegmentTime is 0 or below, because getSnapshotProcessor prefers the
     * trimmer whenever a positive threshold is set.
     */
    @NodeProperty(key = "enable-callgraph-consolidation",
            description = "Whether to consolidate callgraph across different segments belonging to the same transaction",
            defaultValue = "true")
    public void setCallgraphConsolidationEnabled(boolean enabled)
    {
        this.enableCallgraphConsolidation = enabled;
    }

    /**
     * One-time setup. It builds the call graph config, the policies and the tracker from the
     * reader, registers each of them for later config changes, starts the tracker and finally
     * publishes this handler to the agent delegate.
     */
    public void configure(ITransactionSnapshotService snapshotService, PropertyReader reader)
    {
        // This single global scheduler is shared by the sampling policies and the count tracker.
        IAgentScheduledThreadPoolExecutor scheduler = schedulerManager.getAgentGlobalScheduler();

        // When sampling-rate is absent, 0 is the override frequency given to the call graph
        // config.
        int overRideSamplingFreq = reader.getIntProperty("sampling-rate", 0,
                logger);
        String samplingRateMSecs = reader.getStringProperty(
                "callgraph-granularity-in-ms", logger);
        String showPkgInCG = reader.getStringProperty("show-packages", logger);
        String dontShowPkgInCG = reader.getStringProperty("dont-show-packages", logger);

        // call graph configuration initialization
        callGraphFilteringConfig = new CallGraphFilteringConfig(this.logsDir, overRideSamplingFreq);
        // Receives the initial string values now. It is registered below for both data and
        // property changes, so later updates reach the same callGraphFilteringConfig instance.
        CallGraphConfigHandler callGraphConfighandler = new CallGraphConfigHandler(callGraphFilteringConfig, 
                samplingRateMSecs, showPkgInCG, dontShowPkgInCG);

        String forceOnDemand = reader.getStringProperty("on-demand-snapshots", logger);
        // Registered both for the on-demand-snapshots property and for the on-demand configuration
        // data, so either channel can change this one policy instance.
        OnDemandSnapshotPolicy onDemandPolicy = new OnDemandSnapshotPolicy(forceOnDemand, devModeConfig);
        configManager.registerConfigPropertyChangeListener("SnapshotService",
                "on-demand-snapshots", onDemandPolicy);
        configManager.registerConfigDataChangeListener("snapshot-on-demand-configuration",
                onDemandPolicy);

        // The startup policy is off by default and, when the reader has no value, lasts 120
        // seconds.
        boolean startupPolicy = reader.getBooleanProperty("enable-startup-snapshot-policy",
                false, logger);
        int startupPolicyDuration = reader.getMaxIntProperty(
                "seconds-duration-startup-snapshots",
                120, logger);
        ApplicationStartupPolicy startupSnapshotPolicy = new ApplicationStartupPolicy(configManager, startupPolicy,
                startupPolicyDuration);
        configManager.registerConfigPropertyChangeListener("SnapshotService",
                "enable-startup-snapshot-policy", startupSnapshotPolicy);

        // Built before its two settings are read so that its own current values serve as the
        // defaults when the reader lacks those keys.
        diagnosticSessionPolicy = new DiagnosticSessionSnapshotPolicy(configManager, btRegistry,
                callGraphFilteringConfig, eventHandler, schedulerManager.getAgentOutlierEvaluator());
        int maxSessions = reader.getIntProperty("max-concurrent-diagnostic-sessions",
                diagnosticSessionPolicy.getMaxConcurrentDiagnosticSessions(), logger);
        diagnosticSessionPolicy.setMaxConcurrentDiagnosticSessions(maxSessions);
        boolean enablePolicySnapshots = reader.getBooleanProperty("enable-policy-snapshots",
                diagnosticSessionPolicy.isEnablePolicySnapshots(), logger);
        diagnosticSessionPolicy.setEnablePolicySnapshots(enablePolicySnapshots);

        // The property keys whose changes reach the call graph handler.
        String[] callGraphProps = { "dont-show-packages",
                "show-packages", "callgraph-granularity-in-ms",
                "monitored-app-is-controller" };
        configManager.registerConfigDataChangeListener("callgraph-configuration-service",callGraphConfighandler);
        configManager.registerConfigPropertyChangeListener("SnapshotService", callGraphProps, callGraphConfighandler);
        // Snapshot configuration data reaches this handler through serviceConfigChanged.
        configManager.registerConfigDataChangeListener("snapshot-configuration", this);
        configManager.registerConfigPropertyChangeListener("SnapshotService",
                "snapshot-data-request", rsdReporter);

        // Insertion order is priority. For example, if both the slow in-flight policy and the
        // on-demand policy would trigger, the slow in-flight policy wins, and the policies after
        // it are not asked for that request.
        List<ISnapshotPolicy> policyList = new ArrayList<>();
        policyList.add(new SlowInflightTriggerPolicy());
        policyList.add(diagnosticSessionPolicy);
        policyList.add(startupSnapshotPolicy);
        policyList.add(onDemandPolicy);
        policyList.add(new OccurrenceSamplingSnapshotPolicy(scheduler));
        policyList.add(new TimeSamplingSnapshotPolicy(configChannel, scheduler));
        policyList.add(new SnapshotRequestByPartnerPolicy());
        policyList.add(new CrossAppSnapshotPolicy());

        // Published list and master copy start with equal contents but are separate objects, so
        // later edits to the master never touch a list being iterated.
        this.snapshotPolicies = policyList;
        this.snapshotPoliciesMaster = new ArrayList<>(policyList);

        boolean usePre3Dot6StyleSnapshots = reader.getBooleanProperty(
                "use-pre-3.6-style-snapshots", false, logger);
        // The delegate creates the tracker implementation chosen by the flag; switchSnapshotStyle
        // can swap it later.
        this.snapshotCountTracker = AgentDelegateFactory.getAgentDelegate().createSnapshotCountTracker(scheduler,
                rsdReporter, snapshotService, eventHandler.getEventService(), usePre3Dot6StyleSnapshots);
        logger.debugParams("Using {} 3.6 style snapshots", usePre3Dot6StyleSnapshots ? "pre" : "post");

        // Started before the handler is published below, so no caller reached through the delegate
        // sees an unstarted tracker.
        this.snapshotCountTracker.start();

        AgentDelegateFactory.getAgentDelegate().setSnapshotPolicyHandler(this);
    }

    /**
     * Applies policy config and diagnostic-session rules from a controller request. Any Throwable
     * is caught and logged, so a bad update never propagates to the caller, and a policy that
     * fails partway leaves the earlier policies already configured.
     */
    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData)
    {
        try
        {
            BTConfigurations policyConfig = serviceConfigData.getBTConfigurations();
            // policy config may be absent from the request
            if (policyConfig != null)
            {
                configurePolicies(policyConfig);
            }

            Map<Long, Map<Long, String[]>> btRuleDiagnosticSessions = serviceConfigData.getBTRuleDiagnosticSessions();
            // A null or empty map leaves the existing diagnostic sessions untouched.
            if (btRuleDiagnosticSessions != null && btRuleDiagnosticSessions.size() > 0)
            {
                diagnosticSessionPolicy.setupPolicyFailureSessions(btRuleDiagnosticSessions);
            }
        }
        catch (Throwable t)
        {
            logger.warn("Error reading snapshot policy", t);
        }
    }

    /**
     * Every policy in the current list gets the same BTConfigurations object, in list order. An
     * exception stops the remaining policies and is handled by serviceConfigChanged.
     */
    private void configurePolicies(BTConfigurations policyConfig)
    {
        for (ISnapshotPolicy snapshotPolicy : snapshotPolicies)
        {
            snapshotPolicy.configure(policyConfig);
        }
    }

    /**
     * A read-only check: nothing is reserved, so a later start can still find the limit reached.
     */
    public boolean isWithinGlobalSnapshotLimits(ICurrentTransactionContext transactionContext)
    {
        return snapshotCountTracker.isWithinLimits(transactionContext);
    }

    /**
     * Skips the policies entirely. When the request is within limits it counts a start and sets
     * the flag; otherwise it only clears the flag.
     */
    public void proxyStartSnapshot(ICurrentTransactionContext transactionContext)
    {
        if (!snapshotCountTracker.isWithinLimits(transactionContext))
        {
            transactionContext.setSnapshotEnabled(false);
            return;
        }

        snapshotCountTracker.markSnapshotStarted(transactionContext);

        transactionContext.setSnapshotEnabled(true);
    }

    /**
     * Requires a registered BT and throws IllegalStateException otherwise. The first policy whose
     * trigger fires wins, and the start is counted before returning. Global limits are not checked
     * here; isWithinGlobalSnapshotLimits is the separate check.
     */
    public SnapshotTrigger proxyCheckIfSnapshotIsNeeded(ICurrentTransactionContext transactionContext)
    {
        if (!transactionContext.getTransaction().isRegistered())
        {
            throw new IllegalStateException("The BT should have been registered before snapshot is required");
        }
        long registeredTransactionId = transactionContext.getTransaction().getId();

        for (ISnapshotPolicy snapshotPolicy : snapshotPolicies)
        {
            SnapshotTrigger returnValue = snapshotPolicy.startSnapshot(transactionContext, registeredTransactionId);
            if (returnValue.isTriggerSnapshot())
            {
                // A policy name already carried by the trigger takes precedence. The policy's own
                // name fills the gap only when the trigger has none.
                if(returnValue.getSnapshotPolicy() == null)
                {
                    returnValue.setSnapshotPolicy(snapshotPolicy.getName());
                }
                snapshotCountTracker.markSnapshotStarted(transactionContext);
                return returnValue;
            }
        }

        logger.debug("Snapshot not needed");
        // Returned when no policy fires; no count is taken.
        return SnapshotTrigger.EMPTY_TRIGGER;
    }

    /**
     * Counts a start that was already decided for a continuing segment, without checking limits or
     * asking policies.
     */
    public void proxyMarkContinuingSnapshotStarted(ICurrentTransactionContext transactionContext)
    {
        snapshotCountTracker.markSnapshotStarted(transactionContext);
    }

    /**
     * The limit check comes first. Continuing requests follow the upstream flag, while originating
     * requests ask the policies. A start is counted only when call stack sampling actually began,
     * and the flag always ends up equal to that outcome.
     */
    public void startSnapshotIfNeeded(ICurrentTransactionContext transactionContext, RootNode rootNode)
    {
        if (!snapshotCountTracker.isWithinLimits(transactionContext))
        {
            transactionContext.setSnapshotEnabled(false);
            logger.debugParams("Snapshots over limit for {}", transactionContext);
            return;
        }

        boolean snapshotStarted = false;

        // This must branch before the final setSnapshotEnabled below, because the continuing path
        // reads the incoming flag as the upstream decision.
        if (transactionContext.isContinuingTransaction())
        {
            snapshotStarted = startSnapshotIfNeededForContinuingTier(transactionContext, rootNode);
        }
        else
        {
            logger.debugParams(
                            "Diagnostic session is not active for BT with ID {}",
                            transactionContext.getTransaction().getId());

            Snapshot snapshot = createSnapshotIfNeededForOriginatingTier(transactionContext);

            if (snapshot != null)
            {
                // The scheduler is chosen by the coalesced sampling flag as it stands at this
                // moment.
                snapshotStarted = snapshot.startCallStackSampling(transactionContext, rootNode, 
                        getSampleScheduler(), schedulerManager.getSampleProcessor(),
                        snapshotCountTracker, callGraphFilteringConfig, coalescedCallStackSampling);
                if (snapshotStarted)
                {
                    logger.debugParams("Snapshot started for originating tier for transaction with GUID {}",
                                    transactionContext.getRequestGUID());
                    transactionContext.setSnapshot(snapshot);
                }
            }
            else
            {
                logger.traceParams(
                                "Snapshot has not been created for originating tier for transaction with GUID {}",
                                transactionContext.getRequestGUID());
            }
        }

        // A snapshot that was created but failed to start sampling is not counted, and it is not
        // attached to the context.
        if (snapshotStarted)
        {
            snapshotCountTracker.markSnapshotStarted(transactionContext);
        }

        // This overwrites the incoming flag, so a continuing request that came in enabled but
        // failed to sample ends up disabled.
        transactionContext.setSnapshotEnabled(snapshotStarted);
    }

    /**
     * The variant used when a request context exists. It always takes the originating path and
     * asks the policies. It passes the request's initial stack and start timestamp so sampling can
     * cover the time before this call.
     */
    public void startSnapshotIfNeeded(ICurrentTransactionContext transactionContext,
            ICurrentRequestContext requestContext, RootNode rootNode)
    {
        if (!snapshotCountTracker.isWithinLimits(transactionContext))
        {
            transactionContext.setSnapshotEnabled(false);
            return;
        }

        logger.debugParams("Diagnostic session is not active for BT with ID {}",
                        transactionContext.getTransaction().getId());

        Snapshot snapshot = createSnapshotIfNeededForOriginatingTier(transactionContext);

        boolean success = false;

        if (snapshot != null)
        {
            success = snapshot.startCallStackSampling(transactionContext, rootNode, getSampleScheduler(),
                    schedulerManager.getSampleProcessor(), snapshotCountTracker, callGraphFilteringConfig,
                    requestContext.getInitialStack(), requestContext.getStartTimeStamp(),
                    coalescedCallStackSampling);

            if (success)
            {
                transactionContext.setSnapshot(snapshot);
                logger.debugParams("Snapshot started for originating tier for transaction with GUID {}",
                                transactionContext.getRequestGUID());
                // Here the start is counted inside the success branch, which matches the counting
                // rule of the other overload.
                snapshotCountTracker.markSnapshotStarted(transactionContext);
            }
        }
        else
        {
            logger.traceParams("Snapshot has not been created for originating tier for transaction {}",
                            transactionContext);
        }

        transactionContext.setSnapshotEnabled(success);
    }

    /**
     * Creates and starts a snapshot for a continuing transaction if one is needed.
     * 
     * @return whether call stack sampling was started
     */
    private boolean startSnapshotIfNeededForContinuingTier(ICurrentTransactionContext transactionContext, RootNode rootNode)
    {
        Snapshot snapshot = null;
        boolean success = false;

        // The incoming flag is the upstream decision, and it is checked first, so a request that
        // is both enabled and slow in-flight gets the CONTINUING policy.
        if (transactionContext.isSnapshotEnabled())
        {
            String policy = EnumHelper.getNameForEnumConstant(SnapshotPolicy.CONTINUING,
                    SnapshotPolicy.CONTINUING);

            snapshot = transactionContext.createSnapshot(policy, null, this);
        }
        else if(transactionContext.isSlowInflightRequest())
        {
            String policy = EnumHelper.getNameForEnumConstant(SnapshotPolicy.INFLIGHT_SLOW_SESSION,
                    SnapshotPolicy.INFLIGHT_SLOW_SESSION);
            snapshot = transactionContext.createSnapshot(policy, 
                    transactionContext.getSlowInflightRequestMessage(), this);
        }

        // With neither flag set, no snapshot exists and false is returned, so the caller disables
        // snapshots for the request.
        if (snapshot != null)
        {
            logger.debugParams("Created {} for continuing transaction with GUID {}",
                    transactionContext.isSlowInflightRequest() ? "in-flight snapshot" : "snapshot",
                    transactionContext.getRequestGUID());
            success = snapshot.startCallStackSampling(transactionContext, rootNode, getSampleScheduler(),
                    schedulerManager.getSampleProcessor(), snapshotCountTracker, callGraphFilteringConfig,
                    coalescedCallStackSampling);

            if (success)
            {
                logger.debugParams("Snapshot started with GUID {} for transaction with GUID {}",
                                snapshot.getSnapshotGUID(), transactionContext.getRequestGUID());
                transactionContext.setSnapshot(snapshot);
            }
        }
        else
        {
            logger.traceParams("Snapshot has not been created for transaction {}",
                    transactionContext);
        }

        return success;
    }

    /**
     * Asks each policy in turn whether a snapshot should be taken for the current BT.
     * 
     * @return the new snapshot, or null if no policy triggered one
     */
    private Snapshot createSnapshotIfNeededForOriginatingTier(ICurrentTransactionContext transactionContext)
    {
        // Fetched once, so every policy sees the same BT id.
        long registeredTransactionId = transactionContext.getTransaction().getId();
        for (ISnapshotPolicy snapshotPolicy : snapshotPolicies)
        {
            SnapshotTrigger snapTrigger = snapshotPolicy.startSnapshot(transactionContext,
                    registeredTransactionId);
            if (snapTrigger.isTriggerSnapshot())
            {
                // The policy's own name is the default label, and a name carried by the trigger
                // overrides it below.
                String policy = EnumHelper.getName(snapshotPolicy.getName(), snapshotPolicy.getName());
                if (snapTrigger.getSnapshotPolicy() != null)
                {
                    policy = EnumHelper.getName(snapTrigger.getSnapshotPolicy(), snapTrigger.getSnapshotPolicy());
                }

                logger.debugParams("Creating snapshot for originating transaction with GUID {} with policy {}",
                                transactionContext.getRequestGUID(), snapshotPolicy.getName());

                // The trigger's detail, diagnostic session GUID and eligibility evaluator are
                // copied onto the snapshot. Sampling is not started here; the caller starts it.
                Snapshot snapshot = transactionContext.createSnapshot(policy, snapTrigger.getDetail(), this);
                snapshot.setDiagnosticSessionGUID(snapTrigger.getDiagnosticSessionID());
                snapshot.setEligibilityEvaluator(snapTrigger.getEligibilityEvaluator());
                return snapshot;
            }
        }
        return null;
    }

    /**
     * Creates a snapshot for an errored request without call stack sampling, and it does not mark
     * a start on the count tracker. The null check comes before the counter on purpose: with
     * short-circuit evaluation, a request that already has a snapshot never consumes an
     * error-sampling slot for its BT id.
     */
    public void startSnapshotForSampledError(ICurrentTransactionContext transactionContext, long registeredTransactionId)
    {
        if (transactionContext.getSnapshot() == null
                && RequestCounter.getErrorRequestCounter().canStartThenIncrement(registeredTransactionId))
        {
            String policy = EnumHelper.getNameForEnumConstant(SnapshotPolicy.ERROR_SAMPLING,
                    SnapshotPolicy.ERROR_SAMPLING);

            Snapshot snapshot = transactionContext.createSnapshot(policy, null, this);
            transactionContext.setSnapshot(snapshot);
            // Records the time taken so far, because no sampling runs for this snapshot.
            snapshot.setTimeTaken(transactionContext.getTotalTime());
            transactionContext.setSnapshotEnabled(true);

            logger.debugParams("Started snapshot for sampled error for transaction with GUID {}",
                            transactionContext.getRequestGUID());
        }
    }

    /**
     * Can be called more than once, because a finished or missing snapshot returns immediately.
     * Error details are copied before finishing. The finally block releases the tracker count and
     * marks the snapshot finished even if finishSnapshot throws, so the in-flight count that
     * processSnapshotsAndSend waits on still drops.
     */
    public void finishSnapshotIfNeeded(ICurrentTransactionContext transactionContext)
    {
        Snapshot snapshot = transactionContext.getSnapshot();
        if (snapshot == null || snapshot.isSnapshotFinished())
        {
            return;
        }

        logger.debugParams("Finishing snapshot for transaction with GUID {}", transactionContext.getRequestGUID());

        try
        {
            if (transactionContext.isErrorInTransaction())
            {
                snapshot.setErrorOccurred(true);
                snapshot.setErrorString(transactionContext.getErrorDetail());
            }
            snapshot.finishSnapshot(transactionContext.getTotalTime());
        }
        catch (Throwable t)
        {
            logger.error("Error in finishing snapshot", t);
        }
        finally
        {
            AgentDelegateFactory.getAgentDelegate().markSnapshotEnded(snapshotCountTracker, transactionContext);
            snapshot.setSnapshotFinished();
        }
    }

    /**
     * Builds segment data without a request context, so the HTTP gatherer is the empty one. It
     * forces STALL and then finishes through the normal path, which also releases the tracker
     * count.
     */
    public void finishSnapshotForStall(ICurrentTransactionContext transactionContext)
    {
        Snapshot snapshot = transactionContext.getSnapshot();
        if (snapshot == null)
        {
            return;
        }

        AgentBusinessTransaction bt = transactionContext.getTransaction();

        CurrentSegmentData csd = createCurrentSegmentData(transactionContext, bt, null);
        csd.setUserExperience(RequestUserExperience.STALL);
        snapshot.setCurrentSegmentData(csd);
        finishSnapshotIfNeeded(transactionContext);
    }

    /**
     * Builds a standalone snapshot that is not attached to the context or counted by the tracker.
     * It copies policy and user experience from configuringSnapshot when one is given; otherwise
     * it uses the fixed label and NORMAL. A configuringSnapshot must have segment data, because
     * its user experience is read.
     */
    public Snapshot createBogusSnapshot(ICurrentTransactionContext transactionContext,
                                                                       Snapshot configuringSnapshot, String reason)
    {
        String policyName = "Bogus snapshot created by agent";
        RequestUserExperience userExperience = RequestUserExperience.NORMAL;
        if (configuringSnapshot != null)
        {
            policyName = configuringSnapshot.getPolicy();
            userExperience = configuringSnapshot.getCurrentSegmentData().getUserExperience();
        }

        logger.debugParams("Creating a bogus snapshot for transaction UUID={} REASON={}", transactionContext.getRequestGUID(), reason);
        Snapshot bogusSnapshot = new Snapshot(transactionContext, policyName, reason);
        
        AgentBusinessTransaction bt = transactionContext.getTransaction();
        CurrentSegmentData csd = createCurrentSegmentData(transactionContext, bt, null);
        // Overrides whatever createCurrentSegmentData chose, including its STALL override, with
        // the experience picked above.
        csd.setUserExperience(userExperience);
        bogusSnapshot.setCurrentSegmentData(csd);

        return bogusSnapshot;
    }

    /**
     * Builds and submits a stall report directly as RequestSegmentData, without a Snapshot, so the
     * tracker and finishSnapshotIfNeeded are not involved.
     */
    public void reportStallRSD(ICurrentTransactionContext transactionContext, ICurrentRequestContext requestContext, IConfigurationChannel configurationChannel, Thread stalledThread, String message, int elapsedTimeUntilStallDetected, boolean includeStallDumpInRSD, long serverStartTime, int timeTakenInMilliSecs)
    {
        AgentBusinessTransaction bt = transactionContext.getTransaction();
        RequestSegmentData rsd = new RequestSegmentData();
        // Adjusts the server start time by the channel's skew handler before it is reported.
        rsd.setServerStartTime(configurationChannel.getSkewHandler().adjustWithSkew(serverStartTime));
        rsd.setTimeTakenInMilliSecs(timeTakenInMilliSecs);
        rsd.setUserExperience(EnumHelper.getName(RequestUserExperience.STALL, RequestUserExperience.STALL));
        rsd.setLocalStartTime(transactionContext.getStartTime());
        rsd.setRequestGUID(transactionContext.getRequestGUID());
        // Records how long the request ran before the stall was detected.
        rsd.setDelayedDeepDiveOffSet(elapsedTimeUntilStallDetected);
        rsd.setBusinessTransactionId(bt.getId());
        if (includeStallDumpInRSD)
        {
            // The stack summary of the stalled thread is included only when the caller asks for
            // it.
            rsd.setStallDump(ThreadUtil.getStackSummary(stalledThread));
        }
        rsd.setThreadID(Long.toString(ThreadUtil.getThreadId(stalledThread)));
        rsd.setThreadName(ThreadUtil.getName(stalledThread));
        rsd.setSummary(message);
        rsd.setSnapshotExitCalls(new SnapshotExitCall[] {});

        rsd.setApplicationComponentId(configurationChannel.getComponentID());
        rsd.setApplicationComponentNodeId(configurationChannel.getNodeID());

        // The call chain is set only when this request has caller component links.
        List<ComponentLink> componentLinks = transactionContext.getCallerComponentList();
        if (!componentLinks.isEmpty())
        {
            rsd.setCallChain(ComponentLinkHelper.convertToString(componentLinks));
        }

        rsd.setFirstInChain(true);

        // Built with the request context so the HTTP gatherer sees the servlet request. STALL is
        // forced, and the processor then copies the gatherers' data into the report.
        CurrentSegmentData csd = createCurrentSegmentData(transactionContext, bt, requestContext);
        csd.setUserExperience(RequestUserExperience.STALL);
        rsdProcessor.addDataFromGatherers(rsd, csd);

        IRequestDataStore requestDataStore = transactionContext.getRequestDataStore();
        // Queries recorded in the request data store become the report's exit calls and replace
        // the empty array set earlier.
        List<SnapshotExitCall> snapshotExitCalls = requestDataStore.getQueries();
        SnapshotExitCall[] exitCallsArray = (SnapshotExitCall[]) CollectionHelper.collectionToArray(snapshotExitCalls,
                new SnapshotExitCall[] {});
        rsd.setSnapshotExitCalls(exitCallsArray);

        Map<String, String> userDataMap = transactionContext.getUserData();
        // An empty map sends the shared empty array instead of converting.
        if (userDataMap.size() == 0)
        {
            rsd.setBusinessData(NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY);
        }
        else
        {
            rsd.setBusinessData(NameValuePair.convertMap(userDataMap));
        }

        logger.debugParams("Submitting stall RSD with request GUID [{}] to reporter", rsd.getRequestGUID());
        rsdReporter.submit(rsd);

    }

    /**
     * Shared by the stall, bogus-snapshot and stall-report paths. A null request context yields
     * the empty HTTP gatherer. User experience starts from the context, becomes STALL when a stall
     * event message is present, and callers may overwrite it afterwards.
     */
    private CurrentSegmentData createCurrentSegmentData(ICurrentTransactionContext currentContext,
                                                        AgentBusinessTransaction businessTransaction, ICurrentRequestContext crc)
    {
        CurrentSegmentData csd = new CurrentSegmentData(businessTransaction, currentContext.getRequestGUID(),
                currentContext.getThresholdCompareResult());

        addDataGatherers(currentContext, crc, businessTransaction, csd);

        csd.setAsync(currentContext.isAsync());
        csd.setLocalStartTime(currentContext.getStartTime());
        Thread ownerThread = AgentDelegateFactory.getAgentDelegate().getOwnerThread(currentContext);
        String threadId = NOT_ASSIGNED_TO_THREAD_MESSAGE;
        String threadName = NOT_ASSIGNED_TO_THREAD_MESSAGE;
        // When the context has no owner thread, both fields keep the default message.
        if(ownerThread != null) {
            threadId = Long.toString(ThreadUtil.getThreadId(ownerThread));
            threadName = ThreadUtil.getName(ownerThread);            
        }
        csd.setThreadID(threadId);
        csd.setThreadName(threadName);
        csd.setErrors(currentContext.getErrors());
        csd.setSnapshotEnabled(currentContext.isSnapshotEnabled());
        csd.setUserExperience(currentContext.getRequestExperience());

        // Placed after the generic experience so that a recorded stall always wins within this
        // method.
        if (currentContext.getStallEventMsg() != null)
        {
            csd.setUserExperience(RequestUserExperience.STALL);
        }
        return csd;
    }

    /**
     *
     * Adds http and webservice data gatherers. This builds a list of gatherers
     * and then populates the CurrentSegmentData
     *
     * @param currentContext                    Transaction context.
     * @param requestContext                    Current Http request context
     * @param bt                                Business transaction.
     * @param currentSegmentData                Current segment data to add the gatherer to
     */
    private void addDataGatherers(ICurrentTransactionContext currentContext, ICurrentRequestContext requestContext, AgentBusinessTransaction bt, CurrentSegmentData currentSegmentData)
    {
        //Initialize a Data gatherer array to send it across to controller.
        List<IRequestDataGatherer> segmentGathererList = new ArrayList<IRequestDataGatherer>();
        
        // Any Throwable is logged and swallowed. A failure before setDataGatherers leaves the
        // gatherers unset, and one before setUserData leaves the user data unset.
        try
        {

	        DataGathererConfiguration gathererConfig = transactionConfigChannel.getDataGathererConfiguration();
	        
	        logger.debugParams("DataGathererConfiguration = {}",gathererConfig);
	        
	        //Check if the configuration is present
	        if(gathererConfig != null){
	            // Picks the gatherer list that matches this BT's own data gatherer ids.
	            DataGathererConfiguration.GathererList gathererList = gathererConfig.getGathererList(bt.getDataGatherers());
	            // The empty gatherer is still added when there is no request context, so whenever
	            // config exists the list holds an HTTP entry.
	            HTTPDataGatherer httpDataGatherer = HTTPDataGatherer.EMPTY_HTTP_GATHERER;
	            if (requestContext != null)
	            {                
	                ServletRequest request = requestContext.getServletRequest();
                    // The analytics collector comes from the calling thread's BT context through
                    // the thread local manager.
                    IAnalyticsCollector agentBTContext = tlm.heavyDutyExtractOrCreateBTContext().getAnalyticsCollector();
	                httpDataGatherer = new HTTPDataGatherer(analyticsConfigState, agentBTContext, scrubber, currentContext, gathererList.getHttpGatherers(),
	                        request, requestContext.getParamsForStrutsRequest());
	            }
                segmentGathererList.add(httpDataGatherer);
                
	            logger.debugParams("HttpDataGatherer = {}",httpDataGatherer);
	            logger.debugParams("CurrentRequestContext = {}",requestContext);
	            logger.debugParams("CurrentTransactionContext = {}",currentContext);
	            
	            if (currentContext != null)
	            {
	                // add webservice data
	                IMatchPointPayload payload = currentContext.getOwnerMatchPointPayload();
	                // Only SOAP payloads add a web service gatherer; any other payload, or a null
	                // one, adds nothing.
	                if(payload instanceof SOAPPayload)
	                {
	                    SOAPPayload soapPayload = (SOAPPayload) payload;
	                    segmentGathererList.add(new WebServiceDataGatherer(soapPayload,scrubber));
	                }
	            }
	            // Gatherers are set only when configuration exists; without it the segment data
	            // keeps none.
	            currentSegmentData.setDataGatherers(segmentGathererList);
	        }
            
            // We need to send business data in RSD as well
            if (currentContext != null)
            {
                // User data is copied regardless of the gatherer configuration.
                currentSegmentData.setUserData(currentContext.getUserData());
            }
        }
        catch(Throwable t)
        {
            logger.warn("Error adding data gatherer config", t);
        }
    }

    /**
     * This handler adds nothing to the outgoing configuration request.
     */
    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest)
    {
    }

    /**
     * Passes the capacity flag straight to the current tracker.
     */
    public void setIsCapacityReached(boolean value)
    {
        snapshotCountTracker.setIsCapacityReached(value);
    }

    /**
     * Order: the reporter stops first, then the tracker's counts are reset, then the queue stops
     * accepting snapshots.
     */
    public void disableSnapshotReporting()
    {
        rsdReporter.disable();
        snapshotCountTracker.reset();
        rsdQueue.disable();
    }

    /**
     * Reverses only the reporter and queue; the tracker reset done when reporting was disabled
     * stays in effect.
     */
    public void enableSnapshotReporting()
    {
        rsdReporter.enable();
        rsdQueue.enable();
    }

    /**
     * Runs only while snapshot debug listeners exist. It reports started or failed_to_start
     * depending on whether the current thread's transaction has a snapshot. Any error is logged,
     * never thrown.
     */
    public void sendSnapshotDebugEvent()
    {
        if (AgentDebugEventSender.hasSnapshotListeners)
        {
            try
            {
                ICurrentTransactionContext bt = tlm.heavyDutyExtractOrCreateBTContext().getCurrentTransaction();
                if (bt != null)
                {
                    Snapshot snapshot = bt.getSnapshot();
                    if (snapshot != null)
                    {
                        AgentDebugSnapshotEvent agent_debug_snapshot_event = new AgentDebugSnapshotEvent(
                                "snapshot_started", snapshotCountTracker.toString(),
                                (bt.isContinuingTransaction() ? "continuing"
                                        : "originating"), bt.getRequestGUID(),
                                snapshot.getDiagnosticSessionGUID(), bt.getTransaction().toDTO(),
                                snapshot.getPolicy());
                        AgentDebugEventSender.getInstance().onEvent(agent_debug_snapshot_event);
                    }
                    else
                    {
                        AgentDebugEventSender.getInstance().onEvent(
                                new AgentDebugSnapshotEvent("snapshot_failed_to_start",
                                        snapshotCountTracker.toString(),
                                        (bt.isContinuingTransaction() ? "continuing"
                                                : "originating"), bt.getRequestGUID(), null, bt
                                                .getTransaction().toDTO(), null));
                    }

                }
            }
            catch (Throwable t)
            {
                logger.error(t.toString(), t);
            }
        }
    }

    /**
     * Forwards a finished snapshot to the reporter.
     */
    public void submit(Snapshot snapshot)
    {
        rsdReporter.submit(snapshot);
    }

    /**
     * Forwards process snapshot data to the same reporter.
     */
    public void submitProcessSnapshot(ProcessSnapshotData snapshot)
    {
        rsdReporter.submit(snapshot);
    }

    /**
     * Releases one in-flight count, split by originating versus continuing.
     */
    public void decrementCounters(boolean isOriginatingTxn)
    {
        snapshotCountTracker.markSnapshotEnded(isOriginatingTxn);
    }

    /**
     * Switches only when the installed tracker is the other style. For example, asking for pre
     * style while a SnapshotCountTracker is installed gets a converted tracker, which is then
     * started. A request that matches the installed style does nothing.
     */
    public void switchSnapshotStyle(boolean usePre3Dot6StyleSnapshots)
    {
        if ((usePre3Dot6StyleSnapshots && snapshotCountTracker instanceof SnapshotCountTracker) || 
                (!usePre3Dot6StyleSnapshots && snapshotCountTracker instanceof Pre3Dot6SnapshotCountTracker))
        {
            snapshotCountTracker = snapshotCountTracker.switchStyle();
            snapshotCountTracker.start();
            logger.info("Switched snapshots to " +( usePre3Dot6StyleSnapshots ? "pre" : "post") + " 3.6 style");
        }
    }

    /**
     * Writes and logs at info only on a real change. The next getSampleScheduler call picks the
     * matching scheduler.
     */
    public void switchCallStackSamplingPolicy(boolean coalescedCallStackSampling) 
    {
        if(coalescedCallStackSampling != this.coalescedCallStackSampling)
        {
             this.coalescedCallStackSampling = coalescedCallStackSampling;
             logger.info("Switched CoalescedCallStackSampling to: " + coalescedCallStackSampling);
        }
        else
        {
            logger.debugParams("Coalesced call stack sampling remained {}", coalescedCallStackSampling);
        }
    }

    /**
     * Adds a new Snapshot policy to the list
     * @param newPolicy  The new policy to be added
     */
    public void defineNewPolicy(ISnapshotPolicy newPolicy)
    {
        // Changes are serialized on the master list, while readers of snapshotPolicies never lock
        // and only see complete copies.
        synchronized(this.snapshotPoliciesMaster)
        {
            snapshotPoliciesMaster.add(newPolicy);
            this.snapshotPolicies = new ArrayList<ISnapshotPolicy>(snapshotPoliciesMaster);
        }
    }

    /**
     * Removes a snapshot policy from the list of policies
     * @param oldPolicy  The policy to be removed
     */
    public void removePolicy(ISnapshotPolicy oldPolicy)
    {
        synchronized(this.snapshotPoliciesMaster)
        {
            // Removing a policy that is not present leaves the contents unchanged, but a new copy
            // is still published.
            snapshotPoliciesMaster.remove(oldPolicy);
            this.snapshotPolicies = new ArrayList<ISnapshotPolicy>(snapshotPoliciesMaster);
        }
    }
    
    /**
     * True when any diagnostic or on-demand policy reports a session id for the BT.
     */
    public boolean isDiagSessionActiveForBT(long btID)
    {
        return getIDForDiagSession(btID) != null;
    }

    /**
     * Walks the current list in order and asks only diagnostic session and on-demand policies; the
     * first non-null id wins. Policy instances of those types added through defineNewPolicy are
     * asked too.
     */
    public String getIDForDiagSession(long btID)
    {
        String returnString = null;
        for(ISnapshotPolicy curPolicy : snapshotPolicies)
        {
            if (curPolicy instanceof DiagnosticSessionSnapshotPolicy)
            {
                DiagnosticSessionSnapshotPolicy diagPolicy = (DiagnosticSessionSnapshotPolicy) curPolicy;
                returnString = diagPolicy.getDiagnosticSessionId(btID);
            }
            else if(curPolicy instanceof OnDemandSnapshotPolicy)
            {
                OnDemandSnapshotPolicy diagPolicy = (OnDemandSnapshotPolicy) curPolicy;
                returnString = diagPolicy.getDiagSessionGUIDForBT(btID);
            }
            if(returnString != null)
            {
                break;
            }
		}
        return returnString;
    }

    /**
     * Shutdown drain. It polls the in-flight count every 500 ms for up to 10 s, logs any snapshots
     * still running, and then asks the reporter to flush what remains. For example, if the count
     * reaches 0 after 1.2 s, the loop sleeps three times and exits.
     */
    public void processSnapshotsAndSend()
    {
        long endTime = ClockUtils.getCurrentTime() + MAX_SHUTDOWN_SNAPSHOT_DELAY_MILLIS; 

        while (snapshotCountTracker.getInFlightSnapshotCount() > 0 && 
                endTime > ClockUtils.getCurrentTime())
        {
            try
            {
                // An interrupt here is swallowed, and the loop keeps waiting until the count or
                // the deadline ends it.
                Thread.sleep(SLEEP_INTERVAL);
            }
            catch (Exception e)
            {
                // do nothing.
            }
        }

        int inflightSnapshots = snapshotCountTracker.getInFlightSnapshotCount();
        if (inflightSnapshots > 0)
        {
            logger.info(inflightSnapshots + " snapshot(s) still has not finished and will not be reported.");
        }
        rsdReporter.processRemainingSnapshotsAndSend();
    }

    public boolean addSnapshotInRSDQueue(Snapshot snapshot)
    {
        // Returns the queue's own acceptance result.
        return rsdQueue.add(snapshot);
    }

    private IAgentScheduledThreadPoolExecutor getSampleScheduler()
    {
        // Read at every call, so a switch of the coalesced flag applies to snapshots that start
        // afterwards.
        return coalescedCallStackSampling ? schedulerManager.getCoalescableScheduler() : schedulerManager.getSampler();
    }

    public SensitiveDataScrubber getSensitiveDataScrubber()
    {
        return scrubber;
    }
    
    /**
     * decide based on configuration what processing step to run on each snapshot
     * This is either one or none of the steps.
     */
    public SnapshotCluster.Processor getSnapshotProcessor()
    {
        // Copies the volatile field once so the check and the constructor use the same value. With
        // 5, the trimmer runs even if consolidation is on. With 0 and consolidation on, the
        // consolidator runs. With 0 and consolidation off, this returns null, and callers must
        // handle null.
        int minSegmentTimeThreshold = minSegmentTime;
        if (minSegmentTimeThreshold > 0)
        {
            return new SnapshotTrimmerAndFixer(metricHolder, minSegmentTimeThreshold);
        }
        if (enableCallgraphConsolidation)
        {
            return new SnapshotCallGraphConsolidator(metricHolder);
        }
        
        return null; // nothing to run
    }
    
    /**
     * The scheduler used for processing asynchronous snapshots
     */
    public IAgentScheduledThreadPoolExecutor getSnapshotProcessingScheduler()
    {
        // The same global scheduler that configure gives to the sampling policies and the count
        // tracker.
        return schedulerManager.getAgentGlobalScheduler();
    }
}
