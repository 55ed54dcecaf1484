/*
 * Holds the average response time, calls per minute and errors per minute aggregators for one exit
 * call. The three references are set once in the constructor and, with no setters, are only read
 * afterwards through the getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;

public class ComponentExitCallPerformanceDataHolder 
{
    /**
     * Nothing here reports to these aggregators; callers fetch them through the getters and report
     * directly.
     */
    private IMetricAggregator avgResponseTimeAggregator;
    private IMetricAggregator callsPerMinAggregator;
    private IMetricAggregator errorsPerMinAggregator;

    public ComponentExitCallPerformanceDataHolder(IMetricAggregator avgResponseTimeAggregator,
                                            IMetricAggregator callsPerMinAggregator,
                                            IMetricAggregator errorsPerMinAggregator) 
    {
        this.avgResponseTimeAggregator = avgResponseTimeAggregator;
        this.callsPerMinAggregator = callsPerMinAggregator;
        this.errorsPerMinAggregator = errorsPerMinAggregator;
    }

    /**
     * @return Returns the avgResponseTimeAggregator.
     */
    public IMetricAggregator getAvgResponseTimeAggregator() 
    {
        return avgResponseTimeAggregator;
    }

    /**
     * @return Returns the callsPerMinAggregator.
     */
    public IMetricAggregator getCallsPerMinAggregator() 
    {
        return callsPerMinAggregator;
    }

    /**
     * @return Returns the errorsPerMinAggregator.
     */
    public IMetricAggregator getErrorsPerMinAggregator() 
    {
        return errorsPerMinAggregator;
    }
}
