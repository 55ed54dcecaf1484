/*
 * Method filter that accepts only methods whose name and parameter list equal one stored
 * signature; the return type plays no part in the match.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

/**
 * {@link AMethodFilter} implementation that will be used to filter a single method from a given class
 * definition.
 */
public class SingleSpecifiedMethodFilter extends AMethodFilter {

    private MethodSignature methodSignature;

    public SingleSpecifiedMethodFilter(MethodSignature methodSignature) {
        super();
        if (methodSignature == null) {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }
        // Required non-null because matchMethod, equals and hashCode dereference it.
        this.methodSignature = methodSignature;
    }

    /**
     * {@inheritDoc}
     */
    public boolean matchMethod(MethodInfo methodInfo) {
        // The incoming descriptor is trimmed to its parameters by MethodSignature, so a stored
        // "(I)" matches both "(I)V" and "(I)J". A null name or descriptor on the method makes that
        // constructor throw IllegalArgumentException.
        return methodSignature.equals(new MethodSignature(methodInfo.getName(), methodInfo.getDesc()));
    }

    public boolean equals(Object o) {
        if (o != null && o instanceof SingleSpecifiedMethodFilter) {
            SingleSpecifiedMethodFilter m = (SingleSpecifiedMethodFilter) o;
            // Two filters are equal exactly when their stored signatures are equal.
            return m.methodSignature.equals(this.methodSignature);
        }
        return false;
    }

    public int hashCode() {
        return methodSignature.hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Delegates to MethodSignature's text form.
        sb.append(" method=").append(methodSignature);
        return sb.toString();
    }
}
