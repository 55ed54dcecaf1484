/*
 * Declares the services a runtime-specific delegate supplies to the agent kernel, on top of
 * IAgentDelegateBase. Some methods are factories that build trackers, counters, monitors and
 * performance holders from collaborators the caller passes in. Others are notification hooks for
 * changes such as time skew, agent identity, channel state and reset, or setters that configure
 * error monitoring, log archives and snapshot handling. The rest are queries for values such as
 * process name, agent type and overflow types. The interface holds no state and fixes no call
 * order; each implementation decides both.
 */
package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.controller.AppAgentControllerTimeSkewHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentDelegateBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelState;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.ISnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PercentileMethodProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.SlowAndStallRequestMonitor;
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
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.logcapture.LogCompressor;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Map;

public interface IAgentDelegate extends IAgentDelegateBase
{
    String getProcessName();

    /**
     * Receives the skew handler itself rather than a skew value, so an implementation reads what
     * it needs from it.
     */
    void notifySkewChange(AppAgentControllerTimeSkewHandler timeSkewHandler);

    /**
     * The boolean tells the tracker whether the license check interval comes from the controller;
     * the other arguments are the executor, reporter and services it is built on.
     */
    ISnapshotCountTracker createSnapshotCountTracker(IAgentScheduledExecutorService executor, RequestSegmentDataReporter rsdReporter,
                                                     ITransactionSnapshotService transactionSnapshotService, IEventGenerationService eventGenerationService,
                                                     boolean isLicenseCheckIntervalFromController);

    void setSnapshotPolicyHandler(SnapshotPolicyHandler snapshotPolicyHandler);

    /**
     * Delivers the new account id, application id and application name together in one call.
     */
    void notifyAgentIdentityChange(long accountId, long applicationId, String applicationName);

    /**
     * The caller supplies the logger to use along with the new channel state.
     */
    void notifyStateChange(IConfigurationChannelState configurationChannelState, IADLogger logger);

    void notifyRESETCommand();

    void setStateToDisabled();

    RequestCounter createRequestCounter(RequestCounter.Type type);

    void notifyTxInfoChange();

    void notifyBackendInfoChange();

    /**
     * Keyed by counter type, with one String value per type.
     */
    void setBTPerfCounters(Map<BTPerformanceCounterType, String> btPerformanceCounterTypeStringMap);

    void configureErrorMonitor(ErrorConfiguration errorConfiguration, IADLogger logger);

    void setNewAsyncCorrelation(boolean isAsyncCorrelation);

    /**
     * Takes the source paths, a compressor, a target jar file and a FileFilter applied to the
     * files.
     */
    void configureLogArchives(File[] paths, LogCompressor compressor, File targetJarFile, FileFilter filter);

    /**
     * Builds a monitor wired to the given executor, interval, threshold calculator, config
     * manager, snapshot and event services and stale-context observer.
     */
    SlowAndStallRequestMonitor createSlowAndStallMonitor(IAgentScheduledExecutorService executor, int taskIntervalSeconds,
                                                         IBTThresholdCalculator btThresholdCalculator, IConfigManager configManager,
                                                         ITransactionSnapshotService transactionSnapshotService, IEventGenerationService eventGenerationService,
                                                         IStaleCtcObserver staleCtcObserver);

    BTPerformanceCounter createAdditionalBTPerfCounters(List<ComponentLink> componentLinks);

    /**
     * Overload without an ExitPointDelegateContainer; the next overload takes the same arguments
     * plus that container.
     */
    void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> dispatchingEntryPoints, IExitPointDelegate[] extraExitPoints, ADConcurrentHashMap<String, IExitPointDelegate> dispatchingExitPoints,

                       ITransactionMonitor transactionMonitor, EntryPointDelegateContainer uberEntryPointDelegate);

    /**
     * Same as the previous overload, with an exit point container placed before the entry point
     * container.
     */
    void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> dispatchingEntryPoints, IExitPointDelegate[] extraExitPoints, ADConcurrentHashMap<String, IExitPointDelegate> dispatchingExitPoints,

                       ITransactionMonitor transactionMonitor, ExitPointDelegateContainer uberExitPointDelegate, EntryPointDelegateContainer uberEntryPointDelegate);

    /**
     * Overload without a period; the next overload takes a long period as its second argument.
     */
    BTPerformanceDataHolder createBTPerfDataHolder(IMetricReporterFactory metricReporterFactory, IConfigurationChannel configurationChannel,
                                                   PercentileMethodProperty percentileMethodProp);

    BTPerformanceDataHolder createBTPerfDataHolder(IMetricReporterFactory metricReporterFactory, long period, IConfigurationChannel configurationChannel,
                                                   PercentileMethodProperty percentileMethodProp);

    AgentType getAgentType();

    BusinessTransactionType getOverflowBTType();

    String getOverflowEntryPointType();

    boolean shouldWatchLogFile();

    /**
     * Takes both the tracker and the transaction context whose snapshot is being ended.
     */
    void markSnapshotEnded(ISnapshotCountTracker snapshotCountTracker, ICurrentTransactionContext currentTransactionContext);

    Thread getOwnerThread(ICurrentTransactionContext currentTransactionContext);

    String getDefaultMessageForThread();

    /**
     * Takes the request segment data and the snapshot together in one call.
     */
    void setDiagSessionGUID(RequestSegmentData requestSegmentData, Snapshot snapshot);

    TransactionExitPointType getDatabaseExitTypeName();
}
