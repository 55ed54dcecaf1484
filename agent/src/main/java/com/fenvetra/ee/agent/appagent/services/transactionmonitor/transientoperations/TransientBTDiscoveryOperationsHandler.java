/*
 * Runs the agent side of a business transaction discovery session. Controller operations install a
 * discovery config, start or stop snapshot and URL capture, browse classes and methods, or reset
 * the summary. Instrumentation code reports back through reportTransientBT,
 * reportTransientBTSnapshot and reportTransientBTURLData. Reported BTs build up in a bounded map
 * keyed by name and entry point type, while snapshots and URL items wait in bounded queues.
 * getEventsToSend drains these stores into TransientEventData batches and adds the output of the
 * two registered plugins. startSession must run first, because a session counts as active only
 * while sessionID and the BT map are both non-null; endSession clears configs, counters and queues
 * and notifies delegates and plugins.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransientEventChannelDebugHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentationutil.ClassMethodService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.BoundedCLQ;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.IPrintHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.api.IBTDiscoveryPlugin;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.ARateLimitedDiscoveryPlugin;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.DebugActionReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.ExitPointStackReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.UninstrumentedCodeDetector;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationCallback;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassBrowseOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassMethodBrowserConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.MethodBrowseOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.StopTransientURLCaptureConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTInfo;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTSnapshot;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTSnapshotConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTURLConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTURLDataItem;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton, so instrumentation callbacks and operation handling share one set of session state.
 * The session id, BT map and active configs sit in volatile or atomic fields because reports and
 * operations read and replace the same values from separate calls.
 */
@Singleton
public class TransientBTDiscoveryOperationsHandler implements ITransientSessionOperationsHandler, ITransientBTDiscoveryOperationsHandler {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.bt.TransientBTDiscoveryOpsHandler");
    /**
     * Non-null only between startSession and a matching endSession. Together with the BT map it
     * decides whether isTransientOperationsSessionActive is true.
     */
    private volatile String sessionID = null;

    /**
     * Counts snapshots and URL items reported since the last capture start or stop. Snapshot and
     * URL capture share this counter, so items of one kind use up the budget of the other. It is
     * reset to zero when a snapshot or URL capture is configured or stopped, and at session end.
     */
    private AtomicInteger urlCaptureCounter = new AtomicInteger(0);

    // holds the transient BT info map; recreated on session start, session end and reset
    private final AtomicReference<BoundedConcurrentHashMap<TransientBTInfoKey, TransientBTInfoHolder>> transientBTInfosHolder = new AtomicReference<BoundedConcurrentHashMap<TransientBTInfoKey,TransientBTInfoHolder>>(null);

    // since reportTransientBT can be called multiple times, to check if we need to send the info to controller
    private volatile boolean transientBTInfosUpdated = false;

    /**
     * Set only by OPERATION_GET_DISCOVERED_TRANSACTIONS, after its configurations have been
     * prepared for the agent. It is cleared at session start and end, and while it is null
     * getTransientBTSummary sends nothing.
     */
    private final AtomicReference<TransientBTDiscoveryConfig> configHolder = new AtomicReference<TransientBTDiscoveryConfig>();

    /**
     * Non-null while a snapshot capture runs. getTransientBTSnapshots sends only queued snapshots
     * whose op id equals this config's discovery operation id.
     */
    private final AtomicReference<TransientBTSnapshotConfig> activeSnapshotConfig = new AtomicReference<TransientBTSnapshotConfig>();

    /**
     * Non-null while a URL capture runs. getTransientBTURLData sends only items whose session op
     * id equals this config's op id.
     */
    private final AtomicReference<TransientBTURLConfig> activeURLCaptureConfig = new AtomicReference<TransientBTURLConfig>();

    /**
     * Keyed by plugin class so reportObject can route an object to its plugin. The map is built
     * once in the constructor and cannot be changed afterwards.
     */
    private final Map<Class<? extends IBTDiscoveryPlugin>, IBTDiscoveryPlugin> plugins;
    private final IControllerTimeSkewHandler skewHandler;
    private final UninstrumentedCodeDetector uninstrumentedCodeDetector;
    private final ExitPointStackReporter exitPointStackReporter;


    private final IConfigurationChannel configurationChannel;
	private final Lazy<TransactionMonitoringService> tms;

    /**
     * Handed to each bounded queue so its print callbacks produce no output.
     */
    private final IPrintHandler noopPrintHandler = new IPrintHandler() {
            @Override
            public void print(Object o, String name) {
            }
        };

