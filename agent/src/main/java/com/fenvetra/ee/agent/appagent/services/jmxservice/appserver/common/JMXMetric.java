package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.util.List;

/** A metric that will be collected from a JMX Mbean */
public class JMXMetric {
    /** Obtain all mbeans that satisfy the pattern indicated by this field */
    private String mBeanPattern;
    /** The category name to be used for metric reporting */
    private String category;
    /** Path tokens for the metric, placed after the category */
    private String metricPath;
    /** For specifications of the form 'mBeanAttr:mBeanAttrValue', this field will be mBeanAttr. */
    private String instanceIdentifier;
    /** For specifications of the form 'mBeanAttr:mBeanAttrValue', this field will be mBeanAttrValue. */
    private String instanceName;
    /** This field identifies the JMX bean name to be reported in the metric. */
    private String beanName;
    /** The type of query expression in the mBeanPattern for the 'Instance Name' config field in the UI, if supplied. */
    private QueryExpressionType queryExpressionType;
    /** The query attribute in the mBeanPattern for the 'Instance Name' config field in the UI, if supplied. */
    private String queryAttribute;
    /** The query value (if any) in the mBeanPattern for the 'Instance Name' config field in the UI, if specified. */
    private String queryValue;
    /** The list of JMX attributes to be monitored for the mBeans that match mBeanPattern, with the associated counter type mapping. */
    private List<AttributeCounterMapping> counterMappings;

    /**
     * The getter and setter use "MBean" casing while the field is mBeanPattern, so any binder that
     * maps property names must follow the accessor names.
     */
    public String getMBeanPattern() {
        return mBeanPattern;
    }

    public void setMBeanPattern(String mbeanPattern) {
        this.mBeanPattern = mbeanPattern;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMetricPath() {
        return metricPath;
    }

    public void setMetricPath(String metricPath) {
        this.metricPath = metricPath;
    }

    public String getInstanceIdentifier() {
        return instanceIdentifier;
    }

    public void setInstanceIdentifier(String instanceIdentifier) {
        this.instanceIdentifier = instanceIdentifier;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public List<AttributeCounterMapping> getCounterMappings() {
        return counterMappings;
    }

    public void setCounterMappings(List<AttributeCounterMapping> counterMappings) {
        this.counterMappings = counterMappings;
    }

    public QueryExpressionType getQueryExpressionType() {
        return queryExpressionType;
    }

    public void setQueryExpressionType(QueryExpressionType queryExpressionType) {
        this.queryExpressionType = queryExpressionType;
    }

    public String getQueryAttribute() {
        return queryAttribute;
    }

    public void setQueryAttribute(String queryAttribute) {
        this.queryAttribute = queryAttribute;
    }

    public String getQueryValue() {
        return queryValue;
    }

    public void setQueryValue(String queryValue) {
        this.queryValue = queryValue;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    /**
     * Builds a short summary for log messages. Only category, metricPath, beanName and the counter
     * mappings appear, and the pattern, instance and query fields are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("category=").append(category);
        // The metricPath part is dropped when it is null, while a null beanName or null
        // counterMappings still prints as "null".
        if(null != metricPath)
            sb.append(", metricPath=").append(metricPath);
        sb.append(", beanName=").append(beanName);
        // The list prints through each AttributeCounterMapping's own toString, so the output is
        // only as readable as that method makes it.
        sb.append(", attributes=").append(counterMappings);
        return sb.toString();
    }
}
