/*
 * Decides at construction whether background metric aggregation reports synchronously or
 * asynchronously, then installs that reporter as the static background task of AMetricAggregator
 * and applies the node's async-all-metrics setting. flushBackgroundMetricAggregators later flushes
 * the caches of the same reporter. Because the registration is static, constructing another
 * handler replaces the task that aggregators see.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.IMetricAggregatorBackgroundTask;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

public class MetricAggregatorBackgroundTaskHandler
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.MetricAggregatorBackgroundTaskHandler");
	private static final String SYNC_METRIC_AGGREGATOR_PROP_NAME = "appdynamics.background.transaction.reporter.sync";	
	
    private IMetricAggregatorBackgroundTask backgroundReporter;

    public MetricAggregatorBackgroundTaskHandler() 
    {
    	// Check setting for startup property that specifies if we will use the async service or not
    	String bSyncMetricAggregatorPropValue = SystemUtils.getProperty(SYNC_METRIC_AGGREGATOR_PROP_NAME);
    	// The system property takes precedence, and its value is parsed with true as the fallback.
    	// Only when the property is absent does the service-level setting decide.
    	boolean bSyncMetricAggregator = true;
    	if (bSyncMetricAggregatorPropValue != null)
    	{
        	bSyncMetricAggregator = StringOperations.safeParseBoolean(bSyncMetricAggregatorPropValue, true);
    	}
    	else
    	{
    		bSyncMetricAggregator = TransactionMonitoringService.getSyncMetricAggregator();
    	}
    	
        if (bSyncMetricAggregator)
        {
        	backgroundReporter = new BackgroundTransactionDataReporterSync();
        }
        else
        {
            backgroundReporter = new BackgroundTransactionDataReporter();
        }

        // The reporter is registered before the async setting is applied, so a bad async value
        // cannot stop the reporter from being installed.
        AMetricAggregator.setMetricAggregatorBackgroundTask(backgroundReporter);
        String metricAsyncString = TransactionMonitoringService.getAsyncAllMetrics();
        if (metricAsyncString != null) {
            // setMetricAsync rejects unknown values with IllegalArgumentException. Catching it
            // means a malformed node property only logs an error and construction still completes.
            try {
                AMetricAggregator.setMetricAsync(metricAsyncString);
            } catch (IllegalArgumentException e) {
                logger.error("Invalid value for async-all-metrics node property: " + metricAsyncString);
            }
        }
    }

    public void flushBackgroundMetricAggregators()
    {
        if (backgroundReporter != null)
        {
            backgroundReporter.flushAllCaches();
        }
    }
}
