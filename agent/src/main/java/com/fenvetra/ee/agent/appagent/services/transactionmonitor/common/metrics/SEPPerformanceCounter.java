/*
 * Builds the raw metric identifier for one service end point. It starts a category path under the
 * business transaction monitor name, adds an Application Diagnostic Data link and an SEP link
 * holding the numeric id, and passes that path with the counter type to helpers that produce the
 * final identifier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

public class SEPPerformanceCounter
{

	
	private long serviceEndPointId;
	private BTPerformanceCounterType type;

	public SEPPerformanceCounter(long serviceEndPointId, BTPerformanceCounterType type) {
		this.serviceEndPointId = serviceEndPointId; 
		this.type = type;
	}
	
	public AgentRawMetricIdentifier generateMetricIdentifier() {
		CategoryNav metricPrefix = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
		metricPrefix.addMetricLink("Application Diagnostic Data");
		// The long id becomes its decimal string, so an id of 42 gives the link value "42".
		metricPrefix.addMetricLink("SEP", String.valueOf(serviceEndPointId));
		
		PerformanceCounter counterString = BTPerformanceCounterTypeHelper.buildBTPerformanceCounter(metricPrefix, type);
		return MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), type);
	}
	
	
}
