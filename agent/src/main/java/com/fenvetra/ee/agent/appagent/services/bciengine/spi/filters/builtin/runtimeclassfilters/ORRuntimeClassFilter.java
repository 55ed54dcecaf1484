/*
 * Combines two runtime class filters with logical OR, and skips the second once the first accepts.
 * Plain matching uses each child's matchClassWithLogging, and hierarchy matching calls
 * matchClassWithHierarchy on each child. Both operands must be non-null, and equality treats A OR
 * B and B OR A as the same filter.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

public class ORRuntimeClassFilter extends ARuntimeClassFilter
{

    private ARuntimeClassFilter filter1;
    private ARuntimeClassFilter filter2;

    public ORRuntimeClassFilter(ARuntimeClassFilter filter1, ARuntimeClassFilter filter2)
    {
        // Rejecting null here lets equals and hashCode use both operands unchecked.
        if (filter1 == null || filter2 == null)
        {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }
        this.filter1 = filter1;
        this.filter2 = filter2;
    }

    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo)
    {
        return filter1.matchClassWithLogging(basicClassInfo, runtimeClassInfo)
                || filter2.matchClassWithLogging(basicClassInfo, runtimeClassInfo);
    }

    public boolean matchClassWithHierarchy(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        return filter1.matchClassWithHierarchy(basicClassInfo, runtimeClass) || filter2.matchClassWithHierarchy(basicClassInfo, runtimeClass);
    }

    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof ORRuntimeClassFilter))
        {
            return false;
        }
        ORRuntimeClassFilter m = (ORRuntimeClassFilter) o;
        // First tries the same operand order, then the swapped order.
        return (m.filter1.equals(filter1) && m.filter2.equals(filter2)) || (m.filter1.equals(filter2) && m.filter2.equals(filter1));
    }

    public int hashCode()
    {
        // With child hashes 4 and 10 the result is 37*17 + 4 + 10 = 643, and swapping the children
        // gives the same value, as equals requires.
        int result = 17;
        // order-independent, matching equals
        result = 37 * result + filter1.hashCode() + filter2.hashCode();
        return result;
    }

}
