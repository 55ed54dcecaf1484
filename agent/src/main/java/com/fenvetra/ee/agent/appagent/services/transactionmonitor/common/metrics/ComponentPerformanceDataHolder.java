/*
 * Keeps the component-level metric aggregators for an agent and sends exit-call, per-component,
 * socket and resource timings into them. Exit-call data goes through
 * getRegisteredExitCallPerfDataHolder. It finds or builds a GeneralPerformanceDataHolder in one of
 * four concurrent maps, chosen by whether an async activity id is given and whether the exit type
 * is generic. The reports then go to that holder's aggregators. Plain component reporters are
 * created lazily into volatile fields, or into per-activity arrays when an async activity id is
 * passed. onTransactionMonitorHotDisable drops every cached aggregator and map, so later calls
 * build fresh ones through the factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.MetricDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ISocketUsageReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.DummyAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointTypeHelperLanguageSpecific;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.collections.ArrayUtilsHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.locks.AgentReentrantLockImpl;
import com.fenvetra.ee.util.spi.IAgentLock;

/**
 * <p>
 * Holds the component level metric aggregators, including the exit call and async activity aggregators.
 */
@SuppressWarnings({"JavaDoc", "unchecked"})
public class ComponentPerformanceDataHolder implements IBTDataLifecycleListener, IResourceMetricAggregatorFactory
{
    // Used for warnings when an aggregator cannot be created, for the info line about the CPM
    // aggregator, and for trace and error output from resource metric reporting.
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ComponentPerformanceDataHolder");

    /**
     * Aggregators keyed by their component performance counter.
     */
    private final ADConcurrentHashMap<ComponentPerformanceCounter, IMetricAggregator> componentPerformanceData = new ADConcurrentHashMap<ComponentPerformanceCounter, IMetricAggregator>();


    /**
     * Reporters are created lazily on first use.
     */
    private volatile IMetricAggregator callsPerMinReporter;
    // Each component-level reporter below starts null and is filled by its getter on the first
    // call that has no async activity id. Hot disable sets it back to null. No lock is taken, so
    // racing first calls may each ask the factory, and the field keeps whichever result was
    // written last.
    private volatile IMetricAggregator responseTimeReporter;
    private volatile IMetricAggregator errorsPerMinReporter;
    private volatile IMetricAggregator infrastructureErrorsPerMinReporter;
    private volatile IMetricAggregator heapAllocationsReporter;
    private volatile IMetricAggregator numberOfSlowCallsReporter;
    private volatile IMetricAggregator numberOfVerySlowCallsReporter;
    private volatile IMetricAggregator numberOfStallCallsReporter;
    private volatile IMetricAggregator asyncProcessingTimeReporter;
    private volatile IMetricAggregator messagesPerMinReporter;
    private volatile IMetricAggregator endToEndTimeReporter;

    // Guards the one-time creation of the four thread-pool and resource aggregators in
    // getResourceAggregators. The volatile flag below is checked both before and after the lock is
    // taken.
    private final IAgentLock resourceAggregatorInitLock = new AgentReentrantLockImpl();
    // Set to true only inside the lock, after all four resource aggregators have been assigned.
    // Hot disable clears it so they are built again.
    private volatile boolean initializedResourceAggregators;
    // This aggregator also has its own lazy path, synchronized on this and used by
    // incrementTimeWaitingForThreadPool. So it can be non-null while
    // initializedResourceAggregators is still false.
    private volatile IMetricAggregator timeSpentWaitingForThreadPoolAggregator;
    private volatile IMetricAggregator timeSpentRunningOnThreadPoolAggregator;
    private volatile IMetricAggregator timeSpentWaitingForResourceAggregator;
    private volatile IMetricAggregator timeSpentOwningResourceAggregator;

    // Position of each socket counter type inside SOCKET_PERFORMANCE_COUNTER_TYPES and
    // socketReporters. Each index must match that array's order; for example
    // SOCKET_WRITE_BYTE_INDEX 4 selects SOCKET_WRITE_BYTES.
    private static final byte SOCKET_NUM_READ_INDEX = 0;
    private static final byte SOCKET_READ_BYTE_INDEX = 1;
    private static final byte SOCKET_READ_TIME_INDEX = 2;
    private static final byte SOCKET_NUM_WRITE_INDEX = 3;
    private static final byte SOCKET_WRITE_BYTE_INDEX = 4;
    private static final byte SOCKET_WRITE_TIME_INDEX = 5;
    // The order here defines what each index constant means. getSocketReporter uses it to pick the
    // counter type for component-level socket reporters.
    private static final BTPerformanceCounterType[] SOCKET_PERFORMANCE_COUNTER_TYPES =
    {
        BTPerformanceCounterType.SOCKET_READ_COUNT,
        BTPerformanceCounterType.SOCKET_READ_BYTES,
        BTPerformanceCounterType.SOCKET_READ_TIME,
        BTPerformanceCounterType.SOCKET_WRITE_COUNT,
        BTPerformanceCounterType.SOCKET_WRITE_BYTES,
        BTPerformanceCounterType.SOCKET_WRITE_TIME};

    // Holds one lazily created component-level reporter per socket counter type, at the same
    // indices. The array object is never replaced; hot disable only fills its slots with null.
    private volatile IMetricAggregator[] socketReporters = new IMetricAggregator[SOCKET_PERFORMANCE_COUNTER_TYPES.length];

    // Set by init() once it has called the six base reporter getters, and cleared by hot disable.
    // It is package-visible and not volatile, so init checks it again inside its lock on
    // aggregatorFactory.
    boolean aggregatorsInitialized = false;

    /**
     * Handle to get the appropriate reporter for a metric
     */
    private final IMetricReporterFactory aggregatorFactory;

    /**
     * Configuration Manager
     */
    private final IConfigManager configManager;

    /**
     * Exit call metric reporters at the component level. These are not business transaction specific.
     * <br/> The HashMap below is keyed by the "to" component.
     * <br/> The arrays in the HashMap are indexed by exit point type.
     */
    private final ADConcurrentHashMap<String, GeneralPerformanceDataHolder[]> registeredExitCallAggregators = new ADConcurrentHashMap<String, GeneralPerformanceDataHolder[]>();
    /**
     * This data structure differs from registeredExitCallAggregators in how it treats generic exit types. This data structure keys each
     * dataHolder by its exit point subtype string.
     */
    private final ADConcurrentHashMap<String, ADConcurrentHashMap<String, GeneralPerformanceDataHolder>> genericRegisteredExitCallAggregators = new ADConcurrentHashMap<String, ADConcurrentHashMap<String, GeneralPerformanceDataHolder>>();

