/*
 * Holds one name and vaue filter for an MBean query together with a match type, and is persisted
 * as an APersistentObject. Equality, hashing and toString all use the same three fields. Two
 * expressions are equal when EqualsUtil.safeCompareStrings accepts name, vaue and
 * queryExpressionType in turn.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.collections.HashCodeUtil;

@UiCodeGen
@TSCodeGen(exclude = true)
public class QueryExpression extends APersistentObject implements SingularitySerializable {
    private static final long serialVersionUID = 1L;

    /**
     * Named match-type strings. setQueryExpressionType accepts any string, and no method here
     * performs the match itself.
     */
    public static final String QUERY_EXPRESION_TYPE_EQUALS = "equals";
    public static final String QUERY_EXPRESION_TYPE_STARTS_WITH = "initial-substring";
    public static final String QUERY_EXPRESION_TYPE_CONTAINS = "any-substring";
    public static final String QUERY_EXPRESION_TYPE_ENDS_WITH = "final-substring";


    private String name;
    private String vaue;
    private String queryExpressionType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVaue() {
        return vaue;
    }

    public void setVaue(String vaue) {
        this.vaue = vaue;
    }

    public String getQueryExpressionType() {
        return queryExpressionType;
    }

    public void setQueryExpressionType(String queryExpressionType) {
        this.queryExpressionType = queryExpressionType;
    }

    /**
     * Hashes the same three fields that equals compares, in the same order.
     */
    @Override
    public int hashCode() {
        return HashCodeUtil.calculateHashCode(name, vaue, queryExpressionType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof QueryExpression)) {
            return false;
        }

        QueryExpression queryExpression = (QueryExpression) obj;

        // All three fields must pass EqualsUtil.safeCompareStrings. A mismatch in name stops the
        // check before vaue is compared.
        return EqualsUtil.safeCompareStrings(name, queryExpression.name) &&
                EqualsUtil.safeCompareStrings(vaue, queryExpression.vaue) &&
                EqualsUtil.safeCompareStrings(queryExpressionType, queryExpression.queryExpressionType);

    }

    /**
     * Prints the vaue field under the label value, and a null field prints as the text null.
     */
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append( "QueryExpression [ " ).append( "name [").append( name ).
                append( "], value [" ).append( vaue ).append( "], queryExpressionType [" ).
                append( queryExpressionType ).append( "] ]" );
        return sb.toString();
    }
}
