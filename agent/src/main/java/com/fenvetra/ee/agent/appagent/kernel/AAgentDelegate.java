/*
 * Supplies the default behaviour each concrete agent delegate inherits: most notification and
 * setup hooks do nothing, and the factory methods build the standard snapshot tracker, request
 * counter, BT performance data holder and slow/stall monitor from the arguments they are given.
 * Subclasses must implement getOwnerThread and getDefaultMessageForThread, and override only what
 * differs for their agent type. getAgentDescription derives its text from getAgentType, so
 * overriding getAgentType also changes the description. Two methods reach outside the instance:
 * configureErrorMonitor configures the error monitor obtained from TransactionMonitoringService,
 * and setNewAsyncCorrelation writes a static flag on that same service, so its effect is
 * process-wide.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.controller.AppAgentControllerTimeSkewHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelState;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.ISnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.Pre3Dot6SnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.SnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PercentileMethodProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.SlowAndStallRequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IStaleCtcObserver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.logcapture.LogCompressor;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Map;

/**
 * Abstract because the two thread-related methods have no default; everything else is a base that
 * subclasses may override piece by piece.
 */
public abstract class AAgentDelegate implements IAgentDelegate {

    public AAgentDelegate() {
    }

    /**
     * Returns false by default; a subclass returns true to report the transformer as disabled.
     */
    public boolean isTranformerDisabled() {
        return false;
    }

    @Override
    public ISnapshotCountTracker createSnapshotCountTracker(IAgentScheduledExecutorService agentScheduler, RequestSegmentDataReporter rsdReporter, 
            ITransactionSnapshotService snapshotService,  IEventGenerationService eventGenerationService,
            boolean isPre3Dot6Enabled) {
        // The caller's flag picks the tracker: true builds a Pre3Dot6SnapshotCountTracker, false
        // the current SnapshotCountTracker, and both receive the same four collaborators
        // unchanged.
        if(isPre3Dot6Enabled) {
            return new Pre3Dot6SnapshotCountTracker(agentScheduler, rsdReporter, snapshotService, eventGenerationService);
        }
        return new SnapshotCountTracker(agentScheduler, rsdReporter, snapshotService, eventGenerationService);
    }
    
    @Override
    public RequestCounter createRequestCounter(RequestCounter.Type type) {
        // A new counter is built on every call, so each caller owns its instance and nothing is
        // shared between calls.
        return new RequestCounter(type);
    }

