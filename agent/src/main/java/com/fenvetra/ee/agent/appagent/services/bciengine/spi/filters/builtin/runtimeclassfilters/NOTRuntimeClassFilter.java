/*
 * Inverts another runtime class filter, returning the opposite of its result for both plain and
 * hierarchy matching. Plain matching calls the wrapped filter's matchClass directly rather than a
 * logging variant. Equality and hash come straight from the wrapped filter.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

public class NOTRuntimeClassFilter extends ARuntimeClassFilter
{

    private final ARuntimeClassFilter rcf;

    public NOTRuntimeClassFilter(ARuntimeClassFilter rcf)
    {
        this.rcf = rcf;
    }

    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        return !rcf.matchClass(basicClassInfo, runtimeClass);
    }

    public boolean matchClassWithHierarchy(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        return !rcf.matchClassWithHierarchy(basicClassInfo, runtimeClass);
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final NOTRuntimeClassFilter that = (NOTRuntimeClassFilter) o;

        if (!rcf.equals(that.rcf))
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        // Reuses the wrapped filter's hash unchanged, so f and NOT(f) share a hash value. Equals
        // on this class still requires the other object to be exactly a NOT filter.
        return rcf.hashCode();
    }
}
