/*
 * Keeps every metric aggregator of one business transaction and routes reported values to them.
 * The central store is a concurrent map from BTPerformanceCounter to IMetricAggregator, and
 * safeGetMetricAggregator is the one place that fills it; that method also copies the most-used
 * aggregators into typed fields so getters can read them without a lookup. Until
 * registerBTCounters supplies a business transaction id, new aggregators are created unregistered.
 * registerBTCounters later registers them with the factory under identifiers built from that id.
 * Exit-call reporting first asks BTExitCallDataHolder for the per-call
 * GeneralPerformanceDataHolder, then records time, errors, socket use, heap allocations and any
 * resource times held on the current exit call. Groups of aggregators are created lazily behind
 * initLock, the object monitor and volatile flags, so each group is built once even when threads
 * race.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PercentileMethodProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.MetricDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ISocketUsageReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AdvancedAverageMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AppMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicReferenceImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.locks.AgentReentrantLockImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicReference;
import com.fenvetra.ee.util.spi.IAgentLock;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds all the performance data for a business transaction
 *
 */
public class BTPerformanceDataHolder {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BTPerformanceDataHolder");
    /**
     * Window applied to the average response time aggregator when safeGetMetricAggregator first
     * caches it; setRequestThreshold can later replace it with a threshold's evaluation minutes.
     */
    public static final int DEFAULT_MOVING_AVERAGE_PERIOD_MINUTES = 30;
    //Permanent Performance Counters
    private final ADConcurrentHashMap<BTPerformanceCounter, IMetricAggregator> performanceData =
            new ADConcurrentHashMap<BTPerformanceCounter, IMetricAggregator>();
    /**
     * Outer key is the resource name and inner key is the metric type string;
     * reportSpecificResourceData fills both levels lazily with putIfAbsent, so concurrent first
     * reports share one inner map.
     */
    private final ConcurrentMap<String, ConcurrentMap<String, IMetricAggregator>> resourcePerformanceData =
            new ADConcurrentHashMap<String, ConcurrentMap<String, IMetricAggregator>>();
    /**
     * Creates unregistered aggregators and registers, looks up or unregisters aggregators by
     * AgentRawMetricIdentifier; every aggregator stored in this holder comes from it.
     */
    private final IMetricReporterFactory aggregatorFactory;
    /**
     * Zero means no business transaction id yet; resource-specific metrics and the percentile
     * aggregator are skipped while the id is not positive, and registerBTCounters or setBtID
     * change it.
     */
    private long btID;
    /**
     * Set only by registerBTCounters; safeGetMetricAggregator reads it to choose between creating
     * an unregistered aggregator and fetching a registered one.
     */
    private boolean btRegistered;
    /**
     * Built in the constructor with a back reference to this holder; every exit-call lookup in
     * this class is delegated to it.
     */
    private final BTExitCallDataHolder btExitCallDataHolder;
    /**
     * Receives the same aggregator factory as this holder and is exposed only through its getter.
     */
    private final BTErrorADDMetricDataHolder btErrorADDMetricDataHolder;
    /**
     * Set from the ADVANCED_AVERAGE_RESPONSE_TIME counter, or overwritten with the EUM response
     * time aggregator by initEUMAggregators; the moving-average getters cast it to
     * AdvancedAverageMetricAggregator.
     */
    private IMetricAggregator avgResponseTimeAggregator;
    /**
     * This field and the aggregator fields that follow are filled only by the type switch in
     * safeGetMetricAggregator, and each stays null until its counter type is first requested.
     */
    private IMetricAggregator errorsPerMinAggregator;
    private IMetricAggregator totalStallsAggregator;
    private IMetricAggregator callsPerMinAggregator;
    private IMetricAggregator slowRequestsAggregator;
    private IMetricAggregator extremelySlowRequestsAggregator;
    private IMetricAggregator normalResponseTimeAggregator;
    private IMetricAggregator eumRenderTimeAggregator;
    private IMetricAggregator eumARTAggregator;
    private IMetricAggregator eumSlowAggregator;
    private IMetricAggregator eumNetworktimeAggregator;
    private IMetricAggregator eumDownloadTimeAggregator;
    private IMetricAggregator eumDownloadSizeAggregator;
    private IMetricAggregator timeSpentOwningResourceAggregator;
    private IMetricAggregator timeSpentWaitingForResourceAggregator;
    private IMetricAggregator timeSpentWaitingForThreadPoolAggregator;
    private IMetricAggregator timeSpentRunningOnAThreadPoolAggregator;
    private IMetricAggregator timeSpentCapturingAnalyticsStackTraceAggregator;
    private IMetricAggregator timeSpentCollectingAnalyticsAutoDataAggregator;
    
    /**
     * Created on demand by getHeapAllocationsAggregator, and only while the heap counter is
     * enabled.
     */
    private IMetricAggregator heapAllocationsAggregator;
    /**
     * These end-to-end latency fields are never requested by code in this class; they are set only
     * when some caller passes a counter of the matching type to safeGetMetricAggregator.
     */
    private IMetricAggregator avgETELatencyAggregator;
    private IMetricAggregator numETETransactions;
    private IMetricAggregator numSlowETELatencyAggregator;
    private IMetricAggregator numVerySlowETELatencyAggregator;
    private IMetricAggregator numStalledETELatencyAggregator;
    /**
     * Created on demand by getContentLengthAggregator, using the caller chain passed on that first
     * call.
     */
    private IMetricAggregator contentLengthAggregator;
    private IMetricAggregator eumVerySlowAggregator;
    private IMetricAggregator hotspotCallCountAggregator;
    private IMetricAggregator hotspotCountAggregator;
    private IMetricAggregator hotspotSnapSentCountAggregator;
    private IMetricAggregator hotspotSnapDropCountAggregator;
    private IMetricAggregator phpMaxRequestMemorySizeAggregator;
    
    /**
     * The six socket fields are created together by initNetworkMetricAggregators the first time
     * any of their getters runs.
     */
    private IMetricAggregator numSocketReadsReporter;
    private IMetricAggregator socketReadTimeReporter;
    private IMetricAggregator numSocketBytesReadReporter;
    private IMetricAggregator numSocketWritesReporter;
    private IMetricAggregator socketWriteTimeReporter;
    private IMetricAggregator numSocketBytesWrittenReporter;
    /**
     * Passed as the first argument of every BTPerformanceCounter built here and as the reporting
     * component to each exit-call lookup.
     */
    private long componentId;
    /**
     * Stored by initAggregators and reused for counters created later (resource, socket, heap,
     * analytics); it is null until initAggregators succeeds, and those later counters are then
     * built with a null chain.
     */
    private List<ComponentLink> callerChain;
    /**
     * Guards the socket aggregator group; it is set true even when creation fails, so a failure is
     * not retried.
     */
    private volatile boolean metricAggregatorsInitialized;
    /**
     * Volatile so the unlocked first check in initResourceAggregators sees a write made under
     * initLock by another thread.
     */
    private volatile boolean resourceAggregatorsInitialized;
    /**
     * Volatile for the double-checked creation in getPercentileAggregatorFoResponseTime;
     * resetPercentileAggregator sets it back to null so the next call rebuilds it.
     */
    private volatile PercentileAggregator percentileAggregatorDelegate;
    private PercentileMethodProperty percentileMethodProperty;
    /**
     * The SLA, the request thresholds and the stall configuration are replaced as whole objects
     * through atomic references, so readers see either the old value or the new one.
     */
    private final IAgentAtomicReference<SLA> sla = new AgentAtomicReferenceImpl<SLA>();
    private final IAgentAtomicReference<BTRequestThresholds> requestThreshold = new AgentAtomicReferenceImpl<BTRequestThresholds>();
    private final IAgentAtomicReference<StallConfiguration> stallConfiguration = new AgentAtomicReferenceImpl<StallConfiguration>();
    /**
     * Set by initAggregators or initEUMAggregators once their counters are created;
     * initAggregators does nothing while it is true, but initEUMAggregators does not check it.
     */
    private volatile boolean initialized = false;
    /**
     * Serialises initAggregators, initEUMAggregators and the resource group's slow path; the
     * socket group and the percentile aggregator use the object monitor instead.
     */
    private final IAgentLock initLock = new AgentReentrantLockImpl();

    /**
     * Initializes the perf data holder without a business transaction id
     *
     * @param componentId
     * @param aggregatorFactory
     */
    public BTPerformanceDataHolder(
            long componentId,
            IMetricReporterFactory aggregatorFactory,
            PercentileMethodProperty percentileMethodProperty) {
        // A zero id skips registration in the other constructor, so counters created afterwards
        // stay unregistered until registerBTCounters is called.
        this(componentId, aggregatorFactory, 0L, percentileMethodProperty);
    }

