/*
 * Records exit-call metrics for a business transaction and, when a custom metric name comes with
 * the data, also splits them out per named method. Each report first goes to the exit-call holder
 * that the parent class looks up for the target. Each call that carries a name then goes to a
 * second holder stored in an array slot indexed by the name's ordinal. These arrays live in two
 * bounded concurrent maps, one for registered backends and one for unregistered ones, keyed by the
 * exit-call holder. The two create methods build the per-method holders from custom-metric
 * counters; heap and network aggregators are passed as creator callbacks instead of being built up
 * front.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitForeignAppComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PercentileMethodProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.List;

/**
 * Final subclass of BTPerformanceDataHolder that adds the per-method split on top of the parent's
 * exit-call holders and counter reset logic.
 */
public final class BTExitCallCustomMetricDataHandler extends BTPerformanceDataHolder {

    /**
     * Per-method holder arrays for registered backends, keyed by the exit-call holder they refine;
     * the map is built with a bound of 5000 and labels, and what happens past that bound is
     * decided by BoundedConcurrentHashMap.
     */
    private final ADConcurrentHashMap<GeneralPerformanceDataHolder, GeneralPerformanceDataHolder[]> registeredExitCallMethodAggregators =
            new BoundedConcurrentHashMap<GeneralPerformanceDataHolder, GeneralPerformanceDataHolder[]>(5000, "TransactionMonitoringService", "BTExitCallMethodDataHandler-registeredExitCallMethodAggregators-limit");
    /**
     * Same layout as the registered map, but filled only by reportUnRegExitCallMethodData, so the
     * two paths never share arrays even for equal keys.
     */
    private final ADConcurrentHashMap<GeneralPerformanceDataHolder, GeneralPerformanceDataHolder[]> unregisteredExitCallMethodAggregators =
            new BoundedConcurrentHashMap<GeneralPerformanceDataHolder, GeneralPerformanceDataHolder[]>(5000, "TransactionMonitoringService", "BTExitCallMethodDataHandler-unregisteredExitCallMethodAggregators-limit");

    /**
     * Passes the component id, reporter factory and percentile setting straight to the parent,
     * with no business transaction id.
     */
    public BTExitCallCustomMetricDataHandler(long componentId, IMetricReporterFactory aggregatorFactory, PercentileMethodProperty percentileMethodProperty) {
        super(componentId, aggregatorFactory, percentileMethodProperty);
    }

    /**
     * Variant that also hands a business transaction id to the parent; neither constructor touches
     * the two maps, which are ready as field initializers.
     */
    public BTExitCallCustomMetricDataHandler(
            long componentId, IMetricReporterFactory aggregatorFactory, long btID, PercentileMethodProperty percentileMethodProperty) {
        super(componentId, aggregatorFactory, btID, percentileMethodProperty);
    }

