/*
 * Mutable holder for one aggregate JMX metric definition: an MBean name pattern, the category and
 * instance name to report under, and the attribute-to-counter mappings that say which attributes
 * become which counters. Setters store whatever reference they are given, with no checks or
 * copying here.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.util.List;

public class AggregateJMXMetric {

    private String mBeanPattern;

    private  String category;

    private  String instanceName;

    private  List<AttributeCounterMapping> counterMappings;

    public String getMBeanPattern() {
        return mBeanPattern;
    }

    public void setMBeanPattern(String mBeanPattern) {
        this.mBeanPattern = mBeanPattern;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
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

    /**
     * Prints category, pattern and mappings (each via its own toString), but leaves out
     * instanceName.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("category=").append(this.category);
        sb.append(", beanName=").append(this.mBeanPattern);
        sb.append(", attributes=").append(this.counterMappings);
        return sb.toString();
    }
}