    /**
     * Initializes the perf data holde for the given business transaction
     *
     * @param componentId
     * @param aggregatorFactory
     * @param btID
     */
    public BTPerformanceDataHolder(long componentId,
                                   IMetricReporterFactory aggregatorFactory, long btID,
                                   PercentileMethodProperty percentileMethodProperty) {
        this.componentId = componentId;
        this.aggregatorFactory = aggregatorFactory;
        this.btID = btID;
        this.percentileMethodProperty = percentileMethodProperty;
        // The exit call holder receives this instance before the constructor has finished, so it
        // must not rely on fields assigned after this point.
        btExitCallDataHolder = new BTExitCallDataHolder(this);
        btErrorADDMetricDataHolder = new BTErrorADDMetricDataHolder(aggregatorFactory);
        // we initialize the aggregators upfront if bt id is available
        if (btID > 0) {
            // The counter map is still empty here, so this only records the id and sets
            // btRegistered; every aggregator created afterwards is registered at once rather than
            // later.
            registerBTCounters(btID);
        }
    }

    /**
     * This method reports data for a particular registered exit call.
     *
     * @param context
     * @param toCompId-               the identifier of the component being called
     * @param type
     * @param exitPointTypeName
     * @param toReportARTAndErrorMetric
     * @param timeTaken
     * @param isError
     * @param isElapsedTimeInNanos
     */
    public void reportRegisteredExitCallData(ICurrentTransactionContext context,
                                             String toCompId, TransactionExitPointType type, String exitPointTypeName, List<ComponentLink> callerChain,
                                             boolean toReportARTAndErrorMetric, int timeTaken, boolean isError, boolean isElapsedTimeInNanos,
                                             ISocketUsageReporter socketUsageReporter, AExitComponent exitComponent, long numHeapAllocations) {
        // Three steps in order: find or create the holder for this registered exit call, report
        // timing, socket and heap data to it, then move the resource times held on the current
        // exit call into it. Lookup and registration failures are logged, not thrown to the
        // caller.
        try {
            GeneralPerformanceDataHolder perfDataHolder =
                    getRegisteredExitCallPerfDataHolder(toCompId, type, callerChain, exitPointTypeName, isElapsedTimeInNanos,
                            exitComponent);
            reportExitCallData(context, perfDataHolder, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos,
                    socketUsageReporter, numHeapAllocations);
            // Runs only after the call's own metrics are reported, so the drained resource times
            // go to the same per-call holder.
            reportResourceTimesForCurrentExitCall(context, perfDataHolder, toCompId, type);
        } catch (MetricOverflowException e) {
            logger.error("Error in reporting backend metrics To [" + toCompId + "], [" + type + "]", e);
        } catch (MetricReporterTypeMismatchException e) {
            logger.error("Error in reporting backend metrics To [" + toCompId + "], [" + type + "]", e);
        }
    }

    /**
     * This method reports data for a particular registered incoming exit call.
     *
     * @param context
     * @param toCompId-               the identifier of the component being called
     * @param type
     * @param exitPointTypeName
     * @param toReportARTAndErrorMetric
     * @param timeTaken
     * @param isError
     * @param isElapsedTimeInNanos
     */
    public void reportRegisteredIncomingExitCallData(ICurrentTransactionContext context,
                                                     String toCompId, TransactionExitPointType type, String exitPointTypeName, List<ComponentLink> callerChain,
                                                     boolean toReportARTAndErrorMetric, int timeTaken, boolean isError, boolean isElapsedTimeInNanos,
                                                     ISocketUsageReporter socketUsageReporter, AExitComponent exitComponent, long numHeapAllocations) {
        try {
            // Same three-step sequence as the outgoing variant; only the holder lookup differs,
            // using the incoming registered call path.
            GeneralPerformanceDataHolder perfDataHolder =
                    getRegisteredIncomingExitCallPerfDataHolder(toCompId, type, callerChain, exitPointTypeName, isElapsedTimeInNanos,
                            exitComponent);
            reportExitCallData(context, perfDataHolder, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos,
                    socketUsageReporter, numHeapAllocations);
            reportResourceTimesForCurrentExitCall(context, perfDataHolder, toCompId, type);
        } catch (MetricOverflowException e) {
            logger.error("Error in reporting backend metrics To [" + toCompId + "], [" + type + "]", e);
        } catch (MetricReporterTypeMismatchException e) {
            logger.error("Error in reporting backend metrics To [" + toCompId + "], [" + type + "]", e);
        }
    }

    /**
     * Reports unregistered exit call data
     *
     * @param context
     * @param exitCallInfo-       information about the exit call being reported
     * @param exitType
     * @param exitPointName
     * @param callerChain
     * @param toReportARTAndErrorMetric
     * @param timeTaken
     * @param isError
     * @param isElapsedTimeInNanos
     */
    public void reportUnregisteredExitCallData(ICurrentTransactionContext context, ExitCallInfo exitCallInfo,
                                               TransactionExitPointType exitType, String exitPointName, List<ComponentLink> callerChain,
                                               boolean toReportARTAndErrorMetric, int timeTaken, boolean isError, boolean isElapsedTimeInNanos,
                                               ISocketUsageReporter socketUsageReporter, AExitComponent exitComponent, long numHeapAllocations) {
        try {
            // Unlike the registered variants, this method does not drain resource times from the
            // current exit call into the holder.
            GeneralPerformanceDataHolder perfDataHolder = getUnregisteredExitCallPerfDataHolder(exitCallInfo, exitType,
                    callerChain, exitPointName, isElapsedTimeInNanos, exitComponent);
            reportExitCallData(context, perfDataHolder, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos,
                    socketUsageReporter, numHeapAllocations);
        } catch (MetricOverflowException e) {
            logger.error("Error in reporting backend metrics To [" + exitCallInfo + "], [" + exitType + "]", e);
        } catch (MetricReporterTypeMismatchException e) {
            logger.error("Error in reporting backend metrics To [" + exitCallInfo + "], [" + exitType + "]", e);
        }
    }

    /**
     * @param context
     * @param toCompId                  - the identifier of the component being called
     * @param type
     * @param callerChain
     * @param exitPointName
     * @param toReportARTAndErrorMetric
     * @param timeTaken
     * @param isError
     * @param isElapsedTimeInNanos
     * @param exitComponent
     */
    public void reportOOTBCustomRegisteredExitCallData(ICurrentTransactionContext context,
                                                       String toCompId, TransactionExitPointType type, List<ComponentLink> callerChain, String exitPointName,
                                                       boolean toReportARTAndErrorMetric, int timeTaken, boolean isError, boolean isElapsedTimeInNanos,
                                                       ISocketUsageReporter socketUsageReporter, AExitComponent exitComponent, long numHeapAllocations) {
        try {
            // Takes the typed lookup on the exit call holder directly instead of a wrapper,
            // passing this holder's component id as the reporting component.
            GeneralPerformanceDataHolder perfDataHolder =
                    btExitCallDataHolder.getTypedRegisteredExitCallPerfDataHolder(toCompId, type, callerChain, exitPointName,
                            isElapsedTimeInNanos, exitComponent, componentId);
            reportExitCallData(context, perfDataHolder, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos,
                    socketUsageReporter, numHeapAllocations);
            reportResourceTimesForCurrentExitCall(context, perfDataHolder, toCompId, type);
        } catch (MetricOverflowException e) {
            logger.error("Error in reporting backend metrics To [" + toCompId + "], [" + type + "]", e);
        } catch (MetricReporterTypeMismatchException e) {
            logger.error("Error in reporting backend metrics To [" + toCompId + "], [" + type + "]", e);
        }
    }

    /**
     * Reports the metrics exit call data for OOTB and custom unregistered exit calls
     *
     * @param context
     * @param exitCallInfo
     * @param type
     * @param callerChain
     * @param exitPointName
     * @param toReportARTAndErrorMetric
     * @param timeTaken
     * @param isError
     * @param isElapsedTimeInNanos
     * @param exitComponent
     */
    public void reportOOTBCustomUnregisteredExitCallData(ICurrentTransactionContext context,
                                                         ExitCallInfo exitCallInfo, TransactionExitPointType type,
                                                         List<ComponentLink> callerChain, String exitPointName, boolean toReportARTAndErrorMetric, int timeTaken,
                                                         boolean isError, boolean isElapsedTimeInNanos, ISocketUsageReporter socketUsageReporter,
                                                         AExitComponent exitComponent, long numHeapAllocations) {
        try {
            // Typed unregistered lookup; as with the other unregistered path, no resource times
            // are drained afterwards.
            GeneralPerformanceDataHolder perfDataHolder =
                    btExitCallDataHolder.getTypedUnregisteredExitCallPerfDataHolder(exitCallInfo, type, callerChain, exitPointName,
                            isElapsedTimeInNanos, exitComponent, componentId);
            reportExitCallData(context, perfDataHolder, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos,
                    socketUsageReporter, numHeapAllocations);
        } catch (MetricOverflowException e) {
            logger.error("Error in reporting backend metrics To [" + exitCallInfo + "], [" + type + "]", e);
        } catch (MetricReporterTypeMismatchException e) {
            logger.error("Error in reporting backend metrics To [" + exitCallInfo + "], [" + type + "]", e);
        }

    }

