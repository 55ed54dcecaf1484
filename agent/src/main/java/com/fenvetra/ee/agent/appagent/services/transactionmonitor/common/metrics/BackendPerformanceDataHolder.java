/*
 * Routes backend exit-call timings to per-backend metric aggregators, building each backend's set
 * of aggregators on its first report. Generic exit types are looked up in a concurrent map keyed
 * by subtype. All other exit types use a fixed array slot chosen by the enum ordinal. Heap and
 * network aggregators are not fetched here: creator objects are passed into each
 * GeneralPerformanceDataHolder so it can build them later. On hot disable, the array holders
 * unregister their aggregators and both stores are emptied, so the next report builds fresh
 * holders.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointTypeHelperLanguageSpecific;
import com.fenvetra.ee.util.collections.ArrayUtilsHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

/**
 * A special data holder for backends which work a little different from the rest.  Each backend type has a pre-assigned
 * place in a custom data holder, which enables constant time retrieval.  Generic exit types are kept in a map keyed
 * by their subtype.
 */
public class BackendPerformanceDataHolder implements IBTDataLifecycleListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BackendPerformanceDataHolder");

    /**
     * Source of every aggregator, looked up by metric identifier; the same factory is passed back
     * when aggregators are unregistered on hot disable.
     */
    private IMetricReporterFactory aggregatorFactory;

    /**
     * One slot per non-generic exit type, indexed by ordinal, so every ordinal passed in must be
     * below getNumExitPoints(). Slots stay null until the first report for that type and are reset
     * to null on hot disable.
     */
    private volatile GeneralPerformanceDataHolder[] exitCallAggregators = new GeneralPerformanceDataHolder[TransactionExitPointTypeHelperLanguageSpecific.getNumExitPoints()];

    /**
     * Holds generic exit types, which share one enum value but need separate metrics per subtype,
     * so they cannot use the ordinal-indexed array.
     */
    private ADConcurrentHashMap<String, GeneralPerformanceDataHolder> genericExitCallAggregators = new ADConcurrentHashMap<String, GeneralPerformanceDataHolder>();

    public BackendPerformanceDataHolder(IMetricReporterFactory aggregatorFactory) {
        this.aggregatorFactory = aggregatorFactory;
    }

    /**
     * @param isError          true if there was an error
     */
    public void reportBackendExitPointData(TransactionExitPointType exitPointType, String exitPointSubtype,
                                           int timeTaken, boolean isError) throws MetricReporterTypeMismatchException, MetricOverflowException {
        // May throw before anything is reported if the factory cannot supply the average, calls or
        // errors aggregator for a backend that has not been seen yet.
        GeneralPerformanceDataHolder backendDataHolder = getBackendTypeAggregator(exitPointType, exitPointSubtype);
        reportBackendExitPointData(backendDataHolder, timeTaken, isError);

    }


    /**
     * One call is counted as exactly one call. For example, a call with timeTaken 120 and isError
     * true reports 1 to calls-per-minute, 120 to average response time and 1 to errors-per-minute.
     */
    private void reportBackendExitPointData(GeneralPerformanceDataHolder dataHolder, int timeTaken, boolean isError) {

        dataHolder.getCallsPerMinAggregator().report(1L);
        dataHolder.getAvgResponseTimeAggregator().report(timeTaken);

        // Successful calls leave errors-per-minute untouched, so the error rate is errors divided
        // by calls over the same interval.
        if (isError) {
            dataHolder.getErrorsPerMinAggregator().report(1L);
        }
    }


    private GeneralPerformanceDataHolder getBackendTypeAggregator(TransactionExitPointType exitType, String exitSubtype)
            throws MetricReporterTypeMismatchException,
            MetricOverflowException {
        // The subtype decides both whether the map is used and which entry is used. Two generic
        // calls with different subtypes therefore get separate holders even when they have the
        // same exit type.
        if (ExitTypeConfiguration.isGenericExitType(exitType, exitSubtype)) {
            GeneralPerformanceDataHolder dataHolder = genericExitCallAggregators.get(exitSubtype);
            if (dataHolder == null) {
                // The holder is built before insertion, so two threads racing on a new subtype can
                // both build one. putIfAbsent keeps whichever arrived first.
                GeneralPerformanceDataHolder newDataHolder = createGeneralPerformanceDataHandler(exitType, exitSubtype);
                dataHolder = genericExitCallAggregators.putIfAbsent(exitSubtype, newDataHolder);
                // A null result from putIfAbsent means this thread's holder was stored. Otherwise
                // the returned existing holder wins and the new one is discarded.
                if (dataHolder == null) {
                    dataHolder = newDataHolder;
                }
            }
            return dataHolder;
        }

        int exitTypeIndex = exitType.ordinal();

        // This unsynchronized check keeps the common path lock-free once the slot is filled. The
        // lock is taken only while a slot is still empty.
        if (exitCallAggregators[exitTypeIndex] == null) {

            // The holder is built outside the lock. If another thread fills the slot first, this
            // holder is dropped and the stored one is returned.
            GeneralPerformanceDataHolder dataHolder = createGeneralPerformanceDataHandler(exitType, exitSubtype);
            synchronized (exitCallAggregators) {
                // Perform a double check, first, outside of synchronization block, then inside
                if (exitCallAggregators[exitTypeIndex] == null) {
                    exitCallAggregators[exitTypeIndex] = dataHolder;
                }
            }
        }

        // The value is read back from the array rather than returned from the local, so losing
        // threads also get the single stored holder.
        return exitCallAggregators[exitTypeIndex];
    }

    private GeneralPerformanceDataHolder createGeneralPerformanceDataHandler(TransactionExitPointType exitType, String exitSubtype)
            throws MetricReporterTypeMismatchException, MetricOverflowException {
        // Each counter carries the exit type and subtype, so different subtypes produce distinct
        // metric identifiers.
        IMetricAggregator art = safeGetAggregator(new BackendPerformanceCounter(exitType, exitSubtype, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME));
        IMetricAggregator cpm = safeGetAggregator(new BackendPerformanceCounter(exitType, exitSubtype, BTPerformanceCounterType.CALLS_PER_MIN));
        IMetricAggregator epm = safeGetAggregator(new BackendPerformanceCounter(exitType, exitSubtype, BTPerformanceCounterType.ERRORS_PER_MIN));
        // The heap creator gets the subtype, but the network creator below gets only the exit
        // type.
        IHeapAllocationsAggregatorCreator heapAggrCreator = new DataHolderHeapAggregatorCreator(this, exitType, exitSubtype);
        return new GeneralPerformanceDataHolder(art, cpm, epm, heapAggrCreator,
                new NetworkMetricAggregatorCreator(this, exitType));
    }


    /**
     * Public so the inner network creator can reach the factory through its enclosing holder.
     */
    public IMetricAggregator safeGetAggregator(BackendPerformanceCounter counter)
            throws MetricReporterTypeMismatchException,
            MetricOverflowException {
        return aggregatorFactory.safeGetAggregator(counter.generateMetricIdentifier());
    }

    private class NetworkMetricAggregatorCreator implements INetworkMetricAggregatorCreator {

        private final BackendPerformanceDataHolder dataHolder;

        private final TransactionExitPointType exitType;

        public NetworkMetricAggregatorCreator(BackendPerformanceDataHolder dataHolder, TransactionExitPointType exitType) {
            this.dataHolder = dataHolder;
            this.exitType = exitType;
        }

        @Override
        public void createNetworkMetrics(GeneralPerformanceDataHolder perfDataHolder) throws MetricReporterTypeMismatchException, MetricOverflowException {
            // The socket counters use exitType.toString() where the subtype would go, so every
            // holder of the same exit type asks for the same six socket metric identifiers.
            IMetricAggregator socketReadsAggregator = dataHolder.safeGetAggregator(new BackendPerformanceCounter(exitType, exitType.toString(), BTPerformanceCounterType.SOCKET_READ_COUNT));
            IMetricAggregator socketReadTimeAggregator = dataHolder.safeGetAggregator(new BackendPerformanceCounter(exitType, exitType.toString(), BTPerformanceCounterType.SOCKET_READ_TIME));
            IMetricAggregator socketReadBytesAggregator = dataHolder.safeGetAggregator(new BackendPerformanceCounter(exitType, exitType.toString(), BTPerformanceCounterType.SOCKET_READ_BYTES));

            IMetricAggregator socketWritesAggregator = dataHolder.safeGetAggregator(new BackendPerformanceCounter(exitType, exitType.toString(), BTPerformanceCounterType.SOCKET_WRITE_COUNT));
            IMetricAggregator socketWriteTimeAggregator = dataHolder.safeGetAggregator(new BackendPerformanceCounter(exitType, exitType.toString(), BTPerformanceCounterType.SOCKET_WRITE_TIME));
            IMetricAggregator socketWriteBytesAggregator = dataHolder.safeGetAggregator(new BackendPerformanceCounter(exitType, exitType.toString(), BTPerformanceCounterType.SOCKET_WRITE_BYTES));


            // The six aggregators are handed over together, in read count, read time, read bytes,
            // write count, write time, write bytes order.
            perfDataHolder.setNetworkAggregators(socketReadsAggregator, socketReadTimeAggregator, socketReadBytesAggregator,
                    socketWritesAggregator, socketWriteTimeAggregator, socketWriteBytesAggregator);
        }


    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTransactionMonitorHotDisable() {
        // Clear out all of the data that was created for each backend type key
        synchronized (exitCallAggregators) {
            // This loop runs under the same lock that guards slot installation, so a holder being
            // installed concurrently is either unregistered here or installed after the reset.
            for (GeneralPerformanceDataHolder nextDataHolder : exitCallAggregators) {
                if (nextDataHolder != null) {
                    nextDataHolder.unregisterAggregators(aggregatorFactory);
                }
            }

            // Nulling every slot makes the next report for any exit type create and register new
            // aggregators.
            ArrayUtilsHelper.arrayFillObject(exitCallAggregators, null);
        }

        // The generic map is emptied outside the array lock, so new subtypes can be added again on
        // the next report.
        genericExitCallAggregators.clear();
    }

    /**
     * Nothing needs doing on enable, because holders are recreated lazily on the next report.
     */
    @Override
    public void onTransactionMonitorHotEnable() {
    }
}