    /**
     * Holds up to 100 reported snapshots until getTransientBTSnapshots drains them. It is replaced
     * with a fresh queue when snapshot capture stops or the session ends, which drops anything not
     * yet sent.
     */
    private BoundedCLQ<TransientBTSnapshot> snapshotQueue = new BoundedCLQ<TransientBTSnapshot>(100,logger,noopPrintHandler);

    /**
     * Holds up to 100 URL items until getTransientBTURLData drains them. It is replaced on URL
     * capture stop and at session end, which drops unsent items.
     */
    private BoundedCLQ<TransientBTURLDataItem> urlDataQueue = new BoundedCLQ<TransientBTURLDataItem>(100,logger,noopPrintHandler);

    /**
     * Created lazily by getClassMethodService on the first class or method browse operation.
     */
    private ClassMethodService classMethodService;

    private TransientBtNodeProperty transientBtNodeProperty;


    /**
     * Read from the logger only in startSession, so a change of log level takes effect at the next
     * session.
     */
    private boolean isDebugEnabled;

	@Inject
	public TransientBTDiscoveryOperationsHandler(Lazy<TransactionMonitoringService> tms, IConfigurationChannel confChannel,
                                                 UninstrumentedCodeDetector uninstrumentedCodeDetector, ExitPointStackReporter exitPointReporter,
                                                 TransientBtNodeProperty transientBtNodeProperty) {
        // The skew handler is taken from the channel once and later shifts discovery, snapshot and
        // URL timestamps to controller time.
        this.skewHandler = confChannel.getSkewHandler();
        this.configurationChannel = confChannel;
        this.uninstrumentedCodeDetector = uninstrumentedCodeDetector;
        this.exitPointStackReporter = exitPointReporter;
		this.tms = tms;
        this.transientBtNodeProperty = transientBtNodeProperty;
        // Registers exactly two plugins: the exit point stack reporter and the detector's debug
        // action reporter. These are the only entries seen by reportObject and by the start, stop
        // and data loops.
        Map<Class<? extends IBTDiscoveryPlugin>, IBTDiscoveryPlugin> map = new HashMap<Class<? extends IBTDiscoveryPlugin>, IBTDiscoveryPlugin>();
        map.put(ExitPointStackReporter.class, exitPointReporter);
        map.put(DebugActionReporter.class, uninstrumentedCodeDetector.getDebugActionReporter());
        this.plugins = Collections.unmodifiableMap(map);
	}

	/**
	 * Returns the current transient BT discovery config.
	 *
	 */
    @Override
	public TransientBTDiscoveryConfig getTransientBTDiscoveryConfig() {
		return configHolder.get();
	}

	/**
	 * Reports a transient BT; increments its load, registering it on first report.
	 *
	 */
    @Override
	public void reportTransientBT(String btName, String entryPointType, long btID) {
        if(isDebugEnabled) {
            logger.debug("Reporting transient BT = " + btName + ", type = " + entryPointType + ", btID = " + btID);
        }
        // Reports made outside a session are dropped. Before the first startSession the map is
        // still null, so this check also keeps the lookup below from failing.
        if(!isTransientOperationsSessionActive()) {
            return;
        }
        BoundedConcurrentHashMap<TransientBTInfoKey, TransientBTInfoHolder> transientBTInfos = this.transientBTInfosHolder.get();
        // The key combines name and entry point type, so the same name under two entry point types
        // counts as two BTs. btID and the first-seen time come only from the first report.
        TransientBTInfoKey key = new TransientBTInfoKey(btName, entryPointType);
        TransientBTInfoHolder transientBTInfo = transientBTInfos.get(key);
	    if(null == transientBTInfo) {
            transientBTInfo = new TransientBTInfoHolder(btName, btID, 0, entryPointType, ClockUtils.getCurrentTime());
            // Two threads can both miss the key. putIfAbsent lets only one holder in, and the
            // losing thread switches to the winner's holder so its load increment is not lost.
            TransientBTInfoHolder old = transientBTInfos.putIfAbsent(key, transientBTInfo);
                if(null != old) {
                    transientBTInfo = old;
                }
        }
        // The holder is created with load 0, and incrementLoad runs on every report, including the
        // first.
        transientBTInfo.incrementLoad();
        // Set after the increment, so the next getTransientBTSummary sees a changed map and sends
        // it.
        transientBTInfosUpdated = true;
    }

