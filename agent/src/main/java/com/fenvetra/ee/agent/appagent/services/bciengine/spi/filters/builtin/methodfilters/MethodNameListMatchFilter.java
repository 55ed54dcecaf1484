package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Set;

/**
 * {@link com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter} that allows
 * the method filter to match on a list of strings representing the method names that are to be filtered
 */
public class MethodNameListMatchFilter extends AMethodFilter {
    /**
     * Holds the caller's set as given, so later changes to that set change what matches.
     */
    Set<String> methodList = null;
    static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.MethodNameListMatchFilter");

    public MethodNameListMatchFilter(Set<String> methdodsToMatch) {
        methodList = methdodsToMatch;
    }

    /**
     * Do not allow mutation of this variable - take a defensive copy if this
     * should change.
     *
     * @return Do not allow changes to this list!
     */
    public Set<String> getMethodList() {
        return methodList;
    }

    public boolean matchMethod(MethodInfo methodInfo) {
        // Exact, case-sensitive name lookup. The parameters are not considered.
        return methodList.contains(methodInfo.getName());
    }

    public boolean equals(Object o) {
        return (o != null && o instanceof MethodNameListMatchFilter &&
        		((MethodNameListMatchFilter) o).getMethodList().equals(methodList));
    }

    public int hashCode() {
        return methodList.hashCode();
    }

    @Override
    public String toString() {
        return "MethodNameListMatchFilter{" +
                "methodList=" + methodList +
                '}';
    }
}
