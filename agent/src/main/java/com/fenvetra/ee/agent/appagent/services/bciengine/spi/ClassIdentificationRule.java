/*
 * Pairs one ClassFilter with the listeners to notify when a class matches it;
 * IClassIdentificationListener's identifiedClass callbacks receive the rule back. Equality, hash
 * and string form all come from the filter alone.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;
import com.fenvetra.ee.util.collections.HashCodeUtil;

import java.util.ArrayList;
import java.util.List;

public class ClassIdentificationRule {
    private ClassFilter filter;
    private List<IClassIdentificationListener> listeners;
    private String toStringValue;

    /**
     * This stores the caller's list itself, not a copy, so later changes to that list change this
     * rule's listeners. A null for either argument throws IllegalArgumentException.
     */
    public ClassIdentificationRule(ClassFilter filter, List<IClassIdentificationListener> listeners) {
        if ((filter == null) || (listeners == null)) {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }

        this.filter = filter;
        this.listeners = listeners;
    }

    /**
     * This wraps the single listener in a fresh ArrayList, so the list that getClassListeners
     * returns can still be added to.
     */
    public ClassIdentificationRule(ClassFilter filter, IClassIdentificationListener listener) {
        if ((filter == null) || (listener == null)) {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }

        this.filter = filter;
        this.listeners = new ArrayList<IClassIdentificationListener>();
        listeners.add(listener);
    }

    public ClassFilter getFilter() {
        return filter;
    }

    public List<IClassIdentificationListener> getClassListeners() {
        return listeners;
    }

    /**
     * Listeners are ignored here. Two rules with equal filters but different listeners are equal,
     * so a HashSet keeps only the first of them.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ClassIdentificationRule)) {
            return false;
        }
        ClassIdentificationRule m = (ClassIdentificationRule) o;
        return filter.equals(m.getFilter());
    }

    public int hashCode() {
        return HashCodeUtil.calculateHashCode(filter);
    }

    /**
     * The string is built on the first call and cached, so it reflects the filter's toString at
     * that moment.
     */
    public String toString() {
        if (toStringValue == null) {
            StringBuilder sb = new StringBuilder("ClassIdentificationRule[");
            sb.append(filter.toString());
            sb.append("]");
            toStringValue = sb.toString();
        }
        return toStringValue;
    }
}