    /**
     * handler must be ExitPointStackReporter.class or DebugActionReporter.class. Any other key
     * returns null from the map, and the call then throws NullPointerException.
     */
    public void reportObject(Object object, Class<?> handler){
        plugins.get(handler).reportEvent(object);
    }

    @Override
	public TransientOperationConstants.SESSION_TYPE getTransientOperationsSessionType() {
		return TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY;
	}

	@Override
    public Set<TransientEventData> executeOperationsSynchronously(Set<ITransientOperationInfo> operationInfoSet) {
        return null;
    }

	/**
	 * Matches the operation name against a chain of independent checks. Only class and method
	 * browse return an event directly; every other path returns null, and any output leaves later
	 * through getEventsToSend. Each branch takes its config from the first parameter and ignores
	 * the operation when the parameter list is null or empty.
	 */
	@Override
	public TransientEventData executeOperationSynchronously(final ITransientOperationInfo operationInfo) {
		if(!isTransientOperationsSessionActive())
			return null;

		/**
		 * execute debug operation
		 */
		if(uninstrumentedCodeDetector.shouldExecuteOperation(operationInfo.getOperation())){
            // The detector decides which operations it handles. After it runs one, the operation
            // still passes through the checks below.
            uninstrumentedCodeDetector.executeOperation(operationInfo);
        }

        /* Stop all running URL or snapshot operations before handling the new operation.
         */
         stopAllOperations();


		/**
		 * config request
		 */
		if("OPERATION_GET_DISCOVERED_TRANSACTIONS".equals(operationInfo.getOperation())){
			ITransientOperationParameters[] params = operationInfo.getNvpList();
			if(null != params && params.length > 0) {
				// Delegates come from the static service registry, keyed by entry point type
				// string.
				final ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates = TransactionMonitoringService.getEntryPointDelegates();

				final TransientBTDiscoveryConfig config = (TransientBTDiscoveryConfig)params[0];
				// The config map is initialised and the op id stamped before use. Summary events
				// later copy this op id from the config.
				config.initializeConfigMap();
                config.setTransientBTSessionOpId(operationInfo.getOpId());
                // Listeners see the configurations as received, before prepareForUseOnAgent
                // replaces each discovery config in place.
                sendAgentConfigResponseEvent(config);
				prepareForUseOnAgent(entryPointDelegates, config);
				// The config is published only after every matching delegate has been switched
				// over to it.
				configHolder.set(config);
                if(isDebugEnabled) {
                    logger.debug("Transient Channel BT Discovery Tools config: " + config.toString());
                }
                // Recreating the map after the new config is set discards BTs counted under any
                // earlier config and clears the updated flag.
                transientBTInfosHolder.set(createTransientBTInfoMap());
			}
		}

		//  handle getting transaction snapshot data
		if("OPERATION_GET_TRANSACTION_SNAPSHOT_DATA".equals(operationInfo.getOperation())){
			ITransientOperationParameters[] params = operationInfo.getNvpList();
			if(null != params && params.length > 0) {
				final TransientBTSnapshotConfig snapshotConfig = (TransientBTSnapshotConfig)params[0];
				activeSnapshotConfig.set(snapshotConfig);
                // Starting a snapshot capture resets the shared capture budget to zero.
                urlCaptureCounter.set(0);

                if(isDebugEnabled) {
                    logger.debug(snapshotConfig);
                }
			}
		}

		// handle getting URLs
		if(TransientOperationConstants.OPERATIONS.OPERATION_GET_URLS.name().equals(operationInfo.getOperation())){
			ITransientOperationParameters[] params = operationInfo.getNvpList();
			if(null != params && params.length > 0) {
				final TransientBTURLConfig transientBTURLConfig = (TransientBTURLConfig)params[0];
				// Replaces any URL capture config and restarts the shared counter at zero.
				activeURLCaptureConfig.set(transientBTURLConfig);
                urlCaptureCounter.set(0);
			}
		}

        // handle stopping the URL capture operation
        if(TransientOperationConstants.OPERATIONS.OPERATION_STOP_URLS_CAPTURE.name().equals(operationInfo.getOperation())){
			ITransientOperationParameters[] params = operationInfo.getNvpList();
			if(null != params && params.length > 0) {
				final StopTransientURLCaptureConfig stopTransientURLCaptureConfig = (StopTransientURLCaptureConfig)params[0];

                // check to see if stop URL is for the update URL or for a snapshot operation
                if(activeURLCaptureConfig.get() != null &&
                   stopTransientURLCaptureConfig.getTransientSessionOpId() != null &&
                   stopTransientURLCaptureConfig.getTransientSessionOpId().equals(activeURLCaptureConfig.get().getTransientSessionOpId())){
                    // An id matching the URL capture takes priority. Only when it does not match
                    // is the snapshot discovery operation id tried, and an id matching neither
                    // leaves both captures unchanged.
                    stopTransientBTURLOperation();
                } else if(activeSnapshotConfig.get() != null &&
                        stopTransientURLCaptureConfig.getTransientSessionOpId() != null &&
                        stopTransientURLCaptureConfig.getTransientSessionOpId().equals(activeSnapshotConfig.get().getDiscoveryOperationID())) {
                    stopTransientBTSnapshotOperation();
                }
			}
		}

        //  handle getting class information
		if(TransientOperationConstants.OPERATIONS.OPERATION_GET_CLASS_INFO.name().equals(operationInfo.getOperation())){
			ITransientOperationParameters[] params = operationInfo.getNvpList();
			if(null != params && params.length > 0) {
				final ClassMethodBrowserConfig config = (ClassMethodBrowserConfig)params[0];
				// The result is returned directly, addressed with the browse config's session and
				// op ids rather than those of the discovery config.
				ClassBrowseOperationResult result = getClassMethodService().getClassInfo(config);
				if(isDebugEnabled){
					StringBuilder sb = new StringBuilder();
					sb.append("Operation ["+operationInfo.getOperation()+"] config ["+config+"] result ["+result+"]");
					logger.debug(sb.toString());
				}
				TransientEventData transientEventData = new TransientEventData();
				transientEventData.setOperation(TransientOperationConstants.OPERATIONS.OPERATION_GET_CLASS_INFO.name());
				transientEventData.setSessionType(TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY.name());
				transientEventData.setOpId(config.getTransientSessionOpId());
				transientEventData.setSessionId(sessionID);
				transientEventData.setNodeId(TransactionMonitoringService.getNodeID());
				transientEventData.setData(new ITransientOperationResult[]{result});
                transientEventData.setTransientBTSessionId(config.getTransientSessionId());
                transientEventData.setTransientBTSessionOperationId(config.getTransientSessionOpId());

				return transientEventData;
			}
		}

        //  handle getting methods information
		if(TransientOperationConstants.OPERATIONS.OPERATION_GET_METHODS_INFO.name().equals(operationInfo.getOperation())){
			ITransientOperationParameters[] params = operationInfo.getNvpList();
			if(null != params && params.length > 0) {
				final ClassMethodBrowserConfig config = (ClassMethodBrowserConfig)params[0];
				// Only the target class name from the config is used to list methods.
				MethodBrowseOperationResult result = getClassMethodService().getMethodsInfo(config.getTargetClassName());
				if(isDebugEnabled){
					StringBuilder sb = new StringBuilder();
					sb.append("Operation ["+operationInfo.getOperation()+"] config ["+config+"] result ["+result+"]");
					logger.debug(sb.toString());
				}
				TransientEventData transientEventData = new TransientEventData();
				transientEventData.setOperation(TransientOperationConstants.OPERATIONS.OPERATION_GET_METHODS_INFO.name());
				transientEventData.setSessionType(TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY.name());
				transientEventData.setOpId(config.getTransientSessionOpId());
				transientEventData.setSessionId(sessionID);
				transientEventData.setNodeId(TransactionMonitoringService.getNodeID());
				transientEventData.setData(new ITransientOperationResult[]{result});
                transientEventData.setTransientBTSessionId(config.getTransientSessionId());
                transientEventData.setTransientBTSessionOperationId(config.getTransientSessionOpId());

				return transientEventData;
			}
        }

		 //  handle resetting transient BT summary data
		if(TransientOperationConstants.OPERATIONS.OPERATION_RESET_TRANSIENT_BT_SUMMARY.name().equals(operationInfo.getOperation())){
            // Clears every counted BT but keeps the discovery config, so reporting continues into
            // an empty map.
            transientBTInfosHolder.set(createTransientBTInfoMap());
		}

		return null;
	}

