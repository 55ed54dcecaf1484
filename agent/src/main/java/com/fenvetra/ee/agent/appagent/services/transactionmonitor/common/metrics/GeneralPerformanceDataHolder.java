/*
 * Collects per-call metrics for one monitored entity into metric aggregators. Calls per minute,
 * average response time and errors per minute are supplied up front, while heap-allocation and
 * socket aggregators are built lazily on first use through injected creators. Callers feed each
 * batch of calls through reportMetrics, which can forward socket statistics to
 * reportSocketMetrics. That method first triggers the network creator, which calls back into
 * setNetworkAggregators to install the six socket aggregators. Each lazy group is attempted at
 * most once per holder, failures are logged and skipped, and unregisterAggregators hands every
 * aggregator back to a reporter factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ISocketUsageReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;

public final class GeneralPerformanceDataHolder
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.GeneralPerformanceDataHolder");

    /**
     * Required aggregators are passed to the constructor and never replaced; reportMetrics uses
     * them without null checks.
     */
    private final IMetricAggregator avgResponseTimeAggregator;
    private final IMetricAggregator callsPerMinAggregator;
    private final IMetricAggregator errorsPerMinAggregator;

    /**
     * Stays null until setNetworkAggregators installs it. It remains null if network creation
     * failed or no network creator was given, and reportSocketMetrics and unregisterAggregators
     * skip null socket aggregators.
     */
    private IMetricAggregator socketReadsAggregator;
    private IMetricAggregator socketReadTimeAggregator;
    private IMetricAggregator socketReadBytesAggregator;
    private IMetricAggregator socketWritesAggregator;
    private IMetricAggregator socketWriteTimeAggregator;
    private IMetricAggregator socketWriteBytesAggregator;

    //The following metric aggregators are created lazily, so we don't create them 
    //when they are not in use.
    private IMetricAggregator numHeapAllocationsAggregator;
    private IMetricAggregator avgResponseTimeInNanosAggregator;
    /**
     * Used at most once, from createNetworkAggregators; when it is null, socket aggregators are
     * never created.
     */
    private INetworkMetricAggregatorCreator networkMetricAggregatorCreator;
    private final IHeapAllocationsAggregatorCreator numHeapAllocationsAggregatorCreator;

    /**
     * Set once creation has been attempted, whether or not it succeeded; it is volatile so the
     * unsynchronized check in reportSocketMetrics sees the value written inside the synchronized
     * createNetworkAggregators.
     */
    private volatile boolean networkAggregatorsCreated;
    /**
     * Set when a heap aggregator attempt yields null, so getNumHeapAllocationsAggregator stops
     * retrying.
     */
    private volatile boolean errorCreatingNumHeapAllocationsAggregator;

    /**
     * Taken from the injector at construction; it stays null when LifeCycleManager has no
     * injector.
     */
    private ResourceMetricsHolder resourceMetricsHolder;

    public GeneralPerformanceDataHolder(IMetricAggregator avgResponseTimeAggregator,
                                        IMetricAggregator callsPerMinAggregator,
                                        IMetricAggregator errorsPerMinAggregator)
    {
        // Passes no creators, so the heap getter returns null and socket statistics are never
        // reported.
        this(avgResponseTimeAggregator, callsPerMinAggregator, errorsPerMinAggregator, null, null);
    }

    public GeneralPerformanceDataHolder(IMetricAggregator avgResponseTimeAggregator,
                                        IMetricAggregator callsPerMinAggregator,
                                        IMetricAggregator errorsPerMinAggregator,
                                        IHeapAllocationsAggregatorCreator numHeapAllocationsAggregatorCreator,
                                        INetworkMetricAggregatorCreator networkMetricAggregatorCreator)
    {
        this.avgResponseTimeAggregator = avgResponseTimeAggregator;
        this.callsPerMinAggregator = callsPerMinAggregator;
        this.errorsPerMinAggregator = errorsPerMinAggregator;

        this.numHeapAllocationsAggregatorCreator = numHeapAllocationsAggregatorCreator;
        this.networkMetricAggregatorCreator = networkMetricAggregatorCreator;

        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null)
        {
            resourceMetricsHolder = dagger.getResourceMetricsHolder();
        }
    }

    /**
     * Synchronized and rechecks the flag, so concurrent first reporters run the creator only once.
     * The finally block marks creation as done even when the creator throws, so a failing creator
     * is not retried on every report.
     */
    private synchronized void createNetworkAggregators()
    {
        if (networkAggregatorsCreated)
        {
            return;
        }
        try
        {
            // Create network metrics keys
            if (networkMetricAggregatorCreator != null)
            {
                networkMetricAggregatorCreator.createNetworkMetrics(this);
            }
        }
        catch (Exception e)
        {
            logger.error(e.toString(), e);
        }
        finally
        {
            networkAggregatorsCreated = true;
        }
    }

    /**
     * Callback used by the network creator from inside createNetworkAggregators; each argument
     * goes to the field of the same name.
     */
    public void setNetworkAggregators(IMetricAggregator socketReadsAggregator,
                                      IMetricAggregator socketReadTimeAggregator,
                                      IMetricAggregator socketReadBytesAggregator,
                                      IMetricAggregator socketWritesAggregator,
                                      IMetricAggregator socketWriteTimeAggregator,
                                      IMetricAggregator socketWriteBytesAggregator)
    {
        this.socketReadsAggregator = socketReadsAggregator;
        this.socketReadTimeAggregator = socketReadTimeAggregator;
        this.socketReadBytesAggregator = socketReadBytesAggregator;
        this.socketWritesAggregator = socketWritesAggregator;
        this.socketWriteTimeAggregator = socketWriteTimeAggregator;
        this.socketWriteBytesAggregator = socketWriteBytesAggregator;
    }

    /**
     * Null unless set; reportMetrics with isTimeInNanos true then reports in milliseconds only.
     */
    public IMetricAggregator getAvgResponseTimeInNanosAggregator()
    {
        return avgResponseTimeInNanosAggregator;
    }

    public void setAvgResponseTimeInNanosAggregator(IMetricAggregator avgResponseTimeInNanosAggregator)
    {
        this.avgResponseTimeInNanosAggregator = avgResponseTimeInNanosAggregator;
    }

    public IMetricAggregator getAvgResponseTimeAggregator()
    {
        return avgResponseTimeAggregator;
    }

    public IMetricAggregator getCallsPerMinAggregator()
    {
        return callsPerMinAggregator;
    }

    public IMetricAggregator getErrorsPerMinAggregator()
    {
        return errorsPerMinAggregator;
    }

    /**
     * Creates the heap aggregator on the first call only when a creator exists, no earlier attempt
     * failed and the global heap counter is enabled. While the counter is disabled it returns null
     * without marking an error, so creation is tried again once the counter is enabled.
     */
    public IMetricAggregator getNumHeapAllocationsAggregator()
    {
        if (numHeapAllocationsAggregator == null && numHeapAllocationsAggregatorCreator != null
            && !errorCreatingNumHeapAllocationsAggregator
            && AHeapCounter.currentHeapCounter.isEnabled())
        {
            try
            {
                numHeapAllocationsAggregator = numHeapAllocationsAggregatorCreator.createAggregator();
            }
            catch (Exception e)
            {
                logger.error("Unable to create numHeapAllocationsAggregator because of " + e.toString(), e);
            }

            if (numHeapAllocationsAggregator == null)
            {
                //error encountered. Never try creating this aggregator again
                errorCreatingNumHeapAllocationsAggregator = true;
            }
        }
        return numHeapAllocationsAggregator;
    }

    public final void reportMetrics(boolean toReportARTAndErrorMetric,
                                    long timeTaken,
                                    int numOfCalls,
                                    int numOfErrors,
                                    boolean isTimeInNanos,
                                    long min,
                                    long max)
    {
        // Passes a null socket reporter, so this overload never reports socket metrics.
        reportMetrics(toReportARTAndErrorMetric, timeTaken, numOfCalls, numOfErrors, isTimeInNanos, min, max, null);
    }

    public final void reportMetrics(boolean toReportARTAndErrorMetric,
                                    long timeTaken,
                                    int numOfCalls,
                                    int numOfErrors,
                                    boolean isTimeInNanos,
                                    long min,
                                    long max,
                                    ISocketUsageReporter socketUsageReporter)
    {
        // Calls are counted regardless of toReportARTAndErrorMetric; a zero or negative count
        // reports nothing.
        if (numOfCalls > 0)
        {
            getCallsPerMinAggregator().report(numOfCalls);
        }
        // Errors are reported only inside this branch. With the flag false, numOfErrors 3 is
        // dropped while numOfCalls still reaches calls per minute.
        if (toReportARTAndErrorMetric)
        {
            // Example: timeTaken 3,000,000 with isTimeInNanos true reports 3,000,000 to the nanos
            // aggregator, if one is set, and 3 to the regular one.
            if (isTimeInNanos)
            {
                if (getAvgResponseTimeInNanosAggregator() != null)
                {
                    getAvgResponseTimeInNanosAggregator().report(timeTaken);
                }
                // Nano timings feed both aggregators: the raw value to the nanos one, and the
                // value converted to milliseconds, with call count, min and max, to the regular
                // one. min and max are converted to milliseconds as well.
                getAvgResponseTimeAggregator().report(ClockUtilsHelper.convertNanoSecstoMilliSecs(timeTaken), numOfCalls,
                        ClockUtilsHelper.convertNanoSecstoMilliSecs(min), ClockUtilsHelper.convertNanoSecstoMilliSecs(max));
            }
            else
            {
                // Millisecond input reaches the aggregator unchanged, together with numOfCalls,
                // min and max.
                getAvgResponseTimeAggregator().report(timeTaken, numOfCalls, min, max);
            }
            if (numOfErrors > 0)
            {
                getErrorsPerMinAggregator().report(numOfErrors);
            }
        }

        // A null reporter, such as the one from the seven-argument overload, skips socket metrics
        // entirely.
        if(socketUsageReporter != null)
        {
            reportSocketMetrics(socketUsageReporter);
        }
    }

    /**
     * Dereferences socketUsageReporter directly, so callers must pass a non-null reporter. Nothing
     * happens until the reporter has stats; after that, each of the six values goes to its
     * aggregator when that aggregator exists.
     */
    public void reportSocketMetrics(ISocketUsageReporter socketUsageReporter)
    {
        if(socketUsageReporter.areStatsAvailable())
        {
            // A cheap volatile check comes first; the synchronized method repeats the check to
            // settle races.
            if (!networkAggregatorsCreated)
            {
                createNetworkAggregators();
            }

            // Each aggregator is null-checked because creation may have failed or had no creator.
            if (socketReadsAggregator != null)
            {
                socketReadsAggregator.report(socketUsageReporter.getNumSocketReads());
            }
            if (socketReadTimeAggregator != null)
            {
                socketReadTimeAggregator.report(socketUsageReporter.getSocketReadTime());
            }
            if (socketReadBytesAggregator != null)
            {
                socketReadBytesAggregator.report(socketUsageReporter.getSocketReadBytes());
            }
            if (socketWritesAggregator != null)
            {
                socketWritesAggregator.report(socketUsageReporter.getNumSocketWrites());
            }
            if (socketWriteTimeAggregator != null)
            {
                socketWriteTimeAggregator.report(socketUsageReporter.getSocketWriteTime());
            }
            if (socketWriteBytesAggregator != null)
            {
                socketWriteBytesAggregator.report(socketUsageReporter.getSocketWriteBytes());
            }
        }
    }

    /**
     * Delegates to the injected ResourceMetricsHolder and passes the factory along; this requires
     * that an injector was present when the holder was constructed.
     */
    public void reportResourceMetric(IResource resource,
                                     String metricType,
                                     String compId,
                                     TransactionExitPointType exitPointType,
                                     String asyncActivityAddId,
                                     long time,
                                     IResourceMetricAggregatorFactory metricAggregatorFactory)
    {
        resourceMetricsHolder.reportResourceMetric(resource, metricType, compId, exitPointType, asyncActivityAddId, time, metricAggregatorFactory);
    }

    /**
     * The four aggregators known at construction, including the optional nanos one, go to the
     * factory unconditionally; lazily created aggregators are passed only if they exist.
     */
    public final void unregisterAggregators(IMetricReporterFactory aggregatorFactory)
    {
        aggregatorFactory.unregisterAggregator(this.avgResponseTimeAggregator);
        aggregatorFactory.unregisterAggregator(this.avgResponseTimeInNanosAggregator);
        aggregatorFactory.unregisterAggregator(this.callsPerMinAggregator);
        aggregatorFactory.unregisterAggregator(this.errorsPerMinAggregator);

        if (numHeapAllocationsAggregator != null)
        {
            aggregatorFactory.unregisterAggregator(numHeapAllocationsAggregator);
        }
        if (socketReadsAggregator != null)
        {
            aggregatorFactory.unregisterAggregator(socketReadsAggregator);
        }
        if (socketReadTimeAggregator != null)
        {
            aggregatorFactory.unregisterAggregator(socketReadTimeAggregator);
        }
        if (socketReadBytesAggregator != null)
        {
            aggregatorFactory.unregisterAggregator(socketReadBytesAggregator);
        }
        if (socketWritesAggregator != null)
        {
            aggregatorFactory.unregisterAggregator(socketWritesAggregator);
        }
        if (socketWriteTimeAggregator != null)
        {
            aggregatorFactory.unregisterAggregator(socketWriteTimeAggregator);
        }
        if (socketWriteBytesAggregator != null)
        {
            aggregatorFactory.unregisterAggregator(socketWriteBytesAggregator);
        }
    }

}