    /**
     * Shared reporting step for every exit-call variant; the holder passed in has already been
     * found or created by the caller.
     */
    private void reportExitCallData(ICurrentTransactionContext context,
                                    GeneralPerformanceDataHolder perfDataHolder, boolean toReportARTAndErrorMetric,
                                    int timeTaken, boolean isError, boolean isElapsedTimeInNanos, ISocketUsageReporter socketUsageReporter,
                                    long numHeapAllocations) {
        // When false, response time and error counts are skipped, but socket usage and heap
        // allocations below are still reported.
        if (toReportARTAndErrorMetric) {
            if (context != null) {
                // With a transaction context, the sample is handed to the context together with
                // the target holder instead of being written here.
                context.reportMetrics(isElapsedTimeInNanos, isError, perfDataHolder, timeTaken);
            } else {
                // Without a context, a one-off MetricDataHolder records the single sample and is
                // flushed straight away, so nothing stays buffered.
                MetricDataHolder mdh = new MetricDataHolder(perfDataHolder, isElapsedTimeInNanos);
                mdh.report(timeTaken, isError);
                mdh.flushMetrics();
            }
        }
        if (socketUsageReporter != null) {
            perfDataHolder.reportSocketMetrics(socketUsageReporter);
        }
        // Counts of zero or less are ignored, and so is a holder with no heap allocation
        // aggregator.
        if (numHeapAllocations > 0 && perfDataHolder.getNumHeapAllocationsAggregator() != null) {
            perfDataHolder.getNumHeapAllocationsAggregator().report(numHeapAllocations);
        }
    }

    /**
     * Returns the perf data holder for a registered exit call. If one isn't found, create it
     *
     * @param toCompId
     * @param exitType          - the exit type for the call point
     * @param callerChain       - the caller chain that got the exit call
     * @param exitPointName     - optional exit point name
     * @param isElapsedTimeInNanos
     * @param exitComponent
     * @return
     * @throws MetricOverflowException
     * @throws MetricReporterTypeMismatchException
     */
    public GeneralPerformanceDataHolder getRegisteredExitCallPerfDataHolder(String toCompId,
                                                                            TransactionExitPointType exitType, List<ComponentLink> callerChain,
                                                                            String exitPointName, boolean isElapsedTimeInNanos, AExitComponent exitComponent)
            throws MetricOverflowException, MetricReporterTypeMismatchException {
        // Appends this holder's component id as the reporting component; creating a missing holder
        // is left to the exit call holder.
        return btExitCallDataHolder.getRegisteredExitCallPerfDataHolder(toCompId, exitType, callerChain, exitPointName,
                isElapsedTimeInNanos, exitComponent, componentId);
    }

    /**
     * Returns the perf data holder for a registered incoming exit call. If one isn't found, create it
     *
     * @param toCompId
     * @param exitType          - the exit type for the call point
     * @param callerChain       - the caller chain that got the exit call
     * @param exitPointName     - optional exit point name
     * @param isElapsedTimeInNanos
     * @param exitComponent
     * @return
     * @throws MetricOverflowException
     * @throws MetricReporterTypeMismatchException
     */
    public GeneralPerformanceDataHolder getRegisteredIncomingExitCallPerfDataHolder(String toCompId,
                                                                                    TransactionExitPointType exitType, List<ComponentLink> callerChain,
                                                                                    String exitPointName, boolean isElapsedTimeInNanos, AExitComponent exitComponent)
            throws MetricOverflowException, MetricReporterTypeMismatchException {
        return btExitCallDataHolder.getRegisteredIncomingExitCallPerfDataHolder(toCompId, exitType, callerChain, exitPointName,
                isElapsedTimeInNanos, exitComponent, componentId);
    }

    /**
     * Gets the perf data holder for an unregistered exit call
     *
     * @param exitCallInfo
     * @param exitType          - the exit type for the call point
     * @param callerChain       - the caller chain that got the exit call
     * @param exitPointName     - optional exit point name
     * @param isElapsedTimeInNanos
     * @param exitComponent
     * @return
     * @throws MetricOverflowException
     * @throws MetricReporterTypeMismatchException
     */
    protected final GeneralPerformanceDataHolder getUnregisteredExitCallPerfDataHolder(ExitCallInfo exitCallInfo,
                                                                                       TransactionExitPointType exitType,
                                                                                       List<ComponentLink> callerChain, String exitPointName, boolean isElapsedTimeInNanos,
                                                                                       AExitComponent exitComponent) throws MetricOverflowException, MetricReporterTypeMismatchException {
        return btExitCallDataHolder.getUnregisteredExitCallPerfDataHolder(exitCallInfo, exitType, callerChain, exitPointName,
                isElapsedTimeInNanos, exitComponent, componentId);
    }

    /**
     * Reports only the flag set by the two init methods; it does not check whether any particular
     * aggregator is non-null.
     */
    public boolean isAggregatorsInitialized() {
        return initialized;
    }

    /**
     * Initialize the relevant aggregators for End user monitoring
     */
    public void initEUMAggregators() {
        // Holds initLock so this cannot interleave with initAggregators; each counter is built
        // with a null caller chain.
        initLock.acquireLock();
        try {
            // EUM_EUART is requested first so eumARTAggregator is filled before it is copied into
            // the response time field below.
            safeGetMetricAggregator(new BTPerformanceCounter(componentId, BTPerformanceCounterType.EUM_EUART,
                    null));
            safeGetMetricAggregator(new BTPerformanceCounter(componentId, BTPerformanceCounterType.EUM_RENDERTIME,
                    null));
            safeGetMetricAggregator(new BTPerformanceCounter(componentId, BTPerformanceCounterType.EUM_SLOW, null));
            safeGetMetricAggregator(new BTPerformanceCounter(componentId, BTPerformanceCounterType.EUM_VSLOW, null));
            safeGetMetricAggregator(new BTPerformanceCounter(componentId, BTPerformanceCounterType.EUM_NETWORK_ART,
                    null));
            safeGetMetricAggregator(new BTPerformanceCounter(componentId, BTPerformanceCounterType.EUM_DOWNLOAD_TIME,
                    null));
            safeGetMetricAggregator(new BTPerformanceCounter(componentId, BTPerformanceCounterType.EUM_DOWNLOAD_SIZE,
                    null));
            // For backwards compatibility fixing the AverageResponseTime for EUM
            avgResponseTimeAggregator = eumARTAggregator;
            // Reached only if all seven lookups succeeded; the assignment just above makes the
            // response-time getters, the moving-average getters and
            // getAverageResponseTimeForLastMinute read the EUM response time aggregator from now
            // on.
            initialized = true;
        } catch (MetricReporterTypeMismatchException e) {
            // A failure leaves initialized false and the response time field untouched; the lock
            // is still released in finally.
            logger.warn("Error creating BT performance counter", e);
        } catch (MetricOverflowException e) {
            logger.warn("Error creating BT performance counter,metric overflow", e);
        }finally {
        	initLock.unlock();
        }
    }

    /**
     * Initialize the standard aggregators for this business transaction
     */
    public void initAggregators(List<ComponentLink> callerChain) {
        // Holds initLock so concurrent callers create the standard counters once; the first
        // successful call fixes the caller chain, and later calls with another chain change
        // nothing.
        initLock.acquireLock();
        try {
            if (!initialized) {
                // Each call stores its aggregator in the map and, through the type switch, in its
                // typed field, for example CALLS_PER_MIN into callsPerMinAggregator.
                safeGetMetricAggregator(new BTPerformanceCounter(componentId,
                        BTPerformanceCounterType.CALLS_PER_MIN, callerChain));
                safeGetMetricAggregator(new BTPerformanceCounter(componentId,
                        BTPerformanceCounterType.ADVANCED_AVERAGE_RESPONSE_TIME, callerChain));
                safeGetMetricAggregator(new BTPerformanceCounter(componentId, BTPerformanceCounterType.ERRORS_PER_MIN,
                        callerChain));
                safeGetMetricAggregator(new BTPerformanceCounter(componentId,
                        BTPerformanceCounterType.TRANSACTIONS_VIOLATING_WARNING_SLA, callerChain));
                safeGetMetricAggregator(new BTPerformanceCounter(componentId,
                        BTPerformanceCounterType.TRANSACTIONS_VIOLATING_CRITICAL_SLA, callerChain));
                safeGetMetricAggregator(new BTPerformanceCounter(componentId,
                        BTPerformanceCounterType.NUMBER_OF_STALLS, callerChain));
                safeGetMetricAggregator(new BTPerformanceCounter(componentId, BTPerformanceCounterType.NORMAL_ART,
                        callerChain));
                // agent specific extra counters
                BTPerformanceCounter btPerformanceCounter = AgentDelegateFactory.getAgentDelegate()
                        .createAdditionalBTPerfCounters(callerChain);
                // The agent delegate may return no extra counter, in which case only the seven
                // standard counters exist.
                if (btPerformanceCounter != null) {
                    //TODO the caller chain is used here; incoming and outgoing calls are not separated in this class
                    safeGetMetricAggregator(btPerformanceCounter);
                }
                // Stored only after every lookup succeeded; on an exception both callerChain and
                // initialized stay unchanged, so the next call tries again.
                this.callerChain = callerChain;
                initialized = true;
            }
        } catch (MetricReporterTypeMismatchException e) {
            logger.warn("Error creating BT performance counter", e);
        } catch (MetricOverflowException e) {
            logger.warn("Error creating BT performance counter,metric overflow", e);
        } finally {
        	initLock.unlock();
        }
    }
    