    /**
     * Forwards the received match point configurations to the debug helper only when transient
     * channel listeners are registered; otherwise the list conversion is skipped.
     */
    private void sendAgentConfigResponseEvent(TransientBTDiscoveryConfig config) {
        // check if any transaction channel listeners are present
        if(AgentDebugEventSender.hasTransientChannelListeners){
            List<TransactionMatchPointConfig> transactionMatchPointConfigs = Arrays.asList(config.getConfigurations());
            TransientEventChannelDebugHelper.handleBTDiscoveryConfigResponse(transactionMatchPointConfigs);
        }

    }

    /**
	 * Returns the snapshot config, or null once the capture limit is exceeded.
	 *
	 */
    @Override
	public TransientBTSnapshotConfig getTransientBTSnapshotConfig() {
        // we have reached the URL limit (URL tracking and BT snapshots share the same limit)
        if(urlCaptureCounter.get() > transientBtNodeProperty.getMaxTransientUrlsCaptureLimit()) {
            // The check is strictly greater than the limit. With a limit of 5, the config is still
            // returned at counter 5 and becomes null once a sixth item brings the counter to 6.
            return null;
        }

		return activeSnapshotConfig.get();
	}

    /*
     * Handle BT snapshot data.
     */
    @Override
	public void reportTransientBTSnapshot(TransientBTSnapshot snapshotData) {
        // The counter is incremented before offer and regardless of the result, so it counts
        // reports rather than stored snapshots.
        urlCaptureCounter.incrementAndGet();
        snapshotQueue.offer(snapshotData);
	}

