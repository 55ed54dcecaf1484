/*
 * A transformation rule that pairs a class/method filter with an interceptor class. Its hash is
 * computed from the rule context, the filter and the interceptor, while equality is left to the
 * TransformationRule superclass.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.util.collections.HashCodeUtil;

public class POJOTransformationRule extends TransformationRule {
    public POJOTransformationRule(ClassMethodFilter filter, Class<? extends AMethodInterceptor> interceptor) {
        super(filter, interceptor);
    }

    @Override
    public int hashCode() {
        return HashCodeUtil.calculateHashCode(transformationRuleContext, filter, getInterceptor());
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }
}