    /**
     * Registered-backend path: builds an exit component from the backend id and target, reports
     * the totals on the exit-call holder, then, only if exitCallMethodName is non-null, reports
     * the same numbers again on that method's holder.
     */
    public void reportRegExitCallMethodData(long registeredBackendId, String toCompId,
                                            boolean componentIsForeignAppId, TransactionExitPointType type,
                                            String exitPointSubtype, int timeTaken, int numOfCalls,
                                            int numOfErrors, boolean isElapsedTimeInNanos, PHPExitCallCustomMetricName exitCallMethodName,
                                            int min, int max, List<ComponentLink> callerChain)
            throws MetricOverflowException, MetricReporterTypeMismatchException {
        // A fresh component object is built on every call; the holder lookup below, not this
        // object's identity, decides which holder is reused.
        AExitComponent exitComponent = null;
        if (componentIsForeignAppId) {
            // Foreign-app targets carry toCompId in the constructor, while ordinary components get
            // it through setComponentId just after.
            exitComponent = new ExitForeignAppComponent(toCompId, new ADLong(new Long(registeredBackendId)));
        } else {
            exitComponent = new ExitComponent(new ADLong(new Long(registeredBackendId)));
            exitComponent.setComponentId(toCompId);
        }

        // The parent returns the exit-call holder for this target, type, subtype and caller chain;
        // its identity is the key into the per-method map below.
        GeneralPerformanceDataHolder exitCallDataHolder = getRegisteredExitCallPerfDataHolder(toCompId, type, callerChain,
                exitPointSubtype, isElapsedTimeInNanos, exitComponent);

        // Totals are recorded before the method split, so the exit-call holder counts every call
        // whether or not a method name is given.
        exitCallDataHolder.reportMetrics(true, timeTaken, numOfCalls, numOfErrors, isElapsedTimeInNanos, min, max);


        // With a null name the call ends here and no per-method array is created for this holder.
        if (exitCallMethodName != null) {
            GeneralPerformanceDataHolder dataHolder = null;
            GeneralPerformanceDataHolder exitCallMethodPerfCounters[] =
                    registeredExitCallMethodAggregators.get(exitCallDataHolder);
            // First report for this holder: an array with one slot per PHPExitCallCustomMetricName
            // value is made, all slots empty.
            if (exitCallMethodPerfCounters == null) {
                exitCallMethodPerfCounters = new GeneralPerformanceDataHolder[PHPExitCallCustomMetricName.values().length];
                // putIfAbsent settles a race between two threads: the loser adopts the array
                // already stored, so both threads write into the same slots.
                GeneralPerformanceDataHolder map[] =
                        registeredExitCallMethodAggregators.putIfAbsent(exitCallDataHolder, exitCallMethodPerfCounters);
                if (map != null) {
                    exitCallMethodPerfCounters = map;
                }

            }

            // The ordinal picks the slot; for example a name with ordinal 2 only ever uses slot 2,
            // and other slots stay null until their names are reported.
            int exitMethodIndex = exitCallMethodName.ordinal();
            if (exitCallMethodPerfCounters[exitMethodIndex] == null) {
                // The holder is built before taking the lock, so aggregator lookups run outside
                // it; if this throws, nothing is stored and the slot stays null for the next call
                // to retry.
                GeneralPerformanceDataHolder tempDataHolder = createBTRegExitCallMethodDataHolder(toCompId, exitComponent, type,
                        exitCallMethodName.name(), callerChain);

                // Locking the shared array and checking again means only the first built holder is
                // kept; a holder built by a losing thread is simply dropped.
                synchronized (exitCallMethodPerfCounters) {
                    if (exitCallMethodPerfCounters[exitMethodIndex] == null) {
                        exitCallMethodPerfCounters[exitMethodIndex] = tempDataHolder;
                    }
                }
            }
            // The slot is read again rather than using tempDataHolder, so every thread reports
            // into the holder that won the slot.
            dataHolder = exitCallMethodPerfCounters[exitMethodIndex];
            // The per-method holder is given the caller's isElapsedTimeInNanos, the same as the
            // exit-call holder above; having no nanosecond aggregator, it reports milliseconds.
            dataHolder.reportMetrics(true, timeTaken, numOfCalls, numOfErrors, isElapsedTimeInNanos, min, max);
        }
    }

