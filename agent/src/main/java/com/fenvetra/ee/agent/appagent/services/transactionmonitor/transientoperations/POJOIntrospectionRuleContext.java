/*
 * Transformation rule context identified by its operation id: equality compares ids with
 * EqualsUtil.safeCompareStrings, and the hash is the id's hash, or 5 when the id is null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.util.collections.EqualsUtil;

public class POJOIntrospectionRuleContext extends ATransformationRuleContext {

    private final String operationId;

    public POJOIntrospectionRuleContext(String operationId) {
        this.operationId = operationId;
    }

    protected int _hashCode() {
        return (operationId == null) ? 5 : operationId.hashCode();
    }

    protected boolean _equals(ATransformationRuleContext other) {
        // The cast throws ClassCastException if other is a different context subtype.
        return EqualsUtil.safeCompareStrings(operationId , ((POJOIntrospectionRuleContext)other).operationId);
    }

    public String getOperationId() {
        return operationId;
    }
}
