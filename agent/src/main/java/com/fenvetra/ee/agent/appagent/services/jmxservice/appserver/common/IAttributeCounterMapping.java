/*
 * Contract for one mapping from an MBean attribute, and an optional field within it, to a reported
 * counter. It covers the counter's name, how values are aggregated, how they are rolled up over
 * time and across a cluster, and how gaps are filled. It also carries a flag to ignore the
 * mapping, a flag recording that reading it raised an exception, and a count of null reads.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

public interface IAttributeCounterMapping
{
	/**
	 * The interface declares only an increment for this count, with no reset.
	 */
	int getNumberOfTimesNULLValueWasReturned();

	void incrementNumberOfTimesNULLValueWasReturned();

	String getAttributeName();

	void setAttributeName(String pMbeanAttributeName);

	String getCounterName();

	void setCounterName(String pMetricName);

	String getFieldName();

	void setFieldName(String pFieldName);

	MetricAggregatorType getCounterType();

	void setCounterType(MetricAggregatorType pMetricAggregatorType);
	
	MetricTimeRollupType getTimeRollupType();

	void setTimeRollupType(MetricTimeRollupType metricTimeRollupType);
	
	MetricClusterRollupType getClusterRollupType();
	
	void setClusterRollupType(MetricClusterRollupType metricClusterRollupType);
	
	void setHoleFillType(MetricHoleHandlingType metricHoleHandlingType);
	
	MetricHoleHandlingType getHoleFillType();
	
	public boolean isIgnore();

	public void setIgnore(boolean ignore);

	boolean isExceptionOccurred();

	void setExceptionOccurred(boolean pExceptionOccurred);
	
}