    /* Lazily creates the resource aggregators for this bt, once,
	 * registering them with the metric report factory
	 */
    private void initResourceAggregators() {
    	// Fast case: don't look to see if these counters are initilized
    	if (!resourceAggregatorsInitialized) {
	        // Double-checked locking: the unlocked volatile read keeps the common path lock-free,
	        // and the second check under initLock stops two threads from both creating the group.
	        initLock.acquireLock();
	        try {
	        	// check again to make sure another thread didn't just beat us to it
	        	if (!resourceAggregatorsInitialized) {
		            // now guaranteed to be initilized once and only once
	        		// so register with the metric reporter factory and assign ID's
					try {
						// Uses the caller chain stored by initAggregators, which is null if that
						// method has not yet succeeded.
						safeGetMetricAggregator(new BTPerformanceCounter(componentId,
						        BTPerformanceCounterType.TIME_SPENT_OWNING_RESOURCE, callerChain));
						safeGetMetricAggregator(new BTPerformanceCounter(componentId,
						        BTPerformanceCounterType.TIME_SPENT_WAITING_FOR_RESOURCE, callerChain));
						safeGetMetricAggregator(new BTPerformanceCounter(componentId,
						        BTPerformanceCounterType.TIME_SPENT_WAITING_FOR_THREAD_POOL, callerChain));
						safeGetMetricAggregator(new BTPerformanceCounter(componentId,
						        BTPerformanceCounterType.TIME_SPENT_RUNNING_ON_THREAD_POOL, callerChain));
					} catch (MetricReporterTypeMismatchException e) {
						logger.warn("Error creating BT performance counter", e);
					} catch (MetricOverflowException e) {
						logger.warn("Error creating BT performance counter,metric overflow", e);
					} finally {
						// mark as finished no matter what
						// since exceptions would likely happen again
						resourceAggregatorsInitialized = true;
					}
	            }
	        } finally {
	        	// Released on every path; the flag is set in the inner finally, so failures are
	        	// not retried.
	        	initLock.unlock();
	        }
	    }
    }

    /**
     * Synchronized on this instance; the socket getters check the volatile flag first, and the
     * check here repeats it under the monitor so only one thread creates the six counters.
     */
    private synchronized void initNetworkMetricAggregators() {
        if (!metricAggregatorsInitialized) {
            try {
                // Each lookup fills one of the six socket reporter fields through the type switch
                // in safeGetMetricAggregator.
                safeGetMetricAggregator(new BTPerformanceCounter(componentId,
                        BTPerformanceCounterType.SOCKET_READ_COUNT, callerChain));
                safeGetMetricAggregator(new BTPerformanceCounter(componentId,
                        BTPerformanceCounterType.SOCKET_READ_TIME, callerChain));

                safeGetMetricAggregator(new BTPerformanceCounter(componentId,
                        BTPerformanceCounterType.SOCKET_READ_BYTES, callerChain));

                safeGetMetricAggregator(new BTPerformanceCounter(componentId,
                        BTPerformanceCounterType.SOCKET_WRITE_COUNT, callerChain));
                safeGetMetricAggregator(new BTPerformanceCounter(componentId,
                        BTPerformanceCounterType.SOCKET_WRITE_TIME, callerChain));
                safeGetMetricAggregator(new BTPerformanceCounter(componentId,
                        BTPerformanceCounterType.SOCKET_WRITE_BYTES, callerChain));
                metricAggregatorsInitialized = true;
            } catch (MetricReporterTypeMismatchException e) {
                logger.warn("Error creating BT performance counter", e);
            } catch (MetricOverflowException e) {
                logger.warn("Error creating BT performance counter,metric overflow", e);
            }
            finally{
            	metricAggregatorsInitialized = true;// setting at finally will avoid keep creating metric when some error like metric overflow occur
            }
        }
    }

    /**
     * Registers the performance counters with the business transaction
     *
     * @param btID
     */
    public void registerBTCounters(long btID) {
        // btRegistered is set before the loop, so any counter created by another thread from now
        // on is registered directly by safeGetMetricAggregator and not left for this loop.
        this.btRegistered = true;
        this.btID = btID;
        ADIterator<BTPerformanceCounter> it = performanceData.keySetIterator();
        while (it.hasNext()) {
            BTPerformanceCounter btCounter = (BTPerformanceCounter) it.next();
            // we can only generate a metric if required parameters that can possibly
            // be changed dynamically is set. Otherwise, metric generation will be retried
            // in the future.
            if (!btCounter.hasIncompleteMetricName()) {
                // Builds the identifier from the id just stored; counters with an incomplete name
                // keep their unregistered aggregator.
                AgentRawMetricIdentifier metricIdentifier = btCounter.generateMetricIdentifier(btID);
                // Passes the existing unregistered aggregator to the factory and stores whatever
                // it returns under the same key.
                IMetricAggregator aggregator = aggregatorFactory.registerAggregator(metricIdentifier, performanceData.get(btCounter));
                performanceData.put(btCounter, aggregator);
            }
        }

    }

    /**
     * Resets exit call counter. The new exit call counter will be of the same type
     * as the old and contain information about the same exit call point.
     *
     * @param oldCounter
     * @param exitCallInfo
     * @param toComponentID
     * @param newCounter
     * @param exitComponent
     */
    public void resetExitCallCounter(BTExitCallPerformanceCounter oldCounter, ExitCallInfo exitCallInfo, String toComponentID,
                                     BTExitCallPerformanceCounter newCounter, AExitComponent exitComponent) {
        // With no new counter given, one is built from every field of the old counter except the
        // target component, which becomes the supplied id.
        if (newCounter == null) {
            newCounter = new BTExitCallPerformanceCounter(oldCounter.getReportingComponentID(), oldCounter.getType(),
                    oldCounter.getCallerChain(), oldCounter.getExitType(), oldCounter.getExitPointName(), toComponentID,
                    exitComponent);
        }
        // Read before removal, because the same aggregator object is carried over to the new
        // counter.
        IMetricAggregator aggregator = performanceData.get(oldCounter);
        // Remove the old agent metric id
        performanceData.remove(oldCounter);
        // Unregisters the old aggregator before it may be registered again under the new
        // identifier.
        aggregatorFactory.unregisterAggregator(aggregator);
        //remove from the unregistered exit info map
        btExitCallDataHolder.removeUnregisteredExitCallInfo(exitCallInfo);
        // With no id yet, the aggregator stays unregistered under the new key and
        // registerBTCounters handles it later.
        if (btID != 0) {
            AgentRawMetricIdentifier metricIdentifier = newCounter.generateMetricIdentifier(btID);
            //replace the metric id
            aggregator = aggregatorFactory.registerAggregator(metricIdentifier, aggregator);
        }
        // The new counter replaces the old one in the map either way, so later lookups with the
        // new counter find this aggregator.
        performanceData.put(newCounter, aggregator);
    }

    public IMetricAggregator getResponseTimeAggregator() {
        return avgResponseTimeAggregator;
    }

    public IMetricAggregator getETELatencyTimeAggregator() {
        return avgETELatencyAggregator;
    }

    public IMetricAggregator getNumETETransactionsAggregator() {
        return numETETransactions;
    }

    /**
     * The caller chain argument matters only on the first successful call, when the counter is
     * created; later calls return the cached field. Failures are logged and give null.
     */
    public IMetricAggregator getContentLengthAggregator(List<ComponentLink> callerChain) {
        if (contentLengthAggregator == null) {
            try {
                // If two threads create it at once, putIfAbsent in safeGetMetricAggregator makes
                // both end up with the aggregator held in the map.
                safeGetMetricAggregator(new BTPerformanceCounter(componentId,
                        BTPerformanceCounterType.CONTENT_LENGTH, callerChain));
            } catch (MetricReporterTypeMismatchException e) {
                logger.error("Get content length error", e);
                return null;
            } catch (MetricOverflowException e) {
                logger.error("Get content length error", e);
                return null;
            }
        }
        return contentLengthAggregator;
    }

