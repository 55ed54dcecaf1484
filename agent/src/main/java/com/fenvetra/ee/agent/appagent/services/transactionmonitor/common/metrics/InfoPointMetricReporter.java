/*
 * Turns info point activity into metric reports. Each info point's rule context caches an
 * InfoPointAggregators bundle. The first report for a context builds that bundle through the data
 * holder, which asks the aggregator factory for calls-per-minute, response-time and
 * errors-per-minute aggregators, and later reports reuse the cached objects. Custom average and
 * sum metrics are also created on first use and stored in the same bundle, keyed by counter name.
 * Undefine requests go straight to the data holder, and a count of invalid custom metrics is kept
 * until a hot disable resets it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InfoPointAggregators;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InformationPointRuleContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricUnavailableException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;

/**
 * InfoPoint-related metrics reporting
 *
 */
public class InfoPointMetricReporter implements IBTDataLifecycleListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.infopoints.InfoPointMetricReporter");
    /**
     * Count reported for a single call, and for a single error in the per-call overload.
     */
    private static final int INCREMENT_VALUE = 1;
    /**
     * Builds metric identifiers and fetches aggregators; one is created per reporter and kept for
     * its lifetime.
     */
    private final InfoPointPerformanceDataHolder infoPointDataHolder;
    private final IMetricHandler metricHandler;
    /**
     * Number of invalid custom metrics counted so far; compared with INVALID_CUSTOM_METRIC_LIMIT
     * and reset to zero on hot disable.
     */
    private int invalidCustomMetricCounter;
    
    /**
     * The count must exceed this value, so the limit check first returns true when the count
     * reaches six.
     */
    private static final int INVALID_CUSTOM_METRIC_LIMIT = 5; 

    public InfoPointMetricReporter(IMetricHandler metricHandler)
    {
        this.metricHandler = metricHandler;
        // The data holder receives the handler's aggregator factory once, and all later aggregator
        // creation and removal go through it.
        this.infoPointDataHolder = new InfoPointPerformanceDataHolder(metricHandler.getAggregatorFactory());
        invalidCustomMetricCounter = 0; //0 when init
    }

    @Override
    public void onTransactionMonitorHotDisable()
    {
        // Passes the disable on to the data holder, then clears the invalid-metric count so the
        // limit check starts again from zero.
        infoPointDataHolder.onTransactionMonitorHotDisable();
        invalidCustomMetricCounter = 0;
    }

    @Override
    public void onTransactionMonitorHotEnable()
    {
    }

    public void addToLoadOccurrence(long timeTaken, boolean error, String infoPointId, InformationPointRuleContext infoPointContext)
    {
        // A single call adds a count of 1 and either 1 or 0 errors; for example, a failing call of
        // 120 ms reports 1 call, 120 ms and 1 error.
        addToLoadOccurrence(timeTaken, INCREMENT_VALUE, error ? INCREMENT_VALUE : 0, infoPointId, infoPointContext);
    }

    /**
     * Takes totals that are already summed, so a batch can be reported at once; for example,
     * totalTimeTaken 300, callCount 3, errorCount 0.
     */
    public void addToLoadOccurrence(long totalTimeTaken, long callCount, long errorCount, String infoPointId, InformationPointRuleContext infoPointContext)
    {
        InfoPointAggregators aggregators = infoPointContext.getAggregators();

        // A context with no aggregators has not reported yet; building them here also stores them
        // on the context, so later calls skip this step.
        if (aggregators == null)
        {
            if(logger.isTraceEnabled())
            {
                logger.trace("Initializing aggregators for infoPointId=" + infoPointId);
            }
            aggregators = initAggregators(infoPointId, infoPointContext);
        }

        // Each of the three values goes to its own cached aggregator, which decides how the value
        // is rolled up.
        aggregators.callsPerMinute.report(callCount);
        aggregators.responseTime.report(totalTimeTaken);
        aggregators.errorsPerMinute.report(errorCount);

        // Trace-only diagnostics compare the aggregators cached on the context with the ones the
        // factory now holds for the same metric ids; different identity hash codes mean they are
        // different objects.
        if(logger.isTraceEnabled())
        {
            //use identity hashcode here to make sure we are really using the same object
            int cpmIdentity = System.identityHashCode( aggregators.callsPerMinute );
            int artIdentity = System.identityHashCode( aggregators.responseTime );
            int epmIdentity = System.identityHashCode( aggregators.errorsPerMinute );

            StringBuilder sb = new StringBuilder();
            sb.append("Adding to load occurrence for info point " + infoPointId);
            sb.append(" with the following aggregators: ");
            sb.append("CPM=").append(cpmIdentity).append(", ");
            sb.append("ART=").append(artIdentity).append(", ");
            sb.append("EPM=").append(epmIdentity);
            logger.trace(sb.toString());

            // The ids are rebuilt from the info point id in the same way the data holder builds
            // them when it creates the aggregators.
            AgentRawMetricIdentifier cpm = infoPointDataHolder.getCallsPerMinMetricId(infoPointId);
            AgentRawMetricIdentifier art = infoPointDataHolder.getResponseTimeMetricId(infoPointId);
            AgentRawMetricIdentifier epm = infoPointDataHolder.getErrorsPerMinMetricId(infoPointId);

            // If the factory does not know a metric, the lookup hashes null, so that metric shows
            // as 0 in the trace line.
            int cpmIdentity1 = getIdentityHashCodeForAggregator(cpm, metricHandler.getAggregatorFactory());
            int artIdentity1 = getIdentityHashCodeForAggregator(art, metricHandler.getAggregatorFactory());
            int epmIdentity1 = getIdentityHashCodeForAggregator(epm, metricHandler.getAggregatorFactory());

            StringBuilder sb1 = new StringBuilder();
            sb1.append("Metric aggregator factory state for info point " + infoPointId);
            sb1.append("CPM=" + cpmIdentity1).append(", ");
            sb1.append("ART=" + artIdentity1).append(", ");
            sb1.append("EPM=" + epmIdentity1);

            logger.trace(sb1.toString());
        }
    }

    /**
     * Looks up an aggregator without creating one; on MetricUnavailableException it logs at trace
     * level and returns the identity hash of null, which is 0.
     */
    private int getIdentityHashCodeForAggregator(AgentRawMetricIdentifier metricId, IMetricReporterFactory aggregatorFactory)
    {
        IMetricAggregator aggregator = null;
        try {
            aggregator = aggregatorFactory.getAggregator(metricId);
        } catch (MetricUnavailableException e) {
            logger.trace("Metric id " + metricId.getName() + " not found!");
        }

        return System.identityHashCode(aggregator);
    }

    /**
     * Fetches the standard aggregators from the data holder and caches the bundle on the context.
     * The holder returns null, after logging a warning, for any aggregator it could not create.
     */
    private InfoPointAggregators initAggregators(String id, InformationPointRuleContext infoPointContext)
    {
        InfoPointAggregators aggregators = new InfoPointAggregators(infoPointDataHolder.getCallsPerMinReporter(id),
                infoPointDataHolder.getResponseTimeReporter(id),
                null,
                infoPointDataHolder.getErrorsPerMinReporter(id));

        infoPointContext.setAggregators(aggregators);

        return aggregators;
    }

    /**
     * Returns the average aggregator for counterName from the context's bundle, creating it and
     * caching it under that name on first use. If creation throws a type mismatch or overflow, the
     * exception is logged and null is returned.
     */
    public IMetricAggregator getAverageCustomMetricAggregator(String counterName, String id, InformationPointRuleContext infoPointContext)
    {
        InfoPointAggregators aggregators = infoPointContext.getAggregators();

        if (aggregators == null)
        {
            aggregators = initAggregators(id, infoPointContext);
        }

        IMetricAggregator avgAgg = aggregators.getAverageAggregator(counterName);

        CustomInfoPointMetricPerformanceCounter counter = null;
        
        try {
            // Creation runs only when no entry exists, so repeated calls for the same counter name
            // return the cached aggregator.
            if (avgAgg == null) {
                counter = new CustomInfoPointMetricPerformanceCounter(id, CustomInfoPointPerformanceCounterType.AVERAGE, counterName);
                avgAgg = infoPointDataHolder.safeGetMetricAggregator(counter);
                aggregators.setAverageAggregator(counterName, avgAgg);
            }
        } catch (MetricReporterTypeMismatchException e) {
            logger.warn("Metric Reporter type mismatch for metric [" + counter+"]", e);
        } catch (MetricOverflowException e) {
            logger.warn("Metric Size exceeded, could not create reporter for [" + counter+"]", e);
        }
        
        return avgAgg;
    }

    public void reportAverageCustomMetric(String counterName, long value, String id, InformationPointRuleContext infoPointContext)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("reportAverageCustomMetric for info point id=" + id + ", counterName=" + counterName);
        }
        // Any failure to create the aggregator has already been logged inside the lookup.
        IMetricAggregator avgAgg = getAverageCustomMetricAggregator(counterName, id, infoPointContext);
        
        // the aggregator is null when it could not be created
        if (avgAgg != null)
        {
            avgAgg.report(value);
        }
    }

    /**
     * Follows the same create-on-first-use steps as the average path, but for sum metrics. Errors
     * are logged rather than returned to the caller.
     */
    public void reportSumCustomMetric(String counterName, long value, String id,
                                      InformationPointRuleContext infoPointContext)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("reportSumCustomMetric for info point id=" + id + ", counterName=" + counterName);
        }
        InfoPointAggregators aggregators = infoPointContext.getAggregators();

        if (aggregators == null)
        {
            aggregators = initAggregators(id, infoPointContext);
        }

        IMetricAggregator sumAgg = aggregators.getSumAggregator(counterName);
        CustomInfoPointMetricPerformanceCounter counter = null;
        
        try{
            if (sumAgg == null) {
                counter = new CustomInfoPointMetricPerformanceCounter(id, CustomInfoPointPerformanceCounterType.SUM, counterName);
                sumAgg = infoPointDataHolder.safeGetMetricAggregator(counter);
                aggregators.setSumAggregator(counterName, sumAgg);
            }
        
            // The report is inside the try, so it runs only when creation did not throw.
            sumAgg.report(value);
        } catch (MetricReporterTypeMismatchException e) {
            logger.warn("Metric Reporter type mismatch for metric [" + counter+"]", e);
        } catch (MetricOverflowException e) {
            logger.warn("Metric Size exceeded, could not create reporter for [" + counter+"]", e);
        }

    }

    public void undefineCustomMetric(InfoPointMetricDefinition customMetric, String informationPointID)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("Un-defining custom metric definition " + customMetric + ", info point id=" + informationPointID);
        }
        // The data holder rebuilds the metric identifier from the definition and unregisters it
        // from the factory.
        infoPointDataHolder.undefineCustomMetric(customMetric, informationPointID);
    }

    public void undefineAllMetricsFor(InformationPointRuleContext ipRule)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("Un-defining all metrics for info point id=" + ipRule.getInformationPointID());
        }
        // Removes the rule's custom metrics and all standard metric types for its info point.
        infoPointDataHolder.undefineAllMetricsFor(ipRule);
    }
    
    /**
     * True once more than five invalid custom metrics have been counted since construction or the
     * last hot disable.
     */
    public boolean isInvalidCustomMetricCountBeyondLimit()
    {	
    	return (invalidCustomMetricCounter > INVALID_CUSTOM_METRIC_LIMIT);
    }
       
    /**
     * Callers record each invalid custom metric here; the count is lowered only by a hot disable.
     */
    public void incrementInvalidCustomMetricCount() {
    	invalidCustomMetricCounter++;
    }
}