    /**
     * Contains metric reporters for exit calls made on various async activity ids.
     */
    private final ADConcurrentHashMap<String, GeneralPerformanceDataHolder[]> registeredExitCallAggregatorsForAsyncActivities = new ADConcurrentHashMap<String, GeneralPerformanceDataHolder[]>();
    /**
     * This data structure differs from registeredExitCallAggregatorsForAsyncActivities in how it treats generic exit types. This data structure keys
     * each dataHolder by its exit point subtype string.
     */
    private final ADConcurrentHashMap<String, ADConcurrentHashMap<String, GeneralPerformanceDataHolder>> genericRegisteredExitCallAggregatorsForAsyncActivities = new ADConcurrentHashMap<String, ADConcurrentHashMap<String, GeneralPerformanceDataHolder>>();
    /**
     * Per async activity id aggregators for non exit call reporters.
     */
    private final ADConcurrentHashMap<String, IMetricAggregator[]> nonExitCallAggregatorsForAsyncActivities = new ADConcurrentHashMap<String, IMetricAggregator[]>();

    /**
     * Creates the holder with the factory used to obtain aggregators and the configuration manager.
     */
    public ComponentPerformanceDataHolder(IMetricReporterFactory aggregatorFactory, IConfigManager configManager)
    {
        // Both are kept for the holder's lifetime. The factory object also serves as the monitor
        // for init().
        this.aggregatorFactory = aggregatorFactory;
        this.configManager = configManager;
    }


    /**
     * Create or get a reporter for exit call metrics and report the metric.
     */
    public void reportRegisteredExitCallData(ICurrentTransactionContext context, String asyncActivityAddId, String toCompId, TransactionExitPointType type, String exitPointSubtype, boolean toReportARTAndErrorMetric,
                                             int timeTaken, boolean isError, boolean isElapsedTimeInNanos, ISocketUsageReporter socketUsageReporter, AExitComponent exitComponent, long numHeapAllocations) throws MetricOverflowException, MetricReporterTypeMismatchException
    {
        // exitPointName is passed as null, so the holder's counters are built from
        // exitPointSubtype and toCompId. Factory exceptions from creating the holder reach the
        // caller before anything is reported.
        GeneralPerformanceDataHolder perfDataHolder = getRegisteredExitCallPerfDataHolder(asyncActivityAddId, toCompId, type, null, exitPointSubtype, isElapsedTimeInNanos, exitComponent);
        reportExitCallData(context, toReportARTAndErrorMetric, timeTaken, isError, perfDataHolder, isElapsedTimeInNanos, socketUsageReporter);
        // report heap metrics
        if (perfDataHolder.getNumHeapAllocationsAggregator() != null)
        {
            perfDataHolder.getNumHeapAllocationsAggregator().report(numHeapAllocations);
        }
    }

    /**
     * Create or get a reporter for extension supported exit call metrics and report the metric.
     */
    public void reportOOTBCustomRegisteredExitCallData(ICurrentTransactionContext context, String asyncActivityAddId, String toCompId, TransactionExitPointType type, String exitPointName, boolean toReportARTAndErrorMetric,
                                                       int timeTaken, boolean isError, boolean isElapsedTimeInNanos, ISocketUsageReporter socketUsageReporter, AExitComponent exitComponent) throws MetricOverflowException, MetricReporterTypeMismatchException
    {
        // Extension exit points use the type's string form as the subtype and carry their own
        // exitPointName, which selects the other counter constructor. No heap allocation count is
        // reported on this path.
        GeneralPerformanceDataHolder perfDataHolder = getRegisteredExitCallPerfDataHolder(asyncActivityAddId, toCompId, type, exitPointName, type.toString(), isElapsedTimeInNanos, exitComponent);
        reportExitCallData(context, toReportARTAndErrorMetric, timeTaken, isError, perfDataHolder, isElapsedTimeInNanos, socketUsageReporter);
    }

    /**
     * Given a performance data holder, report the exit call data.
     */
    protected final void reportExitCallData(ICurrentTransactionContext context, boolean toReportARTAndErrorMetric, int timeTaken, boolean isError, GeneralPerformanceDataHolder perfDataHolder,
                                            boolean isElapsedTimeInNanos, ISocketUsageReporter socketUsageReporter)
    {
        // When this is false, only the socket metrics below can be reported for the call.
        if(toReportARTAndErrorMetric)
        {
            // With a transaction context, the context receives the holder and the timing and
            // handles the reporting itself.
            if (context != null)
            {
                context.reportMetrics(isElapsedTimeInNanos, isError, perfDataHolder, timeTaken);
            } else
            {
                // Without a context, a one-shot MetricDataHolder reports the time and error flag
                // and flushes at once, so nothing waits on a transaction.
                MetricDataHolder mdh = new MetricDataHolder(perfDataHolder, isElapsedTimeInNanos);
                mdh.report(timeTaken, isError);
                mdh.flushMetrics();
            }
        }

        // Socket metrics are reported whether or not ART and error metrics are
        if (socketUsageReporter != null)
        {
            perfDataHolder.reportSocketMetrics(socketUsageReporter);
        }
    }