    public IMetricAggregator getCallsPerMinAggregator() {
        return callsPerMinAggregator;
    }

    public IMetricAggregator getErrorsPerMinAggregator() {
        return errorsPerMinAggregator;
    }

    public IMetricAggregator getHeapAllocationsAggregator() {
        // Nothing is created while the heap counter is disabled, so this returns null then, and
        // also after a failed lookup.
        if (heapAllocationsAggregator == null && (AHeapCounter.currentHeapCounter.isEnabled())) {
            try {// init aggregators
                safeGetMetricAggregator(new BTPerformanceCounter(componentId,
                        BTPerformanceCounterType.HEAP_ALLOCATIONS, callerChain));
            } catch (MetricReporterTypeMismatchException e) {
                logger.warn("Error creating BT performance counter", e);
            } catch (MetricOverflowException e) {
                logger.warn("Error creating BT performance counter,metric overflow", e);
            }
        }
        return heapAllocationsAggregator;
    }

    /**
     * This and the other moving-average getters cast the response time or latency field without a
     * null check, so they need it to be set already; only the two isMovingAvg methods check for
     * null first.
     */
    public float getMovingStdDevForResponseTime() {
        return ((AdvancedAverageMetricAggregator) getResponseTimeAggregator()).getMovingStdDev();
    }

    public float getMovingStdDevForETELatencyTimeTime() {
        return ((AdvancedAverageMetricAggregator) getETELatencyTimeAggregator()).getMovingStdDev();
    }

    public float getMovingAverageForResponseTime() {
        return ((AdvancedAverageMetricAggregator) getResponseTimeAggregator()).getMovingAverage();
    }

    public float getMovingAverageForETELatencyTime() {
        return ((AdvancedAverageMetricAggregator) getETELatencyTimeAggregator()).getMovingAverage();
    }

    /**
     * Minutes of data the response time aggregator has gathered so far, taken from hasDataForMins.
     */
    public int getMinutesDataAvailableSoFar() {
        return ((AdvancedAverageMetricAggregator) getResponseTimeAggregator()).hasDataForMins();
    }

    public int getMinutesDataAvailableSoFarForETELatencyTime() {
        return ((AdvancedAverageMetricAggregator) getETELatencyTimeAggregator()).hasDataForMins();
    }

    public int getMovingAverageDurationMins() {
        // Reads back the window set from the default or from setRequestThreshold.
        return ((AdvancedAverageMetricAggregator) getResponseTimeAggregator()).getMovingAvgDurationMins();
    }

    public boolean isMovingAvgForResponseTimeAvailable() {
        // The null test short-circuits before the cast, so this returns false when no response
        // time aggregator exists yet.
        return (getResponseTimeAggregator() != null && ((AdvancedAverageMetricAggregator) getResponseTimeAggregator()).isMovingAverageReady());
    }

    public boolean isMovingAvgForETELatencyTimeAvailable() {
        return (getETELatencyTimeAggregator() != null && ((AdvancedAverageMetricAggregator) getETELatencyTimeAggregator()).isMovingAverageReady());
    }

    /**
     * Returns the average response time for the last minute
     *
     * @return
     */
    public int getAverageResponseTimeForLastMinute() {
        // Each last-minute getter returns 0 when its aggregator is absent, so 0 can mean either no
        // data or a real zero; the value is narrowed to int by a cast.
        int avgResponseTime = 0;
        if (avgResponseTimeAggregator != null) {
            avgResponseTime = (int) avgResponseTimeAggregator.getLastAggregatedValue();
        }
        return avgResponseTime;
    }

    /**
     * Returns the average response time for ETE latency impact the last minute
     *
     * @return
     */
    public int getAverageETELatencyTimeForLastMinute() {
        int avgETELatencyTime = 0;
        if (avgETELatencyAggregator != null) {
            // Stays 0 unless a caller has created the end-to-end latency aggregator through
            // safeGetMetricAggregator.
            avgETELatencyTime = (int) avgETELatencyAggregator.getLastAggregatedValue();
        }
        return avgETELatencyTime;
    }

    /**
     * Returns the number of requests which were equivalent to slow BT  for the last minute
     *
     * @return
     */
    public int getSlowRequestsForLastMinute() {
        int slowRequests = 0;
        if (slowRequestsAggregator != null) {
            // Backed by the TRANSACTIONS_VIOLATING_WARNING_SLA counter created in initAggregators.
            slowRequests = (int) slowRequestsAggregator.getLastAggregatedValue();
        }
        return slowRequests;
    }

    /**
     * Returns the number of requests which were equivalent to extremely slow BT  for the last minute
     *
     * @return
     */
    public int getExtremelySlowRequestsForLastMinute() {
        int extremelySlowRequests = 0;
        if (extremelySlowRequestsAggregator != null) {
            // Backed by the TRANSACTIONS_VIOLATING_CRITICAL_SLA counter created in
            // initAggregators.
            extremelySlowRequests = (int) extremelySlowRequestsAggregator.getLastAggregatedValue();
        }
        return extremelySlowRequests;
    }

    /**
     * Returns the total number of stalled requests for the last minute
     *
     * @return
     */
    public int getTotalStallsForLastMinute() {
        int totalStallsRequests = 0;
        if (totalStallsAggregator != null) {
            // Backed by the NUMBER_OF_STALLS counter created in initAggregators.
            totalStallsRequests = (int) totalStallsAggregator.getLastAggregatedValue();
        }
        return totalStallsRequests;
    }

    /**
     * Returns the errors per minute for the last minute
     *
     * @return
     */
    public int getErrorsPerMinForLastMinute() {
        int errorsPerMin = 0;
        if (errorsPerMinAggregator != null) {
            errorsPerMin = (int) errorsPerMinAggregator.getLastAggregatedValue();
        }
        return errorsPerMin;
    }


    /**
     * returns the total number of errors per min for the last min.
     * note that the errors per min is computed on a minute by minute
     * basis. This count is just the number of errors per min for the
     * last min.
     *
     * @return
     */
    public int getTotalErrorsForLastMinute() {
        // Returns the same value as getErrorsPerMinForLastMinute.
        if (errorsPerMinAggregator != null) {
            return (int) errorsPerMinAggregator.getLastAggregatedValue();
        } else {
            return 0;
        }
    }

    /**
     * @return
     */
    public boolean isBtRegistered() {
        // True once registerBTCounters has run, whether from the constructor or a later call.
        return btRegistered;
    }

    /**
     * returns the total number of calls per min for the last min.
     *
     * @return
     */
    public int getTotalCallsForLastMinute() {
        // Returns 0 until initAggregators has created CALLS_PER_MIN.
        if (callsPerMinAggregator != null) {
            return (int) callsPerMinAggregator.getLastAggregatedValue();
        } else {
            return 0;
        }
    }

