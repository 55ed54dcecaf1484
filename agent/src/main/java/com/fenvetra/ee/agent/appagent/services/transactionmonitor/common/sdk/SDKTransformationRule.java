/*
 * Transformation rule that also carries the SDK object it was built from. Two rules are equal only
 * when their SDK objects are of the same class and the base rule also finds them equal. The hash
 * mixes the SDK object's own hash into the base hash.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.IRuleAppliable;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.MidMethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;

public class SDKTransformationRule extends TransformationRule {

    private final IRuleAppliable ruleAppliable;

    public SDKTransformationRule(ClassMethodFilter filter, Class<? extends AMethodInterceptor> interceptor, MidMethodInfo midMethodInfo, IRuleAppliable ruleAppliable) {
        // Passes a null custom activity context to the full constructor.
        this(filter, interceptor, midMethodInfo, ruleAppliable, null);
    }

    public SDKTransformationRule(ClassMethodFilter filter, Class<? extends AMethodInterceptor> interceptor, MidMethodInfo midMethodInfo, IRuleAppliable ruleAppliable, CustomActivityContext cac) {
        super(filter, interceptor, cac, false, midMethodInfo);
        this.ruleAppliable = ruleAppliable;
    }

    public IRuleAppliable getRuleAppliable() {
        return ruleAppliable;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SDKTransformationRule ){
            IRuleAppliable thatRuleAppliable = ((SDKTransformationRule) o).getRuleAppliable();
            // Classes are compared, not instances, so two SDK objects of one class with different
            // state still leave the decision to the base rule.
            if (ruleAppliable.getClass() == thatRuleAppliable.getClass()) {
                return super.equals(o);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // ruleAppliable must be non-null here and in equals, where getClass is called on it.
        result = 31 * result + ruleAppliable.hashCode();
        return result;
    }
}