    /**
     * Both initDelegates overloads leave the passed maps, array and containers untouched here; a
     * subclass that registers entry or exit point delegates fills them in its override, and the
     * second overload differs only by also receiving an ExitPointDelegateContainer.
     */
    @Override
    public void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates,
            IExitPointDelegate[] exitPointDelegates,
            ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates,
            ITransactionMonitor txMonitor,
            EntryPointDelegateContainer entryPointDelegateContainer) {
        // NOP by default
    }

    @Override
    public void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates,
            IExitPointDelegate[] exitPointDelegates,
            ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates,
            ITransactionMonitor txMonitor, ExitPointDelegateContainer delegateContainer,
            EntryPointDelegateContainer entryPointDelegateContainer) {
        // NOP by default
    }

    @Override
    public void setSnapshotPolicyHandler(SnapshotPolicyHandler snapshotPolicyHandler) {
        // NOP
    }


    /**
     * Ignored by default, like the other notify hooks that follow; a subclass overrides only the
     * notifications its agent must react to.
     */
    @Override
    public void notifyAgentIdentityChange(long nodeID, long componentID, String applicationID) {
        // NOP
    }

    @Override
    public void notifyTxInfoChange() {
        // NOP
    }

    @Override
    public void notifyBackendInfoChange() {
        // NOP
    }

    @Override
    public void notifyRESETCommand() {

    }

    @Override
    public void setDiagSessionGUID(RequestSegmentData rsd, Snapshot snapshot) {

    }

    @Override
    public void notifySkewChange(AppAgentControllerTimeSkewHandler timeSkewHandler) {

    }
    
    /**
     * The component ID is read from the configuration channel at call time, so configChannel must
     * be non-null here; this overload leaves out the registered-BT argument.
     */
    public BTPerformanceDataHolder createBTPerfDataHolder(IMetricReporterFactory aggregatorFactory,
                                                          IConfigurationChannel configChannel,
                                                          PercentileMethodProperty percentileMethodProperty) {
        return new BTPerformanceDataHolder(configChannel.getComponentID(),aggregatorFactory,
                percentileMethodProperty);
    }

    /**
     * Same as the overload above, but also forwards registeredBT to the holder constructor.
     */
    public BTPerformanceDataHolder createBTPerfDataHolder(IMetricReporterFactory aggregatorFactory, long registeredBT,
                                                          IConfigurationChannel configChannel,
                                                          PercentileMethodProperty percentileMethodProperty) {
        return new BTPerformanceDataHolder(configChannel.getComponentID(), aggregatorFactory, registeredBT,
                percentileMethodProperty);
    }

    /**
     * Exit type the base reports for database calls; an overriding delegate can report another
     * TransactionExitPointType.
     */
    public TransactionExitPointType getDatabaseExitTypeName() {
        return TransactionExitPointType.JDBC;
    }

    /**
     * Empty by default; priorState and the logger are there for subclasses that react to a
     * configuration channel state transition.
     */
    public void notifyStateChange(IConfigurationChannelState priorState,
                                  IADLogger logger) {

    }

    @Override
    public void setStateToDisabled() {

    }

    @Override
    public String getProcessName() {
        // Generic process label, used unless a subclass names its process differently.
        return "Application Server JVM";
    }

    @Override
    public abstract Thread getOwnerThread(ICurrentTransactionContext txContext);

    @Override
    public abstract String getDefaultMessageForThread();

    /**
     * Extension point for an agent delegate to do additional marking when a snapshot has ended.
     */
    @Override
    public void markSnapshotEnded(ISnapshotCountTracker snapshotTracker, ICurrentTransactionContext txContext) {
        // default no-op
    }
    
    public void configureErrorMonitor(ErrorConfiguration errorConfig, IADLogger logger) {
        // A null configuration is ignored, leaving the error monitor's current settings in place,
        // and the logger is only touched when errorConfig is non-null.
        if (errorConfig != null){
            // The monitor comes through the static TransactionMonitoringService accessor, so the
            // update goes to the monitor that service holds, not to any state on this delegate.
            ErrorMonitor errorMonitor = TransactionMonitoringService.getTransactionMonitor().getErrorMonitor();
            errorMonitor.configure(errorConfig);
            // The level check skips building the concatenated message when tracing is off.
            if (logger.isTraceEnabled()) {
                logger.trace("Error Configuration updated to " + errorConfig);
            }
        }
    }
    
    public AgentType getAgentType() {
        // Default type lookup; getAgentDescription depends on this, so a subclass that overrides
        // it also changes its description.
        return AgentInstallManagerHelper.getAppAgentType();
    }

    /**
     * Adds the agent specific Performance Counters
     * @param perfCounters Map to which the agent specific Performance Counters need to be added
     *
     */
    public void setBTPerfCounters(Map<BTPerformanceCounterType, String> perfCounters) {

        // Map.put replaces any label already stored under a key, so calling this on a pre-filled
        // map overwrites those entries, and a subclass that calls super first can then add or
        // replace labels.
        perfCounters.put(BTPerformanceCounterType.CALLS_PER_MIN, "Calls per Minute");
        perfCounters.put(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, "Average Response Time (ms)");
        perfCounters.put(BTPerformanceCounterType.PERCENTILE_RESPONSE_TIME, "Percentile Response Time (ms)");
        perfCounters.put(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS, "Average Response Time (ns)");
        // The advanced variant shares the plain average's label, so the two are told apart by
        // their key, not by their text.
        perfCounters.put(BTPerformanceCounterType.ADVANCED_AVERAGE_RESPONSE_TIME, "Average Response Time (ms)");
        perfCounters.put(BTPerformanceCounterType.ERRORS_PER_MIN, "Errors per Minute");
        perfCounters.put(BTPerformanceCounterType.INFRASTRUCTURE_ERRORS_PER_MIN, "Infrastructure Errors per Minute");
        perfCounters.put(BTPerformanceCounterType.EXCEPTIONS_PER_MIN, "Exceptions per Minute");
        perfCounters.put(BTPerformanceCounterType.HTTP_ERRORS_PER_MIN, "HTTP Error Codes per Minute");
        perfCounters.put(BTPerformanceCounterType.ERROR_PAGE_REDIRECTS_PER_MIN, "Error Page Redirects per Minute");
        perfCounters.put(BTPerformanceCounterType.TRANSACTIONS_VIOLATING_WARNING_SLA, "Number of Slow Calls");
        perfCounters.put(BTPerformanceCounterType.TRANSACTIONS_VIOLATING_CRITICAL_SLA, "Number of Very Slow Calls");
        perfCounters.put(BTPerformanceCounterType.NUMBER_OF_STALLS, "Stall Count");
        perfCounters.put(BTPerformanceCounterType.AVERAGE_CPU_USED, "Average CPU Used (ms)");
        perfCounters.put(BTPerformanceCounterType.AVERAGE_BLOCK_TIME, "Average Block Time (ms)");
        perfCounters.put(BTPerformanceCounterType.AVERAGE_WAIT_TIME, "Average Wait Time (ms)");
        perfCounters.put(BTPerformanceCounterType.NETWORK_BYTES_READ, "Network I/O Bytes Read");
        perfCounters.put(BTPerformanceCounterType.DISK_BYTES_WRITTEN, "Disk I/O Bytes Written");
        perfCounters.put(BTPerformanceCounterType.NETWORK_BYTES_WRITTEN, "Network I/O Bytes Written");
        perfCounters.put(BTPerformanceCounterType.DISK_BYTES_READ, "Disk I/O Bytes Read");

        perfCounters.put(BTPerformanceCounterType.SHALLOW_SIZE, "Shallow Size");
        perfCounters.put(BTPerformanceCounterType.INSTANCE_COUNT, "Instance Count");
        perfCounters.put(BTPerformanceCounterType.DEEP_SIZE, "Deep Size");
        perfCounters.put(BTPerformanceCounterType.GROWTH_FACTOR, "Growth Factor");
        perfCounters.put(BTPerformanceCounterType.COLLECTION_SIZE, "Collection Size");

        perfCounters.put(BTPerformanceCounterType.CUSTOM_AVERAGE, "");
        perfCounters.put(BTPerformanceCounterType.CUSTOM_SUM, "");

        perfCounters.put(BTPerformanceCounterType.AVERAGE_END_TO_END_LATENCY, "Average End to End Latency (ms)");
        perfCounters.put(BTPerformanceCounterType.NUMBER_OF_SLOW_END_TO_END_MESSAGES, "Number of Slow End to End Messages");
        perfCounters.put(BTPerformanceCounterType.END_TO_END_MESSAGES_RATE, "End to End Messages per Minute");

        perfCounters.put(BTPerformanceCounterType.NORMAL_ART, "Normal Average Response Time (ms)");

        // This label is taken from BusinessTransactionMetrics.CONTENT_LENGTH instead of a literal,
        // so it changes whenever that constant does.
        perfCounters.put(BTPerformanceCounterType.CONTENT_LENGTH, BusinessTransactionMetrics.CONTENT_LENGTH);

        perfCounters.put(BTPerformanceCounterType.TIME_SPENT_OWNING_RESOURCE, "Time Owning Resource");
        perfCounters.put(BTPerformanceCounterType.TIME_SPENT_WAITING_FOR_RESOURCE, "Time Waiting For Resource");

        perfCounters.put(BTPerformanceCounterType.TIME_SPENT_WAITING_FOR_THREAD_POOL, "Time Waiting for Thread Pool");
        perfCounters.put(BTPerformanceCounterType.TIME_SPENT_RUNNING_ON_THREAD_POOL, "Time Running on Thread Pool");
    }

    public BusinessTransactionType getOverflowBTType() {
        // Returns null by default, as does getOverflowEntryPointType below; subclasses return
        // their own overflow types.
        return null;
    }

    public String getOverflowEntryPointType() {
        return null;
    }

    public boolean shouldWatchLogFile() {
        // Defaults to true; a subclass returns false to opt out of watching the log file.
        return true;
    }

    /**
     * Does nothing with the archives, compressor, temp dir or filter; subclasses that manage log
     * archives override it.
     */
    public void configureLogArchives(File[] logArchives, LogCompressor compressor, File tmpDir, FileFilter archiveFileFilter) {

        // NOP in default implementation

    }

    public SlowAndStallRequestMonitor createSlowAndStallMonitor(IAgentScheduledExecutorService agentScheduler,
                                                                int slowRequestThreshold,
                                                                IBTThresholdCalculator btThresholdCalculator,
                                                                IConfigManager configManager,
                                                                ITransactionSnapshotService snapshotService,
                                                                IEventGenerationService eventService,
                                                                IStaleCtcObserver staleCtcObserver) {
        // Every argument is passed straight to the SlowAndStallRequestMonitor constructor; a
        // subclass overrides this to return a differently built monitor.
        return new SlowAndStallRequestMonitor(agentScheduler, slowRequestThreshold, btThresholdCalculator, configManager, snapshotService,
                eventService, staleCtcObserver);
    }

    /**
     * This method does nothing. Should be overriding this if the agent wants to create additional BT perf data, like a BT type perf data
     * @param contextChain - BT context
     * @return BTPerformanceCounter for extra BT performance.
     */
    public BTPerformanceCounter createAdditionalBTPerfCounters(List<ComponentLink> contextChain) {
         return null;
    }

    @Override
    public String getAgentDescription() {
        AgentType agentType = getAgentType();
        // A null type yields the Java label before the switch is reached, since switching on a
        // null enum would throw a NullPointerException.
        if (agentType == null) return "Java Agent";
        switch (agentType) {
                        case DOT_NET_APP_AGENT:
                            return ".NET Agent";
                        case DOT_NET_MACHINE_AGENT:
                            return ".NET Machine Agent";
                        case PHP_APP_AGENT:
                            return "PHP Agent";
                        case PHP_MACHINE_AGENT:
                            return "PHP Machine Agent";
                        case NODEJS_APP_AGENT:
                            return "NodeJS Agent";
                        case PYTHON_APP_AGENT:
                            return "Python Agent";
                        case RUBY_APP_AGENT:
                            return "Ruby Agent";
                        case NODEJS_MACHINE_AGENT:
                            return "NodeJS Machine Agent";
                        case MACHINE_AGENT:
                            return "Machine Agent";
                        // Types with no case above, for example GOLANG_SDK or NATIVE_SDK, also get
                        // the Java label.
                        default:
                            return "Java Agent";
        }
    }

    @Override
    public void setNewAsyncCorrelation(boolean value) {
        // This writes a static field, so the value applies to every user of
        // TransactionMonitoringService in this class loader, not just to this delegate.
        TransactionMonitoringService.useNewAsyncCorrelation = value;
    }
}