    /**
	 * Returns the URL config, or null once the capture limit is exceeded.
	 *
	 */
    @Override
	public TransientBTURLConfig getTransientBTURLConfig() {
        // we have reached the URL limit (URL tracking and BT snapshots share the same limit)
        if(urlCaptureCounter.get() > transientBtNodeProperty.getMaxTransientUrlsCaptureLimit()) {
            // Uses the same strictly-greater limit check and the same counter as the snapshot
            // config getter.
            return null;
        }
		return activeURLCaptureConfig.get();
	}

	/*
     * Handle URL data.
     */
    @Override
	public void reportTransientBTURLData(TransientBTURLDataItem urlDataItem) {
        // Counted unconditionally before queuing, just like snapshots, against the shared budget.
        urlCaptureCounter.incrementAndGet();
        urlDataQueue.offer(urlDataItem);
	}

	/**
	 * Sets up the config to be used on the agent.
	 *
	 */
	private void prepareForUseOnAgent(ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates,
			TransientBTDiscoveryConfig config) {
		// Each match point config is looked up by its entry point type string. Types with no
		// registered delegate are left unchanged and their delegate is not notified.
		TransactionMatchPointConfig[] configurations = config.getConfigurations();
		for(TransactionMatchPointConfig configuration : configurations){
			IEntryPointDelegate entryPointDelegate = entryPointDelegates.get(configuration.getEntryPointTypeString());
			if(entryPointDelegate != null) {
				INamingSchemeParser namingSchemeParser = entryPointDelegate.getNamingSchemeParser();
				MatchPointDiscoveryConfig discoveryConfig = configuration.getDiscoveryConfig();
				// The delegate's own parser turns the naming scheme type into an INamingScheme, so
				// parsing can differ by entry point type.
				INamingScheme namingScheme = namingSchemeParser.parseNamingScheme(discoveryConfig.getNamingConfig().getNamingSchemeType());
				// The agent-side config carries the enabled flag, excludes, resolution, naming
				// config and naming scheme properties. It then replaces the controller discovery
				// config on the same configuration object.
				AgentMatchPointDiscoveryConfig agentMatchPointDiscoveryConfig = new AgentMatchPointDiscoveryConfig(discoveryConfig.isEnabled(),
						namingScheme, discoveryConfig.getExcludes(), logger);
                agentMatchPointDiscoveryConfig.setDiscoveryResolution(discoveryConfig.getDiscoveryResolution());
                agentMatchPointDiscoveryConfig.setNamingConfig(discoveryConfig.getNamingConfig());
                agentMatchPointDiscoveryConfig.setNamingSchemeProperties(discoveryConfig.getNamingSchemeProperties());
				configuration.setDiscoveryConfig(agentMatchPointDiscoveryConfig);
				// now we need to call back to the delegate to make the transition to transient BT discovery
				entryPointDelegate.onTransientBTConfigChange(configuration);
			}
		}
	}

	@Override
    public void executeOperationsAsynchronously(Set<ITransientOperationInfo> operations, ITransientSessionOperationCallback operationCallback) {
    }

	@Override
    public void executeOperationAsynchronously(ITransientOperationInfo operation, ITransientSessionOperationCallback operationCallback) {
    }

