/*
 * Holds the metric aggregators of one information point: four fixed aggregators passed to the
 * constructor and exposed as public fields, plus two concurrent maps of custom counter aggregators
 * keyed by counter name, one for averages and one for sums. The set methods only add when the name
 * is absent, so the first aggregator stored under a name stays until the matching undefine method
 * removes it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

public class InfoPointAggregators
{

	public IMetricAggregator callsPerMinute;
	
	public IMetricAggregator responseTime;
	
	public IMetricAggregator cpuTime;
	
	public IMetricAggregator errorsPerMinute;

    /**
     * Concurrent maps let counters be defined, looked up and removed from several threads without
     * external locking; average and sum maps are independent, so one name can exist in both.
     */
    private ADConcurrentHashMap<String, IMetricAggregator> avgAggregators = new ADConcurrentHashMap<>();
    private ADConcurrentHashMap<String, IMetricAggregator> sumAggregators = new ADConcurrentHashMap<>();

	public InfoPointAggregators(IMetricAggregator callsPerMinReporter, IMetricAggregator responseTimeReporter, IMetricAggregator cpuTimeTakenReporter,
			IMetricAggregator errorsPerMinReporter) {
		this.callsPerMinute = callsPerMinReporter;
		this.cpuTime = cpuTimeTakenReporter;
		this.responseTime = responseTimeReporter;
		this.errorsPerMinute = errorsPerMinReporter;
	}

    public IMetricAggregator getAverageAggregator(String counterName) {
        return this.avgAggregators.get(counterName);
    }

    /**
     * putIfAbsent ignores a second aggregator for an existing name; to replace one, call
     * undefineAverageAggregator first.
     */
    public void setAverageAggregator(String counterName, IMetricAggregator agg) {
        this.avgAggregators.putIfAbsent(counterName, agg);
    }

    public IMetricAggregator getSumAggregator(String counterName) {
        return this.sumAggregators.get(counterName);
    }

    public void setSumAggregator(String counterName, IMetricAggregator agg) {
        this.sumAggregators.putIfAbsent(counterName, agg);
    }

    /**
     * Returns the aggregator that was removed, or null when nothing was stored under that name.
     */
    public IMetricAggregator undefineAverageAggregator(String counterName) {
        return this.avgAggregators.remove(counterName);
    }

    public IMetricAggregator undefineSumAggregator(String counterName) {
        return this.sumAggregators.remove(counterName);
    }
}