    /**
     * Unregistered-backend path, built the same way as the registered one but keyed through
     * ExitCallInfo, with no caller chain or exit component and its own map.
     */
    public final void reportUnRegExitCallMethodData(AgentBusinessTransaction agentBT, ExitCallInfo exitCallInfo,
                                                    TransactionExitPointType type, String exitPointSubtype, int timeTaken, int numOfCalls,
                                                    int numOfErrors, boolean isElapsedTimeInNanos, PHPExitCallCustomMetricName exitCallMethodName, int min, int max)
            throws MetricOverflowException, MetricReporterTypeMismatchException {
        // Caller chain and exit component are passed as null, so the parent locates the holder
        // from exitCallInfo, type and subtype alone.
        GeneralPerformanceDataHolder exitCallDataHolder =
                getUnregisteredExitCallPerfDataHolder(exitCallInfo, type, null, exitPointSubtype,
                        isElapsedTimeInNanos, null);

        exitCallDataHolder.reportMetrics(true, timeTaken, numOfCalls, numOfErrors, isElapsedTimeInNanos, min, max);

        // As in the registered path, per-method work and map entries happen only when a name is
        // supplied.
        if (exitCallMethodName != null) {
            GeneralPerformanceDataHolder dataHolder = null;
            // Lookup goes to the unregistered map, so a holder key seen on both paths would get
            // two separate arrays.
            GeneralPerformanceDataHolder exitCallMethodPerfCounters[] =
                    unregisteredExitCallMethodAggregators.get(exitCallDataHolder);
            if (exitCallMethodPerfCounters == null) {
                exitCallMethodPerfCounters = new GeneralPerformanceDataHolder[PHPExitCallCustomMetricName.values().length];
                GeneralPerformanceDataHolder map[] =
                        unregisteredExitCallMethodAggregators.putIfAbsent(exitCallDataHolder, exitCallMethodPerfCounters);
                if (map != null) {
                    exitCallMethodPerfCounters = map;
                }

            }

            // Same ordinal-to-slot rule as the registered path, with the array length taken from
            // the same enum.
            int exitMethodIndex = exitCallMethodName.ordinal();
            if (exitCallMethodPerfCounters[exitMethodIndex] == null) {
                // The exit component is passed as null here, so each per-method counter is
                // identified by exitCallInfo, the type, the custom metric name and the flag.
                GeneralPerformanceDataHolder tempDataHolder = createBTUnRegExitCallMethodDataHolder(agentBT, exitCallInfo, type,
                        exitCallMethodName.name(), null);

                // Same double-checked lock on the array as the registered path; whoever stores
                // first wins the slot.
                synchronized (exitCallMethodPerfCounters) {
                    if (exitCallMethodPerfCounters[exitMethodIndex] == null) {
                        exitCallMethodPerfCounters[exitMethodIndex] = tempDataHolder;
                    }
                }
            }
            dataHolder = exitCallMethodPerfCounters[exitMethodIndex];
            // Reports the same time, count, error, min and max values already given to the
            // exit-call holder above.
            dataHolder.reportMetrics(true, timeTaken, numOfCalls, numOfErrors, isElapsedTimeInNanos, min, max);
        }
    }

    /**
     * When the old counter is a custom-metric counter, the caller's newCounter is replaced so the
     * reset keeps the metric name and its type flag; otherwise newCounter is passed through
     * unchanged.
     */
    @Override
    public final void resetExitCallCounter(BTExitCallPerformanceCounter oldCounter, ExitCallInfo exitCallInfo,
                                           String toComponentID, BTExitCallPerformanceCounter newCounter, AExitComponent exitComponent) {
        if (oldCounter instanceof BTExitCallCustomMetricCounter) {
            BTExitCallCustomMetricCounter oldCustomMetricCounter = (BTExitCallCustomMetricCounter) oldCounter;
            // The rebuilt counter copies the old reporting id, type, caller chain, exit type, exit
            // component, metric name and flag, and takes only toComponentID from the arguments.
            newCounter =
                    new BTExitCallCustomMetricCounter(oldCounter.getReportingComponentID(), oldCounter.getType(),
                            oldCounter.getCallerChain(),
                            oldCounter.getExitType(),
                            toComponentID, oldCounter.exitComponent,
                            oldCustomMetricCounter.getCustomMetricName(),
                            oldCustomMetricCounter.isAddTypeToMetricIdentifier()
                    );
        }
        // The parent then does the actual reset with whichever counter was chosen above.
        super.resetExitCallCounter(oldCounter, exitCallInfo, toComponentID, newCounter, exitComponent);
    }