    /**
     * Fetches a metric aggregator (already registered with the aggregator factory)
     * by performing concurrent map lookup or deferred fetch from the aggregator factory.
     *
     * @param counter
     * @return
     * @throws MetricReporterTypeMismatchException
     */
    public IMetricAggregator safeGetMetricAggregator(BTPerformanceCounter counter)
            throws MetricReporterTypeMismatchException, MetricOverflowException {
        // A hit returns the aggregator already in the map; a miss makes one of three choices.
        // Example: CALLS_PER_MIN requested before registration gets an unregistered aggregator, is
        // stored, and fills callsPerMinAggregator; asking again with an equal counter hits the
        // map, and the typed field is left as it is.
        IMetricAggregator aggregator = performanceData.get(counter);
        if (aggregator == null) {
            // Before registration no identifier can be built, so a plain aggregator of the
            // counter's type is created and registered later by registerBTCounters.
            if (!btRegistered) {
                // the BT itself isn't registered so we cannot
                // register the counter with the aggregator
                // factory yet. We'll create an aggregator
                // and register this with the factory once
                // the business transaction is regisyered
                aggregator = aggregatorFactory.createAggregator(counter.getAggregatorType());
            }
            //is this part of the current business transaction?
            else if (!counter.hasIncompleteMetricName()) {
                // Registered transaction with a complete name: the identifier comes from btID, and
                // the factory returns the aggregator registered under it.
                AgentRawMetricIdentifier metricIdentifier = counter.generateMetricIdentifier(btID);
                aggregator = aggregatorFactory.safeGetAggregator(metricIdentifier);
            } else {
                //the metric name is not complete yet, so create an unregistered aggregator
                aggregator = aggregatorFactory.createAggregator(counter.getAggregatorType());
            }
            // putIfAbsent settles races: when another thread stored an aggregator first, that one
            // is used and this call's aggregator is dropped.
            IMetricAggregator agg = performanceData.putIfAbsent(counter, aggregator);
            // we want to return the aggregator in the map so we do a swap here because we underestimated.
            if (agg != null)aggregator = agg;
            // Exit call counters live only in the map; the typed fields are reserved for this
            // transaction's own counters.
            if (!(counter instanceof BTExitCallPerformanceCounter)) {
                if (counter.getType() == BTPerformanceCounterType.ADVANCED_AVERAGE_RESPONSE_TIME) {
                    // The default moving-average window of 30 minutes is applied here, so an
                    // aggregator created after setRequestThreshold starts with 30 rather than the
                    // threshold's minutes.
                    avgResponseTimeAggregator = aggregator;
                    ((AdvancedAverageMetricAggregator) avgResponseTimeAggregator)
                            .setMovingAverageDuration(DEFAULT_MOVING_AVERAGE_PERIOD_MINUTES);
                } else if (counter.getType() == BTPerformanceCounterType.ERRORS_PER_MIN) {
                    errorsPerMinAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.HEAP_ALLOCATIONS) {
                    heapAllocationsAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.CALLS_PER_MIN) {
                    callsPerMinAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.TRANSACTIONS_VIOLATING_WARNING_SLA) {
                    slowRequestsAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.TRANSACTIONS_VIOLATING_CRITICAL_SLA) {
                    extremelySlowRequestsAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.NUMBER_OF_STALLS) {
                    totalStallsAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.NORMAL_ART) {
                    normalResponseTimeAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.EUM_EUART) {
                    eumARTAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.EUM_RENDERTIME) {
                    eumRenderTimeAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.EUM_SLOW) {
                    eumSlowAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.EUM_NETWORK_ART) {
                    eumNetworktimeAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.EUM_DOWNLOAD_TIME) {
                    eumDownloadTimeAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.EUM_DOWNLOAD_SIZE) {
                    eumDownloadSizeAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.EUM_VSLOW) {
                    eumVerySlowAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.CONTENT_LENGTH) {
                    contentLengthAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.HOTSPOT_CALLCOUNT) {
                    hotspotCallCountAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.HOTSPOT_SNAP_COUNT) {
                    hotspotCountAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.HOTSPOT_SNAP_SENT_COUNT) {
                    hotspotSnapSentCountAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.HOTSPOT_SNAP_DROP_COUNT) {
                    hotspotSnapDropCountAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.PHP_MAX_REQUEST_MEMORY_SIZE) {
                    phpMaxRequestMemorySizeAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.SOCKET_READ_COUNT) {
                    numSocketReadsReporter = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.SOCKET_READ_TIME) {
                    socketReadTimeReporter = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.SOCKET_READ_BYTES) {
                    numSocketBytesReadReporter = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.SOCKET_WRITE_COUNT) {
                    numSocketWritesReporter = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.SOCKET_WRITE_TIME) {
                    socketWriteTimeReporter = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.SOCKET_WRITE_BYTES) {
                    numSocketBytesWrittenReporter = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.AVERAGE_END_TO_END_LATENCY_TIME) {
                    avgETELatencyAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.SLOW_END_TO_END_LATENCY_COUNT) {
                    numSlowETELatencyAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.VERY_SLOW_END_TO_END_LATENCY_COUNT) {
                    numVerySlowETELatencyAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.STALL_END_TO_END_LATENCY_COUNT) {
                    numStalledETELatencyAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.NUM_END_TO_END_COUNT) {
                    numETETransactions = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.TIME_SPENT_OWNING_RESOURCE) {
                	timeSpentOwningResourceAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.TIME_SPENT_WAITING_FOR_RESOURCE) {
                	timeSpentWaitingForResourceAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.TIME_SPENT_WAITING_FOR_THREAD_POOL) {
                	timeSpentWaitingForThreadPoolAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.TIME_SPENT_RUNNING_ON_THREAD_POOL) {
                	timeSpentRunningOnAThreadPoolAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.TIME_SPENT_CAPTURING_ANALYTICS_STACK_TRACE) {
                	timeSpentCapturingAnalyticsStackTraceAggregator = aggregator;
                } else if (counter.getType() == BTPerformanceCounterType.TIME_SPENT_COLLECTING_ANALYTICS_AUTO_DATA) {
                	timeSpentCollectingAnalyticsAutoDataAggregator = aggregator;
                }
            }
        } else {
            // The map already holds an equal key, so the counter object passed in is flagged as
            // recyclable; nothing else changes on this path.
            counter.setCanRecycle(true);
        }
        return aggregator;
    }

    /**
     * Fetches a metric aggregator from the aggregator factory.
     *
     * @param metricId
     * @return
     * @throws MetricReporterTypeMismatchException
     */
    IMetricAggregator safeGetMetricAggregator(AgentRawMetricIdentifier metricId)
            throws MetricReporterTypeMismatchException, MetricOverflowException {
        // Bypasses the counter map and the typed fields and goes straight to the factory by
        // identifier.
        return aggregatorFactory.safeGetAggregator(metricId);
    }

    public SLA getSla() {
        // The SLA, stall configuration and request threshold getters return the current value of
        // their atomic reference, which may be null before the first set.
        return sla.get();
    }

    public void setSla(SLA newSLA) {
        sla.set(newSLA);
    }

    public BTRequestThresholds getRequestThreshold() {
        return requestThreshold.get();
    }

    public StallConfiguration getStallConfiguration() {
        return stallConfiguration.get();
    }

    public void setStallConfiguration(StallConfiguration configuration) {
    	stallConfiguration.set(configuration);
    	
    }

    public void setRequestThreshold(BTRequestThresholds newRequestThresholds) {
        // A null argument is ignored and the previous thresholds are kept.
        if (newRequestThresholds == null)
            return;
        if (newRequestThresholds.getPercentileConfig() == null) {
            // Thresholds without a percentile config are rejected whole, so the previous
            // thresholds stay in force.
            logger.error("Percentile config is null. Looks like we somehow connected to a controller < 3.9");
            return;
        }
        //if the new percentile config is different from old, reset the existing percentile aggregator
        //so that a new one with the right configuration will get created for reporting.
        if (requestThreshold.get() == null || !requestThreshold.get().getPercentileConfig().equals(newRequestThresholds.getPercentileConfig())) {
            // Runs on the first thresholds and whenever the percentile config differs; the next
            // call to getPercentileAggregatorFoResponseTime then builds an aggregator with the new
            // config.
            resetPercentileAggregator();
            if (logger.isDebugEnabled()) {
                logger.debug("Percentile config for: " + btID + " " + newRequestThresholds.getPercentileConfig());
            }
        }
        // Stored after the reset, so a rebuilt percentile aggregator reads the new percentile
        // config.
        requestThreshold.set(newRequestThresholds);

        // The slow threshold's minutes win over the extremely slow one. Example: slow 15 and
        // extremely slow 45 gives a 15-minute window, slow 0 and extremely slow 45 gives 45, and
        // both 0 leaves the window unchanged.
        if (newRequestThresholds.getStartingNodeSlowThreshold().getPercentageThresholdEvaluationMinutes() > 0) {
            // Nothing happens if the response time aggregator does not exist yet; when it is
            // created later it gets the 30-minute default instead.
            if (avgResponseTimeAggregator != null) {
                ((AdvancedAverageMetricAggregator) avgResponseTimeAggregator)
                        .setMovingAverageDuration(newRequestThresholds.getStartingNodeSlowThreshold()
                                .getPercentageThresholdEvaluationMinutes());
            }
        } else if (newRequestThresholds.getStartingNodeExtremelySlowThreshold().getPercentageThresholdEvaluationMinutes() > 0) {
            if (avgResponseTimeAggregator != null) {
                ((AdvancedAverageMetricAggregator) avgResponseTimeAggregator)
                        .setMovingAverageDuration(newRequestThresholds.getStartingNodeExtremelySlowThreshold()
                                .getPercentageThresholdEvaluationMinutes());
            }
        }
    }

    /**
     * Synchronized on the same monitor as the creation block, so a reset cannot interleave with a
     * rebuild; the field is cleared before the old metrics are unregistered.
     */
    public synchronized void resetPercentileAggregator() {
        PercentileAggregator oldPercentileAggregator = percentileAggregatorDelegate;
        percentileAggregatorDelegate = null;
        if (oldPercentileAggregator != null) {
            oldPercentileAggregator.unregisterMetrics();
        }
    }

    public IMetricAggregator getStallRequestsAggregator() {
        return totalStallsAggregator;
    }

    public IMetricAggregator getSlowRequestsAggregator() {
        return slowRequestsAggregator;
    }

    public IMetricAggregator getExtremelySlowRequestsAggregator() {
        return extremelySlowRequestsAggregator;
    }

    public IMetricAggregator getNormalResponseTimeAggregator() {
        return normalResponseTimeAggregator;
    }

