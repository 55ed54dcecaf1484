/*
 * Routes application-wide business transaction measurements, such as call counts, response times,
 * errors, socket traffic, scorecards, stalls, messages and resource usage, to metric aggregators
 * held by one ApplicationPerformanceDataHolder. Most methods fetch a reporter from that holder and
 * report a value. Per-transaction methods first skip continuing transactions and background tasks.
 * Diagnostic data metrics (collection, memory, tracked-object and error) instead get an aggregator
 * per counter built from a type name, an id and a counter type. A lookup that fails is logged and
 * the value is dropped. Hot enable and disable events from the transaction monitor are passed to
 * the holder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResourceUsageHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ISocketUsageReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class that reports application level BT metrics
 */
@Singleton
public class ApplicationMetricReporter implements IBTDataLifecycleListener {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ApplicationMetricReporter");
    private static final int NO_VALUE = 0;
    /**
     * Added to a per-minute counter once for each occurrence, such as one call, one error or one
     * stall.
     */
    private static final int INCREMENT_VALUE = 1;
    /**
     * The only state of this reporter; every reporter and aggregator used below is obtained from
     * it.
     */
    private final ApplicationPerformanceDataHolder appDataHolder;

    @Inject
    public ApplicationMetricReporter(MetricHandler metricService, IConfigurationChannel configManager) {
        // The holder builds its aggregators with the metric service's aggregator factory and reads
        // settings from the configuration channel.
        this.appDataHolder = new ApplicationPerformanceDataHolder(metricService.getAggregatorFactory(), configManager);
    }

    @Override
    public void onTransactionMonitorHotDisable() {
        this.appDataHolder.onTransactionMonitorHotDisable();
    }

    @Override
    public void onTransactionMonitorHotEnable() {
        this.appDataHolder.onTransactionMonitorHotEnable();
    }

    /**
     * Records one completed foreground transaction. It counts one call, adds its time to response
     * time, counts an error if the transaction had one, and adds socket counters when they are
     * available.
     */
    public void addToApplicationLoadOccurrence(int timeTaken, ICurrentTransactionContext context) {
        // Continuing transactions and background tasks add nothing here, so none of the counters
        // below change for them.
        if (!context.isContinuingTransaction() && !context.isBackgroundTask())
        {
            // update presentation counters
            this.appDataHolder.getCallsPerMinReporter().report(INCREMENT_VALUE, true);
            // The same time is used for the average response time; the extra true argument is
            // passed the same way as for the calls count above.
            this.appDataHolder.getResponseTimeReporter().report(timeTaken, true);
            // An error flagged on the transaction's data handler adds one to errors per minute,
            // through the same path as a direct error report.
            if (context.getDataHandler().hasError()) {
                addToApplicationErrorOccurrence();
            }
            // These are the same six socket reports as addSocketCounters, taken from the
            // transaction context.
            if (context.areStatsAvailable()) {
                this.appDataHolder.getNumSocketReadsReporter().report(context.getNumSocketReads());
                this.appDataHolder.getSocketReadTimeReporter().report(context.getSocketReadTime());
                this.appDataHolder.getNumSocketBytesReadReporter().report(context.getSocketReadBytes());
                this.appDataHolder.getNumSocketWritesReporter().report(context.getNumSocketWrites());
                this.appDataHolder.getSocketWriteTimeReporter().report(context.getSocketWriteTime());
                this.appDataHolder.getNumSocketBytesWrittenReporter().report(context.getSocketWriteBytes());
            }
        }
    }

    public void addToApplicationHeapAllocations(long numHeapAllocations, ICurrentTransactionContext context) {
        // The heap allocation reporter can be null in the holder; in that case the value is
        // dropped without error.
        if (this.appDataHolder.getHeapAllocationsReporter() != null) {
            this.appDataHolder.getHeapAllocationsReporter().report(numHeapAllocations);
        }
    }

    /**
     * The count is reported as given, so a batch of infrastructure errors can be added in one
     * call.
     */
    public void addToInfrastructureErrorOccurrence(int count) {
        this.appDataHolder.getInfrastructureErrorsPerMinReporter().report(count);
    }

    public void addToApplicationErrorOccurrence() {
        this.appDataHolder.getErrorsPerMinReporter().report(INCREMENT_VALUE);
    }

    /**
     * Maps the three supported diagnostic data types to the names used in metric keys. Any other
     * type, including null, throws IllegalArgumentException, so the report and unregister methods
     * below fail before touching any aggregator.
     */
    private String getADDTypeName(ApplicationDiagnosticDataType addType) {
        if (ApplicationDiagnosticDataType.TRACKED_OBJECT.equals(addType)) {
            return "Tracked Object";
        } else if (ApplicationDiagnosticDataType.MEMORY.equals(addType)) {
            return "Memory";
        } else if (ApplicationDiagnosticDataType.COLLECTIONS.equals(addType)) {
            return "Collection";
        }
        throw new IllegalArgumentException("Unknown ADD Type " + addType);
    }