	@Override
	public void startSession(String sessionID) {
		// A new session overwrites any earlier session id even without endSession; the discovery
		// config and BT map are reset below.
		this.sessionID = sessionID;

		configHolder.set(null);
        transientBTInfosHolder.set(createTransientBTInfoMap());

        isDebugEnabled = logger.isDebugEnabled();
        // The detector receives the transaction monitor's BCI engine. The plugins then start with
        // the same session id.
        uninstrumentedCodeDetector.startSession(sessionID,TransactionMonitoringService.getTransactionMonitor().getBciEngine());
        startPluginHandlers(sessionID);
	}

	@Override
	public void endSession(String sessionID) {
		// An id other than the current one, such as a stale one from an earlier session, is
		// ignored and the current session keeps running.
		if(!sessionID.equals(this.sessionID))
			return;

        // Delegates are notified while the session id is still set, before any state is cleared.
        notifyDelegatesOnSessionEnd();
        uninstrumentedCodeDetector.endSession();
        this.sessionID = null;
		configHolder.set(null);
        // The map is recreated rather than set to null; a null sessionID is what makes the session
        // inactive.
        transientBTInfosHolder.set(createTransientBTInfoMap());
        activeSnapshotConfig.set(null);
        activeURLCaptureConfig.set(null);
        urlCaptureCounter.set(0);

        // Fresh queues drop any snapshots and URL items that were not yet sent.
        snapshotQueue = new BoundedCLQ<TransientBTSnapshot>(100,logger,noopPrintHandler);
        urlDataQueue = new BoundedCLQ<TransientBTURLDataItem>(100,logger,noopPrintHandler);
        stopPluginHandlers();
	}

    private void notifyDelegatesOnSessionEnd() {
        final ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates = TransactionMonitoringService.getEntryPointDelegates();
        // Each non-null delegate registered in the service is told that the session ended.
        for(IEntryPointDelegate entryPointDelegate :  entryPointDelegates.getAllValues()) {
             if(entryPointDelegate != null) {
                 entryPointDelegate.onTransientBTSessionEnd();
             }
        }
    }


    @Override
	public String getSessionID() {
		return sessionID;
	}

	@Override
	public boolean isTransientOperationsSessionActive() {
		// The map is null only before the first startSession, because every later reset replaces
		// it with a new map.
		return sessionID != null && transientBTInfosHolder.get() != null;
	}

	/**
	 * Builds one batch per call in a fixed order: BT summary, snapshots, URL data, then one event
	 * for each plugin that has data. A source with nothing to send returns null and is left out,
	 * so an empty list is a normal result.
	 */
	@Override
	public List<TransientEventData> getEventsToSend() {
		if(!isTransientOperationsSessionActive())
			return Collections.emptyList();

		List<TransientEventData> eventsToSend = new ArrayList<TransientEventData>();
		TransientEventData btSummary = getTransientBTSummary();
		if(null != btSummary) {
			eventsToSend.add(btSummary);
		}

        TransientEventData snapshots = getTransientBTSnapshots();
		if(null != snapshots) {
			eventsToSend.add(snapshots);
		}

        TransientEventData urlData = getTransientBTURLData();
		if(null != urlData) {
			eventsToSend.add(urlData);
		}

		// May be null if no discovery config has arrived yet; it is passed to each plugin as is.
		TransientBTDiscoveryConfig transientBTDiscoveryConfig = configHolder.get();

        // Plugins are visited in HashMap order, which is not fixed.
        for(Map.Entry<Class<? extends IBTDiscoveryPlugin>, IBTDiscoveryPlugin> pluginEntry : plugins.entrySet()){
            IBTDiscoveryPlugin plugin = pluginEntry.getValue();
            TransientEventData pluginData = plugin.getData(transientBTDiscoveryConfig);
            // Rate-limited plugins get triggerSecondCounter once per call, after their data was
            // taken and whether or not they returned any.
            if(plugin instanceof ARateLimitedDiscoveryPlugin){
                ((ARateLimitedDiscoveryPlugin)plugin).triggerSecondCounter();
            }
            if(null != pluginData) {
                eventsToSend.add(pluginData);
            }
        }

        if(isDebugEnabled && eventsToSend.size() > 0) {
			logger.debug("Sending: " + StringOperations.objectArrayToString(eventsToSend.toArray()) +  " events to controller");
		}
		return eventsToSend;
	}