    public IMetricAggregator getEumRenderTimeAggregator() {
        return eumRenderTimeAggregator;
    }

    public IMetricAggregator getEumARTAggregator() {
        return eumARTAggregator;
    }

    public IMetricAggregator getEumSlowAggregator() {
        return eumSlowAggregator;
    }

    public IMetricAggregator getEumVerySlowAggregator() {
        return eumVerySlowAggregator;
    }

    public IMetricAggregator getEumNetworktimeAggregator() {
        return eumNetworktimeAggregator;
    }

    public IMetricAggregator getEumDownloadTimeAggregator() {
        return eumDownloadTimeAggregator;
    }

    public IMetricAggregator getPhpMaxMemorySizeAggregator() {
        return phpMaxRequestMemorySizeAggregator;
    }

    public PercentileAggregator getPercentileAggregatorFoResponseTime() {
        // Returns null when percentile metrics are disabled or the transaction has no id yet.
        if (percentileMethodProperty.isPercentileMetricsEnabled() && btID > 0) {
            if (percentileAggregatorDelegate == null) {
                synchronized (this) {
                    if (percentileAggregatorDelegate == null) {
                        // Reads the stored request thresholds, so setRequestThreshold must already
                        // have stored thresholds with a percentile config before the first call.
                        percentileAggregatorDelegate = new PercentileAggregator(logger,
                                requestThreshold.get().getPercentileConfig(),
                                percentileMethodProperty.getPercentileMethod(),
                                aggregatorFactory, btID);
                    }
                }
            }
            return percentileAggregatorDelegate;
        }
        return null;
    }

    /**
     * Unregister all aggregators that this data holder has
     */
    public void unregisterAggregators() {
        // Each key's identifier is rebuilt from the current btID and unregistered, including
        // counters that were never registered; the map itself is not cleared.
        ADIterator<BTPerformanceCounter> it = performanceData.keySetIterator();

        while (it.hasNext()) {
            BTPerformanceCounter counter = (BTPerformanceCounter) it.next();
            aggregatorFactory.unregisterAggregator(counter.generateMetricIdentifier(btID));
        }

        // Exit call aggregators are held by the exit call holder and unregistered there.
        btExitCallDataHolder.unregisterAggregators(aggregatorFactory);
    }

    public void purge() {
        // The purge step runs only when the factory is an AppMetricAggregatorFactory;
        // unregistration below happens with any factory.
        if (aggregatorFactory instanceof AppMetricAggregatorFactory) {
            ADIterator<IMetricAggregator> it = performanceData.valuesIterator();
            while (it.hasNext()) {
                ((AppMetricAggregatorFactory) aggregatorFactory).purge(it.next());
            }
        }
        // Purging runs first, while the map still lists every aggregator to purge.
        unregisterAggregators();
    }

    public BTExitCallDataHolder getBtExitCallDataHolder() {
        return btExitCallDataHolder;
    }

    public BTErrorADDMetricDataHolder getBtErrorADDMetricDataHolder() {
        return btErrorADDMetricDataHolder;
    }

    public IMetricAggregator getEumDownloadSizeAggregator() {
        return eumDownloadSizeAggregator;
    }

    public IMetricAggregator getHotspotCallCountAggregator() {
        return hotspotCallCountAggregator;
    }

    public IMetricAggregator getHotspotSnapSentCountAggregator() {
        return hotspotSnapSentCountAggregator;
    }

    public IMetricAggregator getHotspotSnapDroppedCountAggregator() {
        return hotspotSnapDropCountAggregator;
    }

    public IMetricAggregator getHotspotCountAggregator() {
        return hotspotCountAggregator;
    }

    public IMetricAggregator getNumSocketReadsReporter() {
        // This check and the same check in the other five socket getters let the first call to any
        // of them create all six reporters at once.
        if (!metricAggregatorsInitialized) {
            initNetworkMetricAggregators();
        }
        return numSocketReadsReporter;
    }

    public IMetricAggregator getSocketReadTimeReporter() {
        if (!metricAggregatorsInitialized) {
            initNetworkMetricAggregators();
        }
        return socketReadTimeReporter;
    }

    /**
     * Returns the reporter for bytes read, under the name as spelled.
     */
    public IMetricAggregator geNumSocketBytesReadReporter() {
        if (!metricAggregatorsInitialized) {
            initNetworkMetricAggregators();
        }
        return numSocketBytesReadReporter;
    }

    public IMetricAggregator getNumSocketWritesReporter() {
        if (!metricAggregatorsInitialized) {
            initNetworkMetricAggregators();
        }
        return numSocketWritesReporter;
    }

    public IMetricAggregator getSocketWriteTimeReporter() {
        if (!metricAggregatorsInitialized) {
            initNetworkMetricAggregators();
        }
        return socketWriteTimeReporter;
    }

    public IMetricAggregator getNumSocketBytesWrittenReporter() {
        if (!metricAggregatorsInitialized) {
            initNetworkMetricAggregators();
        }
        return numSocketBytesWrittenReporter;
    }

    public IMetricAggregator getTimeSpentCapturingAnalyticsStackTraceAggregator() {
        // Created on first use with the stored caller chain; a failure is logged and the getter
        // returns null, and the next call tries again.
        if (timeSpentCapturingAnalyticsStackTraceAggregator == null) {
            try {
                safeGetMetricAggregator(new BTPerformanceCounter(componentId,
                        BTPerformanceCounterType.TIME_SPENT_CAPTURING_ANALYTICS_STACK_TRACE, callerChain));
            } catch (MetricReporterTypeMismatchException e) {
                logger.warn("Error getting metric aggregator for analytics stack trace capture", e);
            } catch (MetricOverflowException e) {
                logger.warn("Error getting metric aggregator for analytics stack trace capture due to metric overflow", e);
            }
        }
        return timeSpentCapturingAnalyticsStackTraceAggregator;
	}
    
    public IMetricAggregator getTimeSpentCollectingAnalyticsAutoDataAggregator() {
        // Same lazy pattern as the stack trace aggregator: created on first use, and retried on
        // the next call after a failure.
        if (timeSpentCollectingAnalyticsAutoDataAggregator == null) {
            try {
                safeGetMetricAggregator(new BTPerformanceCounter(componentId,
                        BTPerformanceCounterType.TIME_SPENT_COLLECTING_ANALYTICS_AUTO_DATA, callerChain));
            } catch (MetricReporterTypeMismatchException e) {
                logger.warn("Error getting metric aggregator for analytics data collection", e);
            } catch (MetricOverflowException e) {
                logger.warn("Error getting metric aggregator for analytics data collection due to metric overflow", e);
            }
        }
        return timeSpentCollectingAnalyticsAutoDataAggregator;
	}
    
    /*
     * This is called when someone wants to record some metric about how 
     * long somethings spent owning a resource.
     */
	private void reportSpecificResourceData(String toCompId, IResource resource, String metricType, List<ComponentLink> callerChain, long timeTaken, ICurrentTransactionContext ctc) {
    	// The trace message calls toString on the context and the resource, so both must be
    	// non-null whenever trace logging is on.
    	if (logger.isTraceEnabled()) {
    		logger.trace(String.format("reportSpecificResourceData() called for \"%s\".  ctc=\"%s\" metricType=\"%s\" time=%d",
    				resource.toString(), ctc.toString(), metricType, timeTaken));
    	}
    	// Without an id no resource metric name can be built, so the report is dropped and no
    	// per-resource map entry is created.
    	if (btID <= 0)
    		return;
    	
    	// check to see if there is a map for this resource
    	String resourceName = resource.getName();
    	// Gets or creates the inner map for this resource name; losing the putIfAbsent race means
    	// taking the other thread's map.
    	ConcurrentMap<String, IMetricAggregator> resourceNameToTypeMap = 
    		resourcePerformanceData.get(resourceName);
    	if (resourceNameToTypeMap == null) {
    		resourceNameToTypeMap = new ADConcurrentHashMap<String, IMetricAggregator>();
    		ConcurrentMap<String, IMetricAggregator> oldResourceNameToTypeMap =
    			resourcePerformanceData.putIfAbsent(resourceName, resourceNameToTypeMap);
			if (oldResourceNameToTypeMap != null)
				resourceNameToTypeMap = oldResourceNameToTypeMap;
    	}
    	
    	try {
    		// check to see if there is an aggregator for this resource's metric type
    		IMetricAggregator aggregator = resourceNameToTypeMap.get(metricType);
    		
    		// if we don't have an aggregator yet, then create one
    		// we are going to defer the creation of the aggregator until the first time it must report an 
    		// actual metric value. This is so we don't create (and hence spam) the controller with a metric 
    		// name.  If we create it here, we don't know if it will get reported or not.
    		if (aggregator == null) {
        		// Locks only this resource's inner map, so creation for one resource does not
        		// block reports for the others.
        		synchronized (resourceNameToTypeMap) {
            		// check to see if there is an aggregator for this resource's metric type
            		aggregator = resourceNameToTypeMap.get(metricType);
					if (aggregator == null) {
						// Null when the resource does not support this metric type or has no name
						// yet; the aggregator then stays absent, nothing is reported, and the next
						// report tries again.
						AgentRawMetricIdentifier metricId = 
				        		createMetricIDForResource(resource, btID, toCompId, metricType, callerChain);
						// if not null, then we just made a metric name from a valid resource
						if (metricId != null) {
							// only do this the first time exactly
							// register with the factory and save returned aggregator
							aggregator = aggregatorFactory.safeGetAggregator(metricId);
							// put it in the map so we don't do this again for this particular resource and metric type
		            		resourceNameToTypeMap.put(metricType, aggregator);
						}
					}
				}
    		}
    		
			// if we have an aggregator, then report the time
    		if (aggregator != null)
    			aggregator.report(timeTaken);
			
    	} catch (Exception e) {
    		// Any failure during lookup, registration or reporting is logged and swallowed, so
    		// resource reporting never breaks the caller.
    		logger.error(String.format("\"%s\" caught in reportSpecificResourceData()", e.toString()), e);
    	}
    }

