package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;

/**
 * Lets a class pass exactly when the wrapped filter rejects it; combined with an AND filter it
 * excludes single classes from a wider match.
 */
public class NotBasicClassFilter extends ABasicClassFilter {

    private final ABasicClassFilter filter;

    public NotBasicClassFilter(ABasicClassFilter filter) {
        if (filter == null) {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }
        this.filter = filter;
    }

    public boolean matchClass(BasicClassInfo basicClassInfo) {
        return !filter.matchClass(basicClassInfo);
    }

    /**
     * A negation covers exactly the classes its operand covers, so it preloads the same ones.
     */
    public void preLoadReferencedClasses() throws ClassNotFoundException {
        filter.preLoadReferencedClasses();
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NotBasicClassFilter)) {
            return false;
        }
        // Equal exactly when the wrapped filters are equal.
        return filter.equals(((NotBasicClassFilter) o).filter);
    }

    public int hashCode() {
        // differs from the wrapped filter's hash, since the two never match the same classes
        return ~filter.hashCode();
    }

    public String toString() {
        return "NOT [" + filter + "]";
    }
}