    /**
     * Also clears the updated flag, so a new map is not sent until a BT is reported into it. Its
     * capacity comes from getMaxTransientBTs, and it uses the SILENT_FAIL_BOUND_EXCEEDED policy.
     */
    private BoundedConcurrentHashMap<TransientBTInfoKey,TransientBTInfoHolder> createTransientBTInfoMap(){
        transientBTInfosUpdated = false;
        return new BoundedConcurrentHashMap<TransientBTInfoKey,TransientBTInfoHolder>(
                transientBtNodeProperty.getMaxTransientBTs(),
                BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED,
                "TransactionMonitoringService", "max-transient-bts");
    }

    private TransientEventData getTransientBTSummary() {
        if(!isTransientOperationsSessionActive())
            return null;

        final TransientBTDiscoveryConfig config = configHolder.get();
        if(null == config)
            return null;



        TransientEventData ted = null;
        final BoundedConcurrentHashMap<TransientBTInfoKey, TransientBTInfoHolder> transientBTInfos = transientBTInfosHolder.get();

        // only send when the map was updated since the last send and is not empty
        if(transientBTInfosUpdated && null != transientBTInfos && transientBTInfos.fastApproximateSize() > 0 ) {
            // The flag is cleared before iterating. A report that arrives during the copy sets it
            // again, so the next call sends another summary.
            transientBTInfosUpdated = false;
            TransientBTDiscoveryResult result = new TransientBTDiscoveryResult();

            // The map can grow concurrently during iteration, so the infos are gathered in a list
            // and copied to an array once iteration is done.
            List<TransientBTInfo> btInfos = new ArrayList<TransientBTInfo>(transientBTInfos.size());
            for(TransientBTInfoHolder btInfoHolder : transientBTInfos.values()) {
                TransientBTInfo transientBTInfo = btInfoHolder.toDTO();

                // Each BT's first-seen time is shifted to controller time using a fresh skew
                // snapshot per entry.
                ControllerTimeSkewSnapshot timeSkewSnapshot = skewHandler.getTimeSkewSnapshot();
                long ts = timeSkewSnapshot.adjustForSkew(transientBTInfo.getDiscoverTimestamp());
                transientBTInfo.setDiscoverTimestamp(ts);

                btInfos.add(transientBTInfo);

            }
            result.setTransientBTInfos(btInfos.toArray(new TransientBTInfo[btInfos.size()]));

            ted = new TransientEventData();
            ted.setData(new ITransientOperationResult[] { result });
            ted.setSessionId(sessionID);
            ted.setSessionType(TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY.name());
            // Echoes the operation name and op id of the request that installed the discovery
            // config.
            ted.setOperation("OPERATION_GET_DISCOVERED_TRANSACTIONS");
            ted.setOpId(config.getTransientBTSessionOpId());
            ted.setTransientBTSessionId(config.getTransientBTSessionId());
        }
        return ted;
    }

    private TransientEventData getTransientBTSnapshots() {
        if(!isTransientOperationsSessionActive())
            return null;

        final TransientBTSnapshotConfig snapshotConfig = activeSnapshotConfig.get();

        if(null == snapshotConfig)
            return null;


        // At most 100 matching snapshots go into one event. Snapshots with a different op id are
        // polled and dropped without being counted, so a single call can remove more than 100
        // items from the queue.
        int maxSnapshotsPerRequest = 100;
        int i = 0;

        List<ITransientOperationResult> dataList = new ArrayList<ITransientOperationResult>();
        TransientBTSnapshot transientBTSnapshot;
        while (i < maxSnapshotsPerRequest && (transientBTSnapshot = snapshotQueue.poll()) != null) {
            if(snapshotConfig.getDiscoveryOperationID().equals(transientBTSnapshot.getOpID())){
                ControllerTimeSkewSnapshot timeSkewSnapshot = skewHandler.getTimeSkewSnapshot();
                // The timestamp is rewritten in place on the polled snapshot before it is added.
                transientBTSnapshot.setTimestamp(timeSkewSnapshot.adjustForSkew(transientBTSnapshot.getTimestamp()));
                dataList.add(transientBTSnapshot);
                i++;
            }
        }

        if(!dataList.isEmpty()){
            final TransientEventData transientEventData = new TransientEventData();
            transientEventData.setOperation(TransientOperationConstants.OPERATIONS.OPERATION_GET_TRANSACTION_SNAPSHOT_DATA.name());
            transientEventData.setSessionType(TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY.name());
            transientEventData.setOpId(snapshotConfig.getDiscoveryOperationID());
            transientEventData.setSessionId(sessionID);
            transientEventData.setNodeId(TransactionMonitoringService.getNodeID());
            transientEventData.setData(dataList.toArray(new ITransientOperationResult[dataList.size()]));
            transientEventData.setTransientBTSessionId(snapshotConfig.getDiscoverySessionID());
            transientEventData.setTransientBTSessionOperationId(snapshotConfig.getDiscoveryOperationID());
            return transientEventData;
        }
        return null;
    }

