/*
 * Getters and setters for one JMX metric definition: the MBean name pattern to match, its category
 * and metric path, an instance identifier and instance name, a bean name, and an optional query
 * given by an expression type, an attribute and a value.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

public interface IJMXMetric
{
	String getMBeanPattern();

	void setMBeanPattern(String pMbeanPattern);

	String getCategory();

	void setCategory(String pCategory);

	String getMetricPath();

	void setMetricPath(String pMetricPath);

	String getInstanceIdentifier();

	void setInstanceIdentifier(String pInstanceIdentifier);

	String getInstanceName();

	void setInstanceName(String pInstanceName);

	QueryExpressionType getQueryExpressionType();

	void setQueryExpressionType(QueryExpressionType pQueryExpressionType);

	String getQueryAttribute();

	void setQueryAttribute(String pQueryAttribute);

	String getQueryValue();

	void setQueryValue(String pQueryValue);

	String getBeanName();

	void setBeanName(String pBeanName);
}
