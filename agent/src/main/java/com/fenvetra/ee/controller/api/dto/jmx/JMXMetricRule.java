/*
 * Describes one JMX metric collection rule. It says which MBeans to match (an MBeanQuery plus
 * domain and bean name), which attributes become metrics (an array of JMXAttributeDefinition), and
 * how the metrics are placed and named (category, path, instance fields). Equality and hashing
 * cover only the matching and naming fields, so rules that differ only in jmxCollectionId,
 * enabled, exclude, lastUpdated or liteId compare equal. equals delegates to MBeanQuery.equals
 * and, through compareAttributeDefinitions, to JMXAttributeDefinition.equals. A change to equality
 * in either of those classes therefore changes rule equality too.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.collections.HashCodeUtil;

@UiCodeGen
@TSCodeGen(exclude = true)
public class JMXMetricRule extends APersistentObject {
    private long jmxCollectionId;
    private MBeanQuery mbeanQuery;
    private String metricCategory;
    private String beanName;
    private JMXAttributeDefinition[] attributeDefinitions;
    private boolean enabled;
    private String metricPath;
    private String instanceName;
    private String instanceIdentifier;
    private String name;
    private static final long serialVersionUID = 1L;
    private String domain;
    private long lastUpdated;

    /**
     * Neither exclude nor liteId takes part in equals, hashCode or toString.
     */
    private boolean exclude;
    private String liteId;

    public String getLiteId() {
        return liteId;
    }

    public void setLiteId(String liteId) {
        this.liteId = liteId;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getJmxCollectionId() {
        return jmxCollectionId;
    }

    public void setJmxCollectionId(long jmxCollectionId) {
        this.jmxCollectionId = jmxCollectionId;
    }

    public String getMetricCategory() {
        return metricCategory;
    }

    public void setMetricCategory(String metricCategory) {
        this.metricCategory = metricCategory;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public JMXAttributeDefinition[] getAttributeDefinitions() {
        return attributeDefinitions;
    }

    /**
     * Stores the caller's array itself rather than a copy, so later writes into that array change
     * this rule and its equality.
     */
    public void setAttributeDefinitions( JMXAttributeDefinition[] attributeDefinition) {
        this.attributeDefinitions = attributeDefinition;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getMetricPath() {
        return metricPath;
    }

    public void setMetricPath(String metricPath) {
        this.metricPath = metricPath;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getInstanceIdentifier() {
        return instanceIdentifier;
    }

    public void setInstanceIdentifier(String instanceIdentifier) {
        this.instanceIdentifier = instanceIdentifier;
    }

    public MBeanQuery getMbeanQuery() {
        return mbeanQuery;
    }

    public void setMbeanQuery(MBeanQuery mbeanQuery) {
        this.mbeanQuery = mbeanQuery;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        // Passes the same nine values that equals compares, with the attribute definitions array
        // last.
        return HashCodeUtil.calculateHashCode(mbeanQuery, metricCategory, beanName, metricPath, instanceName, instanceIdentifier, name, domain,
                attributeDefinitions);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof JMXMetricRule)) {
            return false;
        }

        JMXMetricRule rule = (JMXMetricRule) obj;

        // mbeanQuery matches when EqualsUtil.checkBothNull accepts the pair, or when it is
        // non-null and MBeanQuery.equals agrees. The attribute array gets the same treatment
        // through compareAttributeDefinitions. Strings go through EqualsUtil.safeCompareStrings,
        // and the first mismatch ends the chain.
        return (EqualsUtil.checkBothNull(mbeanQuery, rule.mbeanQuery) || (mbeanQuery != null && mbeanQuery.equals(rule.mbeanQuery))) &&
                EqualsUtil.safeCompareStrings( metricCategory, rule.metricCategory) &&
                EqualsUtil.safeCompareStrings( beanName, rule.beanName) &&
                EqualsUtil.safeCompareStrings( metricPath, rule.metricPath) &&
                EqualsUtil.safeCompareStrings( instanceName, rule.instanceName) &&
                EqualsUtil.safeCompareStrings( instanceIdentifier, rule.instanceIdentifier) &&
                EqualsUtil.safeCompareStrings( name, rule.name) &&
                EqualsUtil.safeCompareStrings( domain, rule.domain) &&
                (EqualsUtil.checkBothNull(attributeDefinitions, rule.attributeDefinitions) || compareAttributeDefinitions(attributeDefinitions, rule.attributeDefinitions));
    }

    /**
     * Compares two attribute arrays position by position, so the same definitions in a different
     * order make the rules unequal. A null array on either side returns false. equals only calls
     * this after EqualsUtil.checkBothNull has returned false.
     */
    private boolean compareAttributeDefinitions(JMXAttributeDefinition[] obj1Fields, JMXAttributeDefinition[] obj2Fields) {

        if ( obj1Fields == null || obj2Fields == null )
            return false;

        if ( obj1Fields.length != obj2Fields.length )
            return false;

        for ( int i = 0; i < obj1Fields.length; i++ ) {
            Object field1 = obj1Fields[i];
            Object field2 = obj2Fields[i];

            // A null element ends the loop at once: the result is whether the element at the same
            // index in the other array is also null. For example, two arrays of length 3 that both
            // hold null at index 1 return true without index 2 being compared.
            if ( field1 == null ) {
                return field2 == null;
            }

            if ( field2 == null ) {
                return false;
            }

            // Delegates to JMXAttributeDefinition.equals, which ignores getterChain and fieldName.
            if ( !field1.equals( field2 ) ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Wraps each part in brackets and appends each attribute definition's own toString back to
     * back, with no separator between them.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( "JMXMetricRule [ " ).append( "MBeanQuery [" ).append(mbeanQuery).append("], metricCategory [").
                append(metricCategory).append("], beanName [").append( beanName ).append( "], metricPath [" ).
                append( metricPath ).append( "], instanceName [" ).append( instanceName ).append( "], instanceIdentifier [" ).
                append( instanceIdentifier ).append( "], name [" ).append( name ).append( "], domain [" ).append(domain).
                append("] Attribute Definitions [ ");

        // A null array is skipped, so nothing is printed for the definitions.
        if (attributeDefinitions != null) {
            for (JMXAttributeDefinition def : attributeDefinitions) {
                sb.append(def);
            }
            sb.append(" ]");
        }

        sb.append( " ]" );
        return sb.toString();
    }

	/**
	 * Only stores the flag; no method in this class reads it.
	 */
	public void setExclude(boolean exclude) {
		this.exclude = exclude;
	}

	public boolean isExclude() {
		return exclude;
	}
}