    /**
     * Null for a resource whose metrics have never been created.
     */
    protected ConcurrentMap<String, IMetricAggregator> getResourcePerfDataMap(String resourceName) {
        return resourcePerformanceData.get(resourceName);
    }

	/*
	 * This is called when someone wants to record how long something spent using a resource
	 */
	public void reportResourceData(
			String toCompId,
			IResource resource, 
			String metricType,
			List<ComponentLink> callerChain, 
			long timeTaken, 
			ICurrentTransactionContext ctc) {

		// make sure the resource aggregators for this BT exist
		initResourceAggregators();
        // The two exact strings select a transaction-wide aggregator; any other metric type still
        // goes to the current exit call and to the per-resource metric below. The context must be
        // non-null, since its exit call is read unconditionally.
        if (metricType.equals("Time Owning Resource")
        		&& timeSpentOwningResourceAggregator != null) {
            timeSpentOwningResourceAggregator.report(timeTaken);
        } else if (metricType.equals("Time Waiting For Resource") 
        		&& timeSpentWaitingForResourceAggregator != null) {
            timeSpentWaitingForResourceAggregator.report(timeTaken);
        }
        // add the time taken to this particular resource
        CurrentExitCall exitCall = ctc.getCurrentExitCall();
        // The time is added to the current exit call so the exit-call reporting methods can later
        // move it into that call's holder.
        if (exitCall != null) {
            exitCall.incrementResourceTime(resource, metricType, timeTaken);
        }
        // The per-resource report comes last and is skipped inside while the transaction has no
        // id.
        reportSpecificResourceData(toCompId, resource, metricType, callerChain, timeTaken, ctc);	
	}
	
	/*
	 * When the transaction being known as this BT passes some information
	 * about the time spent waiting for a thread pool, we can report it.
	 */
	public void incrementTimeWaitingForThreadPool(
			String componentId,
			IThreadPoolResource resource,
			List<ComponentLink> callerChain,
			long timeTaken, 	
		    ICurrentTransactionContext ctc) {

		// make sure the resource aggregators for this BT exist
		initResourceAggregators();
        // Besides the thread pool total, the same time is recorded per resource as waiting time.
        if (timeSpentWaitingForThreadPoolAggregator != null) {
        	timeSpentWaitingForThreadPoolAggregator.report(timeTaken);
        }
        reportSpecificResourceData(componentId, resource, "Time Waiting For Resource", callerChain, timeTaken, ctc);	
	}
	
	/*
	 * When the transaction being known as this BT passes some information
	 * about the time spent on a thread pool, we can report it.
	 */
	public void incrementTimeRunningOnThreadPool(
			String componentId,
			IThreadPoolResource resource,
			List<ComponentLink> callerChain,
			long timeTaken, 	
		    ICurrentTransactionContext ctc) {

		// make sure the resource aggregators for this BT exist
		initResourceAggregators();
    	// Time spent running on the pool is also recorded per resource as owning time.
    	if (timeSpentRunningOnAThreadPoolAggregator != null) {
			timeSpentRunningOnAThreadPoolAggregator.report(timeTaken);
    	}
        reportSpecificResourceData(componentId, resource, "Time Owning Resource", callerChain, timeTaken, ctc);	
        // The resource is told this transaction's id and time even when the id is 0, since only
        // the per-resource metric checks the id.
        resource.incrementTimeBTRunningOn(btID, timeTaken);
	}
	
    /**
     * Returns null when the metric type is unsupported or the resource has no name, which tells
     * the caller to create no aggregator yet.
     */
    private AgentRawMetricIdentifier createMetricIDForResource(IResource resource, long btid, String toCompId, String metricType, List<ComponentLink> callerChain) {
		
		if (resource.isSupportedMetricType(metricType)) {
			// if the resource doesn't have a name set yet, it is likely that we do not know its full location yet.
			if (resource.getName() == null) {
				return null;
			}
			// Metric path: BTs, then BT with the id, Component with the target id, Resource with
			// its name; for example id 42, component 7 and resource pool give links BTs, BT 42,
			// Component 7, Resource pool, with the metric type as the counter name.
			CategoryNav categoryNav = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
			categoryNav.addMetricLink("BTs");
			categoryNav.addMetricLink("BT", Long.toString(btid));
			categoryNav.addMetricLink("Component", toCompId);
			categoryNav.addMetricLink("Resource", resource.getName());
			return createRawMetricIdForResource(categoryNav, metricType);
		}
		return null;
    
    }
   
    
    private AgentRawMetricIdentifier createRawMetricIdForResource(CategoryNav categoryNav, String metricType) {
    	 
    	// Every resource metric uses average aggregation, average time rollup, collective cluster
    	// rollup and regular-counter hole handling.
    	PerformanceCounter counterString = new PerformanceCounter(categoryNav, metricType);
    	AgentRawMetricIdentifier metricId =  new AgentRawMetricIdentifier(
    			counterString.getStringRepresentation(),
    			MetricAggregatorType.AVERAGE,
    			MetricTimeRollupType.AVERAGE,
    			MetricClusterRollupType.COLLECTIVE,
    			MetricHoleHandlingType.REGULAR_COUNTER);
    	return metricId;
	}

    
    /**
     * Moves the per-resource times collected on the current exit call into the exit call's holder;
     * a null context, exit call or map reports nothing.
     */
    private void reportResourceTimesForCurrentExitCall(ICurrentTransactionContext ctc, GeneralPerformanceDataHolder perfDataHolder, String toCompId, TransactionExitPointType exitPointType) {
    	if (logger.isTraceEnabled()) {
    		logger.trace(String.format("reportResourceTimesForCurrentExitCall() called for ctc=\"%s\".  exitPointType=\"%s\"",
    				ctc != null ? ctc.toString() : "null", 
    						exitPointType != null ? EnumHelper.getName(exitPointType, exitPointType) : "null"));
    	}
    	if (ctc != null) {
	    	// Get the resources from the ctc and report them to this exit call
	    	CurrentExitCall currentExitCall = ctc.getCurrentExitCall();
	    	if (currentExitCall != null) {
	    		// Collected by reportResourceData through incrementResourceTime on the same exit
	    		// call, grouped by resource and then by metric type.
	    		Map<IResource, Map<String, ADLong>> mapOfResourceTimes = currentExitCall.cleanupAndGetMapOfResourceTimes();
	    		if (mapOfResourceTimes != null) {
		    		// For each resource
		    		Set<IResource> keySet = mapOfResourceTimes.keySet();
		    		for (IResource resource : keySet) {
		    			Map<String, ADLong> mapForSpecificResource = mapOfResourceTimes.get(resource);
		    			Set<String> metricTypes = mapForSpecificResource.keySet();
		    			// For each metriType
		    			for (String metricType : metricTypes) {
		    				ADLong value = mapForSpecificResource.get(metricType);
		    				// One report per resource and metric type; for example resource R with
		    				// owning 120 and waiting 30 gives two reportResourceMetric calls with
		    				// those values.
		    				perfDataHolder.reportResourceMetric(resource, metricType, toCompId, exitPointType, null, value.get(), btExitCallDataHolder);
		    			}
		    		}
	    		}
	    	}
    	}
    }
	long getBtID() {
	    // Package-private so classes in this package can read the current id.
	    return btID;
	}
	
	public void setBtID(long btID) {
		// Changes only the id: unlike registerBTCounters it neither sets btRegistered nor
		// registers existing counters.
		this.btID = btID;
		
	}

	public PercentileMethodProperty getPercentileMethodProperty() {
		return percentileMethodProperty;
	}
}
