package com.fenvetra.ee.agent.appagent.services.analytics;

import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;

import dagger.CustomImpl;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A singleton class to report metrics of auto data collections. This class will report metrics on the application level (see
 * {@link AnalyticsApplicationPerformanceDataHolder}) and component levels (see {@link AnalyticsComponentPerformanceDataHolder}),
 * as well as add metrics for the current transaction if one exists. If a transaction is currently running, metrics are recorded
 * on the {@link TransactionDataHandler} object associated with the current {@link ICurrentTransactionContext}.
 *
 */
@Singleton
@CustomImpl
public class AnalyticsAutoDataCollectionMetricReporter {
    /**
     * Both holders create their aggregators lazily and may hand back null, so every report call
     * checks for it.
     */
    private final AnalyticsApplicationPerformanceDataHolder applicationPerformanceDataHolder;
    private final AnalyticsComponentPerformanceDataHolder componentPerformanceDataHolder;
    private final ThreadLocalManager threadLocalManager;


    @Inject
    public AnalyticsAutoDataCollectionMetricReporter(MetricHandler metricHandler, IConfigManager configManager,
                                                     ThreadLocalManager threadLocalManager) {
        // Both holders are built from the same aggregator factory.
        this(new AnalyticsApplicationPerformanceDataHolder(metricHandler.getAggregatorFactory()),
                new AnalyticsComponentPerformanceDataHolder(metricHandler.getAggregatorFactory(), configManager),
                threadLocalManager);
    }

    /**
     * Lets the holders be supplied directly instead of being built from a MetricHandler.
     */
    protected AnalyticsAutoDataCollectionMetricReporter(AnalyticsApplicationPerformanceDataHolder applicationPerformanceDataHolder,
                                                        AnalyticsComponentPerformanceDataHolder componentPerformanceDataHolder,
                                                        ThreadLocalManager threadLocalManager) {
        this.applicationPerformanceDataHolder = applicationPerformanceDataHolder;
        this.componentPerformanceDataHolder = componentPerformanceDataHolder;
        this.threadLocalManager = threadLocalManager;
    }

    /**
     * Reports the time spent capturing a stack trace for analytics at the application and component levels. If a
     * transaction is running on the calling thread, the metric is also added to the {@link TransactionDataHandler} of the
     * running transaction.
     *
     * @param timeTaken -   the time spent capturing the stack trace
     */
    public void reportTimeTakenForAnalyticsStackTraceCapture(long timeTaken) {
        IMetricAggregator appAggregator = applicationPerformanceDataHolder.getTimeSpentCapturingAnalyticsStackTraceAggregator();
        if (appAggregator != null) {
            appAggregator.report(timeTaken);
        }
        IMetricAggregator componentAggregator = componentPerformanceDataHolder.getTimeSpentCapturingAnalyticsStackTraceAggregator();
        if (componentAggregator != null) {
            componentAggregator.report(timeTaken);
        }
        // This call may create a BT context on the calling thread instead of only reading one.
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        if (btContext == null) return;
        ICurrentTransactionContext currTxnContext = btContext.getCurrentTransaction();
        if (currTxnContext == null) return;
        TransactionDataHandler dataHandler = currTxnContext.getDataHandler();
        if (dataHandler == null) return;

        dataHandler.reportTimeTakenForAnalyticsStackTraceCapture(timeTaken);
    }

    /**
     * Reports the time spent evaluating analytics methods at the application and component levels.
     *
     * @param timeTaken -   the time spent evaluating analytics methods
     */
    public void reportTimeTakenForAnalyticsMethodEvaluation(long timeTaken) {
        IMetricAggregator appAggregator = applicationPerformanceDataHolder.getTimeSpentEvaluatingAnalyticsMethodsAggregator();
        if (appAggregator != null) {
            appAggregator.report(timeTaken);
        }
        IMetricAggregator componentAggregator = componentPerformanceDataHolder.getTimeSpentEvaluatingAnalyticsMethodsAggregator();
        if (componentAggregator != null) {
            componentAggregator.report(timeTaken);
        }
    }

    /**
     * Reports the time spent collecting auto data for analytics at the application and component levels. If a transaction
     * is running on the calling thread, the metric is also added to the {@link TransactionDataHandler} of the running
     * transaction.
     *
     * @param timeTaken -   the time spent collecting auto data
     */
    public void reportTimeTakenForAnalyticsAutoDataCollection(long timeTaken) {
        IMetricAggregator appAggregator = applicationPerformanceDataHolder.getTimeSpentCollectingAnalyticsAutoDataAggregator();
        if (appAggregator != null) {
            appAggregator.report(timeTaken);
        }
        IMetricAggregator componentAggregator = componentPerformanceDataHolder.getTimeSpentCollectingAnalyticsAutoDataAggregator();
        if (componentAggregator != null) {
            componentAggregator.report(timeTaken);
        }
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        if (btContext == null) return;
        ICurrentTransactionContext currTxnContext = btContext.getCurrentTransaction();
        if (currTxnContext == null) return;
        TransactionDataHandler dataHandler = currTxnContext.getDataHandler();
        if (dataHandler == null) return;

        dataHandler.reportTimeTakenForAnalyticsAutoDataCollection(timeTaken);
    }
}
