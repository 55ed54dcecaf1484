package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles.APercentileAlgorithm;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles.ExtendedPSquareAlgorithm;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles.PercentileMethod;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles.QuantileDigestAlgorithm;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.controller.api.dto.PercentileConfiguration;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;

/**
 * The implementation of common functions for the Percentile calculating block,
 * it initializes/configures aggregators according to the configured settings.
 * Defined types are used to configure the Percentile mechanism.
 *
 */

public class PercentileAggregator
{

    // Defined
    private final IMetricReporterFactory aggregatorFactory;
    /**
     * Only the extended P-square and quantile digest methods are supported; any other method makes
     * the constructor throw.
     */
    private final PercentileMethod percentileMethod;
    private final PercentileConfiguration configuration;

    // Calculated Out
    private final APercentileAlgorithm aggregatorDelegate;

    private final long btId;
    private final ILogger loggerForPercentileDebug;

    // list of automatically registered aggregators with the aggregatorFactory
    // so that they can unregister at a later stage
    private HashMap<AgentRawMetricIdentifier, IMetricAggregator> registeredAggregators;

    /**
     * Instantiates the @PercentileAggregator that defines actual object used for aggregation calculating
     * and registering those with the factory for reporting
     * @param loggerForPercentileDebug
     * @param configuration
     * @param percentileMethod
     * @param aggregatorFactory
     * @param btId
     */
    public PercentileAggregator(ILogger loggerForPercentileDebug, PercentileConfiguration configuration, PercentileMethod percentileMethod, IMetricReporterFactory aggregatorFactory, long btId)
    {
        this.loggerForPercentileDebug = loggerForPercentileDebug;
        this.configuration = configuration;
        this.aggregatorFactory = aggregatorFactory;
        this.percentileMethod = percentileMethod;
        this.btId = btId;
        // Must run before registerMetrics, because registration asks the delegate for each
        // individual percentile aggregator.
        this.aggregatorDelegate = configure();
        registerMetrics();
    }

    /**
     * Reports new value to aggregator delegate
     * @param number The value to be reported
     */
    public void report(long number)
    {
        // configure either returns an instance or throws, so after construction this null check
        // never fails.
        if (aggregatorDelegate != null)
            aggregatorDelegate.report(number);
    }

    /**
     * Configures aggregator to use matching pre-defined method
     * of calculating the percentile values.
     *
     * @return An instance of aggregator that can be asked
     *  to return Individual Percentile Aggregator as defined by method
     * @throws IllegalArgumentException
     */

    //Transform percentile configurations into inputs for APercentileAlgorithm. Then the aggregatorDelegate and registerMetrics may be set.
    private synchronized APercentileAlgorithm configure()
    {
        APercentileAlgorithm aggregatorDelegate;

        // The array is scaled in place. If getPercentileValues returns the shared array rather
        // than a copy, the configuration itself is changed, for example 95 becomes 0.95.
        float[] percentileValues = configuration.getPercentileValues();

        for (int i = 0; i < percentileValues.length; i++)
        {
            // configuration to be sent in as %, divide by 100 to have actual fraction of whole
            percentileValues[i] /= 100.0f;
        }
        // start according percentile method
        if (PercentileMethod.METHOD_1_EXTENDED_PSQUARE_ALGORITHM == percentileMethod)
        {
            aggregatorDelegate = new ExtendedPSquareAlgorithm(StringOperations.toDoubleArray(percentileValues), loggerForPercentileDebug);
        }
        else if (PercentileMethod.METHOD_2_QUANTILE_DIGEST_ALGORITHM == percentileMethod)
        {
            aggregatorDelegate = new QuantileDigestAlgorithm(StringOperations.toDoubleArray(percentileValues), loggerForPercentileDebug);
        }
        else
        {
            throw new IllegalArgumentException("Percentile method: " + this.percentileMethod + " unrecognized");
        }
        return aggregatorDelegate;
    }

    /**
     * Once configuration is set and aggregator instances are created, this is used
     * to register them all with the factory
     */
    private synchronized void registerMetrics()
    {
        registeredAggregators = new HashMap<AgentRawMetricIdentifier, IMetricAggregator>();
        // Reads the values again after configure has scaled them, so each value here is a fraction
        // such as 0.95, not 95.
        for (int i = 0; i < this.configuration.getPercentileValues().length; i++)
        {
            float value = this.configuration.getPercentileValues()[i];
            BTPerformanceCounter counter = new CustomBTPerformanceCounter(TransactionMonitoringService.getTransactionMonitor()
                    .getConfigChannel().getComponentID(), BTPerformanceCounterType.PERCENTILE_RESPONSE_TIME, value);
            AgentRawMetricIdentifier name = counter.generateMetricIdentifier(btId);
            // Index i must line up with the order of the percentile values passed to the delegate
            // in configure.
            final IMetricAggregator aggregator = aggregatorFactory.registerAggregator(name, aggregatorDelegate.getIndividualPercentileAggregator(i));
            registeredAggregators.put(name, aggregator);
        }
    }

    /**
     * Adds the percentile to the performance counter so that different
     * metric names are generated for different percentiles being aggregated
     *
     */
    private class CustomBTPerformanceCounter extends BTPerformanceCounter
    {
        private final float percentile;

        /**
         * @param reportingComponentID
         * @param counterType
         */
        public CustomBTPerformanceCounter(long reportingComponentID, BTPerformanceCounterType counterType, float percentile)
        {
            super(reportingComponentID, counterType);
            this.percentile = percentile;
        }

        @Override
        protected PerformanceCounter createPerformanceCounter(CategoryNav metricPrefix)
        {
            // Turns the fraction back into a whole percent for the metric name, for example 0.95
            // becomes 95. The cast truncates, so 0.995 becomes 99, and float rounding can make a
            // value like 0.29 come out as 28. Two percentiles that truncate to the same number
            // give the same name.
            return new PerformanceCounter(metricPrefix, BTPerformanceCounterTypeHelper.getID(this.type), (int) (this.percentile * 100.0f));
        }
    }

    /**
     * Un-registers all the registered metrics from the factory
     */
    public synchronized void unregisterMetrics()
    {
        // The map stays registered after this call, so calling it again unregisters the same keys
        // a second time.
        if (registeredAggregators != null)
        {
            for (AgentRawMetricIdentifier key : registeredAggregators.keySet())
            {
                aggregatorFactory.unregisterAggregator(key);
            }
        }
    }
}
