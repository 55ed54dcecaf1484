/*
 * Holds one mapping from a JMX MBean attribute to a reported metric. Its string fields say how the
 * metric is rolled up over time and across a cluster, how it is aggregated, and how gaps are
 * handled. The class is a plain bean: setters store values as given, and nothing is derived or
 * validated. Equality and hashing use the same six fields and leave out getterChain and fieldName.
 * Two definitions that differ only in those two fields therefore compare equal and land on the
 * same hash code.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.collections.HashCodeUtil;

@UiCodeGen
@TSCodeGen(exclude = true)
public class JMXAttributeDefinition extends APersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Default strings for the four metric type fields. Those fields start as null, and this class
     * never assigns these defaults to them itself.
     */
    public static final String METRIC_TIME_ROLLUP_TYPE_DEFAULT = "AVERAGE";
    public static final String METRIC_CLUSTER_ROLLUP_TYPE_DEFAULT = "INDIVIDUAL";
    public static final String METRIC_AGGREGATOR_TYPE_DEFAULT = "AVERAGE";
    public static final String METRIC_HOLE_HANDLING_TYPE_DEFAULT = "REGULAR_COUNTER";

    /**
     * Length limits for metric names, attribute names and getter chains. The setters below store
     * strings without checking them against these limits.
     */
    public static final int MAX_METRIC_NAME_LENGTH = 250;
    public static final int MAX_ATTR_NAME_LENGTH = 250;
    public static final int MAX_GETTER_CHAIN_LENGTH = 500;

    private String mbeanAttributeName;
    private String metricName;
    /**
     * Left out of equals and hashCode, but printed by toString.
     */
    private String getterChain;
    private String metricTimeRollupType;
    private String metricClusterRollupType;
    private String metricAggregatorType;
    /**
     * Left out of equals, hashCode and toString alike.
     */
    private String fieldName;
    private String metricHoleHandlingType;

    public String getMbeanAttributeName() {
        return mbeanAttributeName;
    }

    public void setMbeanAttributeName(String attributeName) {
        this.mbeanAttributeName = attributeName;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getGetterChain() {
        return getterChain;
    }

    public void setGetterChain(String getterChain) {
        this.getterChain = getterChain;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getMetricTimeRollupType() {
        return metricTimeRollupType;
    }

    public void setMetricTimeRollupType(String metricTimeRollupType) {
        this.metricTimeRollupType = metricTimeRollupType;
    }

    public String getMetricClusterRollupType() {
        return metricClusterRollupType;
    }

    public void setMetricClusterRollupType(String metricClusterRollupType) {
        this.metricClusterRollupType = metricClusterRollupType;
    }

    public String getMetricAggregatorType() {
        return metricAggregatorType;
    }

    public void setMetricAggregatorType(String metricAggregatorType) {
        this.metricAggregatorType = metricAggregatorType;
    }

    public String getMetricHoleHandlingType() {
        return metricHoleHandlingType;
    }

    public void setMetricHoleHandlingType(String metricHoleHandlingType) {
        this.metricHoleHandlingType = metricHoleHandlingType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Hashes exactly the fields that equals compares, so equal definitions get equal hash codes.
     * Changing the field set of one method means changing the other to match.
     */
    @Override
    public int hashCode() {
        return HashCodeUtil.calculateHashCode(mbeanAttributeName, metricName, metricTimeRollupType, metricClusterRollupType, metricAggregatorType, metricHoleHandlingType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // An instanceof test rather than a class comparison, so an instance of a subclass can
        // equal a plain definition.
        if (!(obj instanceof JMXAttributeDefinition)) {
            return false;
        }

        JMXAttributeDefinition def = (JMXAttributeDefinition)obj;

        // Compares the fields with EqualsUtil.safeCompareStrings in the same order as the hashCode
        // arguments. The chain stops at the first mismatch.
        return EqualsUtil.safeCompareStrings( mbeanAttributeName, def.mbeanAttributeName) &&
               EqualsUtil.safeCompareStrings( metricName, def.metricName) &&
               EqualsUtil.safeCompareStrings( metricTimeRollupType, def.metricTimeRollupType) &&
               EqualsUtil.safeCompareStrings( metricClusterRollupType, def.metricClusterRollupType) &&
               EqualsUtil.safeCompareStrings( metricAggregatorType, def.metricAggregatorType) &&
               EqualsUtil.safeCompareStrings( metricHoleHandlingType, def.metricHoleHandlingType);
    }

    /**
     * Prints every field except fieldName, and shows metricHoleHandlingType under the label
     * metricHoleType. A null field prints as the text null.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( "JMX Attribute Definition [" ).append( "mbeanAttributeName [" ).append( mbeanAttributeName ).
           append( "], metricName [" ).append( metricName ).append( "], metricTimeRollupType [" ).
           append( metricTimeRollupType ).append( "], metricClusterRollupType [" ).append( metricClusterRollupType ).
           append( "], metricAggregatorType [" ).append( metricAggregatorType ).append( "], metricHoleType [" ).
           append( metricHoleHandlingType ).append( "], getterChain [" ).append( getterChain ).append( "] ]" );
        return sb.toString();
    }
}