    /**
     * The metric key is the type name, the object id and the counter type. For example,
     * COLLECTIONS with id 42 reports to the "Collection"/42/COLLECTION_SIZE aggregator.
     */
    public void reportCollectionSize(ApplicationDiagnosticDataType addType, long addID, long collectionSize) {
        reportADDValue(getADDTypeName(addType), addID, collectionSize, BTPerformanceCounterType.COLLECTION_SIZE);
    }

    public void reportDeepSize(ApplicationDiagnosticDataType addType, long addID, long deepSize) {
        reportADDValue(getADDTypeName(addType), addID, deepSize, BTPerformanceCounterType.DEEP_SIZE);
    }

    public void reportGrowthFactor(ApplicationDiagnosticDataType addType, long addID, long growthFactor) {
        reportADDValue(getADDTypeName(addType), addID, growthFactor, BTPerformanceCounterType.GROWTH_FACTOR);
    }

    public void reportShallowSize(ApplicationDiagnosticDataType addType, long addID, long shallowSize) {
        reportADDValue(getADDTypeName(addType), addID, shallowSize, BTPerformanceCounterType.SHALLOW_SIZE);
    }

    /**
     * Only shallow size and instance count have public unregister methods here.
     */
    public void unregisterShallowSizeADDAggregator(ApplicationDiagnosticDataType addType, long addID) {
        unregisterADDAggregator(getADDTypeName(addType), addID, BTPerformanceCounterType.SHALLOW_SIZE);
    }

    public void reportInstanceCount(ApplicationDiagnosticDataType addType, long addID, long instanceCount) {
        reportADDValue(getADDTypeName(addType), addID, instanceCount, BTPerformanceCounterType.INSTANCE_COUNT);
    }

    public void unregisterInstanceCountADDAggregator(ApplicationDiagnosticDataType addType, long addID) {
        unregisterADDAggregator(getADDTypeName(addType), addID, BTPerformanceCounterType.INSTANCE_COUNT);
    }

    /**
     * Errors use the fixed name "Error" and the errors-per-minute counter type, so each error id
     * gets its own aggregator.
     */
    public void reportError(long errorID, int errorCount) {
        String addTypeName = "Error";
        BTPerformanceCounterType btType = BTPerformanceCounterType.ERRORS_PER_MIN;
        reportADDValue(addTypeName, errorID, errorCount, btType);
    }

    /**
     * Uses the same foreground-only filter as the load occurrence method.
     */
    public void addToWarningScorecardCounter(ICurrentTransactionContext context) {
        if (!context.isContinuingTransaction() && !context.isBackgroundTask())
        {
            this.appDataHolder.getWarningScorecardReporter().report(INCREMENT_VALUE);
        }
    }

    public void addToCriticalScorecardCounter(ICurrentTransactionContext context) {
        if (!context.isContinuingTransaction() && !context.isBackgroundTask())
        {
            this.appDataHolder.getCriticalScorecardReporter().report(INCREMENT_VALUE);
        }
    }

    public void addToApplicationStalls(ICurrentTransactionContext context) {
        if (!context.isContinuingTransaction() && !context.isBackgroundTask())
        {
            this.appDataHolder.getStallReporter().report(INCREMENT_VALUE);
        }
    }

    /**
     * Each message adds one to messages per minute and its end-to-end time to the time aggregator.
     */
    public void reportEndToEndMessageTime(long endToEndTimeMillis) {
        this.appDataHolder.getMessagesPerMinReporter().report(INCREMENT_VALUE);
        this.appDataHolder.getEndToEndTimeReporter().report(endToEndTimeMillis);
    }

    public void addToSlowMessagesProcessed() {
        this.appDataHolder.getNoOfSlowMessagesReporter().report(INCREMENT_VALUE);
    }

    /**
     * When statistics are not available, nothing is reported.
     */
    public void addSocketCounters(ISocketUsageReporter ctx) {
        if (ctx.areStatsAvailable()) {
            this.appDataHolder.getNumSocketReadsReporter().report(ctx.getNumSocketReads());
            this.appDataHolder.getSocketReadTimeReporter().report(ctx.getSocketReadTime());
            this.appDataHolder.getNumSocketBytesReadReporter().report(ctx.getSocketReadBytes());
            this.appDataHolder.getNumSocketWritesReporter().report(ctx.getNumSocketWrites());
            this.appDataHolder.getSocketWriteTimeReporter().report(ctx.getSocketWriteTime());
            this.appDataHolder.getNumSocketBytesWrittenReporter().report(ctx.getSocketWriteBytes());
        }
    }

