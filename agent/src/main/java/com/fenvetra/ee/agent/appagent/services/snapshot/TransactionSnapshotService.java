/*
 * Holds the tunable limits for transaction snapshots and call-stack sampling and forwards snapshot
 * lifecycle calls to a SnapshotPolicyHandler. The limits are loaded in configure and then updated
 * one at a time in servicePropertyChanged. The call order is: the constructor wires collaborators
 * and subscribes to dev-mode changes; setServiceContext registers the property listeners;
 * configure reads every property; start sizes the sampler and sample-processor pools from the
 * concurrency limits; allServicesStarted publishes the info MBean. Some limits are static volatile
 * and are read elsewhere through static getters, and dev mode temporarily lifts five of them and
 * restores them afterwards. Observers registered through registerPropertyChangeObserver are
 * notified after each configure pass and after each property change that is not rejected.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.identification.MatchClassNameIdentificationFilter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.IMBeanRegistrationManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CoalescedCallStackSampler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.classidentification.ClassIdentificationCache;
import com.fenvetra.ee.agent.appagent.services.snapshot.interceptor.LoopReportDelegate;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.ISnapshotPolicy;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotTrigger;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.CallIdentificationData;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotPropertyHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.ObjectMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.resource.ThreadManagementBeanProviderFactory;
import com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtils;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElementCache;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCallCache;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.properties.PropertyReader;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance plays three roles: the snapshot service, the listener for service properties, and
 * the Observer for dev-mode switches. Most limits live in instance fields read through this
 * singleton, but the static ones are shared across the whole JVM no matter how many instances
 * exist.
 */
