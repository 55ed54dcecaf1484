package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;

/**
 * Matches a class only when both wrapped filters match it; the order of the two filters does not
 * change equality.
 */
public class ANDBasicClassFilter extends ABasicClassFilter {

    /**
     * Our first ABasicClassFilter
     */
    private ABasicClassFilter filter1;

    /**
     * Our second ABasicClassFilter
     */
    private ABasicClassFilter filter2;

    /**
     * Instantiates me with the specified boolean filters.
     *
     * @param filter1 first ABasicClassFilter
     * @param filter2 second ABasicClassFilter
     * @throws IllegalArgumentException if any arguments are NULL
     */
    public ANDBasicClassFilter(ABasicClassFilter filter1, ABasicClassFilter filter2) {
        if (filter1 == null || filter2 == null) {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }

        this.filter1 = filter1;
        this.filter2 = filter2;
    }

    /**
     * @param basicClassInfo
     * @return a boolean based on filter1.matchClassWithLogging(BasicClassInfo) && filter2.matchClassWithLogging(BasicClassInfo)
     */
    public boolean matchClass(BasicClassInfo basicClassInfo) {
        // Short-circuits, so filter2 is never asked, and never logs, when filter1 rejects the
        // class.
        return filter1.matchClassWithLogging(basicClassInfo) && filter2.matchClassWithLogging(basicClassInfo);
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof ANDBasicClassFilter)) {
            return false;
        }
        ANDBasicClassFilter m = (ANDBasicClassFilter) o;
        // Equality ignores operand order, so (a AND b) equals (b AND a).
        return (m.filter1.equals(this.filter1) && m.filter2.equals(this.filter2)) ||
                (m.filter1.equals(this.filter2) && m.filter2.equals(this.filter1));
    }

    public int hashCode() {
        int result = 17;
        // This hash ignores operand order, as equals does, so (a AND b) and (b AND a) hash the
        // same.
        result = 37 * result + Math.min(this.filter1.hashCode(), this.filter2.hashCode());
        result = 37 * result + Math.max(this.filter1.hashCode(), this.filter2.hashCode());
        return result;
    }

    public String toString() {
    	return "[ANDBasicClassFilter: " + filter1 + " && " + filter2 + "]";
    }
}