    /**
     * Builds one per-method holder for a registered backend, where every aggregator is keyed by a
     * custom-metric counter that differs only in its counter type.
     */
    protected final GeneralPerformanceDataHolder createBTRegExitCallMethodDataHolder(
            String toCompId, AExitComponent exitComponent,
            TransactionExitPointType exitType, String customMetricName, final List<ComponentLink> callerChain)
            throws MetricReporterTypeMismatchException, MetricOverflowException {
        // Response time, calls per minute and errors per minute aggregators are fetched right
        // away; a failure here throws before any holder exists.
        IMetricAggregator artAgg = safeGetMetricAggregator(
                new BTExitCallCustomMetricCounter(
                        TransactionMonitoringService.getComponentID(),
                        BTPerformanceCounterType.AVERAGE_RESPONSE_TIME,
                        callerChain,
                        exitType,
                        toCompId, exitComponent, customMetricName, true
                )
        );

        IMetricAggregator cpmAgg = safeGetMetricAggregator(
                new BTExitCallCustomMetricCounter(
                        TransactionMonitoringService.getComponentID(),
                        BTPerformanceCounterType.CALLS_PER_MIN,
                        callerChain,
                        exitType,
                        toCompId, exitComponent, customMetricName, true
                )
        );
        IMetricAggregator epmAgg = safeGetMetricAggregator(
                new BTExitCallCustomMetricCounter(
                        TransactionMonitoringService.getComponentID(),
                        BTPerformanceCounterType.ERRORS_PER_MIN,
                        callerChain,
                        exitType,
                        toCompId, exitComponent, customMetricName, true
                )
        );

        // Heap allocation aggregation is passed as a callback, so its counter is built only when
        // GeneralPerformanceDataHolder invokes createAggregator.
        IHeapAllocationsAggregatorCreator heapAggrCreator = new IHeapAllocationsAggregatorCreator() {
            @Override
            public IMetricAggregator createAggregator() throws MetricReporterTypeMismatchException, MetricOverflowException {
                // The inner counter captures the same arguments as the three above; callerChain is
                // declared final so it can be captured here.
                IMetricAggregator heap = safeGetMetricAggregator(
                        new BTExitCallCustomMetricCounter(
                                TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.HEAP_ALLOCATIONS,
                                callerChain,
                                exitType,
                                toCompId, exitComponent, customMetricName, true
                        )
                );
                return heap;
            }
        };

        // The holder receives the three ready aggregators plus two creator callbacks for the heap
        // and network metrics built later.
        return new GeneralPerformanceDataHolder(
                artAgg,
                cpmAgg,
                epmAgg,
                heapAggrCreator,
                new INetworkMetricAggregatorCreator() {
                    @Override
                    public void createNetworkMetrics(GeneralPerformanceDataHolder perfDataHolder) throws MetricReporterTypeMismatchException, MetricOverflowException {
                        // Six socket aggregators (read count, time and bytes, write count, time
                        // and bytes) share every key field except the counter type.
                        IMetricAggregator socketReadsAggregator = safeGetMetricAggregator(new BTExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.SOCKET_READ_COUNT,
                                callerChain,
                                exitType,
                                toCompId, exitComponent, customMetricName, true));
                        IMetricAggregator socketReadTimeAggregator = safeGetMetricAggregator(new BTExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.SOCKET_READ_TIME,
                                callerChain,
                                exitType,
                                toCompId, exitComponent, customMetricName, true));
                        IMetricAggregator socketReadBytesAggregator = safeGetMetricAggregator(new BTExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.SOCKET_READ_BYTES,
                                callerChain,
                                exitType,
                                toCompId, exitComponent, customMetricName, true));
                        IMetricAggregator socketWritesAggregator = safeGetMetricAggregator(new BTExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.SOCKET_WRITE_COUNT,
                                callerChain,
                                exitType,
                                toCompId, exitComponent, customMetricName, true));
                        IMetricAggregator socketWriteTimeAggregator = safeGetMetricAggregator(new BTExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.SOCKET_WRITE_TIME,
                                callerChain,
                                exitType,
                                toCompId, exitComponent, customMetricName, true));
                        IMetricAggregator socketWriteBytesAggregator = safeGetMetricAggregator(new BTExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.SOCKET_WRITE_BYTES,
                                callerChain,
                                exitType,
                                toCompId, exitComponent, customMetricName, true));
                        // The aggregators are pushed back into the holder that invoked the
                        // callback, not returned, so the holder owns them from then on.
                        perfDataHolder.setNetworkAggregators(socketReadsAggregator, socketReadTimeAggregator, socketReadBytesAggregator, socketWritesAggregator, socketWriteTimeAggregator, socketWriteBytesAggregator);
                    }
                });
    }

    /**
     * Unregistered counterpart of the method above: counters are keyed by exitCallInfo with a null
     * caller chain, and agentBT is taken but not read in the shown body.
     */
    protected final GeneralPerformanceDataHolder createBTUnRegExitCallMethodDataHolder(
            final AgentBusinessTransaction agentBT,
            final ExitCallInfo exitCallInfo,
            final TransactionExitPointType exitType, String customMetricName, AExitComponent exitComponent)
            throws MetricReporterTypeMismatchException, MetricOverflowException {
        // The three aggregators start as null and are assigned one after another; an exception
        // from a later lookup leaves earlier ones fetched but no holder returned.
        IMetricAggregator artAgg = null;
        IMetricAggregator cpmAgg = null;
        IMetricAggregator epmAgg = null;

        // This counter constructor takes exitCallInfo in place of a target id, with the exit
        // component passed last.
        BTExitCallCustomMetricCounter artCounter =
                new BTExitCallCustomMetricCounter(
                        TransactionMonitoringService.getComponentID(),
                        BTPerformanceCounterType.AVERAGE_RESPONSE_TIME,
                        null,
                        exitType, exitCallInfo, customMetricName, true, exitComponent
                );
        // Each counter is built just before its aggregator lookup, in the fixed order of response
        // time, calls per minute, then errors per minute.
        artAgg = safeGetMetricAggregator(artCounter);

        BTExitCallCustomMetricCounter cpmCounter =
                new BTExitCallCustomMetricCounter(
                        TransactionMonitoringService.getComponentID(),
                        BTPerformanceCounterType.CALLS_PER_MIN,
                        null,
                        exitType, exitCallInfo, customMetricName, true, exitComponent
                );
        cpmAgg = safeGetMetricAggregator(cpmCounter);

        BTExitCallCustomMetricCounter epmCounter =
                new BTExitCallCustomMetricCounter(
                        TransactionMonitoringService.getComponentID(),
                        BTPerformanceCounterType.ERRORS_PER_MIN,
                        null,
                        exitType, exitCallInfo, customMetricName, true, exitComponent
                );
        epmAgg = safeGetMetricAggregator(epmCounter);

        // Deferred heap aggregator creation; it captures exitCallInfo, exitType, customMetricName
        // and exitComponent.
        IHeapAllocationsAggregatorCreator heapAggrCreator = new IHeapAllocationsAggregatorCreator() {
            @Override
            public IMetricAggregator createAggregator() throws MetricReporterTypeMismatchException, MetricOverflowException {
                BTExitCallCustomMetricCounter heapCounter =
                        new BTExitCallCustomMetricCounter(
                                TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.HEAP_ALLOCATIONS,
                                null,
                                exitType, exitCallInfo, customMetricName, true, exitComponent
                        );
                IMetricAggregator heap = safeGetMetricAggregator(heapCounter);
                return heap;
            }
        };


        // Same holder shape as the registered version, so callers of reportMetrics treat both
        // kinds the same way.
        return new GeneralPerformanceDataHolder(
                artAgg,
                cpmAgg,
                epmAgg,
                heapAggrCreator,
                new INetworkMetricAggregatorCreator() {
                    @Override
                    public void createNetworkMetrics(GeneralPerformanceDataHolder perfDataHolder) throws MetricReporterTypeMismatchException, MetricOverflowException {
                        // The network callback repeats the six socket counter types, keyed by
                        // exitCallInfo rather than a target id and caller chain.
                        IMetricAggregator socketReadsAggregator = safeGetMetricAggregator(new BTExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.SOCKET_READ_COUNT,
                                null,
                                exitType, exitCallInfo, customMetricName, true, exitComponent));
                        IMetricAggregator socketReadTimeAggregator = safeGetMetricAggregator(new BTExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.SOCKET_READ_TIME,
                                null,
                                exitType, exitCallInfo, customMetricName, true, exitComponent));
                        IMetricAggregator socketReadBytesAggregator = safeGetMetricAggregator(new BTExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.SOCKET_READ_BYTES,
                                null,
                                exitType, exitCallInfo, customMetricName, true, exitComponent));
                        IMetricAggregator socketWritesAggregator = safeGetMetricAggregator(new BTExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.SOCKET_WRITE_COUNT,
                                null,
                                exitType, exitCallInfo, customMetricName, true, exitComponent));
                        IMetricAggregator socketWriteTimeAggregator = safeGetMetricAggregator(new BTExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.SOCKET_WRITE_TIME,
                                null,
                                exitType, exitCallInfo, customMetricName, true, exitComponent));
                        IMetricAggregator socketWriteBytesAggregator = safeGetMetricAggregator(new BTExitCallCustomMetricCounter(TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.SOCKET_WRITE_BYTES,
                                null,
                                exitType, exitCallInfo, customMetricName, true, exitComponent));
                        // Installs all six socket aggregators on the holder in one call, in the
                        // same read-then-write order as the registered version.
                        perfDataHolder.setNetworkAggregators(socketReadsAggregator, socketReadTimeAggregator, socketReadBytesAggregator, socketWritesAggregator, socketWriteTimeAggregator, socketWriteBytesAggregator);
                    }
                }
        );
    }

}
