/*
 * Describes a JMX MBean selection: a domain, an object name pattern, and an array of
 * QueryExpression filters joined by a logical operator, plus the names of attributes to trend. It
 * is typed as ITransientOperationParameters rather than as a persistent object. Equality, hashing
 * and toString use domain, mbeanPattern, queryLogicalOperator and queryExpressions.
 * attributesToTrend takes part in none of them, so queries that differ only there compare equal.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.collections.HashCodeUtil;

@UiCodeGen
@TSCodeGen(exclude = true)
public class MBeanQuery implements ITransientOperationParameters {
    private static final long serialVersionUID = 1L;

    /**
     * String constants for the operator names. setQueryLogicalOperator accepts any string, so
     * nothing here limits the operator to these two values.
     */
    public static final String AND = "AND";
    public static final String OR = "OR";

    private String domain;
    private String mbeanPattern;
    private QueryExpression[] queryExpressions;
    private String queryLogicalOperator;
    private String[] attributesToTrend;

    public String[] getAttributesToTrend() {
        return attributesToTrend;
    }

    public void setAttributesToTrend(String[] attributesToTrend) {
        this.attributesToTrend = attributesToTrend;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getMbeanPattern() {
        return mbeanPattern;
    }

    public void setMbeanPattern(String mBeanPattern) {
        mbeanPattern = mBeanPattern;
    }

    public QueryExpression[] getQueryExpressions() {
        return queryExpressions;
    }

    public void setQueryExpressions(QueryExpression[] queryExpressions) {
        this.queryExpressions = queryExpressions;
    }

    public String getQueryLogicalOperator() {
        return queryLogicalOperator;
    }

    public void setQueryLogicalOperator(String queryLogicalOperator) {
        this.queryLogicalOperator = queryLogicalOperator;
    }

    @Override
    public int hashCode() {
        // Uses the same four values that equals compares, which keeps equal queries on equal hash
        // codes.
        return HashCodeUtil.calculateHashCode(domain, mbeanPattern,
                queryLogicalOperator, queryExpressions);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof MBeanQuery)) {
            return false;
        }

        MBeanQuery mBeanQuery = (MBeanQuery) obj;

        // Strings go through EqualsUtil.safeCompareStrings. The expression arrays go through
        // compareQueryExpressions, which handles null arrays itself, unlike the attribute
        // comparison in JMXMetricRule.
        return EqualsUtil.safeCompareStrings(domain, mBeanQuery.domain) &&
                EqualsUtil.safeCompareStrings( mbeanPattern, mBeanQuery.mbeanPattern) &&
                EqualsUtil.safeCompareStrings( queryLogicalOperator, mBeanQuery.queryLogicalOperator) &&
                compareQueryExpressions( queryExpressions, mBeanQuery.queryExpressions);
    }

    /**
     * Package-private and order-sensitive; two null arrays are equal and one null array is not, and with a
     * null element the result rests only on the matching element being null, with the rest of the
     * elements never checked.
     */
    boolean compareQueryExpressions(QueryExpression[] obj1Fields, QueryExpression[] obj2Fields) {

        if ( obj1Fields == null || obj2Fields == null )
            return obj1Fields == obj2Fields;

        // Arrays of different lengths differ even when one is a prefix of the other; for example,
        // one expression compared against two returns false.
        if ( obj1Fields.length != obj2Fields.length )
            return false;

        for ( int i = 0; i < obj1Fields.length; i++ ) {
            Object field1 = obj1Fields[i];
            Object field2 = obj2Fields[i];

            if ( field1 == null ) {
                return field2 == null;
            }

            if ( field2 == null ) {
                return false;
            }

            // Delegates to QueryExpression.equals, which compares name, vaue and
            // queryExpressionType.
            if ( !field1.equals( field2 ) ) {
                return false;
            }
        }

        return true;

    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Each expression is wrapped as QueryExpression [...] around its own toString, which opens
        // with the same label, so the label appears twice per entry. A null or empty array leaves
        // the brackets empty.
        sb.append( "MBeanQuery [ " ).append( "domain [" ).append( domain ).
                append( "], mbeanPattern [" ).append( mbeanPattern ).
                append( "], queryLogicalOperator [" ).append( queryLogicalOperator ).
                append( "], queryExpressions [" );

        if ( queryExpressions != null && queryExpressions.length > 0 ) {
            for ( QueryExpression queryExpression : queryExpressions ) {
                sb.append( "QueryExpression [" ).append( queryExpression ).append( "]" );
            }
        }

        sb.append( "]]" );

        return sb.toString();
    }


}
