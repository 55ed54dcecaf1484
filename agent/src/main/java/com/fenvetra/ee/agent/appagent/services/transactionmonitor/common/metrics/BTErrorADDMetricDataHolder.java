/*
 * Caches one metric aggregator for each business transaction error diagnostic counter. The first
 * lookup of a counter creates its aggregator through the reporter factory from the counter's
 * metric identifier and stores it. Later lookups with an equal counter return the stored
 * aggregator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

public class BTErrorADDMetricDataHolder 
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BTErrorADDMetricDataHolder");
	
    // METRIC AGGREGATORS
    private final IMetricReporterFactory aggregatorFactory;
    
    /**
     * Concurrent map keyed by counter, shared by all callers of getADDAggregator.
     */
    private final ADConcurrentHashMap<BTErrorADDPerformanceCounter,IMetricAggregator> addAggregator = new ADConcurrentHashMap<BTErrorADDPerformanceCounter,IMetricAggregator>();
	
    /**
     * Creates the holder for the BT Error ADD aggregators.
     */
	public BTErrorADDMetricDataHolder(IMetricReporterFactory aggregatorFactory) 
	{
		this.aggregatorFactory = aggregatorFactory;
	}

	
    /**
     * On a miss, an aggregator is created from the counter's generated identifier and stored.
     * Overflow or type-mismatch exceptions from the factory reach the caller, and nothing is
     * stored.
     */
    public IMetricAggregator getADDAggregator(BTErrorADDPerformanceCounter counter) 
            throws MetricOverflowException, MetricReporterTypeMismatchException {
    	IMetricAggregator aggregator = addAggregator.get(counter);
        if (aggregator == null) {
            aggregator = aggregatorFactory.safeGetAggregator(counter.generateMetricIdentifier());
            addAggregator.put(counter,aggregator);
        }
        return aggregator;
    }
	
}
