package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.metrics.boot.PerformanceCounter;

/**
 * Interface to allow access to perfmon hooks from JMXMetricReporters.
 */
public interface IJMXReporterHelper
{
	/**
	 * Get a perfmon counter
	 */
	PerformanceCounter getCounter(String pCategoryName, String pInstanceIdentifier, String pInstanceName, JMXAttributeDefinitionDO mapping) throws JMXMetricLimitExceededException;

	/**
	 * Report a 'long' type counter.
	 */
	void reportCounter(PerformanceCounter pCounter, JMXAttributeDefinitionDO mapping, long pLongValue);

	/**
	 * Removes the registered metric for the given mapping.
	 */
	void deleteMetric(JMXAttributeDefinitionDO mapping);
}
