/*
 * Creates, looks up and unregisters metric aggregators for info points through one aggregator
 * factory. A metric's identifier comes from a counter object: an out-of-box counter for the
 * standard types, or a custom counter for user-defined average and sum metrics. The reporter
 * getters wrap the factory's safeGetAggregator; if it throws a type mismatch or overflow, they log
 * a warning and return null. Unregistering builds counters the same way, so a metric is removed
 * under the identifier it was created with.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InformationPointRuleContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.ee.util.enums.EnumHelper;

public class InfoPointPerformanceDataHolder implements IBTDataLifecycleListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.infopoints.InfoPointPerformanceDataHolder");

    /**
     * Supplied by the reporter; every aggregator this class creates or removes goes through this
     * factory.
     */
    private IMetricReporterFactory aggregatorFactory;

    public InfoPointPerformanceDataHolder(IMetricReporterFactory aggregatorFactory)
    {
        this.aggregatorFactory = aggregatorFactory;
    }

    /**
     * Hot disable and hot enable need no action here.
     */
    @Override
    public void onTransactionMonitorHotDisable()
    {
       
    }

    @Override
    public void onTransactionMonitorHotEnable()
    {
    }
    
    /**
     * Unlike the reporter getters below, this passes factory exceptions on to the caller, which
     * logs them itself.
     */
    public IMetricAggregator safeGetMetricAggregator(InfoPointPerformanceCounter counter) throws MetricReporterTypeMismatchException, MetricOverflowException {
        return aggregatorFactory.safeGetAggregator(counter.generateMetricIdentifier());
    }

    /**
     * Builds a new counter on each call; it is protected so the reporter's trace code can get the
     * id without creating an aggregator.
     */
    protected AgentRawMetricIdentifier getCallsPerMinMetricId(String id)
    {
        InfoPointPerformanceCounter callsPerMinCounter =
                    new OOBInfoPointMetricPerformanceCounter(id,InfoPointPerformanceCounterType.CALLS_PER_MIN);
        return callsPerMinCounter.generateMetricIdentifier();
    }

    /**
     * Returns null instead of throwing when the factory rejects the identifier; the warning is the
     * only sign of the failure.
     */
    public IMetricAggregator getCallsPerMinReporter(String infoPointId)
    {
    	AgentRawMetricIdentifier metricId = getCallsPerMinMetricId(infoPointId);
    	IMetricAggregator cpm = null;
    	try{
            cpm = aggregatorFactory.safeGetAggregator(metricId);
        } catch (MetricReporterTypeMismatchException e) {
            logger.warn("Error creating metric reporter for component", e);
        } catch (MetricOverflowException e) {
            logger.warn("Metric overflow, Error creating metric reporter for component", e);
        }

        return cpm;
    }

    /**
     * Uses the AVERAGE_RESPONSE_TIME type; returns null, after a warning, if the factory throws.
     */
    public IMetricAggregator getResponseTimeReporter(String infoPointId)
    {
    	AgentRawMetricIdentifier metricId = getResponseTimeMetricId(infoPointId);
    	IMetricAggregator rt = null;
    	try{
    		rt = aggregatorFactory.safeGetAggregator(metricId);
        } catch (MetricReporterTypeMismatchException e) {
            logger.warn("Error creating metric reporter for component", e);
        } catch (MetricOverflowException e) {
            logger.warn("Metric overflow, Error creating metric reporter for component", e);
        }

        return rt;
    }
    
    protected AgentRawMetricIdentifier getResponseTimeMetricId(String infoPointId) {
        OOBInfoPointMetricPerformanceCounter responseTimeCounter =
                     new OOBInfoPointMetricPerformanceCounter(infoPointId,InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME);
    	return responseTimeCounter.generateMetricIdentifier();
    }
    
    /**
     * Uses the NUMBER_OF_ERRORS type, which is separate from the errors-per-minute metric the
     * reporter caches; both exceptions produce the same warning text.
     */
    public IMetricAggregator getNumberOfErrorsReporter(String infoPointId)
    {
        OOBInfoPointMetricPerformanceCounter errorsCounter =
                new OOBInfoPointMetricPerformanceCounter(infoPointId,InfoPointPerformanceCounterType.NUMBER_OF_ERRORS);    	
    	IMetricAggregator err = null;
    	
    	try {
    		err = aggregatorFactory.safeGetAggregator(errorsCounter.generateMetricIdentifier());
        } catch (MetricReporterTypeMismatchException e) {
            logger.warn("Error creating metric reporter for component", e);
        } catch (MetricOverflowException e) {
            logger.warn("Error creating metric reporter for component", e);
        }

        return err;
    }
    
    /**
     * Both the id building and the factory call are inside the try, but only the factory call
     * declares the exceptions caught here.
     */
    public IMetricAggregator getErrorsPerMinReporter(String infoPointId)
    {
        IMetricAggregator avg = null;
        try {
            AgentRawMetricIdentifier metricId = getErrorsPerMinMetricId(infoPointId);
            avg = aggregatorFactory.safeGetAggregator(metricId);
        } catch (MetricReporterTypeMismatchException e) {
            logger.warn("Error creating metric reporter for component", e);
        } catch (MetricOverflowException e) {
            logger.warn("Metric overflow, Error creating metric reporter for component", e);
        }

        return avg;
    }

    protected AgentRawMetricIdentifier getErrorsPerMinMetricId(String infoPointId) {
        OOBInfoPointMetricPerformanceCounter errorsPerMinCounter =
                     new OOBInfoPointMetricPerformanceCounter(infoPointId,InfoPointPerformanceCounterType.ERRORS_PER_MIN);
        return errorsPerMinCounter.generateMetricIdentifier();
    }
    
    /**
     * Rebuilds the counter from the definition to get the identifier it was registered under; an
     * unsupported roll-up type throws before anything is unregistered.
     */
    public void undefineCustomMetric(InfoPointMetricDefinition customMetric, String informationPointID)
    {
        InfoPointPerformanceCounter ipCounter = getCounterForCustomMetric(informationPointID, customMetric);
        aggregatorFactory.unregisterAggregator(ipCounter.generateMetricIdentifier());
        if (logger.isTraceEnabled())
        {
            logger.trace(String.format("Aggregator for metric %s has been undefined", ipCounter.generateMetricIdentifier().getName()));
        }
    }

    /**
     * Does nothing when the rule has no info point id.
     */
    public void undefineAllMetricsFor(InformationPointRuleContext ruleContext)
    {
        String id = ruleContext.getInformationPointID();
        if (id != null)
        {
            // Custom metrics are removed first, one at a time; a null array skips this step.
            InfoPointMetricDefinition[] customMetrics = ruleContext.getCustomMetrics();
            if (customMetrics != null)
            {
                for (InfoPointMetricDefinition customMetric : customMetrics)
                {
                    undefineCustomMetric(customMetric, id);
                }
            }

            // Unregisters an identifier for every standard type, whether or not an aggregator was
            // ever created for it.
            for (InfoPointPerformanceCounterType nextType : EnumHelper.getValues(InfoPointPerformanceCounterType.class))
            {
                OOBInfoPointMetricPerformanceCounter ipCounter = new OOBInfoPointMetricPerformanceCounter(id, nextType);
                aggregatorFactory.unregisterAggregator(ipCounter.generateMetricIdentifier());
                if (logger.isTraceEnabled())
                {
                    logger.trace(String.format("Aggregator for metric %s has been undefined", ipCounter.generateMetricIdentifier().getName()));
                }
            }
        }
    }

    /**
     * Maps the roll-up type AVERAGE to the AVERAGE counter type and SUM to SUM. Any other value,
     * including null, reaches the else branch and throws UnsupportedOperationException.
     */
    public InfoPointPerformanceCounter getCounterForCustomMetric(String infoPointId, InfoPointMetricDefinition customMetric)
    {
        CustomInfoPointPerformanceCounterType counterType = null;

        MetricTimeRollupType rollupType = customMetric.getMetricTimeRollupType();
        if (rollupType == MetricTimeRollupType.AVERAGE)
        {
            counterType = CustomInfoPointPerformanceCounterType.AVERAGE;
        } else if (rollupType == MetricTimeRollupType.SUM) {
            counterType = CustomInfoPointPerformanceCounterType.SUM;
        }
        else
        {
            throw new UnsupportedOperationException("Unsupported roll-up type for custom counter" + customMetric.getMetricTimeRollupType());
        }

        // The custom metric's name becomes the counter name, matching the name the reporter uses
        // when it creates the aggregator.
        return new CustomInfoPointMetricPerformanceCounter(infoPointId, counterType, customMetric.getName());
    }
}
