/*
 * Immutable context attached to a transformation rule. It records the target class and method, a
 * pause flag, and the id of the operation that requested the rule. The interceptor reads the
 * operation id from it, and the detector reads the class and method names to find rules to remove.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.util.collections.EqualsUtil;

public class UninstrumentedRuleContext extends ATransformationRuleContext{
    
    private final String className;
    private final String methodName;
    private final boolean shouldPause;
    private final String operationId;
    
    public UninstrumentedRuleContext(String className, String methodName, boolean shouldPause, String operationId) {
        this.className = className;
        this.methodName = methodName;
        this.shouldPause = shouldPause;
        this.operationId = operationId;
    }

    /**
     * Only the class and method names feed the hash. A null class name uses 0x1D as the seed, and
     * a null method name leaves the result unchanged. Because equality compares these fields and
     * more, equal contexts always hash alike.
     */
    protected int _hashCode() {
        int result = className == null ? 0x1D : className.hashCode();
        if (methodName != null) {
            result = 31 * result + methodName.hashCode();
        }
        return result;
    }

    /**
     * The cast assumes the other context is also an UninstrumentedRuleContext. Two contexts that
     * differ only in pause flag or operation id share a hash but are not equal.
     */
    protected boolean _equals(ATransformationRuleContext o) {
        UninstrumentedRuleContext other = (UninstrumentedRuleContext)o;
        return  EqualsUtil.safeCompareStrings(className, other.className) && 
                EqualsUtil.safeCompareStrings(methodName, other.methodName) && 
                shouldPause == other.shouldPause && 
                EqualsUtil.safeCompareStrings(operationId, other.operationId);
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public boolean isShouldPause() {
        return shouldPause;
    }

    public String getOperationId() {
        return operationId;
    }
    
}
