/*
 * Pairs a class and method filter, handled by AClassTransformationRule, with the interceptor class
 * to apply to matching methods, plus an optional mid-method descriptor. Every constructor funnels
 * into the eight-argument one, which rejects a null interceptor and passes filters, context, match
 * tracking and limiter to the superclass. Equality, hashing and equivalence add the interceptor to
 * the superclass's own comparison, and equality and hashing also add the mid-method descriptor.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.MidMethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodExcludeFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

public class TransformationRule extends AClassTransformationRule {

    private final Class<? extends AMethodInterceptor> interceptor;
    /**
     * Not final: setMidMethodInfo can replace it after construction, and both equals and hashCode
     * read it, so the rule's hash changes along with it.
     */
    private MidMethodInfo midMethodInfo;

    /**
     * Set only by the constructor that takes two booleans; it stays false for every other
     * constructor.
     */
    private boolean nonInterceptorRule = false;

    public TransformationRule(final ClassMethodFilter filter, final Class<? extends AMethodInterceptor> interceptor) {
        this(filter, interceptor, null, false);
    }

    /**
     * Sets logRetransformation, a superclass field, after delegation; the context is null and
     * matches are not tracked.
     */
    public TransformationRule(final ClassMethodFilter filter, final Class<? extends AMethodInterceptor> interceptor, final boolean logRetransformation) {
        this(filter, interceptor, null, false);
        this.logRetransformation = logRetransformation;
    }

    public TransformationRule(final ClassMethodFilter filter, final Class<? extends AMethodInterceptor> interceptor, final boolean logRetransformation, final boolean nonInterceptorRule) {
        this(filter, interceptor, null, false);
        this.logRetransformation = logRetransformation;
        this.nonInterceptorRule = nonInterceptorRule;
    }

    /**
     * Uses the default limiter and no mid-method descriptor, with a null context and no match
     * tracking.
     */
    public TransformationRule(final ClassMethodFilter filter, final Class<? extends AMethodInterceptor> interceptor,
                              ClassMethodExcludeFilter blackListedClassMethodFilter, ClassMethodExcludeFilter excludedClassMethodFilter) {
        this(filter, interceptor, null, false, blackListedClassMethodFilter, excludedClassMethodFilter, null,
                DEFAULT_TRANSFORMATION_LIMITER);
    }

    public TransformationRule(final ClassMethodFilter filter, final Class<? extends AMethodInterceptor> interceptor, final ATransformationRuleContext context) {
        this(filter, interceptor, context, false);
    }

    public TransformationRule(final ClassMethodFilter filter, final Class<? extends AMethodInterceptor> interceptor, final ATransformationRuleContext context, final boolean trackMatches) {
        this(filter, interceptor, context, trackMatches, null);
    }

    public TransformationRule(final ClassMethodFilter filter, final Class<? extends AMethodInterceptor> interceptor, final ATransformationRuleContext context, final boolean trackMatches, MidMethodInfo midMethodInfo) {
        this(filter, interceptor, context, trackMatches, null, null, midMethodInfo, DEFAULT_TRANSFORMATION_LIMITER);
    }

    public TransformationRule(final ClassMethodFilter filter, final Class<? extends AMethodInterceptor> interceptor, final ATransformationRuleContext context, final boolean trackMatches,
                              ClassMethodExcludeFilter blackListedClassMethodFilter, ClassMethodExcludeFilter excludedClassMethodFilter,
                              MidMethodInfo midMethodInfo, ITransformationLimiter transformationLimiter) {
        // Java requires the super call first, so the superclass fields are set even when the
        // interceptor check below then throws IllegalArgumentException.
        super(filter, context, trackMatches, blackListedClassMethodFilter, excludedClassMethodFilter, transformationLimiter);
        if (interceptor == null)
            throw new IllegalArgumentException("Non-NULL interceptor required.");
        this.interceptor = interceptor;
        this.midMethodInfo = midMethodInfo;
    }

    public Class<? extends AMethodInterceptor> getInterceptor() {
        return interceptor;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;

        // The cast below runs only after super.equals has accepted o.
        if (super.equals(o)) {
            TransformationRule m = (TransformationRule) o;

            if (interceptor != null) {
                if (m.interceptor == null || !m.interceptor.equals(interceptor))
                    return false;

                // Two rules with the same filters and interceptor are equal only if both lack a
                // mid-method descriptor or their descriptors are equal.
                if (midMethodInfo != null) {
                    return midMethodInfo.equals(m.midMethodInfo);
                }

                return m.midMethodInfo == null;
            }

            return m.interceptor == null;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // interceptor needs no null guard because the constructor rejects null; a null
        // midMethodInfo contributes 0.
        result = 31 * result + interceptor.hashCode();
        result = 31 * result + (midMethodInfo != null ? midMethodInfo.hashCode() : 0);
        return result;
    }

    @Override
    public boolean isEquivalentTo(AClassTransformationRule otherRule) {
        // Looser than equals: interceptors are compared by identity, which for Class objects is
        // the same test as equals, and midMethodInfo is not considered, so rules that differ only
        // in mid-method descriptor are equivalent. The cast expects otherRule to be a
        // TransformationRule once super.isEquivalentTo is true.
        if (super.isEquivalentTo(otherRule)
                && (this.interceptor == ((TransformationRule) otherRule).interceptor))
            return true;
        else
            return false;
    }

    public boolean isNonInterceptorRule() {
        return nonInterceptorRule;
    }

    public MidMethodInfo getMidMethodInfo() {
        return midMethodInfo;
    }

    public void setMidMethodInfo(MidMethodInfo midMethodInfo) {
        this.midMethodInfo = midMethodInfo;
    }

    /**
     * True exactly when a descriptor has been supplied through a constructor or setMidMethodInfo.
     */
    public boolean hasMidMethodInterceptor() {
        return midMethodInfo != null;
    }
}