    private TransientEventData getTransientBTURLData() {
        if(!isTransientOperationsSessionActive())
            return null;

        final TransientBTURLConfig config = activeURLCaptureConfig.get();

        if(null == config)
            return null;


        // Same per-event cap of 100 as for snapshots. Items from another URL capture are polled
        // and discarded without counting.
        int maxURLDataItemsPerRequest = 100;
        int i = 0;

        List<ITransientOperationResult> dataList = new ArrayList<ITransientOperationResult>();
        TransientBTURLDataItem transientBTURLDataItem;
        while (i < maxURLDataItemsPerRequest && (transientBTURLDataItem = urlDataQueue.poll()) != null) {
            if(config.getTransientSessionOpId().equals(transientBTURLDataItem.getTransientSessionOpId())){
                ControllerTimeSkewSnapshot timeSkewSnapshot = skewHandler.getTimeSkewSnapshot();
                // Each item's timestamp is shifted to controller time with a fresh skew snapshot
                // and written back onto the item.
                long ts = timeSkewSnapshot.adjustForSkew(transientBTURLDataItem.getTimestamp());
                transientBTURLDataItem.setTimestamp(ts);
                dataList.add(transientBTURLDataItem);
                i++;
            }
        }

        if(!dataList.isEmpty()){
            final TransientEventData transientEventData = new TransientEventData();
            transientEventData.setOperation(TransientOperationConstants.OPERATIONS.OPERATION_GET_URLS.name());
            transientEventData.setSessionType(TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY.name());
            transientEventData.setOpId(config.getTransientSessionOpId());
            transientEventData.setSessionId(sessionID);
            transientEventData.setNodeId(TransactionMonitoringService.getNodeID());
            transientEventData.setData(dataList.toArray(new ITransientOperationResult[dataList.size()]));
            transientEventData.setTransientBTSessionId(config.getTransientSessionId());
            transientEventData.setTransientBTSessionOperationId(config.getTransientSessionOpId());
            return transientEventData;
        }
        return null;
    }

    /**
     * With the config gone, getTransientBTSnapshotConfig returns null. The fresh queue discards
     * snapshots not yet sent, and the shared counter restarts at zero.
     */
    private void stopTransientBTSnapshotOperation() {
        activeSnapshotConfig.set( null);
        this.snapshotQueue = new BoundedCLQ<TransientBTSnapshot>(100,logger,noopPrintHandler);
        urlCaptureCounter.set(0);
    }

    /**
     * With the config gone, getTransientBTURLConfig returns null. The fresh queue discards unsent
     * items, and the shared counter restarts at zero.
     */
    private void stopTransientBTURLOperation() {
        activeURLCaptureConfig.set(null);
        urlDataQueue = new BoundedCLQ<TransientBTURLDataItem>(100,logger,noopPrintHandler);
        urlCaptureCounter.set(0);
    }

    private void stopPluginHandlers(){
        for(Map.Entry<Class<? extends IBTDiscoveryPlugin>, IBTDiscoveryPlugin> plugin : plugins.entrySet()){
            plugin.getValue().stop();
        }
    }
    private void startPluginHandlers(String sessionID){
        for(Map.Entry<Class<? extends IBTDiscoveryPlugin>, IBTDiscoveryPlugin> plugin : plugins.entrySet()){
            plugin.getValue().start(sessionID);
        }
    }
    /**
     * Called before each synchronous operation is handled, so any running snapshot or URL capture
     * ends first.
     */
    private void stopAllOperations(){
        stopTransientBTURLOperation();
        stopTransientBTSnapshotOperation();
    }

    /**
     * Built on first use from the transaction monitor's BCI engine and the configuration channel,
     * then reused.
     */
    private ClassMethodService getClassMethodService(){
        if(null == classMethodService)
            classMethodService = new ClassMethodService(TransactionMonitoringService.getTransactionMonitor().getBciEngine(),configurationChannel);
        return classMethodService;
    }

    /**
     * Delegates to the exit point stack reporter's own limit check.
     */
    public boolean isExitPointReportingLimitReached() {
        return exitPointStackReporter.isLimitExceeded();
    }

	private TransactionMonitoringService getTransactionMonitoringService() {
		return tms.get();
	}
}
