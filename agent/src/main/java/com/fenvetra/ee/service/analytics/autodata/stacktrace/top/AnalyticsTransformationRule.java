/*
 * A transformation rule that also stores a method's score and parameter types so they can be
 * recovered from a matched transformation. Equality and hashing include both, so rules that share
 * a filter but differ in score or parameter types are distinct.
 */
package com.fenvetra.ee.service.analytics.autodata.stacktrace.top;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

import java.util.Arrays;

public class AnalyticsTransformationRule extends TransformationRule {

    private final int score;

    private final String[] parameterTypes;

    public AnalyticsTransformationRule(ClassMethodFilter filter,
                               Class<? extends AMethodInterceptor> interceptor, int score,
                               String[] parameterTypes) {
        // Only the filter, the interceptor class and an unlimited transformation limiter are
        // supplied to the base rule; the remaining options are left null or false.
        super(filter, (Class) interceptor, null, false, null, null, null, TransformationRule.UNLIMITED_TRANSFORMATION_LIMITER);
        this.score = score;
        // Stores the caller's array reference as is; a null array stays null and the getter
        // returns that same reference.
        this.parameterTypes = parameterTypes;
    }

    public int getScore() {
        return score;
    }

    public String[] getParameterTypes() {
        return parameterTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        AnalyticsTransformationRule that = (AnalyticsTransformationRule) o;

        if (score != that.score) return false;
        return Arrays.equals(parameterTypes, that.parameterTypes);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + score;
        result = 31 * result + Arrays.hashCode(parameterTypes);
        return result;
    }


}