    /**
     * A null aggregator means the lookup failed and was already logged; the value is then lost.
     */
    private void reportADDValue(String addTypeName, long addID, long value, BTPerformanceCounterType btType) {
        IMetricAggregator addAggregator = getADDAggregator(addTypeName, addID, btType);
        if (addAggregator != null) {
            addAggregator.report(value);
        }
    }

    public IMetricAggregator getDeepSizeAggregator(ApplicationDiagnosticDataType addType, long addID) {
        return getADDAggregator(getADDTypeName(addType), addID, BTPerformanceCounterType.DEEP_SIZE);
    }

    public IMetricAggregator getCollectionSizeAggregator(ApplicationDiagnosticDataType addType, long addID) {
        return getADDAggregator(getADDTypeName(addType), addID, BTPerformanceCounterType.COLLECTION_SIZE);
    }

    /**
     * Builds a counter from the type, name and id, and asks the holder for its aggregator. A type
     * mismatch or a metric overflow is logged as a warning and gives null, so callers must check
     * for null.
     */
    public IMetricAggregator getADDAggregator(String addTypeName, long addID, BTPerformanceCounterType btType) {
        AppDiagnosticDataPerformanceCounter counter = new AppDiagnosticDataPerformanceCounter(btType, addTypeName, addID);
        try {
            return this.appDataHolder.getADDAggregator(counter);
        } catch (MetricReporterTypeMismatchException aftme) {
            logger.warn(" In ApplicationMetricReporter.getDeepSizeAggregator :: Metric Reporter type mismatch for metric [" + counter.toString() + "]" + aftme);
        } catch (MetricOverflowException soe) {
            logger.warn("In ApplicationMetricReporter.getDeepSizeAggregator :: Metric Size exceeded, could not create reporter for [" + counter.toString() + "]" + soe);
        }
        return null;
    }

    /**
     * Builds the counter the same way as the lookup, so it names the same metric that was
     * reported.
     */
    protected void unregisterADDAggregator(String addTypeName, long addID, BTPerformanceCounterType btType) {
        AppDiagnosticDataPerformanceCounter counter = new AppDiagnosticDataPerformanceCounter(btType, addTypeName, addID);
        this.appDataHolder.unregisterADDAggregator(counter);
    }

    /**
     * Only foreground transactions are counted, as in the load occurrence method.
     */
    public void addToNormalAverageResponseTimeCounter(int timeTaken, ICurrentTransactionContext context) {
        if (!context.isContinuingTransaction() && !context.isBackgroundTask())
        {
            this.appDataHolder.getNormalResponseTimeReporter().report(timeTaken, true);
        }

    }

    /**
     * Counts for HTTP errors, error pages and exceptions are added as given, not as one each.
     */
    public void addToHttpErrorCount(int count) {
        this.appDataHolder.getHttpErrorsPerMinuteReporter().report(count);
    }

    public void addToErrorPageCount(int count) {
        this.appDataHolder.getErrorPageRedirectsPerMinuteReporter().report(count);
    }

    public void addToExceptionCount(int count) {
        this.appDataHolder.getExceptionsPerMinuteReporter().report(count);
    }

    public void incrementResource(IResource resource, String sourceComponentId, String metricName, long time) {
        this.appDataHolder.incrementResource(resource, sourceComponentId, metricName, time);
    }

    /**
     * Called at transaction end to add each resource's accumulated times under the current
     * component id. A null map adds nothing. For example, {R: {"a": 5, "b": 7}} gives two calls:
     * (R, id, "a", 5) and (R, id, "b", 7).
     */
    public void updateResourceMetricsForTranEnd(ResourceUsageHolder resUsage) {
        Map<IResource, Map<String, ADLong>> map = resUsage.getMapOfResourceUsage();
        if (map == null) {
            return;
        }
        Iterator<IResource> itr = map.keySet().iterator();
        while (itr.hasNext()) {
            IResource nextResource = itr.next();
            Map<String, ADLong> nextMapForResource = map.get(nextResource);
            Iterator<String> itrForResource = nextMapForResource.keySet().iterator();
            while (itrForResource.hasNext()) {
                String metricName = itrForResource.next();
                ADLong time = nextMapForResource.get(metricName);
                this.incrementResource(nextResource, TransactionMonitoringService.getComponentIDString(), metricName, time.get());
            }
        }
    }

    /**
     * Thread pool wait and run times are forwarded to the holder without any filter.
     */
    public void incrementTimeWaitingForThreadPool(IThreadPoolResource resource, String sourceComponentId, long time) {
        this.appDataHolder.incrementTimeWaitingForThreadPool(resource, sourceComponentId, time);
    }

    public void incrementTimeRunningOnThreadPool(IThreadPoolResource resource, String sourceComponentId, long time) {
        this.appDataHolder.incrementTimeRunningOnThreadPool(resource, sourceComponentId, time);
    }
}
