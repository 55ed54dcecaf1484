package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;

/**
 * I am an ABasicClassFilter that accepts classes based on a single specified class.
 *
 *
 */
public class SingleSpecifiedClassFilter extends ABasicClassFilter {

    /**
     * The classname to accept
     */
    private String className;

    /**
     * Instantiates with the class to accept, may not be NULL
     *
     * @throws IllegalArgumentException if clazz is NULL
     */
    public SingleSpecifiedClassFilter(String clazz) {
        // Rejecting null here lets matchClass, equals and hashCode use className without null
        // checks.
        if (clazz == null) {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }
        this.className = clazz;
    }

    /**
     * @param basicClassInfo
     * @return true if the classname equals the specified classname
     */
    public boolean matchClass(BasicClassInfo basicClassInfo) {
        // Exact, case-sensitive comparison; calling equals on className means a null class name
        // from basicClassInfo gives false instead of throwing.
        return className.equals(basicClassInfo.getClassName());
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof SingleSpecifiedClassFilter)) {
            return false;
        }
        SingleSpecifiedClassFilter m = (SingleSpecifiedClassFilter) o;
        // Equality and the hash below both come from className alone, so they stay consistent.
        return m.className.equals(this.className);
    }

    public int hashCode() {
        int result = 17;
        result = 37 * result + className.hashCode();
        return result;
    }

    public String toString() {
    	return "[SingleSpeficiedClassFilter: classname=" + className + "]";
    }
}
