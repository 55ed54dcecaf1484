/*
 * Builds reporters for the JVM garbage-collection metrics by registering each metric path with a
 * metric handler. When reporting is switched off, both factories return the dummy aggregator's
 * instance instead of registering anything. Otherwise a performance counter turns the category and
 * name into a raw metric string, which is registered with a fixed rollup scheme. Registration
 * failures are logged as warnings and yield null, and callers must be ready for that.
 */
package com.fenvetra.ee.agent.appagent.services.gcvisibility;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.DummyAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.InvalidMetricTypeException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

public class GCMetricReporter
{

    // Logger instance
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.GCVisibility.GCMetricReporter");


    private static IMetricReporter getDummyMetricReporter()
    {
        return DummyAggregator.getInstance();
    }

    
    /**
     * Differs from the rate factory only in aggregating by AVERAGE rather than SUM and in always
     * using NO_ZEROFILL_COUNTER hole handling.
     */
    public static IMetricReporter createJVMGCVisibilityMetricReporter(CategoryNav gcCategory,String metricName, IMetricHandler metricService,boolean shouldreportActualMetric) 
	{
		if(!shouldreportActualMetric)
		{
			return getDummyMetricReporter();
		}

    	// The category path plus the metric name become the raw string that the handler registers
    	// and that the warnings quote.
    	PerformanceCounter counter = new PerformanceCounter(gcCategory,metricName);
    	String rawMetricName = counter.getStringRepresentation();
    	try {
    	    return  metricService.getMetricReporter(rawMetricName, MetricAggregatorType.AVERAGE, MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.NO_ZEROFILL_COUNTER);
    	} catch (InvalidMetricTypeException e) {
    	    logger.log(ADLevel.WARN,"Invalid Metric Type for metric ["+rawMetricName+"]",e);
    	} catch (MetricReporterTypeMismatchException e) {
    	    logger.log(ADLevel.WARN,"Metric Reporter type mismatch for metric ["+rawMetricName+"]",e);
    	} catch (MetricOverflowException e) {
    	    logger.log(ADLevel.WARN,"Metric Size exceeded, could not create reporter for ["+rawMetricName+"]",e);
    	}
    	// Reached only when one of the three checked exceptions was caught; GCUtility passes this
    	// null straight into the publisher constructors.
    	return null;
	}
    
    /**
     * A rate reporter aggregating by SUM; skipZeroFillHoleHandling selects NO_ZEROFILL_COUNTER
     * when true and REGULAR_COUNTER when false, and every other rollup setting is fixed.
     */
    public static IMetricReporter createJVMGCVisibilityRateMetricReporter(CategoryNav gcCategory,String metricName, IMetricHandler metricService, boolean skipZeroFillHoleHandling, boolean shouldreportActualMetric) 
	{
		if(!shouldreportActualMetric)
		{
			return getDummyMetricReporter();
		}

    	PerformanceCounter counter = new PerformanceCounter(gcCategory,metricName);
    	String rawMetricName = counter.getStringRepresentation();
    	try {
			if(skipZeroFillHoleHandling)
				return  metricService.getMetricReporter(rawMetricName, MetricAggregatorType.SUM, MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.NO_ZEROFILL_COUNTER);
			else
				return  metricService.getMetricReporter(rawMetricName, MetricAggregatorType.SUM, MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
    	} catch (InvalidMetricTypeException e) {
    	    logger.log(ADLevel.WARN,"Invalid Metric Type for metric ["+rawMetricName+"]",e);
    	} catch (MetricReporterTypeMismatchException e) {
    	    logger.log(ADLevel.WARN,"Metric Reporter type mismatch for metric ["+rawMetricName+"]",e);
    	} catch (MetricOverflowException e) {
    	    logger.log(ADLevel.WARN,"Metric Size exceeded, could not create reporter for ["+rawMetricName+"]",e);
    	}
    	return null;
	}
}
