/*
 * Method filter that accepts a method whose name and parameter list match any of a fixed set of
 * signatures. Lookups go through a hash set, so MethodSignature's equals and hashCode decide
 * membership.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.Iterator;
import java.util.Set;

/**
 * {@link AMethodFilter} implementation that checks whether the MethodInfo matches
 * one of the methods defined in {@link #methodSignatures}.
 */
public class MultipleSpecifiedMethodsFilter extends AMethodFilter {

    /**
     * Being a set, duplicate signatures in the constructor array collapse into one entry.
     */
    private Set<MethodSignature> methodSignatures;

    public MultipleSpecifiedMethodsFilter(MethodSignature[] methodSignatures) {
        super();
        if (methodSignatures == null) {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }

        this.methodSignatures = CollectionHelper.createHashSet(methodSignatures);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Returns true iff any of the method signatures stored in this instance match the input
     * that is passed into the filter
     */
    public boolean matchMethod(MethodInfo methodInfo) {
        // Wrapping the incoming name and descriptor in a MethodSignature drops the return type, so
        // "(I)V" and "(I)I" for the same name both hit a stored "(I)". A null name or descriptor
        // makes that constructor throw IllegalArgumentException.
        return methodSignatures.contains(new MethodSignature(methodInfo.getName(), methodInfo.getDesc()));
    }

    public boolean equals(Object o) {
        if (o != null && o instanceof MultipleSpecifiedMethodsFilter) {
            MultipleSpecifiedMethodsFilter m = (MultipleSpecifiedMethodsFilter) o;

            // Equal sizes plus every element of the other set being contained here means the two
            // sets hold the same signatures.
            if (m.methodSignatures.size() != methodSignatures.size()) {
                return false;
            }

            Iterator<MethodSignature> ite = m.methodSignatures.iterator();

            while (ite.hasNext()) {
                if (!methodSignatures.contains(ite.next())) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    public int hashCode() {
        int result = 17;
        Iterator<MethodSignature> ite = methodSignatures.iterator();

        while (ite.hasNext()) {
            // Starts at 17 and folds in each signature's hash as result = 37 * result + hash.
            result = 37 * result + ite.next().hashCode();
        }

        return result;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("MultipleSpecifiedMethodsFilter");
        sb.append("{methodSignatures=").append(methodSignatures);
        sb.append('}');
        return sb.toString();
    }
}