    // Builds the key for the per-activity maps. Examples: ("T7", "db1") gives "T7|db1"; ("T7",
    // null) gives "T7"; ("", "db1") gives "db1", because the separator is added only after a
    // non-empty prefix. Every caller passes a non-null activity id.
    private String getLookupKey(String asyncActivityAddId, String toCompId)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(asyncActivityAddId);
        if (null != toCompId)
        {
            if (sb.length() > 0) sb.append("|");
            sb.append(toCompId);
        }
        return sb.toString();
    }

    // Picks the store by two tests. A non-null async id selects the per-activity maps keyed by
    // getLookupKey; otherwise the maps are keyed by toCompId. A generic exit type selects a nested
    // map keyed by subtype; otherwise an array indexed by the exit type's ordinal. Example:
    // activity "T7", component "db1", a non-generic type with ordinal 3 gives
    // registeredExitCallAggregatorsForAsyncActivities["T7|db1"][3]. Factory exceptions from
    // building a holder propagate.
    public GeneralPerformanceDataHolder getRegisteredExitCallPerfDataHolder(String asyncActivityAddId, String toCompId, TransactionExitPointType exitType,
                                                                            String exitPointName, String exitPointSubtype, boolean isElapsedTimeInNanos, AExitComponent exitComponent)
            throws MetricOverflowException, MetricReporterTypeMismatchException
    {
        GeneralPerformanceDataHolder dataHolder = null;

        if (null != asyncActivityAddId)
        {
            String lookupKey = getLookupKey(asyncActivityAddId, toCompId);

            // A generic exit type can carry many subtype strings, so one slot per exit type cannot
            // hold them. Each subtype gets its own holder instead.
            if(ExitTypeConfiguration.isGenericExitType(exitType, exitPointSubtype))
            {
                ADConcurrentHashMap<String, GeneralPerformanceDataHolder> map = genericRegisteredExitCallAggregatorsForAsyncActivities.get(lookupKey);
                if (map == null)
                {
                    ADConcurrentHashMap<String, GeneralPerformanceDataHolder> newMap = new ADConcurrentHashMap<String, GeneralPerformanceDataHolder>();
                    // putIfAbsent returns the map another thread stored first. Only when it
                    // returns null is newMap the one in use, so all threads share one inner map
                    // per key.
                    map = genericRegisteredExitCallAggregatorsForAsyncActivities.putIfAbsent(lookupKey, newMap);
                    if (map == null) map = newMap;
                }
                dataHolder = map.get(exitPointSubtype);
                if (dataHolder == null)
                {
                    // The holder is built before insertion. If another thread's putIfAbsent wins,
                    // this new holder is discarded and the stored one is returned.
                    GeneralPerformanceDataHolder newDataHolder = createComponentDataHolder(asyncActivityAddId, toCompId, exitType, exitPointSubtype, exitPointName, exitComponent);
                    dataHolder = map.putIfAbsent(exitPointSubtype, newDataHolder);
                    if (dataHolder == null) dataHolder = newDataHolder;
                }
            } else
            {
                //This is the non generic branch

                GeneralPerformanceDataHolder[] exitCallPerfCounters = registeredExitCallAggregatorsForAsyncActivities.get(lookupKey);
                if (exitCallPerfCounters == null)
                {
                    // Sized to the number of exit point types, so every exitType.ordinal() below
                    // that count has its own slot.
                    exitCallPerfCounters = new GeneralPerformanceDataHolder[TransactionExitPointTypeHelperLanguageSpecific.getNumExitPoints()];
                    GeneralPerformanceDataHolder[] map = registeredExitCallAggregatorsForAsyncActivities.putIfAbsent(lookupKey, exitCallPerfCounters);
                    // Keeps whichever array was stored first, so concurrent callers fill the same
                    // slots.
                    if (map != null) exitCallPerfCounters = map;
                }

                int exitTypeIndex = exitType.ordinal();
                if (exitCallPerfCounters[exitTypeIndex] == null)
                {
                    // Built outside the lock, so factory calls do not run while the array's
                    // monitor is held. The recheck inside the lock stores only the first holder; a
                    // losing holder is dropped.
                    GeneralPerformanceDataHolder tempDataHolder = createComponentDataHolder(asyncActivityAddId, toCompId, exitType, exitPointSubtype, exitPointName, exitComponent);
                    synchronized (exitCallPerfCounters)
                    {
                        if (exitCallPerfCounters[exitTypeIndex] == null)
                        {
                            exitCallPerfCounters[exitTypeIndex] = tempDataHolder;
                        }
                    }
                }
                // Read after the lock, so this returns whichever holder was stored, possibly one
                // built by another thread.
                dataHolder = exitCallPerfCounters[exitTypeIndex];

            }
        } else
        {
            if(ExitTypeConfiguration.isGenericExitType(exitType, exitPointSubtype))
            {
                // Without an async activity id, the target component id alone is the key. No "|"
                // prefix is built.
                ADConcurrentHashMap<String, GeneralPerformanceDataHolder> map = genericRegisteredExitCallAggregators.get(toCompId);
                if (map == null)
                {
                    ADConcurrentHashMap<String, GeneralPerformanceDataHolder> newMap = new ADConcurrentHashMap<String, GeneralPerformanceDataHolder>();
                    map = genericRegisteredExitCallAggregators.putIfAbsent(toCompId, newMap);
                    if (map == null) map = newMap;
                }
                dataHolder = map.get(exitPointSubtype);
                if (dataHolder == null)
                {
                    GeneralPerformanceDataHolder newPerformanceDataHolder = createComponentDataHolder(asyncActivityAddId, toCompId, exitType, exitPointSubtype, exitPointName, exitComponent);
                    dataHolder = map.putIfAbsent(exitPointSubtype, newPerformanceDataHolder);
                    if (dataHolder == null) dataHolder = newPerformanceDataHolder;
                }
            } else
            {
                //This is the non generic branch

                GeneralPerformanceDataHolder[] exitCallPerfCounters = registeredExitCallAggregators.get(toCompId);
                if (exitCallPerfCounters == null)
                {
                    exitCallPerfCounters = new GeneralPerformanceDataHolder[TransactionExitPointTypeHelperLanguageSpecific.getNumExitPoints()];
                    GeneralPerformanceDataHolder[] map = registeredExitCallAggregators.putIfAbsent(toCompId, exitCallPerfCounters);
                    if (map != null) exitCallPerfCounters = map;
                }

                int exitTypeIndex = exitType.ordinal();
                if (exitCallPerfCounters[exitTypeIndex] == null)
                {
                    // Passes null as the activity id, which is the value asyncActivityAddId has in
                    // this branch anyway.
                    GeneralPerformanceDataHolder tempDataHolder = createComponentDataHolder(null, toCompId, exitType, exitPointSubtype, exitPointName, exitComponent);
                    synchronized (exitCallPerfCounters)
                    {
                        if (exitCallPerfCounters[exitTypeIndex] == null)
                        {
                            exitCallPerfCounters[exitTypeIndex] = tempDataHolder;
                        }
                    }
                }
                dataHolder = exitCallPerfCounters[exitTypeIndex];
            }
        }

        // The nanosecond response-time aggregator is attached the first time a caller asks for
        // nanosecond timing, and it is kept after that. Example: a holder first created with
        // isElapsedTimeInNanos false gains it on the first later call with true. Later calls skip
        // this block because the aggregator is no longer null.
        if (isElapsedTimeInNanos && null != dataHolder && dataHolder.getAvgResponseTimeInNanosAggregator() == null)
        {
            IMetricAggregator aggregator;
            // Uses the same split as createComponentDataHolder: without exitPointName the counter
            // is built from the subtype and toCompId; with it, from toCompId and exitPointName.
            if (exitPointName == null)
                aggregator = safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(configManager.getIConfigChannel().getComponentID(), asyncActivityAddId, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS,
                        exitType, exitPointSubtype, toCompId, exitComponent));
            else
                aggregator = safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(configManager.getIConfigChannel().getComponentID(), asyncActivityAddId, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS,
                        exitType, toCompId, exitPointName, exitComponent));

            // Only set when the factory or cache returned an aggregator; any exception has already
            // propagated to the caller.
            dataHolder.setAvgResponseTimeInNanosAggregator(aggregator);
        }

        return dataHolder;
    }

    // Creates the response-time, calls-per-minute and errors-per-minute aggregators at once,
    // through the caching safeGetMetricAggregator. Heap and network aggregators are deferred: the
    // holder receives creator objects that can build them later. Factory exceptions propagate to
    // the caller.
    private GeneralPerformanceDataHolder createComponentDataHolder(String asyncActivityAddId, String toCompId, TransactionExitPointType exitType, String exitPointSubtype,
                                                            String exitPointName, AExitComponent exitComponent) throws MetricReporterTypeMismatchException, MetricOverflowException {
        IMetricAggregator artAgg;
        IMetricAggregator cpmAgg;
        IMetricAggregator epmAgg;
        IHeapAllocationsAggregatorCreator heapAggrCreator;

        // Chooses between the two ComponentExitCallPerformanceCounter constructors. A null
        // exitPointName means a plain registered exit point identified by its subtype.
        if (exitPointName == null)
        {
            artAgg = safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(configManager.getIConfigChannel().getComponentID(), asyncActivityAddId, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, exitType,
                    exitPointSubtype, toCompId, exitComponent));
            cpmAgg = safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(configManager.getIConfigChannel().getComponentID(), asyncActivityAddId, BTPerformanceCounterType.CALLS_PER_MIN, exitType,
                    exitPointSubtype, toCompId, exitComponent));
            epmAgg = safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(configManager.getIConfigChannel().getComponentID(), asyncActivityAddId, BTPerformanceCounterType.ERRORS_PER_MIN, exitType,
                    exitPointSubtype, toCompId, exitComponent));
            // The heap creator gets the same identity fields as the three counters above, so the
            // aggregator it builds later lines up with them.
            heapAggrCreator = new ComponentExitCallPerformanceCounterHeapCreator(this).withAsyncActivityAddId(asyncActivityAddId)
                    .withExitType(exitType).withExitPointSubtype(exitPointSubtype)
                    .withToComponent(toCompId).withComponentIsAForeignAppId(exitComponent);
        } else
        {
            artAgg = safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(configManager.getIConfigChannel().getComponentID(), asyncActivityAddId, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, exitType,
                    exitPointSubtype, toCompId, exitPointName, exitComponent));
            cpmAgg = safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(configManager.getIConfigChannel().getComponentID(), asyncActivityAddId, BTPerformanceCounterType.CALLS_PER_MIN, exitType,
                    exitPointSubtype, toCompId, exitPointName, exitComponent));
            epmAgg = safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(configManager.getIConfigChannel().getComponentID(), asyncActivityAddId, BTPerformanceCounterType.ERRORS_PER_MIN, exitType,
                    exitPointSubtype, toCompId, exitPointName, exitComponent));
            heapAggrCreator = new ComponentExitCallPerformanceCounterHeapCreator(this).withAsyncActivityAddId(asyncActivityAddId)
                    .withExitType(exitType).withExitPointSubtype(toCompId)
                    .withToComponent(exitPointName).withComponentIsAForeignAppId(exitComponent);
        }
        // The network creator captures exitPointName, activity id, exit type, target component and
        // exit component. This lets the six socket aggregators be built later through
        // createNetworkMetrics.
        GeneralPerformanceDataHolder perfDataHolder = new GeneralPerformanceDataHolder(artAgg, cpmAgg,
                epmAgg, heapAggrCreator, new NetworkMetricAggregatorCreator(this, exitPointName, asyncActivityAddId, exitType, toCompId, exitComponent));

        return perfDataHolder;
    }

    // Creates the six base component reporters once, with a double check under aggregatorFactory's
    // monitor. Only getCallsPerMinReporter calls it. Passing null to each getter selects the
    // component-level fields rather than per-activity arrays.
    private void init()
    {
        if (!aggregatorsInitialized)
        {
            synchronized (aggregatorFactory)
            {
                if (!aggregatorsInitialized)
                {
                    getNumberOfSlowCallsReporter(null);
                    getNumberOfVerySlowCallsReporter(null);
                    getNumberOfStallCallsReporter(null);
                    getErrorsPerMinReporter(null);
                    getInfrastructureErrorsPerMinReporter(null);
                    getResponseTimeReporter(null);

                    // Set even if a getter returned null after a failed creation. That getter
                    // still retries on its own next call because its field stays null.
                    aggregatorsInitialized = true;
                }
            }
        }
    }

    // Clears the flags first so init and getResourceAggregators run again, then drops every cached
    // reporter, counter cache and exit-call map. Later getter calls rebuild everything through the
    // factory.
    @Override
    public void onTransactionMonitorHotDisable()
    {
        aggregatorsInitialized = false;

        componentPerformanceData.clear();

        callsPerMinReporter = null;
        responseTimeReporter = null;
        errorsPerMinReporter = null;
        heapAllocationsReporter = null;
        infrastructureErrorsPerMinReporter = null;
        numberOfSlowCallsReporter = null;
        numberOfVerySlowCallsReporter = null;
        numberOfStallCallsReporter = null;
        messagesPerMinReporter = null;
        asyncProcessingTimeReporter = null;
        endToEndTimeReporter = null;

        initializedResourceAggregators = false;
        timeSpentWaitingForThreadPoolAggregator = null;
        timeSpentOwningResourceAggregator = null;
        timeSpentRunningOnThreadPoolAggregator = null;
        timeSpentWaitingForResourceAggregator = null;

        // Only the slots are cleared; the array object stays the same.
        ArrayUtilsHelper.arrayFillObject(socketReporters, null);

        registeredExitCallAggregators.clear();
        genericRegisteredExitCallAggregators.clear();
        registeredExitCallAggregatorsForAsyncActivities.clear();
        genericRegisteredExitCallAggregatorsForAsyncActivities.clear();
        nonExitCallAggregatorsForAsyncActivities.clear();
    }

    @Override
    public void onTransactionMonitorHotEnable()
    {
        // Nothing to do here; reporters are created again lazily.
    }

    // *************************************Specific Reporter Members**************************

    /**
     * Number of slow transactions.
     */
    public IMetricAggregator getNumberOfSlowCallsReporter(String asyncActivityAddId)
    {
        // A non-null activity id goes to the per-activity array. The component-level field is
        // neither read nor written on that path.
        if (null != asyncActivityAddId)
        {
            return getMetricReporterForAsync(BTPerformanceCounterType.TRANSACTIONS_VIOLATING_WARNING_SLA, asyncActivityAddId);
        }

        // If createMetricAggregator returns null after a logged failure, the field stays null and
        // the next call tries again.
        if (numberOfSlowCallsReporter == null)
        {
            numberOfSlowCallsReporter = createMetricAggregator(BTPerformanceCounterType.TRANSACTIONS_VIOLATING_WARNING_SLA);
        }
        return numberOfSlowCallsReporter;
    }

    /**
     * Number of very slow transactions.
     */
    public IMetricAggregator getNumberOfVerySlowCallsReporter(String asyncActivityAddId)
    {
        if (null != asyncActivityAddId)
        {
            return getMetricReporterForAsync(BTPerformanceCounterType.TRANSACTIONS_VIOLATING_CRITICAL_SLA, asyncActivityAddId);
        }

        if (numberOfVerySlowCallsReporter == null)
        {
            numberOfVerySlowCallsReporter = createMetricAggregator(BTPerformanceCounterType.TRANSACTIONS_VIOLATING_CRITICAL_SLA);
        }
        return numberOfVerySlowCallsReporter;
    }

    // There is no per-activity variant; this always returns the component-level reporter.
    public IMetricAggregator getAsyncProcessingTimeReporter()
    {
        if (asyncProcessingTimeReporter == null)
        {
            asyncProcessingTimeReporter = createMetricAggregator(BTPerformanceCounterType.AVERAGE_ASYNC_PROCESSING_TIME);
        }
        return asyncProcessingTimeReporter;
    }


    // Package-visible and component-level only. It follows the same lazy, unlocked pattern as the
    // other reporter getters.
    IMetricAggregator getMessagesPerMinReporter()
    {
        if (messagesPerMinReporter == null)
        {
            messagesPerMinReporter = createMetricAggregator(BTPerformanceCounterType.END_TO_END_MESSAGES_RATE);
        }
        return messagesPerMinReporter;
    }

    // Same lazy pattern, for the end-to-end latency counter; it stays null and retries if creation
    // fails.
    IMetricAggregator getEndToEndTimeReporter()
    {
        if (endToEndTimeReporter == null)
        {
            endToEndTimeReporter = createMetricAggregator(BTPerformanceCounterType.AVERAGE_END_TO_END_LATENCY);
        }
        return endToEndTimeReporter;
    }

    /**
     * Number of stalled transactions.
     */
    public IMetricAggregator getNumberOfStallCallsReporter(String asyncActivityAddId)
    {
        // Per-activity requests never touch numberOfStallCallsReporter.
        if (null != asyncActivityAddId)
        {
            return getMetricReporterForAsync(BTPerformanceCounterType.NUMBER_OF_STALLS, asyncActivityAddId);
        }

        if (numberOfStallCallsReporter == null)
        {
            numberOfStallCallsReporter = createMetricAggregator(BTPerformanceCounterType.NUMBER_OF_STALLS);
        }
        return numberOfStallCallsReporter;
    }
    
    // Double-checked creation synchronized on this, separate from getResourceAggregators. That
    // method later assigns this same field again when it runs its own one-time creation.
    private IMetricAggregator getTimeSpentWaitingForThreadPoolAggregator()
    {
        if (timeSpentWaitingForThreadPoolAggregator == null)
        {
        	synchronized (this) {
        		if (timeSpentWaitingForThreadPoolAggregator == null) {
		            timeSpentWaitingForThreadPoolAggregator = createMetricAggregator(BTPerformanceCounterType.TIME_SPENT_WAITING_FOR_THREAD_POOL);
        		}
        	}
        }
        return timeSpentWaitingForThreadPoolAggregator;
    }

    // Builds all four aggregators together and then sets the flag, all under the lock. Once the
    // flag is true it is not retried, even if one of the four came back null. The finally block
    // releases the lock if creation throws an unchecked exception.
    private void getResourceAggregators()
    {
        if (!initializedResourceAggregators)
        {
            resourceAggregatorInitLock.acquireLock();
            try
            {
                if (!initializedResourceAggregators)
                {
                    timeSpentWaitingForThreadPoolAggregator = createMetricAggregator(BTPerformanceCounterType.TIME_SPENT_WAITING_FOR_THREAD_POOL);
                    timeSpentRunningOnThreadPoolAggregator = createMetricAggregator(BTPerformanceCounterType.TIME_SPENT_RUNNING_ON_THREAD_POOL);
                    timeSpentWaitingForResourceAggregator = createMetricAggregator(BTPerformanceCounterType.TIME_SPENT_WAITING_FOR_RESOURCE);
                    timeSpentOwningResourceAggregator = createMetricAggregator(BTPerformanceCounterType.TIME_SPENT_OWNING_RESOURCE);

                    initializedResourceAggregators = true;
                }
            } finally
            {
                resourceAggregatorInitLock.unlock();
            }
        }
    }

    
    // Caches aggregators by counter, so repeated requests for an equal counter reuse one
    // aggregator. On a miss, the factory is asked with the counter's primary identifier plus its
    // other identifiers, and the result is stored. Factory exceptions propagate without anything
    // being cached.
    public IMetricAggregator safeGetMetricAggregator(ComponentPerformanceCounter counter) throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        IMetricAggregator aggregator = componentPerformanceData.get(counter);
        if (aggregator == null)
        {
            aggregator = aggregatorFactory.safeGetAggregator(counter.generateMetricIdentifier(), counter.generateOtherMetricIdentifiers());
            componentPerformanceData.put(counter, aggregator);
        } else
        {
            // Mark for recycling
            counter.setCanRecycle(true);
        }
        return aggregator;
    }

    // Skips the componentPerformanceData cache entirely. It is used for resource metrics, which
    // are identified by a raw identifier rather than a counter.
    private IMetricAggregator safeGetMetricAggregator(AgentRawMetricIdentifier id) throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        IMetricAggregator aggregator = aggregatorFactory.safeGetAggregator(id);
        return aggregator;
    }

    /**
     * Public accessor method to get the reporter for CPM
     */
    public IMetricAggregator getCallsPerMinReporter(String asyncActivityAddId)
    {
        if (null != asyncActivityAddId)
        {
            return getMetricReporterForAsync(BTPerformanceCounterType.CALLS_PER_MIN, asyncActivityAddId);
        }

        // The first component-level CPM request also builds the six base reporters through init().
        // The info log records whether the factory handed back the shared DummyAggregator
        // instance.
        if (!aggregatorsInitialized)
        {
            init();
        }
        if (callsPerMinReporter == null)
        {
            callsPerMinReporter = createMetricAggregator(BTPerformanceCounterType.CALLS_PER_MIN);
            logger.info("Component level CPM Aggregator == DummyAggregator " + (callsPerMinReporter == DummyAggregator.getInstance()));
        }
        return callsPerMinReporter;
    }

    /**
     * Public accessor method to get the reporter for Response Time.
     */
    public IMetricAggregator getResponseTimeReporter(String asyncActivityAddId)
    {
        if (null != asyncActivityAddId)
        {
            return getMetricReporterForAsync(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, asyncActivityAddId);
        }

        if (responseTimeReporter == null)
        {
            responseTimeReporter = createMetricAggregator(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME);
        }
        return responseTimeReporter;
    }

    /**
     * Public accessor method to get the reporter for errors per minute.
     */
    public IMetricAggregator getErrorsPerMinReporter(String asyncActivityAddId)
    {
        if (null != asyncActivityAddId)
        {
            return getMetricReporterForAsync(BTPerformanceCounterType.ERRORS_PER_MIN, asyncActivityAddId);
        }

        if (errorsPerMinReporter == null)
        {
            errorsPerMinReporter = createMetricAggregator(BTPerformanceCounterType.ERRORS_PER_MIN);
        }
        return errorsPerMinReporter;
    }

    public IMetricAggregator getHeapAllocationsReporter(String asyncActivityAddId)
    {
        if (null != asyncActivityAddId)
        {
            return getMetricReporterForAsync(BTPerformanceCounterType.HEAP_ALLOCATIONS, asyncActivityAddId);
        }

        // Created only while the current heap counter is enabled. Otherwise this returns null, or
        // a reporter made earlier, so callers must handle null.
        if (heapAllocationsReporter == null && AHeapCounter.currentHeapCounter.isEnabled())
        {
            heapAllocationsReporter = createMetricAggregator(BTPerformanceCounterType.HEAP_ALLOCATIONS);
        }
        return heapAllocationsReporter;
    }

    /**
     * Public accessor method to get the reporter for infrastructure errors per minute.
     */
    public IMetricAggregator getInfrastructureErrorsPerMinReporter(String asyncActivityAddId)
    {
        if (null != asyncActivityAddId)
        {
            return getMetricReporterForAsync(BTPerformanceCounterType.INFRASTRUCTURE_ERRORS_PER_MIN, asyncActivityAddId);
        }

        if (infrastructureErrorsPerMinReporter == null)
        {
            infrastructureErrorsPerMinReporter = createMetricAggregator(BTPerformanceCounterType.INFRASTRUCTURE_ERRORS_PER_MIN);
        }
        return infrastructureErrorsPerMinReporter;
    }

	// Serves per-activity reporters: one array per activity key, sized to the number of
	// BTPerformanceCounterType values and indexed by ordinal. Example: CALLS_PER_MIN for "T7" uses
	// the array stored under "T7", at slot getOrdinal(CALLS_PER_MIN). Creation failures are
	// logged, the slot stays null, and null is returned so a later call retries.
	private IMetricAggregator getMetricReporterForAsync(BTPerformanceCounterType type, String asyncActivityAddId)
	{
        String lookupKey = getLookupKey(asyncActivityAddId, null);

        IMetricAggregator[] aggregators = nonExitCallAggregatorsForAsyncActivities.get(lookupKey);
        if (null == aggregators)
        {
            aggregators = new IMetricAggregator[EnumHelper.getValuesCount(BTPerformanceCounterType.class)];
            // Keeps the first array stored for this key, so all threads fill the same slots.
            IMetricAggregator[] old = nonExitCallAggregatorsForAsyncActivities.putIfAbsent(lookupKey, aggregators);
            if (null != old) aggregators = old;
        }

        int index = EnumHelper.getOrdinal(type);
        IMetricAggregator reporter = aggregators[index];
        if (null == reporter)
        {
            // The array itself is the lock. The slot is read again inside so that only one thread
            // asks the factory for it.
            synchronized (aggregators)
            {
                reporter = aggregators[index];
                if (null == reporter)
                {
                    // The counter carries the activity id. The factory is asked with only the
                    // primary identifier and without the componentPerformanceData cache.
                    ComponentPerformanceCounter counter = new ComponentPerformanceCounter(configManager.getIConfigChannel().getComponentID(), asyncActivityAddId, type);
                    try
                    {
                        reporter = aggregatorFactory.safeGetAggregator(counter.generateMetricIdentifier());
                        aggregators[index] = reporter;
                    } catch (MetricReporterTypeMismatchException e)
                    {
                        logger.warn("Error creating metric reporter for component", e);
                    } catch (MetricOverflowException e)
                    {
                        logger.warn("Metric overflow, Error creating metric reporter for component", e);
                    }
                }
            }
        }
        return reporter;
	}

    // Builds a component-level counter with a null activity id. Both checked factory failures are
    // logged and turned into a null result.
    private IMetricAggregator createMetricAggregator(BTPerformanceCounterType type)
    {
        IMetricAggregator reporter = null;
        try
        {
            ComponentPerformanceCounter performanceCounter = new ComponentPerformanceCounter(configManager.getIConfigChannel().getComponentID(), null, type);
            reporter = aggregatorFactory.safeGetAggregator(performanceCounter.generateMetricIdentifier());
        } catch (MetricReporterTypeMismatchException e)
        {
            logger.warn("Error creating metric reporter for component", e);
        }
        catch (MetricOverflowException e)
        {
            logger.warn("Metric overflow, Error creating metric reporter for component", e);
        }

        return reporter;
    }

    public IMetricAggregator getSocketReadReporter(String asyncActivityAddId)
    {
        return getSocketReporter(BTPerformanceCounterType.SOCKET_READ_COUNT, SOCKET_NUM_READ_INDEX, asyncActivityAddId);
    }

    public IMetricAggregator getSocketReadBytesReporter(String asyncActivityAddId)
    {
        return getSocketReporter(BTPerformanceCounterType.SOCKET_READ_BYTES, SOCKET_READ_BYTE_INDEX, asyncActivityAddId);
    }

    public IMetricAggregator getSocketReadTimeReporter(String asyncActivityAddId)
    {
        return getSocketReporter(BTPerformanceCounterType.SOCKET_READ_TIME, SOCKET_READ_TIME_INDEX, asyncActivityAddId);
    }

    public IMetricAggregator getSocketWriteReporter(String asyncActivityAddId)
    {
        return getSocketReporter(BTPerformanceCounterType.SOCKET_WRITE_COUNT, SOCKET_NUM_WRITE_INDEX, asyncActivityAddId);
    }

    public IMetricAggregator getSocketWriteBytesReporter(String asyncActivityAddId)
    {
        return getSocketReporter(BTPerformanceCounterType.SOCKET_WRITE_BYTES, SOCKET_WRITE_BYTE_INDEX, asyncActivityAddId);
    }

    public IMetricAggregator getSocketWriteTimeReporter(String asyncActivityAddId)
    {
        return getSocketReporter(BTPerformanceCounterType.SOCKET_WRITE_TIME, SOCKET_WRITE_TIME_INDEX, asyncActivityAddId);
    }

    // type is used only on the per-activity path. The component-level path takes its counter type
    // from SOCKET_PERFORMANCE_COUNTER_TYPES at socketIndex, so the public wrappers must pass a
    // matching pair.
    private IMetricAggregator getSocketReporter(BTPerformanceCounterType type, byte socketIndex, String asyncActivityAddId)
    {
        if (null != asyncActivityAddId)
        {
            return getMetricReporterForAsync(type, asyncActivityAddId);
        }

        // Unlocked lazy fill. A failed creation leaves the slot null and is retried on the next
        // call.
        if (socketReporters[socketIndex] == null)
        {
            socketReporters[socketIndex] = createMetricAggregator(SOCKET_PERFORMANCE_COUNTER_TYPES[socketIndex]);
        }
        return socketReporters[socketIndex];
    }

    /**
     * For registered exit points, create network metric aggregators
     */
    private class NetworkMetricAggregatorCreator implements INetworkMetricAggregatorCreator {
        /**
         * An explicit reference to the enclosing holder, used for its caching
         * safeGetMetricAggregator and its configManager.
         */
        private final ComponentPerformanceDataHolder dataHolder;
        private final String exitPointName;
        private final String asyncActivityAddId;
        private final TransactionExitPointType exitType;
        private final String toCompId;
        private final AExitComponent exitComponent;

        public NetworkMetricAggregatorCreator(ComponentPerformanceDataHolder dataHolder, String exitPointName, String asyncActivityAddId, TransactionExitPointType exitType,
                                              String toCompId, AExitComponent exitComponent) {
            this.dataHolder = dataHolder;
            this.exitPointName = exitPointName;
            this.asyncActivityAddId = asyncActivityAddId;
            this.exitType = exitType;
            this.toCompId = toCompId;
            this.exitComponent = exitComponent;
        }

        /**
         * Builds the six socket aggregators for one exit call through the caching
         * safeGetMetricAggregator, with exitType.toString() as the subtype. When exitPointName is
         * set, the constructor that also takes it is used. A factory exception propagates before
         * setNetworkAggregators, so the holder then receives none of the six.
         */
        @Override
        public void createNetworkMetrics(GeneralPerformanceDataHolder perfDataHolder) throws MetricReporterTypeMismatchException, MetricOverflowException {
            IMetricAggregator socketReadsAggregator;
            IMetricAggregator socketReadTimeAggregator;
            IMetricAggregator socketReadBytesAggregator;
            IMetricAggregator socketWritesAggregator;
            IMetricAggregator socketWriteTimeAggregator;
            IMetricAggregator socketWriteBytesAggregator;

            if (exitPointName == null) {
                socketReadsAggregator = dataHolder.safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(dataHolder.configManager.getIConfigChannel().getComponentID(),
                        asyncActivityAddId, BTPerformanceCounterType.SOCKET_READ_COUNT, exitType,
                        exitType.toString(), toCompId, exitComponent));
                socketReadTimeAggregator = dataHolder.safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(dataHolder.configManager.getIConfigChannel().getComponentID(),
                        asyncActivityAddId, BTPerformanceCounterType.SOCKET_READ_TIME, exitType,
                        exitType.toString(), toCompId, exitComponent));
                socketReadBytesAggregator = dataHolder.safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(dataHolder.configManager.getIConfigChannel().getComponentID(),
                        asyncActivityAddId, BTPerformanceCounterType.SOCKET_READ_BYTES, exitType,
                        exitType.toString(), toCompId, exitComponent));
                socketWritesAggregator = dataHolder.safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(dataHolder.configManager.getIConfigChannel().getComponentID(),
                        asyncActivityAddId, BTPerformanceCounterType.SOCKET_WRITE_COUNT, exitType,
                        exitType.toString(), toCompId, exitComponent));
                socketWriteTimeAggregator = dataHolder.safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(dataHolder.configManager.getIConfigChannel().getComponentID(),
                        asyncActivityAddId, BTPerformanceCounterType.SOCKET_WRITE_TIME, exitType,
                        exitType.toString(), toCompId, exitComponent));
                socketWriteBytesAggregator = dataHolder.safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(dataHolder.configManager.getIConfigChannel().getComponentID(),
                        asyncActivityAddId, BTPerformanceCounterType.SOCKET_WRITE_BYTES, exitType,
                        exitType.toString(), toCompId, exitComponent));
            } else {
                socketReadsAggregator = dataHolder.safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(dataHolder.configManager.getIConfigChannel().getComponentID(),
                        asyncActivityAddId, BTPerformanceCounterType.SOCKET_READ_COUNT, exitType,
                        exitType.toString(), toCompId, exitPointName, exitComponent));
                socketReadTimeAggregator = dataHolder.safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(dataHolder.configManager.getIConfigChannel().getComponentID(),
                        asyncActivityAddId, BTPerformanceCounterType.SOCKET_READ_TIME, exitType,
                        exitType.toString(), toCompId, exitPointName, exitComponent));
                socketReadBytesAggregator = dataHolder.safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(dataHolder.configManager.getIConfigChannel().getComponentID(),
                        asyncActivityAddId, BTPerformanceCounterType.SOCKET_READ_BYTES, exitType,
                        exitType.toString(), toCompId, exitPointName, exitComponent));
                socketWritesAggregator = dataHolder.safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(dataHolder.configManager.getIConfigChannel().getComponentID(),
                        asyncActivityAddId, BTPerformanceCounterType.SOCKET_WRITE_COUNT, exitType,
                        exitType.toString(), toCompId, exitPointName, exitComponent));
                socketWriteTimeAggregator = dataHolder.safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(dataHolder.configManager.getIConfigChannel().getComponentID(),
                        asyncActivityAddId, BTPerformanceCounterType.SOCKET_WRITE_TIME, exitType,
                        exitType.toString(), toCompId, exitPointName, exitComponent));
                socketWriteBytesAggregator = dataHolder.safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(dataHolder.configManager.getIConfigChannel().getComponentID(),
                        asyncActivityAddId, BTPerformanceCounterType.SOCKET_WRITE_BYTES, exitType,
                        exitType.toString(), toCompId, exitPointName, exitComponent));
            }
            // All six aggregators are handed to the holder in a single call, only after every one
            // has been created.
            perfDataHolder.setNetworkAggregators(socketReadsAggregator, socketReadTimeAggregator, socketReadBytesAggregator,
                    socketWritesAggregator, socketWriteTimeAggregator, socketWriteBytesAggregator);
        }
    }

    // Entry point for resource metrics; it never throws. Any exception is logged with the
    // resource, metric type, component and exit type, and then swallowed. false is passed for
    // nanosecond timing, so this path never attaches the nanosecond aggregator.
    public void reportResourceMetric(IResource resource, String metricType, String compId, TransactionExitPointType exitPointType, String asyncActivityAddId, AExitComponent exitComponent, String exitPointName,
                                     String exitPointSubtype, long time)
    {
        try
        {
            // The message is built only when trace is enabled, which avoids the formatting work
            // otherwise.
            if (logger.isTraceEnabled())
            {
                logger.trace(String.format("reportResourceMetric() called for resource=\"%s\" metricType=\"%s\" exitPointType=%s time=%d",
                        resource.toString(), metricType != null ? metricType : "null", exitPointType != null ? EnumHelper.getName(exitPointType, exitPointType) : "null", time));
            }

            // Find the data holder for this exit call
            GeneralPerformanceDataHolder generalPerformanceDataHolder = getRegisteredExitCallPerfDataHolder(asyncActivityAddId, compId, exitPointType, exitPointName, exitPointSubtype, false, exitComponent);
            // this is passed as the resource aggregator factory, so the holder can call
            // createAggregator here when it needs an aggregator for the resource.
            generalPerformanceDataHolder.reportResourceMetric(resource, metricType, compId, exitPointType, asyncActivityAddId, time, this);
        } catch (Exception e)
        {
            logger.error(String.format("\"%s\" caught attempting to update resource metric for resource \"%s\" metric type \"%s\" component id \"%s\" and exit point type \"%s\""
                    , e.toString(), resource.getName(), metricType, compId, EnumHelper.getName(exitPointType, exitPointType)), e);
        }
    }

    // Builds a raw identifier for the resource metric and asks the factory directly, without the
    // counter cache. It returns null only when no identifier was produced.
    @Override
    public IMetricAggregator createAggregator(IResource resource, String metricType, String toCompId, TransactionExitPointType exitPointType, String asyncActivityAddId) throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        IMetricAggregator returnMetricAggregator = null;
        AgentRawMetricIdentifier metricId = getExitCallMetricIdentifierForResource(resource, metricType, toCompId, exitPointType, asyncActivityAddId);
        if (metricId != null)
        {
            returnMetricAggregator = safeGetMetricAggregator(metricId);
        }
        return returnMetricAggregator;
    }

    // Builds the metric path under the business transaction monitor: Application Summary,
    // Component with this agent's id, optional "Th" with the activity id, Exit Call with the type
    // name, To with the target component, and Resource with the resource name.
    private AgentRawMetricIdentifier getExitCallMetricIdentifierForResource(IResource resource, String metricType, String toCompId, TransactionExitPointType exitPointType, String asyncActivityAddId)
    {
        // Build the metric path for the resource
        CategoryNav categoryNav = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
        categoryNav.addMetricLink("Application Summary");
        categoryNav.addMetricLink("Component", TransactionMonitoringService.getComponentIDString());
        if (null != asyncActivityAddId)
        {
            categoryNav.addMetricLink("Th", asyncActivityAddId);
        }
        categoryNav.addMetricLink("Exit Call", EnumHelper.getName(exitPointType, exitPointType));
        categoryNav.addMetricLink("To", toCompId);
        categoryNav.addMetricLink("Resource", resource.getName());

        // Create the metric
        AgentRawMetricIdentifier metricId = createRawMetricIdForResource(categoryNav, metricType);
        return metricId;
    }

    private AgentRawMetricIdentifier createRawMetricIdForResource(CategoryNav categoryNav, String metricType)
    {
        // The metricType string becomes the counter name under the path built above.
        PerformanceCounter counterString = new PerformanceCounter(categoryNav, metricType);
        // Resource metrics are always averages at both time rollup and cluster level, with hole
        // handling REGULAR_COUNTER.
        AgentRawMetricIdentifier metricId = new AgentRawMetricIdentifier(counterString.getStringRepresentation(), MetricAggregatorType.AVERAGE,
                MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
        // The identifier uses the AVERAGE aggregator type, AVERAGE time rollup, INDIVIDUAL cluster
        // rollup and REGULAR_COUNTER hole handling.
        return metricId;
    }

    public void incrementTimeWaitingForThreadPool(long timeTaken)
    {
        // Uses its own double-checked getter rather than getResourceAggregators. If creation still
        // yields null, the time is dropped rather than reported.
        if (this.timeSpentWaitingForThreadPoolAggregator == null)
        {
            getTimeSpentWaitingForThreadPoolAggregator();
        }
        if (this.timeSpentWaitingForThreadPoolAggregator != null)
        {
            this.timeSpentWaitingForThreadPoolAggregator.report(timeTaken);
        }
    }

    public void incrementTimeRunningOnThreadPool(long timeTaken)
    {
        // A null field triggers the shared one-time creation of all four resource aggregators. If
        // this one still came back null, the time is dropped.
        if (timeSpentRunningOnThreadPoolAggregator == null)
        {
            getResourceAggregators();
        }
        if (timeSpentRunningOnThreadPoolAggregator != null)
        {
            timeSpentRunningOnThreadPoolAggregator.report(timeTaken);
        }
    }

    public void incrementTimeWaitingForResource(long timeTaken)
    {
        // getResourceAggregators does nothing once its flag is set, so a null left by a failed
        // creation stays null until hot disable.
        if (timeSpentWaitingForResourceAggregator == null)
        {
            getResourceAggregators();
        }
        if (timeSpentWaitingForResourceAggregator != null)
        {
            timeSpentWaitingForResourceAggregator.report(timeTaken);
        }
    }

    public void incrementTimeSpentOwningResourceAggregator(long timeTaken)
    {
        // Same pattern as the other resource times. With no aggregator, the reported time is
        // silently dropped.
        if (timeSpentOwningResourceAggregator == null)
        {
            getResourceAggregators();
        }
        if (timeSpentOwningResourceAggregator != null)
        {
            timeSpentOwningResourceAggregator.report(timeTaken);
        }
    }
}