@Singleton
public class TransactionSnapshotService
        extends TransactionSnapshotProperty implements ITransactionSnapshotService, IServicePropertyListener, Observer {

    /**
     * java.util.Observable notifies nobody unless its changed flag is set, and it clears that flag
     * after each notification. Setting the flag inside the override means every call reaches all
     * registered observers without callers having to mark a change first.
     */
    private static class PropertyChangeObservable extends Observable {
        @Override
        public void notifyObservers() {
            setChanged();
            super.notifyObservers();
        }
    }

    /**
     * Holds copies of the five static limits that dev mode overrides: error snapshots per minute,
     * minimum JDBC sample duration, the two sample-load caps, and extended CPU capture. While dev
     * mode is on, servicePropertyChanged writes changes to these keys into this copy instead of
     * the live statics, so restore() brings back the latest configured values rather than the ones
     * in effect when dev mode began.
     */
    protected static class SavedSnapshotConstraints {
        private int maxErrorSnapshotsPerMinute;
        private int minDurationForJDBCCallSample;
        private int maxSamplesPerHalfSecond;
        private int maxSamplesPerMinute;
        private boolean extendedCpuTimeCaptureEnabled;

        protected SavedSnapshotConstraints() {
            // Stores only the int value of the atomic counter. The object itself is not kept;
            // restore() builds a fresh one.
            maxErrorSnapshotsPerMinute = TransactionSnapshotService.maxErrorSnapshotsPerMinute.get();
            minDurationForJDBCCallSample = TransactionSnapshotService.minDurationForJDBCCallSample;
            maxSamplesPerHalfSecond = TransactionSnapshotService.maxSamplesPerHalfSecond;
            maxSamplesPerMinute = TransactionSnapshotService.maxSamplesPerMinute;
            extendedCpuTimeCaptureEnabled = TransactionSnapshotService.extendedCpuTimeCaptureEnabled;
        }

        protected void restore() {
            // Installs a new atomic object rather than calling set() on the existing one, just as
            // clearConstraints does. Code that cached the object returned by
            // getMaxErrorSnapshotsPerMinute keeps the old object and must call the getter again to
            // see the restored limit.
            TransactionSnapshotService.maxErrorSnapshotsPerMinute = new AgentAtomicIntegerImpl(maxErrorSnapshotsPerMinute);
            TransactionSnapshotService.minDurationForJDBCCallSample = minDurationForJDBCCallSample;
            TransactionSnapshotService.maxSamplesPerHalfSecond = maxSamplesPerHalfSecond;
            TransactionSnapshotService.maxSamplesPerMinute = maxSamplesPerMinute;
            TransactionSnapshotService.extendedCpuTimeCaptureEnabled = extendedCpuTimeCaptureEnabled;
        }

        /**
         * Called only while dev mode is active, so the new value is applied when dev mode turns
         * off instead of immediately.
         */
        public void setMaxErrorSnapshotsPerMinute(int maxErrorSnapshotsPerMinute) {
            this.maxErrorSnapshotsPerMinute = maxErrorSnapshotsPerMinute;
        }

        public void setMinDurationForJDBCCallSample(int minDurationForJDBCCallSample) {
            this.minDurationForJDBCCallSample = minDurationForJDBCCallSample;
        }

        public void setMaxSamplesPerHalfSecond(int maxSamplesPerHalfSecond) {
            this.maxSamplesPerHalfSecond = maxSamplesPerHalfSecond;
        }

        public void setMaxSamplesPerMinute(int maxSamplesPerMinute) {
            this.maxSamplesPerMinute = maxSamplesPerMinute;
        }

        public void setExtendedCpuTimeCaptureEnabled(boolean extendedCpuTimeCaptureEnabled) {
            this.extendedCpuTimeCaptureEnabled = extendedCpuTimeCaptureEnabled;
        }
    }

    /**
     * The logger for transaction snapshot service
     */
    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.snapshot.TransactionSnapshotService");

    /**
     * A single static observable shared by all instances. Notifications carry no argument, so
     * observers must re-read the values they care about through this class's getters.
     */
    private static final Observable propertyChangeObservable = new PropertyChangeObservable();

    // JVM property to specify limit for number of tasks a CallStack Sampler and CallStack SampleProcessor
    // thread pool will hold.
    private static final String DEVONLY_SNAPSHOT_MAXALLOWED =
            "appdynamics.agent.internal.devonly.snapshot.maxallowed";

    private static final String DISABLED = "disabled";
    private static final String ENABLED = "enabled";

    /**
     * ************* Snapshot  related constraints and defaults****************************
     */

    // will be overridden at startup with values from config
    private static volatile IAgentAtomicInteger maxErrorSnapshotsPerMinute =
        new AgentAtomicIntegerImpl(5);
    private static volatile IAgentAtomicInteger maxErrorTracesPerMinute =
        new AgentAtomicIntegerImpl(50);
    private static volatile IAgentAtomicInteger maxSnapshotsPerIdPerMinute =
        new AgentAtomicIntegerImpl(20);
    private static volatile IAgentAtomicInteger maxSnapshotsPerMinute =
        new AgentAtomicIntegerImpl(20);

    /**
     * Static because it is read through the static isCaptureQueryParam() without needing the
     * service instance.
     */
    private static volatile boolean captureQueryParam = true;

    /**
     * Forced to true by clearConstraints while dev mode is on, and put back by
     * SavedSnapshotConstraints.restore.
     */
    private static volatile boolean extendedCpuTimeCaptureEnabled = false;

    /**
     * Load caps for call-stack samples: one for each half-second window and one for each minute.
     * Dev mode raises both to Integer.MAX_VALUE.
     */
    private static volatile int maxSamplesPerHalfSecond = 100;
    private static volatile int maxSamplesPerMinute = 6000;
    /**
     * getAppropriateMinDurationForJDBCCallSample treats the value 10 as "not overridden" and then
     * defers to the policy handler's filtering config. Any other value, including the
     * Integer.MIN_VALUE set in dev mode, is returned directly.
     */
    private static volatile int minDurationForJDBCCallSample = 10; // in ms

    // Delay time.
    // default 0 means that sampling will start immediately
    private final IAgentAtomicInteger delayBeforeSamplingStartsMins = new AgentAtomicIntegerImpl(0);

    private volatile boolean adaptiveCallSampling = false;
    /**
     * Stored as the ordinal of Config3WayValue rather than the enum itself.
     * isAgentFilteringEnabled and both parsing sites convert it back by indexing
     * EnumHelper.getValues, passing the current value as the fallback argument.
     */
    private volatile int agentFilteringEnabled = EnumHelper.getOrdinal(DEFAULT_AGENT_FILTERING_ENABLED);
    private volatile boolean captureSpringBeanNames = true;
    private volatile boolean enableContentionTracking = true;

    private volatile boolean enableInfoPointDataInSnapshots = false;
    private volatile boolean enableSampleForSavedExitCalls = false;

    private volatile boolean infoProviderMBeanDisabled = false;
    private volatile boolean infoProviderDetailMode = false;

    private volatile boolean shouldOptimizeCustomActivityHandOffCallForSampling = true;
    private volatile boolean shouldMonitorLeak = false;
    /**
     * The instance limits below are volatile because configuration threads write them while
     * sampling and snapshot threads read them through getters, with no locking.
     */
    private volatile int adaptiveSamplingSnapshotThreshold = 200;
    private volatile int callSampleProcessorInterval = 20;
    private volatile int callSampleProcessorThreadPoolSize = 1;
    private volatile int callSamplerThreadPoolSize = 2;
    private volatile int callStackSamplerLockTimeout = 500;
    private volatile int callStackSamplerTryLockBoundMicroSec = 500;
    private volatile int maxCallElementsPerSnapshot = 5000;
    private volatile int maxCallSampleQueueLength = 100;
    private volatile int maxConcurrentSnapshots = 20;
    private volatile int maxContinuingSnapshotsPerMinute = 200;
    private volatile int maxContinuingConcurrentSnapshots = 100;
    private volatile int maxCustomActivityHandOffs = 200;
    private volatile int maxExitCalls = 2000;
    private volatile int maxForcedSnapshotsPerMinute = 100;
    private volatile int maxJDBCCallsPerSnapshot = 500;
    private volatile int maxJDBCCallSamplesPerCallgraph = 100;
    private volatile int maxNestedAsyncCallsInsideCustomExits = 10;
    private volatile int maxOriginatingConcurrentSnapshots = 5;
    private volatile int maxOriginatingSnapshotsPerMinute = 20;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes.
     */
    private volatile int maxSnapshotHoldTimeInMs = 30 * 60 * 1000;
    private volatile int maxThreadPoolQueueSize = 100;
    private volatile int minDurationForCustomActivityHandOffCallSample = 0;
    private volatile int minDurationForExitCallSave = 50;
    private volatile int minJdbcSummaryCount = 10;
    private volatile int minJdbcSummaryTime = 0;

    // End Constraint and default values
    private ISnapshotInfoProvider infoProvider;
    /**
     * The raw property map from the last configure call. start() passes it to the loop reporting
     * interceptors, so configure must run before start or null is passed.
     */
    private Map<String, String> serviceProperties;
    private SnapshotPolicyHandler snapshotPolicyhandler;
    /**
     * Non-null between dev mode turning on and off in update(), or after
     * setSavedSnapshotConstraints. servicePropertyChanged checks it to decide whether the five
     * dev-mode-controlled values go to the saved copy or to the live statics.
     */
    private volatile SavedSnapshotConstraints savedSnapshotConstraints;

    private final IBCIEngineService bciEngineService;
    private final IAgentSchedulerManager schedulerManager;

    private final AgentKernel kernel;

    /**
     * Maps class names to call types and display names. resolveCall, the two
     * registerClassIdentificationRule overloads, hasMappingForClassName and addClassMapping all
     * delegate to it.
     */
    private final ClassIdentificationCache identificationCache;

    private final IMBeanRegistrationManager mBeanRegistrationManager;

    private final TransactionSnapshotServiceConfig tssc;

    @Inject
    public TransactionSnapshotService(IBCIEngineService bciEngineService,
                                      IAgentSchedulerManager schedulerManager,
                                      AgentKernel kernel,
                                      IMBeanRegistrationManager mBeanRegistrationManager,
                                      TransactionSnapshotServiceConfig tssc,
                                      DevModeConfig devModeConfig,
                                      SnapshotPolicyHandler snapshotPolicyHandler) {
        this.bciEngineService = bciEngineService;
        this.schedulerManager = schedulerManager;

        this.kernel = kernel;
        // The cache is built from the BCI engine's transformation rule engine, so the engine must
        // already be usable when this constructor runs.
        this.identificationCache = new ClassIdentificationCache(
            bciEngineService.geTransformationRuleEngine());

        this.mBeanRegistrationManager = mBeanRegistrationManager;
        this.tssc = tssc;
        this.snapshotPolicyhandler = snapshotPolicyHandler;

        // After this call, dev-mode switches arrive in update() as an ADBoolean argument.
        devModeConfig.registerDevModeChangeObserver(this);
    }

    public String getName() {
        return "SnapshotService";
    }

    public void setServiceContext(IServiceContext serviceContext) {
        // The property names this service subscribes to by name. A change to any of them is
        // delivered to servicePropertyChanged. The initial capacity of 128 is well above the
        // roughly forty entries added.
        Set<String> callgraphProps = new HashSet<String>(128);
        callgraphProps.add("max-concurrent-snapshots");
        callgraphProps.add("max-snapshots-per-minute");
        callgraphProps.add("max-snapshots-per-id-per-minute");
        callgraphProps.add("max-error-snapshots-per-minute");
        callgraphProps.add("max-error-traces-per-minute");
        callgraphProps.add("max-originating-concurrent-snapshots");
        callgraphProps.add("max-originating-snapshots-per-minute");
        callgraphProps.add("max-forced-snapshots-per-minute");
        callgraphProps.add("max-jdbc-calls-per-callgraph");
        callgraphProps.add("max-callsample-queue-length");
        callgraphProps.add("callsample-threadpool-size");
        callgraphProps.add("callsample-processor-threadpool-size");
        callgraphProps.add("callsample-processor-interval");
        callgraphProps.add("adaptive-callgraph-granularity");
        callgraphProps.add("max-exit-calls-per-snapshot");
        callgraphProps.add("min-jdbc-summary-time");
        callgraphProps.add("min-jdbc-summary-count");
        callgraphProps.add("adaptive-sampling-snapshot-threshold");
        callgraphProps.add("max-call-elements-per-snapshot");
        callgraphProps.add("max-snapshot-hold-time-in-ms");
        callgraphProps.add("enable-sample-for-saved-exit-calls");
        callgraphProps.add("enable-info-point-data-in-snapshots");
        callgraphProps.add("enable-jvm-thread-contention-monitoring");
        callgraphProps.add("agentFilteringEnabled");
        callgraphProps.add("delay-before-sampling-starts-mins");
        callgraphProps.add("max-continuing-concurrent-snapshots");
        callgraphProps.add("max-continuing-snapshots-per-minute");
        callgraphProps.add("cg-load-sub-second");
        callgraphProps.add("cg-load-minute");
        callgraphProps.add("max-custom-activity-handoffs-per-snapshot");
        callgraphProps.add("use-pre-3.6-style-snapshots");
        callgraphProps.add("extended-cpu-time-capture-enabled");
        callgraphProps.add("capture-spring-bean-names");
        callgraphProps.add("max-nested-async-calls-inside-custom-exits");
        callgraphProps.add("enable-agent-object-monitor");
        callgraphProps.add("agent-object-monitor-max-pool-size");
        callgraphProps.add("capture-query-parameters");
        callgraphProps.add("coaleced-cg-gen-trylock-bound-micro-sec");
        callgraphProps.add("enable-contention-tracking");
        callgraphProps.add("snapshot-info-provider-mbean-detailed");

        callgraphProps.add("snapshot-call-stack-sampler-lock-timeout");

        // The first registration ties the listener to the service name and this property set. The
        // second registers the same object again without a name filter.
        kernel.getConfigManager().registerConfigPropertyChangeListener("SnapshotService", callgraphProps, this);
        kernel.getConfigManager().registerConfigPropertyChangeListener(this);
    }

    public void configure(IServiceConfig serviceConfig) throws ConfigException {

        // Kept in a field because start() later hands the same map to the loop reporting
        // interceptors.
        serviceProperties = serviceConfig.getConfigProperties();

        PropertyReader propertyReader = new PropertyReader(serviceProperties);

        // The serviceConfig and the policy handler are configured from the same reader before this
        // class's own fields, so the handler is ready before any snapshot calls are forwarded to
        // it.
        tssc.configure(propertyReader);

        snapshotPolicyhandler.configure(this, propertyReader);

        // Every read passes the current field value as the default, so a missing key keeps the
        // previous setting. On the first call, that previous setting is the field initializer.
        maxConcurrentSnapshots = propertyReader
                .getIntProperty("max-concurrent-snapshots", maxConcurrentSnapshots, logger);

        // The atomic limits are updated with set() rather than replaced, so code that already
        // holds the object sees the new value.
        maxSnapshotsPerMinute
            .set(propertyReader.getIntProperty("max-snapshots-per-minute", maxSnapshotsPerMinute.get(), logger));

        maxSnapshotsPerIdPerMinute
            .set(propertyReader.getIntProperty("max-snapshots-per-id-per-minute", maxSnapshotsPerIdPerMinute.get(), logger));

        maxErrorSnapshotsPerMinute.set(propertyReader
            .getIntProperty("max-error-snapshots-per-minute", maxErrorSnapshotsPerMinute.get(), logger));

        maxErrorTracesPerMinute.set(propertyReader
            .getIntProperty("max-error-traces-per-minute", maxErrorTracesPerMinute.get(), logger));

        maxOriginatingConcurrentSnapshots = propertyReader.
                getIntProperty("max-originating-concurrent-snapshots", maxOriginatingConcurrentSnapshots, logger);

        maxContinuingConcurrentSnapshots = propertyReader.
                getIntProperty("max-continuing-concurrent-snapshots", maxContinuingConcurrentSnapshots, logger);
        maxContinuingSnapshotsPerMinute = propertyReader
            .getIntProperty("max-continuing-snapshots-per-minute", maxContinuingSnapshotsPerMinute, logger);

        maxOriginatingSnapshotsPerMinute = propertyReader
                .getIntProperty("max-originating-snapshots-per-minute", maxOriginatingSnapshotsPerMinute, logger);

        maxForcedSnapshotsPerMinute = propertyReader
                .getIntProperty("max-forced-snapshots-per-minute", maxForcedSnapshotsPerMinute, logger);

        // These two static caps are written directly here even while dev mode is active. Only
        // servicePropertyChanged routes them into the saved copy.
        maxSamplesPerHalfSecond = propertyReader.getIntProperty("cg-load-sub-second", maxSamplesPerHalfSecond, logger);
        maxSamplesPerMinute = propertyReader.getIntProperty("cg-load-minute", maxSamplesPerMinute, logger);
        maxJDBCCallsPerSnapshot = propertyReader.getIntProperty("max-jdbc-calls-per-snapshot", maxJDBCCallsPerSnapshot, logger);
        maxJDBCCallSamplesPerCallgraph = propertyReader.getIntProperty("max-jdbc-calls-per-callgraph", maxJDBCCallSamplesPerCallgraph, logger);
        maxCallSampleQueueLength = propertyReader.getIntProperty("max-callsample-queue-length", maxCallSampleQueueLength, logger);
        // The property key (min-duration-for-jdbc-call-in-ms) differs from the field name. The
        // static setter at the end of the class uses the same key in its NodeProperty annotation.
        minDurationForJDBCCallSample =
                propertyReader.getIntProperty("min-duration-for-jdbc-call-in-ms", minDurationForJDBCCallSample, logger);
        minDurationForExitCallSave = propertyReader.getIntProperty("min-duration-for-exit-call-save-in-ms", minDurationForExitCallSave, logger);
        maxExitCalls = propertyReader.getIntProperty("max-exit-calls-per-snapshot", maxExitCalls, logger);
        maxCustomActivityHandOffs = propertyReader.getIntProperty("max-custom-activity-handoffs-per-snapshot", maxCustomActivityHandOffs, logger);
        minDurationForCustomActivityHandOffCallSample = propertyReader.getIntProperty("min-duration-activity-handoff-call-sample", minDurationForCustomActivityHandOffCallSample, logger);

        shouldOptimizeCustomActivityHandOffCallForSampling = propertyReader.getBooleanProperty("should-optimize-custom-activity-handoff-for-sampling", shouldOptimizeCustomActivityHandOffCallForSampling, logger);

        callSamplerThreadPoolSize = propertyReader.getIntProperty("callsample-threadpool-size", callSamplerThreadPoolSize, logger);
        callSampleProcessorThreadPoolSize = propertyReader.getIntProperty("callsample-processor-threadpool-size", callSampleProcessorThreadPoolSize, logger);
        callSampleProcessorInterval = propertyReader.getIntProperty("callsample-processor-interval", callSampleProcessorInterval, logger);

        adaptiveCallSampling = propertyReader.getBooleanProperty("adaptive-callgraph-granularity", adaptiveCallSampling, logger);

        extendedCpuTimeCaptureEnabled = propertyReader.getBooleanProperty("extended-cpu-time-capture-enabled", extendedCpuTimeCaptureEnabled, logger);

        String tempAgentFilteringEnabled =
                propertyReader.getStringProperty("agentFilteringEnabled", logger);
        // Parses a three-way setting and stores its ordinal. The currently stored ordinal is
        // converted back to an enum and passed as the fallback. With the default, that is the
        // ordinal of DEFAULT_AGENT_FILTERING_ENABLED.
        agentFilteringEnabled = EnumHelper.getOrdinal(TransactionSnapshotPropertyHelper.get3WayConfigValue(tempAgentFilteringEnabled, EnumHelper.getValues(Config3WayValue.class)[agentFilteringEnabled]));

        minJdbcSummaryTime = propertyReader.getIntProperty("min-jdbc-summary-time", minJdbcSummaryTime, logger);
        minJdbcSummaryCount = propertyReader.getIntProperty("min-jdbc-summary-count", minJdbcSummaryCount, logger);
        adaptiveSamplingSnapshotThreshold = propertyReader
                .getIntProperty("adaptive-sampling-snapshot-threshold", adaptiveSamplingSnapshotThreshold, logger);
        maxCallElementsPerSnapshot = propertyReader
                .getIntProperty("max-call-elements-per-snapshot", maxCallElementsPerSnapshot, logger);

        maxSnapshotHoldTimeInMs = propertyReader.getIntProperty("max-snapshot-hold-time-in-ms", maxSnapshotHoldTimeInMs, logger);
        enableSampleForSavedExitCalls = propertyReader.getBooleanProperty("enable-sample-for-saved-exit-calls", enableSampleForSavedExitCalls, logger);
        enableInfoPointDataInSnapshots = propertyReader.getBooleanProperty("enable-info-point-data-in-snapshots", enableInfoPointDataInSnapshots, logger);
        captureSpringBeanNames = propertyReader.getBooleanProperty("capture-spring-bean-names", captureSpringBeanNames, logger);

        // skip setting anything if the property is not there, do not read the boolean value
        String threadContentionMonitoringValue = propertyReader.getStringProperty("enable-jvm-thread-contention-monitoring", null, logger);
        // The value is passed only when present. An empty or null value leaves the JVM's current
        // contention-monitoring state unchanged.
        handleThreadContentionProperty(threadContentionMonitoringValue);

        // Minutes to wait before sampling begins. The default of 0 means no delay.
        delayBeforeSamplingStartsMins.set(propertyReader
            .getIntProperty("delay-before-sampling-starts-mins", delayBeforeSamplingStartsMins.get(), logger));

        maxThreadPoolQueueSize = propertyReader
                .getIntProperty("agent-object-monitor-max-pool-size",
                        maxThreadPoolQueueSize, logger);
        captureQueryParam = propertyReader.getBooleanProperty("capture-query-parameters", captureQueryParam, logger);

        shouldMonitorLeak = propertyReader.getBooleanProperty("enable-agent-object-monitor", shouldMonitorLeak, logger);
        logger.info(String.format("Agent object monitoring is %s", shouldMonitorLeak ? "enabled" : "disabled"));

        callStackSamplerTryLockBoundMicroSec = propertyReader
                .getIntProperty("coaleced-cg-gen-trylock-bound-micro-sec",
                        callStackSamplerTryLockBoundMicroSec, logger);
        logger.info(String.format("CallStackSampler TryLock bounds in Micro Sec: %d", callStackSamplerTryLockBoundMicroSec));

        infoProviderMBeanDisabled =
                propertyReader.getBooleanProperty("snapshot-info-provider-mbean-disabled", infoProviderMBeanDisabled, logger);

        infoProviderDetailMode =
                propertyReader.getBooleanProperty("snapshot-info-provider-mbean-detailed", infoProviderDetailMode, logger);

        callStackSamplerLockTimeout = propertyReader
                .getIntProperty("snapshot-call-stack-sampler-lock-timeout",
                        callStackSamplerLockTimeout, logger);

        enableContentionTracking = propertyReader.getBooleanProperty("enable-contention-tracking", enableContentionTracking, logger);
        // Pushes the flag into the sampler's static state. Changing enableContentionTracking
        // without this call would leave the sampler on its old setting, which is why
        // servicePropertyChanged repeats the pair.
        CoalescedCallStackSampler.setContentionTracking(enableContentionTracking);
        // In this path the object monitor is only started when the flag is true. Stopping it
        // happens only through the enable-agent-object-monitor property change.
        logger.info("Enable-Contention-Tracking property set to: "+enableContentionTracking);

        // Control below is under property enable-agent-object-monitor .
        if(shouldMonitorLeak)
            ObjectMonitor.getInstance().startMonitoring();

        //Update all observers
        propertyChangeObservable.notifyObservers();
    }

    /**
     * Applies the thread-contention setting only when the value differs from the JVM's current
     * state, and logs either way. Example: a current state of true with a value of "false" calls
     * enableThreadContentionMonitoring(false). A value that does not parse as a boolean becomes
     * false through the default in safeParseBoolean, which disables monitoring if it was on.
     */
    protected void handleThreadContentionProperty(String threadContentionMonitoringValue) {
        if (StringOperations.isNotEmpty(threadContentionMonitoringValue)) {
            boolean value = StringOperations.safeParseBoolean(threadContentionMonitoringValue, false);
            boolean currentValue = ThreadManagementBeanProviderFactory.getThreadManagementBeanProvider()
                                                                      .isThreadContentionMonitoringEnabled();
            if(currentValue != value) {
                logger.info("Setting value for Thread Contention Monitoring: "+ value);

                ThreadManagementBeanProviderFactory.getThreadManagementBeanProvider()
                                                   .enableThreadContentionMonitoring(value);
            } else {
                logger.info("Ignoring value for Thread Contention Monitoring: "+value+". Is already set.");
            }
        }
    }

    /**
     * Sizes the two bounded thread pools and installs the loop reporting interceptors. It reads
     * maxContinuingConcurrentSnapshots and maxOriginatingConcurrentSnapshots as set by configure,
     * so later changes to those limits do not resize the pools.
     */
    public void start() throws ServiceStartException {
        //************* Thread pool sizes based on max snapshots******************/

        // sampler thread pool size is 2 by default, SampleProcessor is 1

        String max = SystemUtils.getProperty(DEVONLY_SNAPSHOT_MAXALLOWED);
        // The cap is 1.2 times the sum of the two concurrency limits, truncated by the int cast.
        // With the defaults, (100 + 5) * 1.2 = 126.
        int defaultMax = (int) ((maxContinuingConcurrentSnapshots + maxOriginatingConcurrentSnapshots) * 1.2);

        // The system property wins when it parses as an integer. Otherwise the computed cap is
        // used.
        int maxSamplerTasksAllowed =
                StringOperations.safeParseInteger(max, defaultMax);

        IAgentScheduledExecutorService agentScheduler = schedulerManager.getAgentGlobalScheduler();

        if (logger.isDebugEnabled()) {
            String msg =
                (max != null) ? ("System property: '" + DEVONLY_SNAPSHOT_MAXALLOWED + "' is set to " + maxSamplerTasksAllowed) :
                        ("Snapshot service scheduler is cap at " + maxSamplerTasksAllowed);
            logger.debug(msg);
        }

        IEventGenerationService eventService = kernel.getLifeCycleManager().getEventHandler().getEventService();

        // Custom actions called when the CallStackSampler and CallStackSampleProcessor pools exceed their bounds
        TransactionSnapshotCustomAction txSnapshotSamplerCustomAction =
            new TransactionSnapshotCustomAction("Snapshot Sampler Custom Action", agentScheduler, eventService, kernel.getConfigManager(), this);

        // Each pool gets its own custom action instance, named so its reports can be told apart.
        // The BoundsPolicy passed with it selects that action when a pool's bound is exceeded.
        TransactionSnapshotCustomAction txSnapshotSampleProcessorCustomAction =
            new TransactionSnapshotCustomAction("Snapshot Sample Processor Custom Action", agentScheduler, eventService, kernel.getConfigManager(), this);

        // Initialize thread pool for CallStackSample
        schedulerManager.initSnapshotServiceSamplerPool(callSamplerThreadPoolSize, maxSamplerTasksAllowed,
            BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, txSnapshotSamplerCustomAction, logger);

        // Initialize thread pool for CallStackSample Processor
        schedulerManager.initSnapshotServiceSampleProcessorPool(callSampleProcessorThreadPoolSize, maxSamplerTasksAllowed,
            BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, txSnapshotSampleProcessorCustomAction, logger);

        // Interceptors are added through the BCI engine and read serviceProperties saved in
        // configure.
        LoopReportDelegate loopDelegate = new LoopReportDelegate();
        loopDelegate.addLoopReportingInterceptors(bciEngineService, serviceProperties);
    }

    /**
     * Runs after every service has started. It builds the info provider only when the MBean is not
     * disabled by configuration.
     */
    public void allServicesStarted() {
        if(!infoProviderMBeanDisabled) {
            SnapshotInfoProvider snapshotInfoProvider = new SnapshotInfoProvider(this, logger);
            snapshotInfoProvider.setDetailMode(infoProviderDetailMode);

            try {
                mBeanRegistrationManager.registerMBean(snapshotInfoProvider, snapshotInfoProvider.getObjectName());
            } catch(Exception e) {
                logger.error("TSS unable to register SnapshotInfoProvider", e);
            }

            // The provider is kept even if registration threw, so later detail-mode property
            // changes still reach it and getInfoProvider returns it.
            infoProvider = snapshotInfoProvider;
        }
    }

    /**
     * The body is empty: the pools, interceptors and MBean set up earlier are left in place.
     */
    public void stop() throws ServiceStopException {
    }

    /**
     * Reads the raw-SQL flag from the policy handler's filtering config on every call, so a change
     * there takes effect at once.
     */
    public boolean showRawSQL() {
        return snapshotPolicyhandler.getCallGraphFilteringConfig().getShowRawSQL();
    }

    /**
     * Looks up the component name for a class in the identification cache.
     */
    public CallIdentificationData resolveCall(String className) {
        return identificationCache.getComponentName(className);
    }

    public void proxyStartSnapshot(ICurrentTransactionContext transactionContext) {
        snapshotPolicyhandler.proxyStartSnapshot(transactionContext);
    }

    @Override
    public SnapshotTrigger proxyCheckIfSnapshotIsNeeded(ICurrentTransactionContext transactionContext) {
        return snapshotPolicyhandler.proxyCheckIfSnapshotIsNeeded(transactionContext);
    }

    @Override
    public void submitProcessSnapshot(ProcessSnapshotData processSnapshotData) {
        snapshotPolicyhandler.submitProcessSnapshot(processSnapshotData);
    }

    /**
     * Any Throwable from the policy handler is logged with the transaction name and swallowed, so
     * a failed snapshot start never propagates to the caller. The other delegate methods without a
     * try block, such as finishSnapshotForStall and reportStallRSD, let exceptions through.
     */
    public void startSnapshotIfNeeded(ICurrentTransactionContext transactionContext, RootNode rootNode) {
        try {
            snapshotPolicyhandler.startSnapshotIfNeeded(transactionContext, rootNode);
        } catch (Throwable t) {
            logger.error("Error in starting snapshot for [" + transactionContext.getTransactionName() + "]", t);
        }
    }

    public void startSnapshotIfNeeded(ICurrentTransactionContext transactionContext,
            ICurrentRequestContext requestContext, RootNode rootNode) {
        try {
            snapshotPolicyhandler.startSnapshotIfNeeded(transactionContext, requestContext, rootNode);
        } catch (Throwable t) {
            logger.error("Error in starting snapshot for [" + transactionContext.getTransactionName() + "]", t);
        }
    }

    /**
     * The registered transaction id identifies which sampled error request the snapshot belongs
     * to. Failures are logged without a transaction name.
     */
    @Override
    public void startSnapshotForSampledError(ICurrentTransactionContext transactionContext,
            long registeredTransactionId) {
        try {
            snapshotPolicyhandler.startSnapshotForSampledError(transactionContext, registeredTransactionId);
        } catch (Throwable t) {
            logger.error("Error in starting snapshot for Sampled error request", t);
        }
    }

    @Override
    public void finishSnapshotForStall(ICurrentTransactionContext transactionContext) {
        snapshotPolicyhandler.finishSnapshotForStall(transactionContext);
    }

    /**
     * All arguments are passed through unchanged to the policy handler, which builds and reports
     * the stall data.
     */
    @Override
    public void reportStallRSD(ICurrentTransactionContext transactionContext, ICurrentRequestContext requestContext,
            IConfigurationChannel configChannel, Thread stalledThread, String summary,
            int timeElapsed, boolean dumpThread, long serverStartTime, int timeTakenInMilliSecs) {
        snapshotPolicyhandler.reportStallRSD(transactionContext, requestContext, configChannel,
                stalledThread, summary, timeElapsed, dumpThread, serverStartTime, timeTakenInMilliSecs);
    }

    /**
     * Like startSnapshotIfNeeded, any Throwable is logged and swallowed rather than propagated.
     */
    @Override
    public void finishSnapshotIfNeeded(ICurrentTransactionContext transactionContext) {
        try {
            snapshotPolicyhandler.finishSnapshotIfNeeded(transactionContext);
        } catch (Throwable t) {
            logger.error("Error in finishing snapshot for [" + transactionContext.getTransactionName() + "]", t);
        }
    }

    public void registerClassIdentificationRule(ClassFilter classDesc, CallType callType) {
        identificationCache.registerIdentificationRule(classDesc, callType);
    }

    /**
     * Wraps the name in an exact-name filter so it can share the rule path of the ClassFilter
     * overload.
     */
    @Override
    public void registerClassIdentificationRule(String className, CallType callType) {
        ClassFilter classFilter =
                new MatchClassNameIdentificationFilter(className);
        identificationCache.registerIdentificationRule(classFilter, callType);
    }

    @Override
    public boolean hasMappingForClassName(String className) {
        return identificationCache.hasMappingForClassName(className);
    }

    @Override
    public void addClassMapping(String className, CallType callType, String displayName) {
        identificationCache.addClassMapping(className, callType, displayName);
    }

    /**
     * The global limit check is decided by the policy handler, not by the counters in this class.
     */
    public boolean isWithinGlobalSnapshotLimits(ICurrentTransactionContext context) {
        return snapshotPolicyhandler.isWithinGlobalSnapshotLimits(context);
    }

    /**
     * A null snapshot means the transaction is not being snapshotted, so the call does nothing.
     */
    public void collectSampleForLeaf(ICurrentTransactionContext txnContext, long leafStartTime) {
        Snapshot snapshot = txnContext.getSnapshot();
        if (snapshot == null) {
            return;
        }
        snapshot.collectSampleForLeaf(leafStartTime);
    }

    @Override
    public void collectSampleForExitCallBegin(ICurrentTransactionContext currentTransaction,
            TransactionExitPointType exitPointType, CurrentExitCall currentExitCall) {
        Snapshot snapshot = currentTransaction.getSnapshot();
        if (snapshot == null) {
            return;
        }

        // Only database exit points count against maxJDBCCallSamplesPerCallgraph. Every other exit
        // type always pauses sampling.
        boolean toLimit = isExitPointToLimit(exitPointType);

        // Example: with the default cap of 100 and 100 samples already counted, a database call is
        // recorded as dropped instead of pausing sampling. At 99 it pauses.
        if (toLimit && snapshot.getExitCallSamplesForCallGraphCount() >= maxJDBCCallSamplesPerCallgraph) {
            snapshot.exitCallSampleDropped();
        } else {
            snapshot.pauseSamplingForExitCallBegin();
        }
    }

    /**
     * Database type is the only criterion for the per-call-graph sample cap.
     */
    private boolean isExitPointToLimit(TransactionExitPointType exitPointType) {
        return EntryExitPointTypeUtils.isDatabaseType(exitPointType);
    }

    /**
     * Finishes sampling for an exit call, applying the per-call-graph cap to database calls.
     * Non-database calls are also added to the exit-call summary; database calls are not added
     * here.
     */
    public void collectSampleForExitCallEnd(ICurrentTransactionContext currentTransaction, SnapshotExitCall snapshotExitCall,
                                            TransactionExitPointType exitPointType, CurrentExitCall currentExitCall) {

        Snapshot snapshot = currentTransaction.getSnapshot();
        if (snapshot == null) {
            // Unlike the begin method, a missing snapshot here is logged at warn level before
            // returning.
            logger.warn("In collectSampleForExitCallEnd snapshot is null for ctx " + currentTransaction);
            return;
        }

        boolean exitPointToLimit = isExitPointToLimit(exitPointType);

        // Database calls with nested async calls skip the cap and take the else branch. They are
        // still sampled, but they do not increment the sample count.
        if (exitPointToLimit && (!snapshotExitCall.hasNestedAsyncCalls())) {
            if (snapshot.getExitCallSamplesForCallGraphCount() >= maxJDBCCallSamplesPerCallgraph  &&
                    (!snapshotExitCall.hasNestedAsyncCalls())) {
                // At the cap, nothing is sampled. The summary is instead marked truncated and the
                // count of significant JDBC calls not reported is increased by one.
                snapshot.getExitCallSummary().setDataTruncated(true);
                snapshot.getExitCallSummary().incrementJDBCCallsOfSignificanceNotReported();

            } else {
                // The count rises only when a sample was actually captured. A call too short to
                // sample does not use up the budget.
                boolean sampleCaptured =
                        snapshot.collectSampleForExitCallEnd(snapshotExitCall, currentExitCall);
                if (sampleCaptured) {
                    snapshot.incrementExitCallSamplesForCallGraphCount();
                }
            }
        } else { // Not an exit point of Database
            snapshot.collectSampleForExitCallEnd(snapshotExitCall, currentExitCall);
        }

        // Database calls stop here and are never added to the exit-call list in this method.
        // Non-database calls continue to addToExitCalls.
        if (EntryExitPointTypeUtils.isDatabaseType(exitPointType)) {
            return;
        }

        snapshot.getExitCallSummary().addToExitCalls(snapshotExitCall);
    }

    /**
     * Adds an exit call to the summary without any sampling. With no snapshot it warns and
     * returns.
     */
    public void addExitCall(ICurrentTransactionContext currentTransaction, SnapshotExitCall snapshotExitCall) {
        Snapshot snapshot = currentTransaction.getSnapshot();
        if (snapshot == null) {
            logger.warn("In addExitCall snapshot is null for ctx " + currentTransaction);
            return;
        }
        snapshot.getExitCallSummary().addToExitCalls(snapshotExitCall);
    }

    /**
     * The fast path logs a missing snapshot only at debug level, and the message text is shared
     * with addExitCall. The time taken is passed to the summary along with the call.
     */
    public void addTurboExitCall(ICurrentTransactionContext currentTransaction, SnapshotExitCall snapshotExitCall, int timeTaken) {
        Snapshot snapshot = currentTransaction.getSnapshot();
        if (snapshot == null) {
            if(logger.isDebugEnabled()) {
                logger.debug("In addExitCall snapshot is null for ctx " + currentTransaction);
            }
            return;
        }
        snapshot.getExitCallSummary().addTurboExitCall(snapshotExitCall, timeTaken);
    }

    /**
     * The outer map's values are maps of SnapshotExitCall. The whole structure is handed to the
     * summary, which merges it.
     */
    public void addSQLExitCalls(ICurrentTransactionContext currentTransaction,
                                Map<String, Map<String, SnapshotExitCall>> queries) {
        Snapshot snapshot = currentTransaction.getSnapshot();
        if (snapshot == null) {
            logger.warn("In addExitCall snapshot is null for ctx " + currentTransaction);
            return;
        }
        snapshot.getExitCallSummary().addSQLExitCalls(queries);
    }

    /**
     * Pausing and resuming both tolerate a transaction without a snapshot by doing nothing.
     */
    public void pauseSnapshot(ICurrentTransactionContext transactionContext) {
        Snapshot snapshot = transactionContext.getSnapshot();
        if (snapshot != null) {
            snapshot.pauseCallStackSampling();
        }
    }

    public void resumeSnapshot(ICurrentTransactionContext transactionContext) {
        Snapshot snapshot = transactionContext.getSnapshot();
        if (snapshot != null) {
            snapshot.resumeSampling();
        }
    }

    /**
     * Applies one runtime property change. The booleans and a few specially handled ints come
     * first. Every other name is parsed as an integer and rejected if negative. The property
     * observers are notified at the end, including for unknown names, but not when a value is
     * rejected.
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        logger.info("Reset " + propertyName + " with new value " + newPropertyValue);
        if (propertyName.equals("adaptive-callgraph-granularity")) {
            // Boolean.parseBoolean yields false for anything other than "true" in any case. Unlike
            // the branches below, which keep the current value on bad input, an unparseable value
            // here turns adaptive sampling off.
            this.adaptiveCallSampling = Boolean.parseBoolean(newPropertyValue);
        } else if (propertyName.equals("enable-sample-for-saved-exit-calls")) {
            enableSampleForSavedExitCalls =
                    StringOperations.safeParseBoolean(newPropertyValue, enableSampleForSavedExitCalls);
        } else if (propertyName.equals("enable-info-point-data-in-snapshots")) {
            enableInfoPointDataInSnapshots =
                    StringOperations.safeParseBoolean(newPropertyValue, enableInfoPointDataInSnapshots);
        } else if (propertyName.equals("enable-jvm-thread-contention-monitoring")) {
                handleThreadContentionProperty(newPropertyValue);
        } else if (propertyName.equals("agentFilteringEnabled")) {
            // Same three-way parse as in configure, using the stored ordinal as the fallback.
            agentFilteringEnabled = EnumHelper.getOrdinal(TransactionSnapshotPropertyHelper.get3WayConfigValue(newPropertyValue, EnumHelper.getValues(Config3WayValue.class)[agentFilteringEnabled]));
        } else if (propertyName.equals("should-optimize-custom-activity-handoff-for-sampling")) {
            shouldOptimizeCustomActivityHandOffCallForSampling =
                    StringOperations.safeParseBoolean(newPropertyValue, shouldOptimizeCustomActivityHandOffCallForSampling);
        } else if(propertyName.equals("use-pre-3.6-style-snapshots")) {
            // This flag is not stored. An unparseable value becomes false and is handed straight
            // to the policy handler to switch snapshot style.
            boolean usePre3Dot6StyleSnapshots = StringOperations.safeParseBoolean(newPropertyValue, false);
            snapshotPolicyhandler.switchSnapshotStyle(usePre3Dot6StyleSnapshots);
        } else if (propertyName.equals("extended-cpu-time-capture-enabled")) {
            extendedCpuTimeCaptureEnabled = StringOperations.safeParseBoolean(newPropertyValue, extendedCpuTimeCaptureEnabled);
        } else  if (propertyName.equals("capture-spring-bean-names")) {
            captureSpringBeanNames = StringOperations.safeParseBoolean(newPropertyValue, captureSpringBeanNames);
        } else if (propertyName.equals("capture-query-parameters")) {
            captureQueryParam = StringOperations.safeParseBoolean(newPropertyValue, captureQueryParam);
        }  else if (propertyName.equals("enable-contention-tracking")) {
            this.enableContentionTracking = StringOperations.safeParseBoolean(newPropertyValue, enableContentionTracking);
            // The sampler's static flag must follow the field. See configure.
            CoalescedCallStackSampler.setContentionTracking(enableContentionTracking);
        } else if (propertyName.equals("enable-agent-object-monitor")) {
            boolean newShouldMonitorLeak =
                    StringOperations.safeParseBoolean(newPropertyValue, shouldMonitorLeak);
            // Starts or stops the object monitor only on a real transition, so repeating the same
            // value never restarts it.
            if(shouldMonitorLeak != newShouldMonitorLeak){
                shouldMonitorLeak = newShouldMonitorLeak;
                if(shouldMonitorLeak)
                    ObjectMonitor.getInstance().startMonitoring();
                else
                    ObjectMonitor.getInstance().stopMonitoring();

                logger.info(String.format("Agent object monitoring is %s", shouldMonitorLeak ? "enabled" : "disabled"));
            }
        } else if (propertyName.equals("coaleced-cg-gen-trylock-bound-micro-sec")) {
            int newCallStackSamplerTryLockBoundMicroSec =
                    StringOperations.safeParseInteger(newPropertyValue, callStackSamplerTryLockBoundMicroSec);
            // Logs only when the bound actually changes. The samplers read it through
            // getCallStackSamplerTryLockBoundMicroSec.
            if(callStackSamplerTryLockBoundMicroSec != newCallStackSamplerTryLockBoundMicroSec) {
                callStackSamplerTryLockBoundMicroSec = newCallStackSamplerTryLockBoundMicroSec;
                logger.info(String.format("CallStackSampler TryLock bounds in Micro Sec: %d", callStackSamplerTryLockBoundMicroSec));
            }
        } else if(propertyName.equals("snapshot-info-provider-mbean-detailed")) {
            infoProviderDetailMode =
                    StringOperations.safeParseBoolean(newPropertyValue, infoProviderDetailMode);
            // The provider is null if allServicesStarted has not run or the MBean is disabled. The
            // mode is then only stored and is applied if a provider is created later.
            if(infoProvider != null) {
                infoProvider.setDetailMode(infoProviderDetailMode);
            }
        } else if (propertyName.equals("snapshot-call-stack-sampler-lock-timeout")) {
            callStackSamplerLockTimeout = StringOperations.safeParseInteger(newPropertyValue, callStackSamplerLockTimeout);
        } else {
            // Every remaining property is an integer. A negative result is logged and the method
            // returns before any field changes or observers are notified.
            int val = StringOperations.safeParseInteger(newPropertyValue);
            if (val < 0) {
                logger.warn("Invalid input value " + propertyName + ", " + newPropertyValue);
                return;
            }
            if (propertyName.equals("max-concurrent-snapshots")) {
                maxConcurrentSnapshots = val;
            } else if (propertyName.equals("max-snapshots-per-minute")) {
                maxSnapshotsPerMinute.set(val);
            } else if (propertyName.equals("max-snapshots-per-id-per-minute")) {
                maxSnapshotsPerIdPerMinute.set(val);
            } else if (propertyName.equals("max-error-snapshots-per-minute")) {
                // While dev mode is on, the new value goes into the saved copy. Example: setting 8
                // in dev mode leaves the live limit at Integer.MAX_VALUE, and turning dev mode off
                // restores 8.
                if (savedSnapshotConstraints != null) {
                    savedSnapshotConstraints.setMaxErrorSnapshotsPerMinute(val);
                } else {
                    maxErrorSnapshotsPerMinute.set(val);
                }
            } else if (propertyName.equals("max-error-traces-per-minute")) {
                maxErrorTracesPerMinute.set(val);
            } else if (propertyName.equals("max-originating-concurrent-snapshots")) {
                maxOriginatingConcurrentSnapshots = val;
            } else if (propertyName.equals("max-continuing-concurrent-snapshots")) {
                maxContinuingConcurrentSnapshots = val;
            } else if (propertyName.equals("max-continuing-snapshots-per-minute")) {
                maxContinuingSnapshotsPerMinute = val;
            } else if (propertyName.equals("max-originating-snapshots-per-minute")) {
                maxOriginatingSnapshotsPerMinute = val;
            } else if (propertyName.equals("max-forced-snapshots-per-minute")) {
                maxForcedSnapshotsPerMinute = val;
            } else if (propertyName.equals("cg-load-sub-second")) {
                // Same dev-mode routing as the error-snapshot limit. cg-load-minute and
                // min-duration-for-jdbc-call-in-ms below follow it too.
                if (savedSnapshotConstraints != null) {
                    savedSnapshotConstraints.setMaxSamplesPerHalfSecond(val);
                } else {
                    maxSamplesPerHalfSecond = val;
                }
            } else if (propertyName.equals("cg-load-minute")) {
                if (savedSnapshotConstraints != null) {
                    savedSnapshotConstraints.setMaxSamplesPerMinute(val);
                } else {
                    maxSamplesPerMinute = val;
                }
            } else if (propertyName.equals("max-jdbc-calls-per-snapshot")) {
                maxJDBCCallsPerSnapshot = val;
            } else if (propertyName.equals("max-jdbc-calls-per-callgraph")) {
                maxJDBCCallSamplesPerCallgraph = val;
            } else if (propertyName.equals("max-callsample-queue-length")) {
                maxCallSampleQueueLength = val;
            } else if (propertyName.equals("min-duration-for-jdbc-call-in-ms")) {
                if (savedSnapshotConstraints != null) {
                    savedSnapshotConstraints.setMinDurationForJDBCCallSample(val);
                } else {
                    minDurationForJDBCCallSample = val;
                }
            } else if (propertyName.equals("callsample-threadpool-size")) {
                callSamplerThreadPoolSize = val;
            } else if (propertyName.equals("callsample-processor-threadpool-size")) {
                callSampleProcessorThreadPoolSize = val;
            } else if (propertyName.equals("callsample-processor-interval")) {
                callSampleProcessorInterval = val;
            } else if (propertyName.equals("min-duration-for-exit-call-save-in-ms")) {
                minDurationForExitCallSave = val;
            } else if (propertyName.equals("max-exit-calls-per-snapshot")) {
                maxExitCalls = val;
            } else if (propertyName.equals("max-custom-activity-handoffs-per-snapshot")) {
                maxCustomActivityHandOffs = val;
            } else if (propertyName.equals("min-duration-activity-handoff-call-sample")) {
                minDurationForCustomActivityHandOffCallSample = val;
            } else if (propertyName.equals("min-jdbc-summary-time")) {
                minJdbcSummaryTime = val;
            } else if (propertyName.equals("min-jdbc-summary-count")) {
                minJdbcSummaryCount = val;
            } else if (propertyName.equals("adaptive-sampling-snapshot-threshold")) {
                adaptiveSamplingSnapshotThreshold = val;
            } else if (propertyName.equals("max-call-elements-per-snapshot")) {
                maxCallElementsPerSnapshot = val;
            } else if (propertyName.equals("max-snapshot-hold-time-in-ms")) {
                maxSnapshotHoldTimeInMs = val;
            } else if (propertyName.equals("delay-before-sampling-starts-mins")) {
                delayBeforeSamplingStartsMins.set(val);
            } else if (propertyName.equals("max-nested-async-calls-inside-custom-exits")) {
                maxNestedAsyncCallsInsideCustomExits = val;
            } else if(propertyName.equals("agent-object-monitor-max-pool-size")){
                maxThreadPoolQueueSize = val;
            } else {
                // The message is logged, but the observers are still notified below.
                logger.info("Unknown property name [" + propertyName + "], failed to set value.");
            }
        }

        //Update all observers
        propertyChangeObservable.notifyObservers();
    }

    /**
     * Reporting is turned off first, then the shared static resolved-call and call-element caches
     * are emptied. hotEnable only re-enables reporting and does not rebuild the caches.
     */
    public void hotDisable() {
        // Disable snapshot reporting
        snapshotPolicyhandler.disableSnapshotReporting();

        // must clear resolved call cache and call element cache
        ResolvedCallCache.clear();
        CallElementCache.clear();
    }

    public void hotEnable() {
        snapshotPolicyhandler.enableSnapshotReporting();
    }

    /**
     * Returns the configured minimum unless it equals the default of 10, in which case the policy
     * handler's filtering config decides. Example: 25 returns 25; 10 returns
     * getMinDurationForJDBCCalls(); in dev mode, Integer.MIN_VALUE is returned directly.
     */
    public int getAppropriateMinDurationForJDBCCallSample() {
        if (minDurationForJDBCCallSample != 10) {
            return minDurationForJDBCCallSample;
        } else {
            return snapshotPolicyhandler.getCallGraphFilteringConfig().getMinDurationForJDBCCalls();
        }
    }

    @Override
    public void setIsCapacityReached(boolean value) {
        snapshotPolicyhandler.setIsCapacityReached(value);
    }

    @Override
    public void sendSnapshotDebugEvent() {
        snapshotPolicyhandler.sendSnapshotDebugEvent();
    }

    @Override
    public boolean isDiagSessionActiveForBT(long btID) {
        return snapshotPolicyhandler.isDiagSessionActiveForBT(btID);
    }

    /**
     * Flushing asks the policy handler to process pending snapshots and send them.
     */
    @Override
    public void flush() {
        snapshotPolicyhandler.processSnapshotsAndSend();
    }
    
    /**
     * Observers are kept in the shared static observable and are called after each configure pass
     * and each property change that is not rejected.
     */
    public static void registerPropertyChangeObserver(Observer observer) {
        propertyChangeObservable.addObserver(observer);
    }

    @Override
    public void defineNewPolicy(ISnapshotPolicy newPolicy) {
        this.snapshotPolicyhandler.defineNewPolicy(newPolicy);
    }

    @Override
    public void removePolicy(ISnapshotPolicy policy) {
        this.snapshotPolicyhandler.removePolicy(policy);
    }

    /**
     * Synchronized so that two dev-mode switches cannot interleave saving and restoring.
     * Notifications whose argument is not an ADBoolean are ignored.
     */
    @Override
    public synchronized void update(Observable observable, Object o) {
        // Check if its for changing the dev mode settings
        if(o instanceof ADBoolean) {
            boolean devModeEnabled = ((ADBoolean) o).get();

            logger.info(String.format("dev mode set to %s", Boolean.toString(devModeEnabled)));

            if (devModeEnabled) {
                // The current values must be saved before clearConstraints overwrites them. Two
                // enable notifications without a disable in between would save the already-cleared
                // values, and a later restore would keep the limits lifted.
                savedSnapshotConstraints = new SavedSnapshotConstraints();
                clearConstraints();
            } else if (savedSnapshotConstraints != null) {
                savedSnapshotConstraints.restore();
                savedSnapshotConstraints = null;
            }
        }
    }

    /**
     * Lifts the five dev-mode limits: both sample caps and the error-snapshot limit go to
     * Integer.MAX_VALUE, the JDBC minimum goes to Integer.MIN_VALUE, and extended CPU capture is
     * turned on. The other limits, such as error traces per minute, keep their values.
     */
    protected void clearConstraints() {
        maxErrorSnapshotsPerMinute = new AgentAtomicIntegerImpl(Integer.MAX_VALUE);
        minDurationForJDBCCallSample = Integer.MIN_VALUE;
        maxSamplesPerHalfSecond = Integer.MAX_VALUE;
        maxSamplesPerMinute = Integer.MAX_VALUE;
        extendedCpuTimeCaptureEnabled = true;
    }

    /**
     * Swaps the policy handler after construction. Every delegating method uses whichever handler
     * is set at the time of the call.
     */
    protected void setSnapshotPolicyHandler(SnapshotPolicyHandler snapshotPolicyHandler) {
        this.snapshotPolicyhandler = snapshotPolicyHandler;
    }

    /**
     * Setting a non-null copy here makes servicePropertyChanged route the dev-mode-controlled
     * values into it, just as update() does.
     */
    protected void setSavedSnapshotConstraints (SavedSnapshotConstraints savedSnapshotConstraints) {
        this.savedSnapshotConstraints = savedSnapshotConstraints;
    }

    protected void setInfoProvider(ISnapshotInfoProvider infoProvider) {
        this.infoProvider = infoProvider;
    }

    /**
     * Converts the stored ordinal back into the enum by indexing the values array.
     */
    public Config3WayValue isAgentFilteringEnabled() {
        return EnumHelper.getValues(Config3WayValue.class)[agentFilteringEnabled];
    }

    public static boolean isCaptureQueryParam() {
        return captureQueryParam;
    }

    @Override
    public boolean isCaptureSpringBeanNames() {
        return captureSpringBeanNames;
    }

    @Override
    public void setCaptureSpringBeanNames(boolean captureSpringBeanNames) {
        this.captureSpringBeanNames = captureSpringBeanNames;
    }

    /**
     * Always false, whatever the configuration says.
     */
    public boolean isEnableHotspotSnapshots() {
        return false;
    }

    @Override
    public boolean isEnableInfoPointDataInSnapshots() {
        return enableInfoPointDataInSnapshots;
    }

    @Override
    public boolean isEnableSampleForSavedExitCalls() {
        return enableSampleForSavedExitCalls;
    }

    public static boolean isExtendedCpuTimeCaptureEnabled() {
        return extendedCpuTimeCaptureEnabled;
    }

    @Override
    public boolean isShouldMonitorLeak() {
        return shouldMonitorLeak;
    }

    @Override
    public boolean isShouldOptimizeCustomActivityHandOffCallForSampling() {
        return shouldOptimizeCustomActivityHandOffCallForSampling;
    }

    @Override
    public int getAdaptiveSamplingSnapshotThreshold() {
        return adaptiveSamplingSnapshotThreshold;
    }

    @Override
    public int getCallSampleProcessorInterval() {
        return callSampleProcessorInterval;
    }

    @Override
    public int getCallStackSamplerLockTimeout() {
        return callStackSamplerLockTimeout;
    }

    @Override
    public int getCallStackSamplerTryLockBoundMicroSec() {
        return callStackSamplerTryLockBoundMicroSec;
    }

    @Override
    public ISnapshotInfoProvider getInfoProvider() {
        return infoProvider;
    }

    @Override
    public int getMaxCallElementsPerSnapshot() {

        return maxCallElementsPerSnapshot;
    }

    @Override
    public int getMaxCallSampleQueueLength() {
        return maxCallSampleQueueLength;
    }

    @Override
    public int getMaxConcurrentSnapshots() {
        return maxConcurrentSnapshots;
    }

    @Override
    public int getMaxContinuingConcurrentSnapshots() {
        return maxContinuingConcurrentSnapshots;
    }

    @Override
    public int getMaxContinuingSnapshotsPerMinute() {
        return maxContinuingSnapshotsPerMinute;
    }

    @Override
    public int getMaxCustomActivityHandOffs() {
        return maxCustomActivityHandOffs;
    }

    /**
     * Returns the live atomic object. In dev mode the object is replaced, so callers should fetch
     * it again rather than cache it.
     */
    public static IAgentAtomicInteger getMaxErrorSnapshotsPerMinute() {
        return maxErrorSnapshotsPerMinute;
    }

    public static IAgentAtomicInteger getMaxErrorTracesPerMinute() {
        return maxErrorTracesPerMinute;
    }

    @Override
    public int getMaxExitCalls() {
        return maxExitCalls;
    }

    @Override
    public int getMaxForcedSnapshotsPerMinute() {
        return maxForcedSnapshotsPerMinute;
    }

    @Override
    public int getMaxJDBCCallSamplesPerCallgraph() {
        return maxJDBCCallSamplesPerCallgraph;
    }

    public static IAgentAtomicInteger getMaxSnapshotsPerMinute() {
        return maxSnapshotsPerMinute;
    }

    public static IAgentAtomicInteger getMaxSnapshotsPerIdPerMinute() {
        return maxSnapshotsPerIdPerMinute;
    }

    @Override
    public int getMaxThreadPoolQueueSize() {
        return maxThreadPoolQueueSize;
    }

    @Override
    public int getMaxJDBCCallsPerSnapshot() {
        return maxJDBCCallsPerSnapshot;
    }

    @Override
    public int getMaxNestedAsyncCallsInsideCustomExits() {
        return maxNestedAsyncCallsInsideCustomExits;
    }

    @Override
    public int getMaxOriginatingConcurrentSnapshots() {
        return maxOriginatingConcurrentSnapshots;
    }

    /**
     * These static getters read the volatile fields directly, so during dev mode they return the
     * lifted values.
     */
    public static int getMaxSamplesPerHalfSecond() {
        return maxSamplesPerHalfSecond;
    }

    public static int getMaxSamplesPerMinute() {
        return maxSamplesPerMinute;
    }

    @Override
    public int getMaxSnapshotHoldTimeInMs() {
        return maxSnapshotHoldTimeInMs;
    }

    @Override
    public int getMinDurationForCustomActivityHandOffCallSample() {
        return minDurationForCustomActivityHandOffCallSample;
    }

    @Override
    public int getMinDurationForExitCallSave() {
        return minDurationForExitCallSave;
    }

    public static int getMinDurationForJDBCCallSample() {
        return minDurationForJDBCCallSample;
    }

    @Override
    public int getMinJdbcSummaryCount() {
        return minJdbcSummaryCount;
    }

    @Override
    public int getMinJdbcSummaryTime() {
        return minJdbcSummaryTime;
    }

    @Override
    public IAgentAtomicInteger getDelayBeforeSamplingStartsMins() {
        return delayBeforeSamplingStartsMins;
    }

    @Override
    public boolean isEnableContentionTracking() {
        return enableContentionTracking;
    }

    /**
     * The annotation's default of 500 matches the field initializer. The setter writes the field
     * without the negative check that servicePropertyChanged applies.
     */
    @NodeProperty(key = "max-jdbc-calls-per-snapshot", description = "Maximum JDBC Calls collected per snapshot", defaultValue = "500")
    public void setMaxJDBCCallsPerSnapshot(int newValue) {
        maxJDBCCallsPerSnapshot = newValue;
    }

    /**
     * The default of 50 matches the field initializer. No range check is applied here.
     */
    @NodeProperty(key="min-duration-for-exit-call-save-in-ms", defaultValue = "50",
            description = "Minimum exit call duration for which a call stack sample will be collected")
    public void setMinDurationForExitCallSave(int minDurationForExitCallSave) {
        this.minDurationForExitCallSave = minDurationForExitCallSave;
    }

    /**
     * Static because the field is static. A value of 10 makes
     * getAppropriateMinDurationForJDBCCallSample defer to the policy handler. The write ignores
     * dev mode, so a later restore overwrites it.
     */
    @NodeProperty(key="min-duration-for-jdbc-call-in-ms", defaultValue = "10",
            description = "Minimum exit call duration for which a jdbc call stack sample will be collected")
    public static void setMinDurationForJDBCCallSample(int value) {
        minDurationForJDBCCallSample = value;
    }

}
